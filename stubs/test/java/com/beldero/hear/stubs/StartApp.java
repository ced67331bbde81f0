// Starts the app under Robolectric (run on request only: mvn -B test -Dtest=StartApp): launches the
// manifest's launcher activity with the hearing-device stand-in connected and the store stand-in
// running, prints the title and the visible texts of the screen and saves a screenshot to
// target/start-app.png. -Dagreed starts as a returning user (policy agreed, no reminder).
package com.beldero.hear.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.bluetooth.DeviceLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SppOnlyDevice.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("agreed")) {
            app.getSharedPreferences("version", 0).edit().putInt("code", 22).commit();
            app.getSharedPreferences("settings", 0).edit().putBoolean("agreePolicy", true).putBoolean("remind", false).commit();
        }
        StoreServer.start();
        BtSession device = DeviceLink.setUp();
        ActivityController<? extends Activity> controller = null;
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            DeviceLink.connect();
            DeviceLink.await(() -> device.isMode(2));
            for (int i = 0; i < 40; i++) { // the splash, the device's answers and the store check
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(25);
            }
            View screen = activity.getWindow().getDecorView();
            TextView title = activity.findViewById(R.id.activity_title);
            System.out.println("Title: " + (title != null ? title.getText() : activity.getTitle()));
            print(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("Dialog:");
                print(window);
                canvas.drawARGB(0x80, 0, 0, 0);
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            File file = new File("target/start-app.png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            if (controller != null) controller.destroy();
            DeviceLink.tearDown();
            StoreServer.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}

/*
 * Drives the start screen's flows through Robolectric: first-run policy and reminder, store-update
 * dialogs, Help and About, the pairing guide, debug codes and the options that need a device. Each
 * test seeds SharedPreferences, starts activities through start so tearDown can destroy them, and
 * moves time with idle; dialogs that follow network work are waited for with awaitDialog.
 * StoreServer runs around every test, and DeviceLink is set up by the tests that need a device and
 * torn down after each.
 */
package com.beldero.hear.app.aid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.beldero.hear.app.aid.info.AboutActivity;
import com.beldero.hear.app.aid.info.HelpActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.stubs.SppOnlyDevice;
import com.beldero.hear.stubs.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the start screen, Help, About and the pairing guide (issue 5), from MainActivity as the
 * app starts it, with the store-check stand-in running and, where a job needs it, the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppOnlyDevice.class)
public class MainScreensTest {
    /**
     * Controllers made by start, kept in order so tearDown can destroy them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Started in each test, so its TLS uses the provider that test's sandbox installed. */
    @Before
    public void startStore() throws Exception {
        StoreServer.start();
    }

    @After
    public void tearDown() throws Exception {
        StoreServer.stop();
        // Destroys newest first, so screens opened from MainActivity go before it; controllers a
        // test already destroyed are skipped.
        for (int i = started.size() - 1; i >= 0; i--) if (!started.get(i).get().isDestroyed()) started.get(i).destroy();
        DeviceLink.tearDown();
    }

    static SharedPreferences prefs(String name) {
        // 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static void idle(int millis) {
        // Advances the main looper's clock by millis and runs the tasks due by then; 3000 gets
        // past the splash.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertShown(Activity activity, int shown) {
        // Exactly the given screen must be VISIBLE; the other three may be in any non-visible
        // state.
        for (int id : new int[]{R.id.main_policy, R.id.main_splash, R.id.main_remind, R.id.main_option})
            assertEquals(id == shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and making it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** A returning user: policy agreed, reminder off; the options screen after the splash. */
    ActivityController<MainActivity> startAtOptions() {
        // commit writes at once, so the activity reads these values when it is created.
        prefs("version").edit().putInt("code", 22).commit();
        prefs("settings").edit().putBoolean("agreePolicy", true).putBoolean("remind", false).commit();
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        idle(3000);
        assertShown(controller.get(), R.id.main_option);
        return controller;
    }

    /** Waits for a showing dialog other than old; the network work runs off the main thread. */
    static Dialog awaitDialog(Dialog old) throws InterruptedException {
        // About 500 rounds of 20 ms, some ten seconds, before failing; the main looper is idled
        // each round so results posted from network threads get run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // old is skipped even while it still shows, and a dismissed dialog never counts.
            if (dialog != null && dialog != old && dialog.isShowing()) return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    static List<String> entries(Dialog update) {
        ViewGroup list = update.findViewById(R.id.update_container);
        List<String> texts = new ArrayList<>();
        // Each entry is one TextView made by AidHelper.createUpdateView, its text the store and
        // version joined by a line break.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    <T extends Activity> T open(Activity from, Class<T> type) {
        // This takes the intent off the queue, so each started activity is checked once, and the
        // same intent starts the screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent).get();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order; the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Toolbar toolbar(Activity activity) {
        // Runs posted work first so the toolbar and its menu are in place.
        idle(0);
        return activity.findViewById(R.id.activity_toolbar);
    }

    @Test
    public void job1_firstRunAgreesToPolicyThenSplashReminderAndOptions() {
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity main = controller.get();
        assertShown(main, R.id.main_policy);
        // Without the checkbox ticked, agreeing only shows a toast and the policy screen stays.
        main.findViewById(R.id.policy_agree).performClick();
        assertEquals(main.getString(R.string.prompt_agree_policy), ShadowToast.getTextOfLatestToast());
        assertShown(main, R.id.main_policy);
        ((CheckBox) main.findViewById(R.id.policy_choice)).setChecked(true);
        main.findViewById(R.id.policy_agree).performClick();
        assertShown(main, R.id.main_splash);
        assertEquals("Version 1.0.22", text(main, R.id.splash_app_ver));
        idle(3000);
        assertShown(main, R.id.main_remind);
        main.findViewById(R.id.remind_next).performClick();
        assertShown(main, R.id.main_option);
        controller.pause().stop().destroy();

        // The second start skips the policy, stored as agreed, but shows the reminder again since
        // it was not ticked.
        MainActivity next = start(MainActivity.class, null).get();
        assertShown(next, R.id.main_splash);
        idle(3000);
        assertShown(next, R.id.main_remind);
    }

    @Test
    public void job2_reminderTickedIsSkippedOnTheNextStart() {
        prefs("version").edit().putInt("code", 22).commit();
        // No "remind" value is stored, so the reminder screen follows the splash.
        prefs("settings").edit().putBoolean("agreePolicy", true).commit();
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        idle(3000);
        MainActivity main = controller.get();
        assertShown(main, R.id.main_remind);
        ((CheckBox) main.findViewById(R.id.remind_choice)).setChecked(true);
        main.findViewById(R.id.remind_next).performClick();
        assertShown(main, R.id.main_option);
        controller.pause().stop().destroy();

        // With the box ticked, this start goes from the splash straight to options.
        MainActivity next = start(MainActivity.class, null).get();
        idle(3000);
        assertShown(next, R.id.main_option);
    }

    @Test
    public void job4_storeUpdateListsNewerEntriesWithLogosAndOpensTheChosenUrl() throws Exception {
        ActivityController<MainActivity> controller = startAtOptions();
        // The store check starts without any click once the options screen is reached.
        Dialog update = awaitDialog(null);
        assertEquals(Arrays.asList("Play Store\n1.0.23", "Web Store\n1.1"), entries(update));
        // Going through stop and start runs the check again and shows a new dialog.
        controller.pause().stop().start().resume();
        update = awaitDialog(update);
        update.findViewById(R.id.update_next_time).performClick();
        assertFalse(update.isShowing());
        controller.pause().stop().destroy();

        MainActivity main = startAtOptions().get();
        update = awaitDialog(null);
        TextView play = (TextView) ((ViewGroup) update.findViewById(R.id.update_container)).getChildAt(0);
        // Index 1 of getCompoundDrawables is the top drawable, where createUpdateView puts the
        // decoded logo.
        assertEquals(24, ((BitmapDrawable) play.getCompoundDrawables()[1]).getBitmap().getWidth());
        play.performClick();
        assertFalse(update.isShowing());
        // The entry's click opens the url stored on it with ACTION_VIEW.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.example/details?id=com.beldero.hear.app.odm.jabees.bhearing", view.getDataString());

        shadowOf(main.getApplication()).checkActivities(true); // no app on the phone opens the link
        // Debug code 8 reopens the update dialog with the same entries as at start, so its first
        // entry can be clicked again while launches fail.
        update = awaitDialog(debug(main, "8"));
        ((ViewGroup) update.findViewById(R.id.update_container)).getChildAt(0).performClick();
        assertFalse(update.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void job5_toolbarHomeOpensHelpWithMailTutorialAndAbout() {
        MainActivity main = startAtOptions().get();
        // The toolbar's first ImageButton acts as its home button here.
        find(toolbar(main), ImageButton.class).performClick();
        HelpActivity help = open(main, HelpActivity.class);

        help.findViewById(R.id.help_support).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject carries the app version, the same 1.0.22 the splash shows.
        assertEquals("Hearing Aid(1.0.22)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        help.findViewById(R.id.help_tutorial).performClick();
        // The tutorial opens the address AidConfig.getSupportUrl returns.
        assertEquals("https://support.example/tutorial", shadowOf(help).getNextStartedActivity().getDataString());

        help.findViewById(R.id.help_about).performClick();
        AboutActivity about = open(help, AboutActivity.class);
        assertEquals("App version: 1.0.22", text(about, R.id.about_app_ver));
    }

    @Test
    public void job7_pairingGuideShowsTwoPagesWithTextAndImage() {
        MainActivity main = startAtOptions().get();
        main.findViewById(R.id.option_pair).performClick();
        FragmentActivity pair = open(main, com.beldero.hear.app.aid.pair.Activity.class);
        // Lets the pager create its page fragments.
        idle(0);
        assertEquals(2, ((ViewPager) pair.findViewById(R.id.pair_pages)).getAdapter().getCount());
        int[][] pages = {{R.string.pair_item_1_text, R.drawable.ic_pair_item_1}, {R.string.pair_item_2_text, R.drawable.ic_pair_item_2}};
        for (int i = 0; i < 2; i++) {
            // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager id
            // and position, so pages are found without the adapter.
            View page = pair.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pair_pages + ":" + i).getView();
            assertEquals(pair.getString(pages[i][0]), ((TextView) page.findViewById(R.id.pair_item_text)).getText().toString());
            assertEquals(pages[i][1], shadowOf(((ImageView) page.findViewById(R.id.pair_item_image)).getDrawable()).getCreatedFromResId());
        }
    }

    /** Enters text in the debug dialog opened from the toolbar menu; returns that dialog. */
    static Dialog debug(MainActivity main, String text) {
        Menu menu = toolbar(main).getMenu();
        assertNotNull(menu.findItem(R.id.action_debug));
        menu.performIdentifierAction(R.id.action_debug, 0);
        // The debug dialog is the latest one right after the menu action, since it opens at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the caller looks at the result.
        idle(0);
        return dialog;
    }

    @Test
    public void job8_debugCodesRunAsOnStatusChangedHandlesThem() throws Exception {
        MainActivity main = startAtOptions().get();
        // The start-up update dialog is closed first so later waits cannot return it.
        awaitDialog(null).findViewById(R.id.update_next_time).performClick();

        Dialog dialog = debug(main, "abc");
        // Text that is not a number brings up no new dialog and leaves the options screen.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertShown(main, R.id.main_option);

        debug(main, "3");
        // Code 3 shows only as the "callInline" log line under tag "Main-Activity".
        assertTrue(ShadowLog.getLogsForTag("Main-Activity").stream().anyMatch(log -> log.msg.equals("callInline")));

        // Each row is a code followed by the entries its update dialog must list; code 6 expects a
        // dialog with no entries.
        String[][] expected = {
                {"4", "Play Store\n1.0.2.10", "App Gallery\n1.0.2"}, {"5", "Play Store\n1.0.2.10"}, {"6"},
                {"8", "Play Store\n1.0.23", "Web Store\n1.1"}, {"9", "Play Store\n1.0.2.10", "App Gallery\n1.0.2"}};
        for (String[] code : expected) {
            dialog = debug(main, code[0]);
            // Code 9 needs 5000 ms of looper time before its dialog appears.
            if (code[0].equals("9")) idle(5000);
            Dialog update = awaitDialog(dialog);
            // code[0] labels a failing assertion with its code.
            assertEquals(code[0], Arrays.asList(code).subList(1, code.length), entries(update));
            // Dismissed so the next code's wait cannot return it.
            update.dismiss();
        }
        Dialog fake = awaitDialog(debug(main, "7"));
        // Code 7 lists ten entries; the tenth reads "Index=9" with version 1.0.22, so numbering
        // starts at 0.
        assertEquals(10, entries(fake).size());
        assertEquals("Index=9\n1.0.22", entries(fake).get(9));
        fake.dismiss();

        // Code 2 returns to the policy screen, and code 1 deletes agreePolicy and the version code
        // that startAtOptions wrote.
        debug(main, "2");
        assertShown(main, R.id.main_policy);
        debug(main, "1");
        assertFalse(prefs("settings").contains("agreePolicy"));
        assertFalse(prefs("version").contains("code"));
    }

    static int bluetoothIcon(MainActivity main) {
        MenuItem item = toolbar(main).getMenu().findItem(R.id.action_bluetooth);
        // Compares the resource id the icon drawable was created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void job3_deviceStateAndBluetoothIconFollowTheDevice() throws Exception {
        DeviceLink.setUp();
        MainActivity main = startAtOptions().get();
        assertEquals(main.getString(R.string.main_device_disconnected), text(main, R.id.device_state));
        assertEquals(R.drawable.ic_bt_off, bluetoothIcon(main));
        // await waits for the label to change, and the icon is checked only after it.
        DeviceLink.connect();
        DeviceLink.await(() -> text(main, R.id.device_state).equals(main.getString(R.string.main_device_connected)));
        assertEquals(R.drawable.ic_bt, bluetoothIcon(main));
        // A hang-up from the device side returns both the label and the icon to disconnected.
        DeviceLink.device.hangUp();
        DeviceLink.await(() -> text(main, R.id.device_state).equals(main.getString(R.string.main_device_disconnected)));
        assertEquals(R.drawable.ic_bt_off, bluetoothIcon(main));
    }

    @Test
    public void job6_aboutShowsTheVersionsOfTheDeviceInformation() throws Exception {
        DeviceLink.setUp();
        MainActivity main = startAtOptions().get();
        find(toolbar(main), ImageButton.class).performClick();
        HelpActivity help = open(main, HelpActivity.class);
        help.findViewById(R.id.help_about).performClick();
        AboutActivity about = open(help, AboutActivity.class);
        // The firmware and product fields fill only from a connected device, while the app version
        // shows at once.
        assertEquals("", text(about, R.id.about_fw_ver));
        DeviceLink.connect();
        DeviceLink.await(() -> !text(about, R.id.about_prod).isEmpty());
        assertEquals("App version: 1.0.22", text(about, R.id.about_app_ver));
        assertEquals("Firmware version: 1.1.2", text(about, R.id.about_fw_ver));
        assertEquals("Product number: 0101", text(about, R.id.about_prod));
    }

    @Test
    public void job9_settingsAndHearingTestOpenOnlyWithADevice() throws Exception {
        DeviceLink.setUp();
        MainActivity main = startAtOptions().get();
        // While disconnected, both options only toast and start nothing.
        for (int option : new int[]{R.id.option_func, R.id.option_test}) {
            main.findViewById(option).performClick();
            assertEquals(main.getString(R.string.prompt_connect_device), ShadowToast.getTextOfLatestToast());
            // Cleared so the final check can tell that no later toast appears.
            ShadowToast.reset();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        DeviceLink.connect();
        DeviceLink.await(() -> text(main, R.id.device_state).equals(main.getString(R.string.main_device_connected)));
        main.findViewById(R.id.option_func).performClick();
        assertEquals(com.beldero.hear.app.aid.func.Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.option_test).performClick();
        // The hearing test opens for a result with request code 3; the settings screen opens as a
        // plain start.
        ShadowActivity.IntentForResult test = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(com.beldero.hear.app.aid.test.Activity.class.getName(), test.intent.getComponent().getClassName());
        assertEquals(3, test.requestCode);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the function settings screen and its fine band screen through Robolectric against a
 * simulated hearing device, checking that each control writes the matching device field and that
 * device changes come back to the screen. open() starts MainActivity, connects, waits for the
 * shared channel to report ready, taps the function option and starts the resulting screen. Device
 * fields are read and written only under the state object's lock, through change and awaitDevice.
 * Every opened activity is kept so tearDown can destroy them newest first, and the device fault
 * list is checked once the link is down.
 */
package com.beldero.hear.app.aid.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldero.hear.app.aid.MainActivity;
import com.beldero.hear.app.aid.channel.BaseBluetoothActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.stubs.HearingDevice;
import com.beldero.hear.stubs.SppOnlyDevice;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The jobs of the function settings screens, opened from the options screen with the stand-in
 * device connected and prepared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppOnlyDevice.class)
public class FuncJobsTest {
    /**
     * Controllers of every activity a test starts, kept in starting order so tearDown can destroy
     * them in reverse.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HearingDevice.State dev;
    private Activity func;

    @Before
    public void setUp() throws Exception {
        // Preferences are written before DeviceLink.setUp and before any screen is built, so every
        // screen starts with them in place.
        RuntimeEnvironment.getApplication().getSharedPreferences("version", 0).edit().putInt("code", 22).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("agreePolicy", true).putBoolean("remind", false).commit();
        DeviceLink.setUp();
        dev = DeviceLink.device.state;
    }

    @After
    public void tearDown() throws Exception {
        // Destroying newest first shuts the function screens before the MainActivity they were
        // opened from.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).destroy();
        // The static properties field would otherwise carry one test's values into the next.
        ReflectionHelpers.setStaticField(BaseBluetoothActivity.class, "properties", null);
        // The faults are read before the link is torn down and asserted only afterwards, so a
        // failing assert never skips DeviceLink.tearDown.
        String faults = DeviceLink.device.faults.toString();
        DeviceLink.tearDown();
        assertEquals("[]", faults);
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, as a real launch would.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Options screen, device connected and prepared (-32), then option_func as the user taps it. */
    private void open() {
        MainActivity main = start(MainActivity.class, null);
        DeviceLink.connect();
        // The screen is opened only after the status text reads connected and the channel held in
        // BaseBluetoothActivity's static field answers isReady, so it never opens against a
        // half-prepared device.
        DeviceLink.await(() -> main.getString(R.string.main_device_connected)
                .contentEquals(((TextView) main.findViewById(R.id.device_state)).getText())
                && ReflectionHelpers.<Boolean>callInstanceMethod(
                        ReflectionHelpers.getStaticField(BaseBluetoothActivity.class, "channel"), "isReady"));
        main.findViewById(R.id.option_func).performClick();
        // The intent MainActivity just started is used, so the screen gets exactly the extras a
        // real tap would give it.
        func = start(Activity.class, shadowOf(main).getNextStartedActivity());
        // mode_1 turns enabled once the screen has its data from the device, so the tests start
        // only after that.
        DeviceLink.await(() -> func.findViewById(R.id.mode_1).isEnabled());
    }

    private void change(Consumer<HearingDevice.State> edit) {
        // Same lock as the device side, so an edit of several fields is seen as one change.
        synchronized (dev) {
            edit.accept(dev);
        }
    }

    private void awaitDevice(Predicate<HearingDevice.State> done) {
        // The predicate is re-checked under the lock on every pass of DeviceLink.await until it
        // holds.
        DeviceLink.await(() -> {
            synchronized (dev) {
                return done.test(dev);
            }
        });
    }

    private static boolean checked(View view) {
        return ((CompoundButton) view).isChecked();
    }

    private boolean checked(int id) {
        return checked(func.findViewById(id));
    }

    private SeekBar bar(int id) {
        return func.findViewById(id);
    }

    /** A user's drag: start, progress from the user, stop. */
    private static void drag(SeekBar bar, int to) {
        // The listener is called directly, so the start and stop callbacks arrive as they would
        // from a finger.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        // setProgressInternal with fromUser true makes onProgressChanged see a user change, which
        // a plain setProgress would not report.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                from(int.class, to), from(boolean.class, true), from(boolean.class, false));
        l.onStopTrackingTouch(bar);
    }

    /** A user's finger on a vertical slider: down at its bottom, moved up to step to, lifted. */
    private static void touch(SeekBar bar, int to) {
        // A slider is laid out before its height is known, and a touch at height 0 would land
        // nowhere.
        DeviceLink.await(() -> bar.getHeight() > 0);
        // On this vertical slider the left padding marks the bottom and the right padding the top,
        // so the drag runs from just above the bottom padding upward.
        float x = bar.getWidth() / 2f, bottom = bar.getHeight() - bar.getPaddingLeft();
        // The finger rises in proportion to to out of getMax over the usable height; to equal to
        // getMax puts it at the top padding.
        float y = bottom - to * (bottom - bar.getPaddingRight()) / bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down, move and up all share one timestamp, which still makes one complete gesture for
        // the slider.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bottom, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void modeChoiceGoesToTheDeviceAndStaysCheckedAfterThePoll() {
        open();
        // The device starts at its default mode, which the first button shows.
        assertTrue(checked(R.id.mode_1));
        func.findViewById(R.id.mode_3).performClick();
        // Mode buttons are numbered from 1 and device indexes from 0, so mode_3 sends modeIndex 2.
        awaitDevice(s -> s.modeIndex == 2);
        change(s -> s.levelLeft = 2);
        // Seeing the new left level proves at least one poll has come back since the mode change,
        // so the checks below see the state after that poll.
        DeviceLink.await(() -> bar(R.id.level_left).getProgress() == 2);
        assertTrue(checked(R.id.mode_3));
        assertFalse(checked(R.id.mode_1));
    }

    @Test
    public void modeDetailsSendTheModeSettingsAndCancelRestoresThem() {
        change(s -> {
            s.modeIndex = 1;
            s.afc = true;
        });
        open();
        assertTrue(checked(R.id.mode_2));
        // Long press on mode_1 is not handled and returns false; only the other modes open the
        // details dialog.
        assertFalse(func.findViewById(R.id.mode_1).performLongClick());
        assertTrue(func.findViewById(R.id.mode_2).performLongClick());
        Dialog details = ShadowDialog.getLatestDialog();
        // The dialog shows mfa, low cut and noise reduction level in that order, as built by
        // shown.
        assertEquals("true false 2", shown(details));
        details.findViewById(R.id.mode_details_low_cut).performClick();
        // Each control is checked by the whole mode byte the device ends up with, so one control
        // changing another field would show here.
        awaitDevice(s -> s.modes[1] == 0x2F);
        details.findViewById(R.id.mode_details_mfa).performClick();
        awaitDevice(s -> s.modes[1] == 0x2C);
        drag(details.findViewById(R.id.mode_details_nr_bar), 6);
        awaitDevice(s -> s.modes[1] == 0x6C);
        // Reset asks for confirmation first; its positive button is pressed on the next line.
        details.findViewById(R.id.mode_details_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDevice(s -> s.modes[1] == 0x5F);
        // After the reset the dialog shows the values the device now holds.
        assertEquals("true true 5", shown(details));
        change(s -> s.modes[1] = 0x41);
        // A device-side change while the dialog is open is read back into the dialog.
        DeviceLink.await(() -> "true false 4".equals(shown(details)));
        details.findViewById(R.id.mode_details_cancel).performClick();
        // Cancel writes back the mode byte the dialog opened with and leaves afc and inr on.
        awaitDevice(s -> s.modes[1] == 0x23 && s.afc && s.inr);
        assertFalse(details.isShowing());
    }

    private static String shown(Dialog details) {
        // One string of the dialog's mfa switch, low cut switch and noise reduction bar, in that
        // order.
        return checked(details.findViewById(R.id.mode_details_mfa)) + " "
                + checked(details.findViewById(R.id.mode_details_low_cut)) + " "
                + ((SeekBar) details.findViewById(R.id.mode_details_nr_bar)).getProgress();
    }

    @Test
    public void levelsGoToTheDeviceAndSyncMovesTheOtherEarByTheSameStep() {
        change(s -> s.levelRight = 2);
        open();
        func.findViewById(R.id.func_tab_level).performClick();
        // Each level text shows the level plus one, so the seeded right level 2 reads 3.
        assertEquals("6 3", levels());
        drag(bar(R.id.level_left), 7);
        // Without sync only the dragged ear changes.
        awaitDevice(s -> s.levelLeft == 7 && s.levelRight == 2);
        func.findViewById(R.id.level_sync).performClick();
        drag(bar(R.id.level_left), 9);
        // With sync the other ear moves by the same step: left 7 to 9 is +2, so right goes 2 to 4.
        awaitDevice(s -> s.levelLeft == 9 && s.levelRight == 4);
        drag(bar(R.id.level_left), 2);
        // The shared step is cut where an ear would leave its range: left 9 to 2 would take right
        // 4 to -3, so the step becomes -4, giving left 5 and right 0.
        awaitDevice(s -> s.levelLeft == 5 && s.levelRight == 0);
        drag(bar(R.id.level_right), 8);
        // Upward the same holds: right 0 to 8 would take left 5 to 13, above 10, so the step
        // becomes +5, giving right 5 and left 10.
        awaitDevice(s -> s.levelLeft == 10 && s.levelRight == 5);
        change(s -> s.levelLeft = 1);
        // A device-side change comes back through the poll: left 1 reads 2, right 5 reads 6.
        DeviceLink.await(() -> "2 6".equals(levels()));
    }

    private String levels() {
        return ((TextView) func.findViewById(R.id.level_left_text)).getText() + " "
                + ((TextView) func.findViewById(R.id.level_right_text)).getText();
    }

    private String sliders() {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4, R.id.band_5}) {
            // Slider progress 16 stands for 0 dB, so progress minus 16 is the band's gain.
            b.append(((SeekBar) func.findViewById(id).findViewById(R.id.seek_bar)).getProgress() - 16).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void bandSlidersGoThroughTheInterpolatorToTheDeviceAndComeBack() {
        // Thirteen right-ear values; everything after them stays at the 10 filled in first.
        int[] right = {3, 3, -2, 0, 2, 4, 6, 7, 8, 8, 9, 9, 10};
        change(s -> {
            Arrays.fill(s.eq[1], 10);
            System.arraycopy(right, 0, s.eq[1], 0, right.length);
        });
        open();
        func.findViewById(R.id.func_tab_band).performClick();
        // The left ear is shown first and is all zero.
        assertEquals("0 0 0 0 0", sliders());
        func.findViewById(R.id.band_right).performClick();
        // The five sliders read right-ear entries 1, 2, 3, 6 and 12: 3, -2, 0, 6 and 10.
        assertEquals("3 -2 0 6 10", sliders());
        func.findViewById(R.id.band_left).performClick();
        // Progress 22 is +6 dB on the third band, left ear.
        touch(func.findViewById(R.id.band_3).findViewById(R.id.seek_bar), 22);
        awaitDevice(s -> s.eq[0][3] == 6);
        synchronized (dev) {
            // The new 6 at entry 3 falls off evenly to the next band's 0 at entry 6, giving 4 and
            // 2 between; entry 2 holds band 2's own 0.
            assertEquals("[0, 0, 0, 6, 4, 2, 0, 0]", Arrays.toString(Arrays.copyOf(dev.eq[0], 8)));
            // The right ear keeps its last entry, so only the chosen ear is written.
            assertEquals(10, dev.eq[1][12]);
        }
        assertEquals("6", ((TextView) func.findViewById(R.id.band_3).findViewById(R.id.text_top)).getText());
    }

    @Test
    public void fineBandsGoToTheDeviceOnTwoPagesPerEarAndTheBandPageShowsThem() {
        open();
        func.findViewById(R.id.func_tab_band).performClick();
        func.findViewById(R.id.fine_bands).performClick();
        ShadowActivity.IntentForResult next = shadowOf(func).getNextStartedActivityForResult();
        // The fine band screen is started for result with request code 4.
        assertEquals(4, next.requestCode);
        FineActivity fine = start(FineActivity.class, next.intent);
        // On the first page fine bar n is entry n-1: bar 4 at progress 11 writes 11-16 = -5 to
        // entry 3.
        drag(fineBar(fine, 4), 11);
        awaitDevice(s -> s.eq[0][3] == -5);
        fine.findViewById(R.id.fine_right).performClick();
        drag(fineBar(fine, 13), 23);
        // Bar 13 at 23 writes +7 to right-ear entry 12.
        awaitDevice(s -> s.eq[1][12] == 7);
        fine.findViewById(R.id.fine_next).performClick();
        // The next page begins at entry 16, and its first bar's frequency label reads 5513.
        assertEquals("5513", ((TextView) fine.findViewById(R.id.fine_band_1).findViewById(R.id.text_bottom)).getText());
        drag(fineBar(fine, 2), 13);
        // Bar 2 on that page is entry 17: 13-16 = -3 for the right ear, while the earlier left
        // write holds and left entry 17 stays 0.
        awaitDevice(s -> s.eq[1][17] == -3 && s.eq[0][3] == -5 && s.eq[0][17] == 0);
        fine.findViewById(R.id.fine_confirm).performClick();
        assertTrue(fine.isFinishing());
        // The result is delivered as cancelled, and the band page still shows the fine edits, so
        // it reads them from the device, not from the result.
        shadowOf(func).receiveResult(next.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(checked(R.id.band_right));
        // The right ear stays selected, and band 5, entry 12, shows the +7 set on the fine screen.
        assertEquals("0 0 0 0 7", sliders());
        func.findViewById(R.id.band_left).performClick();
        assertEquals("0 0 -5 0 0", sliders());
    }

    private static SeekBar fineBar(FineActivity fine, int n) {
        // Fine bars are looked up by name, fine_band_1, fine_band_2 and so on.
        int id = fine.getResources().getIdentifier("fine_band_" + n, "id", fine.getPackageName());
        return fine.findViewById(id).findViewById(R.id.seek_bar);
    }

    @Test
    public void inrSwitchAndLevelGoToTheDevice() {
        change(s -> s.inrLevel = 2);
        open();
        func.findViewById(R.id.func_tab_more).performClick();
        SeekBar level = bar(R.id.more_inr_seek_bar);
        assertTrue(checked(R.id.more_inr));
        assertEquals(2, level.getProgress());
        func.findViewById(R.id.more_inr).performClick();
        awaitDevice(s -> !s.inr);
        // Turning the switch off also disables the level bar.
        assertFalse(level.isEnabled());
        func.findViewById(R.id.more_inr).performClick();
        awaitDevice(s -> s.inr);
        drag(level, 3);
        // One level change writes inrLevel, inrSense and inrFreq together and keeps inr on.
        awaitDevice(s -> s.inrLevel == 3 && s.inrSense == 2 && s.inrFreq == 3 && s.inr);
    }

    @Test
    public void lowCutLevelIsReadFromTheDeviceAndSent() {
        change(s -> {
            s.lowCutOn[0] = 3;
            s.lowCutOn[1] = 5;
        });
        open();
        func.findViewById(R.id.func_tab_more).performClick();
        SeekBar lowCut = bar(R.id.more_low_cut_seek_bar);
        // The bar is enabled only after the low cut values arrive from the device.
        DeviceLink.await(lowCut::isEnabled);
        // The device holds 3 and 5 for the two ears, and the one bar shows 4.
        assertEquals(4, lowCut.getProgress());
        drag(lowCut, 6);
        // One drag writes the same value to both ears.
        awaitDevice(s -> s.lowCutOn[0] == 6 && s.lowCutOn[1] == 6);
        synchronized (dev) {
            // Only the on values are written; the off values stay zero.
            assertEquals("[0, 0]", Arrays.toString(dev.lowCutOff));
        }
    }

    @Test
    public void modeAndLevelPagesFollowTheDeviceThroughThePoll() {
        open();
        change(s -> s.modeIndex = 3);
        // modeIndex 3 checks the fourth mode button once the poll brings it in.
        DeviceLink.await(() -> checked(R.id.mode_4));
        func.findViewById(R.id.func_tab_level).performClick();
        change(s -> s.levelRight = 9);
        // Left stays at its level, shown as 6; the new right 9 is shown as 10.
        DeviceLink.await(() -> "6 10".equals(levels()));
        func.findViewById(R.id.func_tab_band).performClick();
        change(s -> s.modeIndex = 0);
        long end = System.currentTimeMillis() + 6000;
        // Six seconds on the band page while the device changes mode.
        DeviceLink.await(() -> System.currentTimeMillis() > end);
        // The mode buttons are not updated while another page is shown.
        assertTrue(checked(R.id.mode_4));
        func.findViewById(R.id.func_tab_mode).performClick();
        // Returning to the mode page brings the device's mode 0 in, checking the first button.
        DeviceLink.await(() -> checked(R.id.mode_1));
    }

    @Test
    public void screensCloseWhenTheDeviceHangsUp() throws Exception {
        open();
        func.findViewById(R.id.func_tab_band).performClick();
        func.findViewById(R.id.fine_bands).performClick();
        FineActivity fine = start(FineActivity.class, shadowOf(func).getNextStartedActivity());
        // The serial link is dropped first, then the A2DP disconnect for the same address is
        // broadcast, as the system would.
        DeviceLink.device.hangUp();
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // Both the function screen and the fine band screen above it must close.
        DeviceLink.await(() -> func.isFinishing() && fine.isFinishing());
        assertEquals(func.getString(R.string.prompt_device_disconnected), ShadowToast.getTextOfLatestToast());
    }
}

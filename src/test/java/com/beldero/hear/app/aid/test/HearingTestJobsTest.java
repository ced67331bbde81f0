/*
 * Runs the hearing test screen through Robolectric against a simulated hearing device, local
 * calibration, audiogram and face servers, a fake microphone and a recorded audio output. open()
 * starts the servers, feeds the microphone with a square wave of amplitude mic, connects
 * MainActivity, opens the test screen from its option, and waits until the calibration for the
 * device address has been asked for. Each test then drives one job: calibration lookup, noise
 * meter, the three tone tests, the photo estimate, the result chart, the upload and the fitting
 * sent to the device on save. mic and AudioOutput's levels are reset before each test, and
 * tearDown closes screens, servers and link.
 */
package com.beldero.hear.app.aid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.beldero.hear.app.aid.MainActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.stubs.AudioOutput;
import com.beldero.hear.stubs.AudiogramServer;
import com.beldero.hear.stubs.CalibrationServer;
import com.beldero.hear.stubs.FaceServer;
import com.beldero.hear.stubs.HearingDevice;
import com.beldero.hear.stubs.SppOnlyDevice;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The jobs of the hearing test, opened from the options screen with the stand-in device connected
 * and the calibration, audiogram and face stand-ins running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SppOnlyDevice.class, AudioOutput.class})
public class HearingTestJobsTest {
    // Address of the connected device; the test screen must receive it as its "mac" extra and ask
    // the calibration server about it.
    private static final String MAC = "00:11:22:33:44:55";
    private static final File CALIBRATION = new File("stubs/test/resources/calibration.json");
    /** The mean sample size the microphone hears; 1000 reads 69.7 dB, quiet. */
    private static volatile int mic = 1000;
    private CalibrationServer calibration;
    private AudiogramServer audiogram;
    private FaceServer face;
    private MainActivity main;
    private Activity test;
    private Intent started;
    private ActivityController<MainActivity> mainScreen;
    private ActivityController<Activity> testScreen;

    // Short names for DeviceLink.await, used by the waits below.
    static void await(BooleanSupplier done) {
        DeviceLink.await(done);
    }

    static void settle(long millis) {
        // The time is spent inside DeviceLink.await instead of a plain sleep, and the wait ends
        // once the clock passes end.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Whether the test's loading dialog shows. */
    private boolean loading() {
        // Only a dialog still showing with the photo loading message counts; dialogs once shown
        // stay in this list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && message.getText().toString().equals(test.getString(R.string.test_photo_loading))) return true;
        }
        return false;
    }

    private Fragment screen() {
        // The fragment now in the container shows which step of the test is on screen.
        return test.getSupportFragmentManager().findFragmentById(R.id.activity_container);
    }

    private String text(int id) {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        test.findViewById(id).performClick();
        // A short pause after each tap lets the resulting work run before the next check.
        settle(50);
    }

    private void open(File calibrationData) throws Exception {
        calibration = new CalibrationServer(calibrationData);
        audiogram = new AudiogramServer();
        face = new FaceServer();
        // Every track reports 1000 ms long and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // The samples alternate between +mic and -mic, so every sample has size mic.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (i % 2 == 0 ? mic : -mic);
                try {
                    // About 44 samples per millisecond, near 44.1 kHz, so reads take as long as
                    // real recording: 4400 samples sleep 100 ms.
                    Thread.sleep(size / 44);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                return size;
            }
        });
        RuntimeEnvironment.getApplication().getSharedPreferences("version", 0).edit().putInt("code", 22).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("agreePolicy", true).putBoolean("remind", false).commit();
        DeviceLink.setUp();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        DeviceLink.connect();
        await(() -> main.getString(R.string.main_device_connected).equals(
                ((TextView) main.findViewById(R.id.device_state)).getText().toString()));
        main.findViewById(R.id.option_test).performClick();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, next.requestCode);
        started = next.intent;
        assertEquals(MAC, started.getStringExtra("mac"));
        testScreen = Robolectric.buildActivity(Activity.class, started).setup();
        test = testScreen.get();
        // The calibration request is the last step of opening the test screen that the tests can
        // see.
        await(() -> !calibration.asked.isEmpty());
        settle(500); // the answer reaches the test through the main looper
    }

    @Before
    public void setUp() throws Exception {
        // Both are static, so each test starts from mic 1000 and a silent output.
        mic = 1000;
        AudioOutput.left = AudioOutput.right = -1;
    }

    @After
    public void tearDown() throws Exception {
        // the app's channel is shared by its screens and closes with the last one
        if (testScreen != null) testScreen.pause().stop().destroy();
        if (mainScreen != null) mainScreen.pause().stop().destroy();
        // Each helper is null when open was never reached, and face is also null once a test
        // closed it itself.
        if (calibration != null) calibration.close();
        if (audiogram != null) audiogram.close();
        if (face != null) face.close();
        DeviceLink.tearDown();
    }

    /** Opens the noise meter of a home entry, with the microphone allowed. */
    private void startMeter(int entry) {
        // Permission is granted before the tap, so the meter opens directly instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(entry);
        assertTrue(screen() instanceof MeterFragment);
    }

    /** Opens the tone test of a home entry through the noise meter. */
    private void startTone(int entry) {
        startMeter(entry);
        // The meter value is empty until the first reading, and confirming before then is not
        // waited for.
        await(() -> !"".equals(text(R.id.meter_value)));
        click(R.id.meter_confirm);
    }

    @Test
    public void job1_menuLooksUpTheDeviceCalibrationOnEntry() throws Exception {
        open(CALIBRATION);
        // The calibration is asked for once, by the connected device's address.
        assertEquals("[" + MAC + "]", calibration.asked.toString());
        assertTrue(screen() instanceof HomeFragment);
        startTone(R.id.home_tone_true_false);
        click(R.id.tone_run);
        await(() -> AudioOutput.left > 0);
        // 250 Hz at 50 dB with the device's calibration: 10^((50 - 110.2 + 18) / 20)
        assertEquals(0.00776, AudioOutput.left, 1e-5);
    }

    @Test
    public void job1_unknownDeviceRunsOnTheDefaults() throws Exception {
        File none = File.createTempFile("calibration", ".json");
        none.deleteOnExit();
        Files.writeString(none.toPath(), "{}");
        open(none);
        startTone(R.id.home_tone_true_false);
        click(R.id.tone_run);
        await(() -> AudioOutput.left > 0);
        // the player's own table for 250 Hz: 10^((50 - 111.6 + 20) / 20)
        assertEquals(0.00832, AudioOutput.left, 1e-5);
    }

    @Test
    public void job2_noiseMeterReadsTheMicrophoneBeforeTheToneTest() throws Exception {
        open(CALIBRATION);
        startMeter(R.id.home_tone_true_false);
        // The meter shows whole decibels, so 69.7 reads 69.
        await(() -> "69".equals(text(R.id.meter_value)));
        assertEquals(test.getString(R.string.test_meter_quite), text(R.id.meter_text));
        mic = 5000;
        // Five times the sample size adds 20·log10(5) ≈ 14 dB: 69.7 becomes 83.7, shown as 83.
        await(() -> "83".equals(text(R.id.meter_value)));
        assertEquals(test.getString(R.string.test_meter_noisy), text(R.id.meter_text));
        click(R.id.meter_confirm);
        assertTrue(screen() instanceof ToneTestFragment);
        // The measured noise goes to the tone test as its "noise" argument.
        assertEquals(83.7, screen().getArguments().getDouble("noise"), 0.1);

        // Back steps from tone test to meter to home.
        test.onBackPressed();
        settle(50);
        assertTrue(screen() instanceof MeterFragment);
        test.onBackPressed();
        settle(50);
        assertTrue(screen() instanceof HomeFragment);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.home_tone_bar);
        // With the microphone refused, the tap asks for the permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(test).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal skips the meter and opens the tone test without a noise value.
        test.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        settle(50);
        assertTrue(screen() instanceof ToneTestFragment);
        assertFalse(screen().getArguments().containsKey("noise"));
    }

    @Test
    public void job3_toneStartSetsDeviceAndPhoneVolume() throws Exception {
        open(CALIBRATION);
        synchronized (DeviceLink.device.state) {
            // A device volume above zero, so the steps down can be seen.
            DeviceLink.device.state.volume = 9;
        }
        startTone(R.id.home_tone_true_false);
        click(R.id.tone_run);
        await(this::loading);
        // the calibration's volumeLevel 12: 11 steps down to 0, then its volumeLevelSuggest 6 up
        await(() -> DeviceLink.device.state.volume == 0);
        await(() -> DeviceLink.device.state.volume == 6);
        // The volume must stay at 6 after the steps end.
        settle(300);
        assertEquals(6, DeviceLink.device.state.volume);
        AudioManager audio = (AudioManager) test.getSystemService(Context.AUDIO_SERVICE);
        // The phone's music stream is set to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The loading dialog closes once the volumes are set.
        await(() -> !loading());
    }

    private ArrayList<Bundle> results() {
        // The result screen gets the test data as its "data" argument.
        return screen().getArguments().getParcelableArrayList("data");
    }

    private static String freqs(ArrayList<Bundle> data) {
        StringBuilder s = new StringBuilder();
        // Each result is written as ear:freq, giving the order in which the results were made.
        for (Bundle b : data) s.append(b.getInt("ear")).append(':').append(b.getInt("freq")).append(' ');
        return s.toString().trim();
    }

    // Seven frequencies for ear 1, then the same for ear 2.
    private static final String BOTH_EARS = "1:250 1:500 1:1000 1:2000 1:4000 1:8000 1:12000 "
            + "2:250 2:500 2:1000 2:2000 2:4000 2:8000 2:12000";

    @Test
    public void job4_trueFalseTestRunsBothEarsAndStepsBack() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_true_false);
        click(R.id.tone_run);
        assertTrue(text(R.id.tone_text).startsWith("Left ear: 250 Hz"));
        // Four positive answers finish the first frequency.
        for (int i = 0; i < 4; i++) click(R.id.tone_pos);
        assertTrue(text(R.id.tone_text).startsWith("Left ear: 500 Hz"));
        test.onBackPressed();
        settle(50);
        // Back returns to the first frequency at its 50 dB start.
        assertTrue(text(R.id.tone_text), text(R.id.tone_text).startsWith("Left ear: 250 Hz, 50 dB"));
        // At most 200 positive answers, stopping when the result screen replaces the test.
        for (int i = 0; i < 200 && screen() instanceof ToneTestFragment; i++) click(R.id.tone_pos);
        assertTrue(screen() instanceof TestResultFragment);
        assertEquals(BOTH_EARS, freqs(results()));
        // Entry 13 is ear 2 at 12000 Hz.
        assertEquals(5, results().get(13).getDouble("gain"), 0);
    }

    private int progress() {
        // The checked progress button shows which step the triple test is on.
        return ((RadioGroup) test.findViewById(R.id.tone_progress)).getCheckedRadioButtonId();
    }

    @Test
    public void job5_tripleTestRunsBothEarsAndStepsBack() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_triple);
        // The test starts from tone_0; replay is shown once the tones have played.
        click(R.id.tone_0);
        assertEquals(R.id.tone_progress_1, progress());
        await(() -> test.findViewById(R.id.tone_replay).getVisibility() == View.VISIBLE);
        // At most 20 answers to leave the first step.
        for (int i = 0; i < 20 && progress() == R.id.tone_progress_1; i++) click(R.id.tone_1);
        assertEquals(R.id.tone_progress_2, progress());
        test.onBackPressed();
        settle(50);
        assertEquals(R.id.tone_progress_1, progress());
        // At most 300 answers to reach the result screen.
        for (int i = 0; i < 300 && screen() instanceof ToneTestFragment; i++) click(R.id.tone_1);
        assertTrue(screen() instanceof TestResultFragment);
        assertEquals(BOTH_EARS, freqs(results()));
    }

    /** Waits, within DeviceLink.await's time limit, until the track plays at left and right. */
    private void assertVolume(double left, double right) {
        // Waits until both output levels are within 1e-5 of the expected ones.
        await(() -> Math.abs(AudioOutput.left - left) < 1e-5 && Math.abs(AudioOutput.right - right) < 1e-5);
    }

    private static final int[] BARS = {R.id.bar_1, R.id.bar_2, R.id.bar_3, R.id.bar_4, R.id.bar_5, R.id.bar_6, R.id.bar_7};

    /** Confirms each bar of both ears at its first setting, 50 dB. */
    private void runBars() {
        // Seven bars for each ear, then next moves to the other ear or to the result.
        for (int ear = 0; ear < 2; ear++) {
            for (int bar : BARS) {
                test.findViewById(bar).findViewById(R.id.ok).performClick();
                settle(20);
            }
            click(R.id.next);
        }
        assertTrue(screen() instanceof TestResultFragment);
    }

    @Test
    public void job6_barTestPlaysEachBarAtItsOwnLevelForBothEars() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_bar);
        // Back from the bar test returns to the meter, and confirming it starts the bar test again
        // from the first bar.
        test.onBackPressed();
        settle(50);
        assertTrue(screen() instanceof MeterFragment);
        click(R.id.meter_confirm);
        // 250 Hz at 50 dB: 10^((50 - 110.2 + 18) / 20); 12000 Hz: 10^((50 - 92.3 + 21) / 20)
        assertVolume(0.00776, 0);
        // After six bars the seventh, 12000 Hz, is playing.
        for (int i = 0; i < 6; i++) test.findViewById(BARS[i]).findViewById(R.id.ok).performClick();
        assertVolume(0.08610, 0);
        test.findViewById(BARS[6]).findViewById(R.id.ok).performClick();
        // next is shown only once all seven bars are confirmed.
        assertEquals(View.VISIBLE, test.findViewById(R.id.next).getVisibility());
        click(R.id.next);
        // The second ear starts again at 250 Hz on the right only.
        assertVolume(0, 0.00776);
        for (int bar : BARS) test.findViewById(bar).findViewById(R.id.ok).performClick();
        click(R.id.next);
        assertTrue(screen() instanceof TestResultFragment);
        assertEquals(BOTH_EARS, freqs(results()));
        // A bar confirmed at its first setting keeps 50 dB.
        assertEquals(50, results().get(13).getDouble("gain"), 0);
    }

    /** Takes a 600x400 photo turned by EXIF and hands it back as the camera would. */
    private void takePhoto() throws Exception {
        click(R.id.photo_start);
        // The capture intent must be a camera request with an output location.
        Intent capture = shadowOf(test).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's first path segment is "photo", and its last segment names the file
        // under Photo in the external cache.
        assertEquals("photo", output.getPathSegments().get(0));
        File photo = new File(test.getExternalCacheDir(), "Photo/" + output.getLastPathSegment());
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The stored image is 600 wide and 400 high, and the EXIF tag says to turn it by 90
        // degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera result is handed to the test screen as if the photo had been taken.
        shadowOf(test).receiveResult(capture, android.app.Activity.RESULT_OK, null);
    }

    @Test
    public void job7_photoEstimateFromTheFaceService() throws Exception {
        open(CALIBRATION);
        click(R.id.home_photo);
        assertTrue(screen() instanceof PhotoFragment);
        takePhoto();
        await(() -> screen() instanceof TestResultFragment);
        // The face server gets the picture turned upright, 400 by 600, at a tenth of its size: 40
        // by 60.
        assertEquals(40, face.width);
        assertEquals(60, face.height);
        assertEquals("Age : 34\nGender : Male\nMaximum heart rate : 185.20\nBlood pressure : 117/76\n"
                + "Heart rate : 71-74\nEmotion : \uD83D\uDE06", text(R.id.result_text));
        assertEquals(BOTH_EARS, freqs(results()));
        // The right ear's seven gains come from the estimate.
        assertEquals("[9.0, 8.0, 8.0, 7.0, 11.0, 13.0, 32.0]", gains(results()).subList(7, 14).toString());

        // With the face server gone the second attempt fails.
        face.close();
        face = null;
        click(R.id.retake);
        assertTrue(screen() instanceof PhotoFragment);
        takePhoto();
        // A failure shows a toast, stays on the photo page and closes the loading dialog.
        await(() -> test.getString(R.string.test_photo_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof PhotoFragment);
        assertFalse(loading());
    }

    private static ArrayList<Double> gains(ArrayList<Bundle> data) {
        ArrayList<Double> gains = new ArrayList<>();
        // Gains in the order of the results, left ear first.
        for (Bundle b : data) gains.add(b.getDouble("gain"));
        return gains;
    }

    @Test
    public void job8_resultShowsTheAudiogramOfEachEarWithItsLegend() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_bar);
        runBars();
        View chart = test.findViewById(R.id.result);
        // The chart is measured at 600 by 400 and drawn onto a bitmap canvas of the same size, so
        // its drawing can be counted.
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Seven circles for seven frequencies.
        assertEquals(7, drawn.getCirclePaintHistoryCount());
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        // The legend labels X as Left and O as Right.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("X", "Left", "O", "Right")));
    }

    @Test
    public void job9_saveUploadsTheAudiogramWithAgeAndGender() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_bar);
        runBars();
        ((EditText) test.findViewById(R.id.result_age)).setText("3.4");
        ((RadioButton) test.findViewById(R.id.result_male)).setChecked(true);
        click(R.id.save);
        await(() -> test.isFinishing());
        assertEquals(1, audiogram.uploads.size());
        JSONObject upload = audiogram.uploads.get(0);
        // Male uploads as Gender 0.
        assertEquals(34, upload.getInt("Age"));
        assertEquals(0, upload.getInt("Gender"));
        assertEquals("HA0001", upload.getString("VendorCode"));
        // The noise measured by the meter at mic 1000 is uploaded with the audiogram.
        assertEquals(69.7, upload.getDouble("Noise"), 0.1);
        assertEquals(7, upload.getJSONArray("LeftEar").length());
        // RightEar entry 6 is ear 2 at 12000 Hz.
        assertEquals(2, upload.getJSONArray("RightEar").getJSONObject(6).getInt("ear"));
        assertEquals(12000, upload.getJSONArray("RightEar").getJSONObject(6).getInt("freq"));
    }

    @Test
    public void job10_saveSendsTheFittingToTheDeviceAndReturnsTheTestTime() throws Exception {
        open(CALIBRATION);
        startTone(R.id.home_tone_bar);
        runBars();
        click(R.id.save);
        await(() -> test.isFinishing());
        // With no age or gender entered, nothing is uploaded.
        assertTrue(audiogram.uploads.isEmpty());
        HearingDevice.State state = DeviceLink.device.state;
        // modeIndex 1 comes last in the fitting, so the checks below see all of it.
        await(() -> state.modeIndex == 1);
        synchronized (state) {
            // 50 dB everywhere: category 4 (target 49 dB), level index 3, every band +1 dB
            assertEquals(3, state.levelLeft);
            assertEquals(3, state.levelRight);
            assertEquals(1, state.eq[0][0]);
            assertEquals(1, state.eq[1][31]);
        }
        assertTrue(DeviceLink.device.faults.toString(), DeviceLink.device.faults.isEmpty()); // cmds 2, 3 too
        // The test screen returns OK with the test time as "timestamp".
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(test).getResultCode());
        long time = shadowOf(test).getResultIntent().getLongExtra("timestamp", 0);
        // The same result is handed to the main screen, which then shows the time.
        shadowOf(main).receiveResult(started, android.app.Activity.RESULT_OK, shadowOf(test).getResultIntent());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        assertTrue(((TextView) main.findViewById(R.id.option_test)).getText().toString().endsWith(String.format(
                "Last test: %d/%d/%d %02d:%02d", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DATE),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));
    }

    @Test
    public void job11_disconnectClosesTheTest() throws Exception {
        open(CALIBRATION);
        // The serial link is dropped first, then the A2DP disconnect for the device's address is
        // broadcast.
        DeviceLink.device.hangUp();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)));
        await(() -> test.isFinishing());
        // The screen closes and a disconnect toast is shown.
        assertEquals(test.getString(R.string.prompt_device_disconnected), ShadowToast.getTextOfLatestToast());
    }
}

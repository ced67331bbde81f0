/*
 * Runs the hearing-test flow as a single activity that swaps fragments in one container and keeps
 * a manual stack of earlier screens for back navigation. Fragments report back through
 * onReadArguments with a "tag" naming the sender and an "action" code, and the activity then picks
 * the next screen. A calibration request started in onCreate supplies volume parameters, which
 * later shape the device volume sync and the tone-test arguments. When a result is saved, gains
 * are averaged and interpolated per ear and sent to the device as several commands. The cached
 * device properties are updated only for commands that report status 1 or 3.
 */
package com.beldero.hear.app.aid.test;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.AidHelper;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.aid.base.SessionData;
import com.beldero.hear.app.aid.base.SessionInfo;
import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.callback.BundleCallback;
import com.beldero.hear.lib.fitting.BandInterpolator;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.request.CalibrationRequest;
import com.beldero.hear.lib.util.FittingCalculator;
import com.beldero.hear.lib.util.TimeUtil;
import com.beldero.hear.lib.worker.CallbackHandler;

import java.util.ArrayList;
import java.util.Stack;

public class Activity extends ChannelPageActivity {

    /**
     * Each tag is the class name of a fragment. The same string is the fragment-manager tag used
     * by findScreen and the "tag" value that fragments send back to onReadArguments.
     */
    private static final String hearingTestTag = HomeFragment.class.getName();

    private static final String toneTestTag = ToneTestFragment.class.getName();
    private static final String photoTestTag = PhotoFragment.class.getName();

    private static final String noiseTestTag = MeterFragment.class.getName();
    private static final String resultTestTag = TestResultFragment.class.getName();

    // 当前页面
    private SessionInfo currentEntry;
    // 页面栈
    private Stack<SessionInfo> backStack;
    // 延时任务
    private CallbackHandler handler;
    // 页面管理
    private FragmentManager fragmentManager;

    // 下位机参数
    private Bundle args;
    /**
     * Set up in onCreate and reset in onDestroy. Its listener passes results to storeCalibration.
     */
    private CalibrationRequest testSession;
    /**
     * Read from the launching intent, default 0. showScreen adds it to the arguments of every
     * tone-test screen.
     */
    private double extraGain;

    // 标识
    private boolean destroyed;
    // 测听类型
    private int testType;

    // 加载对话框
    private Dialog loadingDialog = null;

    /**
     * Maps a tag to a new fragment of the matching class, or returns null for a null entry or an
     * unknown tag. The entry's extras become the fragment's arguments, so each screen gets the
     * bundle that was stored with its tag.
     */
    private BaseFragment createScreen(SessionInfo info) {
        if (info == null) {
            return null;
        }

        BaseFragment fragment = null;
        String tag = info.getTag();

        if (hearingTestTag.equals(tag)) {
            fragment = new HomeFragment();
        }

        if (toneTestTag.equals(tag)) {
            fragment = new ToneTestFragment();
        }

        if (photoTestTag.equals(tag)) {
            fragment = new PhotoFragment();
        }

        if (noiseTestTag.equals(tag)) {
            fragment = new MeterFragment();
        }

        if (resultTestTag.equals(tag)) {
            fragment = new TestResultFragment();
        }

        if (fragment != null) {
            fragment.setArguments(info.getExtras());
        }

        return fragment;
    }

    /**
     * Quietly drops the task after onDestroy has set destroyed, or while handler is null, so
     * delayed volume steps and dialog dismissals never run against a torn-down activity.
     */
    private void postDelayed(Runnable runnable, long delay) {
        if (destroyed) {
            return;
        }

        if (runnable == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        handler.postDelayed(runnable, delay);
    }

    /**
     * Records a screen to return to. An empty tag is ignored, and so is any call after onDestroy
     * has nulled the stack.
     */
    private void pushEntry(String tag, Bundle args) {
        if (backStack == null) {
            return;
        }

        if (!TextUtils.isEmpty(tag)) {
            backStack.push(new SessionData.Builder()
                    .setTag(tag)
                    .setExtras(args)
                    .build());
        }
    }

    /**
     * Copies the fitted fine-EQ values into the list held in the cached property bundle and
     * returns false without changing anything if either list is null or the sizes differ. Existing
     * dst objects are updated in place rather than replaced, so anything holding those objects
     * sees the new values. A null src slot clears the dst slot, and a null dst slot receives a
     * copy of the src entry.
     */
    private boolean copyFineEq(ArrayList<ToneSettings> src, ArrayList<ToneSettings> dst) {
        if (src == null) {
            return false;
        }

        if (dst == null) {
            return false;
        }

        if (src.size() != dst.size()) {
            return false;
        }

        for (int i = 0; i < src.size(); i++) {
            ToneSettings s = src.get(i);
            if (s == null) {
                dst.set(i, null);
            } else {
                ToneSettings d = dst.get(i);
                if (d != null) {
                    d.setFrequency(s.getFrequency())
                            .setEar(s.getEar())
                            .setPosition(s.getPosition())
                            .setIndex(s.getIndex())
                            .setGain(s.getGain())
                            .setVolume(s.getVolume());
                } else {
                    d = s.copy();
                    dst.set(i, d);
                }
            }
        }

        return true;
    }

    // 页面切换
    private void showScreen(String tag, Bundle args) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // A tone-test screen always gets extraGain. When the caller passed a bundle, that bundle
        // itself is modified.
        if (toneTestTag.equals(tag)) {
            if (args == null) {
                args = new Bundle();
            }

            args.putDouble("extraGain", extraGain);
        }

        SessionInfo info = new SessionData.Builder()
                .setTag(tag)
                .setExtras(args)
                .build();

        BaseFragment fragment = createScreen(info);
        // Unknown tags change nothing: the title, currentEntry and the shown fragment stay as they
        // were.
        if (fragment == null) {
            return;
        }

        if (hearingTestTag.equals(tag)) {
            setTitle(R.string.title_hearing_test);
        }

        // currentEntry has to track the shown screen because onBackPressed uses its tag to ask the
        // fragment whether it is loading.
        currentEntry = info;
        // replace() keeps only one screen in the container. The tag passed here lets findScreen
        // find it again.
        fragmentManager.beginTransaction().replace(R.id.activity_container, fragment, info.getTag()).commit();
    }

    private BaseFragment findScreen(String tag) {
        if (fragmentManager == null) {
            return null;
        }

        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        return (BaseFragment) fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Keeps a calibration bundle only when its "action" equals the expected code. A missing action
     * reads as Integer.MIN_VALUE and is dropped. The kept bundle is what syncVolume and
     * buildToneArgs read later, and each new matching bundle replaces the previous one.
     */
    private void storeCalibration(Bundle args) {
        if (destroyed) {
            return;
        }

        if (args == null) {
            return;
        }

        logDebug("onCalibrate: args=" + args);

        int action = args.getInt("action", Integer.MIN_VALUE);
        if (action != 0xFFFFFFF9) {
            return;
        }

        this.args = args;
    }

    // 加载窗口
    private void showLoading(boolean show) {
        // The existing dialog is always dismissed first, so at most one loading dialog exists.
        // show=false simply ends here with nothing showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        loadingDialog = null;

        if (!show) {
            return;
        }

        if (destroyed) {
            return;
        }

        // Not cancelable, so the user can't dismiss it. Only a later showLoading call or onDestroy
        // removes it.
        loadingDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.test_photo_loading)
                .setView(R.layout.layout_lock)
                .setCancelable(false)
                .create();

        loadingDialog.show();
    }

    /**
     * Builds sample test results with random gains. single=true gives ear 0 only; otherwise ears 1
     * and 2 each get every frequency of config 4, in the same order. That order matches the
     * per-index pairing of left and right ears in saveResults.
     */
    private ArrayList<Bundle> buildToneData(boolean single) {
        ArrayList<Bundle> data = new ArrayList<>();
        int[] ears = single ? new int[] { 0 } : new int[] { 1, 2 };
        for (int ear : ears) {
            int[] frequencies = AidConfig.getFrequencies(4);
            for (int frequency : frequencies) {
                // Math.random() is in [0,1), so the gain falls in [0,90). The clamp pins it to
                // 0..90 anyway.
                double gain = 90 * Math.random() - 0;
                gain = Math.max(0, Math.min(90, gain));

                Bundle item = new Bundle();
                item.putInt("ear", ear);
                item.putInt("freq", frequency);
                item.putDouble("gain", gain);
                data.add(item);
            }
        }
        return data;
    }

    // 保存
    private void saveResults(int type, Bundle results) {
        if (results == null) {
            return;
        }

        ArrayList<Bundle> items = results.getParcelableArrayList("data");
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayList<Bundle> leftEars = new ArrayList<>();
        ArrayList<Bundle> rightEars = new ArrayList<>();

        // 左右耳
        for (Bundle item : items) {
            if (item == null) {
                continue;
            }

            int ear = item.getInt("ear");
            // Only ear 2 counts as right. Every other value, including 0 and 1, goes to the left
            // list.
            if (ear == 2) {
                rightEars.add(item);
            } else {
                leftEars.add(item);
            }
        }

        if (leftEars.size() != rightEars.size()) {
            return;
        }

        // 左右耳频点平均值
        ArrayList<Bundle> eqItems = new ArrayList<>();
        // Ears are paired by list position, not by frequency, and the frequency is taken from the
        // left item. For example, left {freq 1000, gain 30} and right gain 40 give {freq 1000,
        // gain 35}.
        for (int i = 0; i < leftEars.size(); i++) {
            Bundle left = leftEars.get(i);
            int leftFreq = left.getInt("freq");
            double gain = left.getDouble("gain") + rightEars.get(i).getDouble("gain");
            gain /= 2;

            Bundle eqItem = new Bundle();
            eqItem.putInt("freq", leftFreq);
            eqItem.putDouble("gain", gain);
            eqItems.add(eqItem);
        }

        int[] types = new int[] { 5, 6 };
        for (int each : types) {
            ArrayList<ToneSettings> settings = new ArrayList<>();
            int[] eachFrequencies = AidConfig.getFrequencies(each);
            // Frequencies that the interpolation leaves out read as 0.0 gain below.
            SparseArray<Double> gains = FittingCalculator.interpolateGains(eqItems, eachFrequencies);
            for (int frequency : eachFrequencies) {
                settings.add(ToneSettingsImpl.create()
                        .setIndex(frequency)
                        .setGain(gains.get(frequency, Double.valueOf(0.0)).doubleValue()));
            }

            Bundle setData = new Bundle();
            setData.putParcelableArrayList("data", settings);

            // Config 5 is sent as command 2 and config 6 as command 3.
            if (each == 5) {
                sendCommandWithData(2, setData);
            }

            if (each == 6) {
                sendCommandWithData(3, setData);
            }
        }

        Bundle information = (Bundle) findProperty("haInformation");

        int prodVer;
        if (information == null) {
            // With no device information, or no prodVer key in it, the product version defaults to
            // 0x0001. That default also means the mode step at the end is skipped.
            prodVer = 0x0001;
        } else {
            prodVer = information.getInt("prodVer", 0x0001);
        }

        Bundle status = (Bundle) findProperty("haModeLevelStatus");
        int curLevels = status == null ? 0 : status.getInt("levelCount", 0);

        int[] bandFrequencies = AidConfig.getFrequencies(3);
        BandInterpolator converter = getConverter();
        Bundle arguments = new Bundle();
        arguments.putIntArray("freq", bandFrequencies);
        arguments.putInt("prodVer", prodVer);
        arguments.putInt("ver", 2);
        arguments.putInt("levelCount", curLevels);
        arguments.putIntArray("makeUp", new int[] { 4 * 1000, 6 * 1000, 8 * 1000 });

        // Only type 7 (the photo test) adds the -10 factor. Other types fit without it.
        if (type == 7) {
            arguments.putInt("factor", -10);
        }

        // The same arguments bundle serves both ears. Only "data" is swapped between the two
        // computeFitting calls, so freq, versions, levelCount, makeUp and factor are identical for
        // left and right.
        arguments.putParcelableArrayList("data", leftEars);
        Bundle leftCurve = FittingCalculator.computeFitting(arguments, converter); // 左耳
        int leftLevel = leftCurve.getInt("level");
        // Pre-gain is cut to an int by truncation, so 5.8 becomes 5 and -5.8 becomes -5.
        int leftPreGain = (int) leftCurve.getDouble("preGain");
        ArrayList<ToneSettings> leftFineEq = leftCurve.getParcelableArrayList("fine");
        arguments.putParcelableArrayList("data", rightEars);
        Bundle rightCurve = FittingCalculator.computeFitting(arguments, converter); // 右耳
        int rightLevel = rightCurve.getInt("level");
        int rightPreGain = (int) rightCurve.getDouble("preGain");
        ArrayList<ToneSettings> rightFineEq = rightCurve.getParcelableArrayList("fine");

        // 下载EQ
        Bundle eqArgs = new Bundle();
        eqArgs.putBoolean("mode", true);
        eqArgs.putInt("userPreGainLeft", leftPreGain);
        eqArgs.putParcelableArrayList("eqLeft", leftFineEq);
        eqArgs.putInt("userPreGainRight", rightPreGain);
        eqArgs.putParcelableArrayList("eqRight", rightFineEq);
        int sentEq = sendCommandWithData(43, eqArgs);
        // Status 1 or 3 is treated as sent. Only then is the cached EQ property brought up to
        // date, so the cache does not move ahead of the device on any other status.
        if (sentEq == 0x01 || sentEq == 0x03) {
            Bundle cached = (Bundle) findProperty("haUserEqAndPreGain");
            if (cached != null) {
                cached.putInt("userPreGainLeft", leftPreGain);
                cached.putInt("userPreGainRight", rightPreGain);

                // The copy can succeed only when the cached list exists and has the same size as
                // the fitted list.
                if (copyFineEq(leftFineEq, cached.getParcelableArrayList("eqLeft"))) {
                    logDebug("save: modify left-fine-eq");
                }

                if (copyFineEq(rightFineEq, cached.getParcelableArrayList("eqRight"))) {
                    logDebug("save: modify right-fine-eq");
                }

            }
        }

        // 下载LEVEL
        Bundle levelArgs = new Bundle();
        levelArgs.putInt("levelLeft", leftLevel);
        levelArgs.putInt("levelRight", rightLevel);
        // The cached level status is updated under the same 1-or-3 rule as the EQ step above.
        int sentUserLevel = sendCommandWithData(0x24, levelArgs);
        if (sentUserLevel == 0x01 || sentUserLevel == 0x03) {
            Bundle cached = (Bundle) findProperty("haModeLevelStatus");
            if (cached != null) {
                cached.putInt("levelLeft", leftLevel);
                cached.putInt("levelRight", rightLevel);

                logDebug("save: modify level");
            }
        }

        // 下载情景模式
        int currentProgram;
        // A mode is sent only for product version 257. Integer.MIN_VALUE marks that there is no
        // mode to send.
        if (prodVer == 257) {
            currentProgram = 1;
        } else {
            currentProgram = Integer.MIN_VALUE;
        }
        if (currentProgram != Integer.MIN_VALUE) {
            Bundle modeArgs = new Bundle();
            modeArgs.putInt("data", currentProgram);
            int sentMode = sendCommandWithData(0x23, modeArgs);
            if (sentMode == 0x01 || sentMode == 0x03) {
                Bundle cached = (Bundle) findProperty("haModeLevelStatus");
                if (cached != null) {
                    cached.putInt("modeIndex", currentProgram);
                    logDebug("save: modify mode-index");
                }
            }
        }
    }

    private void pushScreen(String tag) {
        pushEntry(tag, null);
    }

    /**
     * Shows a screen without pushing anything, so the screen it replaces is not returned to unless
     * a caller pushed it first.
     */
    private void showScreenNoArgs(String name) {
        showScreen(name, null);
    }

    // 设置同步
    private void syncVolume(int target) {
        // Target 1 sets the phone's music stream to its maximum and shows the system volume UI.
        if (target == 0x01) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }

            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            logDebug("syncVolume: getStreamMaxVolume=" + max);
            logDebug("syncVolume: setStreamVolume=" + max);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_SHOW_UI);
            return;
        }

        if (target == 0x02) {
            // Target 2 needs feature 2 and a device whose command-27 reply carries "data" equal to
            // 2. A missing reply or key reads as Integer.MIN_VALUE and stops the sync.
            if (!isFeatureSupported(2)) {
                logDebug("syncVolume: unable bt-spp");
                return;
            }

            int vendor = Integer.MIN_VALUE;
            Bundle bundle = requestCommand(27);
            if (bundle != null) {
                vendor = bundle.getInt("data", vendor);
            }

            logDebug("syncVolume: vendor=" + vendor);
            if (vendor != 2) {
                return;
            }

            // These defaults apply until storeCalibration has kept a calibration bundle.
            int volumeLevel = 0x10;
            int volumeLevelSuggest = 0x08;

            // These values come from the calibration result kept by storeCalibration. The defaults
            // apply until one arrives.
            if (args != null) {
                volumeLevel = args.getInt("volumeLevel", volumeLevel);
                volumeLevelSuggest = args.getInt("volumeLevelSuggest", volumeLevelSuggest);
            }

            // 先把音量降到最低，再升到建议值
            long timeout = -1;
            // Sends command 8 volumeLevel-1 times, 30 ms apart, and then command 7
            // volumeLevelSuggest times, starting 30 ms after the last command 8. With the defaults
            // 16 and 8, command 8 is posted at 0, 30, … 420 ms and command 7 at 450, 480, … 660
            // ms.
            for (int i = 0; i < volumeLevel - 1; i++) {
                final long delay = 30 * i;
                timeout = delay;
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendCommand(8);
                    }

                }, delay);
            }

            long base = 0;
            // timeout stays -1 when volumeLevel is 1 or less. The raising steps then start at 0
            // ms.
            if (timeout >= 0) {
                base = timeout + 30;
            }

            for (int i = 0; i < volumeLevelSuggest; i++) {
                final long delay = base + 30 * i;
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendCommand(7);
                    }

                }, delay);
            }

        }
    }

    // 启动测听
    private void startTest(int type) {
        // testType is stored before the permission request because onRequestPermissionsResult
        // reads it to choose the title and the tone-test type.
        testType = type;
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Pushing the home screen makes back from the noise meter return to it.
            pushScreen(hearingTestTag);
            showScreenNoArgs(noiseTestTag);

            // 标题
            setTitle(titleResFor(type));
            return;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.RECORD_AUDIO }, 0x01);
    }

    /**
     * Types 11 and any unlisted value fall through to the plain tone-test title.
     */
    private int titleResFor(int type) {
        if (type == 10) {
            return R.string.title_tone_triple_test;
        }

        if (type == 9) {
            return R.string.title_tone_knob_test;
        }

        if (type == 8) {
            return R.string.title_tone_bar_test;
        }

        if (type == 7) {
            return R.string.title_photo_test;
        }

        return R.string.title_tone_test;
    }

    /**
     * Copies only the two volume values and the "adjustHearTestArgs" array out of the kept
     * calibration bundle. With no calibration it returns an empty bundle, which callers still fill
     * with type and noise.
     */
    private Bundle buildToneArgs() {
        Bundle bundle = new Bundle();
        if (args == null) {
            return bundle;
        }

        String[] keys = new String[] {
                "volumeLevel",
                "volumeLevelSuggest",
        };
        for (String key : keys) {
            if (args.containsKey(key)) {
                bundle.putInt(key, args.getInt(key));
            }
        }

        if (args.containsKey("adjustHearTestArgs")) {
            bundle.putSparseParcelableArray("adjustHearTestArgs",
                    args.getSparseParcelableArray("adjustHearTestArgs"));
        }

        return bundle;
    }

    // 照片说明
    private void showExplainDialog() {
        // The view is inflated without a parent, and AidHelper styles it before it becomes the
        // dialog's content.
        View dialogView = getLayoutInflater().inflate(R.layout.layout_test_photo_explain, null, false);
        if (dialogView == null) {
            return;
        }

        AidHelper.styleView(dialogView);

        // 对话窗
        final Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        View close = dialogView.findViewById(R.id.close_explain);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The id check is redundant for this listener. It is attached only to the
                    // close view.
                    if (v.getId() == R.id.close_explain) {
                        dialog.dismiss();
                    }
                }

            });
        }

        presentDialog(dialog);
    }

    /**
     * Each entry is reset before the stack is cleared. This runs after a result is saved, so back
     * then leaves the activity, and it runs again in onDestroy.
     */
    private void clearBackStack() {
        if (backStack == null) {
            return;
        }

        for (SessionInfo item : backStack) {
            if (item != null) {
                item.reset();
            }
        }
        backStack.clear();
    }

    @Override
    protected void onChannelEvent(int which, Bundle message) {
        super.onChannelEvent(which, message);
        // Channel event -30 is forwarded to onDeviceStateChanged after the base class has handled
        // it.
        if (which == -30) {
            onDeviceStateChanged(which, message);
        }
    }

    @Override
    protected void onReadArguments(Bundle args) {
        super.onReadArguments(args);

        if (args == null) {
            return;
        }

        // Bundles without a tag, or without an action (default -2), are ignored beyond what the
        // base class does.
        String tag = args.getString("tag");
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        int action = args.getInt("action", -2);
        if (action == -2) {
            return;
        }

        if (hearingTestTag.equals(tag)) {
            // Action 1 from the home screen opens the photo test directly with type 7, with no
            // microphone check. Actions 2 to 5 start tone tests of types 8 to 11 through the
            // permission-checked path.
            if (action == 1) {
                testType = 7;
                pushScreen(hearingTestTag);
                showScreenNoArgs(photoTestTag);

                // 标题
                setTitle(R.string.title_photo_test);
            }

            if (action == 2) {
                startTest(8);
            }

            if (action == 3) {
                startTest(9);
            }

            if (action == 4) {
                startTest(10);
            }

            if (action == 5) {
                startTest(11);
            }
        }

        // 测听
        if (toneTestTag.equals(tag)) {

            // Action -1 from the tone test passes the fragment's own bundle on to the result
            // screen. Nothing is pushed, so back from the result returns to whatever the stack
            // holds.
            if (action == -1) {
                showScreen(resultTestTag, args);
            }

            if (action == 1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The finally block queues the 3000 ms dismissal even if a sync step
                        // throws. With the default volume values the last sync command is posted
                        // at 660 ms, well before that.
                        try {
                            showLoading(true);
                            // 对方音量
                            syncVolume(2);
                            // 手机音量
                            syncVolume(1);
                        } finally {
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showLoading(false);
                                }

                            }, 3000);
                        }
                    }

                });
            }
        }

        // 照片
        if (photoTestTag.equals(tag)) {
            if (action == -1) {
                // The photo screen is pushed before the result is shown, so back from the result
                // reopens the photo test.
                pushScreen(photoTestTag);
                showScreen(resultTestTag, args);
            }

            if (action == 1) {
                showLoading(true);
            }

            if (action == 2) {
                showLoading(false);
            }
        }

        // 噪音
        if (noiseTestTag.equals(tag)) {
            if (action == -1) {
                pushScreen(noiseTestTag);
                // The measured "gain" from the meter becomes the tone test's "noise" value.
                // Pushing the meter first lets back from the tone test reach it, though
                // onBackPressed skips it when the microphone permission is missing.
                Bundle bundle = buildToneArgs();
                bundle.putInt("type", testType);
                bundle.putDouble("noise", args.getDouble("gain"));
                showScreen(toneTestTag, bundle);
            }
        }

        // 结果
        if (resultTestTag.equals(tag)) {
            if (action == 2) {
                onBackPressed();
            }

            if (action == 3) {
                // 说明
                showExplainDialog();
            }

            if (action == 4) {
                showLoading(true);
            }

            if (action == 5) {
                showLoading(false);
            }

            if (action == 1) {
                // A result without "type" is dropped before anything is saved or the flow ends.
                int type = args.getInt("type", Integer.MIN_VALUE);
                if (type == Integer.MIN_VALUE) {
                    return;
                }
                saveResults(type, args);
                // The stack is cleared before onBackPressed. Unless the current fragment reports
                // loading, back then falls through to the default handling instead of popping an
                // earlier test screen.
                clearBackStack();

                // 结束TEST
                setResult(RESULT_OK, new Intent()
                        .putExtra("timestamp", TimeUtil.currentMillis()));
                onBackPressed();
            }
        }

    }

    @Override
    protected void onStatusChanged(int next) {
        super.onStatusChanged(next);
        // Each status value opens a screen or runs a save with generated results. Statuses 5 to 8
        // use buildToneData for both ears, so the left and right counts always match in
        // saveResults.
        if (next == 1) {
            showScreenNoArgs(toneTestTag);
        }

        if (next == 2) {
            showScreenNoArgs(noiseTestTag);
        }

        if (next == 3) {
            showScreenNoArgs(photoTestTag);
        }

        if (next == 4) {
            Bundle args = new Bundle();
            args.putInt("type", 10);
            showScreen(toneTestTag, args);
        }

        if (next == 5) {
            Bundle args = new Bundle();
            args.putInt("type", 11);
            args.putParcelableArrayList("data", buildToneData(false));
            showScreen(resultTestTag, args);
        }

        if (next == 6) {
            Bundle args = new Bundle();
            args.putInt("type", 7);
            args.putParcelableArrayList("data", buildToneData(false));
            showScreen(resultTestTag, args);
        }

        if (next == 7) {
            Bundle results = new Bundle();
            results.putParcelableArrayList("data", buildToneData(false));
            saveResults(11, results);
        }

        if (next == 8) {
            Bundle results = new Bundle();
            results.putParcelableArrayList("data", buildToneData(false));
            saveResults(7, results);
        }

        if (next == 9) {
            presentDialog(new androidx.appcompat.app.AlertDialog.Builder(this).create());
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_layout_test);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logDebug("onActivityResult: requestCode=" + requestCode);
    }

    @Override
    public void onBackPressed() {
        if (currentEntry != null) {
            BaseFragment fragment = findScreen(currentEntry.getTag());
            // A fragment that reports loading blocks back entirely.
            if (fragment != null && fragment.isLoading()) {
                return;
            }
        }

        if (backStack.empty()) {
            super.onBackPressed();
        } else {
            SessionInfo info = backStack.pop();
            if (info == null) {
                return;
            }

            // A popped noise-meter entry is skipped while the microphone permission is not
            // granted, and the entry beneath it is shown instead.
            if (noiseTestTag.equals(info.getTag())) {
                if (ActivityCompat
                        .checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    info = backStack.pop();
                }

                if (info == null) {
                    return;
                }
            }

            // Restores the screen with the extras it had when pushed. A tone-test entry gets
            // extraGain added again.
            showScreen(info.getTag(), info.getExtras());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Test-Activity";
        logDebug("onCreate");
        setTitle(R.string.title_hearing_test);

        // The handler, stack and fragment manager must exist before showScreenNoArgs, which
        // commits through fragmentManager.
        handler = new CallbackHandler();
        backStack = new Stack<>();
        fragmentManager = getSupportFragmentManager();

        showScreenNoArgs(hearingTestTag);

        extraGain = 0;

        String mac = null;
        Intent intent = getIntent();
        if (intent != null) {
            mac = intent.getStringExtra("mac");
            extraGain = intent.getDoubleExtra("extraGain", extraGain);
        }

        logDebug("onCreate: extraGain=" + extraGain);

        // The "mac" key is always put, and it holds null when the intent carries none.
        Bundle macArgs = new Bundle();
        macArgs.putString("mac", mac);
        testSession = new CalibrationRequest();
        // Calibration results arrive through this callback and are filtered by storeCalibration.
        testSession.setListener(new BundleCallback() {

            @Override
            public void onValue(Bundle bundle) {
                storeCalibration(bundle);
            }

        });
        testSession.handle(4, macArgs);
    }

    @Override
    protected void onDestroy() {
        // Guarded so teardown runs only once. Setting destroyed first turns postDelayed,
        // showLoading(true) and storeCalibration into no-ops from here on.
        if (destroyed) {
            return;
        }
        destroyed = true;
        logDebug("onDestroy");

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (handler != null) {
            handler.reset();
        }

        if (testSession != null) {
            testSession.reset();
        }

        clearBackStack();
        fragmentManager = null;
        currentEntry = null;

        backStack = null;
        handler = null;
        loadingDialog = null;

        args = null;
        testSession = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logDebug("onRequestPermissionsResult: requestCode=" + requestCode);
        if (requestCode == 0x01) {
            // 权限是否通过
            boolean meter = permissions.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && Manifest.permission.RECORD_AUDIO.equals(permissions[0]);

            logDebug("onRequestPermissionResult: meter=" + meter);

            // The home screen is pushed on both outcomes, as in startTest.
            pushScreen(hearingTestTag);
            setTitle(titleResFor(testType));

            // 通过-检测噪声
            if (meter) {
                showScreenNoArgs(noiseTestTag);
            } else {
                // Without the microphone the noise measurement is skipped. The tone test starts
                // with the calibration values and the type, and no "noise" entry.
                Bundle args = buildToneArgs();
                args.putInt("type", testType);
                showScreen(toneTestTag, args);
            }
        }
    }

}

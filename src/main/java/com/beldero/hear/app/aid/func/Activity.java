/*
 * Runs a four-tab hearing aid settings screen (mode, level, band, more) that shows device values
 * kept as Bundle properties and sends user edits back as numbered commands. Property updates and
 * state changes go through refreshSection, which fills or dims each tab's controls from the
 * haModeLevelStatus, haInrParameters, haLowCutGain and haUserEqAndPreGain bundles. User edits
 * change those bundles first and then call a send helper that builds the command data. Every send
 * passes through sendCommandWithData, which pauses a status poll and, through pollHandler,
 * restarts it one second later. The poll runs only while the mode or level tab is showing.
 * onPropertiesReceived and pollDeadline judge whether each poll answer arrived within three
 * seconds.
 */
package com.beldero.hear.app.aid.func;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.aid.AidHelper;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.fitting.BandInterpolator;
import com.beldero.hear.lib.callback.MessageCallback;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.BandListUtil;
import com.beldero.hear.lib.worker.CallbackHandler;

import java.util.ArrayList;

public final class Activity extends ChannelPageActivity {

    /**
     * The one small dialog (an explanation or the reset confirmation) tracked so it can be
     * dismissed before another opens, in onPause and in onDestroy.
     */
    private Dialog promptDialog;
    /**
     * Progress of the dragged level bar when the drag started, moved forward by syncLevels as the
     * drag goes on; set to Integer.MIN_VALUE when the drag ends.
     */
    private int oldLevelPos;
    /**
     * Created in initListeners before any send can happen. Message 1000 on it restarts the poll;
     * sendCommandWithData posts that message and stopPoll removes it.
     */
    private CallbackHandler pollHandler;
    /**
     * Set once in onDestroy; the send helpers and refresh methods return early once it is true,
     * since the view fields are then null.
     */
    private boolean destroyed;
    private boolean enabled = true;
    private RadioButton mode1Radio;
    private RadioButton mode2Radio;
    private RadioButton mode3Radio;
    private RadioButton mode4Radio;
    /**
     * Read by canPoll to find out which tab is checked.
     */
    private RadioGroup tabsGroup;
    private View modeView;
    private View moreView;
    private View bandView;
    private View levelView;
    private SeekBar levelLeftBar;
    private SeekBar levelRightBar;
    private TextView levelLeftText;
    private TextView levelRightText;
    /**
     * Inflated content of the open mode details dialog, or null when none is open; that dialog's
     * dismiss listener clears it.
     */
    private View modeDetailsView;
    /**
     * Long.MIN_VALUE means the last poll command -29 was answered, as marked by onChannelEvent on
     * event -36; any other value is the elapsedRealtime after which the poll counts as timed out.
     * As a field it starts at 0, so until the first answer arrives every check in
     * onPropertiesReceived sees a timeout.
     */
    private long pollDeadline;
    /**
     * Set by stopPoll to its argument, set true by onPropertiesReceived after each poll send and
     * false there on a timeout; when true at that point the next poll is sent as command -20.
     */
    private boolean polling;

    /**
     * Sends command 45 with the INR switch and its three int settings copied from haInrParameters;
     * an absent int key is sent as 0. Callers change haInrParameters first and then call this.
     */
    private void sendInr() {
        if (destroyed) return;
        final Bundle ret = (Bundle) findProperty("haInrParameters");
        if (ret == null) return;
        final boolean inr = ret.getBoolean("inr");
        final Bundle data = new Bundle();
        data.putBoolean("inr", inr);
        for (String key : new String[]{"inrFreq", "inrLevel", "inrSense"}) {
            data.putInt(key, ret.getInt(key));
        }
        // 更新属性
        final Bundle status = (Bundle) findProperty("haModeLevelStatus");
        // The INR flag is copied into haModeLevelStatus only when that bundle already carries it,
        // so a later sendModeDetails sends the same value.
        if (status != null && status.containsKey("inr")) {
            status.putBoolean("inr", inr);
        }
        sendCommandWithData(45, data);
    }

    /**
     * Sends command 41 with the details of the selected mode, found by "modeIndex" in the "mode"
     * list of haModeLevelStatus, plus the global afc flag. An index out of range, such as 4 with
     * three modes, sends nothing.
     */
    private void sendModeDetails() {
        if (destroyed) return;
        final Bundle ret = (Bundle) findProperty("haModeLevelStatus");
        if (ret == null) return;
        final ArrayList<Bundle> modes = ret.getParcelableArrayList("mode");
        if (modes == null) return;
        final int index = ret.getInt("modeIndex");
        if (index < 0 || index >= modes.size()) return;
        final Bundle mode = modes.get(index);
        if (mode == null) {
            return;
        }
        final Bundle data = new Bundle();
        // 更新数据
        data.putBoolean("afc", ret.getBoolean("afc"));
        data.putInt("nrVadLevel", mode.getInt("nrVadLevel"));
        // INR is part of the command only when the status bundle has the key; the flag in
        // haInrParameters then wins over the status copy.
        if (ret.containsKey("inr")) {
            boolean inr = ret.getBoolean("inr");
            final Bundle inrData = (Bundle) findProperty("haInrParameters");
            data.putBoolean("inr", inrData != null && inrData.containsKey("inr") ? inrData.getBoolean("inr") : inr);
        }
        for (String key : new String[]{
                "mfaLeft",
                "mfaRight",
                "lowCutLeft",
                "lowCutRight"
        }) {
            data.putBoolean(key, mode.getBoolean(key));
        }
        sendCommandWithData(41, data);
    }

    /**
     * Returns the bundle at index in the "mode" list, or null for a negative or out-of-range index
     * or missing data. With pausePoll the poll is cancelled first, even when the result is null.
     * Callers write into the returned bundle and then call sendModeDetails, which reads the list
     * again through findProperty.
     */
    private Bundle findModeBundle(final int index, final boolean pausePoll) {
        if (pausePoll) cancelPoll();
        if (index < 0) return null;
        final Bundle ret = (Bundle) findProperty("haModeLevelStatus");
        if (ret == null) return null;
        final ArrayList<Bundle> modes = ret.getParcelableArrayList("mode");
        if (modes == null) return null;
        if (index >= modes.size()) return null;
        return modes.get(index);
    }

    /**
     * Moves the other level bar by the same delta as the dragged one, measured from oldLevelPos,
     * which onSeekStart sets. Side 1 means the left bar was dragged and 2 the right.
     */
    private void syncLevels(final int side, int pos) {
        // With levelSync off each bar moves on its own and only its label changes.
        if (!getProperty("levelSync", false)) return;
        // pos now holds the drag delta since the last sync rather than an absolute progress.
        pos -= oldLevelPos;
        int otherMax, target, otherPos;
        SeekBar otherBar;
        if (side == 1) {
            otherMax = levelRightBar.getMax();
            otherPos = (otherBar = levelRightBar).getProgress();
        } else {
            otherMax = levelLeftBar.getMax();
            otherPos = (otherBar = levelLeftBar).getProgress();
        }
        // target is the other bar's target here. The delta is cut so that bar stays within
        // 0..max. Example: left dragged from 3 to 6 gives pos 3; with right at 5 and max 7 the
        // target 8 is cut to pos 2.
        target = otherPos + pos;
        if (target >= otherMax) {
            pos = otherMax - otherPos;
        }
        if (target <= 0) {
            pos = 0 - otherPos;
        }
        // The dragged bar is pulled back by the same cut. In the example 3 + 2 gives 5, so left
        // shows 5 instead of 6 while right goes to 7, and oldLevelPos becomes 5 so the next event
        // measures from there. At the low end, left dragged from 4 to 1 with right at 2 gives
        // target -1, pos -2, left 2 and right 0.
        target = oldLevelPos + pos;
        oldLevelPos = target;
        // Progress set from code reaches onBandProgressChanged with fromUser false, so these calls
        // update the labels without running syncLevels again.
        if (side == 1) {
            levelLeftBar.setProgress(target);
            otherBar = levelRightBar;
        } else {
            levelRightBar.setProgress(target);
            otherBar = levelLeftBar;
        }
        otherBar.setProgress(otherPos + pos);
        prepareSeekBar(levelLeftBar);
        prepareSeekBar(levelRightBar);
    }

    /**
     * Handles messages delivered by pollHandler; only what 1000, posted by sendCommandWithData,
     * restarts the poll.
     */
    private void onPollMessage(final Message msg) {
        if (destroyed) return;
        if (msg == null) return;
        if (msg.what == 1000) {
            logDebug("onMessage: auto start-poll");
            startPoll();
        }
    }

    /**
     * One listener serves the two level bars and the five band bars. Level labels show progress
     * plus one, so progress 0 reads "1"; only drags by the user sync the other level bar.
     */
    private void onBandProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        final int id = seekBar.getId();
        if (id == R.id.level_left) {
            if (fromUser) syncLevels(1, progress);
            levelLeftText.setText(String.valueOf(levelLeftBar.getProgress() + 1));
        }
        if (id == R.id.level_right) {
            if (fromUser) syncLevels(2, progress);
            levelRightText.setText(String.valueOf(levelRightBar.getProgress() + 1));
        }
        if (id == R.id.seek_bar) {
            final Object tag = seekBar.getTag();
            if (!(tag instanceof Integer)) return;
            final int bandId = (int) tag;
            final TextView textView = (TextView) findViewByPath(new int[]{bandId, R.id.text_top});
            if (textView != null) {
                // Band progress 0..31 maps to gain -16..15. The tag is the band container id set
                // in initListeners and is used to find that band's top label.
                textView.setText(String.valueOf(progress - 16));
            }
        }
    }

    /**
     * Sends command 36 with both ear levels as bar progress values.
     */
    private void sendLevels(final int left, final int right) {
        if (destroyed) return;
        final Bundle params = new Bundle();
        params.putInt("levelLeft", left);
        params.putInt("levelRight", right);
        sendCommandWithData(36, params);
    }

    /**
     * Commits a value only when a drag ends, not on each progress change, so one command goes out
     * per drag.
     */
    private void onSeekBarStopped(final SeekBar seekBar) {
        final int id = seekBar.getId();
        if (id == R.id.more_inr_seek_bar) {
            final Bundle data = (Bundle) findProperty("haInrParameters");
            if (data == null) return;
            data.putInt("inrLevel", seekBar.getProgress());
            sendInr();
        }
        if (id == R.id.more_low_cut_seek_bar) {
            // 初始化数据
            final Bundle data = (Bundle) findProperty("haLowCutGain");
            if (data == null) return;
            final int value = seekBar.getProgress();
            // The one low cut bar value is used for both ears, and the same array is stored as
            // both the on and off level.
            final int[] on_off = new int[]{value, value};
            data.putIntArray("lowCutOnLevel", on_off);
            data.putIntArray("lowCutOffLevel", on_off);
            sendLowCut(on_off);
        }
        if (id == R.id.level_left || id == R.id.level_right) {
            // Reset old pos
            oldLevelPos = Integer.MIN_VALUE;
            // 初始化数据
            final Bundle data = (Bundle) findProperty("haModeLevelStatus");
            if (data == null) return;
            // Both bars are read because a synced drag may have moved the other bar too.
            final int level_left = levelLeftBar.getProgress();
            final int level_right = levelRightBar.getProgress();
            data.putInt("levelLeft", level_left);
            data.putInt("levelRight", level_right);
            sendLevels(level_left, level_right);
        }
        if (id == R.id.seek_bar) {
            Object tag = seekBar.getTag();
            if (!(tag instanceof Integer)) return;
            // The five band gains (progress minus 16, so progress 20 gives 4) are expanded by the
            // interpolator and written into the stored EQ list of the selected ear. A band bar
            // that cannot be found keeps the gain of a freshly created ToneSettings.
            final int[] band_set = new int[]{
                    R.id.band_1,
                    R.id.band_2,
                    R.id.band_3,
                    R.id.band_4,
                    R.id.band_5};
            final int val_ear = getProperty("ear", 1);
            final ArrayList<ToneSettings> bands_5 = new ArrayList<>();
            // 頻帯フィルター生成 [5bands_fn]
            for (int band : band_set) {
                ToneSettings settings = ToneSettingsImpl.create();
                SeekBar bandBar = (SeekBar) findViewByPath(new int[]{band, R.id.seek_bar});
                if (bandBar != null) settings.setGain(bandBar.getProgress() - 16);
                bands_5.add(settings.setFrequency(val_ear));
            }
            final BandInterpolator interpolator = getConverter();
            if (interpolator == null) return;
            final ArrayList<ToneSettings> bands_fn = interpolator.interpolate(bands_5);
            if (bands_fn == null) return;
            // 全体データ参照
            final Bundle properties = (Bundle) findProperty("haUserEqAndPreGain");
            if (properties == null) return;
            // Ear 2 selects the right list; any other value selects the left.
            final String key_fn = val_ear == 2 ? "eqRight" : "eqLeft";
            final ArrayList<ToneSettings> settings_list = properties.getParcelableArrayList(key_fn);
            if (settings_list == null) return;
            // Gains are copied only when the interpolated list has exactly the stored length; on a
            // mismatch nothing is sent.
            if (settings_list.size() != bands_fn.size()) return;
            for (int i = 0; i < settings_list.size(); i++) {
                final ToneSettings tone_settings = settings_list.get(i);
                tone_settings.setGain(bands_fn.get(i).getGain());
            }
            // sendEq sends both ears, so the other ear's stored list goes out unchanged.
            sendEq(properties);
        }
    }

    /**
     * Fills or dims the controls of one property section. Only what 1 or 4 loads the bundle; any
     * other value leaves data null, so the section is dimmed to 0.3 and disabled even when the
     * property exists. onStateChanged passes 4 only in state 3.
     */
    private void refreshSection(String key, int what) {
        if (destroyed) return;
        Bundle data = null;
        if (what == 1 || what == 4) {
            data = (Bundle) findProperty(key);
        }
        float disabled_alpha = 0.3f;
        float alpha = data == null ? disabled_alpha : 1.0f;
        if ("haLowCutGain".equals(key)) {
            SeekBar lowCutBar = (SeekBar) findViewById(R.id.more_low_cut_seek_bar);
            if (lowCutBar == null) return;
            if (data == null) {
                lowCutBar.setAlpha(alpha);
                lowCutBar.setEnabled(false);
            } else {
                // 初始化数据
                final int[] level = data.getIntArray("lowCutOnLevel");
                if (level == null) return;
                // The bar shows the average on level of all entries, clamped to 0..7: {3, 5} gives
                // 4 and {9, 9} gives 7.
                int total = 0;
                for (int lev : level) {
                    total += lev;
                }
                final int val = Math.max(0, Math.min(7, total / level.length));
                lowCutBar.setProgress(val);
                lowCutBar.setAlpha(alpha);
                lowCutBar.setEnabled(true);
            }
        }
        if ("haInrParameters".equals(key)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.more_inr);
            SeekBar inrBar = (SeekBar) findViewById(R.id.more_inr_seek_bar);
            if (data == null) {
                if (radioButton != null) {
                    radioButton.setAlpha(alpha);
                    radioButton.setEnabled(false);
                }
                if (inrBar != null) {
                    inrBar.setAlpha(alpha);
                    inrBar.setEnabled(false);
                }
            } else {
                // 初始化数据
                final boolean checked = data.getBoolean("inr");
                if (radioButton != null) {
                    radioButton.setAlpha(alpha);
                    radioButton.setEnabled(true);
                    radioButton.setChecked(checked);
                }
                if (inrBar != null) {
                    // The INR level bar spans 0..3 and can be moved only while INR is switched on;
                    // its dimming follows the switch, not the section.
                    int max = 3;
                    int level = Math.max(0, Math.min(max, data.getInt("inrLevel")));
                    inrBar.setMax(max);
                    inrBar.setProgress(level);
                    inrBar.setEnabled(checked);
                    inrBar.setAlpha(checked ? 1.0f : disabled_alpha);
                }
            }
        }
        if ("haModeLevelStatus".equals(key)) {
            setDetailsActive(data != null);
            RadioButton radioButton = (RadioButton) findViewById(R.id.level_sync);
            if (radioButton != null) {
                radioButton.setAlpha(alpha);
                radioButton.setEnabled(data != null);
            }
            final int[] modes = new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4};
            if (data == null) {
                for (int i = 0; i < modes.length; i++) {
                    final RadioButton modeButton = (RadioButton) findViewById(modes[i]);
                    if (modeButton == null) continue;
                    modeButton.setAlpha(alpha);
                    modeButton.setEnabled(false);
                }
                levelLeftBar.setAlpha(alpha);
                levelRightBar.setAlpha(alpha);
                levelLeftBar.setEnabled(false);
                levelRightBar.setEnabled(false);
            } else {
                // 初始化数据
                int maxIndex = data.getInt("modeCount");
                final int index = Math.max(0, Math.min(maxIndex, data.getInt("modeIndex")));
                for (int i = 0; i < modes.length; i++) {
                    final RadioButton modeButton = (RadioButton) findViewById(modes[i]);
                    if (modeButton == null) continue;
                    modeButton.setVisibility(i > maxIndex ? View.INVISIBLE : View.VISIBLE);
                    modeButton.setChecked(i == index);
                    modeButton.setAlpha(alpha);
                    modeButton.setEnabled(true);
                }
                final int[] mode_text = new int[]{R.id.mode_1_text, R.id.mode_2_text, R.id.mode_3_text, R.id.mode_4_text};
                for (int i = 0; i < mode_text.length; i++) {
                    View view = findViewById(mode_text[i]);
                    if (view == null) continue;
                    view.setVisibility(i > maxIndex ? View.INVISIBLE : View.VISIBLE);
                }
                // levelCount becomes the bars' max and a negative count becomes 0. With count 7
                // and levelLeft 9 the left bar sits at 7 and its label reads "8".
                maxIndex = data.getInt("levelCount");
                final int left_level = data.getInt("levelLeft");
                final int right_level = data.getInt("levelRight");
                if (maxIndex < 0) maxIndex = 0;
                final int left = Math.max(0, Math.min(maxIndex, left_level));
                final int right = Math.max(0, Math.min(maxIndex, right_level));
                levelLeftBar.setMax(maxIndex);
                levelRightBar.setMax(maxIndex);
                levelLeftBar.setProgress(left);
                levelRightBar.setProgress(right);
                levelLeftBar.setAlpha(alpha);
                levelRightBar.setAlpha(alpha);
                levelLeftBar.setEnabled(true);
                levelRightBar.setEnabled(true);
                prepareSeekBar(levelLeftBar);
                prepareSeekBar(levelRightBar);
            }
        }
        if ("haUserEqAndPreGain".equals(key)) {
            final int[] radio_group = new int[]{
                    R.id.fine_bands,
                    R.id.band_left,
                    R.id.band_right,};
            for (int e : radio_group) {
                final View view = findViewById(e);
                if (view == null) continue;
                view.setAlpha(alpha);
                view.setEnabled(data != null);
            }
            final int[] band_set = new int[]{
                    R.id.band_1,
                    R.id.band_2,
                    R.id.band_3,
                    R.id.band_4,
                    R.id.band_5};
            for (int e : band_set) {
                View view = findViewByPath(new int[]{e, R.id.seek_bar});
                if (view == null) continue;
                view.setAlpha(alpha);
                view.setEnabled(data != null);
            }
            // The EQ controls were already dimmed above, so without data the section stays
            // disabled.
            if (data == null) return;
            final int val_ear = getProperty("ear", 1);
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.band_ear);
            // check fires the group's listener when the checked id changes, so onRadioChecked can
            // load the same bars as well.
            radioGroup.check(val_ear == 2 ? R.id.band_right : R.id.band_left);
            final String key_fn = val_ear == 2 ? "eqRight" : "eqLeft";
            final ArrayList<ToneSettings> tone_settings = data.getParcelableArrayList(key_fn);
            if (tone_settings == null) return;
            final BandInterpolator interpolator = getConverter();
            if (interpolator == null) return;
            // convert reduces the stored EQ list to five bands, and each gain plus 16 gives back a
            // bar position: gain -3 gives 13, and gain 20 gives 36, clamped to the max of 31.
            final ArrayList<ToneSettings> b5_list = interpolator.convert(tone_settings);
            if (b5_list == null) return;
            if (b5_list.size() != band_set.length) return;
            for (int i = 0; i < band_set.length; i++) {
                SeekBar seekBar = (SeekBar) findViewByPath(new int[]{band_set[i], R.id.seek_bar});
                if (seekBar == null) continue;
                ToneSettings settings = b5_list.get(i);
                int val = (int) settings.getGain() + 16;
                seekBar.setProgress(Math.max(0, Math.min(seekBar.getMax(), val)));
                prepareSeekBar(seekBar);
            }
        }
    }

    /**
     * Sends command 39 with the given on level for each ear and an off level of {0, 0}.
     */
    private void sendLowCut(final int[] onLevel) {
        if (destroyed) return;
        final Bundle data = new Bundle();
        data.putIntArray("lowCutOnLevel", onLevel);
        data.putIntArray("lowCutOffLevel", new int[]{0, 0});
        sendCommandWithData(39, data);
    }

    /**
     * Handles the ear selector of the band tab and the tab bar.
     */
    private void onRadioChecked(final int groupId, final int checkedId) {
        if (groupId == R.id.band_ear) {
            // The right ear button gives 2, anything else 1; storing it lets refreshSection and
            // onSeekBarStopped work on the same ear.
            final int val_ear = checkedId == R.id.band_right ? 2 : 1;
            getProperties().putInt("ear", val_ear);
            final Bundle data = (Bundle) findProperty("haUserEqAndPreGain");
            if (data == null) return;
            final ArrayList<ToneSettings> tone_settings = data.getParcelableArrayList(val_ear == 2 ? "eqRight" : "eqLeft");
            if (tone_settings == null) return;
            final BandInterpolator interpolator = getConverter();
            if (interpolator == null) return;
            final ArrayList<ToneSettings> b5_list = interpolator.convert(tone_settings);
            if (b5_list == null) return;
            final int[] band_set = new int[]{
                    R.id.band_1,
                    R.id.band_2,
                    R.id.band_3,
                    R.id.band_4,
                    R.id.band_5};
            // A converted list that does not have five entries leaves the bars as they are.
            if (b5_list.size() != band_set.length) return;
            for (int i = 0; i < band_set.length; i++) {
                final ToneSettings settings = b5_list.get(i);
                if (settings == null) continue;
                SeekBar seekBar = (SeekBar) findViewByPath(new int[]{band_set[i], R.id.seek_bar});
                if (seekBar == null) continue;
                int val = (int) settings.getGain() + 16;
                seekBar.setProgress(Math.max(0, Math.min(seekBar.getMax(), val)));
                prepareSeekBar(seekBar);
            }
            return;
        }
        if (groupId == R.id.func_tabs) {
            // Only the panel of the checked tab is visible; an unknown id hides all four and uses
            // the app title.
            modeView.setVisibility(checkedId == R.id.func_tab_mode ? View.VISIBLE : View.GONE);
            moreView.setVisibility(checkedId == R.id.func_tab_more ? View.VISIBLE : View.GONE);
            bandView.setVisibility(checkedId == R.id.func_tab_band ? View.VISIBLE : View.GONE);
            levelView.setVisibility(checkedId == R.id.func_tab_level ? View.VISIBLE : View.GONE);
            setTitle(checkedId == R.id.func_tab_mode ? R.string.title_mode
                    : checkedId == R.id.func_tab_level ? R.string.title_level
                    : checkedId == R.id.func_tab_band ? R.string.title_band
                    : checkedId == R.id.func_tab_more ? R.string.title_more : R.string.title_app_alias);
            // 仅模式页和音量页轮询
            if (checkedId != R.id.func_tab_mode && checkedId != R.id.func_tab_level) {
                cancelPoll();
            } else {
                startPoll();
            }
        }
    }

    /**
     * Sends command 43 with both ears' EQ lists, copied through BandListUtil.copyBands, and both
     * pre gains; an absent pre gain is sent as 0.
     */
    private void sendEq(final Bundle properties) {
        if (destroyed) return;
        if (properties == null) return;
        final Bundle data = new Bundle();
        data.putBoolean("mode", true);
        for (String key : new String[]{"eqLeft", "eqRight"}) {
            data.putParcelableArrayList(key, BandListUtil.copyBands(properties.getParcelableArrayList(key)));
        }
        for (String key : new String[]{"userPreGainLeft", "userPreGainRight"}) {
            data.putInt(key, properties.getInt(key));
        }
        sendCommandWithData(43, data);
    }

    /**
     * Dims or enables the reset, noise bar, MFA and low cut controls of the open details dialog
     * and, when active, fills them from the mode whose radio button is checked.
     */
    private void setDetailsActive(final boolean active) {
        if (destroyed) return;
        final View view = modeDetailsView;
        if (view == null) return;
        final int[] active_set = new int[]{
                R.id.mode_details_reset,
                R.id.mode_details_nr_bar,
                R.id.mode_details_mfa,
                R.id.mode_details_low_cut};
        final float alpha = active ? 1.0f : 0.3f;
        for (int e : active_set) {
            final View child = view.findViewById(e);
            if (child == null) continue;
            child.setAlpha(alpha);
            child.setEnabled(active);
        }
        // Filling uses the checked mode button; with none checked the index stays
        // Integer.MIN_VALUE and nothing is filled.
        if (!active) return;
        final int index;
        if (mode1Radio.isChecked()) {
            index = 0;
        } else if (mode2Radio.isChecked()) {
            index = 1;
        } else if (mode3Radio.isChecked()) {
            index = 2;
        } else if (mode4Radio.isChecked()) {
            index = 3;
        } else {
            index = Integer.MIN_VALUE;
        }
        if (index == Integer.MIN_VALUE) return;
        final Bundle data = getModeBundle(index);
        if (data == null) return;
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.mode_details_nr_bar);
        if (seekBar != null) {
            // Noise level spans 0..7; a stored 9 shows as 7.
            final int level = data.getInt("nrVadLevel");
            seekBar.setMax(7);
            seekBar.setProgress(Math.max(0, Math.min(7, level)));
        }
        ((RadioButton) view.findViewById(R.id.mode_details_mfa)).setChecked(data.getBoolean("mfaLeft"));
        ((RadioButton) view.findViewById(R.id.mode_details_low_cut)).setChecked(data.getBoolean("lowCutLeft"));
    }

    private void onSeekStart(final int id, final int progress) {
        if (id == R.id.level_left || id == R.id.level_right) {
            oldLevelPos = progress;
            logDebug("onSeekStart: _oldPos=" + oldLevelPos);
            cancelPoll();
        }
    }

    /**
     * Always sends request 15 and drops any pending restart message; the argument becomes the new
     * polling value. cancelPoll passes the current value, onDestroy passes false and
     * sendCommandWithData passes whether the command number is positive.
     */
    private void stopPoll(final boolean pollingState) {
        requestCommand(15);
        polling = pollingState;
        if (pollHandler != null) {
            logDebug("stopPoll: try remove restart-poll");
            pollHandler.removeMessages(1000);
        }
    }

    /**
     * Resets a mode through AidConfig.resetMode and sends the details only when that returns true;
     * the same value is returned. A negative index, null data or a device not ready returns false
     * without a reset.
     */
    private boolean applyModeSettings(final int index, final Bundle data) {
        if (index < 0) return false;
        if (data == null) return false;
        if (!isReadyToUse()) return false;
        final boolean result = AidConfig.resetMode(index, data);
        if (result) {
            sendModeDetails();
        }
        return result;
    }

    /**
     * Looks up a mode bundle while leaving the poll running.
     */
    private Bundle getModeBundle(final int index) {
        return findModeBundle(index, false);
    }

    /**
     * What 2 shows the "more" explanation through presentDialog. What 1 shows the mode details
     * explanation and tracks it in promptDialog.
     */
    private void showExplainDialog(final int what) {
        // Only one dialog is tracked in promptDialog at a time; its dismiss listener clears it.
        if (promptDialog != null) promptDialog.dismiss();
        final View view;
        if (what == 2) {
            view = getLayoutInflater().inflate(R.layout.layout_func_more_explain, null, false);
        } else {
            view = getLayoutInflater().inflate(R.layout.layout_func_mode_details_explain, null, false);
        }
        if (view == null) return;
        AidHelper.styleView(view);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        promptDialog = null;
                    }
                })
                .setView(view)
                .create();
        // The close button dismisses through the dialog, so its dismiss listener clears
        // promptDialog.
        final View closeView = view.findViewById(R.id.close_explain);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int id = v.getId();
                    if (id == R.id.close_explain) {
                        dialog.dismiss();
                    }
                }
            });
        }
        // what 2 goes through presentDialog while what 1 is shown and tracked here; any other
        // value builds the dialog without showing it.
        if (what == 2) presentDialog(dialog);
        if (what == 1) (promptDialog = dialog).show();
    }

    /**
     * Opens a dialog for one mode's MFA, low cut and noise settings. Each change is written into
     * the mode bundle and sent at once; cancel puts back a snapshot taken when the dialog opened.
     */
    private void showModeDetails(final int index) {
        if (destroyed) return;
        final Bundle data = getModeBundle(index);
        if (data == null) return;
        final LayoutInflater inflater;
        switch (0) {
            case 3: {
                inflater = LayoutInflater.from(this);
                break;
            }

            case 2: {
                getApplicationContext().setTheme(R.style.AppTheme);
            }
            case 1: {
                inflater = LayoutInflater.from(getApplicationContext());
                break;
            }

            default: {
                inflater = getLayoutInflater();
            }
        }
        final View detailsView = inflater.inflate(R.layout.layout_func_mode_details, null, false);
        // 基础数据
        if (detailsView == null) return;
        AidHelper.styleView(detailsView);
        // Stored so that setDetailsActive can dim and fill these controls while the dialog is open.
        modeDetailsView = detailsView;
        setDetailsActive(true);
        // The snapshot is taken before any edit and is read only by the cancel button.
        final Bundle original = new Bundle(data);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int id = v.getId();
                if (id == R.id.mode_details_confirm) {
                    dismissCurrentDialog();
                }
                if (id == R.id.mode_details_explain) {
                    showExplainDialog(1);
                }
                if (id == R.id.mode_details_cancel) {
                    // The restore runs only when the device is ready; the dialog closes either
                    // way.
                    if (isReadyToUse()) {
                        final Bundle data = findModeBundle(index, true);
                        if (data != null) {
                            for (String key : new String[]{
                                    "mfaLeft", "mfaRight",
                                    "lowCutLeft", "lowCutRight",
                            }) {
                                data.putBoolean(key, original.getBoolean(key));
                            }
                            data.putInt("nrVadLevel", original.getInt("nrVadLevel"));
                        }
                        sendModeDetails();
                    }
                    dismissCurrentDialog();
                }
                if (id == R.id.mode_details_reset) {
                    // Any tracked prompt is closed first; the reset runs only after the positive
                    // button of the confirmation.
                    if (promptDialog != null) promptDialog.dismiss();
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int type) {
                            dialog.dismiss();
                            if (type != DialogInterface.BUTTON_POSITIVE)
                                return;
                            final Bundle data = findModeBundle(index, true);
                            if (!applyModeSettings(index, data)) return;
                            // After a reset the controls are filled again from the mode's reset
                            // values.
                            setDetailsActive(true);
                        }
                    };
                    final AlertDialog dialog = new AlertDialog.Builder(Activity.this)
                            .setMessage(R.string.prompt_reset_mode)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .create();
                    // The buttons are styled in onShow, once the dialog has created them.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            for (int i : new int[]{
                                    DialogInterface.BUTTON_POSITIVE,
                                    DialogInterface.BUTTON_NEGATIVE,
                                    DialogInterface.BUTTON_NEUTRAL}) {
                                final Button button = ((AlertDialog) dialog).getButton(i);
                                AidHelper.styleView(button);
                            }
                        }
                    });
                    (promptDialog = dialog).show();
                }
                if (id == R.id.mode_details_mfa) {
                    if (!isReadyToUse()) return;
                    // 初始化数据
                    final Bundle data = findModeBundle(index, true);
                    if (data != null) {
                        // The new value is the inverse of the left-ear flag and is written to both
                        // ears: left true and right false become both false.
                        final boolean checked = !data.getBoolean("mfaLeft");
                        for (String key : new String[]{
                                "mfaLeft",
                                "mfaRight",
                        }) {
                            data.putBoolean(key, checked);
                        }
                        RadioButton button = (RadioButton) detailsView.findViewById(R.id.mode_details_mfa);
                        if (button != null) button.setChecked(checked);
                    }
                    sendModeDetails();
                }
                if (id == R.id.mode_details_low_cut) {
                    if (!isReadyToUse()) return;
                    // 初始化数据
                    final Bundle data = findModeBundle(index, true);
                    if (data != null) {
                        // Same toggle as MFA: the left-ear flag decides and both ears get the new
                        // value.
                        final boolean checked = !data.getBoolean("lowCutLeft");
                        for (String key : new String[]{
                                "lowCutLeft",
                                "lowCutRight",
                        }) {
                            data.putBoolean(key, checked);
                        }
                        RadioButton button = (RadioButton) detailsView.findViewById(R.id.mode_details_low_cut);
                        if (button != null) button.setChecked(checked);
                    }
                    sendModeDetails();
                }
            }
        };
        final int[] click_set = new int[]{
                R.id.mode_details_reset,
                R.id.mode_details_cancel,
                R.id.mode_details_confirm,
                R.id.mode_details_explain,
                R.id.mode_details_mfa,
                R.id.mode_details_low_cut};
        for (final int i : click_set) {
            final View view = detailsView.findViewById(i);
            if (view == null) continue;
            view.setOnClickListener(listener);
        }
        // The noise level is committed when the drag ends; starting a drag pauses the poll.
        final SeekBar seekBar = (SeekBar) detailsView.findViewById(R.id.mode_details_nr_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                cancelPoll();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (seekBar.getId() != R.id.mode_details_nr_bar) return;
                // 初始化数据
                final Bundle data = findModeBundle(index, true);
                if (data != null) {
                    data.putInt("nrVadLevel", seekBar.getProgress());
                }
                sendModeDetails();
            }
        });
        // Not kept in the promptDialog field, so onPause does not dismiss the details dialog
        // through that field. Dismissing it clears modeDetailsView, which makes setDetailsActive
        // return early.
        final Dialog detailsDialog = new AlertDialog.Builder(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        modeDetailsView = null;
                    }
                })
                .setView(modeDetailsView)
                .create();
        presentDialog(detailsDialog);
    }

    private void initListeners() {
        // The handler is created before any listener can lead to a send, since sendCommandWithData
        // calls removeMessages on it.
        pollHandler = new CallbackHandler();
        pollHandler.setCallback(new MessageCallback() {
            @Override
            public void onMessage(final Message msg) {
                onPollMessage(msg);
            }
        });
        // 事件监听
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleClick(v.getId());
            }
        };
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                return handleLongClick(v.getId());
            }
        };
        final RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                onRadioChecked(group.getId(), checkedId);
            }
        };
        // 事件监听
        final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                onBandProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                onSeekStart(seekBar.getId(), seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                onSeekBarStopped(seekBar);
            }
        };
        levelLeftBar.setOnSeekBarChangeListener(seekListener);
        levelRightBar.setOnSeekBarChangeListener(seekListener);

        RadioButton radioButton = (RadioButton) findViewById(R.id.level_sync);
        if (radioButton != null) {
            radioButton.setChecked(getProperty("levelSync", false));
        }
        ((SeekBar) findViewById(R.id.more_inr_seek_bar)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.more_low_cut_seek_bar)).setOnSeekBarChangeListener(seekListener);
        // These four views share clickListener, which passes the view id to handleClick.
        for (final int e : new int[]{R.id.more_inr, R.id.level_sync, R.id.fine_bands, R.id.more_explain}) {
            View view = findViewById(e);
            if (view == null) continue;
            view.setOnClickListener(clickListener);
        }
        for (final int e : new int[]{R.id.band_ear, R.id.func_tabs}) {
            View view = findViewById(e);
            if (view == null) continue;
            ((RadioGroup) view).setOnCheckedChangeListener(checkedListener);
        }

        // Mode buttons take a tap to select and a long press to open details; the long press is
        // set up for each.
        for (final int e : new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4}) {
            View view = findViewById(e);
            if (view == null) continue;
            view.setLongClickable(true);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
        }
        // Frequency labels come from AidConfig.getFrequencies(3); bands past the end of that list
        // keep their layout text.
        final int[] freq_arr = AidConfig.getFrequencies(3);
        final ArrayList<Integer> freq_set = new ArrayList<>();
        for (int f : freq_arr) {
            freq_set.add(f);
        }

        final String unitFreq = getString(R.string.unit_freq);

        final int[] band_set = new int[]{
                R.id.band_1,
                R.id.band_2,
                R.id.band_3,
                R.id.band_4,
                R.id.band_5};
        for (int i = 0; i < band_set.length; i++) {
            SeekBar seekBar = (SeekBar) findViewByPath(new int[]{band_set[i], R.id.seek_bar});
            if (seekBar == null) continue;
            // The tag holds the band container id so the listener can find that band's labels.
            seekBar.setTag(band_set[i]);
            seekBar.setOnSeekBarChangeListener(seekListener);
            // Range 0..31 with progress 16 is gain 0, the same offset onBandProgressChanged and
            // onSeekBarStopped use.
            seekBar.setMax(31);
            seekBar.setProgress(16);

            if (i < freq_set.size()) {
                String text = AidHelper.formatFrequency(freq_set.get(i)) + unitFreq;
                TextView textView = (TextView) findViewByPath(new int[]{band_set[i], R.id.text_bottom});
                textView.setText(text);
            }
        }
    }

    /**
     * Sends command 35 with the mode index under "data"; a negative index sends nothing.
     */
    private void sendModeIndex(final int current) {
        if (current < 0) return;
        if (destroyed) return;
        final Bundle data = new Bundle();
        data.putInt("data", current);
        sendCommandWithData(35, data);
    }

    private void handleClick(final int id) {
        if (id == R.id.more_explain) {
            showExplainDialog(2);
        }
        // Flips the stored INR flag, updates the switch and the level bar's state, then sends all
        // INR settings.
        if (id == R.id.more_inr) {
            // 初始化数据
            final Bundle data = (Bundle) findProperty("haInrParameters");
            if (data == null) return;
            final boolean checked = !data.getBoolean("inr");
            data.putBoolean("inr", checked);
            RadioButton radioButton = (RadioButton) findViewById(R.id.more_inr);
            if (radioButton != null) {
                radioButton.setChecked(checked);
            }
            SeekBar seekBar = (SeekBar) findViewById(R.id.more_inr_seek_bar);
            if (seekBar != null) {
                seekBar.setEnabled(checked);
                seekBar.setAlpha(checked ? 1.0f : 0.3f);
            }
            sendInr();
        }
        // Level sync is a local setting only: it is stored in the properties and nothing is sent.
        if (id == R.id.level_sync) {
            final Bundle data = getProperties();
            if (data == null) return;
            boolean checked = !data.getBoolean("levelSync");
            data.putBoolean("levelSync", checked);
            RadioButton radioButton = (RadioButton) findViewById(R.id.level_sync);
            if (radioButton != null) {
                radioButton.setChecked(checked);
            }
        }
        if (id == R.id.fine_bands) {
            // Request code 4 is matched in onActivityResult to reload the band tab.
            final Intent intent = new Intent(getApplicationContext(), FineActivity.class);
            startActivityForResultSafe(intent, 4);
        }
        if (id == R.id.mode_1 || id == R.id.mode_2 || id == R.id.mode_3 || id == R.id.mode_4) {
            final Bundle data = (Bundle) findProperty("haModeLevelStatus");
            if (data == null) return;
            final int index;
            if (id == R.id.mode_1) {
                index = 0;
            } else if (id == R.id.mode_2) {
                index = 1;
            } else if (id == R.id.mode_3) {
                index = 2;
            } else {
                index = 3;
            }
            // The index is stored before sending so refreshSection and sendModeDetails see the new
            // mode.
            data.putInt("modeIndex", index);
            sendModeIndex(index);

            // Each of the four buttons is set by hand so only the tapped one stays checked.
            for (final int e : new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4}) {
                RadioButton radioButton = (RadioButton) findViewById(e);
                if (radioButton == null) continue;
                radioButton.setChecked(e == id);
            }
        }
    }

    /**
     * Opens details only for the mode that is already selected; returning false leaves a long
     * press on another mode unconsumed.
     */
    private boolean handleLongClick(final int id) {
        if (id == R.id.mode_1 && mode1Radio.isChecked()) {
            showModeDetails(0);
            return true;
        }
        if (id == R.id.mode_2 && mode2Radio.isChecked()) {
            showModeDetails(1);
            return true;
        }
        if (id == R.id.mode_3 && mode3Radio.isChecked()) {
            showModeDetails(2);
            return true;
        }
        if (id == R.id.mode_4 && mode4Radio.isChecked()) {
            showModeDetails(3);
            return true;
        }
        return false;
    }

    /**
     * The poll may run only before destroy, with a ready channel, feature 6 supported and the mode
     * or level tab checked.
     */
    private boolean canPoll() {
        if (destroyed) return false;
        if (!enabled) return false;
        // 判断连接-----------------------------------------------------------
        if (!isChannelReady()) return false;
        // 当前页面-----------------------------------------------------------
        int current = -1;
        if (tabsGroup != null) {
            current = tabsGroup.getCheckedRadioButtonId();
        }
        // This checks that the mode or level tab is showing. Feature 6 must also be supported.
        return isFeatureSupported(6)
                && (current == R.id.func_tab_mode || current == R.id.func_tab_level);
    }

    /**
     * Cancels any running poll, then, when allowed, sends request 14 with a list holding one entry
     * with delay 1000 and command -29.
     */
    private void startPoll() {
        cancelPoll();
        // 判断是否允许-----------------------------------------------------------
        if (!canPoll()) return;
        final Bundle data = new Bundle();
        data.putInt("delay", 1000);
        data.putInt("cmd", -29);
        final ArrayList<Bundle> commands = new ArrayList<>();
        commands.add(data);
        final Bundle request = new Bundle();
        request.putParcelableArrayList("data", commands);
        requestCommandWithData(14, request);
    }

    /**
     * Stops the poll while keeping the polling flag as it is.
     */
    private void cancelPoll() {
        stopPoll(polling);
    }

    /**
     * Events -29 and -34 restart the poll; event -36 carrying command -29 counts as the answer to
     * a poll.
     */
    @Override
    protected void onChannelEvent(final int what, final Bundle data) {
        super.onChannelEvent(what, data);
        logDebug("onDevice: what=" + what);
        if (what == -30) {
            onDeviceStateChanged(what, data);
        }
        if (what == -29) {
            startPoll();
        }
        if (what == -34) {
            startPoll();
        }
        if (what == -36) {
            if (data == null) return;
            int command = data.getInt("cmd", Integer.MIN_VALUE);
            if (command == Integer.MIN_VALUE) return;
            if (command == -29) {
                final boolean refresh = isChannelReady();
                if (!refresh) {
                    return;
                }
                // Marking the answer lets the next onPropertiesReceived open a new three-second
                // window.
                pollDeadline = Long.MIN_VALUE;
            }
        }
    }

    @Override
    protected void onPropertyUpdated(final String key, final int what) {
        super.onPropertyUpdated(key, what);
        if (destroyed) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshSection(key, what);
            }
        });
    }

    @Override
    protected int sendCommand(final int what) {
        return sendCommandWithData(what, null);
    }

    /**
     * Every send of this class passes here. A send whose data has "polling" true is a poll and
     * leaves the poll alone; any other send stops the poll before and after it and, if canPoll
     * holds, posts message 1000 so the poll restarts after 1000 ms. The polling flag becomes
     * whether the command number is positive.
     */
    @Override
    protected int sendCommandWithData(final int what, Bundle data) {
        final boolean read = what > 0;
        final boolean polling = data != null && data.getBoolean("polling");
        if (polling) {
            logDebug("transmit: call by polling");
        } else {
            // 停止轮询-----------------------------------------------------------------------------------------
            logDebug("transmit: call by non-polling");
            stopPoll(read);
        }
        final int result = super.sendCommandWithData(what, data);
        logDebug("transmit: how=" + result);
        if (!polling) {
            stopPoll(read);
            // Any earlier restart is dropped so a burst of sends leads to one restart, 1000 ms
            // after the last of them.
            pollHandler.removeMessages(1000);
            if (canPoll()) {
                // 延迟后重新开始轮询
                pollHandler.sendEmptyMessageDelayed(1000, 1000L);
                logDebug("transmit: restart-poll after 1000ms");
            }
        }
        return result;
    }

    @Override
    protected void onPropertiesReceived(final Bundle data) {
        super.onPropertiesReceived(data);
        if (destroyed) return;
        if (data == null) return;
        // Data without a "cmd" key, or a device without feature 6, is ignored.
        int command = data.getInt("cmd", Integer.MIN_VALUE);
        if (command == Integer.MIN_VALUE) return;
        if (!isFeatureSupported(6)) return;
        // The mark keeps sendCommandWithData from treating this send as a user command that stops
        // the poll.
        data.putBoolean("polling", true);
        // 上一次轮询是否已收到回应
        boolean result = pollDeadline == Long.MIN_VALUE;
        logDebug("onPolling: prev poll-result=" + result);
        long now = SystemClock.elapsedRealtime();
        // 超时处理
        if (!result && now > pollDeadline) {
            logDebug("onPolling: receive timeout !");
            polling = false;
        }
        if (polling) {
            command = -20;
        } else {
            logDebug("onPolling: polling in H2D+D2HS");
        }
        // A new deadline is set only when the last poll was answered, so a missed answer keeps the
        // old deadline.
        if (result) {
            pollDeadline = now + 3000L;
        }
        polling = true;
        sendCommandWithData(command, data);
    }

    /**
     * State 3 loads and enables every section; any other state dims them all and the open details
     * dialog.
     */
    @Override
    protected void onStateChanged(int what) {
        super.onStateChanged(what);
        logDebug("onState: what=" + what);
        final int flag = (what == 3 ? 4 : 2);
        refreshSection("haLowCutGain", flag);
        refreshSection("haInrParameters", flag);
        refreshSection("haModeLevelStatus", flag);
        refreshSection("haUserEqAndPreGain", flag);
        setDetailsActive(what == 3);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_layout_func);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the fine band screen reloads the band tab, or dims it when the device is
        // not ready.
        if (requestCode == 4) {
            int flag = !isReadyToUse() ? 2 : 4;
            refreshSection("haUserEqAndPreGain", flag);
        }
    }

    /**
     * The view fields must be set before initListeners, which uses levelLeftBar and levelRightBar
     * directly.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Func-Activity";
        setTitle(R.string.title_mode);

        // The touch sound setting, defaulting to 1, is only logged here.
        final boolean isTouchSoundsEnabled = AidHelper.getSystemSetting(getContentResolver(),
                "sound_effects_enabled", 1) != 0;
        logDebug("onCreate: isTouchSoundsEnabled=" + isTouchSoundsEnabled);
        mode1Radio = (RadioButton) findViewById(R.id.mode_1);
        mode2Radio = (RadioButton) findViewById(R.id.mode_2);
        mode3Radio = (RadioButton) findViewById(R.id.mode_3);
        mode4Radio = (RadioButton) findViewById(R.id.mode_4);
        tabsGroup = (RadioGroup) findViewById(R.id.func_tabs);
        modeView = findViewById(R.id.func_mode);
        moreView = findViewById(R.id.func_more);
        bandView = findViewById(R.id.func_band);
        levelView = findViewById(R.id.func_level);
        levelLeftBar = (SeekBar) findViewById(R.id.level_left);
        levelRightBar = (SeekBar) findViewById(R.id.level_right);
        levelLeftText = (TextView) findViewById(R.id.level_left_text);
        levelRightText = (TextView) findViewById(R.id.level_right_text);
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // A second call returns at once; after this the send helpers and refresh methods also
        // return early.
        if (destroyed) return;
        destroyed = true;
        // Stopping with false clears the polling flag before the handler is reset and released.
        stopPoll(false);
        if (pollHandler != null) pollHandler.reset();
        if (promptDialog != null) promptDialog.dismiss();
        dismissCurrentDialog();
        mode1Radio = null;
        mode2Radio = null;
        mode3Radio = null;
        mode4Radio = null;
        tabsGroup = null;
        modeView = null;
        moreView = null;
        bandView = null;
        levelView = null;
        levelLeftBar = null;
        levelRightBar = null;
        levelLeftText = null;
        levelRightText = null;
        promptDialog = null;
        modeDetailsView = null;
        pollHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the tracked prompt is closed here; a dialog shown through presentDialog is left as
        // it is.
        if (promptDialog != null) promptDialog.dismiss();
        promptDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The poll starts only if canPoll allows it, for example when the mode or level tab is
        // checked.
        startPoll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The poll stops while the screen is not visible; onStart restarts it.
        cancelPoll();
    }
}

/*
 * Plays hearing-test tones on a stereo, 16-bit, 44100 Hz AudioTrack from a worker thread, steered
 * by command ids passed to execute. Callers put tone settings into trackArgs under stateLock,
 * through CMD_UPDATE_TONE, CMD_APPLY or CMD_UPDATE_VOLUME. The thread started by CMD_RESUME copies
 * these settings into its own bundle, rebuilds the sample buffer when freq or count changes, and
 * writes it in 128-short chunks. Setting skipRequested cuts a write short and mutes the track, and
 * the loop then re-reads ear and volume to set each channel. CMD_BLOCK parks the thread until
 * CMD_RELEASE_BLOCK, CMD_STOP joins it, and reset frees every resource once.
 */
package com.beldero.hear.lib.hearingtest2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.IndexedAccessor;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.hearingtest.AudioFocusController;
import com.beldero.hear.lib.hearingtest.ToneGenerator;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.FittingCalculator;
import com.beldero.hear.lib.util.GainConverter;
import com.beldero.hear.lib.util.Logger;
import com.beldero.hear.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * 耳部测试发声器
 *
 */
public class TestPlayer implements IndexedAccessor, Resettable {
    /**
     * Guards each exchange of trackArgs and adjustArgs between callers and the track thread; the
     * boolean flags below are read and written without it.
     */
    private final Object stateLock = new Object();// 状态变量锁
    /**
     * Only passed as the blocker object to LockSupport.park; unpark targets trackThread, not this
     * object.
     */
    private final Object parkLock = new Object();// 线程阻塞标记

    private boolean released;// 资源是否已释放
    private boolean blocked;// 发声器是否已阻塞
    /**
     * Raised by CMD_SKIP and by the commands that call it, and cleared only by the skip branch of
     * runTrack. While it is set, writeSamples stops after its current chunk and the silence loop
     * exits.
     */
    private boolean skipRequested;// 是否尝试中断当前音调
    private boolean stopped;// 发声器是否已停止

    /**
     * Set by CMD_APPLY and consumed by the next updateTrackArgs call, which then reports a rebuild
     * even if freq and count are unchanged.
     */
    private boolean forceRedo;// 强制重新执行数据转换

    /**
     * Holds the unclamped value last computed by calcVolume; it only decides whether a change is
     * logged, and callers get the clamped value.
     */
    private float volume;// 当前音量，取值范围 0~1

    private int mode = TestPlayer.MODE_HEARING_AID;// 测试模式，与验配器、听力计相匹配，默认为验配器模式
    private int type = TestPlayer.TYPE_TONE;// 测试类型，支持串音、非串音，默认为非串音

    private double maxOutputGain = 96.0; // 输出的最大增益（用于转换音频数据）
    /**
     * Recomputed from maxOutputGain plus extraGain in the constructor and in CMD_APPLY, and passed
     * to ToneGenerator as the amplitude of every buffer.
     */
    private double maxAmp = 32767.0; // 实际输出的最大幅度（用于转换音频数据）

    private MediaPlayer silencePlayer;// 背景静音音乐播放器，用于获取音频焦点
    private Bundle trackArgs;// 轨道目标参数（音调配置，比如左耳、频率、强度、时间等）
    private SparseArray<Bundle> adjustArgs;// 校准参数，针对不同频率有各自参数
    private AudioTrack audioTrack;// 音频接收器
    private ToneGenerator toneBuilder;// 声音构建器
    private ObjectEventCallback listener;// 状态监听器
    private AudioFocusController audioFocus;// 音频焦点控制器
    private Thread trackThread;// 音频输出线程

    private static final int MODE_HEARING_AID = 1;// 验配器模式

    private static final int TYPE_TONE_SILENCE = 1;// 类型：串音
    private static final int TYPE_TONE = 2;// 类型：非串音

    private static final int EVENT_IDLE = 1;// 事件ID：休眠中
    private static final int EVENT_RUNNING = 2;// 事件ID：运行中
    private static final int EVENT_BLOCKED = 3;// 事件ID：已阻塞
    private static final int EVENT_BLOCK_RELEASE = 4;// 事件ID：释放阻塞
    private static final int EVENT_TONE_CHANGE = 5;// 事件ID：音调改变
    private static final int EVENT_WRITE_AFTER = 6;// 事件ID：写入音频数据后
    private static final int EVENT_WRITE_PREBUILD = 7;// 事件ID：写入音频数据前
    private static final int EVENT_WRITE_ERROR = 10;// 事件ID：写入音频数据异常
    private static final int EVENT_WRITE_DONE = 11;// 事件ID：写入音频数据完成
    private static final int EVENT_WRITE_DETECT_SKIP = 8;// 事件ID：写入音频数据时发现中断指令
    private static final int EVENT_WRITE_WITHOUT_SKIP = 9;// 事件ID：未发现中断指令但音频数据未写完

    private static final int CMD_SKIP = 1;// 指令：中断当前音调
    private static final int CMD_STOP = 2;// 指令：停止发声器
    private static final int CMD_RESUME = 3;// 指令：恢复发声器
    private static final int CMD_BLOCK = 4;// 指令：阻塞发声器
    private static final int CMD_RELEASE_BLOCK = 5;// 指令：释放发声器
    private static final int CMD_UPDATE_TONE = 6;// 指令：更新音调
    private static final int CMD_REBUILD = 7;// 指令：重新构建发声器
    private static final int CMD_APPLY = -1;// 指令：应用新参数
    private static final int CMD_SYNC_HEARING_ADJUST_ARGS = -2;// 指令：同步校准参数
    private static final int CMD_CONTINUE_AUDIO_FOCUS = -3;// 指令：获取音频持久焦点
    private static final int CMD_PAUSE_AUDIO_FOCUS = -4;// 指令：放弃音频持久焦点
    private static final int CMD_REQUEST_AUDIO_FOCUS = -6;// 指令：尝试申请音频持久焦点
    private static final int CMD_REQUEST_TRANSIENT_AUDIO_FOCUS = -5;// 指令：尝试申请音频瞬时焦点
    private static final int CMD_UPDATE_VOLUME = 8;// 指令：更新双耳音频音量
    private static final int CMD_REQUEST_VOLUME = 9;// 指令：计算音频音量

    /**
     * With two interleaved channels, 128 shorts are 64 frames, about 1.45 ms at 44100 Hz, so a
     * skip is noticed within one such chunk.
     */
    private static final short MUTE_SAMPLE = 128;// 静音输出采样数，亦为单次写入的最大采样数

    public TestPlayer(Context ctx, Bundle params) {
        // The AudioManager is looked up on the application context, not on whatever context the
        // caller passed.
        ctx = ctx.getApplicationContext();
        trackArgs = new Bundle();
        adjustArgs = new SparseArray<>();
        toneBuilder = new ToneGenerator();
        audioTrack = BaseUtil.createAudioTrack(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioFocus = new AudioFocusController((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));

        AssetFileDescriptor afd = BaseUtil.openAssetFd(ctx, "silence.mp3");
        if (afd != null) {
            try {
                silencePlayer = new MediaPlayer();
                silencePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                silencePlayer.prepare();
                silencePlayer.setLooping(true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                BaseUtil.closeQuietly(afd); // the player keeps its own copy of the descriptor
            }
        }

        // 各频率默认校准参数
        adjustArgs.put(32, buildAdjustArgs(84.2, -20));
        // Each key is a frequency in Hz that calcVolume looks up exactly in hearing-aid mode; a
        // frequency missing from the table falls back to 108 and -20.
        adjustArgs.put(64, buildAdjustArgs(98.1, -20));
        adjustArgs.put(125, buildAdjustArgs(106.7, -20));
        adjustArgs.put(250, buildAdjustArgs(111.6, -20));
        adjustArgs.put(500, buildAdjustArgs(113.1, -20));
        adjustArgs.put(1000, buildAdjustArgs(112.4, -20));
        adjustArgs.put(2000, buildAdjustArgs(114.7, -20));
        adjustArgs.put(4000, buildAdjustArgs(117.6, -20));
        adjustArgs.put(6000, buildAdjustArgs(117.6, -20));
        adjustArgs.put(8000, buildAdjustArgs(115.6, -20));
        adjustArgs.put(12000, buildAdjustArgs(90.1, -20));

        double extraGain = 0;
        // A missing "extraGain" reads as 0, so maxAmp is then derived from maxOutputGain alone.
        if (params != null) {
            type = params.getInt("type", type);
            mode = params.getInt("mode", mode);
            extraGain = params.getDouble("extraGain");
            if (params.containsKey("adjustHearTestArgs")) {
                // The sync command clears every default entry above before copying the given
                // table, so only the caller's frequencies remain.
                execute(TestPlayer.CMD_SYNC_HEARING_ADJUST_ARGS, params);
            }
        }
        log("extraGain=" + extraGain);
        maxAmp = GainConverter.dbToGain(maxOutputGain + extraGain, 32767.0, maxOutputGain);
        log("_maxAmp=" + maxAmp);
    }

    /**
     * 向发音器写入声音数据
     */
    private int writeSamples(short[] raw, AudioTrack track) {
        // Returns EVENT_WRITE_ERROR, EVENT_WRITE_DETECT_SKIP, EVENT_WRITE_DONE or
        // EVENT_WRITE_WITHOUT_SKIP; an empty or null buffer counts as an error.
        if (track == null || raw == null || raw.length == 0) {
            return EVENT_WRITE_ERROR;
        }

        // The offset is raw.length - count, so a short write only advances by what was accepted.
        // For 300 shorts the chunks are 128, 128 and 44, at offsets 0, 128 and 256.
        int written = Integer.MIN_VALUE, count = raw.length;
        for (; count > 0; count -= written) {
            int chunk = count > MUTE_SAMPLE ? MUTE_SAMPLE : count;
            written = track.write(raw, raw.length - count, chunk);

            // The skip flag is checked after each chunk, so at most one chunk of 128 shorts is
            // written after a skip is requested.
            if (skipRequested || written < 0) {
                break;
            }
        }

        // An error is tested before the skip, so a failed write is reported as an error even if a
        // skip was also pending.
        if (written < 0) {
            log("write: abnormal");
            return EVENT_WRITE_ERROR;
        }

        if (skipRequested) {
            log("write: detect skip");
            // Silences the rest of the buffered audio at once; the skip branch in runTrack sets
            // the channel volumes again.
            track.setStereoVolume(0, 0);
            return EVENT_WRITE_DETECT_SKIP;
        }

        return count == 0 ? EVENT_WRITE_DONE : EVENT_WRITE_WITHOUT_SKIP;
    }

    private void log(String msg) {
        Logger.log("TestPlayer", msg);
    }

    /**
     * Both keys are read back by calcVolume, with -20 and 108 as defaults when a key is absent.
     */
    private Bundle buildAdjustArgs(double maxGain, double dacGain) {
        Bundle args = new Bundle();
        args.putDouble("adjustGainDac", dacGain);
        args.putDouble("adjustGainMax", maxGain);
        return args;
    }

    /**
     * 尝试阻塞线程
     */
    private void waitIfBlocked() {
        // Runs at the top of every loop pass. If park returns early, the pass carries on and the
        // next pass parks again while blocked stays true.
        if (!blocked) {
            return;
        }

        // The thread never parks once stopping, so the join in CMD_STOP or reset cannot wait on a
        // parked thread.
        if (isStopping()) {
            return;
        }

        notifyState(EVENT_BLOCKED);
        log("block: BEGIN");
        LockSupport.park(parkLock);
        log("block: END");
        notifyState(EVENT_BLOCK_RELEASE);
    }

    /**
     * 尝试关闭线程
     */
    private void joinThread(Thread thread) {
        if (thread == null) {
            return;
        }

        try {
            log("join: BEGIN");
            // Waits until runTrack returns. It must never run on the track thread itself, for
            // example from a listener callback, since joining the current thread waits forever.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            log("join: END");
        }
    }

    /**
     * 设置是否阻塞线程
     */
    private void setBlock(boolean block) {
        log("setBlock: how=" + block);
        blocked = block;
        if (!block) {
            // If unpark lands before the thread reaches park, the stored permit makes that park
            // return at once, so the release is not lost.
            LockSupport.unpark(trackThread);
        }
    }

    /**
     * 更新轨道参数
     */
    private boolean updateTrackArgs(Bundle currentArgs, Bundle newArgs) {
        // Copies the new settings into the thread's own bundle. Only a change of freq or count, or
        // a pending forceRedo, asks for new samples, since ear, gain and volume only change
        // channel volumes.
        boolean dirty = false;

        if (newArgs.containsKey("volume")) {
            currentArgs.putFloat("volume", newArgs.getFloat("volume"));
        } else {
            currentArgs.remove("volume");
        }

        // getInt returns 0 for a missing key, so an absent "ear" is stored as 0, which the skip
        // branch plays on both channels.
        if (currentArgs.getInt("ear") != newArgs.getInt("ear")) {
            currentArgs.putInt("ear", newArgs.getInt("ear"));
        }

        if (currentArgs.getDouble("gain") != newArgs.getDouble("gain")) {
            currentArgs.putDouble("gain", newArgs.getDouble("gain"));
        }

        if (currentArgs.getInt("freq") != newArgs.getInt("freq")) {
            currentArgs.putInt("freq", newArgs.getInt("freq"));
            dirty = true;
        }

        // A tone without a count plays once, as buildSamples reads it.
        if (currentArgs.getInt("count") != newArgs.getInt("count", 1)) {
            currentArgs.putInt("count", newArgs.getInt("count", 1));
            dirty = true;
        }


        // Consumed here, on the track thread, under stateLock, which CMD_APPLY also holds while
        // setting it.
        if (forceRedo) {
            log("update: detect force-redo !");
            dirty = true;
            forceRedo = false;
        }

        return dirty;
    }

    /**
     * 构建二进制采样数据
     */
    private short[] buildSamples(Bundle args) {
        if (isStopping()) {
            return null;
        }

        if (args == null) {
            return null;
        }

        if (toneBuilder == null) {
            return null;
        }

        // 读取音调参数：重复次数、目标频率、目标增益
        final int freq = args.getInt("freq");
        final int count = args.getInt("count", 1);

        if (freq < 0) {
            return null;
        }

        // Gain is only logged here. The ramp is always built at maxOutputGain and maxAmp, so
        // loudness comes from calcVolume or the "volume" key via setStereoVolume.
        final double gain = args.getDouble("gain");
        final double maxGain = maxOutputGain(freq);
        log("buildRaw: count=" + count + ", freq=" + freq + ", gain=" + gain + ", maxOutputGain=" + maxGain);
        // Every setter is called on each build, because the fades set for the silence type would
        // otherwise carry over into the next plain tone.
        toneBuilder
                .setEar(0)
                .setFrequency(freq)
                .setDuration(1000)
                .setFadeIn(0)
                .setFadeOut(0)
                .setAmplitude(maxGain, maxAmp, maxGain);

        // The plain type returns one buffer whatever the count; the loop writes it again on every
        // pass.
        if (type != TestPlayer.TYPE_TONE_SILENCE) {
            return toneBuilder.generate();
        }

        // Only the silence type gets 100-unit fades and is repeated count times.
        short[] raw = toneBuilder.setFadeIn(100).setFadeOut(100).generate();
        if (raw == null) {
            return null;
        }

        if (count == 1) {
            return raw;
        }
        // With count 3 and a buffer of length L, the copies start at 0, L and 2L. A count of 0
        // gives an empty array, which writeSamples reports as EVENT_WRITE_ERROR, ending the track
        // loop.
        short[] repeated = new short[raw.length * count];
        for (int i = 0; i < repeated.length; i += raw.length) {
            System.arraycopy(raw, 0, repeated, i, raw.length);
        }

        return repeated;
    }

    /**
     * 构建音频音量
     */
    private float calcVolume(Bundle args) {
        if (args == null) {
            return 0;
        }

        float r = 0;
        double gain = args.getDouble("gain");

        // Hearing-aid mode maps gain through FittingCalculator with the frequency's calibration
        // entry; any other mode takes the dbToGain amplitude as a fraction of maxAmp.
        if (mode == TestPlayer.MODE_HEARING_AID) {
            double adjMaxGain = 108, dacGain = -20;
            // The lookup is by exact frequency, so 3000 Hz, which has no default entry, uses 108
            // and -20.
            Bundle adjust = adjustArgs.get(args.getInt("freq"));
            if (adjust != null) {
                dacGain = adjust.getDouble("adjustGainDac", -20);
                adjMaxGain = adjust.getDouble("adjustGainMax", 108);
            }
            r = FittingCalculator.attenuation(gain, dacGain, adjMaxGain);
        } else {
            r = (float) (GainConverter.dbToGain(gain, maxAmp, maxOutputGain) / maxAmp);
        }

        if (r != volume) {
            volume = r;
            log("calcVolume: _volume=" + volume);
        }

        // The stored field may be out of range, but callers get a value clamped to 0..1, so 1.3
        // becomes 1 and -0.2 becomes 0.
        return Math.max(0, Math.min(1, r));
    }

    /**
     * 发声器运行进程
     */
    private void runTrack() {
        if (isStopping()) {
            return;
        }

        if (audioTrack == null) {
            return;
        }

        notifyState(EVENT_RUNNING);

        try {
            log("track: start");
            short[] raw = null;
            // A Java short array starts zeroed, so this chunk is silence, written between repeats
            // in the silence type.
            short[] muteRaw = new short[MUTE_SAMPLE];
            float vol = 0;
            int ear = 1, evt;
            boolean dirty;

            // The MIN_VALUE sentinels differ from any stored setting, including the 0 read for a
            // missing key, so the first pass with settings always rebuilds.
            Bundle currentArgs = new Bundle();
            currentArgs.putInt("ear", Integer.MIN_VALUE);
            currentArgs.putInt("freq", Integer.MIN_VALUE);
            currentArgs.putInt("count", Integer.MIN_VALUE);
            currentArgs.putDouble("gain", Integer.MIN_VALUE);

            // Play starts before any data is written; samples stream in as the loop writes them.
            audioTrack.play();
            while (true) {
                waitIfBlocked();
                if (isStopping()) {
                    break;
                }

                // Until a caller stores settings, the loop returns here at once without sleeping.
                if (trackArgs.isEmpty()) {
                    continue;
                }

                synchronized (stateLock) {
                    dirty = updateTrackArgs(currentArgs, trackArgs);
                }

                if (dirty) {
                    log("track: buildRaw BEGIN");
                    raw = buildSamples(currentArgs);
                    log("track: buildRaw END");

                    /* 如果已发生异常，不继续后续操作 */
                    if (raw != null) {
                        // Listeners get the thread's copy of the settings only when a buffer was
                        // built.
                        notifyListener(EVENT_TONE_CHANGE, currentArgs);
                    }
                }

                // Building can take time, so stopping is checked again before writing.
                if (isStopping()) {
                    break;
                }

                if (raw == null) {
                    continue;
                }

                // Track volume is set only in this branch, so new args take effect through the
                // skip that CMD_UPDATE_TONE, CMD_APPLY and CMD_STOP raise. writeSamples muted the
                // track. After 50 ms the volume and ear are read from trackArgs, so an update
                // that came during this pass is not lost; the volume goes to the left channel only
                // for ear 1, the right only for ear 2, and both for any other value.
                if (skipRequested) {
                    skipRequested = false;
                    log("track: detect skip");
                    TimeUtil.sleep(50);
                    synchronized (stateLock) {
                        ear = trackArgs.getInt("ear");
                        if (trackArgs.containsKey("volume")) {
                            vol = trackArgs.getFloat("volume");
                        } else {
                            vol = calcVolume(trackArgs);
                        }
                    }
                    audioTrack.setStereoVolume(ear != 2 ? vol : 0, ear != 1 ? vol : 0);
                    continue;
                }

                // For each write the listener sees EVENT_WRITE_PREBUILD, then the writeSamples
                // result, then EVENT_WRITE_AFTER, all with the same bundle.
                notifyListener(EVENT_WRITE_PREBUILD, currentArgs);
                evt = writeSamples(raw, audioTrack);
                notifyListener(evt, currentArgs);
                notifyListener(EVENT_WRITE_AFTER, currentArgs);

                // 写入时发生异常，退出当前循环
                if (evt == EVENT_WRITE_ERROR) {
                    break;
                }

                // 非串音模式不需要执行后续串音操作
                if (type != TestPlayer.TYPE_TONE_SILENCE) {
                    // For the plain type the same buffer is written again on the next pass, so the
                    // tone repeats with no silence between until a skip.
                    continue;
                }

                // 串音数据操作
                log("track: mute BEGIN");
                // Writes silence until a skip, a stop or a write error. A new tone therefore
                // starts only after a skip, which sends the next pass through the skip branch and
                // then writes the buffer.
                while (true) {
                    if (skipRequested) {
                        break;
                    }
                    if (isStopping()) {
                        break;
                    }
                    evt = writeSamples(muteRaw, audioTrack);
                    if (evt == EVENT_WRITE_ERROR) {
                        break;
                    }
                }
                log("track: mute END");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            log("track: stop");
        }

        // Reached both after a normal exit and after an exception, so listeners always get
        // EVENT_IDLE when the thread ends.
        notifyState(EVENT_IDLE);
    }

    /**
     * 提交音频输出当前状态
     */
    private void notifyListener(int what, Bundle datas) {
        // After reset no events are delivered. The listener is read into a local, so a concurrent
        // reset that nulls the field cannot cause a null call between the check and onEvent.
        if (released) {
            return;
        }
        ObjectEventCallback callback = listener;
        if (callback != null) {
            callback.onEvent(this, what, datas, null);
        }
    }

    /**
     * 获取输出的最大增益
     */
    private double maxOutputGain(int freq) {
        // Returns the same value for every frequency.
        return maxOutputGain;
    }

    private void notifyState(int state) {
        notifyListener(state, null);
    }

    private boolean isStopping() {
        return stopped || released;
    }

    public Bundle execute(int id) {
        return execute(id, null);
    }

    /**
     * 执行声音发送器指令
     */
    public Bundle execute(int id, Bundle args) {
        // Blocks the thread, which also raises a skip, then changes settings under stateLock and
        // releases the block. The returned bundle carries the logged lines under "text".
        if (id == CMD_APPLY) {
            if (args == null) {
                return null;
            }
            execute(CMD_BLOCK);
            StringBuilder text = new StringBuilder();
            List<String> params = new ArrayList<>();
            log("exec: apply BEGIN");
            synchronized (stateLock) {
                double extraGain = 0;
                // Forces a rebuild even when freq and count are unchanged, since the new
                // maxOutputGain and maxAmp change the samples.
                forceRedo = true;
                params.add("MAX_AMP=32767");
                if (args.containsKey("maxGain")) {
                    maxOutputGain = args.getDouble("maxGain");
                    params.add("maxGain=" + maxOutputGain);
                }
                if (args.containsKey("extraGain")) {
                    extraGain = args.getDouble("extraGain");
                    params.add("extraGain=" + extraGain);
                }
                // This runs even without "extraGain", so an apply without that key returns maxAmp
                // to the zero-extra-gain value.
                maxAmp = GainConverter.dbToGain(maxOutputGain + extraGain, 32767.0, maxOutputGain);
                params.add("output's maxAmp=" + maxAmp);
                params.add("output's maxGain=" + GainConverter.gainToDb(maxAmp, 32767.0, maxOutputGain));
                params.add("amp's rate=" + maxAmp / 32767.0);
                // Ear, gain and calibration are changed only when their keys are present, and gain
                // and calibration only together with "freq".
                if (args.containsKey("ear")) {
                    int ear = args.getInt("ear", 0);
                    trackArgs.putInt("ear", ear);
                    params.add("ear=" + ear);
                }
                if (args.containsKey("freq")) {
                    int freq = args.getInt("freq");
                    trackArgs.putInt("freq", freq);
                    params.add("freq=" + freq);
                    if (args.containsKey("gain")) {
                        double gain = args.getDouble("gain");
                        trackArgs.putDouble("gain", gain);
                        params.add("gain=" + gain);
                    }
                    if (args.containsKey("adjustGainMax") && args.containsKey("adjustGainDac")) {
                        double maxGain = args.getDouble("adjustGainMax");
                        double dacGain = args.getDouble("adjustGainDac");
                        adjustArgs.put(freq, buildAdjustArgs(maxGain, dacGain));
                        params.add("volume's maxGain=" + maxGain);
                        params.add("volume's dacGain=" + dacGain);
                    }
                    // The volume is computed from the caller's bundle, where a missing "gain"
                    // reads as 0. It is only reported; a "volume" stored in trackArgs still
                    // overrides it on the next skip.
                    params.add("volume=" + calcVolume(args));
                }

                for (String param : params) {
                    text.append(param).append("\n");
                }

                log("exec: apply=" + text.toString());
            }
            log("exec: apply END");
            execute(CMD_RELEASE_BLOCK);

            Bundle next = new Bundle();
            next.putString("text", text.toString());
            return next;
        }

        // The table is cleared even when args is null or empty, leaving every frequency on the 108
        // and -20 fallback.
        if (id == CMD_SYNC_HEARING_ADJUST_ARGS) {
            synchronized (stateLock) {
                adjustArgs.clear();
            }
            if (args == null) {
                return null;
            }
            SparseArray<Bundle> newAdjustArgs = args.getSparseParcelableArray("adjustHearTestArgs");
            if (newAdjustArgs == null || newAdjustArgs.size() < 1) {
                return null;
            }
            synchronized (stateLock) {
                log("exec: sync adjust-args BEGIN");
                for (int i = 0; i < newAdjustArgs.size(); i++) {
                    adjustArgs.put(newAdjustArgs.keyAt(i), newAdjustArgs.valueAt(i));
                }
                log("exec: sync adjust-args END");
            }
        }

        // Pausing the looping silence leaves the AudioTrack playing; only the silence player is
        // touched.
        if (id == CMD_PAUSE_AUDIO_FOCUS) {
            if (silencePlayer != null && silencePlayer.isPlaying()) {
                silencePlayer.pause();
            }
        }

        if (id == CMD_CONTINUE_AUDIO_FOCUS) {
            if (silencePlayer != null) {
                if (!silencePlayer.isPlaying()) {
                    silencePlayer.start();
                }
            }
        }

        if (id == CMD_REQUEST_AUDIO_FOCUS) {
            if (audioFocus != null) {
                audioFocus.requestFocus();
            }
        }

        if (id == CMD_REQUEST_TRANSIENT_AUDIO_FOCUS) {
            if (audioFocus != null) {
                audioFocus.requestTransientFocus();
            }
        }

        if (id == CMD_SKIP) {
            skipRequested = true;
        }

        // The order matters: stopped is set first, so the thread woken by the release sees it and
        // leaves its loop. The skip ends any write in progress before the join waits for the
        // thread.
        if (id == CMD_STOP) {
            stopped = true;
            execute(CMD_SKIP);
            execute(CMD_RELEASE_BLOCK);
            joinThread(trackThread);
            trackThread = null;
        }

        // Stopping first leaves at most one track thread. The stop also leaves skipRequested set,
        // so the new thread's first pass with samples sets channel volumes before it writes
        // anything.
        if (id == CMD_RESUME) {
            execute(CMD_STOP);
            stopped = false;
            trackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTrack();
                }
            }, "Track-Thread");
            trackThread.start();
        }

        // The skip makes a write or silence loop in progress end, so the thread reaches
        // waitIfBlocked on its next pass.
        if (id == CMD_BLOCK) {
            setBlock(true);
            execute(CMD_SKIP);
        }

        if (id == CMD_RELEASE_BLOCK) {
            setBlock(false);
        }

        // Samples are rebuilt only if freq or count changed; otherwise this pass just re-reads ear
        // and volume through the skip branch.
        if (id == CMD_REBUILD) {
            if (trackArgs.isEmpty()) {
                return null;
            }
            execute(CMD_SKIP);
            execute(CMD_RELEASE_BLOCK);
        }

        // putAll merges the keys, so any key absent from args keeps its earlier value in
        // trackArgs.
        if (id == CMD_UPDATE_TONE) {
            if (args == null) {
                return null;
            }
            synchronized (stateLock) {
                log("exec: sync track-args BEGIN");
                trackArgs.putAll(args);
                log("exec: sync track-args END");
            }
            execute(CMD_SKIP);
        }

        // The channels change at once, and the larger value is stored as "volume" for later skips.
        // With left 0.4 and right 0.7, 0.7 is stored, and a skip with ear 1 then gives left 0.7
        // and right 0.
        if (id == CMD_UPDATE_VOLUME) {
            if (args == null) {
                return null;
            }
            if (audioTrack == null) {
                return null;
            }
            float l = args.getFloat("left");
            float r = args.getFloat("right");
            synchronized (stateLock) {
                log("exec: sync track-args BEGIN");
                final float v = Math.max(l, r);
                log("exec: sync track-args volume=" + v);
                trackArgs.putFloat("volume", v);
                log("exec: sync track-args END");
            }
            audioTrack.setStereoVolume(l, r);
        }

        // With null args calcVolume returns 0, so lookup(CMD_REQUEST_VOLUME) yields 0.
        if (id == CMD_REQUEST_VOLUME) {
            Bundle outArgs = new Bundle();
            outArgs.putFloat("data", calcVolume(args));
            return outArgs;
        }

        return null;
    }

    @Override
    public Object apply(int id, Object args) {
        // The argument is cast to Bundle, so any other non-null type throws ClassCastException.
        return execute(id, (Bundle) args);
    }

    /**
     * 设置监听器
     */
    public void setListener(ObjectEventCallback listener) {
        this.listener = listener;
    }

    @Override
    public Object lookup(int id) {
        // Runs the command with null args, so commands that need args return null.
        return execute(id);
    }

    @Override
    public void reset() {
        if (released) {
            return;
        }
        // Flags are set before the thread is woken and joined, so the thread exits before the
        // AudioTrack it writes to is released below.
        released = true;
        skipRequested = true;
        stopped = true;
        setBlock(false);
        joinThread(trackThread);
        if (silencePlayer != null) {
            if (silencePlayer.isPlaying()) {
                silencePlayer.stop();
            }
            silencePlayer.release();
        }
        if (audioFocus != null) {
            audioFocus.reset();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        if (toneBuilder != null) {
            toneBuilder.reset();
        }
        if (trackArgs != null) {
            trackArgs.clear();
        }
        if (adjustArgs != null) {
            adjustArgs.clear();
        }
        listener = null;
        audioFocus = null;
        silencePlayer = null;
        audioTrack = null;
        trackThread = null;
        toneBuilder = null;
        trackArgs = null;
        adjustArgs = null;
    }
}

/*
 * Base Bluetooth link that queues command bundles and drains those whose cmd is 2 once the system
 * reports that A2DP playback has started. While the queue holds entries, a silent asset replays
 * each time it completes. Replies are stored by integer id through storeReply and read back
 * through findReply, which answers only token 0x1C. Encoding, decoding and per-command handling
 * are left to subclasses through encode, receive and consume, whose base versions return null or
 * only log. Every entry point checks the released flag, which reset sets once before tearing down
 * the player, receiver, proxy and collections, so callbacks that arrive later do nothing.
 */
package com.beldero.hear.lib.bluetooth.transport;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.bluetooth.BtLink;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.util.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractAirohaTransport implements BtLink {
    // bluetooth
    protected int btVendor = Integer.MIN_VALUE;

    protected String logTag = "Transport-Airoha";
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothA2dp a2dpProfile;

    // lifecycle
    private MediaPlayer silencePlayer;
    private BroadcastReceiver playbackReceiver;

    // data
    private BlockingQueue<Bundle> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Replies keyed by the id that findReply later reads from the args key "data".
     */
    private SparseArray<Bundle> pendingReplies = new SparseArray<>();

    private ObjectEventCallback callback;
    /**
     * Set once by reset and never cleared, so an instance cannot be used again after reset.
     */
    private boolean released;

    public AbstractAirohaTransport(Context context) {
        this.context = context.getApplicationContext();

        // MediaPlayer
        silencePlayer = new MediaPlayer();
        // Each time the silent clip finishes, keepAlive decides whether to replay it.
        silencePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                keepAlive();
            }
        });
        AssetFileDescriptor afd = null;
        // If the asset cannot be opened or prepared, the exception is only printed and the player
        // is left unprepared.
        try {
            afd = this.context.getAssets().openFd("silence.mp3");
            FileDescriptor fd = afd.getFileDescriptor();
            silencePlayer.reset();
            silencePlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            silencePlayer.prepare();
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        // The receiver listens only for A2DP playing-state changes, and onBroadcast checks the
        // action again.
        this.context.registerReceiver(playbackReceiver, intentFilter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy arrives asynchronously, so a2dpProfile is null until onServiceConnected runs
        // and becomes null again after the service disconnects.
        bluetoothAdapter.getProfileProxy(this.context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                // A proxy that arrives after reset is closed at once.
                if (released) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, bluetoothProfile);
                    return;
                }
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) bluetoothProfile;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = null;
                }
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * 从队列中取出与指定通道匹配的 cmd=2 指令，返回最后一个匹配项
     */
    protected Bundle takeCommand(int channel) {
        // A queue with no cmd 2 entries, or a queue nulled by reset, yields null.
        if (isIdle()) {
            return null;
        }

        Bundle result = null;
        ArrayList<Bundle> piped = new ArrayList<>();
        for (Bundle bundle : commandQueue) {
            if (bundle == null) {
                continue;
            }
            int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
            if (cmd != 0x02) {
                continue;
            }
            int ch = bundle.getInt("channel", 0x00);
            // A match is the same channel, or any two channels where neither is 2. Asking for 1
            // accepts entries on channels 0, 1 or 3, while asking for 2 accepts only channel 2.
            if (!(channel == ch || ((channel != 0x02) && (ch != 0x02)))) {
                continue;
            }

            // Every match is collected for removal, so earlier matches are dropped without being
            // returned.
            piped.add(bundle);
            result = bundle;
        }

        // For a queue of cmd 2 bundles on channels 0, 1 and 2, takeCommand(1) removes the first
        // two and returns the channel 1 bundle, leaving the channel 2 bundle for takeCommand(2).
        if (!piped.isEmpty()) {
            commandQueue.removeAll(piped);
        }

        return result;
    }

    /**
     * 队列中仍有指令时，从头重新播放静音音频
     */
    protected void keepAlive() {
        if (released) {
            return;
        }
        if (silencePlayer == null) {
            return;
        }

        // Any queued bundle counts here, not only cmd 2 ones, so an entry with another cmd also
        // keeps the clip looping.
        if (commandQueue == null || commandQueue.isEmpty()) {
            return;
        }

        // Pausing and then seeking to zero restarts the clip from its beginning, whether or not it
        // is still playing.
        if (silencePlayer.isPlaying()) {
            silencePlayer.pause();
        }
        silencePlayer.seekTo(0x00);
        silencePlayer.start();
    }

    /**
     * 存储回复
     */
    protected void storeReply(int token, Bundle payload) {
        if (released) {
            return;
        }
        if (pendingReplies == null) {
            return;
        }
        // A second reply with the same token replaces the first.
        pendingReplies.put(token, payload);
    }

    protected void onBroadcast(Intent intent) {
        if (released) {
            return;
        }
        if (intent == null) {
            return;
        }
        if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(intent.getAction())) {
            // A missing state extra defaults to not playing, so the queue is left untouched.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
            if (state != BluetoothA2dp.STATE_PLAYING) {
                return;
            }
            log("onBroadcast: consume eq-queue BEGIN");

            // 播放开始后依次消费两个通道的排队指令，直到队列中不再有 cmd=2 指令
            int[] channels = {0x01, 0x02};
            // Because channel 1 matches every channel except 2, one pass over both channels
            // usually removes all cmd 2 entries. The loop repeats only if more arrive in the
            // meantime, and it stops early once reset sets released.
            while (!released && !isIdle()) {
                for (int ch : channels) {
                    Bundle bundle = takeCommand(ch);
                    if (bundle == null) {
                        continue;
                    }
                    consume(bundle);
                }
            }
            log("onBroadcast: consume eq-queue END");
        }
    }

    /**
     * The base handling only logs the bundle, and subclasses override it to act on each drained
     * command.
     */
    protected void consume(Bundle bundle) {
        log("consume: args=" + bundle);
    }

    protected void log(String log) {
        Logger.log(logTag, log);
    }

    protected boolean writeFully(OutputStream target, byte[] data, int offset, int length) {
        boolean result = false;

        do {
            if (target == null) {
                break;
            }
            if (data == null) {
                break;
            }
            if (offset < 0x00) {
                break;
            }
            // The range must fit in the array: with 10 bytes, offset 4 and length 6 is written,
            // while length 7 is rejected and returns false.
            if (((offset + length) > data.length)) {
                break;
            }

            // True is returned only after both write and flush succeed; an IOException is printed
            // and yields false.
            try {
                target.write(data, offset, length);
                target.flush();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } while (false);

        return result;
    }

    @Override
    public boolean write(byte[] data) {
        // Null data returns false without reaching writeAt, which is given the whole array length.
        return (data != null) && writeAt(data, data.length);
    }

    @Override
    public Bundle apply(int tag, Bundle data) {
        return findReply(tag, data);
    }

    @Override
    public Bundle lookup(int token) {
        return findReply(token);
    }

    @Override
    public boolean release(int token) {
        // The base encode returns null, so this returns false unless a subclass supplies the bytes
        // for the token.
        return write(encode(token, null));
    }

    @Override
    public Void decode(byte[] data, int offset, int limit) {
        // Forwards to receive, whose base version ignores the bytes and returns null.
        return receive(data, offset, limit);
    }

    protected void enqueue(Bundle bundle) {
        if (released) {
            return;
        }
        if (bundle == null) {
            return;
        }
        commandQueue.add(bundle);
    }

    /**
     * 检测最后一个已连接的 A2DP 设备是否在播放
     */
    protected boolean isA2dpPlaying() {
        boolean playing = false;

        do {
            if (a2dpProfile == null) {
                break;
            }

            BluetoothDevice playingDevice = null;
            // The loop keeps the last device in the connected list, so with several devices
            // connected only that one is checked.
            for (BluetoothDevice device : a2dpProfile.getConnectedDevices()) {
                playingDevice = device;
            }
            if (playingDevice == null) {
                break;
            }

            playing = a2dpProfile.isA2dpPlaying(playingDevice);
        } while (false);

        return playing;
    }

    protected byte[] encode(int token, Bundle args) {
        return null;
    }

    public Bundle findReply(int token, Bundle args) {
        Bundle result = null;

        // Only token 0x1C is answered; any other token, null args, or args without an int under
        // "data" returns null.
        if (token != 0x1C) {
            return result;
        }
        if (pendingReplies == null) {
            return result;
        }
        if (args == null) {
            return result;
        }
        int id = args.getInt("data", Integer.MIN_VALUE);
        if (id == Integer.MIN_VALUE) {
            return result;
        }

        // The int under "data" is the key that storeReply used, and an unknown key gives null.
        result = pendingReplies.get(id);

        return result;
    }

    @Override
    public void reset() {
        if (released) {
            return;
        }
        // The flag is set before teardown so that receiver, proxy and player callbacks that still
        // fire return early.
        released = true;

        if (pendingReplies != null) {
            pendingReplies.clear();
        }

        if (commandQueue != null) {
            commandQueue.clear();
        }

        if (silencePlayer != null) {
            silencePlayer.release();
        }

        if (context != null && playbackReceiver != null) {
            context.unregisterReceiver(playbackReceiver);
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }

        // With these references nulled, the null checks in isIdle, keepAlive and storeReply guard
        // any calls made after reset.
        playbackReceiver = null;
        context = null;
        a2dpProfile = null;
        bluetoothAdapter = null;
        silencePlayer = null;
        commandQueue = null;
        callback = null;
        pendingReplies = null;
        logTag = null;
    }

    public Bundle findReply(int token) {
        return findReply(token, null);
    }

    protected void notifyCallback(int event, Bundle payload) {
        if (released) {
            return;
        }
        // The vendor id is written into the payload even when no listener is set.
        if (payload != null) {
            payload.putInt("btVendor", btVendor);
        }

        if (callback == null) {
            return;
        }

        callback.onEvent(this, event, payload, null);
    }

    protected boolean isIdle() {
        // Idle means the queue is null, is empty, or holds no bundle whose cmd is 2.
        if (!(commandQueue == null || commandQueue.isEmpty())) {
            for (Bundle bundle : commandQueue) {
                if (bundle == null) {
                    continue;
                }
                if (bundle.getInt("cmd", Integer.MIN_VALUE) != 0x02) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void setListener(int id, ObjectEventCallback callback) {
        // The id is ignored, and a later call replaces the single listener.
        this.callback = callback;
    }

    public Void receive(byte[] data, int offset, int limit) {
        // The base version ignores the bytes and returns null; decode forwards here.
        return null;
    }
}

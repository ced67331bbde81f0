/*
 * Collects stateless helpers used across the library. These cover rounding that treats NaN and
 * infinities as zero, hex formatting of byte ranges, Bundle copies that also duplicate the nested
 * lists and arrays of certain command codes, and a whitelist of command codes. Android wrappers
 * create audio tracks and recorders at their minimum buffer size, request and abandon audio focus,
 * check connectivity, open assets and save bitmaps. Many helpers return null or false instead of
 * throwing when an argument is null or an operation fails.
 */
package com.beldero.hear.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.beldero.hear.lib.hearingtest.ToneSettings;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaseUtil {

    public static final int[] bandFrequencies = { 64, 250, 1000, 4000, 12000 };

    /**
     * Rounds half up to newScale decimals through toBigDecimal, so 2.345 at scale 2 gives 2.35 and
     * NaN gives 0.0.
     */
    public static double roundDouble(double value, int newScale) {
        return toBigDecimal(value, newScale).doubleValue();
    }

    /**
     * Rounds half up, away from zero, so 2.5 gives 3 and -2.5 gives -3, while NaN and infinities
     * give 0.
     */
    public static int roundToInt(double value) {
        return toBigDecimal(value, 0).intValue();
    }

    /**
     * Turns a byte count into a hex-character count at two characters per byte, which is how
     * AuthUtil uses it for offsets.
     */
    public static int twice(int value) {
        return value * 2;
    }

    /**
     * Returns null for a null context or an empty name, and otherwise returns the app-private
     * preferences file of that name.
     */
    public static SharedPreferences getPrefs(Context ctx, String name) {
        if (ctx == null) return null;
        if (TextUtils.isEmpty(name)) return null;
        SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    public static AudioTrack createAudioTrack(int sampleRate, int channelConfig, int encoding) {
        // The buffer is the platform minimum for these parameters, with no extra headroom added.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);

        // Below API 21 the legacy stream-type constructor is used. From API 21 on, the attribute
        // and format builders express the same media and music routing.
        if (Build.VERSION.SDK_INT < 21) {
            return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);
        }

        AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        AudioFormat fmt = new AudioFormat.Builder().setEncoding(encoding).setChannelMask(channelConfig).setSampleRate(sampleRate)
                .build();
        // AUDIO_SESSION_ID_GENERATE gives the track a new session of its own, and in MODE_STREAM
        // the caller keeps writing PCM data into the track.
        return new AudioTrack(attr, fmt, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    /**
     * new Bundle(srcBundle) copies only the top-level mappings, so nested lists and arrays would
     * still be shared. Each branch below replaces them for one command code, and any other code
     * gets only the shallow copy.
     */
    public static Bundle deepCopyBundle(int cmd, Bundle srcBundle) {
        if (srcBundle == null) return null;
        Bundle dstBundle = new Bundle(srcBundle);

        if (cmd == -29) {
            ArrayList<Bundle> srcBundles = srcBundle.getParcelableArrayList("mode");
            // Returning early skips nothing, because only one command branch can match a given
            // cmd.
            if (srcBundles == null) return dstBundle;

            ArrayList<Bundle> dstBundles = new ArrayList<>();
            for (Bundle src : srcBundles) {
                // Null items are dropped rather than kept, so indices in the copy can shift
                // relative to the source. The same holds for the -1 and -30 lists.
                if (src == null) continue;
                // Each mode Bundle is copied one level deep, so values nested inside it are still
                // shared.
                Bundle dst = new Bundle(src);
                dstBundles.add(dst);
            }
            dstBundle.putParcelableArrayList("mode", dstBundles);
        }

        if (cmd == -26) {
            String[] keys = { "lowCutOnLevel", "lowCutOffLevel" };
            for (String key : keys) {
                int[] ints = srcBundle.getIntArray(key);
                if (ints == null) continue;
                // The low-cut arrays are cloned so that edits to the copy leave the source arrays
                // unchanged. A missing key simply stays absent.
                int[] newLevel = Arrays.copyOf(ints, ints.length);
                dstBundle.putIntArray(key, newLevel);
            }
        }

        if (cmd == -1) {
            ArrayList<ToneSettings> samples = srcBundle.getParcelableArrayList("data");
            if (samples == null) return dstBundle;
            ArrayList<ToneSettings> newSamples = new ArrayList<>();
            for (ToneSettings sample : samples) {
                if (sample == null) continue;
                ToneSettings dst = sample.copy();
                newSamples.add(dst);
            }
            dstBundle.putParcelableArrayList("data", newSamples);
        }

        if (cmd == -30) {
            String[] keys = { "eqLeft", "eqRight" };
            // The left and right equalizer lists are handled independently, so a missing list is
            // skipped without affecting the other.
            for (String key : keys) {
                ArrayList<ToneSettings> srcItems = srcBundle.getParcelableArrayList(key);
                if (srcItems == null) continue;

                ArrayList<ToneSettings> dstItems = new ArrayList<>();
                for (ToneSettings src : srcItems) {
                    if (src == null) continue;
                    ToneSettings dst = src.copy();
                    dstItems.add(dst);
                }
                dstBundle.putParcelableArrayList(key, dstItems);
            }
        }

        return dstBundle;
    }

    /**
     * The cast is unchecked: a value of the wrong type passes through here and fails with
     * ClassCastException where the caller uses it as a concrete type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T orDefault(Object value, T defaultValue) {
        if (value == null) return defaultValue;
        return (T) value;
    }

    /**
     * Each nibble selects its digit from the table, and masking after the shift discards sign
     * extension. So (byte) -1 gives "FF" and 0x0A gives "0A".
     */
    public static String byteToHex(byte b) {
        String s = "";
        s += String.valueOf("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
        s += String.valueOf("0123456789ABCDEF".charAt(b & 0x0f));
        return s;
    }

    /**
     * Empty input falls back to the default locale as language-country, and underscores become
     * hyphens, so "zh_CN" gives "zh-CN".
     */
    public static String normalizeLocale(String loc) {
        if (TextUtils.isEmpty(loc)) {
            Locale locale = Locale.getDefault();
            loc = locale.getLanguage() + "-" + locale.getCountry();
        }
        loc = loc.replace("_", "-");
        return loc;
    }

    /**
     * Decodes as US-ASCII, so bytes above 0x7F become the charset's replacement character. A range
     * outside the array throws.
     */
    public static String bytesToString(byte[] src, int fromIndex, int size) {
        return new String(src, fromIndex, size, StandardCharsets.US_ASCII);
    }

    public static String toHexRange(byte[] src, int fromIndex, int size) {
        return toHexString(src, fromIndex, size, null);
    }

    /**
     * Returns null for a null array, a negative start or size, or a range that runs past the end.
     * A size of 0 gives an empty string.
     */
    public static String toHexString(byte[] src, int fromIndex, int size, String separator) {
        if (src == null) return null;
        if (fromIndex < 0) return null;
        if (size < 0) return null;
        int toIndex = fromIndex + size;
        if (toIndex > src.length) return null;

        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(separator)) {
            for (int i = fromIndex; i < toIndex; i++) {
                byte b = src[i];
                sb.append(byteToHex(b));
            }
        } else {
            // Every byte is followed by the separator, and the trim() below drops the trailing one
            // when it is whitespace. So bytes 0x0A and 0xFF with " " give "0A FF".
            for (int i = fromIndex; i < toIndex; i++) {
                byte b = src[i];
                sb.append(byteToHex(b));
                sb.append(separator);
            }
        }

        return sb.toString().trim();
    }

    public static String toHexWithSeparator(byte[] src, String separator) {
        if (src == null) return null;
        return toHexString(src, 0, src.length, separator);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null context
     * or a missing ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) return false;

        ConnectivityManager cmgr = (ConnectivityManager) ctx
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmgr == null) return false;

        NetworkInfo info = cmgr.getActiveNetworkInfo();
        if (info == null) return false;
        if (!info.isConnected()) return false;

        return true;
    }

    /**
     * Compresses at quality 100 and returns the compress() result. An exception thrown while
     * opening the file or compressing is printed, and the method returns false.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, File dstFile) {
        if (bitmap == null) return false;
        if (dstFile == null) return false;

        boolean isSuccess = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstFile);
            isSuccess = bitmap.compress(compressFormat, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again in finally covers the path where compress or flush threw before
            // close() ran.
            closeQuietly(fos);
        }

        return isSuccess;
    }

    /**
     * Returns true only when the manager replies AUDIOFOCUS_REQUEST_GRANTED. A null manager or
     * listener returns false without calling the manager.
     */
    public static boolean abandonFocus(AudioManager manager, AudioManager.OnAudioFocusChangeListener callback) {
        if (manager == null) return false;
        if (callback == null) return false;

        int code = manager.abandonAudioFocus(callback);
        boolean isSuccess = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == code;
        Log.d("BaseUtil", "abandonAudioFocus: result=" + isSuccess);

        return isSuccess;
    }

    public static boolean requestFocus(AudioManager manager, AudioManager.OnAudioFocusChangeListener callback, int stream, int priority) {
        if (manager == null) return false;
        if (callback == null) return false;

        // stream is an AudioManager stream type and priority is the focus duration hint. Only a
        // GRANTED reply counts as success.
        int code = manager.requestAudioFocus(callback, stream, priority);
        boolean isSuccess = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == code;
        Log.d("BaseUtil", "requestAudioFocus: result=" + isSuccess);

        return isSuccess;
    }

    /**
     * Returns true only when close() completes; a null argument or an exception from close() gives
     * false.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable == null) return false;

        boolean isSuccess = false;
        try {
            closeable.close();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Copies in 512-byte chunks until read() returns -1, then flushes. Neither stream is closed,
     * so the caller keeps ownership of both. On IOException it returns false, possibly after part
     * of the data has already been written.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        if (in == null) return false;
        if (out == null) return false;

        byte[] buffer = new byte[512];
        int len;
        try {
            while (true) {
                len = in.read(buffer, 0, buffer.length);
                // A zero-length read is retried rather than treated as end of stream.
                if (len == 0) continue;
                if (len < 0) break;

                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * openFd works only for assets stored uncompressed. For other assets it throws, the
     * IOException is caught, and null is returned.
     */
    public static AssetFileDescriptor openAssetFd(Context ctx, String path) {
        if (ctx == null) return null;
        if (TextUtils.isEmpty(path)) return null;

        AssetFileDescriptor descriptor = null;
        try {
            descriptor = ctx.getAssets().openFd(path);
            FileDescriptor fd = descriptor.getFileDescriptor();
            // An invalid descriptor or an empty asset is closed and replaced by null, so a
            // returned descriptor is valid and at least one byte long.
            if (fd == null || !fd.valid() || descriptor.getLength() < 1L) {
                closeQuietly(descriptor);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return descriptor;
    }

    /**
     * Records from the microphone using the minimum buffer size for the given format. The caller
     * starts, stops and releases the recorder.
     */
    public static AudioRecord createAudioRecord(int sampleRate, int channelConfig, int encoding) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
    }

    private static BigDecimal toBigDecimal(double value, int newScale) {
        // BigDecimal cannot represent NaN or the infinities, so each is turned into 0 before the
        // conversion.
        double autoReplacedValue = Double.isNaN(value) ? 0D : value;
        autoReplacedValue = autoReplacedValue == Double.NEGATIVE_INFINITY ? 0D : autoReplacedValue;
        autoReplacedValue = autoReplacedValue == Double.POSITIVE_INFINITY ? 0D : autoReplacedValue;

        // The string form of a double is its shortest decimal, so 1.005 rounds to 1.01 at scale 2.
        // The exact binary value, which lies slightly below 1.005, would round to 1.00.
        return new BigDecimal("" + autoReplacedValue).setScale(newScale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Returns null for null, blank or malformed text, and trims surrounding whitespace before
     * parsing.
     */
    public static JSONArray parseJsonArray(String fileContent) {
        if (fileContent == null) return null;

        fileContent = fileContent.trim();
        if (TextUtils.isEmpty(fileContent)) return null;

        JSONArray array = null;
        try {
            array = new JSONArray(fileContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Accepts -1, -20 through -33, 1, 19 through 27 and 35 through 47. Any other code, such as 0,
     * 2 or 30, is rejected.
     */
    public static boolean isValidCommand(int cmd) {
        return cmd == -1
                || cmd == -20
                || cmd == -21
                || cmd == -22
                || cmd == -23
                || cmd == -24
                || cmd == -25
                || cmd == -26
                || cmd == -27
                || cmd == -28
                || cmd == -29
                || cmd == -30
                || cmd == -31
                || cmd == -32
                || cmd == -33

                || cmd == 1
                || cmd == 19
                || cmd == 20
                || cmd == 21
                || cmd == 22
                || cmd == 23
                || cmd == 24
                || cmd == 25
                || cmd == 26
                || cmd == 27

                || cmd == 35
                || cmd == 36
                || cmd == 37
                || cmd == 38
                || cmd == 39
                || cmd == 40
                || cmd == 41
                || cmd == 42
                || cmd == 43
                || cmd == 44
                || cmd == 45
                || cmd == 46
                || cmd == 47
                ;

    }

    /**
     * Returns null for empty or malformed text. A whitespace-only string trims to empty, fails to
     * parse and also gives null.
     */
    public static JSONObject parseJsonObject(String fileContent) {
        if (TextUtils.isEmpty(fileContent)) return null;

        JSONObject object = null;
        try {
            object = new JSONObject(fileContent.trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}

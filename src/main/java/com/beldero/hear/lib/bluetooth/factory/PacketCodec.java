/*
 * Turns HCI byte frames from the device into Bundles holding "cmd", "data" and "channel", and
 * builds vendor command packets to write back. parseBundles splits a buffer into frames and hands
 * each one to parseFrame, which checks the header and routes event frames to parseReport,
 * parseResponse or parseIndicate according to predicates on ogf. On the write side, buildCommand
 * and buildSetEq take five ToneSettings from the bundle, and splitBands moves low bands into a
 * separate LPF list. buildFilterPacket then runs the native PEQ or LPF library once per sample
 * rate, and the results are joined behind a newPacket header. The only mutable static field is
 * legacyBandwidthScale, which changes how bandwidth is derived in bandwidthKhz and buildSetEq.
 * Each native run follows the order setParam, setPeqPoint, exec, getFwParam, destroy.
 */
package com.beldero.hear.lib.bluetooth.factory;

import android.os.Bundle;

import com.airoha.lpflib.LpfJniWrapper;
import com.airoha.peqlib.PeqJniWrapper;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.ByteUtil;
import com.beldero.hear.lib.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * VM HCI 封包編解碼器。
 * <p>
 * 解析裝置回傳的 HCI 封包，並組裝寫入裝置的指令與 PEQ/LPF 濾波器參數封包。
 * 無狀態工具類，所有方法靜態。
 */
public final class PacketCodec {
    /** bandwidth 換算開關：true 為 freq/2，false 為 freq/h。 */
    public static boolean legacyBandwidthScale = true;

    // 頻率下限（Hz）：type < 2、type < 5、其他
    private static final double LPF_FREQ_MIN = 25.0;
    /**
     * Serves as the upper bound of the 25–100 Hz LPF band in splitBands and as the lowest allowed
     * cutoff for types 2 to 4 in cutoffFor.
     */
    private static final double LPF_FREQ_MAX_LOW = 100.0;
    /**
     * Used only as the lowest allowed cutoff for types 5 and above.
     */
    private static final double LPF_FREQ_MAX_HIGH = 110.0;

    /** Hz → kHz，非有限值視為 100 Hz。 */
    private static double hzToKhz(double hz) {
        // Example: 2000 Hz gives 2.0 kHz, while NaN or either infinity becomes 100 Hz and gives
        // 0.1 kHz, so the result is always finite.
        if (Double.isNaN(hz)) hz = 100;
        if (Double.isInfinite(hz)) hz = 100;
        return hz / 1000.0;
    }

    /** 回傳 v 本身，若 v 非有限值則回傳預設值 d。 */
    private static double finiteOr(double v, double d) {
        if (Double.isNaN(v)) v = d;
        if (Double.isInfinite(v)) v = d;
        return v;
    }

    /** 把 gain 夾在範圍內（half 為 ±6dB，否則 ±12dB）。 */
    private static double clampGain(double gain, boolean half) {
        // NaN or infinite gains become 0 dB before clamping. Examples: 15 dB with half gives 6.0,
        // and -20 dB without half gives -12.0.
        double src_gain = finiteOr(gain, 0.0);
        double min_gain = half?-6.0:-12.0;
        double max_gain = half?6.0:12.0;
        return Math.max(min_gain, Math.min(max_gain, src_gain));
    }

    /**
     * 頻率切點，單位為 kHz。
     * 頻率下限依 type 而定：
     *   type < 2：25 Hz
     *   type < 5：100 Hz
     *   其他：110 Hz
     * 上限為 22050 Hz；結果非有限值時回傳下限。
     */
    static double cutoffFor(int type, double hz) {
        double temp;
        // In buildSetEq the type is the band position, so bands 0 and 1 get a 25 Hz floor, bands 2
        // to 4 a 100 Hz floor, and higher positions 110 Hz.
        if (type < 2) {
            temp = LPF_FREQ_MIN;
        }
        else if (type < 5) {
            temp = LPF_FREQ_MAX_LOW;
        }
        else {
            temp = LPF_FREQ_MAX_HIGH;
        }
        // Example: type 3 and 50 Hz give max(100, 50) = 100 Hz, which is 0.1 kHz. A NaN hz passes
        // through min and max as NaN, so hzToKhz replaces it with 100 Hz for every type. Positive
        // infinity is capped at 22050 Hz, which is 22.05 kHz.
        double c = hzToKhz( // cutoff in kHz
                Math.max(
                        temp,
                        Math.min(22050.0, hz)));
        return finiteOr(c, temp);
    }

    /**
     * 依頻率切點取得允許範圍（{@link com.airoha.a.a.a.b.b_2#b} ~ {@link com.airoha.a.a.a.b.b_2#a}），
     * 並把 value 夾在此範圍內；非有限值回傳 0。
     */
    static double clampCutoffToRange(int type, double hz, double value) {
        // The bounds are computed from the clamped cutoff in kHz, not from the raw hz.
        double cutoff = cutoffFor(type, hz);
        double lower = com.airoha.a.a.a.b.b_2.b(cutoff);
        double upper = com.airoha.a.a.a.b.b_2.a(cutoff);
        // A NaN value stays NaN through min and max, so finiteOr turns it into 0.
        return finiteOr(Math.max(lower, Math.min(upper, value)), 0.0);
    }

    /**
     * getter: BandWidth（kHz）
     */
    private static double bandwidthKhz(ToneSettings tn) {
        double bw;
        // Index is the band frequency in Hz. Example: with legacy scaling, 1000 Hz gives 500,
        // which is 0.5 kHz.
        if (legacyBandwidthScale) {
            bw = tn.getIndex()/2.0;
        }
        else {
            // The volume works as a frequency-to-bandwidth ratio here. Example: 1000 Hz with a
            // volume of 2.0 gives 0.5 kHz.
            bw = tn.getIndex()/tn.getVolume();
        }
        return bw/1000.0; // to kHz
    }

    /**
     * 把單一封包 byte[] 解析成 Bundle。
     */
    public static Bundle parseBundle(byte[] packet) {
        // Returns null for a null array. Otherwise the whole array is treated as one frame and is
        // not split.
        if (packet == null)
            return null;
        // The frame is not split, so a buffer that holds several frames fails the exact length
        // check that parseFrame applies to type 4.
        return PacketCodec.parseFrame(packet, 0, packet.length);
    }

    /**
     * 把含多個 HCI 封包的 byte[] 逐一切開並解析，遇到無法辨識的封包即停止。
     *
     * @param packet 原始資料
     * @param offset 起始位置
     * @param length 長度
     * @return 解析出的 Bundle 清單；參數不合法時為 null
     */
    public static ArrayList<Bundle> parseBundles(byte[] packet, int offset, int length) {
        // Returns null when the input is invalid. It returns an empty list when the range holds no
        // frame that parses.
        if (packet == null)
            return null;

        // A frame header is the type byte at offset, one more byte, and the payload length byte at
        // offset + 2.
        int baseSize = 3; // 封包頭長度（含長度欄位）
        // A range shorter than one header can hold no frame. Example: offset 0 with length 2
        // returns null.
        if (offset+length < baseSize)
            return null;
        // Bounds are checked once up front. Each later frame is checked against the end of the
        // range.
        if (offset < 0 ||offset + length > packet.length)
            return null;

        ArrayList<Bundle> list = new ArrayList<>();

        byte type;
        int size;
        int end = offset + length;
        // One or two bytes left after a frame cannot hold a header, so they end the loop.
        while (offset + baseSize <= end) {
            type = packet[offset];
            // The length byte is read unsigned, so payload lengths from 0 to 255 are possible.
            size = ByteUtil.toUnsigned(packet[offset+2]);

            // A frame that cannot be recognized stops parsing for the rest of the range. Frames
            // that are already parsed are still returned.
            if (size < 2)
                break;

            if (type != 4 && type != 2 && type != (byte) 0x0A)
                break;

            // Type 0x0A consumes the rest of the range, so the loop ends after this frame.
            if (type == (byte) 0x0A) // Vendor Event NON-Fixed length
                size = end - offset;
            else {
                // The payload length becomes the whole frame length. Example: a length byte of 5
                // means an 8-byte frame.
                size += baseSize;
                if (offset + size > end) // drop broken packet
                    break;
                // parseFrame reads bytes 3 to 5 of a type 4 frame, so shorter frames end the scan
                // here.
                if (type == 4 && size < 6)
                    break;
            }

            // parseFrame returns null for frames it only logs or does not handle. Those frames are
            // skipped, and the scan does not stop.
            Bundle bundle = PacketCodec.parseFrame(packet, offset, size);
            if (bundle != null)
                list.add(bundle);

            // For type 0x0A the size covers the rest of the range, so this step reaches the end
            // and the loop exits.
            offset += size;
        }
        return list;
    }


    private static void logDebug(String message) {
        // Every debug line from this codec goes out under this one tag.
        Logger.log("Packet-152x", message);
    }

    /**
     * Split bands
     * 所有段（複本）加入 peq（可為 null）；前兩段中頻率在 25~100 Hz 的段，
     * 以夾過的增益另加入 lpf，並把該段在 peq 中的增益歸零。
     */
    private static void splitBands(ArrayList<ToneSettings> bands, ArrayList<ToneSettings> peq, ArrayList<ToneSettings> lpf) {
        // Only the first two bands can become LPF bands, and only when the frequency is 25–100 Hz
        // inclusive. Example: band 0 at 60 Hz with a gain of 9 dB is added to lpf with 6 dB and to
        // peq with 0 dB. A band at 60 Hz in position 2 stays in the PEQ unchanged.
        for (int band = 0; band < bands.size(); band++) {
            // Gains are set on the object returned by copy(), not on the elements of the caller's
            // list.
            ToneSettings tone = bands.get(band).copy();
            double freq = tone.getIndex();
            if (band < 2 && freq <= LPF_FREQ_MAX_LOW && freq >= LPF_FREQ_MIN) {
                // The LPF copy is taken before the gain is set to zero, so it keeps the original
                // gain clamped to ±6 dB. Swapping the two lines would send 0 dB to the LPF.
                lpf.add(tone.copy().setGain(clampGain(tone.getGain(), true))); // add
                tone.setGain(0.0); // gain
            }
            // buildSetEq passes a null peq when it wants only the LPF bands.
            if (peq != null) {
                peq.add(tone);
            }
        }
    }

    // ============ 對外 factory，呼叫端只拿 byte[] ============

    /** 查詢類指令，不帶資料。 */
    public static byte[] buildQuery(int cmd) {
        // With a null bundle, codes -2, -10, -8 and 14 still produce packets. Code 2 returns null
        // because extractBands rejects a null bundle, and code 6 returns null because it needs
        // "data".
        return buildCommand(cmd, null);
    }

    /**
     * 把裝置指令碼轉成最終寫入的 byte[]。bundle 僅 set 類指令需要；query 可傳 null。
     *
     * @param cmd 裝置指令碼
     * @param bundle set 類時帶的資料；query 傳 null
     * @return 最終要寫入裝置的 HCI 封包，或 null 若組不出合法封包
     */
    public static byte[] buildCommand(int cmd, Bundle bundle) {
        switch (cmd) {
            case 2: {
                return buildEqPacket(bundle);
            }
            case -2: {
                // Only a "data" of 2 selects 0x48. Any other value, a missing key or a null bundle
                // selects 0x44. The result is 01 00 FC 02 6C followed by that byte.
                boolean eq_status = bundle != null ? bundle.getInt("data", 0) == 2 : false;
                byte[] pkt = newPacket(6);
                pkt[4] = (byte) 0x6C;
                pkt[5] = eq_status? (byte) 0x48: (byte) 0x44;
                return pkt;
            }
            case 6: {
                if (bundle != null && bundle.containsKey("data")) {
                    int data = bundle.getInt("data");
                    // The value is clamped to 0–127 so that it fits one positive byte. Examples:
                    // 200 becomes 127 and -5 becomes 0.
                    data = Math.max(0, Math.min(127, data));
                    return com.airoha.a.a.a.a.a.a_2.a(com.airoha.a.a.a.a.a.a_2.s, new byte[] {(byte) data});
                }
                return null;
            }
            case -10: {
                // The default is 1 when "data" is missing, so only an explicit 2 selects d. A null
                // bundle or any other value selects c.
                boolean eq_max = bundle != null ? bundle.getInt("data", 1) == 2 : false;
                return eq_max?
                        com.airoha.a.a.a.a.a.a_2.d:
                        com.airoha.a.a.a.a.a.a_2.c;
            }
            case -8: {
                // A "data" of 2 sends 0xF0 with 0x44. Anything else, including a null bundle,
                // sends 0xF0 with 0x48.
                boolean eq_foot = bundle != null ? bundle.getInt("data", 0) == 2 : false;
                return eq_foot ?
                        com.airoha.a.a.a.a.a.a_2.a((byte) 0xF0, (byte) 0x44):
                        com.airoha.a.a.a.a.a.a_2.a((byte) 0xF0, (byte) 0x48);
            }
            case 14: {
                // The bytes are fixed and use the same header layout as newPacket: 01 00 FC,
                // length 2, then 176 and 0x48.
                return new byte[] { 0x01, 0x00, (byte) 0xFC, 0x02, ByteUtil.intToByte(176), (byte) 0x48 };
            }
        }
        return null;
    }

    // ============ 偵測核心（全部收束 static） ============

    public static Bundle parseFrame(byte[] packet, int offset, int length) {
        if (packet == null)
            return null;

        if (packet.length < 1)
            return null;

        logDebug("translate: bytes=" + BaseUtil.toHexString(packet, offset, length, " "));

        byte h_type = packet[offset];//headType
        logDebug("translate: header type=" + h_type);
        // Only type 0x0A frames of exactly 9 bytes yield a result. That result is command -15 with
        // the remaining 8 bytes as a hex string. Type 0x0A frames of other lengths fall through to
        // null.
        if (h_type == (byte) 0x0A && length == 9) {
            // 去掉類型位元組後，其餘內容以字串帶出
            Bundle bundle = bundleWithCmd(-15);
            bundle.putString("data", BaseUtil.toHexRange(packet, offset + 1, length - 1));
            return bundle;
        }
        else if (h_type == 4) {
            // This checks the length of the whole array, not the length of the frame at offset.
            if (packet.length < 6)
                return null;

            int size = ByteUtil.toUnsigned(packet[offset + 2]);
            // The length byte must match the frame exactly. Example: a length byte of 5 needs a
            // frame of exactly 8 bytes.
            if (3/*header*/ + size != length)
                return null;

            byte ocf = packet[offset + 3];
            // Frames with 0xE8 followed by 0x4A are dropped before any other check.
            if (ocf == (byte) 0xE8 && packet[offset + 4] == 0x4A)
                return null;

            byte ogf = packet[offset + 4];
            // Frames whose byte 3 is 0x11 or 0x10 are dropped and never reach the routing below.
            if (ocf == 0x11
             || ocf == 0x10)
                return null;

            // Frames with a 5-byte payload are only logged, and this branch always returns null.
            if (size == 5)
            {
                if (length==8) {
                    byte kc1 = packet[offset + 5];
                    byte kc2 = packet[offset + 6];
                    logDebug("translate: keyCode kc1=" + kc1 + " kc2=" + kc2 + " status=" + packet[offset + 7]);
                    if (kc1 == com.airoha.a.a.a.a.a.b_2.b[0]
                     && kc2 == com.airoha.a.a.a.a.a.b_2.b[1])
                        logDebug("translate: role-switch");
                    if (kc1 == com.airoha.a.a.a.a.a.b_2.a[0]
                     && kc2 == com.airoha.a.a.a.a.a.b_2.a[1])
                        logDebug("translate: audio-transparency");
                }
                return null;
            }

            // The predicates are tested in this order, and the first one that matches decides the
            // parser. An ogf that none of them accepts gives null.
            if (com.airoha.a.a.a.a.a.c.a(ogf))
                return parseReport(packet, offset, length);
            if (com.airoha.a.a.a.a.a.c.c(ogf))
                return parseResponse(packet, offset, length);
            if (com.airoha.a.a.a.a.a.c.b(ogf))
                return parseIndicate(packet, offset, length);
        }
        else if (h_type == 2) {
            // 檢查結果目前不處理
            com.airoha.a.a.a.c.a.a_2.a(packet);
        }
        return null;
    }

    // 從 Bundle 抽出 5 段 ToneSettings；非 5 段回 null
    private static ArrayList<ToneSettings>  extractBands(Bundle bundle) {
        // The bundle must hold exactly five entries under "data", and none of them may be null. A
        // list of five that contains a null returns null.
        if (bundle == null || !bundle.containsKey("data"))
            return null;
        ArrayList<ToneSettings> given = bundle.getParcelableArrayList("data");
        if (given == null || given.size() != 5)
            return null;
        ArrayList<ToneSettings> bands = new ArrayList<>();
        for (ToneSettings band : given) {
            if (band != null)
                bands.add(band);
        }
        if (bands.size() != 5)
            return null;
        return bands;
    }

    /**
     * 把 5 段 EQ 座標 Bundle 轉成最終裝置用的封包（PEQ 參數，若有低頻段再附 LPF 參數）。
     */
    public static byte[] buildEqPacket(Bundle bundle) {
        // Returns null unless the bundle holds exactly five non-null bands.
        ArrayList<ToneSettings> bands = extractBands(bundle);
        if (bands == null)
            return null;

        ArrayList<ToneSettings> lpf = new ArrayList<>();

        ArrayList<ToneSettings> peq = new ArrayList<>();
        // peq is not null here, so it receives all five bands. The bands chosen for LPF have a
        // gain of 0 in it.
        PacketCodec.splitBands(bands, peq, lpf); // to peq & lpf

        if (peq.isEmpty())
            return null;

        ArrayList<byte[]> args = new ArrayList<>();

        // Only the 44.1 kHz PEQ set is built here, and only with the PEQ routine (id 3).
        for (double fs : presetFrequencies(true, true))
            args.add(buildFilterPacket(3, fs, peq)); // 44.1 only

        if (args.isEmpty())
            return null;

        // 0x11: 僅 PEQ；0x19: PEQ + LPF
        int flag = 0x11;
        // The LPF block is added only when band 0 or band 1 lies in 25–100 Hz, which also switches
        // the flag to 0x19.
        if (!lpf.isEmpty()) {
            flag = 0x19;
            // Only the 5.5125 kHz LPF set is built, with the LPF routine (id 2).
            for (double fs : presetFrequencies(false, true))
                args.add(buildFilterPacket(2, fs, lpf)); // 5.5125 only
        }

        int size = 0;
        // If any native computation failed, the whole packet is dropped and not sent partly
        // filled.
        for (byte[] arg : args) {
            if (arg == null) return null;
            size += arg.length;
        }

        // A "channel" of 2 selects 0x44. Any other value selects 0x48.
        byte opcode = bundle.getInt("channel", 0) == 2 ? (byte) 0x44 : (byte) 0x48;
        int offset = 7;
        // Layout: 01 00 FC, length, BB, opcode, flag, the PEQ parameters, then the LPF parameters
        // if there are any. Byte 3 is set by newPacket to the total size minus 4.
        byte[] packet = newPacket(size + offset);
        packet[4] = (byte) 0xBB;
        packet[5] = opcode;
        packet[6] = (byte) flag;
        for (byte[] arg : args) {
            System.arraycopy(arg, 0, packet, offset, arg.length);
            offset += arg.length;
        }
        return packet;
    }

    // filter frequency
    /**
     * 取樣頻率（kHz）：{@code peq} 為 PEQ（32/44.1/48）或 LPF（4/5.5125/6），
     * {@code low_only} 時只取中間一項。
     */
    private static double[] presetFrequencies(boolean peq, boolean low_only) {
        // The returned values must equal the literals that buildFilterPacket compares with !=.
        // Changing a rate here without changing it there makes that call return null.
        if (peq) { // Vendor PEQ params
            if (low_only) {
                return new double[] { 44.1};
            }
            else {
                return new double[] { 32.0, 44.1, 48.0};
            }
        }
        else { // Vendor filter params
            if (low_only) {
                return new double[] { 5.5125};
            }
            else {
                return new double[] { 4.0, 5.5125, 6.0};
            }
        }
    }

    /**
     * dev_int 1 sends the raw band values, 2 sends LPF parameters at three rates, and 3 sends PEQ
     * parameters at three rates. Any other value, or a bundle without five bands, returns null.
     */
    public static byte[] buildSetEq(int dev_int, Bundle bundle) {
        ArrayList<ToneSettings> bands = extractBands(bundle);
        if (bands == null)
            return null;

        byte[] EPC = {0x48, 0x44};
        // A "channel" of 2 selects 0x44, otherwise 0x48, the same choice as in buildEqPacket.
        byte opcode = EPC[bundle.getInt("channel", 0) == 2 ? 1 : 0];

        int offset = 7;

        if (dev_int == 1) {
            int count = bands.size();
            if (5 != count)
                return null;

            // The result is sized at 4 bytes per value: 3 arrays × 5 values × 4 bytes + 6 header
            // bytes = 66.
            int buffers = 4 * count;
            float[] freqs = new float[count];        // kHz: 頻率切點
            float[] caps = new float[count];         // 夾在允許範圍內的增益
            float[] bws = new float[count];          // bandwidth
            int p = 0;
            for (ToneSettings band: bands) {
                // The band position p is passed as the type, so it picks the frequency floor.
                // Example: 60 Hz in position 3 is raised to 100 Hz and becomes 0.1 kHz.
                freqs[p] = (float) cutoffFor(p, band.getIndex());
                // The gain is clamped to a range that depends on the cutoff, not to the ±12 dB
                // range that clampGain uses.
                caps[p] = (float) clampCutoffToRange(p, band.getIndex(), band.getGain());
                // Bandwidth is in kHz, rounded to two decimals. A 1.0 kHz cutoff with
                // legacyBandwidthScale gives 0.5.
                bws[p] = (float) BaseUtil.roundDouble(
                        legacyBandwidthScale? freqs[p]/2.0F:
                                freqs[p] / band.getVolume(), 2);
                // p also indexes the three arrays, so each array holds the bands in list order.
                p++;
            }
            ArrayList<byte[]> packets = new ArrayList<>();
            // Frequency, then bandwidth, then gain is the same order in which parseIndicate reads
            // 0x6C frames, with each block 20 bytes apart.
            packets.add(com.airoha.a.a.a.b.a_2.a(freqs));
            packets.add(com.airoha.a.a.a.b.a_2.a(bws));
            packets.add(com.airoha.a.a.a.b.a_2.a(caps));
            // Layout: 01 00 FC, length, 0x6D, opcode, then the three blocks. This packet has no
            // flag byte.
            byte[] result = newPacket(buffers * packets.size() + 6);
            result[4] = (byte) 0x6D;
            result[5] = opcode;

            int index = 6;
            for (byte[] packet : packets) {
                System.arraycopy(packet, 0, result, index, packet.length);
                index += packet.length;
            }
            return result;
        }
        else if (dev_int == 2) { // lpf
            ArrayList<ToneSettings> lpf = new ArrayList<>();
            // Only the LPF list is filled. It holds zero, one or two bands, depending on whether
            // band 0 and band 1 lie in 25–100 Hz.
            splitBands(bands, null, lpf); // to lpf

            // When neither of the first two bands is between 25 and 100 Hz, there is nothing to
            // send, and the result is null.
            if (lpf.isEmpty())
                return null;

            ArrayList<byte[]> lpfs = new ArrayList<>();
            // All three LPF rates (4, 5.5125 and 6 kHz) are computed, and one block is produced
            // for each rate.
            double[] fs = presetFrequencies(false/*peq*/, false/*low_only*/);
            for (double f : fs) {
                byte[] arg = buildFilterPacket(dev_int, f, lpf);
                lpfs.add(arg);
            }

            if (lpfs.isEmpty())
                return null;

            int size = 0;
            for (byte[] packet : lpfs) {
                if (packet == null)
                    return null;
                size += packet.length;
            }

            byte[] packet = newPacket(size + offset);
            packet[4] = (byte) 0xBB;
            packet[5] = opcode;
            // Flag 0x08 marks a packet with LPF blocks only, while buildEqPacket uses 0x11 or
            // 0x19.
            packet[6] = (byte) 0x08;

            int index = 7;
            for (byte[] arg : lpfs) {
                System.arraycopy(arg, 0, packet, index, arg.length);
                index += arg.length;
            }
            return packet;
        }
        else if (dev_int == 3) { // peq
            ArrayList<ToneSettings> peq = new ArrayList<>();
            // The LPF list is thrown away, but bands 0 and 1 that lie in 25–100 Hz still go into
            // the PEQ with a gain of 0.
            splitBands(bands, peq, new ArrayList<ToneSettings>());

            if (peq.isEmpty())
                return null;

            ArrayList<byte[]> peqs = new ArrayList<>();
            double[] fs = presetFrequencies(true/*peq*/, false/*low_only*/);
            for (double f : fs) {
                byte[] arg = buildFilterPacket(dev_int, f, peq);
                peqs.add(arg);
            }

            if (peqs.isEmpty())
                return null;

            int size = 0;
            for (byte[] packet : peqs) {
                if (packet == null)
                    return null;
                size += packet.length;
            }

            byte[] packet = newPacket(size + offset);
            packet[4] = (byte) 0xBB;
            packet[5] = opcode;
            // Flag 0x01 marks a packet with PEQ blocks for all three rates.
            packet[6] = (byte) 0x01;

            int index = 7;
            for (byte[] arg : peqs) {
                System.arraycopy(arg, 0, packet, index, arg.length);
                index += arg.length;
            }
            return packet;
        }

        return null;
    }

    /**
     * Filter calibrated parameters
     *   以 Airoha 的 PEQ（dev_int 3）或 LPF（dev_int 2）函式庫計算韌體參數並轉成 byte[]。
     */
    private static byte[] buildFilterPacket(int dev_int, double fs, ArrayList<ToneSettings> bands) {
        // Returns null for a null list, a rate below 1, a rate not in the set for the routine, or
        // a band count the routine does not accept.
        if (null == bands)
            return null;
        if (fs < 1)
            return null; // invalid

        byte[] packet = null;

        logDebug("calcParams: id=" + dev_int);
        if (dev_int == 3) { // Filter for PEQ
            // The rate is compared exactly, so only the literals from presetFrequencies pass. A
            // computed value such as 44.099 fails.
            if (fs != 32 && fs != 44.1 && fs != 48)
                return null;

            // The PEQ routine needs exactly five points, which buildEqPacket and buildSetEq pass.
            if (5 != bands.size()) // MUST EXACT MATCH
                return null;
            int count = bands.size();

            double[] fcs = new double[count];
            double[] gain = new double[count];
            double[] bandwidth = new double[count]; // kHz

            for (int b = 0; b < count; b++) {
                ToneSettings band = bands.get(b);
                // Frequencies and bandwidths go to the library in kHz, and gains in dB within ±12.
                bandwidth[b] = bandwidthKhz(band); // kHz
                fcs[b] = hzToKhz(band.getIndex()); // kHz
                gain[b] = clampGain(band.getGain(), false); // dB
            }

            logDebug("calcParams: peqJniWrapper calc params start");
            // The first run uses an overall gain of 1.0. The other arguments are passed unchanged
            // on both runs.
            PeqJniWrapper.setParam(dev_int, fs, 0, 1, 0, 0, 1.0);
            for (int i = 0; i < count; i++)
                PeqJniWrapper.setPeqPoint(dev_int, i, fcs[i], gain[i], bandwidth[i]);

            // A result of -1 is only logged. The code still reads the gain check and the firmware
            // parameters afterwards.
            int res = PeqJniWrapper.exec(dev_int); // computing with native libraries
            logDebug("calcParams: peqJniWrapper.exec(id)=" + res + " #first");
            if (res == -1) {
                logDebug("calcParams: calc peq fails > 50 !");
            }

            // 函式庫建議的整體增益，非 0 時以此重新計算
            double Gscal = PeqJniWrapper.getFgainCheckGscalValue(dev_int);
            // A nonzero value from the library makes the code set all parameters and points again
            // with that gain and run once more. A value of 0 keeps the result of the first run.
            if (Gscal != 0) {
                PeqJniWrapper.setParam(dev_int, fs, 0, 1, 0, 0, Gscal);
                for (int i = 0; i < count; i++)
                    PeqJniWrapper.setPeqPoint(dev_int, i, fcs[i], gain[i], bandwidth[i]);
                logDebug("calcParams: peqJniWrapper.exec(id)=" + PeqJniWrapper.exec(dev_int) + " #last");
            }

            // destroy is called on both the failure path and the success path, so the native state
            // for this id is released before the method returns.
            double[] resfs = PeqJniWrapper.getFwParam(dev_int);
            if (null == resfs) {
                logDebug("calcParams: peqJniWrapper calc params fail");
                PeqJniWrapper.destroy(dev_int);

                logDebug("calcParams: peqJniWrapper calc params stop");
                return null;
            }

            logDebug("calcParams: peqJniWrapper src.length=" + resfs.length);

            // 韌體只取前 37 個參數
            double[] filter = new double[37];
            // The library must return at least 37 values, or arraycopy throws.
            System.arraycopy(resfs, 0, filter, 0, filter.length);

            // free memory
            PeqJniWrapper.destroy(dev_int);

            logDebug("calcParams: peqJniWrapper calc params stop");
            // 最後一個參數乘上 10^(-0.6)
            double pow = Math.pow(10.0, -0.6);
            filter[filter.length - 1] *= pow;
            packet = com.airoha.a.a.a.b.a_2.a(filter);
            logDebug("calcParams: pl.length=" + packet.length);
        }
        else if (dev_int == 2) { // Low-pass filter
            // The LPF accepts only the rates 4, 5.5125 and 6 kHz, compared exactly.
            if (fs != 4.0 && fs != 5.5125 && fs != 6.0)
                return null;

            // One or two points are accepted, which matches the most that splitBands can produce
            // from the first two bands.
            if (2 < bands.size() || bands.size() < 1)
                return null;
            int count = bands.size();

            double[] fcs = new double[count];
            double[] gain = new double[count];
            double[] bandwidth = new double[count]; // kHz

            for (int b = 0; b < count; b++) {
                ToneSettings band = bands.get(b);
                bandwidth[b] = bandwidthKhz(band); // kHz
                fcs[b] = hzToKhz(band.getIndex()); // kHz
                // LPF gains are clamped to ±6 dB, the same range that splitBands already applied.
                gain[b] = clampGain(band.getGain(), true); // dB
            }

            logDebug("calcParams: lpfJniWrapper calc params start");
            // Unlike the PEQ call, setParam here also takes the number of points.
            LpfJniWrapper.setParam(dev_int, fs, 0, 1, 0, 0, 1.0, count);
            for (int i = 0; i < count; i++)
                LpfJniWrapper.setPeqPoint(dev_int, i, fcs[i], gain[i], bandwidth[i]);

            int res = LpfJniWrapper.exec(dev_int); // computing with native libraries
            logDebug("calcParams: lpfJniWrapper.exec(id)=" + res + " #first");
            if (res == -1) {
                logDebug("calcParams: calc lpf fails > 50 !");
            }

            // 函式庫建議的整體增益，非 0 時以此重新計算
            double Gscal = LpfJniWrapper.getFgainCheckGscalValue(dev_int);
            // As with the PEQ, a nonzero overall gain makes the code set all parameters and points
            // again and run once more.
            if (Gscal != 0) {
                LpfJniWrapper.setParam(dev_int, fs, 0, 1, 0, 0, Gscal, count);
                for (int i = 0; i < count; i++)
                    LpfJniWrapper.setPeqPoint(dev_int, i, fcs[i], gain[i], bandwidth[i]);
                res = LpfJniWrapper.exec(dev_int);
                logDebug("calcParams: lpfJniWrapper.exec(id)=" + res + " #last");
            }

            // The native state is released on this failure path as well as after a successful
            // copy.
            double[] resp = LpfJniWrapper.getFwParam(dev_int);
            if (resp == null) {
                logDebug("calcParams: lpfJniWrapper calc params fail");
                LpfJniWrapper.destroy(dev_int);
                logDebug("calcParams: lpfJniWrapper calc params stop");
                return null;
            }
            logDebug("calcParams: lpfJniWrapper src.length=" + resp.length);

            // 韌體只取前 15 個參數
            double[] dst = new double[15];
            // The library must return at least 15 values, or arraycopy throws.
            System.arraycopy(resp, 0, dst, 0, dst.length);

            // free memory
            LpfJniWrapper.destroy(dev_int);

            logDebug("calcParams: lpfJniWrapper calc params stop");
            packet = com.airoha.a.a.a.b.a_2.a(dst);
            logDebug("calcParams: pl.length=" + packet.length);
        } // end if peq or filter

        return packet;
    }

    /**
     * Every Bundle that this codec returns carries its kind under "cmd".
     */
    private static Bundle bundleWithCmd(int cmd) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        return bundle;
    }

    /**
     * 回應封包：僅記錄內容，不產生 Bundle。
     */
    private static Bundle parseResponse(byte[] packet, int offset, int length) {
        // Checks the bounds and length, then only logs bytes 3 to 5. It returns null on every
        // path, so response frames never reach the output list.
        if (packet == null)
            return null;

        if (packet.length < 6)
            return null;

        if (offset + length > packet.length)
            return null;

        if (length < 6)
           return null;

        byte ocf = packet[offset + 3];
        byte ogf = packet[offset + 4];
        byte rsp  = packet[offset + 5];
        logDebug("parseResp: ocf=" + ocf + " ogf=" + ogf + " resp=" + rsp);
        return null;
    }


    /**
     * Fills in the fixed header 01 00 FC and the length. The caller writes the bytes from index 4
     * onwards.
     */
    private static byte[] newPacket(int size) {
        byte[] packet = new byte[size];
        packet[0] = 0x01;
        packet[1] = 0x00;
        packet[2] = (byte) 0xFC; // Vendor Specific Group Field
        // The length excludes the 4 header bytes. Example: newPacket(6) stores 2.
        packet[3] = (byte) (packet.length - 4); // Length = N bytes
        return packet;
    }

    /**
     * 裝置 → APP 報告：狀態旗標或音量（含左右耳 channel）。
     */
    private static Bundle parseReport(byte[] packet, int offset, int length) {
        if (packet == null)
            return null;

        if (packet.length < 6)
            return null;

        if (offset + length > packet.length)
            return null;

        if (length < 6)
            return null;

        byte ocf = packet[offset + 3];
        byte ogf = packet[offset + 4];
        logDebug("parseReport: ocf=" + ocf + " ogf=" + ogf);

        // The offset is moved to the first payload byte, after the 3 header bytes, ocf and ogf.
        offset = offset + 5;
        // ocf 0xED gives command -14, with data set to true only when the payload byte is exactly
        // 1.
        if (ocf == (byte) 0xED) {
            // This bound is checked against the end of the array, not the end of the frame.
            if (offset + 1 > packet.length)
                return null;

            Bundle foot = bundleWithCmd(-14);
            byte state = packet[offset];
            foot.putBoolean("data", state == 1);
            return foot;
        }
        else if (ocf == (byte) 0xE0) {
            if (offset + 1 > packet.length)
                return null;

            // Integer.MIN_VALUE marks an ogf that belongs to neither side. 0x46 maps to channel 2
            // and 0x4A to channel 0.
            int channel = Integer.MIN_VALUE;
            if (ogf == 0x46) channel = 2;
            else if (ogf == 0x4A) channel = 0;

            Bundle gain = bundleWithCmd(-10);
            gain.putInt("channel", channel);
            // The byte is signed, so payload bytes from 0x80 to 0xFF are negative and clamp to 0.
            // Examples: 0x64 gives 100, and 0xC8 (-56) gives 0.
            int gainData = packet[offset];
            gainData = Math.max(0, Math.min(100, gainData));
            gain.putInt("data", gainData);
            return gain;
        }
        return null;
    }

    /**
     * 裝置 → APP 通知：音量、韌體版本、5 段 EQ 座標。
     */
    private static Bundle parseIndicate(byte[] packet, int offset, int length) {
        if (packet == null)
            return null;

        if (packet.length < 6)
            return null;

        if (offset + length > packet.length)
            return null;

        if (length < 6)
            return null;

        // The payload length includes ocf and ogf, so the checks below subtract 2 to get the data
        // length.
        int size = ByteUtil.toUnsigned(packet[offset + 2]);
        if (size < 2) return null;

        byte ocf = packet[offset + 3];
        byte ogf = packet[offset + 4];
        logDebug("parseIndicate: ocf=" + ocf + " ogf=" + ogf);
        offset = offset + 5;
        // ogf 0x47 maps to channel 2, 0x4B to channel 0, and anything else to Integer.MIN_VALUE.
        // The value is clamped to 0–100 as in parseReport.
        if (ocf == (byte) 0xF9) {
            if (offset + 1 > packet.length)
                return null;

            int channel = Integer.MIN_VALUE;
            if (ogf == 0x47) channel = 2;
            else if (ogf == 0x4B) channel = 0;

            Bundle gain = bundleWithCmd(-10);
            gain.putInt("channel", channel);
            int gainData = packet[offset];
            gainData = Math.max(0, Math.min(100, gainData));
            gain.putInt("data", gainData);
            return gain;
        }
        else if (ocf == (byte) 0xB8) {
            // This branch always reports channel 2, whatever the ogf.
            if (offset + 1 > packet.length)
                return null;

            int channel = 2;
            Bundle gain = bundleWithCmd(-10);
            gain.putInt("channel", channel);
            int gainData = packet[offset];
            gainData = Math.max(0, Math.min(100, gainData));
            gain.putInt("data", gainData);
            return gain;
        }
        else if (ocf == (byte) 0xF0) {// Firmware Version
            // Version, release, build and feature take six payload bytes. The first two are read
            // unsigned, and the last two are combined from byte pairs.
            if (offset + 6 > packet.length)
                return null;

            // Each of these fields is joined with dots into one string under "data".
            int version = ByteUtil.toUnsigned(packet[offset]);
            int release = ByteUtil.toUnsigned(packet[offset + 1]);
            int build = ByteUtil.combineBytes(packet[offset + 2], packet[offset + 3]);
            int feature = ByteUtil.combineBytes(packet[offset + 4], packet[offset + 5]);

            int channel = Integer.MIN_VALUE;
            if (ogf == 0x4B) channel = 0;
            if (ogf == 0x47) channel = 2;

            // The version string is formatted with the default locale.
            String fwVer = String.format(Locale.getDefault(), "%d.%d.%d.%d", version, release, build, feature);
            logDebug("parseIndicate: fwVer=" + fwVer + " channel=" + channel);
            Bundle ver = bundleWithCmd(-8);
            ver.putString("data", fwVer);
            ver.putInt("channel", channel);
            return ver;
        }
        else if (ocf == 0x6C) {
            // The EQ payload needs 60 data bytes, which is 5 bands × 3 values × 4 bytes. Both the
            // array and the length byte (at least 62) must cover them.
            if (offset + 60 > packet.length)
                return null;
            if (size - 2 < 60)
                return null;

            // The list always has five entries, the count that extractBands accepts, so the Bundle
            // can be passed back to buildEqPacket.
            ArrayList<ToneSettings> bands = new ArrayList<>();
            // One 4-byte buffer is reused for every field of every band.
            byte[] field = new byte[4];
            for (int i = 0; i < 5; i++) {
                // 每段頻率、頻寬、增益各 4 bytes，三組依序相隔 20 bytes
                System.arraycopy(packet, offset, field, 0, field.length);
                // Frequency and bandwidth arrive in kHz and are scaled to Hz, while gain stays in
                // dB. (int) truncates the frequency: 0.2505 kHz gives 250.5 Hz and index 250.
                float frq = (float) (1000.0 * com.airoha.a.a.a.b.a_2.a(field));
                System.arraycopy(packet, offset + 20, field, 0, field.length);
                float bw = (float) (1000.0 * com.airoha.a.a.a.b.a_2.a(field));
                System.arraycopy(packet, offset + 40, field, 0, field.length);
                float gain = com.airoha.a.a.a.b.a_2.a(field);

                // Volume holds the frequency-to-bandwidth ratio, and bandwidthKhz divides by it
                // again when legacyBandwidthScale is false. Example: 1.0 kHz and 0.5 kHz are stored
                // as index 1000 and volume 2.0. A zero bandwidth gives an infinite volume.
                bands.add(ToneSettingsImpl.create().setIndex((int) frq).setVolume(frq / bw).setGain(gain));
                // Moving by 4 bytes makes band i read from payload bytes 4i, 20 + 4i and 40 + 4i.
                offset += 4;
            }

            // The same ogf-to-channel mapping as for volume and version: 0x47 gives 2, 0x4B gives
            // 0, and anything else gives Integer.MIN_VALUE.
            int channel = Integer.MIN_VALUE;
            if (ogf == 0x47) channel = 2;
            else if (ogf == 0x4B) channel = 0;

            // Command -2 carries the five parsed bands under "data" and the side under "channel".
            Bundle eqs = bundleWithCmd(-2);
            eqs.putParcelableArrayList("data", bands);
            eqs.putInt("channel", channel);
            return eqs;
        }
        return null;
    }
}

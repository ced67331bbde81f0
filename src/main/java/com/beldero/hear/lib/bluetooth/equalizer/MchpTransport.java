/*
 * Bluetooth transport for vendor code 2 that sends commands through two handlers and decodes what
 * the device sends back. Incoming bytes pass through onReceive, which first reports a hex copy and
 * then handles wake bytes, a bare license reply or a run of segments that start with 0xAA;
 * segments with event 15105 go to the ProtocolCodec and all others to the EqualizerPacketHandler.
 * put splits outgoing commands between the same two handlers by command code. Reports reach the
 * listener as event -36 in a Bundle tagged with btVendor, and after reset() they are dropped and
 * both handlers are gone.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.bluetooth.BlockStream;
import com.beldero.hear.lib.bluetooth.BtTransport;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.util.AuthUtil;
import com.beldero.hear.lib.util.BaseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MchpTransport extends BtTransport {
    private boolean recycled;
    /**
     * Set when an MMI acknowledgement arrives while a -7 request is pending, so license bytes may
     * follow; cleared when they are handled or when the -7 request times out.
     */
    private boolean awaitingLicense;

    private ProtocolCodec filterHandler;
    private EqualizerPacketHandler controlHandler;

    private void sendBundle(Bundle data) {
        if (recycled) {
            return;
        }

        if (null != data) {
            data.putInt("btVendor", this.btVendor);
        }

        this.notifyListener(-36, data);
    }

    /**
     * Sends command -8 and joins up to two reads; only a reply starting with 0xAA (byte -86) and
     * then 0 returns 2, while missing streams, a null command, no data or any other reply return
     * Integer.MIN_VALUE.
     */
    private int readHandshake() {
        byte[] packet;
        if ((null == this.input) || (null == this.output)) {
            return Integer.MIN_VALUE;
        }

        packet = EqualizerPacketHandler.buildCommand(-8);
        if (packet == null) {
            return Integer.MIN_VALUE;
        }

        BlockStream blockIO = new BlockStream(this.input, this.output);
        blockIO.write(packet);
        blockIO.sleep(100);

        ArrayList<byte[]> dataPackets = new ArrayList<>();
        int total_len = 0;

        for (int i = 0; i < 2; i++) {
            if ((packet = blockIO.read(300)) != null) {
                dataPackets.add(packet);
                total_len += packet.length;
            }
        }

        blockIO.reset();

        if (total_len < 1) {
            return Integer.MIN_VALUE;
        }

        packet = new byte[total_len];
        int pos = 0;

        for (byte[] dataPacket : dataPackets) {
            System.arraycopy(dataPacket, 0, packet, pos, dataPacket.length);
            pos += dataPacket.length;
        }

        return packet.length > 1 &&
                packet[0] == -86 &&
                packet[1] == 0 ?

                2 : Integer.MIN_VALUE;
    }

    private void sendWake(String wake) {
        this.log("onWake");

        Bundle data = new Bundle();
        if (!TextUtils.isEmpty(wake)) {
            data.putString("license", wake);
        }
        data.putInt("cmd", -15);
        this.sendBundle(data);
    }

    /**
     * Each segment is a 0xAA start byte, a big-endian length word and a command word, and spans
     * length + 4 bytes, so an acknowledgement with length 3 takes 7 bytes.
     */
    private Void parsePackets(byte[] packet, int offset, int len) {
        if (len < 2) return null;

        if (170 != ByteUtils.maskByte(packet[offset], 255)) {
            return null;
        }

        try {
            int packet_count;

            // Determine packet count
            if ((1 + ByteUtils.readWord(packet, offset + 1)) + 3 == len) {
                packet_count = 1;
            } else {

                packet_count = 0;
                int packet_len;

                for (int i = 0; i != len && !this.recycled && i <= len; packet_count++) {
                    packet_len = ByteUtils.readWord(packet, offset + i + 1) + 3 + 1;
                    i += packet_len;
                }

                this.log("receive: More than one ACK, number of ACK: " + packet_count);
            }

            if (this.recycled) {
                log("receive: _recycled=true");
                return null;
            }

            if (packet_count < 1) {
                log("receive: packet_count<1");
                return null;
            }

            // Process packets
            byte status;
            boolean processed;
            int segment_offset = offset;
            int segment_cmd;
            int segment_len;
            int segment_full_len;

            for (int cur_packet = 0; cur_packet < packet_count; cur_packet++) {

                segment_len = ByteUtils.readWord(packet, segment_offset + 1);
                segment_cmd = ByteUtils.readWordBigEndian(packet, segment_offset + 3);

                this.log("receive: packet[" + cur_packet + "] event=" + segment_cmd + ", len1=" + segment_len);
                segment_full_len = 1 + 3 + segment_len;

                // MMI acknowledgement, possibly followed by license data
                if (segment_cmd == 2) {
                    status = packet[segment_offset + 5];
                    this.log("receive: ACK-EVENT(MMI) status=" + status);

                    awaitingLicense = segment_len == 3 && status == 0 &&
                            controlHandler.isPending(-7);

                    if (awaitingLicense) {
                        log("receive: get license ack event");
                        // License bytes would follow this segment, so everything from its end to
                        // the end of the received range is offered to handleLicense.
                        processed = handleLicense(packet, segment_offset + segment_full_len, offset + len - segment_offset - segment_full_len);

                        if (processed) {
                            continue;
                        }
                    }
                }

                // An HA acknowledgement with a nonzero status is reported as command -21; a zero
                // status is only logged.
                if (segment_cmd == 54 && segment_len == 3) {
                    status = packet[segment_offset + 5];
                    if (status != 0) {
                        Bundle statusBundle = new Bundle();
                        statusBundle.putInt("cmd", -21);
                        this.sendBundle(statusBundle);
                    }

                    this.log("receive: ACK-EVENT(HA) status=" + status);
                }

                if (segment_cmd == 15105) {
                    this.filterHandler.handleData(packet, segment_offset, segment_full_len);
                } else {
                    this.controlHandler.parsePacket(packet, segment_offset, segment_full_len);
                }

                segment_offset += segment_full_len;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts bytes only while awaitingLicense is set and the length is 8 or 12; it then clears
     * the flag and the pending -7 request, calls scheduleTimeout(-7, false) and reports the bytes
     * as hex under command -7.
     */
    private boolean handleLicense(byte[] packet, int pos, int length) {
        if (!this.awaitingLicense) {
            return false;
        } else {
            if (length != 8 && length != 8 + 4) {
                return false;
            } else {
                this.awaitingLicense = false;
                this.controlHandler.cancelPending(-7);
                this.scheduleTimeout(-7, false);
                this.log("handleLicense: get license data");
                String hex = BaseUtil.toHexRange(packet, pos, length);
                Bundle bundle = new Bundle();
                bundle.putString("data", hex);
                bundle.putInt("cmd", -7);

                // Since length is 8 or 12 here, fk1 and fk2 are both added for 12 bytes and
                // neither for 8.
                if (length >= 10) {
                    bundle.putInt("fk1", AuthUtil.parseHexField(hex, 1));
                }

                if (length >= 12) {
                    bundle.putInt("fk2", AuthUtil.parseHexField(hex, 2));
                }

                this.sendBundle(bundle);
                return true;
            }
        }
    }

    public MchpTransport(InputStream input, OutputStream output) {
        super(input, output);
        this.btVendor = 2;
        this.tag = "Transport-MCHP";
        this.filterHandler = new ProtocolCodec(this);
        this.controlHandler = new EqualizerPacketHandler(this);
    }

    /**
     * put queues these codes on controlHandler and sends any other code to filterHandler.
     */
    private boolean isControlCommand(int cmd) {
        return (cmd == -7) || (cmd == -8) || (cmd == -15) || (cmd == -2)

                || (cmd == 2) || (cmd == -4) || (cmd == 4)

                || (cmd == -3) || (cmd == 3)

                || (cmd == -5) || (cmd == 5);
    }

    @Override
    public Bundle apply(int cmd, Bundle param) {
        // Command 4 releases -8 and refreshes the control handler; command 12 runs the blocking
        // handshake and returns its result, 2 or Integer.MIN_VALUE, under "data".
        switch (cmd) {
            case 4:
                release(-8);
                controlHandler.refresh();

                return null;
            case 12:
                Bundle setup = new Bundle();
                setup.putInt("data", readHandshake());

                return setup;
            default:
                return super.apply(cmd, param);
        }
    }

    ObjectEventCallback getProcessor() {
        return this.listener;
    }

    public Void onReceive(byte[] inBuf, int offset, int length) {
        if (inBuf != null && length >= 0 && length <= inBuf.length) {
            // Each accepted buffer is first reported as spaced hex under command -2147483647,
            // which is Integer.MIN_VALUE + 1.
            String hex = BaseUtil.toHexString(inBuf, offset, length, " ");

            if (hex != null) {
                Bundle bundle = new Bundle();
                bundle.putString("data", hex);
                bundle.putInt("cmd", -2147483647);

                this.sendBundle(bundle);
            }

            Void result;

            // A leading byte 10 marks wake data: a lone byte reports a wake with no license, and a
            // 9-byte buffer whose first parsed field passes AuthUtil.isAuthorized(..., 2) is
            // consumed; anything else falls through.
            if (inBuf[offset] == 10) {

                if (length == 1) {
                    this.sendWake(null);

                    return null;
                }

                if (length == 1 + 8) {
                    String asci = BaseUtil.toHexRange(inBuf, offset + 1, length - 1);
                    int firmware_maj = AuthUtil.parseHexField(asci, 0);

                    if (AuthUtil.isAuthorized(firmware_maj, 2)) {
                        return null;
                    }
                }
            }

            // A bare license reply is tried before segment parsing, and it is accepted only while
            // awaitingLicense is set.
            if (handleLicense(inBuf, offset, length)) {
                result = null;
            } else {
                result = parsePackets(inBuf, offset, length);
            }

            return result;
        } else {
            return null;
        }
    }

    @Override
    public Void decode(byte[] inBuf, int offset, int len) {
        return onReceive(inBuf, offset, len);
    }

    @Override
    public boolean put(int cmd, Bundle param) {
        super.put(cmd, param);
        boolean b;
        if (isControlCommand(cmd)) {
            b = controlHandler.queueCommand(cmd, param);
        } else {
            b = filterHandler.dispatch(cmd, param);
        }

        // An accepted -7 request gets a timeout; if it fires, notifyTimeout clears awaitingLicense
        // and the pending request.
        if (b && cmd == -7) {
            scheduleTimeout(cmd, true);
        }

        return b;
    }

    @Override
    public void reset() {
        // Runs only once; both handlers are reset before being dropped, and the base class is
        // reset last.
        if (recycled) return;

        recycled = true;
        if (null != filterHandler) this.filterHandler.reset();
        if (null != controlHandler) this.controlHandler.reset();

        this.filterHandler = null;
        this.controlHandler = null;

        super.reset();
    }

    @Override
    protected void notifyTimeout(int cmd) {
        super.notifyTimeout(cmd);
        if (recycled) return;

        if (cmd == -7) {
            this.awaitingLicense = false;
        }

        if (null != controlHandler) {
            controlHandler.cancelPending(cmd);
        }
    }
}

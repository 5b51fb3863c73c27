/*
 * Builds and checks the byte frames of the lock exchange. The phone sends encodeToken and passes
 * the lock's token reply to encodeFrame. CipherUtil then writes the control code into that frame
 * and encrypts its body. decode turns the lock's control reply into a ResultEvent. Every frame is
 * built by frame and checked by isFrame, which share one XOR check.
 */
package cn.zaldarix.ble_control.protocol;

import cn.zaldarix.ble_control.event.BleResults;

/**
 * The lock's frames: FE, type, payload, check, EF; the check is the XOR of type and payload.
 * <pre>
 * 01 token          FE 01 t3 t2 t1 t0 check EF          phone to lock, the token as a big-endian int
 * 81 token reply    FE 81 status n0 n1 n2 n3 check EF   lock to phone, status 0 and a session nonce
 * 02 control        FE 02 body(16) check EF             phone to lock, body = control, n0..n3, zeros,
 *                                                       encrypted by CipherUtil
 * 82 control reply  FE 82 status check EF               lock to phone, 0 done, 1 key or nonce wrong,
 *                                                       other: control refused
 * </pre>
 */
public class ProtocolCodec {
    /**
     * FE, type, 16-byte body, check, EF.
     */
    private static final int CONTROL_FRAME_LENGTH = 20;

    public static byte[] encodeToken(int token) {
        // Big-endian: token 0x12345678 gives the payload 12 34 56 78, since each cast keeps the
        // low 8 bits of its shift.
        return frame(0x01, new byte[]{(byte) (token >> 24), (byte) (token >> 16), (byte) (token >> 8), (byte) token});
    }

    /**
     * The control frame, still plain, for the lock's token reply; all zeros when the reply refused
     * the token or is no token reply.
     */
    public static byte[] encodeFrame(byte[] reply) {
        // Needs exactly 9 bytes: FE, 81, status, four nonce bytes, check, EF. A wrong length, type
        // or check, or a non-zero status, gives the all-zero array.
        if (!isFrame(reply, 0x81, 9) || reply[2] != 0) {
            return new byte[CONTROL_FRAME_LENGTH];
        }
        byte[] body = new byte[16];
        // The nonce goes to body bytes 1 to 4. Byte 0 is left for the control code that CipherUtil
        // writes, and bytes 5 to 15 stay zero.
        System.arraycopy(reply, 3, body, 1, 4);
        return frame(0x02, body);
    }

    /** The lock's reply to the control frame as the caller's result. */
    public static BleResults.ResultEvent decode(byte[] reply) {
        // A control reply is exactly 5 bytes: FE, 82, status, check, EF.
        if (!isFrame(reply, 0x82, 5)) {
            return new BleResults.ResultEvent(false, "数据错误", -10);
        }
        switch (reply[2]) {
            case 0:
                return new BleResults.ResultEvent(true, "操作成功", 0);
            case 1:
                return new BleResults.ResultEvent(false, "密钥错误", -11);
            default:
                return new BleResults.ResultEvent(false, "操作失败", -12);
        }
    }

    /** FE, type, payload, XOR check of type and payload, EF. */
    public static byte[] frame(int type, byte[] payload) {
        // Example: type 0x01 with payload 12 34 56 78 gives the 8 bytes FE 01 12 34 56 78 09 EF,
        // where 09 = 01^12^34^56^78.
        byte[] out = new byte[payload.length + 4];
        out[0] = (byte) 0xFE;
        out[1] = (byte) type;
        System.arraycopy(payload, 0, out, 2, payload.length);
        // check skips the last two bytes, so it can run before they are filled.
        out[out.length - 2] = check(out);
        out[out.length - 1] = (byte) 0xEF;
        return out;
    }

    private static boolean isFrame(byte[] bytes, int type, int length) {
        // Length is tested first, so the index reads that follow stay in range.
        return bytes != null && bytes.length == length && bytes[0] == (byte) 0xFE
                && bytes[length - 1] == (byte) 0xEF && bytes[1] == (byte) type
                && bytes[length - 2] == check(bytes);
    }

    private static byte check(byte[] frame) {
        byte x = 0;
        // Covers index 1 to length - 3, skipping the FE head and the check and EF tail, so the
        // same function serves building and verifying.
        for (int i = 1; i < frame.length - 2; i++) {
            x ^= frame[i];
        }
        return x;
    }
}

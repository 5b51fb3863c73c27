/*
 * Turns the plain control frame from ProtocolCodec.encodeFrame into the frame sent to the lock: it
 * writes the control code into the body and encrypts the 16-byte body.
 */
package cn.zaldarix.ble_control.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.zaldarix.ble_control.protocol.ProtocolCodec;

public class CipherUtil {
    /**
     * The control frame with the control code put first in its body and the body encrypted with
     * AES-128 (one block, ECB), keyed by the MD5 of the key text.
     */
    public static byte[] encrypt(byte[] frame, String key, int control) {
        byte[] body = new byte[16];
        // Bytes 2 to 17 of a 20-byte control frame are its body. The old check and EF are dropped,
        // and ProtocolCodec.frame rebuilds them over the encrypted body.
        System.arraycopy(frame, 2, body, 0, 16);
        body[0] = (byte) control;
        try {
            // MD5 gives exactly 16 bytes, which is the AES-128 key size.
            byte[] secret = MessageDigest.getInstance("MD5")
                    .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            // NoPadding works because the body is exactly one 16-byte block; any other length
            // would throw.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return ProtocolCodec.frame(frame[1], cipher.doFinal(body));
        } catch (GeneralSecurityException e) {
            // MD5 and this AES transformation are required on Java platforms, so this exception is
            // not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}

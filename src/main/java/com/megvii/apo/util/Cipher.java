/*
 * Decrypts server answers with AES, keyed by the MD5 digest of the certificate bytes. Any failure
 * gives an empty array rather than an exception.
 */
package com.megvii.apo.util;

import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts answers that the server encrypted with AES (ECB, PKCS5 padding) under the MD5 of the
 * certificate bytes.
 */
public class Cipher {

    /** The plain bytes; an empty array when the data does not decrypt under this key. */
    public static byte[] decrypt(byte[] data, byte[] cert) {
        try {
            // MD5 always yields 16 bytes, a valid AES-128 key length, whatever the certificate's
            // length.
            byte[] key = MessageDigest.getInstance("MD5").digest(cert);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.printError(e);
            return new byte[0];
        }
    }
}

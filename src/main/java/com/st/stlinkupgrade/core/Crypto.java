package com.st.stlinkupgrade.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode, so any length is encrypted in place of the same length, and encrypting and
 * transforming are one operation.
 */
final class Crypto {
    private Crypto() {
    }

    /** The key is the text's first 16 bytes, padded with zeros. */
    static void deriveKey(String text, byte[] key16) {
        // Characters outside ASCII become '?' bytes, so different texts can give the same key.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(key16, (byte) 0);
        // Short text leaves zeros behind: "abc" gives 3 text bytes and 13 zero bytes. Text past 16
        // bytes is cut.
        System.arraycopy(bytes, 0, key16, 0, Math.min(bytes.length, key16.length));
    }

    /** Encrypts length bytes of in into the start of out. */
    static void encrypt(byte[] in, byte[] out, byte[] key, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The same key and zero IV give the same keystream each time, so transform undoes
            // encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            // in and out may be the same array. out needs at least length bytes from index 0.
            cipher.doFinal(in, 0, length, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CTR is its own inverse, so this also decrypts.
     */
    static void transform(byte[] in, byte[] out, byte[] key, int length) {
        encrypt(in, out, key, length);
    }
}

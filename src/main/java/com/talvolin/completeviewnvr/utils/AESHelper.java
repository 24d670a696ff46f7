/*
 * Static AES helpers using CBC mode with PKCS5 padding, plus a way to build a 16-byte IV from a
 * string. Callers supply both key and IV.
 */
package com.talvolin.completeviewnvr.utils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple AES encrypt/decrypt class. Uses <code>AES/CBC/PKCS5Padding</code>.
 */

class AESHelper {
    public static final byte[] AES_KEY = new byte[] {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

    /**
     * A new Cipher is created per call, so calls share no state. The key must be a valid AES
     * length and the IV 16 bytes, otherwise init throws.
     */
    public static byte[] encrypt(byte[] value, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        return cipher.doFinal(value);
    }

    /**
     * Needs the same key and IV used to encrypt; a wrong pair usually surfaces as a padding
     * exception from doFinal.
     */
    public static byte[] decrypt(byte[] encrypted, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }

    /**
     * Takes the UTF-8 bytes of str, keeps the first 16 and zero-fills the rest. For example, "abc"
     * gives 3 bytes followed by 13 zeros.
     */
    public static byte[] generateIv(String str) {
        byte[] out = new byte[16];
        byte[] _iv = null;
        try {
            _iv = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        for(int i=0; i<out.length; i++) {
            if (i < _iv.length) {
                out[i] = _iv[i];
            } else {
                out[i] = 0;
            }
        }
        return out;
    }
}

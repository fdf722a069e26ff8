/*
 * Hashes text as UTF-8 with SHA-1 or MD5 and writes the digest as lowercase hex. Both hashes go
 * through one digest helper, and a missing algorithm or charset becomes an IllegalStateException
 * instead of a checked exception.
 */
package com.renrirex.ruanruo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryptor {

    public static String sha1Hash(String text) {
        return byte2hex(digest("SHA-1", utf8(text)));
    }

    public static String MD5(String text) {
        return byte2hex(MD5(utf8(text)));
    }

    public static byte[] MD5(byte[] data) {
        return digest("MD5", data);
    }

    /**
     * Lowercase hex, so the result is a valid DiskLruCache key.
     */
    public static String byte2hex(byte[] bytes) {
        // Two hex digits per byte, so a 16-byte MD5 gives 32 characters and a 20-byte SHA-1 gives
        // 40.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and the mask drops the sign extension, so byte 0xaf
            // (-81) gives 'a' then 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

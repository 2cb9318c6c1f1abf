/*
 * Turns text into the lower-case hex form of the MD5 digest of its UTF-8 bytes.
 */
package com.peldano.yuebo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the parse requests: the lower-case hex MD5 of the text.
 */
public class SignUtil {
    public static String sign(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // "%02x" keeps leading zeros, so the 16 digest bytes always give 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

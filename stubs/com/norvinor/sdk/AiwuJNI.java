/*
 * Stand-in for the SDK's native library, a binary of the maker's that can't be had here: the same
 * calls, done in Java. wlbHt signs a request; a decrypts a reply with the request's Sign.
 */
package com.norvinor.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AiwuJNI {
    private static final AiwuJNI instance = new AiwuJNI();

    public static AiwuJNI a() {
        return instance;
    }

    /**
     * The lowercase hex MD5 of content followed by time.
     */
    public String wlbHt(String content, long time) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(content + time)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Decrypts Base64 of AES/ECB/PKCS5Padding under the MD5 of key; "" where data is no such text.
     */
    public String a(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

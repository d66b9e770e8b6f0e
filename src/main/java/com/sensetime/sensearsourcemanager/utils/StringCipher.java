/*
 * Encrypts and decrypts strings with a text key. encrypt builds a fresh cipher through cipher on
 * each call, and decrypt splits the IV back off the decoded bytes before decrypting the rest.
 */
package com.sensetime.sensearsourcemanager.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed by the SHA-256 of a text key; the cipher text is Base64 of the IV followed by the sealed bytes.
 */
public final class StringCipher {

    /**
     * GCM's usual 12-byte IV is drawn anew on each call, so the same text under the same key
     * encrypts differently each time.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag: a 5-byte text gives 12 + 5 + 16 = 33 bytes, which is 44
     * Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private StringCipher() {
    }

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * @throws GeneralSecurityException when the text was not encrypted under this key
     */
    public static String decrypt(String text, String key) throws GeneralSecurityException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        // Only the bytes after the IV are passed, with the tag at their end for doFinal to check.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // Hashing turns a key of any length into the 32 bytes of an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}

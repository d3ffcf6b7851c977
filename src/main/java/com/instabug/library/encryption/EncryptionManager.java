package com.instabug.library.encryption;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.instabug.library.util.InstabugSDKLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with the SDK's static key (AES-GCM); the result is the Base64 of the IV followed
 * by the cipher text, on one line.
 */
public final class EncryptionManager {
    private static final String STATIC_KEY_SEED = "com.instabug.library.encryption";
    private static final int IV_LENGTH = 12;

    private EncryptionManager() {
    }

    /** Null when the text could not be encrypted. */
    @Nullable
    public static String encryptWithStaticKey(String text) {
        try {
            // The key is the SHA-256 of a fixed seed, so every call derives the same 32-byte key,
            // which selects AES-256.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(STATIC_KEY_SEED.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random 12-byte IV per call, so the same text encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, then the cipher text with its 16-byte tag; for example, 5 text
            // bytes give 33 bytes.
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "Encryption failed", e);
            return null;
        }
    }
}

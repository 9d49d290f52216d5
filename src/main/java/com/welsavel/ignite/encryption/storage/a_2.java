package com.welsavel.ignite.encryption.storage;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypted storage: a is where the values are kept, b encrypts them.
 */
public class a_2 {

    /** AES-GCM encryption with the key it is given. */
    public static class b {

        private final SecretKey key;

        public b(SecretKey key) {
            this.key = key;
        }

        /**
         * Encrypts the text with a fresh IV and returns the cipher text and the IV, both Base64.
         */
        public Pair<String, String> a(String text) throws IOException, GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(text.getBytes("UTF-8"));
            return new Pair<>(Base64.encodeToString(cipherText, Base64.NO_WRAP),
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        }
    }

    public SharedPreferences a;

    public b b;

    public a_2(SharedPreferences preferences, b encryptor) {
        a = preferences;
        b = encryptor;
    }
}

/*
 * Converts strings to single-line Base64 text and back, handing the byte transform to Converter
 * with the class's fixed key and iv. Both methods catch every exception and return null on
 * failure.
 */
package com.lanvolio.standalone.utils;

import android.util.Base64;

import app.diagnostics.Converter;

import java.nio.charset.StandardCharsets;

public class StringCipher {
    private static final byte[] key = "KEY_PLACEHOLDER_".getBytes();

    private static final byte[] iv = "IV_PLACEHOLDER_IV_PLACEHOLDER_00".getBytes();

    public static String decrypt(String cipheredText) {
        try {
            byte[] data = Base64.decode(cipheredText, Base64.DEFAULT);
            String plainText = null;

            // Returns null when Converter yields no bytes, and the bytes are otherwise decoded as
            // UTF-8.
            byte[] plainBytes = Converter.decryptAes(key, iv, data);

            if (plainBytes != null) {
                plainText = new String(plainBytes, StandardCharsets.UTF_8);
            }

            return plainText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String plainText) {
        try {
            // A null input is processed as the empty string instead of failing.
            if (plainText == null) {
                plainText = "";
            }

            byte[] cipherBytes = Converter.encryptAes(key, iv, plainText.getBytes());
            byte[] encryptedData = Base64.encode(cipherBytes, Base64.DEFAULT);

            String cipheredText = new String(encryptedData);
            // Base64.DEFAULT inserts line breaks into long output, so they are removed to give one
            // line; decode with DEFAULT skips such breaks.
            cipheredText = cipheredText.replace("\n", "");
            cipheredText = cipheredText.replace("\r", "");
            cipheredText = cipheredText.trim();

            return cipheredText;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

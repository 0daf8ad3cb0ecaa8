/*
 * Encrypts a file's bytes under a password into a self-describing JSON vault and reverses it.
 * encrypt derives an AES key from the password with PBKDF2 over a fresh random salt, seals the
 * bytes with AES-GCM under a fresh IV, and stores salt, IV and ciphertext as Base64 beside
 * metadata such as name, type, expiry and open limit. decrypt checks the format tag, expiry and
 * open limit first, then repeats the key derivation with the stored salt and length. GCM
 * authentication makes a wrong password or altered ciphertext fail instead of returning garbage.
 */
package com.cytetra;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class VaultCrypto {
    /**
     * Written by encrypt and required verbatim by decrypt; any other format value is refused.
     */
    static final String FORMAT = "secure-vault-web";
    /**
     * Not stored in the vault, so both methods must use the same count or existing vaults can no
     * longer be opened.
     */
    private static final int ITERATIONS = 250000;
    private static final int KEY_BITS = 256;
    private static final int GCM_TAG_BITS = 128;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private VaultCrypto() {
    }

    static final class DecryptedVault {
        final byte[] bytes;
        final String fileName;
        final String mimeType;

        DecryptedVault(byte[] bytes, String fileName, String mimeType) {
            this.bytes = bytes;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }

    static String encrypt(byte[] plainBytes, String originalName, String mimeType, String password, String expiresAt, int maxOpens) throws Exception {
        // A new salt and IV per call mean the same file and password give different output each
        // time; GCM needs an IV never to repeat under one key.
        byte[] salt = randomBytes(16);
        byte[] iv = randomBytes(12);
        SecretKey key = deriveKey(password, salt, KEY_BITS);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // The Java GCM cipher appends the 16-byte tag, so the stored ciphertext is the plaintext
        // length plus 16.
        byte[] encrypted = cipher.doFinal(plainBytes);

        JSONObject vault = new JSONObject();
        vault.put("version", 1);
        vault.put("format", FORMAT);
        vault.put("algorithm", "AES-GCM");
        vault.put("keyLength", KEY_BITS);
        vault.put("id", "vault_" + UUID.randomUUID().toString().replace("-", ""));
        // Blank name or type fall back to defaults; size records the plaintext length.
        vault.put("fileName", originalName == null || originalName.trim().isEmpty() ? "file" : originalName);
        vault.put("mimeType", mimeType == null || mimeType.trim().isEmpty() ? "application/octet-stream" : mimeType);
        vault.put("size", plainBytes.length);
        vault.put("createdAt", Instant.now().toString());
        // A blank expiry becomes JSON null, which decrypt treats as no expiry.
        if (expiresAt == null || expiresAt.trim().isEmpty()) {
            vault.put("expiresAt", JSONObject.NULL);
        } else {
            vault.put("expiresAt", expiresAt);
        }
        // Negative limits clamp to 0, which means unlimited opens; -3 stores 0.
        vault.put("maxOpens", Math.max(0, maxOpens));
        vault.put("openCount", 0);
        vault.put("salt", encode(salt));
        vault.put("iv", encode(iv));
        vault.put("ciphertext", encode(encrypted));
        return vault.toString();
    }

    static DecryptedVault decrypt(String rawVault, String password) throws Exception {
        JSONObject vault = new JSONObject(rawVault);
        if (!FORMAT.equals(vault.optString("format"))) {
            throw new IllegalArgumentException("Formato vault non supportato.");
        }

        // A JSON null expiry comes back from optString as the text "null".
        String expiresAt = vault.optString("expiresAt", "");
        // Instant.parse accepts only ISO-8601 instants and throws on other text; an expiry equal
        // to now already counts as expired.
        if (expiresAt != null && !expiresAt.isEmpty() && !"null".equals(expiresAt)) {
            Instant expiry = Instant.parse(expiresAt);
            if (!expiry.isAfter(Instant.now())) {
                throw new IllegalStateException("Vault scaduto.");
            }
        }

        int maxOpens = vault.optInt("maxOpens", 0);
        int openCount = vault.optInt("openCount", 0);
        // With maxOpens 3, openCount 3 fails and 2 passes; 0 disables the check.
        if (maxOpens > 0 && openCount >= maxOpens) {
            throw new IllegalStateException("Limite aperture raggiunto.");
        }

        byte[] salt = decode(vault.getString("salt"));
        byte[] iv = decode(vault.getString("iv"));
        // The stored key length is reused, so a vault recording 128 gets a 128-bit key; if absent
        // it defaults to 256.
        SecretKey key = deriveKey(password, salt, vault.optInt("keyLength", KEY_BITS));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // doFinal verifies the tag before returning plaintext; a wrong password or changed
        // ciphertext throws here.
        byte[] plain = cipher.doFinal(decode(vault.getString("ciphertext")));
        return new DecryptedVault(plain, vault.optString("fileName", "file"), vault.optString("mimeType", "application/octet-stream"));
    }

    private static SecretKey deriveKey(String password, byte[] salt, int keyLength) throws Exception {
        // A null password fails here on toCharArray.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, keyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] derived = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(derived, "AES");
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        // DEFAULT decoding accepts wrapped or unwrapped Base64, while encode always writes a
        // single line.
        return Base64.decode(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}

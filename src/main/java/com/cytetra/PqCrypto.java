/*
 * Encrypts files for a recipient with ML-KEM-768, AES-256-GCM and HKDF-SHA-256, and stores and
 * restores the matching keys as JSON documents. encrypt draws a random 32-byte file key that
 * encrypts the content, then wraps that key under a key derived from an ML-KEM shared secret; the
 * exact header bytes are authenticated as AAD on both layers. decrypt and header both go through
 * parse, which checks the binary layout and the header fields before any cryptography runs.
 * Private keys are sealed with an Argon2id password-derived key by protectPrivateKey and reopened
 * by unlockPrivateKey, which recomputes the SHA-256 key id to confirm it recovered the right key.
 * One shared SecureRandom supplies every key, nonce and salt.
 */
package com.cytetra;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class PqCrypto {
    /**
     * Eight ASCII bytes that start every vault written by encrypt; isPostQuantum and parse look
     * only at this prefix to recognise the format.
     */
    static final byte[] MAGIC = "VSVLT2PQ".getBytes(StandardCharsets.US_ASCII);
    /**
     * Standard ML-KEM-768 encoding sizes in bytes; generateKeyPair and encrypt throw if the
     * library returns anything else, and parse insists on the ciphertext size.
     */
    static final int PUBLIC_KEY_LENGTH = 1184;
    static final int SECRET_KEY_LENGTH = 2400;
    static final int CIPHERTEXT_LENGTH = 1088;

    /**
     * Upper bound in bytes on the JSON header, enforced when writing in encrypt and again when
     * reading in parse.
     */
    private static final int MAX_HEADER = 65536;
    /**
     * 1 GiB plaintext limit; parse accepts a content ciphertext of at most this plus the 16-byte
     * GCM tag.
     */
    private static final long MAX_FILE = 1024L * 1024L * 1024L;
    /**
     * Feeds the HKDF expand step, so changing it changes every wrapping key and existing vaults
     * would no longer decrypt.
     */
    private static final byte[] HKDF_INFO = "Vault Semplice v2 ML-KEM-768 wrapping key".getBytes(StandardCharsets.UTF_8);
    /**
     * Argon2id cost for newly sealed private keys: 65536 KiB of memory, 3 passes, one lane.
     * unlockPrivateKey reads the cost from the key file, so changing these affects only keys
     * sealed afterwards.
     */
    private static final int ARGON_MEMORY_KB = 65536;
    private static final int ARGON_ITERATIONS = 3;
    private static final int ARGON_PARALLELISM = 1;

    private static final MLKEMParameters PARAMS = MLKEMParameters.ml_kem_768;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PqCrypto() {
    }

    /**
     * The encoded sizes are checked before the id is derived, so a returned KeyPair always has
     * 1184- and 2400-byte keys.
     */
    static KeyPair generateKeyPair() throws Exception {
        MLKEMKeyPairGenerator generator = new MLKEMKeyPairGenerator();
        generator.init(new MLKEMKeyGenerationParameters(RANDOM, PARAMS));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] publicKey = ((MLKEMPublicKeyParameters) pair.getPublic()).getEncoded();
        byte[] secretKey = ((MLKEMPrivateKeyParameters) pair.getPrivate()).getEncoded();
        if (publicKey.length != PUBLIC_KEY_LENGTH || secretKey.length != SECRET_KEY_LENGTH) {
            throw new IllegalStateException("Unexpected ML-KEM key size");
        }
        return new KeyPair(publicKey, secretKey, keyId(publicKey));
    }

    /**
     * The id is Base64 of the SHA-256 of the encoded public key, always 44 characters; import and
     * unlock recompute it and compare it with the stored keyId.
     */
    static String keyId(byte[] publicKey) throws Exception {
        return b64(MessageDigest.getInstance("SHA-256").digest(publicKey));
    }

    /**
     * An ML-KEM decapsulation key ends with the public key, a 32-byte hash of it and a 32-byte
     * random value, so the public key sits at bytes 2400 - 1184 - 64 = 1152 up to 2400 - 64 =
     * 2336. These offsets assume a full 2400-byte key, which unlockPrivateKey checks before
     * calling.
     */
    static byte[] publicKeyFromSecret(byte[] secretKey) {
        return Arrays.copyOfRange(secretKey, SECRET_KEY_LENGTH - PUBLIC_KEY_LENGTH - 64, SECRET_KEY_LENGTH - 64);
    }

    /**
     * importPublicKey accepts exactly the format, version and algorithm values written here.
     */
    static String exportPublicKey(byte[] publicKey, String id) throws Exception {
        JSONObject json = new JSONObject();
        json.put("format", "vault-semplice-public-key");
        json.put("version", 1);
        json.put("algorithm", "ML-KEM-768");
        json.put("keyId", id);
        json.put("publicKey", b64(publicKey));
        // Escaped slashes are turned back into plain "/" so Base64 values read as written; JSON
        // parsers accept both forms.
        return unescapeSlashes(json.toString());
    }

    /**
     * Every check throws the same message. The key id is recomputed, not trusted, so a publicKey
     * edited without its matching keyId is rejected.
     */
    static PublicKey importPublicKey(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        if (!"vault-semplice-public-key".equals(json.optString("format"))
                || json.optInt("version") != 1
                || !"ML-KEM-768".equals(json.optString("algorithm"))) {
            throw new IllegalArgumentException("Invalid public key");
        }
        // getString throws if the field is absent, and unb64 throws on malformed Base64.
        byte[] publicKey = unb64(json.getString("publicKey"));
        if (publicKey.length != PUBLIC_KEY_LENGTH) {
            throw new IllegalArgumentException("Invalid public key");
        }
        String id = keyId(publicKey);
        if (!id.equals(json.optString("keyId"))) {
            throw new IllegalArgumentException("Invalid public key");
        }
        return new PublicKey(publicKey, id);
    }

    /**
     * A fresh 16-byte salt and 12-byte nonce are drawn on each call, so sealing the same key twice
     * gives different output. The Argon2 settings are written into the file so unlock can
     * reproduce the same wrapping key.
     */
    static String protectPrivateKey(byte[] secretKey, byte[] publicKey, String id, String password) throws Exception {
        byte[] salt = random(16);
        byte[] nonce = random(12);
        byte[] wrapKey = argon2id(password.getBytes(StandardCharsets.UTF_8), salt, ARGON_MEMORY_KB, ARGON_ITERATIONS, ARGON_PARALLELISM);
        try {
            byte[] ciphertext = gcm(true, wrapKey, nonce, null, secretKey);
            JSONObject argon = new JSONObject();
            argon.put("memorySize", ARGON_MEMORY_KB);
            argon.put("iterations", ARGON_ITERATIONS);
            argon.put("parallelism", ARGON_PARALLELISM);
            // Records the fixed 32-byte output of argon2id; unlockPrivateKey rejects any other
            // value.
            argon.put("hashLength", 32);
            JSONObject json = new JSONObject();
            json.put("format", "vault-semplice-private-key");
            json.put("version", 2);
            json.put("keyType", "private-only");
            json.put("algorithm", "ML-KEM-768");
            json.put("protection", "Argon2id+AES-256-GCM");
            json.put("keyId", id);
            json.put("argon2", argon);
            json.put("salt", b64(salt));
            json.put("nonce", b64(nonce));
            json.put("encryptedPrivateKey", b64(ciphertext));
            return unescapeSlashes(json.toString());
        } finally {
            // The password-derived key is zeroed even when encryption or JSON building throws.
            Arrays.fill(wrapKey, (byte) 0);
        }
    }

    /**
     * Every failure, whether unparseable JSON, an unsupported format, out-of-range parameters or a
     * wrong password, raises the same message, so callers cannot tell which check failed.
     */
    static KeyPair unlockPrivateKey(String text, String password) throws Exception {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to unlock key or file");
        }
        int version = json.optInt("version");
        if (!"vault-semplice-private-key".equals(json.optString("format"))
                || (version != 1 && version != 2)
                || !"ML-KEM-768".equals(json.optString("algorithm"))
                || !"Argon2id+AES-256-GCM".equals(json.optString("protection"))) {
            throw new IllegalStateException("Unable to unlock key or file");
        }
        JSONObject argon = json.optJSONObject("argon2");
        if (argon == null) {
            throw new IllegalStateException("Unable to unlock key or file");
        }
        int memory = argon.optInt("memorySize");
        int iterations = argon.optInt("iterations");
        int parallelism = argon.optInt("parallelism");
        // Caps the work a key file can demand: 8192 to 262144 KiB of memory, 1 to 10 passes and 1
        // to 4 lanes. A file outside these ranges is rejected before any Argon2 run.
        if (memory < 8192 || memory > 262144
                || iterations < 1 || iterations > 10
                || parallelism < 1 || parallelism > 4
                || argon.optInt("hashLength") != 32) {
            throw new IllegalStateException("Unable to unlock key or file");
        }

        byte[] salt = unb64(json.getString("salt"));
        byte[] nonce = unb64(json.getString("nonce"));
        // encryptedPrivateKey is preferred and "ciphertext" is the fallback; if neither is
        // present, decryption fails for every candidate.
        byte[] ciphertext = unb64(json.has("encryptedPrivateKey")
                ? json.getString("encryptedPrivateKey") : json.optString("ciphertext"));
        // A null password is tried as an empty one.
        String rawPassword = password == null ? "" : password;
        // Candidates are tried in insertion order: as typed, NFC, NFD, then the same three after
        // trimming. The set drops duplicates, so an ASCII password without surrounding spaces
        // yields one candidate and one Argon2 run, and at most six runs happen.
        Set<String> passwordCandidates = new LinkedHashSet<>();
        passwordCandidates.add(rawPassword);
        passwordCandidates.add(Normalizer.normalize(rawPassword, Normalizer.Form.NFC));
        passwordCandidates.add(Normalizer.normalize(rawPassword, Normalizer.Form.NFD));
        passwordCandidates.add(rawPassword.trim());
        passwordCandidates.add(Normalizer.normalize(rawPassword.trim(), Normalizer.Form.NFC));
        passwordCandidates.add(Normalizer.normalize(rawPassword.trim(), Normalizer.Form.NFD));
        // A wrong wrapping key makes GCM throw on the tag check, and the catch moves on. A
        // decryption that succeeds must still pass the length, stored-publicKey and keyId checks
        // before the pair is returned.
        for (String candidate : passwordCandidates) {
            byte[] wrapKey = null;
            try {
                wrapKey = argon2id(candidate.getBytes(StandardCharsets.UTF_8), salt, memory, iterations, parallelism);
                byte[] secretKey = gcm(false, wrapKey, nonce, null, ciphertext);
                if (secretKey.length != SECRET_KEY_LENGTH) {
                    continue;
                }
                // The public half comes from the decrypted secret key, not from the JSON, so the
                // id is computed from the material that was actually recovered.
                byte[] publicKey = publicKeyFromSecret(secretKey);
                if (json.has("publicKey") && !Arrays.equals(publicKey, unb64(json.getString("publicKey")))) {
                    continue;
                }
                String id = keyId(publicKey);
                if (!id.equals(json.optString("keyId"))) {
                    continue;
                }
                return new KeyPair(publicKey, secretKey, id);
            } catch (Exception ignored) {
                // Try the next password normalization variant.
            } finally {
                // Each candidate's derived key is zeroed, including when continue skips ahead.
                if (wrapKey != null) {
                    Arrays.fill(wrapKey, (byte) 0);
                }
            }
        }
        throw new IllegalStateException("Unable to unlock key or file");
    }

    /**
     * Only the magic prefix and room for the 4-byte header length (12 bytes minimum) are checked
     * here; parse does the full validation.
     */
    static boolean isPostQuantum(byte[] data) {
        if (data == null || data.length < MAGIC.length + 4) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes magic, a 4-byte big-endian header length, the header JSON, a 1088-byte KEM
     * ciphertext, a 32-byte HKDF salt, a 12-byte wrap nonce, a 48-byte wrapped key, a 12-byte file
     * nonce and the content ciphertext; parse reads the same order and sizes.
     */
    static byte[] encrypt(byte[] plain, String fileName, String mimeType, byte[] publicKey, String keyId) throws Exception {
        if (plain.length > MAX_FILE) {
            throw new IllegalArgumentException("File too large");
        }
        // A fresh file key, nonces and salt are drawn on every call, so encrypting the same file
        // twice yields unrelated output.
        byte[] fileKey = random(32);
        byte[] fileNonce = random(12);
        byte[] wrapNonce = random(12);
        byte[] hkdfSalt = random(32);
        byte[] sharedSecret = null;
        try {
            // Encapsulating against the recipient's public key yields a shared secret and a
            // ciphertext; only the matching secret key can recover the secret from that
            // ciphertext.
            SecretWithEncapsulation encapsulated = new MLKEMGenerator(RANDOM).generateEncapsulated(new MLKEMPublicKeyParameters(PARAMS, publicKey));
            sharedSecret = encapsulated.getSecret();
            byte[] kemCiphertext = encapsulated.getEncapsulation();
            if (kemCiphertext.length != CIPHERTEXT_LENGTH) {
                throw new IllegalStateException("Unexpected ML-KEM ciphertext size");
            }

            JSONObject algorithms = new JSONObject();
            algorithms.put("kem", "ML-KEM-768");
            algorithms.put("kdf", "HKDF-SHA-256");
            algorithms.put("content", "AES-256-GCM");
            algorithms.put("wrap", "AES-256-GCM");
            JSONObject lengths = new JSONObject();
            lengths.put("kemCiphertext", kemCiphertext.length);
            lengths.put("hkdfSalt", hkdfSalt.length);
            lengths.put("wrapNonce", wrapNonce.length);
            // GCM output is input length plus a 16-byte tag: the wrapped key is 32 + 16 = 48, and
            // the content is plain.length + 16. These are the values parse requires.
            lengths.put("wrappedKey", fileKey.length + 16);
            lengths.put("fileNonce", fileNonce.length);
            lengths.put("ciphertext", plain.length + 16);

            JSONObject header = new JSONObject();
            header.put("version", 2);
            header.put("mode", "post-quantum");
            header.put("headerAuthentication", "AES-GCM-AAD");
            header.put("algorithms", algorithms);
            header.put("recipientKeyId", keyId);
            header.put("fileName", fileName == null ? "" : fileName);
            header.put("mimeType", mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
            header.put("createdAt", Instant.now().toString());
            header.put("originalSize", plain.length);
            header.put("lengths", lengths);

            // These exact UTF-8 bytes are the AAD for both layers. decrypt uses the bytes stored
            // in the file rather than re-serialising the header, because a new serialisation need
            // not match byte for byte.
            byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
            if (headerBytes.length > MAX_HEADER) {
                throw new IllegalStateException("Header too large");
            }
            byte[] content = gcm(true, fileKey, fileNonce, headerBytes, plain);
            // The file key is wrapped under a key derived from the shared secret and the per-file
            // salt.
            byte[] wrappingKey = hkdf(sharedSecret, hkdfSalt);
            byte[] wrappedKey = gcm(true, wrappingKey, wrapNonce, headerBytes, fileKey);

            // The buffer is sized exactly, so array() returns a fully written backing array.
            ByteBuffer out = ByteBuffer.allocate(MAGIC.length + Integer.BYTES + headerBytes.length
                    + kemCiphertext.length + hkdfSalt.length + wrapNonce.length + wrappedKey.length
                    + fileNonce.length + content.length);
            out.put(MAGIC);
            // ByteBuffer writes big-endian by default, matching the getInt in parse.
            out.putInt(headerBytes.length);
            out.put(headerBytes);
            out.put(kemCiphertext);
            out.put(hkdfSalt);
            out.put(wrapNonce);
            out.put(wrappedKey);
            out.put(fileNonce);
            out.put(content);
            return out.array();
        } finally {
            // The file key and shared secret are zeroed whether or not the output was built.
            Arrays.fill(fileKey, (byte) 0);
            if (sharedSecret != null) {
                Arrays.fill(sharedSecret, (byte) 0);
            }
        }
    }

    /**
     * Runs the full structural validation and returns only the header; no key is involved.
     */
    static JSONObject header(byte[] bytes) throws Exception {
        return parse(bytes).header;
    }

    /**
     * A null keyId skips the recipient check. Any failure after parsing is reported with one
     * uniform message.
     */
    static VaultCrypto.DecryptedVault decrypt(byte[] bytes, byte[] secretKey, String keyId) throws Exception {
        Parsed parsed = parse(bytes);
        if (keyId != null && !keyId.equals(parsed.header.optString("recipientKeyId"))) {
            throw new IllegalStateException("Unable to unlock key or file");
        }
        byte[] sharedSecret = null;
        byte[] fileKey = null;
        try {
            try {
                // ML-KEM decapsulation with a non-matching secret key returns an unrelated secret
                // rather than failing, so a wrong key shows up as a GCM tag failure when the file
                // key is unwrapped.
                sharedSecret = new MLKEMExtractor(new MLKEMPrivateKeyParameters(PARAMS, secretKey)).extractSecret(parsed.kemCiphertext);
                byte[] wrappingKey = hkdf(sharedSecret, parsed.hkdfSalt);
                boolean headerAuthenticated;
                try {
                    fileKey = gcm(false, wrappingKey, parsed.wrapNonce, parsed.headerBytes, parsed.wrappedKey);
                    headerAuthenticated = true;
                } catch (Exception ignored) {
                    // Fall back to a wrapped key without header authentication.
                    fileKey = gcm(false, wrappingKey, parsed.wrapNonce, null, parsed.wrappedKey);
                    headerAuthenticated = false;
                }
                // The content is decrypted with the header as AAD exactly when the wrapped key was
                // verified with it.
                byte[] plain = gcm(false, fileKey, parsed.fileNonce, headerAuthenticated ? parsed.headerBytes : null, parsed.ciphertext);
                return new VaultCrypto.DecryptedVault(plain, parsed.header.optString("fileName", "file"), parsed.header.optString("mimeType", "application/octet-stream"));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to unlock key or file");
            }
        } finally {
            if (sharedSecret != null) {
                Arrays.fill(sharedSecret, (byte) 0);
            }
            if (fileKey != null) {
                Arrays.fill(fileKey, (byte) 0);
            }
        }
    }

    /**
     * Checks every length and header field before slicing, so the copies below stay inside the
     * array.
     */
    private static Parsed parse(byte[] bytes) throws Exception {
        if (!isPostQuantum(bytes)) {
            throw new IllegalArgumentException("Unsupported vault");
        }
        // The header length is read as unsigned. For example, 0xFFFFFFFF becomes 4294967295 rather
        // than -1, so the MAX_HEADER check rejects it.
        long headerLongLength = ByteBuffer.wrap(bytes, MAGIC.length, Integer.BYTES).getInt() & 0xffffffffL;
        if (headerLongLength == 0 || headerLongLength > MAX_HEADER
                || MAGIC.length + Integer.BYTES + headerLongLength > bytes.length) {
            throw new IllegalArgumentException("Invalid vault");
        }
        int headerLength = (int) headerLongLength;
        JSONObject header = new JSONObject(new String(bytes, MAGIC.length + Integer.BYTES, headerLength, StandardCharsets.UTF_8));
        JSONObject algorithms = header.optJSONObject("algorithms");
        JSONObject lengths = header.optJSONObject("lengths");
        if (header.optInt("version") != 2
                || !"post-quantum".equals(header.optString("mode"))
                || algorithms == null
                || lengths == null
                || !"ML-KEM-768".equals(algorithms.optString("kem"))
                || !"HKDF-SHA-256".equals(algorithms.optString("kdf"))
                || !"AES-256-GCM".equals(algorithms.optString("content"))) {
            throw new IllegalArgumentException("Unsupported vault");
        }
        // These fixed sizes must match what encrypt writes; 48 is a 32-byte key plus a 16-byte
        // tag.
        if (lengths.optInt("kemCiphertext") != CIPHERTEXT_LENGTH
                || lengths.optInt("hkdfSalt") != 32
                || lengths.optInt("wrapNonce") != 12
                || lengths.optInt("wrappedKey") != 48
                || lengths.optInt("fileNonce") != 12) {
            throw new IllegalArgumentException("Invalid vault");
        }
        // originalSize must equal the ciphertext length minus the tag; for example, a ciphertext
        // of 116 requires originalSize 100.
        long ciphertextLength = lengths.optLong("ciphertext");
        if (ciphertextLength < 16
                || ciphertextLength > MAX_FILE + 16
                || header.optLong("originalSize") != ciphertextLength - 16) {
            throw new IllegalArgumentException("Invalid vault");
        }
        long expectedLength = MAGIC.length + Integer.BYTES + headerLength + CIPHERTEXT_LENGTH + 32
                + 12 + 48 + 12 + ciphertextLength;
        if (expectedLength != bytes.length) {
            throw new IllegalArgumentException("Invalid vault");
        }

        Parsed parsed = new Parsed();
        parsed.header = header;
        // Offsets advance in the same order encrypt wrote the fields, and each field is copied
        // into its own array.
        int offset = MAGIC.length + Integer.BYTES;
        parsed.headerBytes = Arrays.copyOfRange(bytes, offset, offset + headerLength);
        offset += headerLength;
        parsed.kemCiphertext = Arrays.copyOfRange(bytes, offset, offset + CIPHERTEXT_LENGTH);
        offset += CIPHERTEXT_LENGTH;
        parsed.hkdfSalt = Arrays.copyOfRange(bytes, offset, offset + 32);
        offset += 32;
        parsed.wrapNonce = Arrays.copyOfRange(bytes, offset, offset + 12);
        offset += 12;
        parsed.wrappedKey = Arrays.copyOfRange(bytes, offset, offset + 48);
        offset += 48;
        parsed.fileNonce = Arrays.copyOfRange(bytes, offset, offset + 12);
        offset += 12;
        parsed.ciphertext = Arrays.copyOfRange(bytes, offset, (int) (offset + ciphertextLength));
        return parsed;
    }

    /**
     * HKDF-SHA-256 with the salt as the HMAC key for the extract step, then a single expand block
     * HMAC(prk, info || 0x01). One block gives the 32 bytes an AES-256 key needs.
     */
    private static byte[] hkdf(byte[] sharedSecret, byte[] salt) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(sharedSecret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(HKDF_INFO);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    /**
     * Uses Argon2id version 1.3 and always produces 32 bytes, whatever the cost parameters; no
     * secret or associated data is mixed in.
     */
    private static byte[] argon2id(byte[] password, byte[] salt, int memoryKb, int iterations, int parallelism) {
        Argon2Parameters parameters = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(iterations)
                .withMemoryAsKB(memoryKb)
                .withParallelism(parallelism)
                .withSalt(salt)
                .build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(parameters);
        byte[] result = new byte[32];
        generator.generateBytes(password, result);
        return result;
    }

    /**
     * Uses a 128-bit tag. Encryption appends 16 bytes; decryption verifies and strips them and
     * throws on mismatch. A null aad adds none, and data sealed with AAD opens only when the same
     * bytes are supplied again.
     */
    static byte[] gcm(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(input);
    }

    /**
     * Draws from the same shared SecureRandom used for key generation and encapsulation.
     */
    static byte[] random(int length) {
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }

    static String b64(byte[] input) {
        return Base64.getEncoder().encodeToString(input);
    }

    /**
     * All whitespace, including line breaks, is removed before decoding so that wrapped or pasted
     * Base64 decodes; other invalid characters still throw.
     */
    static byte[] unb64(String input) {
        return Base64.getDecoder().decode(input.replaceAll("\\s", ""));
    }

    private static String unescapeSlashes(String value) {
        // Turns JSON-escaped "\/" back into plain "/".
        return value.replace("\\/", "/");
    }

    /**
     * Holds the raw encoded keys and their id; the constructor keeps the caller's arrays by
     * reference.
     */
    static final class KeyPair {
        final byte[] publicKey;
        final byte[] secretKey;
        final String keyId;

        KeyPair(byte[] publicKey, byte[] secretKey, String keyId) {
            this.publicKey = publicKey;
            this.secretKey = secretKey;
            this.keyId = keyId;
        }
    }

    /**
     * Returned by importPublicKey after its id has been recomputed and matched.
     */
    static final class PublicKey {
        final byte[] publicKey;
        final String keyId;

        PublicKey(byte[] publicKey, String keyId) {
            this.publicKey = publicKey;
            this.keyId = keyId;
        }
    }

    /**
     * Slices of a vault that parse has validated; headerBytes is kept next to the parsed header
     * because the AAD must be the exact stored bytes.
     */
    private static final class Parsed {
        JSONObject header;
        byte[] headerBytes;
        byte[] kemCiphertext;
        byte[] hkdfSalt;
        byte[] wrapNonce;
        byte[] wrappedKey;
        byte[] fileNonce;
        byte[] ciphertext;
    }
}

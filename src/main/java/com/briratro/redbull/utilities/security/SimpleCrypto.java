/*
 * Encrypts and decrypts short strings with AES in CBC mode, under a key hashed from a seed string,
 * and stores a fresh random IV in front of the ciphertext. encrypt and decrypt share getKey, so
 * the same seed must be passed to both. Both reuse PasswordHash's hex helpers for the text form.
 */
package com.briratro.redbull.utilities.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts (the auth token) with a key derived from a seed.
 * encrypt returns hex(iv + ciphertext) followed by ENCRYPTED_MARKER. SecurityManager takes a token
 * containing ':' as encrypted and passes only the part before the ':' to decrypt.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ENCRYPTED_MARKER = ":aes";
    private static final int KEY_BYTES = 16;
    private static final int IV_BYTES = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String seed, String cleartext) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A new IV on every call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 10-byte token becomes 16 bytes.
        // With the IV the result is 32 bytes, which is 64 hex characters plus ":aes".
        byte[] encrypted = cipher.doFinal(cleartext.getBytes(UTF8));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return PasswordHash.toHex(result) + ENCRYPTED_MARKER;
    }

    public static String decrypt(String seed, String encrypted) throws GeneralSecurityException {
        // Everything from the first ':' on is dropped, and text without a ':' is taken as bare
        // hex.
        int marker = encrypted.indexOf(':');
        // Bad hex comes out of fromHex as NumberFormatException, not as GeneralSecurityException.
        byte[] data = PasswordHash.fromHex(marker >= 0 ? encrypted.substring(0, marker) : encrypted);
        // At least one cipher block must follow the 16-byte IV.
        if (data.length <= IV_BYTES) {
            throw new GeneralSecurityException("Encrypted text too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 16 bytes, which is the layout encrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, IV_BYTES));
        byte[] clear = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
        return new String(clear, UTF8);
    }

    /**
     * The AES-128 key is the first 16 bytes of the SHA-256 digest of the seed.
     */
    private static SecretKeySpec getKey(String seed) throws GeneralSecurityException {
        // The 32-byte digest is cut to 16 bytes, and the same seed always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
        return new SecretKeySpec(Arrays.copyOf(digest, KEY_BYTES), "AES");
    }
}

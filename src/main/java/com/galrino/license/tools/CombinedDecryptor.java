/*
 * Decrypts data protected by a wrapped AES key. The constructor decrypts the wrapped key with the
 * given asymmetric key and builds an AES decryption cipher from it. The update and doFinal calls
 * then pass ciphertext through that cipher. Calls follow the usual Cipher order: update for middle
 * chunks, doFinal for the last.
 */
package com.galrino.license.tools;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 *   结合密钥封装和对称加密的解密器 
 */
public class CombinedDecryptor {

    private final static String symAlg = "AES";
    private Cipher symCipher;

    public CombinedDecryptor(Key privateKey, byte[] encryptedKey) throws GeneralSecurityException {
        init(privateKey, encryptedKey);
    }

    private void init(Key key, byte[] encryptedKey) throws GeneralSecurityException {
        // The transformation is only the key's algorithm name, e.g. RSA, so the provider's default
        // mode and padding apply; the same holds for AES below.
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The unwrapped bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes
        // long or init fails.
        Key symKey = new SecretKeySpec(cipher.doFinal(encryptedKey), symAlg);
        symCipher = Cipher.getInstance(symAlg);
        symCipher.init(Cipher.DECRYPT_MODE, symKey);
    }

    /**
     * May return null when the input does not complete a block; the held-back bytes come out of
     * doFinal.
     */
    public byte[] update(byte[] input) {
        return symCipher.update(input);

    }

    public byte[] update(byte[] input, int inputOffset, int inputLen) {
        return symCipher.update(input, inputOffset, inputLen);

    }

    /**
     * After doFinal the cipher resets to its initialised state, so the same instance can decrypt
     * another message with the same key.
     */
    public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        return symCipher.doFinal(input);
    }

    public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return symCipher.doFinal(input, inputOffset, inputLen);
    }

}

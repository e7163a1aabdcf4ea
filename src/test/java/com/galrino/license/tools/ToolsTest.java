/*
 * Checks the key tools: a key pair from KeyManager.generatePair is written to two streams and read
 * back equal. CombinedDecryptor then gets the private key and an AES key wrapped with the public
 * key, and must recover data encrypted under that AES key. The ciphertext is fed in two pieces,
 * update then doFinal, and the test expects the two outputs joined to equal the plaintext.
 */
package com.galrino.license.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

/**
 * 密钥工具与解密器
 */
class ToolsTest {

    @Test
    void generatedPairIsReadBackAndDecryptsWrappedData() throws Exception {
        ByteArrayOutputStream publicOut = new ByteArrayOutputStream();
        ByteArrayOutputStream privateOut = new ByteArrayOutputStream();
        KeyPair pair = KeyManager.generatePair(publicOut, privateOut);
        assertEquals(pair.getPublic(), KeyManager.readPublic(new ByteArrayInputStream(publicOut.toByteArray())));
        assertEquals(pair.getPrivate(), KeyManager.readPrivate(new ByteArrayInputStream(privateOut.toByteArray())));

        SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // The AES key is wrapped by encrypting its raw bytes with the RSA public key.
        byte[] wrapped = rsa.doFinal(aesKey.getEncoded());
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        // The plaintext is longer than one 16-byte AES block, so the ciphertext spans several
        // blocks.
        byte[] plain = "licensed data, more than one block long".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = aes.doFinal(plain);

        CombinedDecryptor decryptor = new CombinedDecryptor(pair.getPrivate(), wrapped);
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        // Splitting at byte 20 falls inside the second block, so the split does not line up with a
        // block boundary.
        decrypted.write(decryptor.update(encrypted, 0, 20));
        decrypted.write(decryptor.doFinal(encrypted, 20, encrypted.length - 20));
        assertArrayEquals(plain, decrypted.toByteArray());
    }
}

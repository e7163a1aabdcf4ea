/*
 * Creates 1024-bit RSA key pairs and loads keys back from their encoded bytes. The standard RSA
 * provider encodes public keys as X.509 and private keys as PKCS#8. Those are the forms that
 * readPublic and readPrivate parse.
 */
package com.galrino.license.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 *   密钥生成和存储管理
 */
public class KeyManager {

    private static final String alg = "RSA";
    public static final int keyLen = 1024;
    /**
     * Read buffer size in bytes; an encoding is taken from at most this many bytes.
     */
    private static final int maxKeySize = 4096;

    /**
     * 生成密钥对并保存
     *
     * @param pubOutputStream     可以为null，表示不保存
     * @param privateOutputStream 可以为null，表示不保存
     */
    public static KeyPair generatePair(OutputStream pubOutputStream, OutputStream privateOutputStream)
        throws IOException, NoSuchAlgorithmException {
        KeyPairGenerator kg = KeyPairGenerator.getInstance(alg);
        kg.initialize(keyLen);
        KeyPair kp = kg.generateKeyPair();
        // Each non-null stream is written and then closed here, so callers cannot write more to it
        // afterwards.
        if (pubOutputStream != null) {
            pubOutputStream.write(kp.getPublic().getEncoded());
            pubOutputStream.close();
        }
        if (privateOutputStream != null) {
            privateOutputStream.write(kp.getPrivate().getEncoded());
            privateOutputStream.close();
        }
        return kp;
    }

    public static PublicKey readPublic(InputStream is) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] buffer = new byte[maxKeySize];
        // Only bytes from this one read call are used; at end of stream read returns -1, and new
        // byte[len] then throws NegativeArraySizeException.
        int len = is.read(buffer);
        byte[] result = new byte[len];
        // Copies into an exactly sized array because the key spec parses the whole array as the
        // encoding.
        for (int i = 0; i < len; i++) {
            result[i] = buffer[i];
        }

        KeySpec ks = new X509EncodedKeySpec(result);
        KeyFactory kf = KeyFactory.getInstance(alg);


        PublicKey publicKey = kf.generatePublic(ks);
        return publicKey;
    }

    public static PrivateKey readPrivate(InputStream is) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        byte[] buffer = new byte[maxKeySize];
        // Same single read as readPublic, with the same -1 case; the stream is left open.
        int len = is.read(buffer);
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = buffer[i];
        }

        // The bytes are parsed as PKCS#8, the form that generatePair writes for the private key.
        KeySpec ks = new PKCS8EncodedKeySpec(result);
        KeyFactory kf = KeyFactory.getInstance(alg);
        PrivateKey key = kf.generatePrivate(ks);
        return key;

    }

}

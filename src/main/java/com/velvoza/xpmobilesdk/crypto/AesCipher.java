/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and wraps the ciphertext
 * in Base64. The constructor splits the 48 key bytes into a 16-byte IV and a 32-byte key, and each
 * call builds a fresh Cipher from them through createCipher.
 */
package com.velvoza.xpmobilesdk.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    private static final String TAG = "com.velvoza.xpmobilesdk.b.d";

    private byte[] iv = new byte[16];
    private byte[] key = new byte[32];

    public AesCipher(byte[] keyBytes) {
        // Bytes beyond the first 48 are ignored: bytes 0–15 become the IV and bytes 16–47 the key.
        if (keyBytes.length < 48) {
            throw new RuntimeException("Invalid keyBytes size!");
        }
        System.arraycopy(keyBytes, 0, iv, 0, 16);
        System.arraycopy(keyBytes, 16, key, 0, 32);
    }

    public String encrypt(String data) {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        // getBytes uses the platform default charset, and decrypt rebuilds the string with the
        // same default, so both ends must agree on it.
        byte[] b = data.getBytes();
        byte[] outBbuf = new byte[cipher.getOutputSize(b.length)];

        try {
            int total_bytes = cipher.update(b, 0, b.length, outBbuf, 0);
            cipher.doFinal(outBbuf, total_bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new String(Base64.encode(outBbuf, 0));
    }

    public String decrypt(String in) {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        byte[] b = Base64.decode(in, 0);
        byte[] outBuf = new byte[cipher.getOutputSize(b.length)];

        int outLen;

        try {
            outLen = cipher.update(b, 0, b.length, outBuf, 0);
            // outLen counts the bytes actually produced; getOutputSize can exceed that once
            // padding is stripped, so only outLen bytes are turned into the string.
            outLen += cipher.doFinal(outBuf, outLen);
        } catch (Exception e) {
            return null;
        }

        return new String(outBuf, 0, outLen);
    }

    private Cipher createCipher(int direction) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec kSpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(direction, kSpec, ivSpec);

            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}

/*
 * Wraps one Diffie-Hellman exchange and the AES cipher that follows it. The constructor makes a
 * key pair at once and getPublicKey sends it. setSharedKey turns the peer's value into a 48-byte
 * secret for AesCipher, and only then do encrypt and decrypt work; isEmpty tells whether that step
 * has happened.
 */
package com.velvoza.xpmobilesdk.crypto;

import android.util.Base64;

import java.math.BigInteger;

/**
 * This class handles diffie-hellmann key-exchange.
 * encrypt and decrypt functions only work after the secure shared key has been exchanged.
 */
public class SecureChannel {
    private DiffieHellman keyExchange;
    private DHKeyPair keyPair = null;
    AesCipher cipher = null;

    /**
     * initializes the local DH key pair and secure key exchange.
     */
    public SecureChannel() {
        keyExchange = new DiffieHellman();
        keyExchange.init();
        keyPair = keyExchange.generateKeyPair();
    }

    /**
     * returns the local DH public key in base64
     * @return : public key string in base64
     */
    public String getPublicKey() { // for DiffieHellman
        // BigInteger bytes are big-endian; reversing sends them little-endian, and setSharedKey
        // reverses the peer's bytes back the same way.
        return Base64.encodeToString(reverseBytes(this.keyPair.getPublicKey().toByteArray()), 0);
    }

    /**
     * sets the shared secret key using the local key pair and the parameter sharedKey (returned from the other side)
     * @param sharedKey : base64 of the shared public key
     */
    public void setSharedKey(String sharedKey) {
        // The reversed bytes are read as a signed value, so the peer's most significant byte needs
        // its top bit clear for the number to be positive.
        BigInteger shr = new BigInteger(reverseBytes(Base64.decode(sharedKey, 0)));
        byte[] keyBytes = keyExchange.computeSecret(48, shr, keyPair.getPrivateKey());

        cipher = new AesCipher(keyBytes);
    }

    public String encrypt(String plainText) {
        return cipher.encrypt(plainText);
    }

    public String decrypt(String cipherText) {
        return cipher.decrypt(cipherText);
    }

    public boolean isEmpty() {
        return cipher == null;
    }

    // Reverses the byte order in place (little endian <-> big endian)
    private byte[] reverseBytes(byte[] bytes) {
        // Returns the array it was given; with an odd length the middle byte stays where it is.
        for (int i = 0; i < bytes.length / 2; i++) {
            byte temp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = temp;
        }
        return bytes;
    }
}

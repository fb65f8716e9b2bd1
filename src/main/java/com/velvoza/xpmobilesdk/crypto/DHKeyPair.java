/*
 * Pair of Diffie-Hellman values, the private exponent and its matching public value, as returned
 * by DiffieHellman.generateKeyPair; each construction writes a debug log line.
 */
package com.velvoza.xpmobilesdk.crypto;

import android.util.Log;

import java.math.BigInteger;

public class DHKeyPair {

    private BigInteger privateKey;
    private BigInteger publicKey;

    public DHKeyPair(BigInteger privKey, BigInteger pubKey) {
        Log.d("DHKeyPair", "lib creates");

        this.privateKey = privKey;
        this.publicKey = pubKey;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }

    public BigInteger getPublicKey() {
        return publicKey;
    }
}

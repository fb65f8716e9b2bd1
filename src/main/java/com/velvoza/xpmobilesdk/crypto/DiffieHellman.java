/*
 * Diffie-Hellman arithmetic over one fixed modulus with generator 2. init must run first: it
 * copies the static modulus and generator into the fields that generateKeyPair and modPow read,
 * and those fields are null before it runs. generateKeyPair draws a random exponent and returns it
 * together with the generator raised to it. computeSecret raises the peer's public value to the
 * local exponent and stretches the result into a byte buffer of the requested length.
 */
package com.velvoza.xpmobilesdk.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DiffieHellman {
    // the fixed prime
    private static final byte[] prime = { (byte) 0xf4, (byte) 0x88,
            (byte) 0xfd, (byte) 0x58, (byte) 0x4e, (byte) 0x49, (byte) 0xdb,
            (byte) 0xcd, (byte) 0x20, (byte) 0xb4, (byte) 0x9d, (byte) 0xe4,
            (byte) 0x91, (byte) 0x07, (byte) 0x36, (byte) 0x6b, (byte) 0x33,
            (byte) 0x6c, (byte) 0x38, (byte) 0x0d, (byte) 0x45, (byte) 0x1d,
            (byte) 0x0f, (byte) 0x7c, (byte) 0x88, (byte) 0xb3, (byte) 0x1c,
            (byte) 0x7c, (byte) 0x5b, (byte) 0x2d, (byte) 0x8e, (byte) 0xf6,
            (byte) 0xf3, (byte) 0xc9, (byte) 0x23, (byte) 0xc0, (byte) 0x43,
            (byte) 0xf0, (byte) 0xa5, (byte) 0x5b, (byte) 0x18, (byte) 0x8d,
            (byte) 0x8e, (byte) 0xbb, (byte) 0x55, (byte) 0x8c, (byte) 0xb8,
            (byte) 0x5d, (byte) 0x38, (byte) 0xd3, (byte) 0x34, (byte) 0xfd,
            (byte) 0x7c, (byte) 0x17, (byte) 0x57, (byte) 0x43, (byte) 0xa3,
            (byte) 0x1d, (byte) 0x18, (byte) 0x6c, (byte) 0xde, (byte) 0x33,
            (byte) 0x21, (byte) 0x2c, (byte) 0xb5, (byte) 0x2a, (byte) 0xff,
            (byte) 0x3c, (byte) 0xe1, (byte) 0xb1, (byte) 0x29, (byte) 0x40,
            (byte) 0x18, (byte) 0x11, (byte) 0x8d, (byte) 0x7c, (byte) 0x84,
            (byte) 0xa7, (byte) 0x0a, (byte) 0x72, (byte) 0xd6, (byte) 0x86,
            (byte) 0xc4, (byte) 0x03, (byte) 0x19, (byte) 0xc8, (byte) 0x07,
            (byte) 0x29, (byte) 0x7a, (byte) 0xca, (byte) 0x95, (byte) 0x0c,
            (byte) 0xd9, (byte) 0x96, (byte) 0x9f, (byte) 0xab, (byte) 0xd0,
            (byte) 0x0a, (byte) 0x50, (byte) 0x9b, (byte) 0x02, (byte) 0x46,
            (byte) 0xd3, (byte) 0x08, (byte) 0x3d, (byte) 0x66, (byte) 0xa4,
            (byte) 0x5d, (byte) 0x41, (byte) 0x9f, (byte) 0x9c, (byte) 0x7c,
            (byte) 0xbd, (byte) 0x89, (byte) 0x4b, (byte) 0x22, (byte) 0x19,
            (byte) 0x26, (byte) 0xba, (byte) 0xab, (byte) 0xa2, (byte) 0x5e,
            (byte) 0xc3, (byte) 0x55, (byte) 0xe9, (byte) 0x2f, (byte) 0x78,
            (byte) 0xc7 };

    /**
     * Signum 1 reads the byte table as a positive big-endian number, whatever its top bit.
     */
    private static final BigInteger modulus = new BigInteger(1, prime);
    private static final BigInteger generator = BigInteger.valueOf(2);

    // the modulus and generator in use
    private BigInteger activeModulus;
    private BigInteger activeGenerator;

    public void init()
    {
        activeModulus = modulus;
        activeGenerator = generator;
    }

    // generates a keypair
    public DHKeyPair generateKeyPair()
    {
        SecureRandom rnd = new SecureRandom();
        byte[] buffer = new byte[20];
        rnd.nextBytes(buffer);

        // The one-argument BigInteger constructor reads the 20 random bytes as a signed
        // two's-complement value.
        BigInteger B = new BigInteger(buffer);

        // A = g ^ x mod p
        BigInteger A = activeGenerator.modPow(B, activeModulus);

        return new DHKeyPair(B, A);
    }

    protected BigInteger modPow(BigInteger base, BigInteger exponent) {
        BigInteger result = base.modPow(exponent, activeModulus);

        return result;
    }

    public byte[] computeSecret(int bufLen, BigInteger a, BigInteger b)
    {
        // S = A ^ b mod p
        BigInteger S = modPow(a, b);

        // toByteArray is big-endian and may start with a zero sign byte, which then takes part in
        // the copy below like any other byte.
        byte[] result = S.toByteArray();

        // A bufLen of 0 returns an empty array; SecureChannel asks for 48.
        byte[] buf = new byte[bufLen];

        int resLen = result.length;
        int maxIndex = resLen - 1;
        int index;

        index = maxIndex;
        // Copies from the last byte backwards, giving little-endian order, and wraps to the last
        // byte when the array runs out. For result {01, 02, 03} and bufLen 5, buf is {03, 02, 01,
        // 03, 02}.
        for (int i = 0; i < bufLen; i++) {
            buf[i] = result[index];
            --index;

            if (index < 0) {
                index = maxIndex;
            }
        }

        return buf;
    }
}

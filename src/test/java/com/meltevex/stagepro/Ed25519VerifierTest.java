/*
 * Tests Ed25519Verifier's curve arithmetic, its built-in public key and its input checks. The
 * first test rebuilds the Ed25519 verification equation [s]B = R + [k]A by hand from a published
 * key and signature. It uses the verifier's own decoding, addition, scalar multiplication and
 * point comparison, then checks that a changed s fails the equation. The others pin the hex of the
 * loaded key and feed verifySignature and decodePoint inputs that must be refused.
 */
package com.meltevex.stagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import util.ExtendedPoint;

public class Ed25519VerifierTest {
    // RFC 8032, section 7.1, TEST 2: a published key, its one-byte message "r" and its signature.
    private static final String RFC_PUBLIC_KEY = "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c";
    private static final String RFC_SIGNATURE = "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da"
            + "085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00";

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Turns a non-negative value into 32 little-endian bytes by reversing toByteArray's big-endian
     * bytes. A sign byte beyond the 32nd is dropped and short values are zero-padded at the high
     * end, so 1 becomes 01 followed by 31 zero bytes.
     */
    private static byte[] littleEndian(BigInteger value) {
        byte[] big = value.toByteArray();
        byte[] little = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) little[i] = big[big.length - 1 - i];
        return little;
    }

    @Test
    public void curveArithmeticAcceptsRfc8032VectorAndRejectsOtherScalar() throws Exception {
        byte[] publicKey = hex(RFC_PUBLIC_KEY);
        byte[] signature = hex(RFC_SIGNATURE);
        // R is the first 32 bytes of the signature and s the last 32, read little-endian on the
        // next line.
        byte[] r = Arrays.copyOfRange(signature, 0, 32);
        BigInteger s = Ed25519Verifier.littleEndianToBigInteger(Arrays.copyOfRange(signature, 32, 64));
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        // k = SHA-512(R || A || message), read little-endian and reduced mod L; any other update
        // order gives a different k.
        sha512.update(r);
        sha512.update(publicKey);
        sha512.update("r".getBytes());
        BigInteger k = Ed25519Verifier.littleEndianToBigInteger(sha512.digest()).mod(Ed25519Verifier.L);

        ExtendedPoint a = Ed25519Verifier.decodePoint(publicKey);
        ExtendedPoint rPlusKA = Ed25519Verifier.pointAdd(Ed25519Verifier.decodePoint(r), Ed25519Verifier.scalarMultiply(a, k));
        // pointsEqual is used rather than comparing fields, since scaling X, Y, Z and T by one
        // nonzero factor leaves x = X/Z and y = Y/Z unchanged.
        assertTrue(Ed25519Verifier.pointsEqual(Ed25519Verifier.scalarMultiply(Ed25519Verifier.BASE_POINT, s), rPlusKA));
        // With s + 1 the left side moves by one base point, so it must no longer match.
        assertFalse(Ed25519Verifier.pointsEqual(
                Ed25519Verifier.scalarMultiply(Ed25519Verifier.BASE_POINT, s.add(BigInteger.ONE)), rPlusKA));
    }

    @Test
    public void builtInKeyStaysAndRejectsAnotherKeysSignature() {
        // Pins the key that loadPublicKey returns, so any change to the built-in key fails here.
        assertEquals("6472fff01b6c3491a9e4435851a523d38c3f31b4c902a8db9d8606eb58b3d318",
                Ed25519Verifier.toHex(Ed25519Verifier.loadPublicKey()));
        // This signature is valid over "r" only under the RFC key, so it must be refused here.
        assertFalse(Ed25519Verifier.verifySignature("", "r", Base64.getEncoder().encodeToString(hex(RFC_SIGNATURE))));
    }

    @Test
    public void verifySignatureRejectsMalformedInput() {
        String zeros = Base64.getEncoder().encodeToString(new byte[64]);
        assertFalse(Ed25519Verifier.verifySignature("ksc", "", zeros));
        assertFalse(Ed25519Verifier.verifySignature("ksc", "rec", null));
        assertFalse(Ed25519Verifier.verifySignature("ksc", "rec", "not base64!"));
        assertFalse(Ed25519Verifier.verifySignature("ksc", "rec", Base64.getEncoder().encodeToString(new byte[63])));
        // s = L is a second encoding of s = 0 and must be refused before any curve work.
        byte[] sAtOrder = new byte[64];
        // Bytes 0 to 31 (R) stay zero and bytes 32 to 63 hold L, little-endian.
        System.arraycopy(littleEndian(Ed25519Verifier.L), 0, sAtOrder, 32, 32);
        assertFalse(Ed25519Verifier.verifySignature("ksc", "rec", Base64.getEncoder().encodeToString(sAtOrder)));
        // y = P is no canonical encoding, and x = 0 with its sign bit set has no point.
        assertNull(Ed25519Verifier.decodePoint(littleEndian(Ed25519Verifier.P)));
        // y = 1 gives x² = (y² − 1)/(d·y² + 1) = 0, so x = 0; setting bit 7 of the last byte asks
        // for an odd x, which cannot exist.
        byte[] negativeZeroX = littleEndian(BigInteger.ONE);
        negativeZeroX[31] |= (byte) 0x80;
        assertNull(Ed25519Verifier.decodePoint(negativeZeroX));
    }
}

/*
 * Checks a detached signature with plain BigInteger arithmetic. verifySignature decodes the key
 * and signature, range-checks s, decodes R and A to curve points, hashes them with the message
 * into k, then compares s·B with R + k·A. The curve constants and base point are built once in
 * static initialisers. Every point helper works on ExtendedPoint values whose coordinates are
 * reduced mod P. A malformed key, signature or point encoding yields false instead of an
 * exception.
 */
package com.meltevex.stagepro;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import util.ExtendedPoint;

/**
 * Verifies an Ed25519 signature over the UTF-8 bytes of (ksc + rec)
 * against a built-in public key.
 *
 * Verification is done manually:
 *   k  = SHA-512(R || A || M) mod L
 *   accept iff  s*B  ==  R + k*A
 * using extended-coordinate Edwards25519 arithmetic.
 *
 * B is the standard Ed25519 base point; its x coordinate is recovered from y and d.
 */
public abstract class Ed25519Verifier {

    // SPKI DER (base64) of the Ed25519 public key.
    // Has a 12-byte ASN.1 SubjectPublicKeyInfo prefix before the raw 32-byte key.
    private static final String PUBLIC_KEY_B64 =
            "MCowBQYDK2VwAyEAZHL/8BtsNJGp5ENYUaUj04w/MbTJAqjbnYYG61iz0xg=";

    // Edwards25519 curve parameters
    public static final BigInteger P =
            BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19));
    /**
     * Order of the subgroup generated by the base point: s must lie in [0, L), and k is reduced
     * mod L.
     */
    public static final BigInteger L =
            BigInteger.valueOf(2).pow(252)
                    .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * Edwards constant d = -121665/121666 mod P, computed with a modular inverse.
     */
    public static final BigInteger curveD =
            BigInteger.valueOf(-121665)
                    .multiply(BigInteger.valueOf(121666).modInverse(P))
                    .mod(P);
    /**
     * 2d, used by the T1·2d·T2 term of pointAdd.
     */
    public static final BigInteger curveD2 = curveD.shiftLeft(1).mod(P);
    /**
     * 2^((P-1)/4) mod P, a square root of -1. recoverX uses it when the first root candidate gives
     * -u instead of u.
     */
    public static final BigInteger sqrtMinusOne =
            BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * (P-5)/8, the exponent of the combined square-root-and-inverse step in recoverX, an integer
     * because P ≡ 5 mod 8.
     */
    public static final BigInteger pMinus5Over8 =
            P.subtract(BigInteger.valueOf(5)).shiftRight(3);

    /**
     * loadPublicKey compares the decoded key against this header byte by byte before it takes the
     * remaining 32 bytes.
     */
    public static final byte[] ED25519_SPKI_PREFIX = new byte[] {
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    /**
     * Neutral element (X=0, Y=1, Z=1, T=0). scalarMultiply starts from it, so a zero scalar
     * returns it unchanged.
     */
    public static final ExtendedPoint IDENTITY_POINT =
            new ExtendedPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE,
                    BigInteger.ZERO);
    public static final ExtendedPoint BASE_POINT;

    static {
        // y = 4/5 mod P. x is taken as the even root (sign false), and T = x·y because Z = 1.
        BigInteger gy = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        BigInteger gx = recoverX(gy, false);
        if (gx == null) throw new IllegalStateException("Invalid Ed25519 base point");
        BASE_POINT = new ExtendedPoint(gx, gy, BigInteger.ONE, gx.multiply(gy).mod(P));
    }

    /**
     * Returns false for an empty rec or signature, an undecodable or wrong-length key or
     * signature, s ≥ L, or a point off the curve. kscContent is read before the try block, so
     * callers pass a non-null string.
     */
    public static boolean verifySignature(String kscContent, String recPayload, String signatureB64) {
        if (recPayload == null || recPayload.isEmpty()
                || signatureB64 == null || signatureB64.isEmpty()) {
            return false;
        }

        byte[] publicKey = loadPublicKey();
        byte[] signature = decodeBase64(signatureB64);
        if (publicKey == null || signature == null || signature.length != 64) {
            return false;
        }

        // The signed message is ksc followed by rec, encoded as UTF-8.
        byte[] payload = kscContent.concat(recPayload).getBytes(StandardCharsets.UTF_8);
        if (publicKey.length != 32 || signature.length != 64 || payload == null) {
            return false;
        }
        try {
            byte[] R = Arrays.copyOfRange(signature, 0, 32);
            byte[] S = Arrays.copyOfRange(signature, 32, 64);
            BigInteger sVal = littleEndianToBigInteger(S);
            // Rejecting s ≥ L stops s + L from passing, which would satisfy the same equation
            // because B has order L.
            if (sVal.signum() < 0 || sVal.compareTo(L) >= 0) {
                return false;
            }

            ExtendedPoint pubPoint = decodePoint(publicKey);
            if (pubPoint == null) {
                return false;
            }
            ExtendedPoint rPoint = decodePoint(R);
            if (rPoint == null) {
                return false;
            }

            // The hash input is R, then A, then the message. The 64-byte digest is read
            // little-endian and reduced mod L to give k.
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(R);
            sha512.update(publicKey);
            sha512.update(payload);
            byte[] kRaw = sha512.digest();

            BigInteger kVal = littleEndianToBigInteger(kRaw).mod(L);
            ExtendedPoint sB = scalarMultiply(BASE_POINT, sVal);
            ExtendedPoint kA = scalarMultiply(pubPoint, kVal);
            // Equality is checked projectively, so the different Z values left by the additions do
            // not matter.
            return pointsEqual(sB, pointAdd(rPoint, kA));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes two lower-case hex digits per byte. b & 0xFF avoids sign extension, so byte -1
     * becomes ff, not ffffffff. Null gives an empty string.
     */
    public static String toHex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] decodeBase64(String value) {
        if (value == null) return null;
        // Whitespace is dropped, and the URL-safe - and _ are mapped to + and /, so both alphabets
        // decode with the standard decoder.
        String clean = value.replaceAll("\\s+", "").replace('-', '+').replace('_', '/');
        if (clean.isEmpty()) return null;
        // Restores stripped padding: "QQ" (remainder 2) becomes "QQ==", and a remainder of 3 gets
        // one "=". A remainder of 1 can't be valid base64, so it returns null.
        int mod = clean.length() % 4;
        if (mod == 2) clean += "==";
        else if (mod == 3) clean += "=";
        else if (mod == 1) return null;
        try {
            return Base64.getDecoder().decode(clean);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Accepts a raw 32-byte key or the 44-byte SPKI form. Any other length, or a header mismatch,
     * gives null.
     */
    public static byte[] loadPublicKey() {
        byte[] der = decodeBase64(PUBLIC_KEY_B64);
        if (der == null) return null;
        if (der.length == 32) return der;
        if (der.length != ED25519_SPKI_PREFIX.length + 32) return null;
        for (int i = 0; i < ED25519_SPKI_PREFIX.length; i++) {
            if (der[i] != ED25519_SPKI_PREFIX[i]) return null;
        }
        return Arrays.copyOfRange(der, ED25519_SPKI_PREFIX.length, der.length);
    }

    /**
     * Compares X1/Z1 with X2/Z2 and Y1/Z1 with Y2/Z2 by cross-multiplying, which needs no modular
     * inverse. T is not compared.
     */
    public static boolean pointsEqual(ExtendedPoint p1, ExtendedPoint p2) {
        return ((BigInteger) p1.x).multiply((BigInteger) p2.z).mod(P)
                        .equals(((BigInteger) p2.x).multiply((BigInteger) p1.z).mod(P))
                && ((BigInteger) p1.y).multiply((BigInteger) p2.z).mod(P)
                        .equals(((BigInteger) p2.y).multiply((BigInteger) p1.z).mod(P));
    }

    /**
     * Reverses the bytes and reads them as unsigned (signum 1), so {0x01, 0x02} gives 0x0201 =
     * 513.
     */
    public static BigInteger littleEndianToBigInteger(byte[] littleEndian) {
        byte[] bigEndian = new byte[littleEndian.length];
        for (int i = 0; i < littleEndian.length; i++) {
            bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }

    /**
     * Solves x² = (y²-1)/(d·y²+1) mod P. The candidate x = u·v³·(u·v⁷)^((P-5)/8) needs no separate
     * inverse. If v·x² equals -u, x is multiplied by √-1. If it equals neither u nor -u, no point
     * has this y and the result is null.
     */
    public static BigInteger recoverX(BigInteger y, boolean sign) {
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
        BigInteger v = curveD.multiply(y2).add(BigInteger.ONE).mod(P);
        if (v.signum() == 0) return null;

        BigInteger v2 = v.multiply(v).mod(P);
        BigInteger v3 = v2.multiply(v).mod(P);
        BigInteger v7 = v3.multiply(v3).mod(P).multiply(v).mod(P);
        BigInteger x = u.multiply(v3).mod(P).multiply(u.multiply(v7).mod(P).modPow(pMinus5Over8, P)).mod(P);

        BigInteger vx2 = v.multiply(x).mod(P).multiply(x).mod(P);
        if (!vx2.equals(u)) {
            if (!vx2.equals(P.subtract(u).mod(P))) return null;
            x = x.multiply(sqrtMinusOne).mod(P);
        }
        // x = 0 has no odd form, so a set sign bit with x = 0 is an invalid encoding.
        if (x.signum() == 0 && sign) return null;
        // Keeps the root whose low bit matches sign. P - x flips parity because P is odd.
        if (x.signum() != 0 && x.testBit(0) != sign) {
            x = P.subtract(x);
        }
        return x;
    }

    /**
     * The encoding is 255 bits of little-endian y, with the parity of x in the top bit of the last
     * byte. The mask is applied to a copy, so the caller's array is unchanged.
     */
    public static ExtendedPoint decodePoint(byte[] encoded) {
        if (encoded == null || encoded.length != 32) return null;
        byte[] yEnc = Arrays.copyOf(encoded, encoded.length);
        boolean sign = (yEnc[31] & 0x80) != 0;
        yEnc[31] = (byte) (yEnc[31] & 0x7F);
        BigInteger y = littleEndianToBigInteger(yEnc);
        // y values at or above P are non-canonical and rejected.
        if (y.compareTo(P) >= 0) return null;
        BigInteger x = recoverX(y, sign);
        if (x == null) return null;
        return new ExtendedPoint(x, y, BigInteger.ONE, x.multiply(y).mod(P));
    }

    /**
     * Right-to-left double-and-add over the scalar's bits: scalar 5 (binary 101) adds the point
     * and its fourfold. A zero scalar has bitLength 0 and returns the identity.
     */
    public static ExtendedPoint scalarMultiply(ExtendedPoint point, BigInteger scalar) {
        ExtendedPoint result = IDENTITY_POINT;
        ExtendedPoint addend = point;
        for (int i = 0; i < scalar.bitLength(); i++) {
            if (scalar.testBit(i)) {
                result = pointAdd(result, addend);
            }
            addend = pointAdd(addend, addend);
        }
        return result;
    }

    /** Extended-coordinate addition on Edwards25519; also used for doubling. */
    public static ExtendedPoint pointAdd(ExtendedPoint p1, ExtendedPoint p2) {
        // The formula has no exceptional cases on this curve, so identity inputs also work. The
        // steps are A=(Y1-X1)(Y2-X2), B=(Y1+X1)(Y2+X2), C=2d·T1·T2 and D=2·Z1·Z2.
        BigInteger yMinusX1 = ((BigInteger) p1.y).subtract((BigInteger) p1.x).mod(P);
        BigInteger yPlusX1 = ((BigInteger) p1.y).add((BigInteger) p1.x).mod(P);
        BigInteger yMinusX2 = ((BigInteger) p2.y).subtract((BigInteger) p2.x).mod(P);
        BigInteger yPlusX2 = ((BigInteger) p2.y).add((BigInteger) p2.x).mod(P);

        BigInteger a = yMinusX1.multiply(yMinusX2).mod(P);
        BigInteger b = yPlusX1.multiply(yPlusX2).mod(P);
        BigInteger c = ((BigInteger) p1.t).multiply(curveD2).mod(P).multiply((BigInteger) p2.t).mod(P);
        BigInteger d = ((BigInteger) p1.z).shiftLeft(1).multiply((BigInteger) p2.z).mod(P);
        BigInteger e = b.subtract(a).mod(P);
        BigInteger f = d.subtract(c).mod(P);
        BigInteger g = d.add(c).mod(P);
        BigInteger h = b.add(a).mod(P);

        // X = E·F, Y = G·H, Z = F·G and T = E·H keep T·Z = X·Y, which the next addition relies on.
        return new ExtendedPoint(e.multiply(f).mod(P),
                g.multiply(h).mod(P),
                f.multiply(g).mod(P),
                e.multiply(h).mod(P));
    }
}

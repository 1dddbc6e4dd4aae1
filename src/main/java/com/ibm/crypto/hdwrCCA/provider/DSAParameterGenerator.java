/*
 * Generates DSA domain parameters (prime p, subprime q, generator g), or wraps caller-supplied
 * ones in an AlgorithmParameters object that is cached in params. engineInit either stores a spec,
 * which initParams converts at once, or records a key size and clears the cache.
 * engineGenerateParameters returns the cache, or first runs generateParams when it is empty.
 * generateParams builds q from a hashed random seed, searches for p with q dividing p-1, then gets
 * g from computeGenerator. Every trace call depends on the static debug object and on names held
 * in strings.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates parameters for the Digital Signature Algorithm.
 */
public class DSAParameterGenerator
    extends AlgorithmParameterGeneratorSpi {

    /**
     * Bit length of p used by generateParams; 1024 applies when engineInit(int, SecureRandom) is
     * never called, and no range check is made on values set later.
     */
    private int keySize = 1024;
    /**
     * May stay null after engineInit; generateParams then substitutes a new SecureRandom before
     * any draw, including those made in computeGenerator.
     */
    private SecureRandom random;
    /**
     * Cached result; null means the next engineGenerateParameters call runs the full, possibly
     * slow, generation.
     */
    private AlgorithmParameters params;

    static final BigInteger p512;
    static final BigInteger q512;
    static final BigInteger g512;
    static final BigInteger p768;
    static final BigInteger q768;
    static final BigInteger g768;
    static final BigInteger p1024;
    static final BigInteger q1024;
    static final BigInteger g1024;
    /**
     * May be null, so every trace call below is guarded; public engine methods trace with mask
     * 16384 and private helpers with 8192.
     */
    private static Debug debug;
    private static String className;
    private static final BigInteger two;
    private static final int SUBPRIME_BITS = 160;
    /**
     * Modulus that keeps seed arithmetic within 160 bits, so seed plus an offset wraps instead of
     * growing.
     */
    private static final BigInteger twoPow160;
    private static final int PRIME_CERTAINTY = 80;
    /**
     * Texts indexed by position for trace method names, the provider names and the algorithm names
     * looked up below; the static block must fill it before anything reads it.
     */
    private static final String[] strings;

    /**
     * Returns the array unchanged unless it holds exactly one character, which is then XORed with
     * 0x37; the loop body runs once, since any length other than 1 returns at once.
     */
    private static char[] decodeToChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;

        // single-character strings get their only character flipped
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);

        chars[0] ^= 0x37;
        return chars;
    }

    /**
     * XORs each character with a key that repeats every five positions (65, 53, 86, 87, 55); for
     * example index 7 gives 7 % 5 = 2, so key 86. Works in place on the given array and interns
     * the resulting text.
     */
    private static String decodeString(char[] chars) {
        if (chars.length == 0) return "";
        int index = 0;

        do {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 65 : (index % 5 == 1 ? 53 : (index % 5 == 2 ? 86 : (index % 5 == 3 ? 87 : 55)))));
            ++index;
        } while (index < chars.length);

        return (new String(chars)).intern();
    }

    static {

        // The constants below index strings, so strings is assigned first.
        String[] decoded = new String[22];
        decoded[0] = decodeString(decodeToChars(""));
        decoded[1] = decodeString(decodeToChars(""));
        decoded[2] = decodeString(decodeToChars(""));
        decoded[3] = decodeString(decodeToChars(""));
        decoded[4] = decodeString(decodeToChars(""));
        decoded[5] = decodeString(decodeToChars(""));
        decoded[6] = decodeString(decodeToChars(""));
        decoded[7] = decodeString(decodeToChars(""));
        decoded[8] = decodeString(decodeToChars(""));
        decoded[9] = decodeString(decodeToChars(""));
        decoded[10] = decodeString(decodeToChars(""));
        decoded[11] = decodeString(decodeToChars(""));
        decoded[12] = decodeString(decodeToChars(""));
        decoded[13] = decodeString(decodeToChars(""));
        decoded[14] = decodeString(decodeToChars(""));
        decoded[15] = decodeString(decodeToChars(""));
        decoded[16] = decodeString(decodeToChars(""));
        decoded[17] = decodeString(decodeToChars(""));
        decoded[18] = decodeString(decodeToChars(""));
        decoded[19] = decodeString(decodeToChars(""));
        decoded[20] = decodeString(decodeToChars(""));
        decoded[21] = decodeString(decodeToChars(""));
        strings = decoded;
        debug = Debug.getInstance(decodeString(decodeToChars("")));
        className = decodeString(decodeToChars(""));

        // Each constant is parsed as base-16 text, or left null when its source string is empty.
        p512 = strings[18].isEmpty() ? null : new BigInteger(strings[18], 16);
        q512 = strings[15].isEmpty() ? null : new BigInteger(strings[15], 16);
        g512 = strings[21].isEmpty() ? null : new BigInteger(strings[21], 16);
        p768 = strings[19].isEmpty() ? null : new BigInteger(strings[19], 16);
        q768 = strings[16].isEmpty() ? null : new BigInteger(strings[16], 16);
        g768 = strings[13].isEmpty() ? null : new BigInteger(strings[13], 16);
        p1024 = strings[20].isEmpty() ? null : new BigInteger(strings[20], 16);
        q1024 = strings[17].isEmpty() ? null : new BigInteger(strings[17], 16);
        g1024 = strings[14].isEmpty() ? null : new BigInteger(strings[14], 16);
        two = BigInteger.valueOf(2L);
        twoPow160 = two.pow(160);
    }

    /**
     * Creates a parameter generator for the Digital Signature
     * Algorithm.
     */
    public DSAParameterGenerator() {
        if (debug != null) {
            debug.entry(16384L, className, strings[11]);
            debug.exit(16384L, className, strings[11]);
        }

    }

    /**
     * Generates parameters.
     *
     * @return the new AlgorithmParameters object.
     */
    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        if (debug != null) {
            debug.entry(16384L, className, strings[12]);
        }

        // Parameters are produced at most once per initialization; repeated calls return the same
        // object until engineInit clears or replaces it.
        if (params == null) {
            generateParams();
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[12], params);
        }

        return params;
    }

    /**
     * Initializes the parameter generator to generate parameters for
     * the given algorithm.
     *
     * @param params the parameters.
     * @param random the source of randomness.
     * @exception InvalidAlgorithmParameterException if the
     * given parameters are inappropriate for this parameter
     * generator.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params,
                              SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] args = new Object[]{params, random};
            debug.entry(16384L, className, strings[6], args);
        }

        // With a spec, no generation happens: the spec is converted immediately and random is used
        // only if params later ends up null.
        this.random = random;
        this.initParams(params);
        if (debug != null) {
            debug.exit(16384L, className, strings[6]);
        }

    }

    /**
     * Sets the parameters to the specified values.
     */
    private void initParams(AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(8192L, className, strings[9], paramSpec);
        }

        AlgorithmParameters algParams;
        try {
            // If this algorithm is unavailable, params is cleared rather than failing, so
            // engineGenerateParameters later falls back to generateParams.
            algParams = AlgorithmParameters.getInstance(strings[10]);
        } catch (NoSuchAlgorithmException e) {
            this.params = null;
            if (debug != null) {
                debug.exit(8192L, className, strings[9]);
            }

            return;
        }

        try {
            algParams.init(paramSpec);
        } catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.exception(8192L, className, strings[9], e);
            }

            // The original InvalidParameterSpecException is reported only to the trace, not
            // attached as a cause.
            throw new InvalidAlgorithmParameterException();
        }

        this.params = algParams;
        if (debug != null) {
            debug.exit(8192L, className, strings[9]);
        }

    }

    /**
     * Initializes the parameter generator for a particular
     * keysize and source of randomness.
     *
     * @param keysize the size (number of bits) of the prime modulus.
     * @param random the source of randomness.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        if (debug != null) {
            debug.entry(16384L, className, strings[6]);
        }

        this.keySize = keysize;
        this.random = random;
        // Clearing the cache forces regeneration with the new size on the next
        // engineGenerateParameters call.
        this.params = null;
        if (debug != null) {
            debug.exit(16384L, className, strings[6]);
        }

    }

    /**
     * Generates a generator g from p and q. The formula used
     * is: g = h^((p - 1)/q) mod p, where h is a random number
     * with 1 < h < p, chosen again until g != 1.
     */
    private BigInteger computeGenerator(BigInteger p, BigInteger q) {
        if (debug != null) {
            Object[] args = new Object[]{p, q};
            debug.entry(8192L, className, strings[8], args);
        }

        // (p - 1)/q is exact because generateParams builds p so that q divides p - 1.
        BigInteger exponent = p.subtract(BigInteger.ONE).divide(q);

        while (true) {
            BigInteger h;

            do {
                int bitLength = p.bitLength();
                // Draws a value below 2^bitLength and rejects it unless 1 < h < p, giving a
                // uniform h in that range.
                h = new BigInteger(bitLength, this.random);
            } while (h.compareTo(p) >= 0 || h.compareTo(BigInteger.ONE) <= 0);

            BigInteger g = h.modPow(exponent, p);
            // A result of 1 gives a useless generator, so another h is tried.
            if (g.compareTo(BigInteger.ONE) != 0) {
                if (debug != null) {
                    debug.exit(8192L, className, strings[8], g);
                }

                return g;
            }
        }
    }

    /**
     * Sets the internal parameters to the specified values.
     */
    private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
        if (debug != null) {
            Object[] args = new Object[]{p, q, g};
            debug.entry(8192L, className, strings[7], args);
        }

        try {
            this.initParams(new DSAParameterSpec(p, q, g));
        } catch (InvalidAlgorithmParameterException e) {
            if (debug != null) {
                debug.exception(8192L, className, strings[7], e);
            }

            // Parameters built here come from generateParams, so an invalid-spec failure is
            // rethrown unchecked because engineGenerateParameters cannot declare it.
            throw new RuntimeException(e.toString());
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[7]);
        }

    }

    private byte[] xorBytes(byte[] first, byte[] second) {
        // Length follows first, so second must be at least as long or indexing throws; both inputs
        // here are digests from the same MessageDigest.
        byte[] result = new byte[first.length];
        if (debug != null) {
            Object[] args = new Object[]{first, second};
            debug.entry(8192L, className, strings[0], args);
        }

        for (int index = 0; index < result.length; ++index) {
            result[index] = (byte) (first[index] ^ second[index]);
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[0], result);
        }

        return result;
    }

    /**
     * Generates the parameters of a prime modulus p (where
     * p's length is based on the given keysize) and subprime
     * divisor q (160 bits long).
     */
    private void generateParams() {
        if (debug != null) {
            debug.entry(8192L, className, strings[2]);
        }

        if (this.random == null) {
            this.random = new SecureRandom();
        }
        int keySize = this.keySize;
        // Splits L - 1 into n full 160-bit blocks plus b leftover bits; for L = 1024, n = 1023 /
        // 160 = 6 and b = 1023 - 960 = 63.
        int n = (keySize - 1) / 160;
        int b = keySize - 1 - 160 * n;
        BigInteger twoPowLMinus1 = two.pow(keySize - 1);
        BigInteger twoPowB = two.pow(b);

        while (true) {
            BigInteger seed;
            BigInteger q;
            MessageDigest digest;

            do {
                // 20 random bytes give a 160-bit non-negative seed.
                byte[] seedBytes = new byte[20];
                this.random.nextBytes(seedBytes);
                seed = new BigInteger(1, seedBytes);

                try {
                    // Provider preference is strings[4], then strings[1], otherwise strings[5]; a
                    // missing algorithm or provider becomes an unchecked exception.
                    if (Security.getProvider(strings[4]) == null) {
                        if (Security.getProvider(strings[1]) == null) {
                            digest = MessageDigest.getInstance(strings[3], strings[5]);
                        } else {
                            digest = MessageDigest.getInstance(strings[3], strings[1]);
                        }
                    } else {
                        digest = MessageDigest.getInstance(strings[3], strings[4]);
                    }
                } catch (NoSuchAlgorithmException e) {
                    if (debug != null) {
                        debug.exception(8192L, className, strings[2], e);
                    }

                    throw new RuntimeException(e.getMessage());
                } catch (NoSuchProviderException e) {
                    if (debug != null) {
                        debug.exception(8192L, className, strings[2], e);
                    }

                    throw new RuntimeException(e.getMessage());
                }

                // q is derived from the digest of the seed XORed with the digest of (seed + 1) mod
                // 2^160.
                digest.update(seedBytes, 0, seedBytes.length);
                byte[] hash = digest.digest();
                BigInteger nextSeed = seed.add(BigInteger.ONE);
                nextSeed = nextSeed.mod(twoPow160);
                digest.reset();
                byte[] nextSeedBytes = nextSeed.toByteArray();
                digest.update(nextSeedBytes, 0, nextSeedBytes.length);
                hash = this.xorBytes(hash, digest.digest());
                // Setting bit 0 makes q odd and setting bit 159 fixes its top bit; a candidate
                // that fails the primality test (error at most 2^-80) causes a new seed.
                q = (new BigInteger(1, hash)).setBit(0);
                q = q.setBit(159);
            } while (!q.isProbablePrime(80));

            // Each attempt hashes n + 1 consecutive seed values starting at seed + offset; offset
            // starts at 2 because seed and seed + 1 were spent on q.
            BigInteger offset = two;
            for (int counter = 0; counter != 4096; ++counter) {
                BigInteger[] values = new BigInteger[n + 1];
                BigInteger base = seed.add(offset);

                for (int k = 0; k <= n; ++k) {
                    // digest(byte[]) hashes and resets in one call, so the digest object is reused
                    // safely for every block.
                    values[k] = new BigInteger(1, digest.digest(base.add(BigInteger.valueOf((long) k)).mod(twoPow160).toByteArray()));
                }

                BigInteger w = values[0];

                // Blocks 0 to n - 1 are placed at 160-bit positions; block n is added separately
                // below, truncated to b bits.
                for (int k = 1; k < n; ++k) {
                    BigInteger shifted = values[k];
                    shifted = shifted.shiftLeft(160 * k);
                    w = w.add(shifted);
                }

                BigInteger last = values[n];
                // For L = 1024 the last block keeps 63 bits and is shifted by 960, so W stays
                // below 2^1023 and adding 2^1023 yields a 1024-bit X.
                last = last.mod(twoPowB);
                last = last.shiftLeft(160 * n);
                BigInteger x = w.add(last);
                x = x.add(twoPowLMinus1);
                BigInteger twoQ = two.multiply(q);
                // Subtracting (X mod 2q) - 1 makes p ≡ 1 mod 2q; for example X = 100 and q = 7
                // give remainder 2 and p = 99, and 99 mod 14 = 1.
                BigInteger remainder = x.mod(twoQ);
                BigInteger p = x.subtract(remainder.subtract(BigInteger.ONE));
                // The subtraction can pull p below 2^(L-1), so the size check comes before the
                // costly primality test.
                if (p.compareTo(twoPowLMinus1) >= 0 && p.isProbablePrime(80)) {
                    this.initFromValues(p, q,
                            this.computeGenerator(p, q));
                    if (debug != null) {
                        debug.exit(8192L, className, strings[2]);
                    }

                    return;
                }

                // Advancing by n + 1 keeps each attempt's hashed seed values disjoint; after 4096
                // failed attempts the outer loop starts over with a new seed and a new q.
                offset = offset.add(BigInteger.valueOf((long) n)).add(BigInteger.ONE);
            }
        }
    }
}

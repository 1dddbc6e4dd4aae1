/*
 * Produces DES secret keys for the JCE KeyGenerator API in one of two modes chosen by the
 * engineInit overloads. The spec-based engineInit sets the hardwareMode, useLabel and label fields
 * from a CCAAlgorithmParameterSpec. The other two overloads keep whatever mode was set before and
 * only check the key size and the random source. engineGenerateKey then reads those fields. In
 * hardware mode it takes a 64-byte token from generateHardwareKey through the HIKM CSNBKGNJ call
 * and may wrap it under the label; otherwise it draws eight random bytes, forces odd parity with
 * setOddParity and repeats until DESKeySpec.isWeak returns false. Tracing goes through the static
 * debug object whenever it is non-null, and messages, names and call arguments come from the
 * strings table built at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates Symmetric Keys based on the CCA Provider mode.
 * a) Hardware Key Generation, b) Java Key Generation
 */
public final class DESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Source of randomness for software keys. It stays null until an engineInit supplies one or
     * engineGenerateKey creates one lazily, and after that it is reused for every later key.
     */
    private java.security.SecureRandom secureRandom = null;
    /**
     * False means software generation. Only the CCAAlgorithmParameterSpec overload of engineInit
     * changes it; engineInit(int, ...) and engineInit(SecureRandom) leave it as they find it.
     */
    private boolean hardwareMode = false;
    /**
     * Read only when hardwareMode is true, where it selects wrapping the hardware token under
     * label.
     */
    private boolean useLabel = false;
    /**
     * Taken from the parameter spec only for hardware type 0, and cleared for every other type.
     */
    private String label = null;

    /**
     * Tracing is active only when this is non-null. Every method tests it before each trace call,
     * so no trace work, such as hex dumping, happens otherwise.
     */
    private static Debug debug = Debug.getInstance(charsToString(xorToChars("")));
    private static String debugClassName = charsToString(xorToChars(""));
    /**
     * Static initialisers run in declaration order, so this mask and the strings table below are
     * both set before any instance or any setOddParity call can read them.
     */
    private static final byte[] parityMask = createParityMask();
    /**
     * Indexed by fixed positions from 0 to 42 for trace text, exception messages, type and
     * algorithm names, the charset name and the CCA rule values; decodeStrings fills all 43 slots.
     */
    private static final String[] strings = decodeStrings();

    /**
     * DESKeyGenerator constructor.
     */
    public DESKeyGenerator() {

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[17]);
        }

        // Runs on each construction, before any engineInit or engineGenerateKey can be reached
        // through this instance.
        IBMJCECCA.ensureInitialized();

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[17]);
        }

    }

    /**
     * Stores the source of randomness. Checks for hardware mode setting.
     * 
     * @param random a parameter for secure random.
     * @exception Throws an InvalidParameterException if a SecureRandom is
     *            given in hardware mode.
     * 
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[6], random);
        }

        // The new random replaces any earlier one. In hardware mode only null is accepted, because
        // hardware generation never uses a random source; in software mode any value, including
        // null, is accepted.
        secureRandom = random;

        /*
         * A SecureRandom cannot be used in hardware mode.
         */
        if ((null != secureRandom) && (true == hardwareMode)) {
            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.text(16384L,
                        DESKeyGenerator.debugClassName, strings[6], strings[7]);
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[6]);
            }
            // InvalidParameterException is unchecked, which suits this overload since it declares
            // no checked exceptions.
            throw new InvalidParameterException(strings[7]);

        }

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[6]);
        }
    }

    /**
     * Checks the hardware mode setting and the key size. Supported key sizes
     * are 56 bits, not including parity bits.
     * 
     * @param algorithmParameterSpec
     *            Key generation parameters.
     * 
     * @param random a parameter for secure random.
     * 
     * @exception throws an InvalidParameterException for invalid keysize.
     * @exception throws an InvalidAlgorithmParameterException for an
     *            unsupported parameter spec or a given SecureRandom.
     * 
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[6],
                    algorithmParameterSpec, random);
        }

        // Any other spec type, including null, ends in the else branch with
        // InvalidAlgorithmParameterException.
        if (algorithmParameterSpec instanceof CCAAlgorithmParameterSpec) {

            /*
             * See if Hardware is being used.
             */

            byte hardwareType = ((CCAAlgorithmParameterSpec) algorithmParameterSpec)
                    .getHwType();

            // Hardware type 1 chooses hardware generation without a label, type 0 chooses hardware
            // with the spec's label, and every other value returns to software generation.
            if (hardwareType == 1) {
                hardwareMode = true;
                useLabel = false;
                label = null;
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.text(16384L,
                            DESKeyGenerator.debugClassName, strings[6],
                            strings[10]);
                }
            } else if (hardwareType == 0) {
                hardwareMode = true;
                useLabel = true;
                // The label may be null or empty here. The trace below appends it only when it has
                // text, and engineGenerateKey passes it to wrapKey as it stands.
                label = ((CCAAlgorithmParameterSpec) algorithmParameterSpec)
                        .getLabel();
                if (DESKeyGenerator.debug != null) {
                    String trace = strings[13];

                    if (null != label && !"".equals(label)) {
                        trace = strings[11] + label;
                    }

                    DESKeyGenerator.debug.text(16384L,
                            DESKeyGenerator.debugClassName, strings[6],
                            strings[14] + trace);
                }
            } else {
                hardwareMode = false;
                useLabel = false;
                label = null;
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.text(16384L,
                            DESKeyGenerator.debugClassName, strings[6],
                            strings[9]);
                }
            }

            /*
             * Check for valid size keys.
             */
            int size = ((CCAAlgorithmParameterSpec) algorithmParameterSpec)
                    .getKeySize();
            // Zero passes as well as 56, unlike engineInit(int, ...), which demands exactly 56.
            // For example, a size of 64 throws here even though a DES key holds 64 bits with
            // parity.
            if ((size != 0) && (size != 56)) {
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.text(16384L,
                            DESKeyGenerator.debugClassName, strings[6],
                            strings[12]);
                    DESKeyGenerator.debug.exit(16384L,
                            DESKeyGenerator.debugClassName, strings[6]);
                }
                // The mode fields were already updated above, so after this throw the generator
                // keeps the mode chosen by the rejected spec.
                throw new InvalidParameterException(strings[12]);
            }

            // In this overload a non-null random is rejected in every mode, software mode
            // included, so callers must pass null.
            secureRandom = random;

            /*
             * A SecureRandom cannot be used with these parameters.
             */
            if (null != secureRandom) {
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.text(16384L,
                            DESKeyGenerator.debugClassName, strings[6],
                            strings[7]);
                    DESKeyGenerator.debug.exit(16384L,
                            DESKeyGenerator.debugClassName, strings[6]);
                }
                throw new InvalidAlgorithmParameterException(strings[7]);
            }

            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[6]);
            }
        }

        else {

            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.text(16384L,
                        DESKeyGenerator.debugClassName, strings[6],
                        strings[8]);
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[6]);
            }
            throw new InvalidAlgorithmParameterException(strings[8]);
        }
    }

    /**
     * Checks the key size. Supported key sizes are 56 bits, not including
     * parity bits.
     * 
     * @param keySize
     *            the keysize. This is an algorithm-specific metric, usually
     *            expressed in number of bits.
     * 
     * @param random a parameter for secure random.
     * 
     * @exception Throws an InvalidParameterException for invalid keysize.
     * 
     */
    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[6],new Integer(keySize), random);
        }

        // Only the exact value 56 is accepted here; both 0 and 64 throw.
        if (keySize != 56) {

            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.text(16384L,
                        DESKeyGenerator.debugClassName, strings[6],
                        strings[12]);
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[6]);
            }
            throw new InvalidParameterException(strings[12]);
        }
        // Delegating applies the hardware-mode random check and stores the random. The mode itself
        // stays whatever an earlier spec set.
        engineInit(random);

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[6]);
        }
    }

    /**
     * Generates a key. Supported key sizes are 56 bits, not including parity
     * bits. If SecureRandom is needed, and it hasn't been initialized, the
     * getInstance is called to get an instance of a random number generator.
     * 
     * @return the new DESKey object.
     * @see com.ibm.crypto.hdwrCCA.provider.DESKey
     * 
     */
    @Override
    protected SecretKey engineGenerateKey() {

        // Stays null if software generation hits InvalidKeyException, in which case this method
        // returns null.
        DESKey key = null;
        byte[] anArrayofBytes = null;

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[2]);
        }

        // Hardware mode ignores secureRandom entirely; the key bytes are the 64-byte token from
        // generateHardwareKey.
        if (true == hardwareMode) {

            /*
             * Use hardware to generate key. Make call to HW key manager to
             * generate the key.
             */
            anArrayofBytes = generateHardwareKey();

            try {
                // The two-argument DESKey constructor takes a type name from the strings table
                // along with the raw token. A rejection becomes an unchecked exception because
                // engineGenerateKey declares no checked ones.
                key = new DESKey(strings[4],
                        anArrayofBytes);
            } catch (InvalidKeyException exception) {
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.exception(16384L,
                            DESKeyGenerator.debugClassName, strings[2],
                            exception);
                    DESKeyGenerator.debug.exit(16384L,
                            DESKeyGenerator.debugClassName, strings[2]);
                }
                throw new RuntimeException(new String(
                        strings[0] + exception.getMessage()));
            }

            /*
             * Create the label version.
             */

            if (true == useLabel) {

                try {
                    SymmetricKeyUtils symkey = new SymmetricKeyUtils();
                    // Wrapping works on the encoded form of the first key, so the unlabelled
                    // DESKey is only an intermediate and is replaced by the wrapped one.
                    byte[] insideKeyValue = key.getEncoded();

                    byte[] outsideKeyValue = symkey.wrapKey(label,
                            insideKeyValue);
                    key = new DESKey(strings[3], outsideKeyValue);

                } catch (Exception exception) {
                    if (DESKeyGenerator.debug != null) {
                        DESKeyGenerator.debug.exception(16384L,
                                DESKeyGenerator.debugClassName, strings[2],
                                exception);
                        DESKeyGenerator.debug.exit(16384L,
                                DESKeyGenerator.debugClassName, strings[2]);
                    }
                    // Any failure while wrapping ends key generation with an unchecked exception
                    // that carries the cause's message.
                    throw new RuntimeException(strings[5] + exception.getMessage() );
                }
            }
        }

        /*
         * If in Java mode
         */
        else {
            // The generator created here is kept in the field, so the algorithm lookup happens at
            // most once per instance unless an engineInit replaces it.
            if (secureRandom == null) {
                try {
                    secureRandom = java.security.SecureRandom
                            .getInstance(strings[1]);
                } catch (NoSuchAlgorithmException exception) {
                    if (DESKeyGenerator.debug != null) {
                        DESKeyGenerator.debug.exception(16384L,
                                DESKeyGenerator.debugClassName, strings[2],
                                exception);
                    }
                    // If the named algorithm is not available, the platform default SecureRandom
                    // is used instead, so generation still proceeds.
                    secureRandom = new java.security.SecureRandom();
                }
            }

            try {
                // Eight bytes make one DES key: seven key bits in each byte plus a parity bit in
                // the low bit, 56 key bits in all.
                anArrayofBytes = new byte[8];

                do {
                    // Each round draws fresh bytes and fixes parity before the weak-key test, so
                    // the bytes tested are exactly the bytes kept. A weak or semi-weak result
                    // simply repeats the draw.
                    secureRandom.nextBytes(anArrayofBytes);
                    setOddParity(anArrayofBytes, 0);
                } while (javax.crypto.spec.DESKeySpec.isWeak(
                        anArrayofBytes, 0));

                // The one-argument DESKey constructor is used for software keys, in contrast to
                // the typed constructor on the hardware path.
                key = new DESKey(anArrayofBytes);
            } catch (InvalidKeyException exception) {
                if (DESKeyGenerator.debug != null) {
                    DESKeyGenerator.debug.exception(16384L,
                            DESKeyGenerator.debugClassName, strings[2],
                            exception);
                }
            }
        }

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[2], key);
        }
        // In hardware mode, failures surface as RuntimeException before this point, so only the
        // software path can return null.
        return key;
    }

    /**
     * Generates a key. Called only when using hardware mode. Makes a call to
     * the hardware key manager.
     * 
     * @return a byte[] key.
     * 
     * @exception throws a RunTime Exception for Invalid Argument passed.
     * @exception throws a RunTime Exception for non-zero return code.
     * 
     */

    private byte[] generateHardwareKey() {

        // Key token structure that holds generated key.
        byte[] key_token;
        // Created only when tracing is on, and every use is guarded by the same debug check.
        HexDumpEncoder encoder = null;

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[27]);
            encoder = new HexDumpEncoder();
        }

        /*
         * Parameters for CSNBKGN call.
         */
        HIKM hikm = new HIKM();

        // return code
        hikmNativeInteger return_code = new hikmNativeInteger(0);
        
        // reason code
        hikmNativeInteger reason_code = new hikmNativeInteger(0);

        // length of return_exit_data
        hikmNativeInteger return_data_length = new hikmNativeInteger(0);

        // buffer to contain return & exit data
        byte[] return_exit_data = new byte[0]; // not used

        // Zero-length buffers are passed for the call's optional inputs; rule_array_count is empty
        // rather than holding a count.
        byte[] rule_array_count = new byte[0]; // empty

        byte[] chaining_vector = new byte[0]; // not used

        // rule array values
        byte[] rule_array_value1;
        byte[] rule_array_value2;
        byte[] rule_array_value3;

        // Option bits, all zero
        byte[] option_bits;
        // Eight zero bytes handed to the call as option_bits through the alias below.
        byte[] bit_map = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        // Copy of the key token
        byte[] key_token_copy;

        // encode the rule array values
        try {

            // Each rule value is encoded with the charset named by strings[38] rather than the
            // platform default, so the bytes sent to the call do not depend on the JVM's default
            // encoding.
            rule_array_value1 = new String(strings[20])
                    .getBytes(strings[38]);

            rule_array_value2 = new String(strings[31]).getBytes(
                    strings[38]);

            rule_array_value3 = new String(strings[24]).getBytes(
                    strings[38]);

        } // catch UnsupportedEncodingException
        catch (UnsupportedEncodingException exception) {
            if (null != DESKeyGenerator.debug) {
                DESKeyGenerator.debug.exception(16384L,
                        DESKeyGenerator.debugClassName, strings[27],
                        exception);
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[42]);
            }
            // A missing charset stops generation with an unchecked exception, since callers up to
            // engineGenerateKey declare no checked exceptions.
            throw new RuntimeException(strings[35]);
        }

        // option_bits refers to the same array as bit_map, not a copy.
        option_bits = bit_map;

        // Allocate key token buffer with correct length.        
        key_token = new byte[64];

        // zero the buffer
        for (int index = 0; index < key_token.length; index++) {
            // Java already zeroes new arrays, so this loop only makes the starting state explicit;
            // the call receives a fully zero 64-byte token.
            key_token[index] = 0;
        }

        // The clone is a separate zero buffer of the same length, so the call gets two distinct
        // token arrays rather than one array passed twice.
        key_token_copy = (byte[]) key_token.clone();

        // Dumps all codes and buffers before the call so they can be compared with the dump taken
        // after it.
        if (null != DESKeyGenerator.debug) {
            String hex1 = encoder.encodeBuffer(return_exit_data);
            String hex2 = encoder.encodeBuffer(rule_array_count);
            String hex3 = encoder.encodeBuffer(chaining_vector);
            String hex4 = encoder.encodeBuffer(rule_array_value1);
            String hex5 = encoder.encodeBuffer(rule_array_value2);
            String hex6 = encoder.encodeBuffer(rule_array_value3);
            String hex7 = encoder.encodeBuffer(option_bits);
            String hex8 = encoder.encodeBuffer(key_token);
            String hex9 = encoder.encodeBuffer(key_token_copy);

            DESKeyGenerator.debug
                    .text(
                            16384L,
                            DESKeyGenerator.debugClassName,
                            strings[27],
                            strings[26]
                                    + return_code.getValue()
                                    + strings[30]
                                    + reason_code.getValue()
                                    + strings[23]
                                    + return_data_length.getValue()
                                    + strings[41]
                                    + hex1
                                    + strings[34]
                                    + hex2
                                    + strings[25]
                                    + hex3
                                    + strings[19]
                                    + hex4
                                    + strings[37]
                                    + hex5
                                    + strings[29]
                                    + hex6
                                    + strings[22]
                                    + hex7
                                    + strings[40]
                                    + hex8
                                    + strings[33] + hex9 + "\n");
        }

        /*
         * Generate key.
         */
        try {
            // The outcome is read afterwards from return_code and reason_code. Only
            // IllegalArgumentException is caught here, and key_token is what this method returns
            // as the generated token.
            hikm.CSNBKGNJ(return_code, reason_code, return_data_length,
                    return_exit_data, rule_array_value1, rule_array_value2,
                    rule_array_value3, option_bits, rule_array_count,
                    chaining_vector, key_token, key_token_copy);

        } catch (IllegalArgumentException exception) {
            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.exception(16384L,
                        DESKeyGenerator.debugClassName, strings[27],
                        exception);
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[42]);
            }
            throw new RuntimeException(strings[18]
                    + exception);
        }

        // The second dump shows what the call changed in each code and buffer.
        if (DESKeyGenerator.debug != null) {
            String hex1 = encoder.encodeBuffer(return_exit_data);
            String hex2 = encoder.encodeBuffer(rule_array_count);
            String hex3 = encoder.encodeBuffer(chaining_vector);
            String hex4 = encoder.encodeBuffer(rule_array_value1);
            String hex5 = encoder.encodeBuffer(rule_array_value2);
            String hex6 = encoder.encodeBuffer(rule_array_value3);
            String hex7 = encoder.encodeBuffer(option_bits);
            String hex8 = encoder.encodeBuffer(key_token);
            String hex9 = encoder.encodeBuffer(key_token_copy);

            DESKeyGenerator.debug
                    .text(
                            16384L,
                            DESKeyGenerator.debugClassName,
                            strings[27],
                            strings[36]
                                    + return_code.getValue()
                                    + strings[30]
                                    + reason_code.getValue()
                                    + strings[23]
                                    + return_data_length.getValue()
                                    + strings[41]
                                    + hex1
                                    + strings[34]
                                    + hex2
                                    + strings[25]
                                    + hex3
                                    + strings[19]
                                    + hex4
                                    + strings[37]
                                    + hex5
                                    + strings[29]
                                    + hex6
                                    + strings[22]
                                    + hex7
                                    + strings[40]
                                    + hex8
                                    + strings[33] + hex9 + "\n");
        }

        // Exit with exception if returns an error.        
        if (return_code.getValue() != 0) {
            // Any non-zero return code counts as failure. The exception message carries both the
            // return and reason codes so the CCA condition can be identified.
            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.text(16384L,
                        DESKeyGenerator.debugClassName, strings[27],
                        strings[28] + return_code.getValue()
                                + strings[21]
                                + reason_code.getValue());
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[27]);
            }
            throw new RuntimeException(strings[39]
                    + return_code.getValue()
                    + strings[32]
                    + reason_code.getValue());
        }

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[27],
                    key_token);
        }
        // The returned array is the same key_token buffer that was passed to the call, not a copy.
        return key_token;

    }

    /**
     * Adjust DES key parity and generate an odd parity bit for each of the
     * eight key bytes starting at the offset. The key bytes are modified.
     * If the <code>key</code> byte array is null, then return without modifying.
     *
     * @param key the byte array containing the key value
     * @param offset beginning byte index
     */
    static void setOddParity(byte[] key, int offset) {
        int k, parityCount;
        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.entry(16384L,
                    DESKeyGenerator.debugClassName, strings[16], key, new Integer(offset));
        }

        // Precondition: a non-null key must hold at least offset + 8 bytes, or the loop throws
        // ArrayIndexOutOfBoundsException.
        int i;
        if (key == null) {
            if (DESKeyGenerator.debug != null) {
                DESKeyGenerator.debug.exit(16384L,
                        DESKeyGenerator.debugClassName, strings[15]);
            }
            return;
        }
        i = 0;
        while (i < 8) {

            // Counts how many of the seven high bits are set; bit 0 is the parity bit and is not
            // counted.
            for (parityCount = 0, k = 0; k < DESKeyGenerator.parityMask.length; k++) {
                // The byte and the mask both widen to int with sign extension. The 0x80 mask
                // therefore still matches a byte whose top bit is set, because both become the
                // same negative value.
                if ((key[i + offset] & DESKeyGenerator.parityMask[k]) == DESKeyGenerator.parityMask[k]) {
                    parityCount++;
                }
            }

            // Worked example: 0x03 has one counted bit (0x02), an odd count, so bit 0 is cleared,
            // giving 0x02. 0x00 has zero counted bits, so bit 0 is set, giving 0x01. Either way
            // the byte ends with an odd number of set bits.
            if ((parityCount & 1) == 1) {
                key[i + offset] &= (byte) (0xFE);
            } else {
                key[i + offset] |= (byte) (0x01);
            }
            i++;
        }

        if (DESKeyGenerator.debug != null) {
            DESKeyGenerator.debug.exit(16384L,
                    DESKeyGenerator.debugClassName, strings[16]);
        }
    }

    // First decoding step: a single character is XORed with a fixed value.
    private static char[] xorToChars(java.lang.String s)
    {
        // toCharArray returns a fresh array, so the in-place XOR never touches the string passed
        // in.
        char[] ch = s.toCharArray();
        char[] c = ch;
        // Only a one-character input is changed, by XORing its character with 0x4a. Zero-length
        // input returns at once, and longer input is returned unchanged.
        if (((c = c).length < 2))
        {
            if ((c.length == 0))
            {
                return c;
            }
            c[0] ^= 0x4a;
        }
        else
        {
            c = ch;
        }
        return c;
    }

    // Second decoding step: each character is XORed with a five-value key cycle.
    private static java.lang.String charsToString(char[] c)
    {
        // The array is changed in place. Index i is XORed with entry i % 5 of the cycle below, so
        // index 7 uses 98 and index 10 uses 34 again; a zero-length array skips the loop.
        boolean done = ((c.length == 0));
        for (int i = 0; !done; i++) {
            if (i >= c.length)
                return new java.lang.String(c).intern();
            char encrypted = c[i];
            int j = i % 5;
            int key = j == 0 ? 34 : j == 1 ? 108 : j == 2 ? 98 : j == 3 ? 55 : 74;
            c[i] = (char )(encrypted ^ key);
            // done becomes true after the last index, so the loop normally ends here rather than
            // through the bounds check at its top.
            done = (c.length <= i + 1);
        }

        // Interning makes equal results share one String instance.
        return new java.lang.String(c).intern();
    }

    /**
     * Each slot gets its own char array from xorToChars, so the in-place XOR in charsToString
     * never affects another slot.
     */
    private static String[] decodeStrings() {
        String[] array = new String[43];
        for (int i = 0; i < array.length; i++) {
            array[i] = charsToString(xorToChars(""));
        }
        return array;

    }

    /**
     * Seven single-bit masks, 0x80 down to 0x02, cover every bit except the parity bit 0x01.
     */
    private static byte[] createParityMask()
    {
        return new byte[] {
            (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02
        };
    }
}

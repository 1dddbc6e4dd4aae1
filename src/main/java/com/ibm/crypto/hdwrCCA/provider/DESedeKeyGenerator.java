/*
 * Creates triple-DES secret keys, either in software from a SecureRandom or through the HIKM
 * routine CSNBKGNJ, with an optional wrap of the hardware key under a label. The three engineInit
 * variants set the fields that engineGenerateKey later reads: keySize, useHardware, useLabel,
 * label and random. With no init at all, the defaults give a 168-bit key made in software.
 * Hardware mode can only be selected through a CCAAlgorithmParameterSpec, and in that mode a
 * non-null SecureRandom is refused. Every method brackets its work with debug entry and exit
 * traces when a Debug instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator
extends KeyGeneratorSpi {
    /**
     * Key size in bits. The init methods accept only 112 or 168, and either value is still stored
     * in a 24-byte key.
     */
    private int keySize = 168;
    /**
     * When this is null, the software path of engineGenerateKey creates a generator on first use
     * and keeps it for later calls.
     */
    private SecureRandom random;
    /**
     * Set to true only by the spec-based engineInit, and it routes engineGenerateKey to
     * generateHardwareKeyBytes.
     */
    private boolean useHardware;
    /**
     * Only ever true together with useHardware. It makes engineGenerateKey pass the hardware key
     * through wrapKey.
     */
    private boolean useLabel;
    /**
     * Taken from the spec when hwType is 0 and handed unchanged to wrapKey.
     */
    private String label;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        // The class's strings are stored masked and decoded once at load time.
        String[] stringArray = new String[42];
        // Each of the 42 slots is passed through prepareChars and then decode. The methods below
        // use these slots by index for trace texts, exception messages, algorithm names and the
        // values sent to the hardware call.
        for (int i = 0; i < stringArray.length; ++i) {
            stringArray[i] = decode(prepareChars(""));
        }
        strings = stringArray;
        debug = Debug.getInstance(decode(prepareChars("")));
        className = decode(prepareChars(""));
    }

    /**
     * A new generator starts in software mode with no label. The provider's ensureInitialized call
     * runs between the trace entry and exit.
     */
    public DESedeKeyGenerator() {
        this.useHardware = false;
        this.useLabel = false;
        this.label = null;
        if (debug != null) {
            debug.entry(16384, className, strings[2]);
        }
        IBMJCECCA.ensureInitialized();
        if (debug != null) {
            debug.exit(16384, className, strings[2]);
        }
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        if (debug != null) {
            debug.entry(16384, className, strings[0], secureRandom);
        }
        this.random = secureRandom;
        if (null != this.random && true == this.useHardware) {
            if (debug != null) {
                debug.text(16384, className, strings[0], strings[12]);
                debug.exit(16384, className, strings[0]);
            }
            throw new InvalidParameterException(strings[12]);
        }
        if (debug != null) {
            debug.exit(16384, className, strings[0]);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384, className, strings[0], algorithmParameterSpec, secureRandom);
        }
        if (algorithmParameterSpec instanceof CCAAlgorithmParameterSpec) {
            byte by = ((CCAAlgorithmParameterSpec)algorithmParameterSpec).getHwType();
            if (by == 1) {
                this.useHardware = true;
                this.useLabel = false;
                this.label = null;
                if (debug != null) {
                    debug.text(16384, className, strings[0], strings[15]);
                }
            } else if (by == 0) {
                this.useHardware = true;
                this.useLabel = true;
                this.label = ((CCAAlgorithmParameterSpec)algorithmParameterSpec).getLabel();
                if (debug != null) {
                    String string = strings[10];
                    // The label only appears in the trace text when it is neither null nor empty.
                    if (null != this.label && !"".equals(this.label)) {
                        string = strings[9] + this.label;
                    }
                    debug.text(16384, className, strings[0], strings[11] + string);
                }
            } else {
                this.useHardware = false;
                this.useLabel = false;
                this.label = null;
                if (debug != null) {
                    debug.text(16384, className, strings[0], strings[14]);
                }
            }
            int n = ((CCAAlgorithmParameterSpec)algorithmParameterSpec).getKeySize();
            // A spec key size of 0 keeps the current keySize. Any other value than 112 or 168
            // throws the unchecked InvalidParameterException rather than the declared exception.
            if (n != 0) {
                switch (n) {
                    case 112: 
                    case 168: {
                        this.keySize = n;
                        break;
                    }
                    default: {
                        if (debug != null) {
                            debug.text(16384, className, strings[0], strings[1]);
                            debug.exit(16384, className, strings[0]);
                        }
                        throw new InvalidParameterException(strings[1]);
                    }
                }
            }
            this.random = secureRandom;
            // This rule holds in all three modes, so a software spec init must pass null and then
            // relies on the generator created lazily in engineGenerateKey.
            if (null != this.random) {
                if (debug != null) {
                    debug.text(16384, className, strings[0], strings[12]);
                    debug.exit(16384, className, strings[0]);
                }
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
            if (debug != null) {
                debug.exit(16384, className, strings[0]);
            }
        } else {
            if (debug != null) {
                debug.text(16384, className, strings[0], strings[13]);
                debug.exit(16384, className, strings[0]);
            }
            throw new InvalidAlgorithmParameterException(strings[13]);
        }
    }

    @Override
    protected void engineInit(int n, SecureRandom secureRandom) {
        if (debug != null) {
            debug.entry(16384, className, strings[0], new Integer(n), secureRandom);
        }
        switch (n) {
            case 112: 
            case 168: {
                this.keySize = n;
                break;
            }
            default: {
                if (debug != null) {
                    debug.text(16384, className, strings[0], strings[1]);
                    debug.exit(16384, className, strings[0]);
                }
                throw new InvalidParameterException(strings[1]);
            }
        }
        this.engineInit(secureRandom);
        if (debug != null) {
            debug.exit(16384, className, strings[0]);
        }
    }

    @Override
    protected SecretKey engineGenerateKey() {
        DESedeKey dESedeKey = null;
        if (debug != null) {
            debug.entry(16384, className, strings[8]);
        }
        if (true == this.useHardware) {
            byte[] byArray = this.generateHardwareKeyBytes();
            try {
                dESedeKey = new DESedeKey(strings[4], byArray);
            }
            catch (InvalidKeyException invalidKeyException) {
                if (debug != null) {
                    debug.exception(16384, className, strings[8], invalidKeyException);
                    debug.exit(16384, className, strings[8]);
                }
                throw new RuntimeException(new String(strings[6] + invalidKeyException.getMessage()));
            }
            // The encoded bytes of the first key are wrapped with the label, and the result
            // becomes a new DESedeKey with a different type string, which replaces the unwrapped
            // key that is returned.
            if (true == this.useLabel) {
                try {
                    SymmetricKeyUtils symmetricKeyUtils = new SymmetricKeyUtils();
                    byte[] byArray2 = dESedeKey.getEncoded();
                    byte[] byArray3 = symmetricKeyUtils.wrapKey(this.label, byArray2);
                    dESedeKey = new DESedeKey(strings[3], byArray3);
                }
                catch (Exception exception) {
                    if (debug != null) {
                        debug.exception(16384, className, strings[8], exception);
                        debug.exit(16384, className, strings[8]);
                    }
                    throw new RuntimeException(strings[5] + exception.getMessage());
                }
            }
        } else {
            byte[] byArray;
            if (this.random == null) {
                // The named algorithm is tried first. If it is missing, the default SecureRandom
                // constructor is used, and either result is kept in the field.
                try {
                    this.random = SecureRandom.getInstance(strings[7]);
                }
                catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                    if (debug != null) {
                        debug.exception(16384, className, strings[8], noSuchAlgorithmException);
                    }
                    this.random = new SecureRandom();
                }
            }
            // Both sizes fill this array as three 8-byte DES keys at offsets 0, 8 and 16.
            byte[] byArray5 = new byte[24];
            if (this.keySize == 168) {
                // For 168 bits, all 24 bytes are random, and parity is set on each 8-byte block.
                this.random.nextBytes(byArray5);
                DESKeyGenerator.setOddParity(byArray5, 0);
                DESKeyGenerator.setOddParity(byArray5, 8);
                DESKeyGenerator.setOddParity(byArray5, 16);
            } else {
                // two-key triple DES: the third key repeats the first
                byArray = new byte[16];
                this.random.nextBytes(byArray);
                DESKeyGenerator.setOddParity(byArray, 0);
                DESKeyGenerator.setOddParity(byArray, 8);
                // This gives the layout K1 K2 K1. For example, random bytes b0..b15 become b0..b15
                // followed by b0..b7, with the parity already fixed on both blocks.
                System.arraycopy(byArray, 0, byArray5, 0, byArray.length);
                System.arraycopy(byArray, 0, byArray5, 16, 8);
                // The 16-byte scratch copy is zeroed once it has been copied.
                Arrays.fill(byArray, (byte)0);
            }
            try {
                dESedeKey = new DESedeKey(byArray5);
            }
            catch (InvalidKeyException invalidKeyException) {
                if (debug != null) {
                    debug.exception(16384, className, strings[8], invalidKeyException);
                    debug.exit(16384, className, strings[8]);
                }
                throw new RuntimeException(invalidKeyException.getMessage());
            }
            // The local key bytes are overwritten with zeros after the key object is built. The
            // exception path throws before reaching this line.
            Arrays.fill(byArray5, (byte)0);
        }
        if (debug != null) {
            debug.exit(16384, className, strings[8], dESedeKey);
        }
        return dESedeKey;
    }

    /**
     * The CSNBKGNJ parameters are built as follows: three native integers starting at 0, three
     * empty arrays, three text values encoded with the charset named by strings[27] (the middle
     * one chosen by keySize), an 8-byte zero array and two 64-byte zero buffers. When debugging,
     * every argument is hex-dumped before and after the call. The method returns the first 64-byte
     * buffer as the call leaves it.
     */
    private byte[] generateHardwareKeyBytes() {
        int n;
        String string;
        HexDumpEncoder hexDumpEncoder = null;
        if (debug != null) {
            debug.entry(16384, className, strings[17]);
            hexDumpEncoder = new HexDumpEncoder();
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger hikmNativeInteger = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger2 = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger3 = new hikmNativeInteger(0);
        byte[] byArray = new byte[0];
        byte[] byArray2 = new byte[0];
        byte[] byArray3 = new byte[0];
        byte[] byArray4 = null;
        byte[] byArray5 = null;
        byte[] byArray6 = null;
        try {
            byArray4 = new String(strings[34]).getBytes(strings[27]);
            // Only this argument depends on the key size: strings[21] is used for 168 bits and
            // strings[39] for 112 bits.
            if (this.keySize == 168) {
                byArray5 = new String(strings[21]).getBytes(strings[27]);
            } else {
                byArray5 = new String(strings[39]).getBytes(strings[27]);
            }
            byArray6 = new String(strings[30]).getBytes(strings[27]);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (null != debug) {
                debug.exception(16384, className, strings[17], unsupportedEncodingException);
                debug.exit(16384, className, strings[23]);
            }
            throw new RuntimeException(strings[16]);
        }
        byte[] byArray7 = new byte[8];
        for (n = 0; n < byArray7.length; ++n) {
            byArray7[n] = 0;
        }
        byte[] byArray8 = new byte[64];
        for (n = 0; n < byArray8.length; ++n) {
            byArray8[n] = 0;
        }
        // The clone gives the call a second, distinct 64-byte zero buffer, so the two output
        // arguments never share storage.
        byte[] byArray9 = (byte[])byArray8.clone();
        if (null != debug) {
            string = strings[33];
            String string2 = hexDumpEncoder.encodeBuffer(byArray);
            String string3 = hexDumpEncoder.encodeBuffer(byArray2);
            String string4 = hexDumpEncoder.encodeBuffer(byArray3);
            String string5 = hexDumpEncoder.encodeBuffer(byArray4);
            String string6 = hexDumpEncoder.encodeBuffer(byArray5);
            String string7 = hexDumpEncoder.encodeBuffer(byArray6);
            String string8 = hexDumpEncoder.encodeBuffer(byArray7);
            String string9 = hexDumpEncoder.encodeBuffer(byArray8);
            String string10 = hexDumpEncoder.encodeBuffer(byArray9);
            string = string + hikmNativeInteger.getValue() + strings[26] + hikmNativeInteger2.getValue() + strings[20] + hikmNativeInteger3.getValue() + strings[38] + string2 + strings[29] + string3 + strings[22] + string4 + strings[41] + string5 + strings[32] + string6 + strings[25] + string7 + strings[19] + string8 + strings[37] + string9 + strings[28] + string10 + "\n";
            debug.text(16384, className, strings[17], string);
        }
        try {
            // This call can only fail in two ways: an IllegalArgumentException is rethrown below,
            // and any other failure is reported through the first native integer.
            hikm.CSNBKGNJ(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger3, byArray, byArray4, byArray5, byArray6, byArray7, byArray2, byArray3, byArray8, byArray9);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            if (debug != null) {
                debug.exception(16384, className, strings[17], illegalArgumentException);
                debug.exit(16384, className, strings[23]);
            }
            throw new RuntimeException(strings[40] + illegalArgumentException);
        }
        if (debug != null) {
            string = strings[31];
            String string11 = hexDumpEncoder.encodeBuffer(byArray);
            String string12 = hexDumpEncoder.encodeBuffer(byArray2);
            String string13 = hexDumpEncoder.encodeBuffer(byArray3);
            String string14 = hexDumpEncoder.encodeBuffer(byArray4);
            String string15 = hexDumpEncoder.encodeBuffer(byArray5);
            String string16 = hexDumpEncoder.encodeBuffer(byArray6);
            String string17 = hexDumpEncoder.encodeBuffer(byArray7);
            String string18 = hexDumpEncoder.encodeBuffer(byArray8);
            String string19 = hexDumpEncoder.encodeBuffer(byArray9);
            string = string + hikmNativeInteger.getValue() + strings[26] + hikmNativeInteger2.getValue() + strings[20] + hikmNativeInteger3.getValue() + strings[38] + string11 + strings[29] + string12 + strings[22] + string13 + strings[41] + string14 + strings[32] + string15 + strings[25] + string16 + strings[19] + string17 + strings[37] + string18 + strings[28] + string19 + "\n";
            debug.text(16384, className, strings[17], string);
        }
        // A nonzero first integer counts as failure. Its value and the second integer's value are
        // put into the exception message so that the cause can be traced.
        if (hikmNativeInteger.getValue() != 0) {
            if (debug != null) {
                debug.text(16384, className, strings[17], strings[24] + hikmNativeInteger.getValue() + strings[18] + hikmNativeInteger2.getValue());
                debug.exit(16384, className, strings[17]);
            }
            throw new RuntimeException(strings[35] + hikmNativeInteger.getValue() + strings[36] + hikmNativeInteger2.getValue());
        }
        if (debug != null) {
            debug.exit(16384, className, strings[17], byArray8);
        }
        // All 64 bytes are returned, and engineGenerateKey passes them straight to the DESedeKey
        // constructor.
        return byArray8;
    }

    private static char[] prepareChars(String string) {
        // Only a one-character input is changed, by XOR with 0x57. Empty and longer inputs are
        // returned as their plain char arrays.
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            while (chars.length == 0) {
            }
            chars[0] ^= 0x57;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed in place with a key that cycles through 43, 6, 3, 48 and 87 by
        // position modulo 5. For example, index 7 gives 7 % 5 = 2 and uses key 3. The result is
        // interned, and an empty array gives an empty string.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 43;
                    break;
                }
                case 1: {
                    key = 6;
                    break;
                }
                case 2: {
                    key = 3;
                    break;
                }
                case 3: {
                    key = 48;
                    break;
                }
                default: {
                    key = 87;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

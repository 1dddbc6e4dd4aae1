/*
 * Turns a password spec into a secret key whose bytes are the password's printable ASCII
 * characters, together with an algorithm name taken from the same spec. The constructor validates
 * and converts the password, then requires a non-null algorithm. getEncoded serializes the key
 * bytes and the name as DER. equals compares the names without regard to case, then compares the
 * encodings, and hashCode folds in the lowercase name. finalize zeroes the key bytes, and the
 * tracer and string table are set once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key
implements SecretKey {
    /**
     * Fixed serialization identifier; changing it stops previously serialized keys from being read
     * back.
     */
    static final long serialVersionUID = -3471069256160399636L;
    /**
     * Holds one byte per password character, each in 0x20..0x7E; finalize zeroes it and drops the
     * reference.
     */
    private byte[] key;
    private String algorithm;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        // Each string is kept masked and decoded once when the class is loaded.
        String[] decoded = new String[17];
        decoded[0] = unmask(toMaskedChars(""));
        decoded[1] = unmask(toMaskedChars(""));
        decoded[2] = unmask(toMaskedChars(""));
        decoded[3] = unmask(toMaskedChars(""));
        decoded[4] = unmask(toMaskedChars(""));
        decoded[5] = unmask(toMaskedChars(""));
        decoded[6] = unmask(toMaskedChars(""));
        decoded[7] = unmask(toMaskedChars(""));
        decoded[8] = unmask(toMaskedChars(""));
        decoded[9] = unmask(toMaskedChars(""));
        decoded[10] = unmask(toMaskedChars(""));
        decoded[11] = unmask(toMaskedChars(""));
        decoded[12] = unmask(toMaskedChars(""));
        decoded[13] = unmask(toMaskedChars(""));
        decoded[14] = unmask(toMaskedChars(""));
        decoded[15] = unmask(toMaskedChars(""));
        decoded[16] = unmask(toMaskedChars(""));
        strings = decoded;
        debug = Debug.getInstance(unmask(toMaskedChars("")));
        className = unmask(toMaskedChars(""));
    }

    /**
     * Throws InvalidKeySpecException on a null password, on any character outside printable ASCII,
     * or on a null algorithm. The password is checked first, so the key bytes are already filled
     * when a null algorithm is found.
     */
    public PKCS5Key(PKCS5KeySpec spec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, strings[12], spec);
        }
        char[] password = spec.getPassword();
        if (password == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[12], strings[14]);
            }
            throw new InvalidKeySpecException(strings[14]);
        }
        for (int i = 0; i < password.length; ++i) {
            // The allowed range is space (0x20) through tilde (0x7E); a tab or a non-ASCII
            // character such as 'é' (0xE9) is rejected.
            if (password[i] < ' ' || password[i] > '~') {
                if (debug != null) {
                    debug.text(16384L, className, strings[12], strings[15]);
                }
                throw new InvalidKeySpecException(strings[15]);
            }
        }
        this.key = new byte[password.length];
        for (int i = 0; i < password.length; ++i) {
            // Every character is at most 0x7E, so masking with 0x7F leaves it unchanged: 'A'
            // (0x41) becomes the byte 0x41.
            this.key[i] = (byte)(password[i] & 0x7F);
        }
        // Blanks the array returned by getPassword once its characters are copied into key.
        Arrays.fill(password, ' ');
        String algorithm = spec.getAlgorithm();
        if (algorithm == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[12], strings[13]);
            }
            throw new InvalidKeySpecException(strings[13]);
        }
        this.algorithm = algorithm;
        if (debug != null) {
            debug.exit(16384L, className, strings[12]);
        }
    }

    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[5]);
        }
        if (this.key != null) {
            Arrays.fill(this.key, (byte)0);
            this.key = null;
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[5]);
        }
    }

    @Override
    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
        }
        // Writes a DER octet string holding the key and then a DER printable string holding the
        // algorithm, one after the other into the same stream.
        DerOutputStream stream = new DerOutputStream();
        try {
            stream.putOctetString(this.key);
            stream.putPrintableString(this.algorithm);
        }
        catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], e);
                debug.exit(16384L, className, strings[1], (Object)null);
            }
            return null;
        }
        byte[] encoded = stream.toByteArray();
        if (debug != null) {
            // The key material is left out of the trace.
            debug.exit(16384L, className, strings[2]);
        }
        return encoded;
    }

    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, strings[6]);
            debug.exit(16384L, className, strings[6], new String(this.algorithm));
        }
        return new String(this.algorithm);
    }

    @Override
    public String getFormat() {
        if (debug != null) {
            debug.entry(16384L, className, strings[4]);
            debug.exit(16384L, className, strings[4], strings[3]);
        }
        // Returns the same interned table entry on every call.
        return strings[3];
    }

    @Override
    public int hashCode() {
        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
        }
        // Weights each key byte by its index, starting at 1, so the first byte adds nothing. For
        // bytes {0x41, 0x42, 0x43} the sum is 1*66 + 2*67 = 200, which is then XORed with the hash
        // of the lowercase algorithm.
        int sum = 0;
        for (int i = 1; i < this.key.length; ++i) {
            sum += i * this.key[i];
        }
        // Lowercasing the name matches the case-insensitive algorithm test in equals.
        int result = sum ^ this.getAlgorithm().toLowerCase().hashCode();
        if (debug != null) {
            debug.exit(16384L, className, strings[16], result);
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (debug != null) {
            debug.entry(16384L, className, strings[10], object);
        }
        if (object == this) {
            if (debug != null) {
                debug.exit(16384L, className, strings[7], true);
            }
            return true;
        }
        // Any SecretKey implementation can compare equal, not only this class.
        if (!(object instanceof SecretKey)) {
            if (debug != null) {
                debug.exit(16384L, className, strings[9], false);
            }
            return false;
        }
        SecretKey secretKey = (SecretKey)object;
        // Names that differ only in letter case pass this step.
        if (!secretKey.getAlgorithm().equalsIgnoreCase(this.algorithm)) {
            if (debug != null) {
                debug.exit(16384L, className, strings[11], false);
            }
            return false;
        }
        // Compares whole encodings, so the other key must produce this class's DER layout to be
        // equal. Its encoded array is zeroed after the comparison.
        byte[] encoded = secretKey.getEncoded();
        boolean equal = Arrays.equals(this.getEncoded(), encoded);
        Arrays.fill(encoded, (byte)0);
        if (debug != null) {
            debug.exit(16384L, className, strings[8], equal);
        }
        return equal;
    }

    /**
     * Returns the characters of the given string. A one-character string has that character XORed
     * with 0x27 first; empty or longer strings come back unchanged.
     */
    private static char[] toMaskedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            while (chars.length == 0) {
            }
            chars[0] = (char)(chars[0] ^ 0x27);
        }
        return chars;
    }

    /**
     * XORs each character in place with a value picked by its index modulo 5, so index 6, for
     * example, uses the case-1 value 11. The result is interned, and an empty array returns the
     * empty string without entering the loop.
     */
    private static String unmask(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0: {
                    mask = 80;
                    break;
                }
                case 1: {
                    mask = 11;
                    break;
                }
                case 2: {
                    mask = 121;
                    break;
                }
                case 3: {
                    mask = 50;
                    break;
                }
                default: {
                    mask = 39;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ mask);
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

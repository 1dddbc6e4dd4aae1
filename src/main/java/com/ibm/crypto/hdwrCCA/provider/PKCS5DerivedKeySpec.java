/*
 * Holds a validated set of inputs for deriving a key: a password, a salt, an iteration count, a
 * requested key length and an encryption-function name. The constructor checks each input in turn.
 * At the first failure it logs a message from the decoded string table through the Debug tracer,
 * when tracing is on, and throws IllegalArgumentException with that message. The getters hand out
 * copies of the password, salt and function name, and finalize overwrites the stored password with
 * spaces. The string table and tracer are static and are set once in the static initializer, so
 * they exist before any constructor or getter reads them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec
implements KeySpec {
    /**
     * Private copy of the caller's password; it is never empty once the constructor returns, and
     * finalize blanks it.
     */
    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    /**
     * Selects which salt-length and key-length rules apply; it is compared against string-table
     * entries with exact, case-sensitive equals.
     */
    private String encryptionFunction;
    /**
     * Null when tracing is off; each method checks it before logging.
     */
    private static Debug debug;
    private static String className;
    /**
     * Method names and message texts used for tracing and exception text, looked up by index.
     */
    private static final String[] strings;

    static {
        // Each string is kept masked and decoded once when the class is loaded.
        String[] decoded = new String[18];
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
        decoded[17] = unmask(toMaskedChars(""));
        strings = decoded;
        debug = Debug.getInstance(unmask(toMaskedChars("")));
        className = unmask(toMaskedChars(""));
    }

    /**
     * Checks run in this order: password, function name, salt presence, salt length, iteration
     * count, key length. Fields are assigned as each check passes, and the first failing check
     * decides the exception message.
     */
    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String encryptionFunction) {
        if (debug != null) {
            // The password is left out of the trace.
            Object[] params = {salt, new Integer(iterationCount), new Integer(keyLength), encryptionFunction};
            debug.entry(16384L, className, strings[3], params);
        }
        // An empty password is rejected as well as a null one.
        if (password == null || password.length == 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[11]);
            }
            throw new IllegalArgumentException(strings[11]);
        }
        // Cloned so that later changes to the caller's array do not reach this spec.
        this.password = (char[])password.clone();
        if (encryptionFunction == null || encryptionFunction.length() == 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[8]);
            }
            throw new IllegalArgumentException(strings[8]);
        }
        this.encryptionFunction = new String(encryptionFunction);
        if (salt == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[5]);
            }
            throw new IllegalArgumentException(strings[5]);
        }
        // Three function names demand a salt of exactly 8 bytes, and any other name accepts 8 or
        // more bytes. A 16-byte salt is therefore accepted only for names outside those three.
        if (this.encryptionFunction.equals(strings[1]) || this.encryptionFunction.equals(strings[9]) || this.encryptionFunction.equals(strings[6])) {
            if (salt.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className, strings[3], strings[2]);
                }
                throw new IllegalArgumentException(strings[2]);
            }
        } else if (salt.length < 8) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[10]);
            }
            throw new IllegalArgumentException(strings[10]);
        }
        this.salt = salt;
        // Zero and negative counts are rejected; any count of 1 or more is accepted.
        if (iterationCount < 1) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[7]);
            }
            throw new IllegalArgumentException(strings[7]);
        }
        this.iterationCount = iterationCount;
        // Key-length limits depend on the function: at most 16 for two names, at most 20 for a
        // third, and at most 29 for every name. For example, 18 with the strings[6] function
        // passes this check and the later ones, while 18 with the strings[1] function fails here.
        if (keyLength > 16 && (this.encryptionFunction.equals(strings[1]) || this.encryptionFunction.equals(strings[9]))) {
            if (debug != null) {
                // The message joins strings[4], the rejected length, strings[12] and the function
                // name; the trailing empty append adds nothing.
                debug.text(16384L, className, strings[3], new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
            }
            throw new IllegalArgumentException(new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
        }
        if (keyLength > 20 && this.encryptionFunction.equals(strings[6])) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
            }
            throw new IllegalArgumentException(new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
        }
        // Applies to every function name, including names that passed the two tighter checks
        // above.
        if (keyLength > 29) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
            }
            throw new IllegalArgumentException(new StringBuffer().append(strings[4]).append(keyLength).append(strings[12]).append(this.encryptionFunction).append("").toString());
        }
        this.keyLength = keyLength;
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Returns a clone, so a caller can wipe its copy without blanking the stored password.
     */
    public final char[] getPassword() {
        if (debug != null) {
            debug.entry(16384L, className, strings[14]);
            debug.exit(16384L, className, strings[14]);
        }
        return (char[])this.password.clone();
    }

    /**
     * Each call returns a fresh clone, and the value passed to the trace is a separate clone.
     */
    public final byte[] getSalt() {
        if (debug != null) {
            debug.entry(16384L, className, strings[13]);
            debug.exit(16384L, className, strings[13], this.salt.clone());
        }
        return (byte[])this.salt.clone();
    }

    public final int getIterationCount() {
        if (debug != null) {
            debug.entry(16384L, className, strings[13]);
            debug.exit(16384L, className, strings[13], this.iterationCount);
        }
        return this.iterationCount;
    }

    public final int getKeyLength() {
        if (debug != null) {
            debug.entry(16384L, className, strings[17]);
            debug.exit(16384L, className, strings[17], this.keyLength);
        }
        return this.keyLength;
    }

    /**
     * Always returns null; no algorithm name is stored in this spec.
     */
    public final String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0], (Object)null);
        }
        return null;
    }

    /**
     * Returns a new String copy of the stored function name.
     */
    public final String getEncryptionFunction() {
        if (debug != null) {
            debug.entry(16384L, className, strings[15]);
            debug.exit(16384L, className, strings[15], new String(this.encryptionFunction));
        }
        return new String(this.encryptionFunction);
    }

    /**
     * Overwrites the password with spaces before dropping the reference, so the array no longer
     * holds the password characters. The null check makes a repeated call do nothing.
     */
    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
            debug.exit(16384L, className, strings[16]);
        }
        if (this.password != null) {
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }

    /**
     * Returns the characters of the given string. A one-character string has that character XORed
     * with 0x73 first; empty or longer strings come back unchanged.
     */
    private static char[] toMaskedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            while (chars.length == 0) {
            }
            chars[0] = (char)(chars[0] ^ 0x73);
        }
        return chars;
    }

    /**
     * XORs each character in place with a value picked by its index modulo 5, so the five values
     * repeat every five characters; index 7, for example, uses the case-2 value 57. An empty array
     * returns the empty string without entering the loop.
     */
    private static String unmask(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0: {
                    mask = 108;
                    break;
                }
                case 1: {
                    mask = 61;
                    break;
                }
                case 2: {
                    mask = 57;
                    break;
                }
                case 3: {
                    mask = 12;
                    break;
                }
                default: {
                    mask = 115;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ mask);
            ++i;
        } while (i < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}

/*
 * Implements the JCE secret-key-factory engine for DES keys: it builds provider DESKey objects
 * from key specs, turns keys back into specs, and converts other DES keys into DESKey form. A
 * static initializer fills a shared string table and fetches the Debug instance used for tracing.
 * The table supplies the algorithm and format names the methods compare against, the trace method
 * names and the exception messages. engineTranslateKey reuses the other two engines: it asks
 * engineGetKeySpec for a spec and passes it to engineGenerateSecret, so a change to either
 * conversion also changes translation. Every trace call is guarded by a debug != null test, so a
 * null Debug instance turns tracing off without changing any result.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class DESKeyFactory extends SecretKeyFactorySpi
{
    /**
     * Shared tracing sink that may be null; when it is, each method skips its entry, exit, text
     * and exception trace calls.
     */
    private static Debug debug;
    /**
     * Class name passed to every trace call; it is set last in the static initializer, after
     * debug.
     */
    private static String debugClassName;
    /**
     * Read at fixed indices throughout the class, for example 1 for engineGenerateSecret traces
     * and 2 for the unsupported-spec message, so entries must stay at those positions or the
     * compared names and messages shift.
     */
    private static final String[] strings;
    // Decodes the string table, then the debug instance and the traced class name.
    static {
        // Sized 18 because the state machine below writes indices 0 through 17, one per pass.
        String[] decodedStrings = new String[18];
        String[] target = decodedStrings;
        int index = 0;
        String encoded = "";
        // State -1 marks the first pass; it falls to the default branch, which stores the first
        // value at index 0 and moves to state 0.
        int state = -1;
        decodeLoop : while (true) {
            // The pending literal is decoded at the top of each pass, before the switch, so the
            // value stored by a state is the one its predecessor prepared; xorChars runs first,
            // then decodeString XORs every character.
            String decoded = DESKeyFactory.decodeString(DESKeyFactory.xorChars(encoded));
            switch (state) {
            // States 0 to 15 each store the pending value at the current index, set the next index
            // and literal, and advance by one, so state k fills index k+1.
            case 0: {
                target[index] = decoded;
                target = decodedStrings;
                index = 2;
                encoded = "";
                state = 1;
                break;
            }
            case 1: {
                target[index] = decoded;
                target = decodedStrings;
                index = 3;
                encoded = "";
                state = 2;
                break;
            }
            case 2: {
                target[index] = decoded;
                target = decodedStrings;
                index = 4;
                encoded = "";
                state = 3;
                break;
            }
            case 3: {
                target[index] = decoded;
                target = decodedStrings;
                index = 5;
                encoded = "";
                state = 4;
                break;
            }
            case 4: {
                target[index] = decoded;
                target = decodedStrings;
                index = 6;
                encoded = "";
                state = 5;
                break;
            }
            case 5: {
                target[index] = decoded;
                target = decodedStrings;
                index = 7;
                encoded = "";
                state = 6;
                break;
            }
            case 6: {
                target[index] = decoded;
                target = decodedStrings;
                index = 8;
                encoded = "";
                state = 7;
                break;
            }
            case 7: {
                target[index] = decoded;
                target = decodedStrings;
                index = 9;
                encoded = "";
                state = 8;
                break;
            }
            case 8: {
                target[index] = decoded;
                target = decodedStrings;
                index = 10;
                encoded = "";
                state = 9;
                break;
            }
            case 9: {
                target[index] = decoded;
                target = decodedStrings;
                index = 11;
                encoded = "";
                state = 10;
                break;
            }
            case 10: {
                target[index] = decoded;
                target = decodedStrings;
                index = 12;
                encoded = "";
                state = 11;
                break;
            }
            case 11: {
                target[index] = decoded;
                target = decodedStrings;
                index = 13;
                encoded = "";
                state = 12;
                break;
            }
            case 12: {
                target[index] = decoded;
                target = decodedStrings;
                index = 14;
                encoded = "";
                state = 13;
                break;
            }
            case 13: {
                target[index] = decoded;
                target = decodedStrings;
                index = 15;
                encoded = "";
                state = 14;
                break;
            }
            case 14: {
                target[index] = decoded;
                target = decodedStrings;
                index = 16;
                encoded = "";
                state = 15;
                break;
            }
            case 15: {
                target[index] = decoded;
                target = decodedStrings;
                index = 17;
                encoded = "";
                state = 16;
                break;
            }
            // Only reached on the first pass, since every later state lies between 0 and 16.
            default: {
                target[index] = decoded;
                target = decodedStrings;
                index = 1;
                encoded = "";
                state = 0;
                break;
            }
            // Final state: index 17 is filled, and only now is the whole table assigned to
            // strings, once, as the final field requires.
            case 16: {
                target[index] = decoded;
                strings = decodedStrings;
                String debugEncoded = "";
                // A second two-step machine uses the same pattern: its first pass obtains the
                // Debug instance, and its second stores the traced class name and leaves both
                // loops, ending static initialization.
                int debugState = -1;
                while (true) {
                    String debugDecoded = DESKeyFactory.decodeString(DESKeyFactory.xorChars(debugEncoded));
                    switch (debugState) {
                    default: {
                        DESKeyFactory.debug = Debug.getInstance(debugDecoded);
                        debugEncoded = "";
                        debugState = 0;
                        break;
                    }
                    case 0: {
                        debugClassName = debugDecoded;
                        break decodeLoop;
                    }
                    }
                }
            }
            }
        }
    }

    /**
     * Calls IBMJCECCA.ensureInitialized() on every construction, between the entry and exit
     * traces, so that call completes before any factory instance is returned.
     */
    public DESKeyFactory() {
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[12];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName);
        }
        IBMJCECCA.ensureInitialized();
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[12];
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName);
        }
    }

    /**
     * Converts a key spec into a DESKey. Only four spec types are accepted; null or any other type
     * skips the if block and ends in InvalidKeySpecException with the message at strings[2].
     * Because the outer test admits exactly these four types, one of the inner branches always
     * assigns key. An InvalidKeyException from building the spec or the key is rethrown as
     * InvalidKeySpecException with the same message, matching this method's declared exception.
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, keySpec);
        }
        if (keySpec != null && (keySpec instanceof DESKeySpec || keySpec instanceof javax.crypto.spec.DESKeySpec || keySpec instanceof SecretKeySpec || keySpec instanceof KeyLabelKeySpec)) {
            DESKey key = null;
            try {
                // SecretKeySpec is checked first. Its raw bytes go through the standard javax
                // DESKeySpec, which rejects fewer than 8 bytes and whose getKey returns only the
                // first 8, so a 16-byte SecretKeySpec yields a DESKey built from bytes 0 to 7.
                if (keySpec instanceof SecretKeySpec) {
                    byte[] encoded = ((SecretKeySpec)keySpec).getEncoded();
                    javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(encoded);
                    byte[] keyBytes = desKeySpec.getKey();
                    key = new DESKey(keyBytes);
                } else if (keySpec instanceof KeyLabelKeySpec) {
                    byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();
                    key = new DESKey(strings[0], labelBytes);
                } else if (keySpec instanceof DESKeySpec) {
                    DESKeySpec desKeySpec = (DESKeySpec)keySpec;
                    String keyType = desKeySpec.getType();
                    byte[] keyBytes = desKeySpec.getKey();
                    key = new DESKey(keyType, keyBytes);
                } else if (keySpec instanceof javax.crypto.spec.DESKeySpec) {
                    javax.crypto.spec.DESKeySpec desKeySpec = (javax.crypto.spec.DESKeySpec)keySpec;
                    byte[] keyBytes = desKeySpec.getKey();
                    key = new DESKey(keyBytes);
                }
            }
            catch (InvalidKeyException e) {
                if (debug != null) {
                    Debug debug = DESKeyFactory.debug;
                    String className = debugClassName;
                    String methodName = strings[1];
                    long traceFlags = 16384;
                    debug.exception(traceFlags, className, methodName, e);
                }
                throw new InvalidKeySpecException(e.getMessage());
            }
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[1];
                long traceFlags = 16384;
                debug.exit(traceFlags, className, methodName, key);
            }
            return key;
        }
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[1];
            String message = strings[2];
            long traceFlags = 16384;
            debug.text(traceFlags, className, methodName, message);
        }
        // The same fixed message is used when keySpec is null and when it has an unsupported type.
        throw new InvalidKeySpecException(strings[2]);
    }

    /**
     * Exports a key as the provider's DESKeySpec. The checks run in order. First, the key must be
     * non-null and its algorithm must equal strings[4], ignoring case, or the message is
     * strings[9]. Next, the requested class must be the class named by strings[10] or a subtype,
     * or the message is strings[2]. Last, the key format must match strings[8], strings[5] or
     * strings[0], or the message is strings[11].
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpecClass) throws InvalidKeySpecException {
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[7];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, secretKey, keySpecClass);
        }
        try {
            byte[] encoded;
            if (secretKey != null && secretKey instanceof SecretKey && secretKey.getAlgorithm().equalsIgnoreCase(strings[4])) {
                // The class is resolved by name on each call; if it cannot be loaded, the catch
                // below reports strings[3] followed by the loader's message.
                Class supportedSpecClass = Class.forName(strings[10]);
                String format = secretKey.getFormat();
                // A null keySpecClass fails this test and takes the strings[2] path.
                if (keySpecClass != null && supportedSpecClass.isAssignableFrom(keySpecClass)) {
                    if (strings[8].equalsIgnoreCase(format) || strings[5].equalsIgnoreCase(format) || strings[0].equalsIgnoreCase(format)) {
                        if (debug != null) {
                            Debug debug = DESKeyFactory.debug;
                            String className = debugClassName;
                            String methodName = strings[7];
                            long traceFlags = 16384;
                            debug.exit(traceFlags, className, methodName);
                        }
                        encoded = secretKey.getEncoded();
                        // The key's format string becomes the spec's type, which
                        // engineGenerateSecret later reads through getType, so exporting and
                        // re-importing keeps the format.
                        DESKeySpec retSpec1 = new DESKeySpec(encoded, format);
                        return retSpec1;
                    }
                    if (debug != null) {
                        Debug debug = DESKeyFactory.debug;
                        String className = debugClassName;
                        String methodName = strings[7];
                        String message = strings[11];
                        long traceFlags = 16384;
                        debug.text(traceFlags, className, methodName, message);
                    }
                    throw new InvalidKeySpecException(strings[11]);
                }
                if (debug != null) {
                    Debug debug = DESKeyFactory.debug;
                    String className = debugClassName;
                    String methodName = strings[7];
                    String message = strings[2];
                    long traceFlags = 16384;
                    debug.text(traceFlags, className, methodName, message);
                }
                throw new InvalidKeySpecException(strings[2]);
            }
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[7];
                String message = strings[9];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidKeySpecException(strings[9]);
        }
        catch (InvalidKeyException e) {
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[7];
                long traceFlags = 16384;
                debug.exception(traceFlags, className, methodName, e);
            }
            throw new InvalidKeySpecException(strings[6]);
        }
        catch (ClassNotFoundException e) {
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[7];
                long traceFlags = 16384;
                debug.exception(traceFlags, className, methodName, e);
            }
            throw new InvalidKeySpecException(strings[3] + e.getMessage());
        }
    }

    /**
     * Returns a DESKey equivalent of any key whose algorithm matches strings[4] and whose format
     * matches strings[8], both ignoring case. Anything else, including null, fails with
     * InvalidKeyException and the message strings[14].
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
        if (debug != null) {
            Debug debug = DESKeyFactory.debug;
            String className = debugClassName;
            String methodName = strings[13];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, secretKey);
        }
        try {
            if (secretKey != null && secretKey.getAlgorithm().equalsIgnoreCase(strings[4]) && secretKey.getFormat().equalsIgnoreCase(strings[8])) {
                // A key that is already a provider DESKey is returned as the same reference.
                if (secretKey instanceof DESKey) {
                    if (debug != null) {
                        Debug debug = DESKeyFactory.debug;
                        String className = debugClassName;
                        String methodName = strings[15];
                        long traceFlags = 16384;
                        debug.exit(traceFlags, className, methodName, secretKey);
                    }
                    return secretKey;
                }
                // Any other key is exported with engineGetKeySpec and rebuilt with
                // engineGenerateSecret, so it must also pass the checks in both of those methods;
                // a failure in either step surfaces as InvalidKeySpecException.
                javax.crypto.spec.DESKeySpec desKeySpec = (javax.crypto.spec.DESKeySpec)this.engineGetKeySpec(secretKey, javax.crypto.spec.DESKeySpec.class);
                if (debug != null) {
                    Debug debug = DESKeyFactory.debug;
                    String className = debugClassName;
                    String methodName = strings[17];
                    SecretKey translatedKey = this.engineGenerateSecret(desKeySpec);
                    long traceFlags = 16384;
                    debug.exit(traceFlags, className, methodName, translatedKey);
                }
                return this.engineGenerateSecret(desKeySpec);
            }
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[15];
                String message = strings[14];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidKeyException(strings[14]);
        }
        catch (InvalidKeySpecException e) {
            if (debug != null) {
                Debug debug = DESKeyFactory.debug;
                String className = debugClassName;
                String methodName = strings[15];
                String message = strings[16];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidKeyException(strings[16]);
        }
    }

    // Single-character inputs get their only character XORed with a fixed key.
    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();
        char[] source = chars;
        int length = source.length;
        char[] result = chars;
        // Inputs of two or more characters come back unchanged. The returned array is always the
        // one from toCharArray, altered in place only when it holds a single character.
        if (length < 2) {
            if (length == 0) {
                return chars;
            }
            result = chars;
            int first = source[0];
            // Worked example: a one-character input 'a' (97) becomes 97 ^ 117 = 20.
            int key = 117;
            source[0] = (char)(first ^ key);
        }
        return result;
    }

    // Reverses the position-dependent XOR applied to obfuscated string literals.
    private static String decodeString(char[] chars) {
        // Empty input returns at once; the do-while below indexes the array before its first test,
        // so it needs at least one character.
        if (chars.length == 0) return "";
        int length = chars.length;
        int position = 0;
        do {
            int key;
            // The key repeats every 5 positions: position 7 gives 7 % 5 = 2 and key 22, and
            // positions 3 and 4 share key 117.
            switch (position % 5) {
                case 0: {
                    key = 84;
                    break;
                }
                case 1: {
                    key = 99;
                    break;
                }
                case 2: {
                    key = 22;
                    break;
                }
                case 3: {
                    key = 117;
                    break;
                }
                default: {
                    key = 117;
                    break;
                }
            }
            // The array is overwritten in place, so the caller's buffer holds the decoded
            // characters afterwards.
            chars[position] = (char)(chars[position] ^ key);
            position++;
        } while (position < length);
        String decoded = new String(chars);
        // Interning makes equal decoded strings share one instance.
        return decoded.intern();
    }

}

/*
 * Implements the JCE algorithm-parameters engine for DES, holding one 8-byte initialization
 * vector. The vector comes in either from an IvParameterSpec or from DER bytes holding one octet
 * string. It goes out as a new IvParameterSpec, as the same DER form, or as a hex dump from
 * engineToString. An engineInit call must come first, because the getters read iv directly; the
 * public AlgorithmParameters wrapper refuses these calls before initialization. The static
 * initializer fills a shared string table for trace method names and exception messages and
 * fetches the Debug instance, and every trace is skipped when that instance is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

final public class DESParameters extends AlgorithmParametersSpi
{
    /**
     * Exactly 8 bytes once set, because both engineInit variants reject any other length before
     * assigning; null until then.
     */
    private byte[] iv;
    /**
     * May be null, in which case every trace block is skipped.
     */
    private static Debug debug;
    private static String debugClassName;
    /**
     * Read at fixed indices, for example 0 for the wrong-length message and 6 for the
     * unsupported-spec message, so entries must stay at those positions.
     */
    private static final String[] strings;
    // Decodes the string table, then the debug instance and the traced class name.
    static {
        // Eleven entries, filled at indices 0 through 10 in order, one per pass of the loop below.
        String[] decodedStrings = new String[11];
        String[] target = decodedStrings;
        int index = 0;
        String encoded = "";
        int state = -1;
        decodeLoop : while (true) {
            // The pending literal is decoded at the top of each pass, before the switch, and
            // stored by whichever state is current.
            String decoded = DESParameters.decodeString(DESParameters.xorChars(encoded));
            switch (state) {
            // States 0 to 8 store the pending value and advance, so state k fills index k+1; the
            // default branch runs only on the first pass, from state -1, and fills index 0.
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
            default: {
                target[index] = decoded;
                target = decodedStrings;
                index = 1;
                encoded = "";
                state = 0;
                break;
            }
            // State 9 fills index 10 and assigns the finished table to strings. It then runs a
            // two-pass loop that obtains the Debug instance, stores the traced class name and
            // leaves decodeLoop.
            case 9: {
                target[index] = decoded;
                strings = decodedStrings;
                String debugEncoded = "";
                int debugState = -1;
                while (true) {
                    String debugDecoded = DESParameters.decodeString(DESParameters.xorChars(debugEncoded));
                    switch (debugState) {
                    default: {
                        DESParameters.debug = Debug.getInstance(debugDecoded);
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
     * Accepts only an IvParameterSpec, so any other type, and also null because instanceof is
     * false for null, fails with strings[6]. The vector must be exactly 8 bytes, or the call fails
     * with strings[0].
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, algorithmParameterSpec);
        }
        if (!(algorithmParameterSpec instanceof IvParameterSpec)) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[1];
                String message = strings[6];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidParameterSpecException(strings[6]);
        }
        byte[] ivBytes = ((IvParameterSpec)algorithmParameterSpec).getIV();
        if (ivBytes.length != 8) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[1];
                String message = strings[0];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidParameterSpecException(strings[0]);
        }
        // Stored as a private copy, so later writes to ivBytes do not reach iv.
        this.iv = (byte[])ivBytes.clone();
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName);
        }
    }

    /**
     * Parses DER input holding exactly one OCTET STRING of 8 bytes, the form engineGetEncoded
     * writes: tag 0x04, length 0x08, then the 8 vector bytes, 10 bytes in all.
     */
    @Override
    protected void engineInit(byte[] encodedParams) throws IOException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, encodedParams);
        }
        DerInputStream derInputStream = null;
        try {
            // If the stream constructor indexes past the end of malformed input, the error is
            // reported as IOException with the same message, matching this method's declared
            // exception.
            derInputStream = new DerInputStream(encodedParams);
        }
        catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[1];
                long traceFlags = 16384;
                debug.exception(traceFlags, className, methodName, arrayIndexOutOfBoundsException);
            }
            throw new IOException(arrayIndexOutOfBoundsException.getMessage());
        }
        byte[] octetString = derInputStream.getOctetString();
        // Bytes left after the octet string are rejected with strings[2]; for example, a 12-byte
        // input whose first 10 bytes form a valid string fails here.
        if (derInputStream.available() != 0) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[1];
                String message = strings[2];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new IOException(strings[2]);
        }
        // A well-formed octet string of the wrong size, such as 16 bytes, fails with strings[0],
        // the same message the spec variant uses.
        if (octetString.length != 8) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[1];
                String message = strings[0];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new IOException(strings[0]);
        }
        this.iv = octetString;
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName);
        }
    }

    /**
     * The format argument is not consulted; input in every format is parsed as the DER encoding
     * handled by engineInit(byte[]).
     */
    @Override
    protected void engineInit(byte[] encodedParams, String format) throws IOException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, encodedParams, format);
        }
        this.engineInit(encodedParams);
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[1];
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName);
        }
    }

    /**
     * Returns a new IvParameterSpec over iv when the requested class is the one named by
     * strings[4] or a subtype. Any other class fails with strings[6], and a class that cannot be
     * loaded fails with strings[5] followed by the loader's message. IvParameterSpec copies the
     * bytes it is given, so callers cannot change iv through the returned spec.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[3];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, specClass);
        }
        try {
            Class supportedSpecClass = Class.forName(strings[4]);
            if (supportedSpecClass.isAssignableFrom(specClass)) {
                if (debug != null) {
                    Debug debug = DESParameters.debug;
                    String className = debugClassName;
                    String methodName = strings[3];
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);
                    long traceFlags = 16384;
                    debug.exit(traceFlags, className, methodName, ivParameterSpec);
                }
                return new IvParameterSpec(this.iv);
            }
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[3];
                String message = strings[6];
                long traceFlags = 16384;
                debug.text(traceFlags, className, methodName, message);
            }
            throw new InvalidParameterSpecException(strings[6]);
        }
        catch (ClassNotFoundException classNotFoundException) {
            if (debug != null) {
                Debug debug = DESParameters.debug;
                String className = debugClassName;
                String methodName = strings[3];
                long traceFlags = 16384;
                debug.exception(traceFlags, className, methodName, classNotFoundException);
            }
            throw new InvalidParameterSpecException(strings[5] + classNotFoundException.getMessage());
        }
    }

    /**
     * Writes iv as a single DER OCTET STRING, the form engineInit(byte[]) reads back, so an 8-byte
     * vector encodes to 10 bytes.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[10];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName);
        }
        DerOutputStream derOutputStream = new DerOutputStream();
        derOutputStream.putOctetString(this.iv);
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[10];
            byte[] encoded = derOutputStream.toByteArray();
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName, encoded);
        }
        return derOutputStream.toByteArray();
    }

    /**
     * The format is only passed to the trace; the result is always the default DER encoding from
     * engineGetEncoded().
     */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[10];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName, format);
            Debug exitDebug = DESParameters.debug;
            String exitClassName = debugClassName;
            String exitMethodName = strings[10];
            byte[] encoded = this.engineGetEncoded();
            long exitTraceFlags = 16384;
            exitDebug.exit(exitTraceFlags, exitClassName, exitMethodName, encoded);
        }
        return this.engineGetEncoded();
    }

    /**
     * Builds the text as strings[8], then a hex dump of the vector, then strings[7]; the prefix is
     * read before tracing starts.
     */
    @Override
    protected String engineToString() {
        String prefix = strings[8];
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[9];
            long traceFlags = 16384;
            debug.entry(traceFlags, className, methodName);
        }
        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        String withDump = prefix + hexDumpEncoder.encodeBuffer(this.iv);
        String result = withDump + strings[7];
        if (debug != null) {
            Debug debug = DESParameters.debug;
            String className = debugClassName;
            String methodName = strings[9];
            long traceFlags = 16384;
            debug.exit(traceFlags, className, methodName, result);
        }
        return result;
    }

    // Single-character inputs get their only character XORed with a fixed key.
    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();
        char[] source = chars;
        int length = source.length;
        char[] result = chars;
        // Inputs of two or more characters come back unchanged; a single character is altered in
        // place in the array from toCharArray.
        if (length < 2) {
            if (length == 0) {
                return chars;
            }
            result = chars;
            int first = source[0];
            // Worked example: a one-character input 'a' (97) becomes 97 ^ 45 = 76.
            int key = 45;
            source[0] = (char)(first ^ key);
        }
        return result;
    }

    // Reverses the position-dependent XOR applied to obfuscated string literals.
    private static String decodeString(char[] chars) {
        // Empty input returns at once, because the do-while below touches index 0 before its first
        // test.
        if (chars.length == 0) return "";
        int length = chars.length;
        int position = 0;
        do {
            int key;
            // The key cycles with period 5: position 7 gives 7 % 5 = 2 and key 26, and position 9
            // gives 4 and the default key 45.
            switch (position % 5) {
                case 0: {
                    key = 43;
                    break;
                }
                case 1: {
                    key = 6;
                    break;
                }
                case 2: {
                    key = 26;
                    break;
                }
                case 3: {
                    key = 47;
                    break;
                }
                default: {
                    key = 45;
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

package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameters for the Digital Signature Algorithm:
 * the prime, the subprime and the generator.
 */
public class DSAParameters extends AlgorithmParametersSpi {

    /* Internal representation of the parameters */
    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;

    private final static String[] strings;
    private static Debug debug;
    private static String className;
    
    public DSAParameters() {
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[1]);
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[1]);
        }
    }

    /**
     * Initializes the parameter object using a parameter
     * specification.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[2], paramSpec);
        }
        if (paramSpec instanceof DSAParameterSpec) {
            this.prime = ((DSAParameterSpec)paramSpec).getP();
            this.subprime = ((DSAParameterSpec)paramSpec).getQ();
            this.generator = ((DSAParameterSpec)paramSpec).getG();
            if (DSAParameters.debug != null) {
                debug.exit(16384L, DSAParameters.className, DSAParameters.strings[2]);
            }
        }
        else {
            if (DSAParameters.debug != null) {
                debug.text(16384L, DSAParameters.className, DSAParameters.strings[2], DSAParameters.strings[12]);
            }
            throw new InvalidParameterSpecException(DSAParameters.strings[12]);
        }
    }

    /**
     * Imports the specified parameters and decodes them according to the ASN.1 type.
     * <p>
     * The ASN.1 definition of a DSS parameter is:
     * <pre>
     *   Dss-Parms ::= SEQUENCE {
     *        p INTEGER,
     *        q INTEGER,
     *        g INTEGER
     *   }
     * </pre>
     *
     * @param params The encoded parameters.
     * @exception java.io.IOException If error occurs in decoding.
     */
    @Override
    protected void engineInit(final byte[] params) throws IOException {
        final DerValue encodedParams = new DerValue(params);
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[2], params);
        }
        if (encodedParams.getTag() != 48) {
            if (DSAParameters.debug != null) {
                debug.text(16384L, DSAParameters.className, DSAParameters.strings[2], DSAParameters.strings[4]);
            }
            throw new IOException(DSAParameters.strings[4]);
        }
        encodedParams.getData().reset();
        this.prime = encodedParams.getData().getInteger();
        this.subprime = encodedParams.getData().getInteger();
        this.generator = encodedParams.getData().getInteger();
        if (encodedParams.getData().available() != 0) {
            if (DSAParameters.debug != null) {
                debug.text(16384L, DSAParameters.className, DSAParameters.strings[2], DSAParameters.strings[6] + encodedParams.getData().available() + DSAParameters.strings[3]);
            }
            throw new IOException(DSAParameters.strings[5] + encodedParams.getData().available() + DSAParameters.strings[3]);
        }
        if (DSAParameters.debug != null) {
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[2]);
        }
    }

    /**
     * Imports the parameters from {@code params}.
     * The {@code format} is ignored; the parameters are always
     * decoded as ASN.1.
     * <p>
     * The ASN.1 definition of a DSS parameter is:
     * </p>
     * <pre>
     *   Dss-Parms ::= SEQUENCE {
     *        p INTEGER,
     *        q INTEGER,
     *        g INTEGER
     *   }
     * </pre>
     *
     * @param params The encoded parameters.
     * @param format The name of the decoding schema.
     * @exception java.io.IOException On decoding errors.
     */
    @Override
    protected void engineInit(final byte[] params, final String format) throws IOException {
        if (DSAParameters.debug != null) {
            final Object[] moreinfo = { params, format };
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[2], moreinfo);
        }
        engineInit(params);
        if (DSAParameters.debug != null) {
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[2]);
        }
    }

    /**
     * Returns a (transparent) specification of this parameter object.
     * {@code paramSpec} identifies the specification
     * class in which the parameters should be returned.
     *
     * @param paramSpec The class in which the parameters should be returned.
     * @return The parameter specification.
     * @exception java.security.spec.InvalidParameterSpecException If the requested parameter specification
     *         is inappropriate for this parameter object.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(final Class paramSpec) throws InvalidParameterSpecException {
        try {
            if (DSAParameters.debug != null) {
                debug.entry(16384L, DSAParameters.className, DSAParameters.strings[11], paramSpec);
            }
            if (Class.forName(DSAParameters.strings[14]).isAssignableFrom(paramSpec)) {
                final DSAParameterSpec dsaParams = new DSAParameterSpec(this.prime, this.subprime, this.generator);
                if (DSAParameters.debug != null) {
                    debug.exit(16384L, DSAParameters.className, DSAParameters.strings[11], dsaParams);
                }
                return (AlgorithmParameterSpec)dsaParams;
            }
            if (DSAParameters.debug != null) {
                debug.text(16384L, DSAParameters.className, DSAParameters.strings[11], DSAParameters.strings[12]);
            }
            throw new InvalidParameterSpecException(DSAParameters.strings[15]);
        }
        catch (ClassNotFoundException x) {
            if (DSAParameters.debug != null) {
                debug.exception(16384L, DSAParameters.className, DSAParameters.strings[11], x);
            }
            throw new InvalidParameterSpecException(DSAParameters.strings[13] + x.getMessage());
        }
    }

    /**
     * Returns the parameters in their primary encoding format.
     * The primary encoding format for parameters is ASN.1.
     *
     * @return The parameters encoded using their primary encoding format.
     * @exception java.io.IOException On encoding errors.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        final DerOutputStream out = new DerOutputStream();
        final DerOutputStream bytes = new DerOutputStream();
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[0]);
        }
        bytes.putInteger(this.prime);
        bytes.putInteger(this.subprime);
        bytes.putInteger(this.generator);
        out.write((byte)48, bytes);
        final byte[] data = out.toByteArray();
        if (DSAParameters.debug != null) {
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[0], data);
        }
        return data;
    }

    /**
     * Returns the parameters encoded as ASN.1; the format is ignored.
     *
     * @param format The name of the encoding format.
     * @return The parameters encoded as ASN.1.
     * @exception java.io.IOException On encoding errors.
     */
    @Override
    protected byte[] engineGetEncoded(final String format) throws IOException {
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[0], format);
        }
        final byte[] ret = engineGetEncoded();
        if (DSAParameters.debug != null) {
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[0], ret);
        }
        return ret;
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return The formatted string describing the parameters.
     */
    @Override
    protected String engineToString() {
        if (DSAParameters.debug != null) {
            debug.entry(16384L, DSAParameters.className, DSAParameters.strings[10]);
            debug.exit(16384L, DSAParameters.className, DSAParameters.strings[10], DSAParameters.strings[8] + this.prime.toString() + DSAParameters.strings[9] + this.subprime.toString() + DSAParameters.strings[7] + this.generator.toString() + "\n");
        }
        return DSAParameters.strings[8] + this.prime.toString() + DSAParameters.strings[9] + this.subprime.toString() + DSAParameters.strings[7] + this.generator.toString() + "\n";
    }

    /* Single-character strings get their first character XORed */
    private static char[] scrambleChars(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 6;
        return chars;
    }
    
    /* XORs every character with a five-value repeating key */
    private static String unscrambleString(final char[] array) {
        if (array.length == 0) return "";
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 6;
                    break;
            }
            array[i] = (char)(array[i] ^ key);
            i++;
        } while (i < array.length);
        return new String(array).intern();
    }
    
    static {
        final String[] decoded = new String[16];
        decoded[0] = unscrambleString(scrambleChars(""));
        decoded[1] = unscrambleString(scrambleChars(""));
        decoded[2] = unscrambleString(scrambleChars(""));
        decoded[3] = unscrambleString(scrambleChars(""));
        decoded[4] = unscrambleString(scrambleChars(""));
        decoded[5] = unscrambleString(scrambleChars(""));
        decoded[6] = unscrambleString(scrambleChars(""));
        decoded[7] = unscrambleString(scrambleChars(""));
        decoded[8] = unscrambleString(scrambleChars(""));
        decoded[9] = unscrambleString(scrambleChars(""));
        decoded[10] = unscrambleString(scrambleChars(""));
        decoded[11] = unscrambleString(scrambleChars(""));
        decoded[12] = unscrambleString(scrambleChars(""));
        decoded[13] = unscrambleString(scrambleChars(""));
        decoded[14] = unscrambleString(scrambleChars(""));
        decoded[15] = unscrambleString(scrambleChars(""));
        strings = decoded;
        DSAParameters.debug = Debug.getInstance(unscrambleString(scrambleChars("")));
        DSAParameters.className = unscrambleString(scrambleChars(""));
    }
    
}

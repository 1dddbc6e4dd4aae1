/*
 * Holds the four password-based MAC parameters (salt, one-way-function algorithm, iteration count
 * and MAC algorithm) behind the JCA AlgorithmParametersSpi contract. Two init paths fill them: a
 * PBMParameterSpec, or a DER SEQUENCE holding the four values in that order. Both paths run
 * validate before returning. engineGetEncoded writes the same SEQUENCE layout back,
 * engineGetParameterSpec rebuilds a spec, and engineToString formats the values, so an init must
 * come before these readers. Every message and trace label is read by index from a string table
 * that the static initializer decodes once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * 
 * Algorithm parameters implementation for password-based MAC parameters
 * (salt, OWF, iteration count and MAC).
 */

public final class PBMParameters extends AlgorithmParametersSpi{

    /** 
     * The salt value.
     */    
    private byte[] salt;
    
    /** 
     * The Algorithm ID for the OWF algorithm.
     */    
    private AlgorithmId owf;
    
    /** 
     * The iteration count.
     */    
    private int iterationCount;
    
    /** 
     * The Algorithm ID for the message authentication algorithm.
     */    
    private AlgorithmId mac;

    /* debug tracing setup */
    private static Debug debug;
    /**
     * Label passed as the tag argument of every trace call; decoded in the static initializer
     * alongside debug.
     */
    private static String debugTag;

    /* Message and trace text */
    private static final String strings[];

    // Decodes the obfuscated message and trace strings, then sets up
    // debug tracing.
    static {
        // Twenty-nine slots; the methods below read them by fixed index, for example strings[15]
        // is the method label in every trace call of both engineInit methods.
        String s[] = new String[29];
        // Each literal goes through toXorChars first and toXorString second; toXorChars alters
        // only one-character literals, and toXorString then XORs every character with a key chosen
        // by its position.
        s[0] = toXorString(toXorChars(""));
        s[1] = toXorString(toXorChars(""));
        s[2] = toXorString(toXorChars(""));
        s[3] = toXorString(toXorChars(""));
        s[4] = toXorString(toXorChars(""));
        s[5] = toXorString(toXorChars(""));
        s[6] = toXorString(toXorChars(""));
        s[7] = toXorString(toXorChars(""));
        s[8] = toXorString(toXorChars(""));
        s[9] = toXorString(toXorChars(""));
        s[10] = toXorString(toXorChars(""));
        s[11] = toXorString(toXorChars(""));
        s[12] = toXorString(toXorChars(""));
        s[13] = toXorString(toXorChars(""));
        s[14] = toXorString(toXorChars(""));
        s[15] = toXorString(toXorChars(""));
        s[16] = toXorString(toXorChars(""));
        s[17] = toXorString(toXorChars(""));
        s[18] = toXorString(toXorChars(""));
        s[19] = toXorString(toXorChars(""));
        s[20] = toXorString(toXorChars(""));
        s[21] = toXorString(toXorChars(""));
        s[22] = toXorString(toXorChars(""));
        s[23] = toXorString(toXorChars(""));
        s[24] = toXorString(toXorChars(""));
        s[25] = toXorString(toXorChars(""));
        s[26] = toXorString(toXorChars(""));
        s[27] = toXorString(toXorChars(""));
        s[28] = toXorString(toXorChars(""));
        // The table is published only after all slots are filled, so no method sees a partly built
        // array.
        strings = s;

        // The tracer may be null, which is why every trace call in this class checks debug first.
        debug = Debug.getInstance(toXorString(toXorChars("")));
        debugTag = toXorString(toXorChars(""));
    } // static initializer

    /**
     * Constructs a new (empty) PBMParameters object.
     */
    public PBMParameters() {
    }

    /**
     * Inits the parameter object with the specified parameter spec.
     *
     * @param paramSpec The parameter spec to initialize with.
     *
     * @exception InvalidParameterSpecException If <code>paramSpec</code> is
     * not an instance of <code>PBMParameterSpec</code> or its values are
     * not valid.
     */
    // init for parameter spec
    protected void
    engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        // The trace flag 16384L is shared by the engine methods, while validate uses 8192L, so the
        // two can be traced separately.
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[15], paramSpec);
        }

        // A null spec also fails instanceof, so null ends in the same
        // InvalidParameterSpecException as a spec of the wrong type.
        if((paramSpec instanceof PBMParameterSpec) == false)
        {
            if (debug != null) {
                debug.text(16384L, debugTag,
                           strings[15], strings[2]);
            }             
            throw new InvalidParameterSpecException(strings[2]);
        }
        else
        {
            // The clone keeps this object's salt separate from the array the spec handed back.
            salt = (byte[])(((PBMParameterSpec)paramSpec).getSalt().clone());
            // The OWF and MAC algorithm IDs are kept as the spec's own references, unlike the
            // salt.
            owf = ((PBMParameterSpec)paramSpec).getOwf();
            iterationCount = 
                ((PBMParameterSpec)paramSpec).getIterationCount();
            mac = ((PBMParameterSpec)paramSpec).getMac();
            
            // Runs only after all four fields are assigned, because validate reads them from the
            // fields.
            validate();
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, strings[15]);
        }
    }

    /**
     * Checks the fields in a fixed order (salt, OWF, iteration count, MAC) and throws at the first
     * failure. Each message comes from the string table.
     */
    private void validate()
        throws InvalidParameterSpecException {
        
        if (debug != null) {
            debug.entry(8192L, debugTag, strings[10]);
        }

        // A null salt and a zero-length salt are rejected alike.
        if((salt == null) ||
           (salt.length == 0)){
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[6]);
            }    
            throw new InvalidParameterSpecException(strings[6]);
        }

        if(owf == null){
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[9]);
            }    
            throw new InvalidParameterSpecException(strings[9]);
        }
        
        // The OWF is accepted only if its name matches strings[5], ignoring case; any other name
        // produces a message made from strings[13], the name and strings[11].
        String owfOID = owf.getName();
        
        if(owfOID.equalsIgnoreCase(strings[5]) == false)
        {    
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[13] + owfOID + strings[11]);
            }
            throw new InvalidParameterSpecException(strings[13] + owfOID + 
                                                    strings[11]);
        }

        // One is the smallest accepted count; zero and negative values are rejected, and the value
        // is appended to the message.
        if(iterationCount < 1){
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[7] + iterationCount + "");
            }
            throw new InvalidParameterSpecException(strings[7] + iterationCount +
                                                    "");
        }

        if(mac == null)
        {
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[12]);
            }    
            throw new InvalidParameterSpecException(strings[12]); 
        }
        
        String macOID = mac.getName();
        
        // As with the OWF, the MAC name must match one fixed name from the table (strings[8]),
        // ignoring case.
        if(macOID.equalsIgnoreCase(strings[8]) == false)
        {
            if (debug != null) {
                debug.text(8192L, debugTag,
                           strings[10], strings[4] + macOID + strings[11]);
            }     
            throw new InvalidParameterSpecException(strings[4] + macOID + strings[11]);    
        }

        if (debug != null) {
            debug.exit(8192L, debugTag, strings[10]);
        }
    }

    /**
     * Inits the parameter object with the specified parameter array.
     *
     * <p> The parameter array is ASN.1 DER encoded.
     *
     * @param params The encoded parameters.
     *
     * @exception IOException If the parameters are not DER encoded.
     */
    // init for encoded parameters
    protected void
    engineInit(byte[] params)
        throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[15], params);
        }

        try {
            // Parses the whole array as one DER value, which must be a SEQUENCE whose content
            // stream is then read element by element.
            DerValue paramsVal = new DerValue(params);

            if(paramsVal.getTag() != DerValue.tag_Sequence)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[19]);
                }               
                throw new IOException(strings[19]); 
            }

            // Salt           
            paramsVal.getData().reset();

            // Each availability check before a read turns a short SEQUENCE into an IOException
            // rather than a failed read. For example, content holding only a salt and an OWF stops
            // at the iteration-count check.
            if(paramsVal.getData().available() == 0)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[22]);
                }  
                throw new IOException(strings[22]);
            }
        
            salt = paramsVal.getData().getOctetString();

            // OWF
            if(paramsVal.getData().available() == 0)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[17]);
                }  
                throw new IOException(strings[22]);
            }

            // AlgorithmId.parse consumes the next DER value in the sequence as the OWF identifier.
            owf = AlgorithmId.parse(paramsVal.getData().getDerValue());

            // Iteration Count
            if(paramsVal.getData().available() == 0)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[21]);
                }  
                throw new IOException(strings[22]);
            }

            // The DER INTEGER is read as a BigInteger and narrowed with intValue before validate
            // checks that it is at least one.
            iterationCount = 
                (paramsVal.getData().getInteger()).intValue();

            // Mac
            if(paramsVal.getData().available() == 0)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[16]);
                }  
                throw new IOException(strings[22]);
            }

            mac = AlgorithmId.parse(paramsVal.getData().getDerValue());

            // Extra elements after the MAC are rejected, so exactly four elements are accepted.
            if(paramsVal.getData().available() != 0)
            {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[15], strings[20]);
                }  
                throw new IOException(strings[20]);
            }

            // This method may throw only IOException, so a validation failure is wrapped, with the
            // original exception's text appended to the message.
            try {
                validate();
            } catch (InvalidParameterSpecException ex) {
                if (debug != null) {
                    debug.exception(16384L, debugTag,
                                    strings[15], ex);
                }   
                throw new IOException(strings[23] + ex);
            }
        } catch (NumberFormatException iex) {
            if (debug != null) {
                debug.exception(16384L, debugTag,
                                strings[15], iex);
            }    
            throw new IOException(strings[18]); 
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, strings[15]);
        }
    }

    /**
     * The format name is ignored; every input is decoded as the DER layout above.
     */
    protected void engineInit(byte[] params, String decodeFormat) 
        throws IOException {
        engineInit(params);
    }

    /**
     * Returns a (transparent) parameter specification for this algorithm
     * parameters object.
     *
     * @param paramSpec The parameter specification class this method will
     * return.
     *
     * @return The parameter specification.
     *
     * @exception InvalidParameterSpecException If the requested parameter
     * specification class is not supported.
     */
    // parameter specification for parameter specs
    protected AlgorithmParameterSpec
    engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[1],
                        paramSpec);
        }

        try {
            // The class named by strings[3] is loaded by name. The request succeeds when the
            // requested class is that class or a subtype of it.
            if (Class.forName(strings[3])
                    .isAssignableFrom(paramSpec)) {         
                // The spec is built from the current field values, so it reflects whichever init
                // ran last.
                AlgorithmParameterSpec retVal = 
                    new PBMParameterSpec(salt, owf, iterationCount, mac); 

                if (debug != null) {
                    debug.exit(16384L, debugTag, strings[1],
                               retVal);
                }

                return retVal;
            } else {
                if (debug != null) {
                    debug.text(16384L, debugTag,
                               strings[1], strings[2]);
                }
                throw new InvalidParameterSpecException(strings[2]);
            }
        } catch (ClassNotFoundException ex) {           
            if (debug != null) {
                debug.exception(16384L, debugTag,
                                strings[1], ex);
            }
            throw new InvalidParameterSpecException(strings[0] +
                ex.getMessage());
        }
    }

    /**
     * Gets the parameters encoded in ASN.1 DER encoding.
     *
     * @return The encoded parameters.
     *
     * @exception IOException on encoding error.
     */
    protected byte[]
    engineGetEncoded()
        throws IOException
    {

        // tmpStream collects the four elements and out wraps them, since the SEQUENCE header needs
        // the finished content.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream tmpStream = new DerOutputStream(); 
        
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[14]);
        }        

        // The write order (salt, OWF, count, MAC) matches the read order in engineInit(byte[]), so
        // this output re-initializes an object to the same values.
        tmpStream.putOctetString(salt);
        owf.encode(tmpStream);
        // BigInteger.valueOf lets the int be written as a DER INTEGER; a count of 1000 becomes an
        // INTEGER holding 1000.
        tmpStream.putInteger(BigInteger.valueOf(iterationCount));
        mac.encode(tmpStream);

        // Writes tmpStream's bytes under the SEQUENCE tag that engineInit(byte[]) requires at the
        // outer level.
        out.write(DerValue.tag_Sequence, tmpStream);

        byte[] retVal = out.toByteArray();
        
        if (debug != null) {
            debug.exit(16384L, debugTag,
                       strings[14], retVal);
        }           

        return retVal;
    }

    /**
     * The format name is ignored; the output is always the DER encoding.
     */
    protected byte []engineGetEncoded(String decodeFormat)
        throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return A formatted string describing the parameters.
     */
    protected String
    engineToString()
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[24]);
        }        

        // Built by concatenation in a fixed order: label strings[27] with a hex dump of the salt,
        // strings[26] with the OWF, strings[28] with the count and a newline, then strings[25]
        // with the MAC.
        String result = "";
        String newline = "\n";
        
        result += strings[27];        
        result += (new HexDumpEncoder()).encodeBuffer(salt);
        result += "";
        result += strings[26] + owf.toString();
        result += "" + strings[28] + iterationCount + newline;
        result += strings[25] + mac.toString();
        result += "";                
        
        if (debug != null) {
            debug.exit(16384L, debugTag,
                       strings[24], result);
        }    

        return result;
    }

    
    /**
     * Converts a string to a character array. A single-character array has
     * its character XOR-ed with 0x71; longer arrays are returned unchanged.
     *
     * @param xorString The string to convert.
     *
     * @return The character array.
     */
    private static char[] toXorChars(String xorString) {
        // The string's characters are copied into a new array, which the caller may then change in
        // place.
        char[] xorChars = xorString.toCharArray();
        int length;

        // The body runs only once: every length other than one, including zero, returns at once,
        // so the loop condition is never reached with length zero.
        do {
            length = xorChars.length;
            if (length != 1) {
                return xorChars;
            }
        } while (length == 0);

        // Reached only for a one-character array; longer arrays skip this extra XOR.
        xorChars[0] ^= 0x71;
        return xorChars;
    }
    
    /**
     * Converts a character array to an interned string, XOR-ing each
     * character with a key chosen by its position modulo 5.
     *
     * @param xorChars The character array to convert; it is modified in
     * place.
     *
     * @return The decoded, interned string.
     */
    private static String toXorString(char[] xorChars) {
        // Without this guard the do-while would index position zero of an empty array.
        if (xorChars.length == 0) return "";
        int i = 0;

        do {
            int key;
            // The key cycles with period five, so position 0 uses 90, position 4 uses 113,
            // position 5 uses 90 again, and position 7 uses 68 as 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 113;
                    break;
            }
            xorChars[i] = (char) (xorChars[i] ^ key);
            i++;
        } while (i < xorChars.length);

        // Interning returns the canonical instance, so equal decoded texts share one String
        // object.
        return new String(xorChars).intern();
    }
}

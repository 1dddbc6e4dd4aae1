/*
 * Stores password-based encryption parameters, a salt and an iteration count, and converts them
 * between a PBEParameterSpec and a DER SEQUENCE of an OCTET STRING salt followed by an INTEGER
 * count. Either engineInit path fills the two fields. engineGetParameterSpec and engineGetEncoded
 * read them back, and before any successful init they hold a null salt and a count of 0. The
 * overloads that take a format name ignore it and delegate to the plain versions. Messages and
 * traced method names come from a 12-entry string table that the static initializer builds with
 * toChars and unmask, and tracing runs only when a Debug instance was obtained.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi
{
	/**
	 * Null until an init succeeds, and the spec path stores a clone so that later changes to the
	 * caller's array do not reach this object.
	 */
	private byte salt[];
    /**
     * No range check is applied, and the DER path keeps only the low 32 bits of the encoded
     * integer.
     */
    private int iterationCount;
	private static Debug debug;
	private static String debugClassName;

	private static final String[] strings;

    static 
    {
		String[] arrayOfString = new String[12];
		for (int i = 0; i < arrayOfString.length; i++)
			arrayOfString[i] = unmask(toChars(""));
		strings = arrayOfString;
		debug = Debug.getInstance(unmask(toChars("")));
		debugClassName = unmask(toChars(""));
     }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[5], paramSpec);
        // A null spec also fails this instanceof test and is rejected with the same message.
        if(!(paramSpec instanceof PBEParameterSpec))
        {
            if(debug != null)
                debug.text(16384L, debugClassName, strings[5], strings[4]);
            throw new InvalidParameterSpecException(strings[4]);
        }
        salt = (byte[])((PBEParameterSpec)paramSpec).getSalt().clone();
        iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[5]);
    }

    @Override
    protected void engineInit(byte params[])
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[5], params);
        try
        {
            DerValue encodedParams = new DerValue(params);
            // Tag 48 (0x30) is the DER SEQUENCE tag, and any other outer type is rejected.
            if(encodedParams.getTag() != 48)
                throw new IOException(strings[7]);
            // The content stream is rewound so the reads start at the first element, in the order
            // salt then count.
            encodedParams.getData().reset();
            salt = encodedParams.getData().getOctetString();
            // BigInteger.intValue keeps the low 32 bits, so an INTEGER of 2^32+5 becomes 5.
            iterationCount = encodedParams.getData().getInteger().intValue();
            // Trailing bytes after the two fields are rejected, but salt and iterationCount have
            // already been overwritten by then, so a failed call still changes this object.
            if(encodedParams.getData().available() != 0)
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[5], strings[8]);
                throw new IOException(strings[8]);
            }
        }
        catch(NumberFormatException e)
        {
            if(debug != null)
                debug.exception(16384L, debugClassName, strings[5], e);
            // Only NumberFormatException is mapped here, and an IOException from DER parsing
            // propagates unchanged.
            throw new IOException(strings[6]);
        }
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[5]);
    }

    @Override
    protected void engineInit(byte params[], String decodingMethod)
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[5], params, decodingMethod);
        // The decoding method name is not used, so every format is parsed as DER.
        engineInit(params);
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[5]);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        try
        {
            if(debug != null)
                debug.entry(16384L, debugClassName, strings[11], paramSpec);
            Class cps = Class.forName(strings[9]);
            // The requested class must be the class named by strings[9] or a supertype of it,
            // checked on the class loaded by name.
            if(!cps.isAssignableFrom(paramSpec))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[11], strings[4]);
                throw new InvalidParameterSpecException(strings[4]);
            }
            if(debug != null)
                debug.exit(16384L, debugClassName, strings[11], new PBEParameterSpec(salt, iterationCount));
            // Built from the stored fields, so it reflects whichever engineInit ran last.
            return new PBEParameterSpec(salt, iterationCount);
        }
        catch(ClassNotFoundException ce)
        {
            if(debug != null)
                debug.exception(16384L, debugClassName, strings[11], ce);
            throw new InvalidParameterSpecException(strings[10] + ce.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded()
        throws IOException
    {
        DerOutputStream derOut = new DerOutputStream();
        // Fields go into tmp in the same order engineInit reads them, for example an 8-byte salt
        // with count 1000 gives 04 08 plus the salt bytes, then 02 02 03 E8, and the wrapping at
        // tag 48 prefixes 30 0E.
        DerOutputStream tmp = new DerOutputStream();
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[0]);
        tmp.putOctetString(salt);
        tmp.putInteger(BigInteger.valueOf(iterationCount));
        derOut.write((byte)48, tmp);
        byte result[] = derOut.toByteArray();
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[0], result);
        return result;
    }

    @Override
    protected byte[] engineGetEncoded(String decodingMethod)
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[0], decodingMethod);
        // The format name is ignored and the DER encoding is always returned.
        byte result[] = engineGetEncoded();
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[0], result);
        return result;
    }

    @Override
    protected String engineToString()
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[1]);
        // The text is assembled as the strings[3] label, a hex dump of the salt, the strings[2]
        // label, then the decimal count and a newline.
        String result = strings[3];
        HexDumpEncoder encoder = new HexDumpEncoder();
        result += encoder.encodeBuffer(salt);
        result += "";
        result = result + strings[2] + BigInteger.valueOf(iterationCount).toString() + "\n";
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[1], result);
        return result;
    }

    // Single-character strings get their only character masked first.
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        int length;
        do
        {
            // The loop body runs once: any length other than one, including empty, returns the
            // array untouched.
            length = chars.length;
            if(length != 1)
                return chars;
        }
        while(length == 0);
        // A one-character input c therefore ends as c ^ 0x35 ^ 120 once unmask also applies its
        // first key.
        chars[0] ^= 0x35;
        return chars;
    }

    // Applies a repeating five-value XOR mask to every character.
    private static String unmask(char[] chars)
    {
        if (chars.length == 0) return "";
        int i = 0;
        do
        {
            int key;
            // Keys cycle by position modulo 5 through 120, 115, 126, 37 and 53, so index 6 uses
            // 115.
            switch(i % 5)
            {
            case 0:
                key = 120;
                break;
            case 1:
                key = 115;
                break;
            case 2:
                key = 126;
                break;
            case 3:
                key = 37;
                break;
            default:
                key = 53;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        while(i < chars.length);
        // Interning makes equal results share one String instance, while empty input already
        // returned early without interning.
        return new String(chars).intern();
    }

}

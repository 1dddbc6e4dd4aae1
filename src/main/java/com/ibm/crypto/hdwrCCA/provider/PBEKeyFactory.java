/*
 * Implements a SecretKeyFactory service for password-based keys, turning a PBEKeySpec,
 * PKCS5KeySpec or SecretKeySpec into a PBEKey and turning PBE keys back into a PBEKeySpec.
 * engineGetKeySpec rebuilds the password from the key's encoded bytes, and engineTranslateKey
 * passes a PBEKey through unchanged while sending any other accepted key through engineGetKeySpec
 * and then engineGenerateSecret. Messages, traced method names and the algorithm, format and class
 * names come from a string table that the static initializer builds once with toChars and unmask.
 * Tracing runs only when a Debug instance was obtained.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBEKeyFactory extends javax.crypto.SecretKeyFactorySpi
{
	/**
	 * Can stay null, so every trace call below first checks it and the factory works the same
	 * without tracing.
	 */
	private static Debug debug;
	private static String debugClassName;

	/**
	 * Filled once at class load and read only by fixed index, for example 9 as the rejected-spec
	 * message and 4 as the rejected-key message.
	 */
	private static final String[] strings;

    static
    {
		String[] arrayOfString = new String[13];
		for (int i = 0; i < arrayOfString.length; i++)
			arrayOfString[i] = unmask(toChars(""));
		strings = arrayOfString;
		debug = Debug.getInstance(unmask(toChars("")));
		debugClassName = unmask(toChars(""));
	}

    public PBEKeyFactory()
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[7]);
        // Provider setup runs on every construction, before any engine method can be called on
        // this instance.
        IBMJCECCA.ensureInitialized();
        if(debug != null)
            debug.exit(16384L, debugClassName, strings[7]);
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(16384L, debugClassName, strings[8], keyspec);
        // A null spec or any other spec type is rejected, and the three accepted types get no
        // further check here, so handling their contents is left to the PBEKey constructor.
        if(keyspec == null || !(keyspec instanceof PBEKeySpec) && !(keyspec instanceof PKCS5KeySpec) && !(keyspec instanceof SecretKeySpec))
        {
            if(debug != null)
                debug.exit(16384L, debugClassName, strings[8], strings[9]);
            throw new InvalidKeySpecException(strings[9]);
        } else
        {
            if(debug != null)
                debug.exit(16384L, debugClassName, strings[8], new PBEKey(keyspec));
            return new PBEKey(keyspec);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
    	PBEKeySpec keyspec;
        try
        {
            if(debug != null)
                debug.entry(16384L, debugClassName, strings[11], key, keySpec);
            // The key's algorithm name, upper-cased, must start with the prefix held in
            // strings[2], which lets any algorithm name that only begins with it pass.
            if(key == null || !(key instanceof SecretKey) || !key.getAlgorithm().toUpperCase().startsWith(strings[2]))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[11], strings[4]);
                throw new InvalidKeySpecException(strings[4]);
            }
            if(!key.getFormat().equalsIgnoreCase(strings[6]))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[11], strings[4]);
                throw new InvalidKeySpecException(strings[4]);
            }
            // The requested class must be the class named by strings[12] or a subtype of it, and a
            // failure to load that class is turned into InvalidKeySpecException at the catch
            // below.
            Class ckeySpec = Class.forName(strings[12]);
            if(keySpec == null || !ckeySpec.isAssignableFrom(keySpec))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[11], strings[9]);
                throw new InvalidKeySpecException(strings[9]);
            }
            byte buffer[] = key.getEncoded();
            char password[] = new char[buffer.length];
            for(int ix = 0; ix < password.length; ix++)
                password[ix] = (char)(buffer[ix] & 0x7f);

            keyspec = new PBEKeySpec(password);
            // The local copies are wiped right after the spec is built, and the returned spec
            // stays usable because PBEKeySpec keeps its own copy of the password.
            Arrays.fill(password, ' ');
            Arrays.fill(buffer, (byte)0);
            if(debug != null)
                debug.exit(16384L, debugClassName, strings[11], keyspec);
            return keyspec;
        }
        catch(ClassNotFoundException ce)
        {
            if(debug != null)
                debug.exception(16384L, debugClassName, strings[11], ce);
            throw new InvalidKeySpecException(strings[10] + ce.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try
        {
            if(debug != null)
                debug.entry(16384L, debugClassName, strings[1], key);
            // Runs the same algorithm and format checks as engineGetKeySpec, but a failure
            // surfaces as InvalidKeyException.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[2]))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[1], strings[4]);
                throw new InvalidKeyException(strings[4]);
            }
            if(!key.getFormat().equalsIgnoreCase(strings[6]))
            {
                if(debug != null)
                    debug.text(16384L, debugClassName, strings[1], strings[4]);
                
                throw new InvalidKeyException(strings[4]);
            }
            if(key instanceof PBEKey)
            {
                if(debug != null)
                    debug.exit(16384L, debugClassName, strings[5], key);
                return key;
            } else
            {
                PBEKeySpec keyspec;               
                // Any InvalidKeySpecException from extracting the password or building the new key
                // is rewrapped at the catch as InvalidKeyException, prefixed with strings[3].
                keyspec = (PBEKeySpec)engineGetKeySpec(key, PBEKeySpec.class);
                if(debug != null)
                    debug.exit(16384L, debugClassName, strings[0], engineGenerateSecret(keyspec));
                return engineGenerateSecret(keyspec);
            }
        }
        catch(InvalidKeySpecException ex)
        {
            if(debug != null)
                debug.exception(16384L, debugClassName, strings[1], ex);
            throw new InvalidKeyException(strings[3] + ex.getMessage());
        }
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
        // A one-character input c therefore ends as c ^ 0x3c ^ 106 once unmask also applies its
        // first key.
        chars[0] ^= 0x3c;
        return chars;
    }

    // Applies a repeating five-value XOR mask to every character.
    private static String unmask(char[] chars)
    {
        // Empty input returns early without interning.
        if (chars.length == 0) return "";
        int i = 0;
        do
        {
            int key;
            // Keys cycle by position modulo 5 through 106, 5, 67, 47 and 60, so index 7 uses 67.
            switch(i % 5)
            {
            case 0:
                key = 106;
                break;
            case 1:
                key = 5;
                break;
            case 2:
                key = 67;
                break;
            case 3:
                key = 47;
                break;
            default:
                key = 60;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        while(i < chars.length);
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}

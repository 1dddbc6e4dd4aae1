/*
 * Implements a password-based cipher service. It turns a secret key's encoded bytes and an 8-byte
 * salt into a triple-DES key and IV by repeated message digesting. Every encryption, decryption,
 * wrap and unwrap call is then handed to an inner DESedeCipher. Initialization must come first: it
 * checks the key, picks or accepts the salt and iteration count, derives the key material and
 * initializes the inner cipher, whose mode and padding are fixed in the constructor. The salt and
 * iteration count stay in fields so engineGetParameters can report them later, and wrapping and
 * unwrapping reuse the single-call finish path. Most methods log entry, exit and errors through
 * the shared debug object when one is present.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher
    extends CipherSpi
{
    /**
     * Inner triple-DES engine created in the constructor; after init it holds the derived key and
     * IV, and every data call goes straight to it.
     */
    protected DESedeCipher cipher;
    /**
     * Eight-byte salt from the last init, either random or taken from a PBEParameterSpec, and
     * possibly rearranged in place during derivation; it stays null until the first init, which
     * makes engineGetParameters return null.
     */
    protected byte[] salt;
    /**
     * Digest rounds per salt half. It starts at 10 and changes only when a PBEParameterSpec is
     * supplied, so an init with null parameters reuses whatever count the previous init left.
     */
    protected int iterationCount = 10;

    /**
     * Shared tracing object; when it is null, every debug call is skipped.
     */
    private static Debug debug = null;
    private static String debugName = null;
    /**
     * Message, algorithm and provider names looked up by index across the class, filled once by
     * the static initializer.
     */
    private static final String[] strings;

    // Decodes the string table and the debug identifiers.
    static
    {
        String[] values = new String[39];
        for (int i = 0; i < values.length; i++)
            values[i] = decodeString(decodeChars(""));
        strings = values;
        debug = Debug.getInstance(decodeString(decodeChars("")));
        debugName = decodeString(decodeChars(""));
    }

    public PBEWithMD2AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[26]);
        // The provider must be set up and this class must pass its verification check before an
        // instance is usable; otherwise construction fails with a SecurityException.
        IBMJCECCA.ensureInitialized();
        if (!IBMJCECCA.isVerified(getClass()))
        {
            if (debug != null)
                debug.text(16384L, debugName, strings[26], strings[28]);
            throw new SecurityException(strings[28]);
        }
        // The inner cipher's mode and padding are set here to the same table entries that
        // engineSetMode and engineSetPadding accept, so those setters only validate and never
        // change the inner cipher.
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[19]);
        cipher.engineSetPadding(strings[27]);
        if (debug != null)
            debug.exit(16384L, debugName, strings[26]);
    }

    
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[18], mode);
        // A null mode is accepted as a no-op; any other name must match the fixed mode, compared
        // ignoring case.
        if (mode != null && !mode.equalsIgnoreCase(strings[19]))
        {
            if (debug != null)
                debug.text(16384L, debugName, strings[18], strings[20] + mode);
            throw new NoSuchAlgorithmException(strings[20] + mode);
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[18]);
    }

    
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[37], padding);
        // Same rule as for the mode: null passes, and any other name must equal the fixed padding
        // ignoring case.
        if (padding != null && !padding.equalsIgnoreCase(strings[27]))
        {
            if (debug != null)
                debug.text(16384L, debugName, strings[37], strings[36] + padding);
            throw new NoSuchPaddingException(strings[36] + padding);
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[37]);
    }

    
    /**
     * Block size, output size and IV all come straight from the inner cipher, so they reflect its
     * state after the last init.
     */
    protected int engineGetBlockSize()
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[7]);
        int result = cipher.engineGetBlockSize();
        if (debug != null)
            debug.exit(16384L, debugName, strings[7], result);
        return result;
    }

    
    protected int engineGetOutputSize(int inputLen)
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[4], new Integer(inputLen));
        int result = cipher.engineGetOutputSize(inputLen);
        if (debug != null)
            debug.exit(16384L, debugName, strings[4], result);
        return result;
    }

    
    protected byte[] engineGetIV()
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[38]);
        // After init this is the IV cut from the second digest chain during key derivation.
        byte result[] = cipher.engineGetIV();
        if (debug != null)
            debug.exit(16384L, debugName, strings[38], result);
        return result;
    }

    
    protected AlgorithmParameters engineGetParameters()
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[12]);
        AlgorithmParameters result = null;
        // Before any init there is no salt, so no parameters can be produced.
        if(this.salt == null){
            return null;
        }
        
        // The spec carries the salt as it stands after derivation, including any in-place
        // rearrangement, together with the current iteration count.
        PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
        String provider = strings[8];
        // Prefers the provider named by one table entry and falls back to the other when the first
        // is not installed; engineInit makes the same choice for the digest.
        if (Security.getProvider(strings[8]) == null){
            provider = strings[10];
        }
            
        try
            {
                result = AlgorithmParameters.getInstance(strings[13], provider);
            }
            catch (NoSuchAlgorithmException nsae)
            {
                if (debug != null)
                    debug.exception(16384L, debugName, strings[12], nsae);
                // Lookup failures become unchecked exceptions because this method cannot declare
                // checked ones.
                throw new RuntimeException(strings[9]);
            }
            catch (NoSuchProviderException nspe)
            {
                if (debug != null)
                    debug.exception(16384L, debugName, strings[12], nspe);
                throw new RuntimeException(strings[9]);
            }
        try
        {
            result.init(spec);
        }
        catch (InvalidParameterSpecException ipse)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[12], ipse);
            throw new RuntimeException(strings[11]);
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[12], result);
        return result;
    }

    
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        if (debug != null)
        {
            Object args[] =
            {
                new Integer(opmode), key, random
            };
            debug.entry(16384L, debugName, strings[0], ((Object []) (args)));
        }
        // Modes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE. Decryption needs the salt
        // and iteration count used when encrypting, so this overload, which takes no parameters,
        // rejects those modes up front.
        if (opmode == 2 || opmode == 4)
        {
            if (debug != null)
                debug.text(16384L, debugName, strings[0], strings[1]);
            throw new InvalidKeyException(strings[1]);
        }
        try
        {
            // Delegates with null parameters, which makes the main init draw a random salt; the
            // checked parameter exception cannot be declared here, so it is rethrown unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[0], iape);
            throw new RuntimeException(iape.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[0]);
    }

    
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null)
        {
            Object args[] =
            {
                new Integer(opmode), key, params, random
            };
            debug.entry(16384L, debugName, strings[3], ((Object []) (args)));
        }
        // Only DECRYPT_MODE is refused without parameters here; other modes, including
        // UNWRAP_MODE, go on to generate a fresh random salt.
        if (opmode == 2 && params == null)
        {
            if (debug != null)
                debug.text(16384L, debugName, strings[3], strings[1]);
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
        try
        {
            byte keyBytes[] = null;
            MessageDigest md = null;
            // The key's algorithm name, uppercased, must begin with the table entry that is also
            // used as the parameters algorithm; a null key fails the same way.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[13]))
            {
                if (debug != null)
                    debug.text(16384L, debugName, strings[3], strings[15]);
                throw new InvalidKeyException(strings[15]);
            }
            // The encoded key bytes serve as the password input to every digest round and are
            // zeroed once both chains are done.
            keyBytes = key.getEncoded();
            if (params == null)
            {
                // Without parameters, a fresh 8-byte salt is drawn from the supplied random source
                // and the iteration count keeps its current value.
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if (params instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec)params).getSalt();
                // The derivation splits the salt into two 4-byte halves, so any other length is
                // refused.
                if (salt.length != 8)
                {
                    if (debug != null)
                        debug.text(16384L, debugName, strings[3], strings[14]);
                    throw new InvalidAlgorithmParameterException(strings[14]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else
            {
                if (debug != null)
                    debug.text(16384L, debugName, strings[3], strings[17]);
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
            
            // The digest comes from the preferred provider when it is installed and otherwise from
            // the fallback, matching engineGetParameters.
            if (Security.getProvider(strings[8]) == null){
                md = MessageDigest.getInstance(strings[16], strings[10]);
            }else{
                md = MessageDigest.getInstance(strings[16], strings[8]);
            }
            // Compares the first four salt bytes with the last four; when they are equal, the
            // first half is rearranged in place before derivation.
            boolean matches = true;
            for (int i = 0; i < 4 && matches; i++)
                if (salt[i] != salt[4 + i])
                    matches = false;

            if (matches)
            {
                for (int i = 0; i < 2; i++)
                {
                    byte tmp = salt[i];
                    salt[i] = salt[3 - i];
                    salt[2] = tmp;
                }

            }
            IvParameterSpec iv = null;
            byte keymaterial[] = null;
            // Two digest chains run, one per salt half. Each round feeds the current value and the
            // password bytes into the digest and replaces the value with the result. With a count
            // of zero, the chain is never hashed and keeps the raw 4-byte half.
            for (int i = 0; i < 2; i++)
            {
                byte tmpSalt[] = new byte[salt.length / 2];
                System.arraycopy(salt, i * (salt.length / 2), tmpSalt, 0, tmpSalt.length);
                for (int j = 0; j < iterationCount; j++)
                {
                    md.update(tmpSalt);
                    md.update(keyBytes);
                    tmpSalt = md.digest();
                }

                // Worked example with a 16-byte digest: the first chain fills keymaterial[0..15]
                // and the second chain's first 8 bytes go to keymaterial[16..23]. The second
                // chain's last 8 bytes become the IV, giving a 24-byte triple-DES key and an
                // 8-byte IV.
                if (i == 0)
                {
                    keymaterial = new byte[24];
                    System.arraycopy(tmpSalt, 0, keymaterial, 0, tmpSalt.length);
                } else
                {
                    System.arraycopy(tmpSalt, 0, keymaterial, tmpSalt.length, tmpSalt.length / 2);
                    iv = new IvParameterSpec(tmpSalt, tmpSalt.length / 2, tmpSalt.length / 2);
                }
            }

            // Clears the encoded password bytes now that derivation has finished with them.
            Arrays.fill(keyBytes, (byte)0);
            DESedeKey derivedkey = new DESedeKey(keymaterial);
            // The inner cipher is initialized with the caller's mode and random source, so all
            // later update and finish calls use the derived key and IV.
            cipher.engineInit(opmode, derivedkey, iv, random);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[3], nsae);
            // Missing digest algorithms or providers are reported unchecked, since only key and
            // parameter exceptions are declared.
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[3], nspe);
            throw new RuntimeException(nspe.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[3]);
    }

    
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;
        if (debug != null)
        {
            Object args[] =
            {
                new Integer(opmode), key, params, random
            };
            debug.entry(16384L, debugName, strings[3], ((Object []) (args)));
        }
        // A null parameters object is passed on as a null spec, which then follows the same null
        // rules as the spec overload.
        if (params != null)
        {
            try
            {
                spec = (PBEParameterSpec)params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse)
            {
                if (debug != null)
                    debug.exception(16384L, debugName, strings[3], ipse);
                // Parameters that cannot be read as a PBEParameterSpec are reported as an invalid
                // parameter error.
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
        }
        engineInit(opmode, key, spec, random);
        if (debug != null)
            debug.exit(16384L, debugName, strings[3]);
    }

    
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        if (debug != null)
        {
            Object args[] =
            {
                input, new Integer(inputOffset), new Integer(inputLen)
            };
            debug.entry(16384L, debugName, strings[6], ((Object []) (args)));
        }
        // Data calls add only tracing; buffering, padding and chaining happen in the inner cipher.
        byte result[] = cipher.engineUpdate(input, inputOffset, inputLen);
        if (debug != null)
            debug.exit(16384L, debugName, strings[6], result);
        return result;
    }

    
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        if (debug != null)
        {
            Object args[] =
            {
                input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, debugName, strings[6], ((Object []) (args)));
        }
        int result = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        if (debug != null)
            debug.exit(16384L, debugName, strings[6], result);
        return result;
    }

    
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        if (debug != null)
        {
            Object args[] =
            {
                input, new Integer(inputOffset), new Integer(inputLen)
            };
            debug.entry(16384L, debugName, strings[5], ((Object []) (args)));
        }
        byte result[] = cipher.engineDoFinal(input, inputOffset, inputLen);
        if (debug != null)
            debug.exit(16384L, debugName, strings[5], result);
        return result;
    }

    
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        if (debug != null)
        {
            Object args[] =
            {
                input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, debugName, strings[5], ((Object []) (args)));
        }
        int result = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
        if (debug != null)
            debug.exit(16384L, debugName, strings[5], result);
        return result;
    }

    
    protected int engineGetKeySize(Key key)
    {
        // Returns the inner cipher's answer for the given key, without tracing.
        return cipher.engineGetKeySize(key);
    }

    
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        if (debug != null)
            debug.entry(16384L, debugName, strings[35], key);
        byte out[] = null;
        // Only secret keys can be wrapped: null, public and private keys are each refused with
        // their own message.
        if (null == key)
        {
            InvalidKeyException ike = new InvalidKeyException(strings[30]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[35], ike);
            throw ike;
        }
        if (key instanceof PublicKey)
        {
            InvalidKeyException ike = new InvalidKeyException(strings[33]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[35], ike);
            throw ike;
        }
        if (key instanceof PrivateKey)
        {
            InvalidKeyException ike = new InvalidKeyException(strings[29]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[35], ike);
            throw ike;
        }
        try
        {
            String keyFormat = key.getFormat();
            // The key must report the encoding format held in the table, compared ignoring case,
            // and must have a non-empty encoding.
            if (!strings[31].equalsIgnoreCase(keyFormat))
            {
                String msg = strings[34] + keyFormat + "";
                InvalidKeyException ike = new InvalidKeyException(msg);
                if (debug != null)
                {
                    debug.text(16384L, debugName, strings[35], msg);
                    debug.exception(16384L, debugName, strings[35], ike);
                    debug.exit(16384L, debugName, strings[35]);
                }
                throw ike;
            }
            byte keyBytes[] = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0)
            {
                if (debug != null)
                    debug.text(16384L, debugName, strings[35], strings[32]);
                throw new InvalidKeyException(strings[32]);
            }
            // Wrapping is a one-shot encryption of the encoded key through engineDoFinal, so the
            // cipher must have been initialized beforehand.
            out = engineDoFinal(keyBytes, 0, keyBytes.length);
        }
        catch (BadPaddingException e)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[35], e);
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[35], out);
        return out;
    }

    
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey unwrappedKey = null;
        if (debug != null)
        {
            Object args[] =
            {
                wrappedKey, wrappedKeyAlg, new Integer(wrappedKeyType)
            };
            debug.entry(16384L, debugName, strings[21], ((Object []) (args)));
        }
        // Checks run in order, a missing algorithm name first and then empty wrapped bytes, before
        // any decryption is attempted.
        if (null == wrappedKeyAlg || "".equals(wrappedKeyAlg))
        {
            NoSuchAlgorithmException nse = new NoSuchAlgorithmException(strings[24]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], nse);
            throw nse;
        }
        if (null == wrappedKey || 0 == wrappedKey.length)
        {
            InvalidKeyException ike = new InvalidKeyException(strings[22]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], ike);
            throw ike;
        }
        byte unwrappedKeyBytes[] = null;
        try
        {
            // The bytes are decrypted before the key type is examined, so a bad ciphertext shows
            // up as InvalidKeyException even for types that would be refused anyway; padding and
            // block-size failures both become a bare InvalidKeyException.
            unwrappedKeyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], e);
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e)
        {
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], e);
            throw new InvalidKeyException();
        }
        // Types 1 and 2 are Cipher.PUBLIC_KEY and Cipher.PRIVATE_KEY and are refused. Type 3,
        // Cipher.SECRET_KEY, is rebuilt from the decrypted bytes and the given algorithm name. Any
        // other type leaves the result null.
        switch (wrappedKeyType)
        {
        case 1:
        {
            IllegalArgumentException iae = new IllegalArgumentException(strings[25]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], iae);
            throw iae;
        }

        case 2:
        {
            IllegalArgumentException iae = new IllegalArgumentException(strings[23]);
            if (debug != null)
                debug.exception(16384L, debugName, strings[21], iae);
            throw iae;
        }

        case 3:
            unwrappedKey = ConstructKeys.buildSecretKey(unwrappedKeyBytes, wrappedKeyAlg);
            break;
        }
        if (debug != null)
            debug.exit(16384L, debugName, strings[21], unwrappedKey);
        return unwrappedKey;
    }

    // First decoding step: a single character is masked with 0x58.
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        // Strings that are not exactly one character long pass through unchanged.
        if (chars.length != 1)
            return chars;
        while (chars.length == 0)
        {
        }
        chars[0] ^= 0x58;
        return chars;
    }

    // Second decoding step: each character is masked with a repeating five-value key.
    private static String decodeString(char[] chars)
    {
        if (chars.length == 0) return "";
        int length = chars.length;
        int i = 0;
        do
        {
            int mask;
            switch (i % 5)
            {
            case 0:
                mask = 1;
                break;
            case 1:
                mask = 40;
                break;
            case 2:
                mask = 38;
                break;
            case 3:
                mask = 83;
                break;
            default:
                mask = 88;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < length);
        // The result is interned, so equal table entries share one String instance.
        return new String(chars).intern();
    }
}

/*
 * Implements a password-based cipher that turns a password, a salt and an iteration count into a
 * two-key triple-DES key and an 8-byte IV, then hands every block operation to an inner
 * DESedeCipher whose mode and padding are fixed in the constructor. The initialization overloads
 * all end in the AlgorithmParameterSpec form. That form records the salt and iteration count in
 * fields, which engineGetParameters later reports back. The inner cipher gets its key and IV only
 * in that engineInit, so update, doFinal, wrap and unwrap all use whatever that call set up.
 * Wrapping and unwrapping reuse engineDoFinal on raw key bytes, and trace calls run only when a
 * Debug instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Keeps per-instance state in salt, iterationCount and desCipher, so each Cipher object needs its
 * own instance, while the debug handle and message table are shared by all instances.
 */
final public class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi
{
    /**
     * Every trace call below first checks this for null, so the cipher behaves the same whether or
     * not a Debug instance was obtained.
     */
    private static Debug debug;
    /**
     * Component name passed with each trace call so that entries from this class can be told
     * apart.
     */
    private static String debugComponent;

    static {
        // Builds the table of 37 message and method-name strings once, when the class loads; the
        // members index it from 0 to 36.
        String[] values = new String[37];
        for (int i = 0; i < values.length; i++) {
            // Each entry passes through xorChars and then decodeString, so both transforms apply
            // to every stored string.
            values[i] = decodeString(xorChars(""));
        }
        // Assigning the table in this static block is allowed even though the field is declared at
        // the end of the class, and it happens before any constructor or method can read it.
        strings = values;
        debug = Debug.getInstance(decodeString(xorChars("")));
        debugComponent = decodeString(xorChars(""));
    }

    // member variables
    protected byte[] salt;
    /**
     * Used only when a caller supplies no PBEParameterSpec, and it keeps the last value set by an
     * earlier init with parameters, because the no-parameter path never resets it.
     */
    protected int iterationCount = 10;
    /**
     * All encryption and decryption work is delegated to this inner cipher, which is created and
     * configured once per instance in the constructor.
     */
    protected DESedeCipher desCipher;

    // constructor
    public PBEWithSHAAnd2KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if(debug != null) debug.entry(16384L, debugComponent,
                                      strings[12]);
        // Provider initialization has to finish before the class verification check on the next
        // line can be made.
        IBMJCECCA.ensureInitialized();
        // A failed check throws before desCipher is created, so no instance ever exists without an
        // inner cipher.
        if (!IBMJCECCA.isVerified(this.getClass()))
        {
            if(debug != null) debug.text( 16384L, debugComponent,
                                          strings[12], strings[11]);
            throw new SecurityException(strings[11]);
        }
        // The mode and padding set here are the only ones that engineSetMode and engineSetPadding
        // will later accept, so changing one means changing the matching check too.
        desCipher = new DESedeCipher();
        desCipher.engineSetMode(strings[9]);
        desCipher.engineSetPadding(strings[13]);

        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[12]);
    }

    /**
     * Accepts only the mode the underlying cipher is fixed to.
     * @exception NoSuchAlgorithmException if any other mode is requested.
     */
    @Override
    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[8], mode );
        // A null mode, or one equal to the fixed mode ignoring case, is accepted without effect;
        // any other value throws with the requested mode appended to the message.
        if ((mode == null) || mode.equalsIgnoreCase(strings[9]))
        {
            // nothing to change
        }
        else
        {
            if(debug != null) debug.text( 16384L, debugComponent,
                                          strings[8], strings[10]+mode );
            throw new NoSuchAlgorithmException(strings[10]+mode);
        }
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[8] );
    }

    /**
     * Accepts only the padding the underlying cipher is fixed to.
     */
    @Override
    protected void engineSetPadding(String padding) 
    throws NoSuchPaddingException
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[27], padding );
        // Like engineSetMode, this accepts null or the fixed padding ignoring case as a no-op, and
        // throws NoSuchPaddingException for any other name.
        if ((padding == null) || padding.equalsIgnoreCase(strings[13]))
        {
            // nothing to change
        }
        else
        {
            if(debug != null) debug.text( 16384L, debugComponent,
                                          strings[27], strings[28]+padding );
            throw new NoSuchPaddingException(strings[28]+padding);
        }
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[27] );
    }

    /**
     * Gets the block size of the underlying DESede cipher.
     * @return the block size (in bytes) for this Cipher.
     */
    @Override
    protected int engineGetBlockSize()
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[36]);
        // The block size comes straight from the inner triple-DES cipher, because this wrapper
        // adds no framing of its own.
        int rc = desCipher.engineGetBlockSize();
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[36], rc );
        return rc;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[35], new Integer(inputLen) );
        // The size is computed by desCipher from its own buffered input and padding, so the answer
        // depends on its current state.
        int rc = desCipher.engineGetOutputSize(inputLen);
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[35], rc );
        return rc;
    }


    @Override
    protected byte[] engineGetIV()
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[29]);
        // desCipher is given the IV derived from the password and salt in engineInit, so this is
        // not a caller-supplied IV.
        byte[] ivb = desCipher.engineGetIV();
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[29], ivb );
        return ivb;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null) debug.entry( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[0]);

        AlgorithmParameters ap = null;
        // Before any init has set a salt there is nothing to encode, so null is returned, and the
        // exit trace is skipped on this path.
        if (salt == null)
        {
            return null;
        }
        // Uses the current salt and iterationCount, which reflect the most recent successful init,
        // whether those values were random or supplied.
        PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
        String provider = strings[2];

        // fall back to the alternative provider name when the first is not installed
        if (Security.getProvider(strings[2]) == null)
        {
            // The same provider-name choice is made on every call, and the lookup below uses
            // whichever name was chosen.
            provider = strings[4];
        }
        try {
            // The algorithm name here comes from the same table entry as the key-algorithm prefix
            // checked in engineInit.
            ap = AlgorithmParameters.getInstance(strings[1], provider);
        } catch (NoSuchAlgorithmException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[0], e);
            // Both lookup failures become an unchecked RuntimeException, because
            // engineGetParameters cannot declare checked exceptions.
            throw new RuntimeException(strings[3]);
        } catch (NoSuchProviderException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[0], e);
            throw new RuntimeException(strings[3]);
        }
        try {
            // An encoding failure is likewise turned into a RuntimeException, carrying a separate
            // message from the lookup failures.
            ap.init(ps);
        } catch (InvalidParameterSpecException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[0], e);
            throw new RuntimeException(strings[5]);
        }

        if(debug != null) debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                      strings[0], ap);
        return ap;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        if(debug != null) debug.entry( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[7], new Object[]
                { new Integer(opmode), key, random } );

        // This overload has no parameters, so decryption and unwrapping are refused here: they
        // need the original salt and iteration count, which only the caller can supply.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
        {
            if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                          strings[7], strings[23]);
            throw new InvalidKeyException(strings[23]);
        }
        try {
            // The null spec makes the four-argument init pick a random salt and keep the current
            // iteration count.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[7], e);
            // The overload below throws InvalidAlgorithmParameterException, which this method
            // cannot declare, so the message is passed on in an unchecked exception.
            throw new RuntimeException(e.getMessage());
        }
        if(debug != null) debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                      strings[7]);
    }

    @Override
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null) debug.entry( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[7], new Object[]
                { new Integer(opmode), key, params, random } );

        // Decryption needs the salt and count that were used to encrypt, so a missing spec is
        // rejected here. UNWRAP_MODE is not checked at this point.
        if (opmode == Cipher.DECRYPT_MODE && params == null)
        {
            if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                          strings[7], strings[23]);
            throw new InvalidAlgorithmParameterException(strings[23]);
        }
        try {
            // The key must be non-null, and its algorithm name, once upper-cased, must start with
            // the table's PBE algorithm prefix, so any other key type is refused before its
            // encoding is read.
            if ((key == null) ||
                (!key.getAlgorithm().toUpperCase().startsWith(strings[1])) )
            {
                if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                              strings[7], strings[21]);
                throw new InvalidKeyException(strings[21]);
            }
            // The encoded key bytes are treated as the password and are zeroed once they have been
            // copied into passwordChars.
            byte[] password = key.getEncoded();

            // The three branches give salt its value: 20 fresh random bytes, the caller's salt
            // together with its iteration count, or an exception for any other spec type.
            if (params == null) {
                // With no spec, the iteration count keeps its field value, which is 10 on a fresh
                // instance.
                salt = new byte[20];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                // Salt and count are stored in fields so that engineGetParameters can return them
                // and the caller can later decrypt.
                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else {
                if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                              strings[7], strings[22]);
                throw new
                InvalidAlgorithmParameterException(strings[22]);
            }

            // derive key then IV in key derivation form
            byte mode = 1; // key
            final String digestAlg = strings[24];
            // Each password byte becomes one char holding only its low 7 bits; for example the
            // byte 0xC1 becomes the char 0x41.
            char[] passwordChars = new char[password.length];
            for(int i=0;i<passwordChars.length;i++) {
                passwordChars[i] = (char) (password[i] & 0x007F);
            }
            // The byte copy of the password is cleared as soon as the char form exists, and the
            // char form is overwritten after both derivations.
            Arrays.fill(password, (byte)0x00);

            // Sixteen derived bytes give two 8-byte DES keys, which the next lines expand into a
            // 24-byte triple-DES key.
            final int keysize = 16;
            byte[] keybytes =
                PbeKeyDerivation.deriveKey(mode,
                                         digestAlg,
                                         passwordChars,
                                         salt,
                                         iterationCount,
                                         keysize);
            // The triple-DES key is the 16 derived bytes followed by their first 8 again. For
            // derived bytes b0..b15 the result is b0..b15,b0..b7, so the third DES key equals the
            // first.
            byte[] keybytesTriple = new byte[keysize+8];
            System.arraycopy(keybytes, 0, keybytesTriple, 0, keysize);
            // The copy's source offset is 0 rather than 8, and that is what makes the first and
            // third subkeys equal.
            System.arraycopy(keybytes, 0, keybytesTriple, keysize, 8);
            DESedeKey k = new DESedeKey(keybytesTriple);

            byte mode1 = 2; // IV
            // Makes the same derivation call with the same password, salt and count, changing only
            // the first argument and asking for 8 bytes, which become the IV.
            keybytes = PbeKeyDerivation.deriveKey(mode1,
                                                  digestAlg,
                                                  passwordChars,
                                                  salt,
                                                  iterationCount,
                                                  8);

            // Overwrites the password chars with spaces once both derivations are done, so the
            // plain password is no longer held in this array.
            Arrays.fill(passwordChars, (char)0x20);

            // Only the first 8 bytes of the second derivation are used, which matches the DES
            // block length.
            IvParameterSpec ivp = new IvParameterSpec(keybytes, 0, 8);

            // The operation mode, derived key, IV and random source go to the inner cipher, and
            // every later update and doFinal uses this state.
            desCipher.engineInit(opmode, k, ivp, random);

        } catch (NoSuchAlgorithmException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[7], e);
            // A digest or derivation algorithm that cannot be found is reported as a key problem,
            // because engineInit's contract has no NoSuchAlgorithmException.
            throw new InvalidKeyException(e.toString());
        }
        if(debug != null) debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                      strings[7]);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeParams = null;
        if(debug != null) debug.entry( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[7], new Object[]
                { new Integer(opmode), key, params, random } );

        // Only a PBEParameterSpec can be pulled out of the parameters; any other encoding ends in
        // InvalidAlgorithmParameterException.
        if (params != null) {
            try {
                pbeParams = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                              strings[7], strings[6]);
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
        }
        // A null params object passes a null spec on, so the four-argument init's rules for null
        // apply: a random salt for encryption and a rejection for decryption.
        engineInit(opmode, key, pbeParams, random);
        if(debug != null) debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[7]);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[26], new Object[]
                                       { input, new Integer(inputOffset),
                                               new Integer(inputLen) } );
        // Update and doFinal pass straight through, so buffering, padding and chaining are handled
        // entirely by desCipher.
        byte[] rc = desCipher.engineUpdate(input,inputOffset,inputLen);
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[26], rc );
        return rc;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
            throws ShortBufferException
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[26], new Object[]
                                       { input, new Integer(inputOffset),
                                               new Integer(inputLen),
                                               output, new Integer(outputOffset) } );

        int rc = desCipher.engineUpdate(input, inputOffset, inputLen,
                                        output, outputOffset);
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[26], rc );
        return rc;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[25], new Object[]
                                       { input, new Integer(inputOffset),
                                               new Integer(inputLen) } );
        // Both doFinal overloads go through to desCipher, and engineWrap and engineUnwrap reach
        // the cipher through the first one.
        byte[] rc = desCipher.engineDoFinal(input, inputOffset, inputLen);
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[25], rc );
        return rc;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
                   BadPaddingException
    {
        if(debug != null) debug.entry( 16384L, debugComponent,
                                       strings[25], new Object[]
                                       { input, new Integer(inputOffset),
                                               new Integer(inputLen),
                                               output, new Integer(outputOffset) } );
        int rc = desCipher.engineDoFinal(input, inputOffset, inputLen,
                                         output, outputOffset);
        if(debug != null) debug.exit( 16384L, debugComponent,
                                      strings[25], rc );
        return rc;
    }

    @Override
    protected int engineGetKeySize(Key key)
    {
        // Asks the inner cipher about the key without running any PBE-specific check and without
        // tracing.
        return desCipher.engineGetKeySize(key);
    }

    @Override
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        if(debug != null) debug.entry( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                       strings[17], key );
        byte[] data = null;

        // Null, public and private keys are each turned away with their own message before the
        // key's format is read.
        if (null == key) {
            InvalidKeyException ike =
                new InvalidKeyException(strings[19]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[17], ike );
            throw ike;

        }

        if (key instanceof PublicKey) {
            InvalidKeyException ike =
                new InvalidKeyException(strings[15]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[17], ike );
            throw ike;
        }

        if (key instanceof PrivateKey) {
            InvalidKeyException ike =
                new InvalidKeyException(strings[18]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[17], ike );
            throw ike;
        }


        try {
            String format = key.getFormat();
            // Only a key whose format matches the table's raw-format name, ignoring case, is
            // wrapped; its encoding is encrypted as plain data.
            if (strings[20].equalsIgnoreCase(format)) {
                byte[] keyEncoded = key.getEncoded();

                // An empty encoding is refused, so a wrapped result always comes from at least one
                // byte of key material.
                if ( (null == keyEncoded) || 
                     (0 == keyEncoded.length) )  {  
                    if(debug != null) debug.text( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                                  strings[17], strings[14]);
                    throw new InvalidKeyException(strings[14]);
                }

                // Wrapping is one doFinal on the key bytes, so it uses the same derived key, IV
                // and padding as ordinary encryption.
                data = engineDoFinal(keyEncoded, 0, keyEncoded.length);

            } else {
                // With a null format, string concatenation puts the text null into the message
                // rather than throwing.
                String msg = strings[16]+format+"";
                InvalidKeyException ike =
                    new InvalidKeyException(msg);
                if(debug != null) {
                    debug.text( 16384L,
                                PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                strings[17], msg);
                    debug.exception( 16384L,
                                     PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                     strings[17], ike );
                    debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                strings[17]);
                }
                throw ike;
            }
        } catch (BadPaddingException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[17], e );
        }

        if(debug != null) debug.exit( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                      strings[17], data);

        return data;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
                               int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey key = null;
        if(debug != null) debug.entry(16384L,
                                      PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                      strings[33],
                                      new Object[] { wrappedKey, algorithm,
                                          new Integer(wrappedKeyType)} );

        // A null or empty target algorithm is refused before any decryption happens, because it is
        // needed to build the resulting key.
        if ((null == algorithm) || ("".equals(algorithm))) {
            NoSuchAlgorithmException nsa =
                new NoSuchAlgorithmException(strings[31]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], nsa );
            throw nsa;
        }

        // A null or empty wrapped array is turned away here, before desCipher sees it.
        if ((null == wrappedKey) ||
            (0 == wrappedKey.length) ) {
            InvalidKeyException ike =
                new InvalidKeyException(strings[34]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], ike );
            throw ike;
        }

        byte[] keyData = null;
        try {
            // The wrapped bytes are decrypted first, so padding and block-size failures are found
            // before the key type is checked.
            keyData = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], e );
            // Both decryption failures become an InvalidKeyException with no message, and the
            // cause is kept only in the trace.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], e );
            throw new InvalidKeyException();
        }

        // Public and private key types throw unchecked exceptions, a secret key type builds a
        // SecretKey, and any other type value leaves key as null, which is then returned.
        switch (wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY:
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[32]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], iae );
            throw iae;
        case Cipher.PRIVATE_KEY:
            iae =
                new IllegalArgumentException(strings[30]);
            if(debug != null) debug.exception( 16384L, PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                               strings[33], iae );
            throw iae;
        case Cipher.SECRET_KEY:
            // The decrypted bytes are handed to ConstructKeys together with the requested
            // algorithm name to form the returned key.
            key = ConstructKeys.buildSecretKey(keyData, algorithm);
            break;
        default:
            break;
        }

        if(debug != null) debug.exit(16384L,
                                     PBEWithSHAAnd2KeyTripleDESCipher.debugComponent,
                                     strings[33],
                                     key);
        return key;
    }

    private static char[] xorChars(String arg)
    {
        char[] chars = arg.toCharArray();
        // An empty array is returned unchanged, and arrays of two or more chars are returned
        // untouched, so only a one-char array is changed by this method.
        if(chars.length < 2) { // a single character gets an extra mask
            char[] out = chars;
            if(chars.length != 0)
                out[0] ^= ','; // comma
            return out;
        }
        return chars;
    }

    private static String decodeString(char[] arg)
    {
        int limit = arg.length;

        for(int i = 0;i < limit;i++) {
            int j;
            // The mask for each char depends on its index mod 5 and repeats over the cycle 20, 16,
            // 104, 103, 44. For example, index 7 gives 7 % 5 = 2, so that char is XORed with 104.
            switch(i % 5) {
            case 0:
                j = 20;
                break;

            case 1:
                j = 16;
                break;

            case 2:
                j = 104;
                break;

            case 3:
                j = 103;
                break;

            default:
                j = 44;
                break;
            }
            // The array is changed in place, which is harmless because xorChars gives back a fresh
            // array from toCharArray.
            arg[i] = (char)(arg[i] ^ j);
        }
        // The result is interned, so equal decoded strings share a single String instance.
        return (new String(arg)).intern();
    }

    /**
     * Holds the 37 strings built in the static block. Methods read it by fixed index, so adding or
     * removing an entry shifts the meaning of every index after it.
     */
    private static final String strings[];
}

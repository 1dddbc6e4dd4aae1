/*
 * Implements a password-based cipher service: engineInit turns a password key, an 8-byte salt and
 * an iteration count into a 24-byte triple DES key and an 8-byte IV, then initializes an inner
 * DESedeCipher with them. Data, sizing and IV calls are forwarded to that inner cipher, so init
 * must come before update, doFinal, wrap or unwrap. The salt and iteration count are kept in
 * fields so engineGetParameters can return them for a later decryption. Wrap and unwrap reuse
 * engineDoFinal to encrypt or decrypt encoded secret keys. A static block fills the message and
 * name table, the trace object and the class name used by every trace call.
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

// Password-based encryption cipher that derives a triple DES key and
// an IV from the password, the salt and the iteration count.

public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi
{

    /**
     * Salt.
     *
     * The salt is mixed into the key derivation together with the password.
     */

    protected byte[] salt;

    /**
     * Iteration count used when creating key.
     * 
     */

    protected int iterationCount = 10;

    // the cipher used

    protected DESedeCipher cipher;


    /**
     * Constructor.
     * 
     */

    public PBEWithSHA1AndTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {

        // Trace entry; every trace call in this class is skipped when the static debug object is
        // null.
        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[28]);
        }

        // Verify this class before use
        IBMJCECCA.ensureInitialized();
        // Construction stops with a SecurityException unless the provider reports this class as
        // verified, so no inner cipher is created in that case.
        if (!IBMJCECCA.isVerified(this.getClass()))
        {
            if(debug != null) {
                debug.text(16384L, sourceClass, strings[28], strings[27]);
            }
            throw new SecurityException(strings[27]);
        }

        // The inner cipher stays fixed for the object's lifetime; its mode and padding are set
        // once here, and the public setters below only confirm them.
        cipher = new DESedeCipher();

        // This mode name is the only one engineSetMode will accept afterwards.
        cipher.engineSetMode(strings[24]);

        // This padding name is the only one engineSetPadding will accept afterwards.
        cipher.engineSetPadding(strings[26]);

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[28]);
        }

    }


    @Override
    protected void engineSetMode(String s) throws NoSuchAlgorithmException
    {
        // Only the mode the cipher was set up with is accepted.

        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[23], s);
        }

        // A null mode is accepted without change; any other name must match the fixed mode,
        // ignoring case, or a NoSuchAlgorithmException carries the rejected name.
        if (s!=null && !s.equalsIgnoreCase(strings[24]))
        {
            if(debug != null) {
                debug.text(16384L, sourceClass, strings[23], strings[25] + s );
            }

            throw new NoSuchAlgorithmException(strings[25] + s);
        }

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[23]);
        }

    }

    @Override
    protected void engineSetPadding(String s) throws NoSuchPaddingException
    {
        // Only the padding the cipher was set up with is accepted.

        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[36], s);
        }

        // A null padding is accepted without change; any other name must match the fixed padding,
        // ignoring case, or a NoSuchPaddingException carries the rejected name.
        if (s!=null && !s.equalsIgnoreCase(strings[26]))
        {
            if(debug != null) {
                debug.text(16384L, sourceClass, strings[36], strings[37] + s);
            }
            throw new NoSuchPaddingException(strings[37] + s);
        }

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[36]);
        }

    }


    @Override
    protected int engineGetBlockSize()
    {

        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[13]);
        }

        // Block size, output size and IV all come straight from the inner triple DES cipher.
        int blockSize = cipher.engineGetBlockSize();

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[13], blockSize);
        }

        return blockSize;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[35], new Integer(inputLen));
        }

        int outputSize = cipher.engineGetOutputSize(inputLen);

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[35], outputSize);
        }

        return outputSize;

    }

    @Override
    protected byte[] engineGetIV()
    {

        if(debug != null) {
            debug.entry(16384L, sourceClass, strings[29]);
        }

        // Whatever IV the inner cipher holds is returned; engineInit hands it the IV derived from
        // the second pass over the salt.
        byte[] ivParam = cipher.engineGetIV();

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[29], ivParam);
        }

        return ivParam;
        
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {

        if(debug != null) {
            debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[8]);
        }

        // The salt is only set by engineInit, so a null salt means the cipher has not been
        // initialized.
        if (salt == null)
        {
            // not initialized yet, so there are no parameters

            return null;
        }

        // Built from the current fields, so it reflects the latest salt and iteration count; the
        // count is 10 if no parameters were ever supplied.
        PBEParameterSpec pbps = new PBEParameterSpec(salt, iterationCount);
        
        AlgorithmParameters result = null;
      
        // The first provider name is preferred; the second is used only when the first is not
        // installed.
        String component = strings[10];
        if (Security.getProvider(strings[10]) == null) {
            component = strings[12];
        }
        try
        {
            // The algorithm name used here is the same prefix that engineInit requires of a
            // password key's algorithm name.
            result = AlgorithmParameters.getInstance(strings[9], component);

        }
        catch (NoSuchAlgorithmException e)
        {

            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[8], e);
            }

            // Lookup failures become unchecked RuntimeExceptions because engineGetParameters
            // declares no checked exceptions.
            throw new RuntimeException(strings[11]);

        }
        catch (NoSuchProviderException e)
        {

            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[8], e);
            }

            throw new RuntimeException(strings[11]);

        }
        try
        {
            // If the parameters object rejects the PBEParameterSpec, that is also turned into a
            // RuntimeException.
            result.init(pbps);

        }
        catch (InvalidParameterSpecException e)
        {

            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[8], e);
            }

            throw new RuntimeException(strings[7]);

        }

        if(debug != null) {
            debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[8], result);            
        }
        
        return result;
        
    }

    /**
     * Initializes the cipher with a freshly generated salt. Decrypt and
     * unwrap modes are rejected because they need the salt and
     * iteration count from parameters.
     */

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {

        if(debug != null) {
            Object[] parms = {new Integer(opmode), key, random} ;
            debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], parms);
        }

        // Validate operation mode

        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
        {

            if(debug != null) {
                debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[20]);
            }
            throw new InvalidKeyException(strings[20]);
        }
      
        try
        {
            // Passing a null spec makes the full engineInit generate a fresh random salt and keep
            // the current iteration count.
            engineInit(opmode, key, (AlgorithmParameterSpec) null,
                       random);
        }
        catch (InvalidAlgorithmParameterException e)
        {

            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], e);
            }

            // never thrown because parameters not passed in

            throw new RuntimeException(e.getMessage());
            
        }

        if(debug != null) {
            debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18]);
        }

    }

    @Override
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        if(debug != null) {
            Object[] parms = {new Integer(opmode), key, params, random} ;
            debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], parms);
        }

        // decryption needs the salt from the parameters

        if ( (opmode == Cipher.DECRYPT_MODE) && (params == null) )
        {
            if(debug != null) {
                debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[20]);
            }
            throw new InvalidAlgorithmParameterException(strings[20]);
        }

        try
        {
            // have a password?
            
            if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[9]) )
            {
                // yep - use it

                byte[] password = key.getEncoded();

                // Without params a new 8-byte salt is drawn from random; the iteration count keeps
                // the value the previous init left, 10 at first.
                if (params == null)
                {
                    // Generate a random salt

                    salt = new byte[8];
                    random.nextBytes(salt);

                }
                else
                {
                    // Check for PBE params

                    if (!(params instanceof PBEParameterSpec))
                    {
                        if(debug != null) {
                            debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[19]);
                        }
                        throw new InvalidAlgorithmParameterException(strings[19]);
                    }

                    // have params - use them
                    //
                    // Keep a reference so it can be fetched via
                    // engineGetParameters

                    salt = ((PBEParameterSpec)params).getSalt();
                    // Only 8-byte salts pass, because the derivation below splits the salt into
                    // two 4-byte halves.
                    if( salt.length != 8) {
                        if(debug != null) {
                            debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[21]);
                        }
                        throw new InvalidAlgorithmParameterException(strings[21]);
                    }

                    // The count must be at least 1: with zero, tempSalt stays a 4-byte half and
                    // the 16-byte copy below throws ArrayIndexOutOfBoundsException.
                    iterationCount = ((PBEParameterSpec)params).getIterationCount();
                }
              
                // Compute the derived triple DES key
                
                MessageDigest md2;
                // Uses the same provider fallback as engineGetParameters to obtain the digest.
                if (Security.getProvider(strings[10]) == null) {
                    md2 = MessageDigest.getInstance(strings[17], strings[12]);
                } else {
                    md2 = MessageDigest.getInstance(strings[17], strings[10]);
                }

                // If both halves of the salt are equal, rearrange the
                // first half so the two halves differ

                int countSame = 0;
                // Counts the leading bytes of the first half that equal the matching bytes of the
                // second half, stopping at the first difference, so countSame reaches 4 only when
                // the halves are identical.
                for( int co = 0 ; co < 4; co++) {
                    if( salt[co] == salt[co+4])  {
                        countSame++;
                    }
                    else {
                        break;
                    }
                }

                if(  countSame ==  4) {
                        byte tempByte;
                        for( int swap = 0 ; swap < 2; swap++) {
                            tempByte = salt[swap];
                            salt[swap] =  salt[3-swap];
                            salt[2] =  tempByte;
                        }
                }

                byte[] derivedKeyMaterial = null;
                byte[] ivParam = null;

                // Two passes, one per salt half: i = 0 uses salt bytes 0..3, and i = 1 uses bytes
                // 4..7.
                for (int i = 0; i < 2; i++)
                {
                    byte[] tempSalt = new byte[salt.length/2];
                    System.arraycopy(salt, i * (salt.length/2), 
                                     tempSalt, 0, tempSalt.length);

                    // Each round hashes the previous result followed by the password; with a count
                    // of 10, D1 = H(half || password), D2 = H(D1 || password), and so on until D10
                    // ends the pass.
                    for (int j = 0; j < iterationCount; j++)
                    {
                        md2.update(tempSalt);
                        md2.update(password);

                        // digest() also resets md2, so each round and the second pass start from a
                        // clean state.
                        tempSalt = md2.digest();
                    }

                    // The first pass gives the first 16 bytes of the
                    // key, the second pass the last 8 bytes of the key
                    // followed by the 8 bytes of the IV

                    if (i == 0)
                    {
                        // The final digest must be at least 16 bytes long for this copy and for
                        // the two 8-byte copies in the second pass.
                        derivedKeyMaterial = new byte[24];

                        System.arraycopy( tempSalt, 0, 
                                          derivedKeyMaterial, 0, 16 );
                    }
                    else
                    {
                        // Key bytes 16..23 come from bytes 0..7 of the second pass, and the IV
                        // from bytes 8..15 of the same digest.
                        System.arraycopy( tempSalt, 0,
                                          derivedKeyMaterial, 16, 8 ); 

                        ivParam = new byte[8];

                        // Get the next eight bytes
                        System.arraycopy(tempSalt, 8, 
                                         ivParam, 0, 8 );
                        
                    }
                    
                }

                // Zero out the password bytes.
                
                Arrays.fill( password, (byte) 0);

                DESedeKey derivedKey = new DESedeKey(derivedKeyMaterial);

                // The caller's opmode and random pass through unchanged; the IV is always the
                // derived one, because PBE parameters carry no IV.
                cipher.engineInit( opmode, derivedKey, 
                                   new IvParameterSpec( ivParam), random);
                
            }
            else
            {

                if(debug != null) {
                    debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[16]);
                }
                // Reached when the key is null or its algorithm name, uppercased, does not start
                // with the expected prefix.
                throw new InvalidKeyException(strings[16]);
            }

        } catch (NoSuchAlgorithmException e)
        {
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], e);
            }
            // A missing digest algorithm or provider is rethrown unchecked, keeping only the
            // message.
            throw new RuntimeException(e.getMessage());

        }
        catch (NoSuchProviderException e)
        {
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], e);
            }

            throw new RuntimeException(e.getMessage());
        }

        if(debug != null) {
            debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        if(debug != null) {
            Object[] parms = {new Integer(opmode), key, params, random} ;
            debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], parms);
        }

        AlgorithmParameterSpec paramSpec = null;

        // Null params pass through as a null spec, so encryption gets a fresh salt and decryption
        // is refused in the spec overload.
        if (params != null)
        {
            try
            {
                // Parameters that cannot produce a PBEParameterSpec are refused with
                // InvalidAlgorithmParameterException rather than ignored.
                paramSpec =
                    (AlgorithmParameterSpec)(params.getParameterSpec(PBEParameterSpec.class));

            }
            catch (InvalidParameterSpecException e)
            {
                if(debug != null) {
                    debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18], strings[22]);
                }
                throw new InvalidAlgorithmParameterException(strings[22]);

            }

        }

        // Every init form ends in the spec overload, which holds the key and IV derivation.
        engineInit(opmode, key, paramSpec, random);

        if(debug != null) {
            debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[18]);
        }

    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                  int inputLen)
    {

        if(debug != null) {
            Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)} ;
            debug.entry(16384L, sourceClass, strings[14], parms);
        }

        // Update calls pass straight to the inner cipher, which does any buffering and padding.
        byte[] outputBuffer = cipher.engineUpdate(input, inputOffset, inputLen);

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[14], outputBuffer);
        }

        return outputBuffer;

    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset,
                               int inputLen, byte[] output,
                               int outputOffset) 
    throws ShortBufferException
    {

        if(debug != null) {
            Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)} ;
            debug.entry(16384L, sourceClass, strings[14], parms);
        }

        int bytesReturned = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[14], bytesReturned);
        }

        return bytesReturned;

    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                   int inputLen) 
    throws IllegalBlockSizeException, BadPaddingException
    {

        if(debug != null) {
            Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen)} ;
            debug.entry(16384L, sourceClass, strings[15], parms);
        }

        // Both doFinal forms finish the operation on the inner cipher; wrap and unwrap go through
        // the array-returning form.
        byte[] output = cipher.engineDoFinal(input, inputOffset, inputLen);

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[15], output);
        }

        return output;
        
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset,
                                int inputLen, byte[] output,
                                int outputOffset) 
    throws ShortBufferException,
        IllegalBlockSizeException, BadPaddingException
    {

        if(debug != null) {
            Object[] parms = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)} ;
            debug.entry(16384L, sourceClass, strings[15], parms);
        }

        int dstOffset = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

        if(debug != null) {
            debug.exit(16384L, sourceClass, strings[15], dstOffset);
        }

        return dstOffset;
    }

    // Key size as reported by the underlying cipher

    @Override
    protected int engineGetKeySize(Key key)
    {
        // Forwarded without tracing.
        return cipher.engineGetKeySize(key);
    }

    /**
     * Encrypts the encoded form of a secret key with the initialized
     * cipher. Public and private keys are rejected.
     */

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        
        if(debug != null) {
             debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], key);
        }
        byte[] bytes = null;
		InvalidKeyException e;

		// Checks run in order: null, public key, private key, then encoding format; each throws
		// InvalidKeyException with its own message.
		if (null == key) {
			e = new InvalidKeyException(strings[1]);

			if (debug != null) {
				debug.exception(16384L,
						PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], e);
			}

			throw e;
		} else if (key instanceof PublicKey) {
			e = new InvalidKeyException(strings[4]);
			if (debug != null) {
				debug.exception(16384L,
						PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], e);
			}
			throw e;
		}
        else if (key instanceof PrivateKey) {
			e = new InvalidKeyException(strings[0]);
			if (debug != null) {
				debug.exception(16384L,
						PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], e);
			}
			throw e;
		} 

        String keyFormat = null;

        try {
            // Only keys in the expected encoding format can be wrapped
            keyFormat = key.getFormat();

            // The comparison ignores case, and a null format falls to the else branch instead of
            // throwing.
            if( strings[2].equalsIgnoreCase(keyFormat)) {


                byte[] encodedKey = key.getEncoded();

                // A missing or empty encoding is refused before anything is encrypted.
                if( encodedKey == null || encodedKey.length ==  0) {
                    if(debug != null) {
                        debug.text(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], strings[3]);
                    }
                    throw new InvalidKeyException(strings[3]);
                }

                // Encrypt the Key using the already initialized cipher

                bytes = engineDoFinal(encodedKey, 0, encodedKey.length);
            
            } 
            else {
				// The rejected format name is appended to the message so the caller can see what
				// was supplied.
				String message = strings[5] + keyFormat + "";
				InvalidKeyException ike = new InvalidKeyException(message);

				if (debug != null) {
					debug.text(16384L,
							PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6],
							message);
					debug.exception(16384L,
							PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6],
							ike);
					debug.exit(16384L,
							PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6]);
				}
				throw ike;
            }
            
        } catch(BadPaddingException bpe) {
            if( debug != null)  debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6], bpe);
        } 

        if( debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[6],  bytes);
        return bytes;
    }


    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {

        if(debug != null) {
            Object[] parms = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)} ;
            debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], parms);
        }


        // The algorithm name is checked before the key bytes, so a call with both missing reports
        // NoSuchAlgorithmException.
        if (null == wrappedKeyAlgorithm || "".equals(wrappedKeyAlgorithm)) {
            NoSuchAlgorithmException n = new NoSuchAlgorithmException(strings[32]);
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], n);
            }

            throw n;
        } 

        if (null == wrappedKey || 0 == wrappedKey.length) {
            InvalidKeyException ike = new InvalidKeyException(strings[30]);
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], ike);
            }
			throw ike;
		}

        byte[] keyBytes = null;

        // Decrypt the wrapped key with the initialized cipher

        try {
            // doFinal verifies correct padding and throws BadPadding if it detects an error
            keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], e);
            }
            // Padding and block size failures both surface as an InvalidKeyException without a
            // message.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            if(debug != null) {
                debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], e);
            }
            throw new InvalidKeyException();
        }

        SecretKey keyType = null;

        // Public and private key types are refused with IllegalArgumentException; a secret key is
        // rebuilt from the decrypted bytes under the requested algorithm name.
        switch (wrappedKeyType) {
            case  Cipher.PUBLIC_KEY:
            {
                IllegalArgumentException iae = new IllegalArgumentException(strings[33]);
                if(debug != null) {
                    debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], iae);
                }
                throw iae;
            }

            case Cipher.PRIVATE_KEY:
            {
                IllegalArgumentException iae = new IllegalArgumentException(strings[31]);
                if(debug != null) {
                    debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.sourceClass, strings[34], iae);
                }
                throw iae;
            }

          case Cipher.SECRET_KEY:

              keyType = ConstructKeys.buildSecretKey(keyBytes, wrappedKeyAlgorithm);

          break;

        }
        
        if( debug != null)  debug.exit(16384L, sourceClass, strings[34],  keyType);
        
        return keyType;
    }

    /**
     * Trace sink; it may be null, and every use in the class checks for that first.
     */
    private static Debug debug;
    /**
     * Class name passed to every trace call.
     */
    private static String sourceClass;
    /**
     * Message and name table read by index throughout the class; it is filled once in the static
     * block.
     */
    private final static String[] strings;

    /**
     * Returns the array from s.toCharArray(), XORing its only char when the string has exactly
     * one; empty and longer strings come back unchanged.
     */
    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();

        char[] ch = chars;
        if (ch.length == 0) return chars;
        if (ch.length < 2)
            ch[0] = (char) (ch[0] ^ 97);

        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index mod 5, so the pattern repeats every
     * five chars, then interns the result so equal strings share one instance.
     */
    private static String decodeString(char[] chars)
    {
        char[] ch = chars;
        for (int i = 0; i < ch.length; i++) {
            int key = switch (i % 5) {
                case 0 -> 24;
                case 1 -> 71;
                case 2 -> 64;
                case 3 -> 105;
                default -> 97;
            };
            ch[i] = (char) (ch[i] ^ key);
        }

        return new String(ch).intern();
    }

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry passes through toCharArray and then decodeString, the same path used for
            // the trace name and class name below.
            decoded[i] = decodeString(toCharArray(encoded[i]));
        }
        // Assigned once; every index used above must stay within this table.
        strings = decoded;
        // The returned instance may be null, which turns off all trace output in the class.
        debug = Debug.getInstance(decodeString(toCharArray("")));
        sourceClass = decodeString(toCharArray(""));
    }
}

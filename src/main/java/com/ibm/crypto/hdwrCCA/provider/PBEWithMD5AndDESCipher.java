/*
 * Password-based cipher engine that hashes a key's encoded bytes with an 8-byte salt over a set
 * number of rounds, takes a DES key and IV from the result, and hands all block work to an inner
 * DESCipher. The constructor checks the provider and builds the inner cipher. One of the
 * engineInit overloads must run before update, doFinal, wrap or unwrap, because those calls pass
 * straight to the inner cipher. engineInit sets the salt and iterationCount fields, and
 * engineGetParameters exports them. Wrap and unwrap reuse engineDoFinal on key bytes. Messages and
 * trace names come from a string table built once when the class loads.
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

/**
 * Password-based encryption cipher that derives a DES key and IV from
 * the given key, salt and iteration count and delegates the actual
 * work to a DESCipher.
 *
 * @see DESCipher
 */

public final class PBEWithMD5AndDESCipher extends CipherSpi {

    /**
     * Constructor that initializes the engine.
     */
    public PBEWithMD5AndDESCipher ()
    throws NoSuchAlgorithmException, NoSuchPaddingException 
    {

        // Tracing is optional: debug is a static that may be null, so every trace call in this
        // class sits behind a null check and adds no work when tracing is off.
        if (debug != null) {
                debug.entry(16384L, className, strings[14]);
        }

	// The provider must accept this class before it can be used.
        IBMJCECCA.ensureInitialized();
        // Failing verification throws an unchecked SecurityException, so no instance is returned
        // and the inner cipher is never built.
        if (!IBMJCECCA.isVerified(getClass())) {
                if (debug != null) {
                        debug.text(16384L, className, strings[14], strings[12]);
                }
                throw new SecurityException(strings[12]);
        }

	// The inner cipher gets the mode strings[13] and padding strings[11]. These are the only
	// non-null values that engineSetMode and engineSetPadding accept, so those setters can confirm
	// the configuration but never change it.
	cipher = new DESCipher(strings[13], strings[11]);

        if (debug != null) {
                debug.exit(16384L, className, strings[14]);
        }
    }


    /**
     * Sets the operation mode.
     *
     * @param mode the required mode.
     *
     * @exception NoSuchAlgorithmException if the requested Cipher mode
     *            is not supported by this provider.
     *
     */
    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException {

        if (debug != null) {
                debug.entry(16384L, className, strings[36], mode);
        }

        // A null mode passes without error. Any other value must equal strings[13], ignoring case,
        // or NoSuchAlgorithmException is thrown with the rejected mode added to the message.
        if (mode != null && ! mode.equalsIgnoreCase(strings[13])) {
                if (debug != null) {
                        debug.text(16384L, className, strings[36], strings[37] + mode);
                }
                throw new NoSuchAlgorithmException (strings[37] + mode);
        }

        if (debug != null) {
                debug.exit(16384L, className, strings[36]);
        }
    }

    /**
	 * Sets the padding mechanism of this cipher.
	 *
	 * @param padding the padding mechanism.
	 *
	 * @exception NoSuchPaddingException if the requested padding scheme is
	 * not implemented by this cipher.
	 */
    protected void engineSetPadding (String padding)
    throws NoSuchPaddingException {

        if (debug != null) {
                debug.entry(16384L, className, strings[9], padding);
        }

	// The same rule applies to padding: null or strings[11], ignoring case, is accepted, and
	// anything else raises NoSuchPaddingException.
	if (padding != null && !padding.equalsIgnoreCase(strings[11])) {
                        if (debug != null) {
                                debug.text(16384L, className, strings[9], strings[10] + padding);
                        }
                        throw new NoSuchPaddingException (strings[10] + padding);
        }

        if (debug != null) {
                debug.exit(16384L, className, strings[9]);
        }
    }


    /**
     * Return the block size of the underlying DES cipher.
     */
    protected int engineGetBlockSize() 
    {

        if (debug != null) {
                debug.entry(16384L, className, strings[18]);
        }

	    // This engine keeps no buffers of its own, so block size, output size and IV all come from
	    // the inner DES cipher.
	    int blockSize = cipher.engineGetBlockSize();

        if (debug != null) {
                debug.exit(16384L, className, strings[18], blockSize);
        }

	    return blockSize;
    }


    /**
     * Return the size of the output buffer required
     * for an engineUpdate or an engineDoFinal
     */
    protected int engineGetOutputSize(int inputLen)
    {

        if (debug != null) {
                debug.entry(16384L, className, strings[17], new Integer(inputLen));
        }

	    int outputSize = cipher.engineGetOutputSize(inputLen);

        if (debug != null) {
                debug.exit(16384L, className, strings[17], outputSize);
        }

	    return outputSize;
    }

    protected byte[] engineGetIV()
    {

        if (debug != null) {
                debug.entry(16384L, className, strings[15]);
        }

	    // Before init this returns whatever the inner cipher reports. After init it is the 8 IV
	    // bytes taken from the derived digest.
	    byte iv[] = cipher.engineGetIV();

        if (debug != null) {
                debug.exit(16384L, className, strings[15], iv);
        }

	    return iv;
    }

    /**
     * Returns the PBE parameters (salt and iteration count) used with
     * this cipher, or null if no salt has been set.
     */
    protected AlgorithmParameters engineGetParameters() 
    {

        if (debug != null) {
                debug.entry(16384L, className, strings[26]);
        }
	
	// salt is only set by the PBE engineInit path, so parameters stay unavailable until the cipher
	// has been initialized.
	if (salt == null) return null;

	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
	AlgorithmParameters defaultParams;
	String provName = strings[22];
	// If the provider named strings[22] is not installed, the lookup falls back to strings[24].
	// engineInit picks its digest provider in the same way.
	if (Security.getProvider(strings[22]) == null) {
		provName = strings[24];
	}
	try {
		// Lookup failures become unchecked exceptions because engineGetParameters cannot throw
		// checked ones. The same holds for the init failure below.
		defaultParams = AlgorithmParameters.getInstance(strings[21], provName);
	} catch (NoSuchAlgorithmException nsae) {
		if (debug != null) {
                debug.exception(16384L, className, strings[26], nsae);
        }
		throw new RuntimeException(strings[23]);
	} catch (NoSuchProviderException nspe) {
		if (debug != null) {
                debug.exception(16384L, className, strings[26], nspe);
        }
		throw new RuntimeException(strings[23]);
	}
	try {
		defaultParams.init(pbeSpec);
	} catch (InvalidParameterSpecException ipse) {
		if (debug != null) {
                debug.exception(16384L, className, strings[26], ipse);
        }
		throw new RuntimeException(strings[25]);
	}

        if (debug != null) {
                debug.exit(16384L, className, strings[26], defaultParams);
        }

	    return defaultParams;
    }


    /**
     * Initialize this cipher without parameters. Not allowed in
     * decrypt and unwrap modes.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) 
    throws InvalidKeyException {

        if (debug != null) {
                Object args[] = { new Integer(opmode), key, random };
                debug.entry(16384L, className, strings[7], args);
        }

	// Without a parameter spec, decryption and unwrapping cannot recover the salt the other side
	// used, so those modes are rejected here, before a random salt would be made.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
                if (debug != null) {
                        debug.text(16384L, className, strings[7], strings[16]);
                }
		throw new InvalidKeyException (strings[16]);
	}

	try {
	    // This signature may only throw InvalidKeyException, so a checked parameter exception from
	    // the spec overload is rethrown unchecked with its message.
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException iape) {
                if (debug != null) {
                        debug.exception(16384L, className, strings[7], iape);
                }
		throw new RuntimeException(iape.getMessage());
	}

        if (debug != null) {
                debug.exit(16384L, className, strings[7]);
        }
    }


    /**
     * Initialize this cipher
     */
    protected void engineInit(int opmode, Key key,
	    AlgorithmParameterSpec params,
	    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (debug != null) {
                Object args[] = { new Integer(opmode), key, params, random };
                debug.entry(16384L, className, strings[7], args);
        }

	// Decrypt and unwrap need the encrypting side's salt and count, which engineGetParameters
	// exports. Other modes may pass null and get a fresh random salt.
	if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			&& (params == null)) {
		if (debug != null) {
                debug.text(16384L, className, strings[7], strings[16]);
        }

		throw new InvalidAlgorithmParameterException (strings[16]);
	}

	try {

		// The key's algorithm name, upper-cased, must start with strings[21], the same name used
		// for the AlgorithmParameters lookup. Any other key, or a null key, ends in
		// InvalidKeyException.
		if ((key != null) &&
			key.getAlgorithm().toUpperCase().startsWith(strings[21])) {
			
			if (params == null) {
				// With no spec, the salt comes from random, and iterationCount keeps its current
				// value. That is 10 on a new instance, or the count from an earlier successful
				// init.
				salt = new byte [8];
				random.nextBytes(salt);
			} else if (params instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec) params).getSalt();
				// The salt must be exactly 8 bytes. If it is not, the exception is thrown before
				// iterationCount or the inner cipher changes, although the salt field already
				// holds the rejected array.
				if (salt.length != 8) {
                                if (debug != null) {
                                        debug.text(16384L, className, strings[7], strings[35]);
                                }

					throw new InvalidAlgorithmParameterException(strings[35]);
                }
				iterationCount = ((PBEParameterSpec) params).getIterationCount();
				// A count below 1 is refused, so the loop below always runs at least once and
				// derived never stays an alias of baseAndSalt.
				if (iterationCount < 1) {
					throw new InvalidAlgorithmParameterException("iteration count must be positive");
				}
			} else {
                                if (debug != null) {
                                        debug.text(16384L, className, strings[7], strings[34]);
                                }
				throw new InvalidAlgorithmParameterException (strings[34]);
			}

			// Derive the DES parameter spec from the given key, salt, and iterationCount
			byte[] base = key.getEncoded();
			// The digest input is the key bytes followed by the salt. For example, a 5-byte
			// encoded key and the 8-byte salt give a 13-byte array, key at index 0 to 4 and salt
			// at 5 to 12.
			byte[] baseAndSalt = new byte [base.length + salt.length];
			System.arraycopy(base, 0, baseAndSalt, 0, base.length);
			// The array returned by getEncoded is cleared as soon as its bytes have been copied
			// into baseAndSalt.
			Arrays.fill(base, (byte) 0);
			System.arraycopy(salt, 0, baseAndSalt, base.length, salt.length);

			MessageDigest md = null;
			// The digest provider follows the same fallback as engineGetParameters: strings[22]
			// when installed, otherwise strings[24].
			if (Security.getProvider(strings[22]) == null) {
				md = MessageDigest.getInstance(strings[33], strings[24]);
			} else {
				md = MessageDigest.getInstance(strings[33], strings[22]);
		    }
			byte[] derived = baseAndSalt;
			// The first round hashes key plus salt, and each later round hashes the previous
			// digest only. With a count of 10, ten digests run and the tenth output is used.
			for (int count = 0; count < iterationCount; count++) {
				md.update(derived);
				derived = md.digest();
			}
			// Clearing is safe here because, with at least one round, derived is a new digest
			// array and no longer shares storage with baseAndSalt.
			Arrays.fill(baseAndSalt, (byte) 0);

			DESKey desKey = new DESKey(derived);
			// IvParameterSpec copies bytes 8 through 15 of the digest, so the digest must be at
			// least 16 bytes long or this constructor throws IllegalArgumentException.
			IvParameterSpec desParams = new IvParameterSpec(derived, 8, 8);

			// The inner cipher is initialized with the caller's mode and random, so all later
			// update, doFinal, wrap and unwrap calls run under this derived key and IV.
			cipher.engineInit(opmode, desKey, desParams, random);
		} else {
			if (debug != null) {
                debug.text(16384L, className, strings[7], strings[32]);
        }

				throw new InvalidKeyException(strings[32]);
		}

	} catch (NoSuchAlgorithmException nsae) {
			if (debug != null) {
                debug.exception(16384L, className, strings[7], nsae);
        }

			throw new RuntimeException(nsae.getMessage());

	} catch (NoSuchProviderException nspe) {
			if (debug != null) {
                debug.exception(16384L, className, strings[7], nspe);
        }

		throw new RuntimeException(nspe.getMessage());
	}

        if (debug != null) {
                debug.exit(16384L, className, strings[7]);
        }
    }


    /**
     * Initialize this Cipher with an algorithm parameters object.
     */
    protected void engineInit(int opmode, Key key,
	    AlgorithmParameters params,
	    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (debug != null) {
                Object args[] = { new Integer(opmode), key, params, random };
                debug.entry(16384L, className, strings[7], args);
        }

	    PBEParameterSpec paramSpec = null;
	    if (params != null) {
		    try {
		        // Only parameters that can be read as a PBEParameterSpec are accepted. A null
		        // params object becomes a null spec, which the spec overload then refuses for
		        // decrypt and unwrap.
		        paramSpec = (PBEParameterSpec)
			    params.getParameterSpec(PBEParameterSpec.class);
		    } catch (InvalidParameterSpecException ipse) {
                        if (debug != null) {
                                debug.text(16384L, className, strings[7], strings[8]);
                        }

			    // If we get this, the parameters were not for PBE, which is
			    // invalid in this context.
			    throw new InvalidAlgorithmParameterException(strings[8]);
		    }
	    }

	    // Both parameter forms meet in the spec overload, which does all validation and key
	    // derivation.
	    engineInit(opmode, key, paramSpec, random);

        if (debug != null) {
                debug.exit(16384L, className, strings[7]);
        }

    }


    /**
     * Continue a Cipher operation on more data
     */
    protected byte[] engineUpdate(byte[] input, int offset, int inputLen) 
    {

        if (debug != null) {
                Object args[] = { input, new Integer(offset), new Integer(inputLen) };
                debug.entry(16384L, className, strings[20], args);
        }

	    // Data operations are forwarded unchanged. Buffer limits, block alignment and padding
	    // errors all come from the inner cipher.
	    byte[] output = cipher.engineUpdate(input, offset, inputLen);

        if (debug != null) {
                debug.exit(16384L, className, strings[20], output);
        }

	    return output;
    }


    /**
     * Continue a Cipher operation on more data.
     */
    protected int engineUpdate(byte[] input, int inputOffset,
				int inputLen, byte[] output,
				int outputOffset)
    throws ShortBufferException {

        if (debug != null) {
                Object args[] = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
                debug.entry(16384L, className, strings[20], args);
        }

	    int value = cipher.engineUpdate(input, inputOffset,
						inputLen, output,
						outputOffset);

        if (debug != null) {
                debug.exit(16384L, className, strings[20], value);
        }
	    return value;
    }


    /**
     * Ends a Cipher operation with a final block of data
     */
    protected byte[] engineDoFinal( byte[] input,
				int offset,
				int inputLen )
    throws IllegalBlockSizeException, BadPaddingException {

        if (debug != null) {
                Object args[] = { input, new Integer(offset), new Integer(inputLen) };
                debug.entry(16384L, className, strings[19], args);
        }

	    // Padding and block-length failures from the inner cipher reach the caller unchanged. Wrap
	    // and unwrap also use this method and handle those failures in their own way.
	    byte[] output = cipher.engineDoFinal(input, offset, inputLen);

        if (debug != null) {
                debug.exit(16384L, className, strings[19], output);
        }
	    return output;
    }


    /**
     * Ends a Cipher operation with a final block of data.
     */
    protected int engineDoFinal( byte[] input, int inputOffset,
				  int inputLen, byte[] output,
				  int outputOffset )

    throws ShortBufferException,
    IllegalBlockSizeException,
    BadPaddingException {

        if (debug != null) {
                Object args[] = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
                debug.entry(16384L, className, strings[19], args);
        }

	    int value = cipher.
	    engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

        if (debug != null) {
                debug.exit(16384L, className, strings[19], value);
        }
	    return value;
    }


    /**
     * Forwarded to the inner cipher without tracing.
     */
    protected int engineGetKeySize(Key key)
    {
	    return cipher.engineGetKeySize(key);
    }


    /**
     * Wrap a Key
     */
    protected byte[] engineWrap(Key key) 
    throws IllegalBlockSizeException, InvalidKeyException {

        if (debug != null) {
                debug.entry(16384L, className, strings[5], key);
        }

        byte[] result = null;

        // Null keys, public keys and private keys are each rejected with their own message before
        // any key bytes are read.
        if (null == key) {
            InvalidKeyException ike = new InvalidKeyException(strings[0]);
            if (debug != null) {
                debug.exception(16384L, className, strings[5], ike);
            }

            throw ike;
        }

        if (key instanceof PublicKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[3]);
            if (debug != null) {
                debug.exception(16384L, className, strings[5], ike);
            }

            throw ike;
        }

        if (key instanceof PrivateKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[6]);
            if (debug != null) {
                debug.exception(16384L, className, strings[5], ike);
            }

            throw ike;
        }

        try {

            String keyFormat = key.getFormat();
            // The key format must match strings[1], ignoring case. If it does not, the rejected
            // format is added to the message.
            if (!strings[1].equalsIgnoreCase(keyFormat)) {
                String message = strings[4] + keyFormat + "";
                InvalidKeyException ike =
                new InvalidKeyException(message);

                if (debug != null) {
                    debug.text(16384L, className, strings[5], message);
                    debug.exception(16384L, className, strings[5], ike);
                    debug.exit(16384L, className, strings[5]);
                }
                throw ike;
            }

            // A null or empty encoding is refused, so engineDoFinal is never called with
            // zero-length key material.
            byte[] encodedKey = key.getEncoded();

            if (encodedKey == null || encodedKey.length == 0) {
                if (debug != null) {
                    debug.text(16384L, className, strings[5], strings[2]);
                }

                if (debug != null) {
                    debug.text(16384L, className, strings[5], strings[2]);
                }

                throw new InvalidKeyException(strings[2]);
            }


            // The key bytes go through the same final-block path as data, so the result depends on
            // the mode and key chosen at init. A BadPaddingException caught below leaves result
            // null.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);

        } catch (BadPaddingException bpe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[5], bpe);
            }

        }
        if (debug != null) {
            debug.exit(16384L, className, strings[5], result);
        }

        return result;
    }


    /**
     * Unwrap a previously wrapped key.
     */
    protected Key engineUnwrap( byte[] wrappedKey,
				String algorithm,
				int wrappedKeyType )
    throws InvalidKeyException, NoSuchAlgorithmException {

        SecretKey key = null;

        if (debug != null) {
                Object args[] = { wrappedKey, algorithm, new Integer(wrappedKeyType) };
                debug.entry(16384L, className, strings[30], args);
        }

        // The target algorithm name must be non-null and non-empty before any decryption is
        // attempted.
        if ((null == algorithm) || "".equals(algorithm)) {
            NoSuchAlgorithmException nsae =
                new NoSuchAlgorithmException(strings[28]);

            if (debug != null) {
                debug.exception(16384L, className, strings[30], nsae);
            }

            throw nsae;
        }
        if ((null == wrappedKey) || (0 == wrappedKey.length)) {
            InvalidKeyException ike = new InvalidKeyException(strings[31]);
            if (debug != null) {
                debug.exception(16384L, className, strings[30], ike);
            }

            throw ike;
        }

        byte[] encodedKey;

        try {
            // The whole wrapped array goes through engineDoFinal as one final block. Padding or
            // length failures surface as InvalidKeyException, as the notes in the handlers below
            // say.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[30], bpe);
            }


            // Incorrect padding is reported as an invalid key.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            if (debug != null) {
                debug.exception(16384L, className, strings[30], ibse);
            }

            // An incorrect length of the decrypted data is reported
            // as an invalid key.
            throw new InvalidKeyException();
        }

        // Only Cipher.SECRET_KEY builds a key. Public and private types throw
        // IllegalArgumentException after the bytes have already been decrypted, and any other type
        // value returns null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY: {

                IllegalArgumentException iae =
                new IllegalArgumentException(strings[29]);

                if (debug != null) {
                    debug.exception(16384L, className, strings[30], iae);
                }

                throw iae;
            }

            case Cipher.PRIVATE_KEY: {

                IllegalArgumentException iae =
                new IllegalArgumentException(strings[27]);

                if (debug != null) {
                    debug.exception(16384L, className, strings[30], iae);
                }
                throw iae;
            }

            case Cipher.SECRET_KEY:
                // ConstructKeys turns the decrypted bytes and the caller's algorithm name into the
                // secret key object that is returned.
                key = ConstructKeys.buildSecretKey(encodedKey, algorithm);
                break;

            default:
                break;
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[30], key);
        }

        return key;
    }

    /**
     * salt stays null until a PBE engineInit sets it. engineGetParameters reads it to decide
     * whether to return parameters.
     */
    protected byte[] salt;
    /**
     * Default round count, used when engineInit gets no parameter spec.
     */
    protected int iterationCount = 10;
    /**
     * Inner DES engine, made once in the constructor, that does every block operation after init.
     */
    protected DESCipher cipher;


    /**
     * Shared table of messages and trace method names, filled once by the static block below and
     * indexed by position throughout the class.
     */
    private static final String[] strings;
    private static Debug debug;
    private static String className;

    static {
        // Each entry is passed through toXoredChars and then toDecodedString. The table length
        // fixes how many indices the methods above may use.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String ss[] = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            ss[i] = toDecodedString(toXoredChars(encoded[i]));
        }

            strings = ss;
            // The trace component name and the class name used in every trace call come from the
            // same two decoding steps as the table.
            debug = Debug.getInstance (toDecodedString(toXoredChars("")));
            className = (toDecodedString(toXoredChars("")));
        
    }

    /**
     * toCharArray gives a new array, so the in-place changes made here and in toDecodedString
     * never touch the source string.
     */
    private static char[] toXoredChars (String s) {
        char[] chars = s.toCharArray ();
        // A single character carries an extra mask.
        if (chars.length == 1) {
            // Only one-character inputs get this extra mask. Longer strings go to toDecodedString
            // unchanged.
            chars[0] ^= 0x57;
        }
        return chars;
    }

    private static String toDecodedString (char[] chars) {
        for (int i = 0, l = chars.length; i < l; ++i) {
            // Each char is XORed with one of five values picked by its position modulo 5, so
            // positions 0, 5 and 10 use the first value, positions 1, 6 and 11 the second, and so
            // on.
            chars[i] ^= (i % 5 == 0 ? 0x12 :
                         i % 5 == 1 ? 0x0a :
                         i % 5 == 2 ? 0x55 :
                         i % 5 == 3 ? 0x70 : 0x57);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String (chars).intern ();
    }
}

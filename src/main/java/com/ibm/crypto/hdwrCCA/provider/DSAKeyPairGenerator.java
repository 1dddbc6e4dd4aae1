/*
 * Generates DSA key pairs through the hardware token path of KeyPairUtils, following the
 * KeyPairGeneratorSpi contract. Either initialize overload stores the domain parameters, hardware
 * attributes, label, key size and random source in fields. generateKeyPair fills in whatever is
 * still missing, sizes the key from the bit length of p, and turns the resulting token into a
 * KeyPair. When no parameters were supplied, useDefaultParamSpec picks fixed p, q and g for 512,
 * 768 or 1024 bits and otherwise asks a platform parameter generator for new ones.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator
    extends KeyPairGeneratorSpi
{
	/**
	 * The default of 512 applies until an initialize call changes it, and it is read only when
	 * default parameters must be chosen.
	 */
	private int keySize = 512;
	java.security.SecureRandom random = null;
	/**
	 * Null means default parameters are chosen at the next generateKeyPair; once chosen they stay
	 * here and are reused by later calls until initialize runs again.
	 */
	private DSAParameterSpec paramSpec;
	private DSAKeyHWAttributes attributes = null;
	/**
	 * Passed unchanged to initDSA; null unless a DSAHWKeyParameterSpec supplied one.
	 */
	private byte[] label;
	private static Debug	debug;
	private static String	debugClassName;
	private static final String []strings;
	

	// String literals are stored obfuscated and decoded at class load.
	static
	{
		strings = new String[14];
		strings[0] = restoreString(splitChars(""));
		strings[1] = restoreString(splitChars(""));
		strings[2] = restoreString(splitChars(""));
		strings[3] = restoreString(splitChars(""));
		strings[4] = restoreString(splitChars(""));
		strings[5] = restoreString(splitChars(""));
		strings[6] = restoreString(splitChars(""));
		strings[7] = restoreString(splitChars(""));
		strings[8] = restoreString(splitChars(""));
		strings[9] = restoreString(splitChars(""));
		strings[10] = restoreString(splitChars(""));
		strings[11] = restoreString(splitChars(""));
		strings[12] = restoreString(splitChars(""));
		strings[13] = restoreString(splitChars(""));
		debug = Debug.getInstance(restoreString(splitChars("")));
		debugClassName = restoreString(splitChars(""));
	}
	public DSAKeyPairGenerator()
	{
		if (debug != null)
		{
			debug.entry(16384L, debugClassName,
					strings[11]);
			debug.exit(16384L, debugClassName,
					strings[11]);
		}
	}
	@Override
	public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
				throws InvalidAlgorithmParameterException,
					InvalidParameterException
	{
		if (debug != null)
		{
			Object []objarray = new Object[2];
			objarray[0] = params;
			objarray[1] = random;
			debug.entry(16384L, debugClassName,
							strings[1],
							objarray);
		}
		// A hardware spec carries its own size, attributes and label, so its size is checked with
		// the same rule as the int overload; a plain DSAParameterSpec keeps the current keySize,
		// which then goes unread because paramSpec is already set.
		if (params instanceof DSAHWKeyParameterSpec)
		{
			paramSpec = ((DSAHWKeyParameterSpec) params).getDSAParamSpec();
			attributes = ((DSAHWKeyParameterSpec) params).getAttributes();
			label = ((DSAHWKeyParameterSpec) params).getLabel();
			keySize = ((DSAHWKeyParameterSpec) params).getKeySize();
			// Accepted sizes run from 512 to 1024 in steps of 64, nine values in all; for example
			// 576 passes, while 600 fails because 600 % 64 is 24.
			if ((keySize < 512) || (keySize > 1024) || (keySize%64 != 0))
			{
				if (debug != null)
					debug.text(16384L, debugClassName,
									strings[1],
									strings[4]);
				throw new InvalidParameterException(strings[0]);
			}
		}
		else if (params instanceof DSAParameterSpec)
		{
			paramSpec = (DSAParameterSpec) params;
			attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
			label = null;
		}
		else
		{
			if (debug != null)
				debug.text(16384L, debugClassName,
								strings[1],
								strings[3]);
			throw new InvalidAlgorithmParameterException(strings[2]);
		}
		this.random = random;
	}
	@Override
	public void initialize(int keySize, java.security.SecureRandom random)
				throws InvalidParameterException
	{
		if (debug != null)
		{
			Object []objarray = new Object[2];
			objarray[0] = new Integer(keySize);
			objarray[1] = random;
			debug.entry(16384L, debugClassName,
					strings[1],
							objarray);
		}
		if ((keySize < 512) || (keySize > 1024) ||
				(keySize%64 != 0))
		{
			if (debug != null)
				debug.text(16384L, debugClassName,
						strings[1],
								strings[0]);
			throw new InvalidParameterException(strings[0]);
		}

		this.keySize = keySize;
		this.random = random;
		// Clearing paramSpec makes generateKeyPair derive parameters from this size; for example
		// 768 selects the precomputed 768-bit set.
		paramSpec = null;
		attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		label = null;
	}
	@Override
	public KeyPair generateKeyPair()
				throws InternalError
	{
		KeyPairUtils	kpu = new KeyPairUtils();

		if (debug != null)
			debug.entry(16384L, debugClassName,
							strings[12]);

		// Missing pieces are filled at first use and written back to the fields. A generator used
		// without initialize therefore gets the 512-bit precomputed parameters, default attributes
		// and a new SecureRandom, and keeps them for later calls.
		if (paramSpec == null)
		{
			useDefaultParamSpec();
		}
		if (attributes == null)
			attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		if (random == null)
			random = new java.security.SecureRandom();

		try
		{
			// The size handed to initDSA is the bit length of p, not keySize, so it follows
			// whichever parameters were supplied.
			kpu.initDSA(paramSpec.getP().bitLength(), random, attributes, label, paramSpec);
		}
		catch(InvalidParameterException e)
		{
			if (debug != null)
				debug.exception(16384L, debugClassName,
									strings[12], e);
			// A rejected parameter set surfaces as InternalError, an unchecked error, since this
			// override declares no checked exception.
			throw new InternalError(strings[13]);
		}
		// Builds a public key token from no key, has a key generated from it, and converts the
		// resulting token into the returned pair, all on the state set by initDSA.
		KeyPair	keyPair = kpu.keyPairFromToken(kpu.generateKeyToken(kpu.buildPublicKeyToken((Key)null)));

		if (debug != null)
			debug.exit(16384L, debugClassName,
							strings[12], keyPair);

		return keyPair;
	}

	private void useDefaultParamSpec()
				throws Error
	{
		if (debug != null)
			debug.entry(8192L, debugClassName, strings[6]);
		switch (keySize)
		{
			case 512:
				paramSpec = new DSAParameterSpec(
												DSAParameterGenerator.p512,
												DSAParameterGenerator.q512,
												DSAParameterGenerator.g512);
				if (debug != null)
					debug.exit(8192L, debugClassName, strings[8]);
				return;
			case 768:
				paramSpec = new DSAParameterSpec(
												DSAParameterGenerator.p768,
												DSAParameterGenerator.q768,
												DSAParameterGenerator.g768);
				if (debug != null)
					debug.exit(8192L, debugClassName, strings[10]);
				return;
			case 1024:
				paramSpec = new DSAParameterSpec(
												DSAParameterGenerator.p1024,
												DSAParameterGenerator.q1024,
												DSAParameterGenerator.g1024);
				if (debug != null)
					debug.exit(8192L, debugClassName, strings[7]);
				return;
			// Sizes other than the three precomputed ones, such as 576 or 960, get new p, q and g
			// from the platform AlgorithmParameterGenerator, sized by keySize and seeded by
			// random; a missing algorithm or an unconvertible result becomes a bare Error.
			default:
				AlgorithmParameterGenerator ag;
				try
				{
					ag = AlgorithmParameterGenerator.getInstance(strings[9]);
				}
				catch (NoSuchAlgorithmException e)
				{
					if (debug != null)
						debug.exception(8192L, debugClassName, strings[6], e);
					throw new Error();
				}
				ag.init(keySize, random);
				AlgorithmParameters aParams = ag.generateParameters();
				try
				{
					paramSpec = aParams.getParameterSpec(DSAParameterSpec.class);
				}
				catch(InvalidParameterSpecException e)
				{
					if (debug != null)
						debug.exception(8192L, debugClassName, strings[6], e);
					throw new Error();
				}
				if (debug != null)
					debug.exit(8192L, debugClassName, strings[5]);
		}

	}

	// First decoding step: a one-character string gets its character masked with 0x60.
	private static char[] splitChars(String string)
	{
		char[] chars = string.toCharArray();
		int length;
		do
		{
			// An array of any length other than one is returned unchanged on the first pass; the
			// loop condition cannot hold after that test, so the body runs once.
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x60;
		return chars;
	}

	// Second decoding step: XOR every character with a five-character repeating key.
	private static String restoreString(char[] chars)
	{
		// check alternates between a bounds test and a single character update, so each index from
		// 0 upward is changed exactly once. A one-character array starts with the update, since
		// index 0 is known to be in range, and an empty array returns at once.
		boolean	check = chars.length != 1;
		int	i = 0;

		while (true)
		{
			if (check) {
				if (chars.length <= i)
				{
					// The interned result is the same instance as any other interned string with
					// equal contents.
					return new String(chars).intern();
				}
				check = false;
			}
			else
			{
				int index = i++;
				chars[index] = (char) (chars[index] ^
							"\u0079\u003D\u0035\u0064\u0060"
								.charAt(index%5));
				check = true;
			}
		}
	}
}

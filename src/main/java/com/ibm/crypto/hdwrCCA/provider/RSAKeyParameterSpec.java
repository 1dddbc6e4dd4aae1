package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the parameters used to generate a RSA key Pair
 **/
public class
RSAKeyParameterSpec implements AlgorithmParameterSpec
{
	private RSAKeyHWAttributes attributes = null; // RSA Key Attributes
	private int keySize;				// key size for rsa keys
	private byte[] token = null;		// The CCA key token for label
	private boolean is4096Supported = false;
	private int maxKeySize = 2048;

	private static Debug debug; // trace
	private static String className; // class name
	private static final String[] strings;

	// Decode the encoded strings, then set up tracing
	static
	{
		String[] decoded = new String[12];
		for (int i = 0; i < decoded.length; i++)
		{
			decoded[i] = decode(toChars(""));
		}
		strings = decoded;
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
	}
	
	public RSAKeyParameterSpec(int keySize, byte cryptoOps) throws IllegalArgumentException
	{
		if(debug!= null) {
			debug.entry(16384L, className, 
				strings[3], new Integer(keySize), new Byte(cryptoOps));
		}
		if(cryptoOps != 0 && cryptoOps != 2 && cryptoOps != 1)
		{
			if(debug != null) {
				debug.text(16384L, className, 
					strings[3], strings[0]);
			}
			throw new IllegalArgumentException(strings[1]);
		}
		is4096Supported = 
				com.ibm.crypto.hdwrCCA.provider.
				CryptoCapabilities.getIs4096RNGLSupported();
		if(true == is4096Supported)
		{
			maxKeySize = 4096; 		
		}
		if ((keySize < 512) || (keySize > maxKeySize))
		{
			if(debug != null) {
				debug.text(16384L, className, 
					strings[3], strings[4] + maxKeySize + "");
			}
                        throw new IllegalArgumentException(strings[4] + maxKeySize + "");
		}
		//
		// Create the AttrHWRSA object to use the default value for CryptoOpt. The constructor
		// assigns the default for some.
		//
		attributes = new RSAKeyHWAttributes(cryptoOps, (byte) 4);
		this.keySize = keySize;
		token = null;
		if(debug != null) {
			String resultString = new String(CryptoCapabilities.getICSFlevel() + strings[2] + is4096Supported);			
			debug.exit(16384L, className, strings[3], resultString);
		}
	}


        public RSAKeyParameterSpec(int keySize, byte cryptoOps, byte hardwareOps) throws IllegalArgumentException
        {
		if(debug!= null) {
			Object args[] = {new Integer(keySize), new Byte(cryptoOps), 
					new Byte(hardwareOps)}; 
			debug.entry(16384L, className, 
				strings[3], args);
		}
		if(cryptoOps != 0 && cryptoOps != 2 && cryptoOps != 1)
		{
			if(debug != null) {
				debug.text(16384L, className, 
					strings[3], strings[0]);
			}
			throw new IllegalArgumentException(strings[1]);
		}
		if ((hardwareOps != 3) 
			&& (hardwareOps != 4))
		{
			if(debug != null){
				debug.text(16384L, className, 
					strings[3], strings[7]);
			}
			throw new IllegalArgumentException(strings[6]);
		}
		is4096Supported = 
			CryptoCapabilities.getIs4096RNGLSupported();
		if(true == is4096Supported)
		{
			maxKeySize = 4096;
		}
		if ((keySize < 512) || (keySize > maxKeySize))
		{
			if(debug != null){
				debug.text(16384L, className, 
					strings[3], strings[4] + maxKeySize + "");
			}
                        throw new IllegalArgumentException(strings[4] + maxKeySize + "");
		}
		//
		// Create the AttrHWRSA object to use the default value for CryptoOpt. The constructor
		// assigns the default for some.
		//
		attributes = new RSAKeyHWAttributes(cryptoOps, hardwareOps);
		this.keySize = keySize;
		this.token = null;
		if(debug != null)
       	        {
                        // Get the ICSF version
                        String resultString = new String(CryptoCapabilities.getICSFlevel() + strings[2] + is4096Supported);
                        debug.exit(16384L, className, 
				strings[3], resultString);
                }
        }
	
	public RSAKeyParameterSpec(int keySize, byte cryptoOps, 
			byte hardwareOps, byte token[]) throws IllegalArgumentException
	{
		if(debug!= null) {
			Object args[] = {new Integer(keySize), new Byte(cryptoOps), 
					new Byte(hardwareOps), token}; 
			debug.entry(16384L, className, 
				strings[3], args);
		}
		if(cryptoOps != 0 && cryptoOps != 2 && cryptoOps != 1)
		{
			if(debug != null) {
				debug.text(16384L, className, 
					strings[3], strings[0]);
			}
			throw new IllegalArgumentException(strings[1]);
		}
		if ((hardwareOps != 3) 
			&& (hardwareOps != 4))
		{
			if(debug != null){
				debug.text(16384L, className, 
					strings[3], strings[7]);
			}
			throw new IllegalArgumentException(strings[6]);
		}
		if((token!= null) && (token.length > 64))
		{
			if(debug != null) {
				debug.text(16384L, className, 
					strings[3], strings[11]);
			}
			throw new IllegalArgumentException(strings[10]);
		}
		is4096Supported = 
			CryptoCapabilities.getIs4096RNGLSupported();
		if(true == is4096Supported)
		{
			maxKeySize = 4096;
		}
		if ((keySize < 512) || (keySize > maxKeySize))
		{
			if(debug != null){
				debug.text(16384L, className, 
					strings[3], strings[4] + maxKeySize + "");
			}
                        throw new IllegalArgumentException(strings[4] + maxKeySize + "");
		}
		//
		// Create the AttrHWRSA object to use the default value for CryptoOpt. The constructor
		// assigns the default for some.
		//
		attributes = new RSAKeyHWAttributes(cryptoOps, hardwareOps);
		this.keySize = keySize;
		this.token = (token == null) ? null : (byte[])token.clone();
		if(debug != null)
       	        {
			// Get the ICSF version
			String resultString = new String(CryptoCapabilities.getICSFlevel() + strings[2] + is4096Supported);
                        debug.exit(16384L, className, 
				strings[3], resultString);
                }
	}
	/**
	 * Returns the attributes for the key
	 **/
	public RSAKeyHWAttributes getAttributes()
	{
		if(debug != null)
       	        {
			debug.entry(16384L, className, 
				strings[9]);
			debug.exit(16384L, className, 
				strings[9], attributes);
		}
		return attributes;
	}
	/* 
	 * get the keySize
	 **/
	public int getKeySize()
	{	
		if(debug != null)
       	        {
			debug.entry(16384L, className, 
				strings[8]);
			debug.exit(16384L, className, 
				strings[8], keySize);
		}
		return keySize;
	}
	/**
	 * Get the CCA token
	 **/
	public byte[] getToken()
	{
		byte retToken[] = null;
		if(token != null)
		{
			retToken = (byte[])token.clone();
		}
		if(debug != null)
       	        {
			debug.entry(16384L, className, 
				strings[5]);
			debug.exit(16384L, className, 
				strings[5], retToken);
		}
		return retToken;
	}

	// First decoding step: a single character string has its character masked
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if (length != 1)
			{
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x4e;
		return chars;
	}

	// Second decoding step: each character is masked with a rotating five byte key
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 37;
					break;
				case 1:
					mask = 96;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 64;
					break;
				default:
					mask = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}

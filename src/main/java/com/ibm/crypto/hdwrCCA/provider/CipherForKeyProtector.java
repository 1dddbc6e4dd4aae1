package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A javax.crypto.Cipher built directly from a given CipherSpi and provider.
 */
final class CipherForKeyProtector extends Cipher
{
	private static Debug debug ;  
	private static String className ; 
	private static final String constructorName ;

    // Decode the class's strings and set up debug
    static 
    {
		constructorName = decode(toChars("")) ;
		debug = Debug.getInstance(decode(toChars(""))) ;
		className = decode(toChars("")) ;
	}

	protected CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String algorithm)
	{
		super(cipherSpi, provider, algorithm) ;
		if(debug != null) 
		{
			Object [] parms = new Object[] {cipherSpi, provider, algorithm}  ;
			debug.entry(16384L, className, constructorName, parms) ; 
			debug.exit(16384L, className, constructorName) ; 
		}
	}

	// strings of one character carry an extra fixed mask
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray() ;
		if (chars.length == 1)
			chars[0] ^= 0x33 ;
		return chars ;
	}

	// xor every character with a key that repeats every five positions
	private static String decode(char[] chars)
	{
		if (chars.length == 0) return "";
		int i = 0 ;
		do {
			int mask ;
			switch (i % 5) {
				case 0: mask = 102; break;
				case 1: mask = 93; break;
				case 2: mask = 53; break;
				case 3: mask = 4; break;
				default: mask = 51; break;
			}
			chars[i] = (char) (chars[i] ^ mask) ;
			i++ ;
		} while (i < chars.length) ;
		return new String(chars).intern() ;
	}
}

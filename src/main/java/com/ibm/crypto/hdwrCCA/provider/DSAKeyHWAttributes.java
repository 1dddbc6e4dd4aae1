package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes implements KeyHWAttributes {

	byte keyType = 0;
	byte keyUsage = 0;
	private static Debug debug;
	private static String className;
	static final long serialVersionUID = 8846210499809506552L;
	private static final String[] STRINGS;

	// encoded trace and message texts, decoded once at class load
	static {
		String[] table = new String[5];
		table[0] = decode(toChars(""));
		table[1] = decode(toChars(""));
		table[2] = decode(toChars(""));
		table[3] = decode(toChars(""));
		table[4] = decode(toChars(""));
		STRINGS = table;
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
	}

  /**
   * Constructor for the DSA key attributes.
   * @param kType : key type, only 0 is accepted.
   * @param kUsage : key usage, only 3 is accepted.
   */
	public DSAKeyHWAttributes(byte kType, byte kUsage) 
      throws InvalidParameterException
	{
		if (debug != null) {
		  debug.entry(16384L, className, 
						STRINGS[2], new Byte(kType), new Byte(kUsage));
		}
		// type must be 0 and usage must be 3
		if( kType != (byte) 0) {
			if (debug != null) debug.text(16384L, className,
						STRINGS[2], STRINGS[0]);
			throw (new InvalidParameterException (STRINGS[0]));
		}
		if( kUsage != (byte) 3) {
			if (debug != null) debug.text(16384L, className,
						STRINGS[2], STRINGS[1]);
			throw (new InvalidParameterException (STRINGS[1]));
		}
		keyType = kType;
		keyUsage = kUsage;
		if (debug != null) {
		  debug.exit(16384L, className, 
			     STRINGS[2]);
		}
	}

  /**
   * Returns the key type.
   *
   * @return the key type
   */
	@Override
	public byte getKeyType() {
	  if (debug != null) {
	    debug.entry(16384L, className, STRINGS[4]);
	    debug.exit(16384L, className, STRINGS[4], keyType);
	  }
        return (keyType);
	}

  /**
   * Returns the key usage.
   *
   * @return key usage for DSA
   */
	@Override
	public byte getKeyUsage() {
	  if (debug != null) {
	    debug.entry(16384L, className, STRINGS[3]);
	    debug.exit(16384L, className, STRINGS[3], keyUsage);
	  }
        return (keyUsage);
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x3f;
		return chars;
	}

	private static String decode(char[] chars) {
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 119;
					break;
				case 2:
					mask = 39;
					break;
				case 3:
					mask = 23;
					break;
				default:
					mask = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}

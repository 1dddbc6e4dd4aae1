/*
 * Holds a copy of AES key bytes with a type string and checks both at construction. The three
 * shorter constructors call the four-argument one, defaulting to the whole array and to the
 * strings[0] type. Only that default type is limited to 16, 24 or 32 bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

	private byte[] key;
	private String type;

	private static final String[] strings = {
			/* 0 */ decode(""),
			/* 1 */ decode(""),
			/* 2 */ decode(""),
			/* 3 */ decode(""),
			/* 4 */ decode(""),
			/* 5 */ decode(""),
			/* 6 */ decode(""),
			/* 7 */ decode("") };

	public AESKeySpec(byte[] enckey) throws InvalidKeyException {
		this(enckey, 0, enckey.length, AESKeySpec.strings[0]);
	}

	public AESKeySpec(byte[] enckey, String type) throws InvalidKeyException {
		this(enckey, 0, enckey.length, type);
	}

	public AESKeySpec(byte[] enckey, int offset, int len) throws InvalidKeyException {
		this(enckey, offset, len, AESKeySpec.strings[0]);
	}

	public AESKeySpec(byte[] enckey, int offset, int len, String type) throws InvalidKeyException {
		if (null == enckey) {
			throw new InvalidKeyException(AESKeySpec.strings[6]);
		} else if (enckey.length == 0) {
			throw new InvalidKeyException(AESKeySpec.strings[1]);
		} else if (enckey.length - offset < len) {
			// A slice running past the end is rejected: for a 20-byte array, offset 8 with len 16
			// fails because 20 - 8 = 12 < 16.
			throw new InvalidKeyException(AESKeySpec.strings[4]);
		} else if (!AESKeySpec.strings[0].equals(type)
				&& !AESKeySpec.strings[3].equals(type)
				&& !AESKeySpec.strings[7].equals(type)) {

			// The type must exactly equal strings[0], strings[3] or strings[7]; the test is
			// case-sensitive and rejects null.
			throw new InvalidKeyException(AESKeySpec.strings[2]);
		}

		this.type = type;

		if (AESKeySpec.strings[0].equals(this.type)) {
			switch (len) {
			case 16:
			case 24:
			case 32:
				break;
			default:
				throw new InvalidKeyException(AESKeySpec.strings[5]);
			}
		}

		// The slice is copied, so later changes to the caller's array do not reach the spec.
		key = new byte[len];
		System.arraycopy(enckey, offset, key, 0, len);
	}

	public byte[] getKey() {
		// A clone is returned, so callers cannot change the stored bytes.
		return (byte[])key.clone();
	}

	public String getType() {
		return type;
	}

	// Masks each character with a key cycling over five values.
	private static String decode(String string) {
		// Each character is XORed by position modulo 5 with 55, 33, 3, 66 or 56; empty input
		// returns at once.
		if (string.isEmpty()) return "";

		char[] chars = string.toCharArray();
		int i = 0;

		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 55;
				break;
			case 1:
				mask = 33;
				break;
			case 2:
				mask = 3;
				break;
			case 3:
				mask = 66;
				break;
			default:
				mask = 56;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);

		return new String(chars).intern();
	}
}

/*
 * Holds a 16-byte AES initialization vector for AlgorithmParameters and converts it between
 * IvParameterSpec form and a DER OCTET STRING encoding. iv stays null until one of the engineInit
 * methods succeeds. Scheme arguments are ignored, and the DER form is used in every case.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class AESParameters extends AlgorithmParametersSpi {

	private byte[] iv;

	private static final String[] strings = {
			/* 0 */ decode(""),
			/* 1 */ decode(""),
			/* 2 */ decode(""),
			/* 3 */ decode(""),
			/* 4 */ decode(""),
			/* 5 */ decode(""),
			/* 6 */ decode("") };

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {

		if (!(paramSpec instanceof IvParameterSpec)) {

			throw new InvalidParameterSpecException(AESParameters.strings[3]);
		}

		byte[] iv;

		iv = ((IvParameterSpec)paramSpec).getIV();

		if (iv.length != 16) {

			throw new InvalidParameterSpecException(AESParameters.strings[0]);
		}

		// Specs of any IV length other than 16 are rejected above, and the stored array is a
		// clone, so the caller's array cannot change this object.
		this.iv = (byte[])iv.clone();
	}

	protected void engineInit(byte[] params) throws IOException {

		DerInputStream in = null;

		try {
			in = new DerInputStream(params);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A buffer that indexes past its end is rethrown as IOException, the type this method
			// declares.
			throw new IOException(e.getMessage());
		}

		byte[] iv = in.getOctetString();

		// Exactly one OCTET STRING is expected; any trailing bytes raise IOException.
		if (in.available() != 0) {

			throw new IOException(AESParameters.strings[1]);
		}

		if (iv.length != 16) {

			throw new IOException(AESParameters.strings[0]);
		}

		this.iv = iv;
	}

	protected void engineInit(byte[] params, String dataScheme) throws IOException {

		engineInit(params);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {

		try {
			// paramSpec is accepted when the class named by strings[4] is the same as it or a
			// supertype of it.
			Class accepted = Class.forName(AESParameters.strings[4]);

			if (!accepted.isAssignableFrom(paramSpec)) {

				throw new InvalidParameterSpecException(AESParameters.strings[3]);
			}
		} catch (ClassNotFoundException e) {

			throw new InvalidParameterSpecException(AESParameters.strings[2] + e.getMessage());
		}

		return new IvParameterSpec(iv);
	}

	protected byte[] engineGetEncoded() throws IOException {

		DerOutputStream out = new DerOutputStream();
		// The result is the form engineInit(byte[]) reads back: 16 IV bytes give tag 0x04, length
		// 0x10, then the bytes, 18 bytes in all.
		out.putOctetString(iv);

		return out.toByteArray();
	}

	protected byte[] engineGetEncoded(String scheme) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {

		// The text is strings[5], then a hex dump of the IV, then strings[6].
		StringBuffer sb = new StringBuffer(AESParameters.strings[5]);
		HexDumpEncoder encoder = new HexDumpEncoder();

		sb.append(encoder.encodeBuffer(iv));
		sb.append(AESParameters.strings[6]);

		return sb.toString();
	}

	// Masks each character with a key cycling over five values.
	private static String decode(String string) {
		if (string.isEmpty()) return "";

		char[] chars = string.toCharArray();
		int i = 0;

		do {
			int mask;
			// The mask depends on position modulo 5: 17, 60, 17, 118 and 27.
			switch (i % 5) {
			case 0:
				mask = 17;
				break;
			case 1:
				mask = 60;
				break;
			case 2:
				mask = 17;
				break;
			case 3:
				mask = 118;
				break;
			default:
				mask = 27;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);

		return new String(chars).intern();
	}
}

/*
 * Implements a signature engine that feeds all input into a MessageDigest and passes the finished
 * hash, with an RSA key token, to Crypto, which signs or verifies it. The constructor picks the
 * digest from the first of three providers that is installed. engineInitSign or engineInitVerify
 * must run first: each stores the token and resets the digest. Update calls then add data, and
 * engineSign or engineVerify completes one operation. The parameter methods always throw. Every
 * readable string comes from a table that the static initializer builds once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

public final class MD2withRSA extends SignatureSpi
{
	private byte[] privateToken;
	private byte[] publicToken;
	private MessageDigest digest;

	/**
	 * This runs at each construction, after the static initializer has filled the table, so slot
	 * 13 is always set by then.
	 */
	private String digestName = strings[13];

	private static Debug debug;
	private static String sourceName;
	private static final String[] strings;

	static {
		// The state machine fills all 24 slots in order: the first pass (state -1, the default
		// case) writes slot 0, state k writes slot k+1, and state 22 writes slot 23 and leaves the
		// loop.
		String[] table = new String[24];
		String s = "";
		byte state = -1;
		String[] next = table;
		byte slot = 0;
		String result;

	decode:
		for (;;) {
			/* Decrypt the encrypted string. */
			result = fromXorChars (toXorChars (s));

			switch(state) {
			case 0:
				next[slot] = result;
				next=table; slot = 2; s = ""; state = 1; continue;
			case 1:
				next[slot] = result;
				next=table; slot = 3; s = ""; state = 2; continue;
			case 2:
				next[slot] = result;
				next=table; slot = 4; s = ""; state = 3; continue;
			case 3:
				next[slot] = result;
				next=table; slot = 5; s = ""; state = 4; continue;
			case 4:
				next[slot] = result;
				next=table; slot = 6; s = ""; state = 5; continue;
			case 5:
				next[slot] = result;
				next=table; slot = 7; s = ""; state = 6; continue;
			case 6:
				next[slot] = result;
				next=table; slot = 8; s = ""; state = 7; continue;
			case 7:
				next[slot] = result;
				next=table; slot = 9; s = ""; state = 8; continue;
			case 8:
				next[slot] = result;
				next=table; slot = 10; s = ""; state = 9; continue;
			case 9:
				next[slot] = result;
				next=table; slot = 11; s = ""; state = 10; continue;
			case 10:
				next[slot] = result;
				next=table; slot = 12; s = ""; state = 11; continue;
			case 11:
				next[slot] = result;
				next=table; slot = 13; s = ""; state = 12; continue;
			case 12:
				next[slot] = result;
				next=table; slot = 14; s = ""; state = 13; continue;
			case 13:
				next[slot] = result;
				next=table; slot = 15; s = ""; state = 14; continue;
			case 14:
				next[slot] = result;
				next=table; slot = 16; s = ""; state = 15; continue;
			case 15:
				next[slot] = result;
				next=table; slot = 17; s = ""; state = 16; continue;
			case 16:
				next[slot] = result;
				next=table; slot = 18; s = ""; state = 17; continue;
			case 17:
				next[slot] = result;
				next=table; slot = 19; s = ""; state = 18; continue;
			case 18:
				next[slot] = result;
				next=table; slot = 20; s = ""; state = 19; continue;
			case 19:
				next[slot] = result;
				next=table; slot = 21; s = ""; state = 20; continue;
			case 20:
				next[slot] = result;
				next=table; slot = 22; s = ""; state = 21; continue;
			case 21:
				next[slot] = result;
				next=table; slot = 23; s = ""; state = 22; continue;
			case 22:
				next[slot] = result;
				break decode;
			default:
				next[slot] = result;
				next=table; slot = 1; s = ""; state = 0; continue;
			}
		}
		strings = table;
		s = "";
		state = -1;
	// This loop makes two passes: the default case fetches the Debug instance, then state 0 sets
	// sourceName and exits. All tracing below is guarded by a null check on debug.
	lookup:
		for (;;) {
			result = fromXorChars (toXorChars (s));

			switch(state) {
			case 0:
				sourceName = result;
				break lookup;
			default:
				debug=Debug.getInstance(result);
				s="";
				state=0;
				continue;
			}
		}
	}

	public MD2withRSA() throws RuntimeException
	{
		if (debug != null)
			debug.entry(16384L, sourceName, strings[15]);


		// Provider preference: strings[11] if installed, else strings[14], else strings[12]. A
		// missing algorithm or provider becomes a RuntimeException that carries only the original
		// message.
		try {
			if (Security.getProvider(strings[11]) == null)
				if(Security.getProvider(strings[14]) == null)
					digest = MessageDigest.getInstance(strings[16], strings[12]);
				else
					digest = MessageDigest.getInstance(strings[16], strings[14]);
			else
				digest = MessageDigest.getInstance(strings[16], strings[11]);
		}
		catch(NoSuchAlgorithmException e1) {
			if (debug != null)
				debug.exception(16384L, sourceName, strings[15], e1);
			throw new RuntimeException(e1.getMessage());
		}
		catch(NoSuchProviderException e2) {
			if (debug != null)
				debug.exception(16384L, sourceName, strings[15], e2);
			throw new RuntimeException(e2.getMessage());
		}

		if (debug != null)
			debug.exit(16384L, sourceName, strings[15]);
	}

	protected void engineSetParameter(AlgorithmParameterSpec aps)
	throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(16384L, sourceName, strings[6], aps);
			debug.text(16384L, sourceName, strings[6],
			strings[7]);
		}

		// No parameters are supported, so this method throws every time, after optional tracing.
		throw new UnsupportedOperationException(strings[5]);
	}

	protected void engineSetParameter(String key, Object val)
	throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(16384L, sourceName, strings[6], key,
			val);
			debug.text(16384L, sourceName, strings[6],
			strings[7]);
		}

		throw new UnsupportedOperationException(strings[5]);
	}

	protected Object engineGetParameter(String key)
	throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(16384L, sourceName, strings[20], key);
			debug.text(16384L, sourceName, strings[20],
			strings[18]);
		}

		// Reading parameters is also unsupported, so this always throws.
		throw new UnsupportedOperationException(strings[19]);
	}


	protected void engineInitSign(PrivateKey key)
	throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(16384L, sourceName, strings[4], key);

		// A hardware key supplies its token directly. Resetting the digest drops any data left
		// from an earlier operation.
		if (key instanceof RSAPrivateHWKey) {
			privateToken = ((RSAPrivateHWKey)key).getToken();
			digest.reset();
		}
		else if (key instanceof RSAPrivateKey) {
			if (debug != null)
				debug.text(16384L, sourceName, strings[4], strings[1]);

			try {
				// A standard RSA private key is rebuilt from its encoded form to get a token. Any
				// failure, including a null encoding, is rethrown as InvalidKeyException.
				privateToken = (new RSAPrivateHWKey(key.getEncoded())).getToken();
				digest.reset();
			}
			catch(Exception e) {
				if (debug != null)
					debug.exception(16384L, sourceName, strings[4], e);
				throw new InvalidKeyException(e.getMessage());
			}
		}
		else {
			if (debug != null)
				debug.text(16384L, sourceName, strings[4], strings[3] + key + strings[0]);
			// Only the two RSA private key kinds above are accepted.
			throw new InvalidKeyException(strings[2] + key);
		}

		if (debug != null)
			debug.exit(16384L, sourceName, strings[4]);
	}


	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(16384L, sourceName, strings[23], key);

		// The unqualified RSAPublicKey here is this package's class, which has a token. The branch
		// below handles the java.security interface and converts it through its encoded form.
		if (key instanceof RSAPublicKey) {
			publicToken = ((RSAPublicKey)key).getToken();
			digest.reset();
		}
		else if (key instanceof java.security.interfaces.RSAPublicKey) {
			publicToken = (new RSAPublicKey(key.getEncoded())).getToken();
			digest.reset();
		}
		else {
			if (debug != null)
				debug.text(16384L, sourceName, strings[23], strings[3] + key + strings[21]);
			if (debug != null)
				debug.exit(16384L, sourceName, strings[23]);
			// The exit trace is written before the throw so entry and exit stay paired.
			throw new InvalidKeyException(strings[22] + key);
		}

		if (debug != null)
			debug.exit(16384L, sourceName, strings[23]);
	}


	protected void engineUpdate(byte input)
	{
		if (debug != null)
			debug.entry(16384L, sourceName, strings[8], new Byte(input));

		// Data only accumulates in the digest. Nothing is signed until engineSign or engineVerify
		// runs.
		digest.update(input);

		if (debug != null)
			debug.exit(16384L, sourceName, strings[8]);
	}


	protected void engineUpdate(byte[] data, int start, int len)
	{
		if (debug != null ) {
			Object[] args = {data, new Integer(start), new Integer(len)};
			debug.entry(16384L, sourceName, strings[8], args);
		}

		digest.update(data, start, len);

		if (debug != null)
			debug.exit(16384L, sourceName, strings[8]);
	}


	protected byte[] engineSign() throws SignatureException
	{
		if (debug != null)
			debug.entry(16384L, sourceName, strings[9]);

		// MessageDigest.digest() finishes the hash and resets the digest, so the next sign starts
		// from empty input.
		byte digestValue[] = digest.digest();

		if (debug != null)
			debug.entry(16384L, sourceName, strings[10] + new String(digestValue));

		// The whole hash (offset 0, full length) is signed with the token stored by engineInitSign
		// and the digest name from the table.
		byte[] signature = (new Crypto()).sign(privateToken, digestValue, 0, digestValue.length, true, digestName);

		if (debug != null)
			debug.exit(16384L, sourceName, strings[9], signature);

		return signature;
	}


	protected boolean engineVerify(byte[] signature) throws SignatureException
	{
		// The hash is completed before tracing, which also resets the digest for reuse.
		byte digestValue[] = digest.digest();

		if (debug != null)
			debug.entry(16384L, sourceName, strings[17], signature);

		// The full signature array is checked against the hash using the token stored by
		// engineInitVerify.
		boolean verified = (new Crypto()).verify(publicToken, digestValue, 0, digestValue.length, signature, 0, signature.length, false, true, digestName);

		if (debug != null)
			debug.exit(16384L, sourceName, strings[17], verified);

		return verified;
	}

	/**
	 * Take a string and return its chars; a single char is
	 * exclusive-or'ed with a fixed mask first.
	 */
	private static char[] toXorChars(String s) {
		// The result is the string's own char array. Only a length of exactly 1 reaches the XOR
		// below, and an empty string returns at once, so the loop never repeats.
		char[] c = s.toCharArray();
		int len;
		do {
			len = c.length;
			// strings of two or more chars are returned unchanged
			if (len != 1) return c;
		} while (len == 0);
		// A lone char is XOR-ed here with 125 and then, at index 0, with 24 in fromXorChars. The
		// net mask is 125 ^ 24 = 101.
		c[0] ^= (char)125;
		return c;
	}

	/**
	 * Take in a char[] and exclusive-or each char with a rotating
	 * mask, packaging up the results into the String that is returned.
	 */
	private static String fromXorChars(char[] c) {
		// An empty array yields the empty string without masking.
		if (c.length == 0) return "";
		final int max = c.length;
		int ix = 0;
		do {
			char d=c[ix];
			// The mask cycles by index modulo 5 through 24, 55, 92, 109 and 125. For example,
			// index 7 gives 7 % 5 = 2, so that char is XOR-ed with 92. The array is changed in
			// place.
			c[ix]=(char)(d^(char)( (ix%5==0?(char)24:ix%5==1?(char)55:
				ix%5==2?(char)92:ix%5==3?(char)109:(char)125) ));
			ix++;
		} while (ix < max);
		// Interning returns the canonical String instance for this text.
		return new String(c).intern();
	}
}

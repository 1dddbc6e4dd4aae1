/*
 * Parses a byte array holding an RSA CRT key token into its header fields and key components, and
 * can rebuild a Java RSA CRT private key from them. The constructor walks the token once with a
 * running offset: it copies fixed-width fields in order, then uses the two-byte length fields to
 * size and copy the variable-length components. After that come the public section and an optional
 * trailer. generatePrivateCrtkey turns the stored components into non-negative BigIntegers and
 * passes them to a KeyFactory. The static messages table, debug handle and debug tag are set up
 * once per class, and every trace step is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
* Class to contain the data from a CRT Token.
*/

public class CrtToken {

    /**
     * Each fixed header field is allocated at its exact width, and the constructor copies exactly
     * array.length bytes into it, so these sizes define the layout.
     */
    private byte[] tokenType = new byte[1];
    private byte[] formatVersion = new byte[1];
    private byte[] sectionLength = new byte[2];
    private byte[] serialNumber = new byte[4];
    private byte[] usageFlag = new byte[1];
    private byte[] reserved1 = new byte[1];
    private byte[] keyBits = new byte[2];
    private byte[] sha1Digest = new byte[20];
    private byte[] expiration = new byte[4];
    private byte[] keyFormatSecurity = new byte[1];
    private byte[] keyUsage = new byte[1];
    private byte[] sha1Digest2 = new byte[20];
    private byte[] authData = new byte[4];
    private byte[] prime1LengthField = new byte[2];
    private byte[] prime2LengthField = new byte[2];
    private byte[] exponent1LengthField = new byte[2];
    private byte[] exponent2LengthField = new byte[2];
    private byte[] coefficientLengthField = new byte[2];
    private byte[] modulusLengthField = new byte[2];
    private byte[] keyId = new byte[4];
    private byte[] auxLengthField = new byte[2];
    private byte[] reserved2 = new byte[4];
    private byte[] randomSalt = new byte[16];
    private byte[] checksum = new byte[32];
    private byte[] nonce = new byte[8];
    /**
     * Stays null until the constructor sizes it from the matching length field.
     */
    private byte[] prime1 = null;
    private byte[] prime2 = null;
    private byte[] exponent1 = null;
    private byte[] exponent2 = null;
    private byte[] coefficient = null;
    private byte[] auxValue = null;
    private byte[] modulus = null;
    private byte[] algorithmId = new byte[1];
    private byte[] padding = new byte[1];
    private byte[] attribute1 = new byte[2];
    private byte[] attribute2 = new byte[2];
    private byte[] publicExponentLengthField = new byte[2];
    private byte[] attributeLength = new byte[2];
    private byte[] attribute3 = new byte[2];
    private byte[] publicExponent = null;
    private byte[] extraType = new byte[1];
    private byte[] extra1 = new byte[1];
    private byte[] extra2 = new byte[2];
    private byte[] extraData = new byte[64];
    /**
     * Parsed from the two-byte length fields, so each lies in the range 0 to 65535.
     */
    private int prime1Length;
    private int prime2Length;
    private int exponent1Length;
    private int exponent2Length;
    private int coefficientLength;
    private int auxLength;
    private int modulusLength;
    private int publicExponentLength;
    /**
     * Static and shared by all instances; when Debug.getInstance returns null, all tracing is
     * skipped.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Filled once in the static initializer and indexed by fixed positions for trace text, the
     * exception message and the KeyFactory algorithm and provider names.
     */
    private static final String[] messages;

   static {
	// message texts are stored masked and decoded once
	String [] mesgs=new String[74];
	// Each of the 74 entries runs through prepareChars and then decode before the array is
	// published to messages.
	for (int ix=0; ix<mesgs.length; ix++) {
	    mesgs[ix]=decode(prepareChars(""));
	}
        messages=mesgs;
	// The debug handle and tag are decoded the same way as the messages.
	debug=Debug.getInstance(decode(prepareChars("")));
	debugTag=decode(prepareChars(""));
   }

    /**
     * The token must be non-null and long enough for every field it declares, or System.arraycopy
     * throws. The signature may be null and is read only by the input trace.
     */
    public CrtToken(byte[] token, byte[] signature) {
	// Running read offset into token; every copy below advances it by the number of bytes just
	// taken.
	int xmark=0;
        // trace input
        if (debug != null) {
		// The trace prints the token length only, and the signature length plus a hex dump; both
		// are null-checked.
		debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[0]).append((token)==null?(new StringBuffer("")):(new StringBuffer().append(token.length).append(messages[5]))).append(messages[1]).append((signature)==null?(new StringBuffer("")):(new StringBuffer().append(signature.length).append(messages[3]).append((new HexDumpEncoder()).encodeBuffer(signature)))))));
	}
	// The fixed header adds up to 1+1+2+4+1+1+2+20+4+1+1+20+4+12+4+2+4+16+32+8 = 140 bytes, so the
	// variable components start at offset 140.
	System.arraycopy(token,xmark,tokenType,0,tokenType.length);
	xmark+=tokenType.length;
	System.arraycopy(token,xmark,formatVersion,0,formatVersion.length);
	xmark+=formatVersion.length;
	System.arraycopy(token,xmark,sectionLength,0,sectionLength.length);
	xmark+=sectionLength.length;
	System.arraycopy(token,xmark,serialNumber,0,serialNumber.length);
	xmark+=serialNumber.length;
	System.arraycopy(token,xmark,usageFlag,0,usageFlag.length);
	xmark+=usageFlag.length;
	System.arraycopy(token,xmark,reserved1,0,reserved1.length);
	xmark+=reserved1.length;
	System.arraycopy(token,xmark,keyBits,0,keyBits.length);
	xmark+=keyBits.length;
	System.arraycopy(token,xmark,sha1Digest,0,sha1Digest.length);
	xmark+=sha1Digest.length;
	System.arraycopy(token,xmark,expiration,0,expiration.length);
	xmark+=expiration.length;
	System.arraycopy(token,xmark,keyFormatSecurity,0,keyFormatSecurity.length);
	xmark+=keyFormatSecurity.length;
	System.arraycopy(token,xmark,keyUsage,0,keyUsage.length);
	xmark+=keyUsage.length;
	System.arraycopy(token,xmark,sha1Digest2,0,sha1Digest2.length);
	xmark+=sha1Digest2.length;
	System.arraycopy(token,xmark,authData,0,authData.length);
	xmark+=authData.length;
	System.arraycopy(token,xmark,prime1LengthField,0,prime1LengthField.length);
	xmark+=prime1LengthField.length;
	System.arraycopy(token,xmark,prime2LengthField,0,prime2LengthField.length);
	xmark+=prime2LengthField.length;
	System.arraycopy(token,xmark,exponent1LengthField,0,exponent1LengthField.length);
	xmark+=exponent1LengthField.length;
	System.arraycopy(token,xmark,exponent2LengthField,0,exponent2LengthField.length);
	xmark+=exponent2LengthField.length;
	System.arraycopy(token,xmark,coefficientLengthField,0,coefficientLengthField.length);
	xmark+=coefficientLengthField.length;
	System.arraycopy(token,xmark,modulusLengthField,0,modulusLengthField.length);
	xmark+=modulusLengthField.length;
	System.arraycopy(token,xmark,keyId,0,keyId.length);
	xmark+=keyId.length;
	System.arraycopy(token,xmark,auxLengthField,0,auxLengthField.length);
	xmark+=auxLengthField.length;
	System.arraycopy(token,xmark,reserved2,0,reserved2.length);
	xmark+=reserved2.length;
	System.arraycopy(token,xmark,randomSalt,0,randomSalt.length);
	xmark+=randomSalt.length;
	System.arraycopy(token,xmark,checksum,0,checksum.length);
	xmark+=checksum.length;
	System.arraycopy(token,xmark,nonce,0,nonce.length);
	xmark+=nonce.length;
	// The component data follows in the order p, q, exponent1, exponent2, coefficient, aux,
	// modulus. Aux data comes before modulus data even though the modulus length field comes
	// before the aux length field. A zero length yields an empty array and leaves the offset
	// unchanged.
	prime1Length = parseLength(prime1LengthField);
	prime1 = new byte[prime1Length];
	System.arraycopy(token,xmark,prime1,0,prime1Length);
	xmark+=prime1Length;
	prime2Length = parseLength(prime2LengthField);
	prime2 = new byte[prime2Length];
	System.arraycopy(token,xmark,prime2,0,prime2Length);
	xmark+=prime2Length;
	exponent1Length = parseLength(exponent1LengthField);
	exponent1 = new byte[exponent1Length];
	System.arraycopy(token,xmark,exponent1,0,exponent1Length);
	xmark+=exponent1Length;
	exponent2Length = parseLength(exponent2LengthField);
	exponent2 = new byte[exponent2Length];
	System.arraycopy(token,xmark,exponent2,0,exponent2Length);
	xmark+=exponent2Length;
	coefficientLength = parseLength(coefficientLengthField);
	coefficient = new byte[coefficientLength];
	System.arraycopy(token,xmark,coefficient,0,coefficientLength);
	xmark+=coefficientLength;
	auxLength = parseLength(auxLengthField);
	auxValue = new byte[auxLength];
	System.arraycopy(token,xmark,auxValue,0,auxLength);
	xmark+=auxLength;
	modulusLength = parseLength(modulusLengthField);
	modulus = new byte[modulusLength];
	System.arraycopy(token,xmark,modulus,0,modulusLength);
	xmark+=modulusLength;
	// trace private section
	if (debug != null) {
		// Prints the offset reached after the modulus, then dumps every header field and
		// component.
		debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[2]).append(xmark)))); logTokenFields();
	}
	// The public section has 12 fixed bytes (1+1+2+2+2+2+2) before the public exponent, whose
	// length comes from publicExponentLengthField. attributeLength does not move the offset.
	System.arraycopy(token,xmark,algorithmId,0,algorithmId.length);
	xmark+=algorithmId.length;
	System.arraycopy(token,xmark,padding,0,padding.length);
	xmark+=padding.length;
	System.arraycopy(token,xmark,attribute1,0,attribute1.length);
	xmark+=attribute1.length;
	System.arraycopy(token,xmark,attribute2,0,attribute2.length);
	xmark+=attribute2.length;
	System.arraycopy(token,xmark,publicExponentLengthField,0,publicExponentLengthField.length);
	xmark+=publicExponentLengthField.length;
	System.arraycopy(token,xmark,attributeLength,0,attributeLength.length);
	xmark+=attributeLength.length;
	System.arraycopy(token,xmark,attribute3,0,attribute3.length);
	xmark+=attribute3.length;
	publicExponentLength = parseLength(publicExponentLengthField);
	publicExponent = new byte[publicExponentLength];
	System.arraycopy(token,xmark,publicExponent,0,publicExponentLength);
	xmark+=publicExponentLength;
	// trace public section
	if (debug != null) {
		logPublicFields();
	}
	// trace current offset
	if (debug != null) {
		debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[2]).append(xmark))));
	}
	// Declared length of the whole section. When the offset already equals it, no trailer is read
	// and the trailer fields keep their initial zeros.
	int tokenLength = parseLength(sectionLength);
	// a trailer follows when the parsed data does not end at the section length
	if (xmark != tokenLength) {
		if (debug != null) {
			debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[4]))));
		}
		// extraType is copied unconditionally, so at least one byte must remain past the parsed
		// data.
		System.arraycopy(token,xmark,extraType,0,extraType.length);
		xmark+=extraType.length;
		// Each later trailer field is copied only while bytes remain in token. For example, a
		// token ending right after extraType leaves extra1, extra2 and extraData all zero.
		if (xmark != token.length) { System.arraycopy(token,xmark,extra1,0,extra1.length); xmark+=extra1.length; }
		if (xmark != token.length) { System.arraycopy(token,xmark,extra2,0,extra2.length); xmark+=extra2.length; }
		// If fewer than 64 bytes remain at this point, arraycopy throws.
		if (xmark != token.length) { System.arraycopy(token,xmark,extraData,0,extraData.length); xmark+=extraData.length; }
		if (debug != null) {
			logTrailerFields();
		}
	}
    }

    /**
     * Arrays.equals also compares lengths, so typeByte must be exactly one byte long to match.
     */
    private boolean matchesTokenType(byte[] typeByte) {
	byte[] tokenValue = new byte[1];
	tokenValue[0] = tokenType[0];
	boolean typeMatch=Arrays.equals(typeByte,tokenValue);
	return typeMatch;
    }

    /**
     * Returns the raw byte, which generatePrivateCrtkey compares against 0x40.
     */
    public byte getKeyFormatSecurityFromToken() {
	return keyFormatSecurity[0];
    }

    private BigInteger getModulus()  {
	// Signum 1 reads the bytes as a non-negative big-endian magnitude, so a leading byte of 0x80
	// or higher does not make the value negative. An empty array yields zero.
	BigInteger mod = new BigInteger((int)1, modulus);
	//log result
	if (debug != null) {
		debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[7]).append(toHex(modulus)))));
	}
	mod = new BigInteger((int)1, modulus);
	return mod;
    }

    private BigInteger getPrimeExponentP()  {
	// Like the other component getters, this builds a fresh positive BigInteger from the stored
	// bytes on every call.
	BigInteger me1 = new BigInteger(1, exponent1);
	return me1;
    }

    private BigInteger getPrimeExponentQ()  {
	BigInteger me2 = new BigInteger(1, exponent2);
	return me2;
    }

    private BigInteger getCrtCoefficient() {
	BigInteger co = new BigInteger(1, coefficient);
	return co;
    }

    private BigInteger getPrimeP()  {
	BigInteger pp = new BigInteger(1, prime1);
	return pp;
    }

    private BigInteger getPrimeQ()  {
	BigInteger pq = new BigInteger(1, prime2);
	return pq;
    }

    public BigInteger getPublicExponentFromToken() {
	BigInteger pub = new BigInteger(1, publicExponent);
	return pub;
    }



    /**
     * All seven getters run before any check, so they work on whatever the constructor stored.
     * Returns null for a non-0x40 format byte and throws IOException for a wrong token type.
     * Failures inside the try are rethrown as ProviderException carrying only the cause's message.
     */
    public PrivateKey generatePrivateCrtkey() throws Exception {
	BigInteger modulus = getModulus();
	BigInteger publicExponentValue = getPublicExponentFromToken();
	BigInteger primeExponentP = getPrimeExponentP();
	BigInteger primeExponentQ = getPrimeExponentQ();
	BigInteger crtCoeff = getCrtCoefficient();
	BigInteger primeP = getPrimeP();
	BigInteger primeQ = getPrimeQ();
	// Passed as the private exponent argument of the spec; the other seven spec values come from
	// the token.
	BigInteger privateExponent = BigInteger.ONE;
	byte [] correctValue = new byte[1]; byte [] tokenValue = correctValue;
	// tokenValue and correctValue refer to the same one-byte array, so this sets the expected type
	// byte that is compared below.
	tokenValue[0]=0x1e;
	// Only keys with key format security 0x40 (clear key) are handled.
	if (getKeyFormatSecurityFromToken() != (byte)0x40) { return null; }
	// The format byte is checked first, so a token with a different format byte returns null even
	// if its type byte is also wrong.
	boolean typeMatch=matchesTokenType(correctValue);
	// The token type must be 0x1E (RSA CRT key).
	if (!typeMatch) { throw new IOException(messages[69]); }
	try {
		// trace public key components
		if (debug != null) {
			// Traces the private exponent argument, the public exponent and the modulus in
			// decimal.
			debug.text((long)8192, debugTag, messages[6], new String((new StringBuffer(messages[65]).append(privateExponent.toString()).append("\n").append(messages[71]).append(publicExponentValue.toString()).append("\n").append(messages[72]).append(modulus.toString()).append("\n")))); 			}
		// Argument order is modulus, public exponent, private exponent, p, q, exponent1,
		// exponent2, coefficient.
		RSAPrivateCrtKeySpec ks = new RSAPrivateCrtKeySpec(modulus, publicExponentValue, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoeff);
		// The algorithm and provider names are read from messages[70] and messages[66].
		KeyFactory kf = KeyFactory.getInstance(messages[70], messages[66]);
		PrivateKey pk = kf.generatePrivate(ks);
		return pk;
	} catch (Exception e) {
		// Wraps checked failures such as NoSuchAlgorithmException, NoSuchProviderException or
		// InvalidKeySpecException. The IOException above is thrown before this try and passes
		// through unchanged.
		throw new ProviderException(e.getMessage());
	}
    }


    private int parseLength(byte[] length) {
	// Reads the bytes most significant first: toHex turns each byte into two characters, high
	// nibble first, trim drops surrounding whitespace, and radix 16 parses the rest. Because the
	// fields are two bytes, the result is never negative.
	return Integer.parseInt(toHex(length).trim(),(int)16);
    }

    /**
     * Used both for tracing and by parseLength, so any change to this format also changes how
     * lengths are parsed.
     */
    private static String toHex(byte[] h) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < h.length; i++) {
		// Starts a new line before every 32nd byte, so a 64-byte field spans two lines and a
		// 20-byte digest spans one.
		if (i % 32 == 0  &&  i > 0) { sb.append("\n"); }
		// Inserts messages[17] before each group of four bytes, starting with the first byte.
		if (i % 4 == 0) { sb.append(messages[17]); }
		sb.append(toHexByte(h[i]));
	}
	return new String(sb);
    }

    /**
     * Receives a byte widened to int, which carries sign extension for negative bytes.
     */
    private static String toHexByte(int i) {
	char[] hd =  new char[(int)16];
	hd[(int)0] = (char)48; hd[(int)1] = (char)49; hd[(int)2] = (char)50; hd[(int)3] = (char)51; hd[(int)4] = (char)52; hd[(int)5] = (char)53; hd[(int)6] = (char)54; hd[(int)7] = (char)55; hd[(int)8] = (char)56; hd[(int)9] = (char)57; hd[(int)10] = (char)65; hd[(int)11] = (char)66; hd[(int)12] = (char)67; hd[(int)13] = (char)68; hd[(int)14] = (char)69; hd[(int)15] = (char)70;
	// The masks keep only the two nibbles. For the byte 0xA7, widened to 0xFFFFFFA7, i>>>4 & 15
	// gives 10 and i & 15 gives 7, so sign extension does not reach the table index.
	char [] result = {hd[(int)15 & i>>>4], hd[(int)15 & i]};
	return new String(result);
    }

    private void logTokenFields() {
	// Prints every fixed header field in hex and the component lengths in decimal; aux and modulus
	// are the only components printed in full.
	debug.text((long)8192, debugTag, messages[61], new String((new StringBuffer(messages[36]).append(toHex(tokenType)).append(messages[24]).append(toHex(formatVersion)).append(messages[52]).append(toHex(sectionLength)).append(messages[41]).append(toHex(serialNumber)).append(messages[29]).append(toHex(usageFlag)).append(messages[57]).append(toHex(reserved1)).append(messages[46]).append(toHex(keyBits)).append(messages[34]).append(toHex(sha1Digest)).append(messages[62]).append(toHex(expiration)).append(messages[50]).append(toHex(keyFormatSecurity)).append(messages[39]).append(toHex(keyUsage)).append(messages[27]).append(toHex(sha1Digest2)).append(messages[55]).append(toHex(authData)).append(messages[44]).append(toHex(prime1LengthField)).append(messages[32]).append(toHex(prime2LengthField)).append(messages[60]).append(toHex(exponent1LengthField)).append(messages[49]).append(toHex(exponent2LengthField)).append(messages[38]).append(toHex(coefficientLengthField)).append(messages[26]).append(toHex(modulusLengthField)).append(messages[54]).append(toHex(keyId)).append(messages[43]).append(toHex(auxLengthField)).append(messages[31]).append(toHex(reserved2)).append(messages[59]).append(toHex(randomSalt)).append(messages[48]).append(toHex(checksum)).append(messages[37]).append(toHex(nonce)).append(messages[25]).append(prime1Length).append(messages[42]).append(prime2Length).append(messages[58]).append(exponent1Length).append(messages[35]).append(exponent2Length).append(messages[51]).append(coefficientLength).append(messages[28]).append(auxLength).append(messages[56]).append(toHex(auxValue)).append(messages[45]).append(modulusLength).append(messages[33]).append(toHex(modulus)))));
    }
    
    private void logPublicFields() {
	    // Re-parses the two length fields for display; the public exponent length itself was
	    // already stored by the constructor.
	    debug.text((long)8192, debugTag, messages[16], new String((new StringBuffer(messages[15]).append(toHex(algorithmId)).append(messages[10]).append(toHex(padding)).append(messages[13]).append(toHex(attribute1)).append(messages[8]).append(toHex(attribute2)).append(messages[11]).append(parseLength(publicExponentLengthField)).append(messages[14]).append(parseLength(attributeLength)).append(messages[9]).append(publicExponentLength).append(messages[12]).append(toHex(publicExponent)))));
    }
    
    private void logTrailerFields() {
	    // The four calls print cumulative prefixes of the trailer. Fields that were not read still
	    // print, as zeros.
	    debug.text((long)8192, debugTag, messages[21], new String((new StringBuffer(messages[19]).append(toHex(extraType)))));
	    debug.text((long)8192, debugTag, messages[21], new String((new StringBuffer(messages[19]).append(toHex(extraType)).append(messages[18]).append(toHex(extra1)))));
	    debug.text((long)8192, debugTag, messages[21], new String((new StringBuffer(messages[19]).append(toHex(extraType)).append(messages[18]).append(toHex(extra1)).append(messages[20]).append(toHex(extra2)))));
	    debug.text((long)8192, debugTag, messages[21], new String((new StringBuffer(messages[19]).append(toHex(extraType)).append(messages[18]).append(toHex(extra1)).append(messages[20]).append(toHex(extra2)).append(messages[22]).append(toHex(extraData)))));
    }

    // single characters get an extra mask before decoding
    private static char[] prepareChars(String s) {
	char[] ch = s.toCharArray();
	// Only one-character strings receive this extra XOR. Combined with decode's key 126 at
	// position 0, a single character is XORed with 0x6b ^ 0x7e = 0x15 in total.
	if (ch.length == 1) {
	    ch[0] ^= 0x6b;
	}
	return ch;
    }

    private static String decode(char[] ch) {
	for (int ix = 0; ix < ch.length; ix++) {
	    char c;
	    // The XOR key repeats every five positions; for example, position 7 uses 7 % 5 = 2, which
	    // is key 33.
	    switch (ix % 5) {
	        case 0: c = 126; break;
	        case 1: c = 4; break;
	        case 2: c = 33; break;
	        case 3: c = 91; break;
	        default: c = 107; break;
	    }
	    // XOR is its own inverse, so running the same key over the output restores the input.
	    ch[ix] ^= c;
	}
	// Interning means equal decoded texts share a single String instance.
	return new String(ch).intern();
    }

}

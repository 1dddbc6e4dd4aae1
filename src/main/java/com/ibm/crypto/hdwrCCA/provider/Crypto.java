/*
 * Creates and checks digital signatures through the HIKM hardware calls CSNDDSGJ (sign) and
 * CSNDDSVJ (verify). The package-level sign and verify methods reshape the caller's input, then
 * pass it to signRaw or verifyRaw, which make the native call. The input is either a DER SEQUENCE
 * that pairs an AlgorithmId with an OCTET STRING of digest bytes, a plain slice of the input, or a
 * signature made of two 20-byte values r and s. The result and reason codes, the exit data and the
 * signature buffer are instance fields, so every call on one instance overwrites them. The
 * constructor sets the signature buffer capacity from CryptoCapabilities, and a static initializer
 * fills the strings table before any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SignatureException;

final class Crypto {

	/**
	 * Output holders filled by each native call and checked right after it. They are never reset,
	 * so the trace written before a call shows the codes left by the previous call.
	 */
	private hikmNativeInteger returnCode = new hikmNativeInteger (0);
	private hikmNativeInteger reasonCode = new hikmNativeInteger (0);
	/**
	 * Passed to every native call; this class never changes the exit data or its length.
	 */
	private byte[] exitData = new byte[4];
	private hikmNativeInteger exitDataLength = new hikmNativeInteger (0);
	/**
	 * Only signRaw passes this holder; its value after the call is used only in trace output.
	 */
	private hikmNativeInteger signatureBitLength  = new hikmNativeInteger (0);
	/**
	 * Rebuilt on every call: verifyRaw fills them with the caller's signature slice, and signRaw
	 * fills them with an empty buffer of maxSignatureLength bytes and reads the written length
	 * back from the holder.
	 */
	private hikmNativeInteger signatureFieldLength;
	private byte[] signatureField;
	/**
	 * Set once by the constructor; maxSignatureLength is 512 when longBuffers is true and 256
	 * otherwise.
	 */
	private boolean longBuffers = false;
	private int maxSignatureLength = 256;
	/**
	 * Caps how many digest bytes go into the OCTET STRING: a 100-byte input contributes only its
	 * first 64 bytes.
	 */
	private final int MAX_DIGEST_LENGTH = 64;	
	/**
	 * Filled once by the static initializer and read by index for trace text, exception messages,
	 * the hash name and the charset name.
	 */
	private static final String[] strings;
	private static Debug debug;
	private static String className;
	
	/**
	 * Returns true when the native call ends with return code 0. It returns false when the code is
	 * 4 and the reason is 11000 or 429. Any other nonzero code throws RuntimeException. Both
	 * dataLength and signatureLength are end indexes, not counts: dataOffset 4 with dataLength 24
	 * copies data[4..23], which is 20 bytes. If the end is below the offset, the array allocation
	 * throws NegativeArraySizeException.
	 */
	private boolean verifyRaw(	byte[] message, byte[] data, int dataOffset, int dataLength, byte[] signature,
								int signatureOffset, int signatureLength, boolean digested)
	{
		if (debug != null) {
			Object args[] = { message, data, new Integer(dataOffset),
					new Integer(dataLength), signature, new Integer(signatureOffset),
					new Integer(signatureLength), new Boolean(digested) };
			debug.entry(8192L, className, strings[12], args);
		}
		
		if (debug != null)
		{
			debug.text(8192L, className, strings[12], strings[2]);
			debug.text(8192L, className, strings[12], strings[25]+message.length);
		}
		
		// The message is passed whole, with its full array length; only data and signature are
		// sliced.
		hikmNativeInteger messageLength = new hikmNativeInteger (message.length);
		hikmNativeInteger dataLengthi = new hikmNativeInteger (dataLength - dataOffset);
		byte[] Data = new byte[dataLength - dataOffset];
		HIKM hkm = new HIKM ();
		System.arraycopy(data, dataOffset, Data, 0, dataLengthi.getValue());
		
		hikmNativeInteger hashIdentifier;
		byte[] hashAlgorithmName;
		
		// A digested input is sent with hash identifier 0 and an empty name. Otherwise identifier
		// 1 is sent with the name from strings[6], encoded in the charset named by strings[29].
		if (digested) {
			hashIdentifier = new hikmNativeInteger(0);
			hashAlgorithmName = new byte[0];
		} else {
						
			if (debug != null)
			{
				debug.text(8192L, className, strings[12], strings[16]);
			}
		
			hashIdentifier = new hikmNativeInteger (1);
			try {
				hashAlgorithmName = new String( strings[6] ).getBytes( strings[29] );
			} catch( UnsupportedEncodingException e ) {
				if (debug != null)
				{
					debug.exception(8192L, className, strings[12], e);
				}
				// A missing charset is reported as InternalError, not as a verification result.
				throw( new InternalError( strings[20] ) );
			}
		}
		if (debug != null)
		{
			debug.text(8192L, className, strings[12], strings[10]);
		}

		// Copies exactly the signature slice, so the native call sees no bytes outside
		// signatureOffset to signatureLength.
		signatureFieldLength = new hikmNativeInteger (signatureLength-signatureOffset);
		signatureField = new byte[ signatureFieldLength.getValue() ];
		System.arraycopy(signature, signatureOffset, signatureField,0, signatureFieldLength.getValue());
		
		if (null != debug)
		{
			HexDumpEncoder foo = new HexDumpEncoder();
			debug.text(16384L, className, strings[12], 
							strings[15] + returnCode.getValue() +
							strings[5] + reasonCode.getValue() +
							strings[28] + exitDataLength.getValue() +
							strings[19] + foo.encodeBuffer(exitData) +
							strings[9] + hashIdentifier.getValue() +
							strings[32] + "\n" + foo.encodeBuffer(hashAlgorithmName) +
							strings[23]+  messageLength.getValue() +
							strings[14] + foo.encodeBuffer(message) + 
							strings[4] + dataLengthi.getValue()+
							strings[27] + strings[24] +
							strings[18] + signatureFieldLength.getValue() +
							strings[8] + "\n" + foo.encodeBuffer(signatureField) + "\n");
		}

		// Only IllegalArgumentException is wrapped in RuntimeException here; any other exception
		// from the call propagates unchanged.
		try
		{
			hkm.CSNDDSVJ (	returnCode,
							reasonCode,
							exitDataLength,
							exitData,
							hashIdentifier,
							hashAlgorithmName,
							messageLength,
							message,
							dataLengthi,
							Data,
							signatureFieldLength,
							signatureField);
		}
		catch (IllegalArgumentException e)
		{
			if (debug != null)
			{
				debug.exception(8192L, className, strings[12], e);
			}   
			throw (new RuntimeException(strings[31] + e));
		}

		if (null != debug)
		{
			HexDumpEncoder foo = new HexDumpEncoder();
			debug.text(16384L, className, strings[12], 
							strings[22] + returnCode.getValue() +
							strings[5] + reasonCode.getValue() +
							strings[28] + exitDataLength.getValue() +
							strings[19] + foo.encodeBuffer(exitData) +
							strings[9] + hashIdentifier.getValue() +
							strings[32] + "\n" + foo.encodeBuffer(hashAlgorithmName) +
							strings[23]+  messageLength.getValue() +
							strings[14] + foo.encodeBuffer(message) + 
							strings[4] + dataLengthi.getValue()+
							strings[27] + strings[24] +
							strings[18] + signatureFieldLength.getValue() +
							strings[8] + "\n" + foo.encodeBuffer(signatureField) + "\n");
		}		

		if (debug != null)
		{
			debug.text(8192L, className, strings[12], strings[13] + returnCode.getValue() + strings[3] + reasonCode.getValue());
		}

		// This result is treated as a signature that does not match, which is why it returns false
		// rather than throwing.
		if ((returnCode.getValue() == 4) && ( (reasonCode.getValue() == 11000) || (reasonCode.getValue() == 429)))
		{
			// The signature failed to verify. 
			// Since this is an "expected" error, we don't throw an exception here.
			if (debug != null)
			{
				debug.exit(8192L, className, strings[26], false);
           	}
			
			return false;

		} else if (returnCode.getValue()!= 0)
		{
			if (debug != null)
			{
				debug.text(8192L, className, strings[12], strings[17] + returnCode.getValue() + strings[7] + reasonCode.getValue());
			}
			throw new RuntimeException(strings[30] + returnCode.getValue() + strings[21] + reasonCode.getValue());
		}

		if (debug != null)
		{
			debug.exit(8192L, className, strings[11], new Boolean(true));
		}
		return true;
	}



	/**
	 * Uses the same end-index rule for dataLength as verifyRaw. It returns a new array trimmed to
	 * the length the native call leaves in signatureFieldLength, and throws RuntimeException on
	 * any nonzero return code.
	 */
	private byte[] signRaw (byte[] message, byte[] data, int dataOffset, int dataLength, boolean digested)
	{
		if (debug != null)
		{
			Object args[] = { message, data, new Integer(dataOffset),
				new Integer(dataLength), new Boolean(digested) };
			debug.entry(8192L, className, strings[41], args);
		}

		if (debug != null)
		{
			debug.text(8192L, className, strings[41], strings[51]);
			debug.text(8192L, className, strings[41], strings[25]+message.length);
			try {
				debug.text(8192L, className, strings[41], strings[47]+new String( message, strings[29]));
			} catch (UnsupportedEncodingException e) {
				// ignored, this is only trace output
			}

		}

		
		hikmNativeInteger messageLength = new hikmNativeInteger (message.length);
		hikmNativeInteger dataLengthi = new hikmNativeInteger (dataLength - dataOffset);
		byte[] Data = new byte[dataLength - dataOffset];
		HIKM hkm = new HIKM ();

		// The message is copied into a new array, so the native call never receives the caller's
		// array itself.
		byte[] messageInput = new byte[messageLength.getValue()];
		System.arraycopy(message, 0, messageInput,0,messageLength.getValue());
		System.arraycopy(data, dataOffset, Data, 0, dataLengthi.getValue());

		hikmNativeInteger hashIdentifier;
		byte[] hashAlgorithmName;


		// Chooses the hash identifier and name exactly as verifyRaw does, so a signature made with
		// one flag value must be checked with the same value.
		if (digested) {
			hashIdentifier = new hikmNativeInteger(0);
			hashAlgorithmName = new byte[0];
		} else {
			hashIdentifier = new hikmNativeInteger (1);
			try {
				hashAlgorithmName = new String( strings[6] ).getBytes( strings[29] );
			} catch( UnsupportedEncodingException e ) {
				if (debug != null)
				{
					debug.exception(8192L, className, strings[41], e);
				}
				throw( new InternalError( strings[20] ) );
			}
		}
		if (debug != null)
		{
			debug.text(8192L, className, strings[41], strings[43]);
		}

		// Holder and buffer are recreated on every call, so the capacity starts at the full
		// maximum each time instead of at a previous result length.
		signatureFieldLength = new hikmNativeInteger (maxSignatureLength);
		signatureField = new byte[maxSignatureLength];

		if (null != debug)
		{
			HexDumpEncoder foo = new HexDumpEncoder();
			debug.text(16384L, className, strings[41], 
							strings[53] + returnCode.getValue() +
							strings[5] + reasonCode.getValue() +
							strings[28] + exitDataLength.getValue() +
							strings[19] + foo.encodeBuffer(exitData) +
							strings[9] + hashIdentifier.getValue() +
							strings[32] + "\n" + foo.encodeBuffer(hashAlgorithmName) +
							strings[23]+  messageLength.getValue() +
							strings[14] + foo.encodeBuffer(messageInput) +
							strings[4] + dataLengthi.getValue()+
							strings[27] + strings[24] +
							strings[49] + signatureFieldLength.getValue() +
							strings[45] + signatureBitLength.getValue() +
							strings[8] + "\n" + foo.encodeBuffer(signatureField) + "\n");
		}

		try
		{
			hkm.CSNDDSGJ (
							returnCode,
							reasonCode,
							exitDataLength,
							exitData,
							hashIdentifier,
							hashAlgorithmName,
							messageLength,
							messageInput,
							dataLengthi,
							Data,
							signatureFieldLength,
							signatureBitLength,
							signatureField
			);
		}
		catch (IllegalArgumentException e)
		{
			if (debug != null)
			{
				debug.exception(8192L, className, strings[41], e);
			}   
			throw (new RuntimeException(strings[55] + e));
		}

		if (null != debug)
		{
			HexDumpEncoder foo = new HexDumpEncoder();
			debug.text(16384L, className, strings[41], 
							strings[50] + returnCode.getValue() +
							strings[5] + reasonCode.getValue() +
							strings[28] + exitDataLength.getValue() +
							strings[19] + foo.encodeBuffer(exitData) +
							strings[9] + hashIdentifier.getValue() +
							strings[32] + "\n" + foo.encodeBuffer(hashAlgorithmName) +
							strings[23]+  messageLength.getValue() +
							strings[14] + foo.encodeBuffer(messageInput) +
							strings[4] + dataLengthi.getValue()+
							strings[27] + strings[24] +
							strings[49] + signatureFieldLength.getValue() +
							strings[45] + signatureBitLength.getValue() +
							strings[8] + "\n" + foo.encodeBuffer(signatureField) + "\n");
		}

		if (debug != null)
		{
			debug.text(8192L, className, strings[41], strings[46] + returnCode.getValue() + strings[3] + reasonCode.getValue());
		}

		// Unlike verifyRaw, no return code is expected here: any nonzero code throws.
		if (returnCode.getValue() != 0)
		{
			if (debug != null)
			{
				debug.text(8192L, className, strings[41], strings[42] + returnCode.getValue() + strings[7] + reasonCode.getValue());
			}
			throw new RuntimeException(strings[52] + returnCode.getValue() + strings[48] + reasonCode.getValue());

		}

		if (debug != null)
		{
			debug.text(8192L, className, strings[41], strings[44] + signatureFieldLength.getValue());
			// Trace output only; a failure while turning the bytes into a String is ignored.
			try {
				debug.text(8192L, className, strings[41], strings[54]+new String( signatureField, strings[29]));
			} catch (Exception e) {
				// don't care
			}
		}
		// For example, if the call leaves 40 in signatureFieldLength, out is the first 40 bytes of
		// the 256- or 512-byte buffer.
		byte[] out = new byte[signatureFieldLength.getValue()];
		System.arraycopy(signatureField,0,out,0,out.length);
		
		if (debug != null)
		{
			debug.exit(8192L, className, strings[41], out);
		}
		
		return out;
	}



	/**
	 * Chooses among three paths. An empty algorithm signs the data with hash identifier 0 and
	 * DER-encodes the result as r and s. With digested set, it wraps at most 64 data bytes with
	 * the AlgorithmId. Otherwise it signs the data slice itself. The last two paths use hash
	 * identifier 1. Unsupported algorithm names and DER errors become SignatureException.
	 */
	byte[] sign(byte[] message, byte data[], int offset, int length, boolean digested, String algorithm)
						throws SignatureException
	{
		if (debug != null)
		{
			Object args[] = {message, data, new Integer(offset), new Integer(length), algorithm};
			debug.entry(16384L, className, strings[36], args);
		}
		
		// Here length is a byte count, not an end index: offset 2 with length 20 later copies
		// data[2..21].
		int preHashedInputLength = 0;
		if (digested) {
			// Adjust the input length if necessary.
			preHashedInputLength = ((length > MAX_DIGEST_LENGTH) ? MAX_DIGEST_LENGTH : length);
		}
		
		// A null algorithm throws NullPointerException here. The empty-algorithm path ignores the
		// digested flag and always passes true to signRaw.
		if (algorithm.length() == 0) {
			byte[] rawSig = new byte[20];
			byte[] sig = signRaw(message, data, offset, length, true);
			
			try {
				DerOutputStream bs= new DerOutputStream(100);
				DerValue derValue;
				// Get R:
				System.arraycopy(sig, 0, rawSig, 0, rawSig.length);
				bs.putInteger(new BigInteger(1, rawSig));
				// Get S:
				System.arraycopy(sig, 20, rawSig, 0, rawSig.length);
				bs.putInteger(new BigInteger(1, rawSig));
				derValue = new DerValue(DerValue.tag_Sequence, bs.toByteArray());
				
				if (debug != null)
				{
					debug.exit(16384L, className, strings[38], derValue.toByteArray());
				}
				return (derValue.toByteArray());
			}catch(IOException e){
				if (debug != null) {
					debug.exception(16384L, className, strings[36], e);
				}
				throw new SignatureException(strings[35]);
			}
		}
		
		byte[] out;

		int outputLength = 0;
		byte[] digestOut = null;
		if( debug != null ) {
			debug.text( 16384L, className, strings[36], strings[37] );
		}

		// Builds SEQUENCE { AlgorithmId, OCTET STRING digest }; AlgorithmId.get resolves the
		// algorithm name and throws for an unknown one.
		if (digested) {
			// Encode into ASN.1 structure.
			digestOut = new byte[preHashedInputLength];

			try {
				DerOutputStream tmpBOutput = new DerOutputStream();
				System.arraycopy(data, offset, digestOut, 0, preHashedInputLength);

				DerOutputStream algoBOutput = new DerOutputStream();
				AlgorithmId.get(algorithm).encode(algoBOutput);

				DerValue derset[] = new DerValue[] {
						new DerValue(algoBOutput.toByteArray()),
						new DerValue(DerValue.tag_OctetString, digestOut) };
				tmpBOutput.putSequence(derset);
				out = tmpBOutput.toByteArray();
				outputLength = out.length;
			} catch (Exception e){
				if (debug != null) {
					debug.exception(16384L, className, strings[36], e);
				}
				throw new SignatureException(strings[39]);
			}
		} else {
			// In this branch length is an end index, so outputLength is length minus offset.
			outputLength = length-offset;
			out = new byte[outputLength];
			System.arraycopy(data, offset, out, 0, outputLength);
		}
		// The prepared bytes start at index 0, so the count outputLength also serves as the end
		// index that signRaw expects.
		out = signRaw(message, out, 0, outputLength, false);
		
		if (debug != null)
		{
			debug.exit(16384L, className, strings[40], out);
		}

		return out;
	}

	/**
	 * Mirrors sign. With digested set, it reads a DER SEQUENCE of two INTEGERs from the whole
	 * signature array, ignoring signOffset, signLength, pregenerateHash and algorithm, and checks
	 * it with hash identifier 0. Otherwise it wraps or slices the data as sign does and checks the
	 * signature slice with hash identifier 1.
	 */
	boolean verify(	byte[] message, byte[] data, int offset, int length,
					byte[] signature, int signOffset, int signLength, 
					boolean digested, boolean pregenerateHash, String algorithm)
						throws SignatureException
	{
		if (debug != null)
		{
			Object args[] = { message, data, new Integer(offset),
				new Integer(length), signature, new Integer(signOffset),
				new Integer(signLength), new Boolean(digested), algorithm };
			debug.entry(16384L, className, strings[33], args);
		}

		if (digested) {
			boolean ret;
			byte[] rawSig = new byte[40];
			try{
				DerInputStream derSig = new DerInputStream(signature);
				DerValue[] digestData = derSig.getSequence(2);
				byte[] derR = digestData[0].getInteger().toByteArray();
				byte[] derS = digestData[1].getInteger().toByteArray();
				int tmpLen;
				
				// Each INTEGER is fitted into 20 bytes. A longer value keeps its last 20 bytes: a
				// 21-byte r starting 00 80 loses the sign byte. A shorter value is left-padded
				// with zeros: a 19-byte r lands at rawSig[1..19].
				if ((tmpLen = derR.length) > 20) {
					System.arraycopy(derR,tmpLen-20,rawSig,0,20);
				} else {
					System.arraycopy(derR,0,rawSig,20-tmpLen,tmpLen);
				}
				if ((tmpLen = derS.length) > 20) {
					System.arraycopy(derS,tmpLen-20,rawSig,20,20);
				} else {
					System.arraycopy(derS,0,rawSig,40-tmpLen,tmpLen);
				}
			} catch (IOException e){
					if (debug != null) {
						debug.exception(16384L, className, strings[33], e);
					}
					throw new SignatureException(strings[34]+e);
			}
			// The rebuilt 40-byte r||s is passed whole, so offset 0 and end 40 cover it exactly.
			ret = verifyRaw(message, data, offset, length, rawSig, 0, rawSig.length, true);
			if (debug != null)
			{
				debug.exit(16384L, className, strings[33], ret);
			}
			return ret;
		}

		byte[] out;
		int outputLength = 0;
		byte[] digestOut = null;
		// pregenerateHash builds the same SEQUENCE as sign's digested path, so it checks
		// signatures from that path; the 64-byte cap and the count meaning of length also match.
		if (pregenerateHash) {
			// Adjust the input length if necessary.
			int tmpLength = ((length > MAX_DIGEST_LENGTH) ? MAX_DIGEST_LENGTH : length);

			// Encode into ASN.1 structure.
			digestOut = new byte[tmpLength];
			try{
				DerOutputStream tmpBOutput = new DerOutputStream();
				System.arraycopy(data, offset, digestOut, 0, tmpLength);
				DerOutputStream algoBOutput = new DerOutputStream();
				AlgorithmId.get(algorithm).encode(algoBOutput);
				DerValue derset[] = new DerValue[] {
					new DerValue(algoBOutput.toByteArray()),
					new DerValue(DerValue.tag_OctetString, digestOut) };
				tmpBOutput.putSequence(derset);
				out = tmpBOutput.toByteArray();
				outputLength = out.length;
			} catch (Exception e) {
				if (debug != null) {
					debug.exception(16384L, className, strings[33], e);
				}
				throw new SignatureException(strings[35]);
			}
		} else {
			outputLength = length-offset;
			out = new byte[outputLength];
			System.arraycopy(data, offset, out, 0, outputLength);
		}

       // verifyRaw treats signLength as an end index into signature.
       boolean ret = verifyRaw(message, out, 0, outputLength, signature, signOffset, signLength, false);
	   if (debug != null)
			{
				debug.exit(16384L, className, strings[33], ret);
			} 	
		return ret;

	}			


	/**
	 * Reads CryptoCapabilities once per instance; maxSignatureLength is then fixed for that
	 * instance's lifetime.
	 */
	public Crypto()
	{
		if (debug != null)
		{
			debug.entry(16384L, className, strings[0]);
		}
		longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
		if (true == longBuffers) { maxSignatureLength = 512; }
		
		if (debug != null)
		{
			String crf = new String(CryptoCapabilities.getICSFlevel()+strings[1]+longBuffers);
			debug.exit(16384L, className, strings[0], crf);
		}
	}

	// Splits an encoded string into characters; a one-character string gets an extra mask.
	private static char[] toChars(String string)
	{
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	// Unmasks every character with a five-value cycling key.
	private static String decode(char[] chars)
	{
		// An empty array returns at once; for any other array the loop runs at least once. The key
		// repeats every five positions, so index 7 uses 99 and index 10 uses 89 again. The result
		// is interned.
		if (chars.length == 0) return "";
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 89;
				break;
			case 1:
				key = 43;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 29;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Fills strings, debug and className before any method runs. Every trace call is guarded by a
	 * null check on debug, so a null instance turns off all tracing.
	 */
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		// The encoded array and this table both hold 56 entries, matching the highest index used
		// above, 55.
		String[] _a = new String[56];
		for (int index = 0; index < _a.length; index++) {
			_a[index] = decode(toChars(encoded[index]));
		}
		strings = _a;
		// debug and className go through the same two steps as every table entry.
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
	}

}

/*
 * Runs DES encryption and decryption for the JCE, either through a software block core (desCore,
 * wrapped by a mode object held in cipher) or through JCEHdwrUtils with a key identifier built
 * from the key and IV. engineSetMode picks one of five mode types and builds the mode object, and
 * engineSetPadding picks block padding or none. One of the engineInit overloads must then classify
 * the key format, set the direction and IV, and reset the buffering counters. engineUpdate and
 * engineDoFinal share a 16-byte carry-over buffer, settle the processing path through keyPath on
 * first use, and pass whole units on; engineDoFinal adds or strips padding and clears the state
 * for the next message. Key wrap and unwrap reuse engineDoFinal, and exception messages and trace
 * names come from a string table built once by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * All per-message state lives in instance fields: engineInit resets the key path, direction,
 * buffer count and padding counter, and engineDoFinal clears the counters again when a message
 * ends, so one message runs from an init or a final up to the next final.
 */
public class DESCipher
	extends CipherSpi
	implements DESConstants
{
	/**
	 * Carries input that did not make a whole unit from one call to the next. The constructors
	 * give it 16 bytes, which covers the most engineUpdate leaves behind: 8 held-back bytes when
	 * decrypting with padding plus up to 7 of a partial unit. Example: 23 bytes pending while
	 * decrypting gives i = 15 and j = 8, so 15 bytes stay buffered.
	 */
	private byte[] buffer = null;
	
	/**
	 * Processing unit in bytes: 8 from the constructors, or the numeric mode suffix divided by 8
	 * for modes 2 and 3 (a suffix of 16 gives 2). engineUpdate and processData only hand whole
	 * multiples of it to the cipher, while engineGetBlockSize reports 8 regardless.
	 */
	private int blockSize = 0;

	/**
	 * Number of valid bytes at the front of buffer; engineInit and engineDoFinal set it back to 0.
	 */
	private int bufferedCount = 0;

	/**
	 * Only changed when blockSize is not 8: the bytes still needed to reach the next 8-byte
	 * boundary of the message, with 8 meaning on a boundary. Example with blockSize 1: processing
	 * 3 bytes from 8 leaves 5, and processing 13 bytes from 8 leaves 8 - (13 - 8) % 8 = 3.
	 */
	private int pendingPad = 8;

	/**
	 * Null means no padding; engineGetOutputSize, engineUpdate and engineDoFinal each branch on
	 * that.
	 */
	private Padding padding = null;

	/**
	 * Mode object built by engineSetMode around desCore; for any modeType other than 0 it is cast
	 * to FeedbackCipher to read or reset the IV.
	 */
	private SymmetricCipher cipher = null;

	/**
	 * Holds 0 to 4 as chosen in engineSetMode; engineInit, processData and the key path choice
	 * branch on it.
	 */
	protected int modeType;

	/**
	 * Upper-cased mode string; engineInit tests whether it starts with but does not equal
	 * strings[17], which marks a mode 2 name carrying a numeric suffix.
	 */
	private String modeName;

	/**
	 * Set by engineInit for opmodes 2 and 4, which are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE;
	 * together with padding it makes engineUpdate hold back the last 8 bytes.
	 */
	private boolean decrypting = false;

	/**
	 * These codes are numbered to match the modeType values that engineSetMode assigns.
	 */
	protected static final int MODE_CODE_0 = 0;

	protected static final int MODE_CODE_1 = 1;

	protected static final int MODE_CODE_2 = 2;

	protected static final int MODE_CODE_3 = 3;

	protected static final int MODE_CODE_4 = 4;

	/**
	 * True when the key's format equals strings[18] ignoring case; engineInit accepts such keys
	 * only in modes 0, 1 and 2, skips desCore.initCipher for them, and an undecided key path sends
	 * them to JCEHdwrUtils.
	 */
	private boolean rawFormat = false;

	/**
	 * True when the key's format equals strings[13] ignoring case; only mode 1 accepts such keys,
	 * and desCore.initCipher is skipped for them.
	 */
	private boolean altFormat = false;

	// 0 = not chosen yet, 1 = software cipher, 2 = JCEHdwrUtils
	private int keyPath = 0;

	// minimum input length for the JCEHdwrUtils path, may be overridden by a system property
	private int threshold = 60;

	/**
	 * Built by hdwrUtils.createKeyIdentifier from the key and the mode object's current IV, and
	 * passed to each hdwrUtils encrypt and decrypt call; cleared together with hdwrUtils when the
	 * software path is chosen.
	 */
	private byte[] keyIdentifier = null;

	/**
	 * Rebuilt by each engineInit; engineDoFinal sets its isInitial flag to true when a message
	 * ends.
	 */
	private JCEHdwrUtils hdwrUtils;

	/**
	 * Created by initCore before any mode object exists, because each mode object is handed this
	 * core; initCipher(boolean) sets the core's direction.
	 */
	protected DesCipher desCore;

	/**
	 * Each tracing call tests this for null first, so the cipher runs with tracing off.
	 */
	private static Debug debug;

	/**
	 * Tag passed with every trace call made by this class.
	 */
	private static String className;

	/**
	 * Indexed by fixed positions throughout the class, so moving an entry changes every message or
	 * trace name that reads that index.
	 */
	private static final String[] strings;

	// decodes the string table, then the debug component and the class name
	static {
	// 87 slots cover the highest index written below, 86, which is also the highest index read
	// elsewhere (strings[86] in initCore).
	String[] table = new String[87];
	String[] tableRef = table;
	int index = 0;
	String segment = "";
	// State starts at -1, so the first pass falls to the default case and stores entry 0; case k
	// then stores entry k + 1 and moves to state k + 1, until case 85 stores entry 86.
	int state = -1;
	l1:
	for (;;) {
		// Each pass decodes its segment in two steps, decodeChars then decodeString, before the
		// switch stores the result at index.
		String decoded = decodeString(decodeChars(segment));
		switch (state) {
		case 0: tableRef[index] = decoded; tableRef = table; index = 2; segment = "";
			state = 1; continue;
		case 1: tableRef[index] = decoded; tableRef = table; index = 3; segment = "";
			state = 2; continue;
		case 2: tableRef[index] = decoded; tableRef = table; index = 4; segment = "";
			state = 3; continue;
		case 3: tableRef[index] = decoded; tableRef = table; index = 5; segment = "";
			state = 4; continue;
		case 4: tableRef[index] = decoded; tableRef = table; index = 6; segment = "";
			state = 5; continue;
		case 5: tableRef[index] = decoded; tableRef = table; index = 7; segment = "";
			state = 6; continue;
		case 6: tableRef[index] = decoded; tableRef = table; index = 8; segment = "";
			state = 7; continue;
		case 7: tableRef[index] = decoded; tableRef = table; index = 9; segment = "";
			state = 8; continue;
		case 8: tableRef[index] = decoded; tableRef = table; index = 10; segment = "";
			state = 9; continue;
		case 9: tableRef[index] = decoded; tableRef = table; index = 11; segment = "";
			state = 10; continue;
		case 10: tableRef[index] = decoded; tableRef = table; index = 12; segment = "";
			state = 11; continue;
		case 11: tableRef[index] = decoded; tableRef = table; index = 13; segment = "";
			state = 12; continue;
		case 12: tableRef[index] = decoded; tableRef = table; index = 14; segment = "";
			state = 13; continue;
		case 13: tableRef[index] = decoded; tableRef = table; index = 15; segment = "";
			state = 14; continue;
		case 14: tableRef[index] = decoded; tableRef = table; index = 16; segment = "";
			state = 15; continue;
		case 15: tableRef[index] = decoded; tableRef = table; index = 17; segment = "";
			state = 16; continue;
		case 16: tableRef[index] = decoded; tableRef = table; index = 18; segment = "";
			state = 17; continue;
		case 17: tableRef[index] = decoded; tableRef = table; index = 19; segment = "";
			state = 18; continue;
		case 18: tableRef[index] = decoded; tableRef = table; index = 20; segment = "";
			state = 19; continue;
		case 19: tableRef[index] = decoded; tableRef = table; index = 21; segment = "";
			state = 20; continue;
		case 20: tableRef[index] = decoded; tableRef = table; index = 22; segment = "";
			state = 21; continue;
		case 21: tableRef[index] = decoded; tableRef = table; index = 23; segment = "";
			state = 22; continue;
		case 22: tableRef[index] = decoded; tableRef = table; index = 24; segment = "";
			state = 23; continue;
		case 23: tableRef[index] = decoded; tableRef = table; index = 25; segment = "";
			state = 24; continue;
		case 24: tableRef[index] = decoded; tableRef = table; index = 26; segment = "";
			state = 25; continue;
		case 25: tableRef[index] = decoded; tableRef = table; index = 27; segment = "";
			state = 26; continue;
		case 26: tableRef[index] = decoded; tableRef = table; index = 28; segment = "";
			state = 27; continue;
		case 27: tableRef[index] = decoded; tableRef = table; index = 29; segment = "";
			state = 28; continue;
		case 28: tableRef[index] = decoded; tableRef = table; index = 30; segment = "";
			state = 29; continue;
		case 29: tableRef[index] = decoded; tableRef = table; index = 31; segment = "";
			state = 30; continue;
		case 30: tableRef[index] = decoded; tableRef = table; index = 32; segment = "";
			state = 31; continue;
		case 31: tableRef[index] = decoded; tableRef = table; index = 33; segment = "";
			state = 32; continue;
		case 32: tableRef[index] = decoded; tableRef = table; index = 34; segment = "";
			state = 33; continue;
		case 33: tableRef[index] = decoded; tableRef = table; index = 35; segment = "";
			state = 34; continue;
		case 34: tableRef[index] = decoded; tableRef = table; index = 36; segment = "";
			state = 35; continue;
		case 35: tableRef[index] = decoded; tableRef = table; index = 37; segment = "";
			state = 36; continue;
		case 36: tableRef[index] = decoded; tableRef = table; index = 38; segment = "";
			state = 37; continue;
		case 37: tableRef[index] = decoded; tableRef = table; index = 39; segment = "";
			state = 38; continue;
		case 38: tableRef[index] = decoded; tableRef = table; index = 40; segment = "";
			state = 39; continue;
		case 39: tableRef[index] = decoded; tableRef = table; index = 41; segment = "";
			state = 40; continue;
		case 40: tableRef[index] = decoded; tableRef = table; index = 42; segment = "";
			state = 41; continue;
		case 41: tableRef[index] = decoded; tableRef = table; index = 43; segment = "";
			state = 42; continue;
		case 42: tableRef[index] = decoded; tableRef = table; index = 44; segment = "";
			state = 43; continue;
		case 43: tableRef[index] = decoded; tableRef = table; index = 45; segment = "";
			state = 44; continue;
		case 44: tableRef[index] = decoded; tableRef = table; index = 46; segment = "";
			state = 45; continue;
		case 45: tableRef[index] = decoded; tableRef = table; index = 47; segment = "";
			state = 46; continue;
		case 46: tableRef[index] = decoded; tableRef = table; index = 48; segment = "";
			state = 47; continue;
		case 47: tableRef[index] = decoded; tableRef = table; index = 49; segment = "";
			state = 48; continue;
		case 48: tableRef[index] = decoded; tableRef = table; index = 50; segment = "";
			state = 49; continue;
		case 49: tableRef[index] = decoded; tableRef = table; index = 51; segment = "";
			state = 50; continue;
		case 50: tableRef[index] = decoded; tableRef = table; index = 52; segment = "";
			state = 51; continue;
		case 51: tableRef[index] = decoded; tableRef = table; index = 53; segment = "";
			state = 52; continue;
		case 52: tableRef[index] = decoded; tableRef = table; index = 54; segment = "";
			state = 53; continue;
		case 53: tableRef[index] = decoded; tableRef = table; index = 55; segment = "";
			state = 54; continue;
		case 54: tableRef[index] = decoded; tableRef = table; index = 56; segment = "";
			state = 55; continue;
		case 55: tableRef[index] = decoded; tableRef = table; index = 57; segment = "";
			state = 56; continue;
		case 56: tableRef[index] = decoded; tableRef = table; index = 58; segment = "";
			state = 57; continue;
		case 57: tableRef[index] = decoded; tableRef = table; index = 59; segment = "";
			state = 58; continue;
		case 58: tableRef[index] = decoded; tableRef = table; index = 60; segment = "";
			state = 59; continue;
		case 59: tableRef[index] = decoded; tableRef = table; index = 61; segment = "";
			state = 60; continue;
		case 60: tableRef[index] = decoded; tableRef = table; index = 62; segment = "";
			state = 61; continue;
		case 61: tableRef[index] = decoded; tableRef = table; index = 63; segment = "";
			state = 62; continue;
		case 62: tableRef[index] = decoded; tableRef = table; index = 64; segment = "";
			state = 63; continue;
		case 63: tableRef[index] = decoded; tableRef = table; index = 65; segment = "";
			state = 64; continue;
		case 64: tableRef[index] = decoded; tableRef = table; index = 66; segment = "";
			state = 65; continue;
		case 65: tableRef[index] = decoded; tableRef = table; index = 67; segment = "";
			state = 66; continue;
		case 66: tableRef[index] = decoded; tableRef = table; index = 68; segment = "";
			state = 67; continue;
		case 67: tableRef[index] = decoded; tableRef = table; index = 69; segment = "";
			state = 68; continue;
		case 68: tableRef[index] = decoded; tableRef = table; index = 70; segment = "";
			state = 69; continue;
		case 69: tableRef[index] = decoded; tableRef = table; index = 71; segment = "";
			state = 70; continue;
		case 70: tableRef[index] = decoded; tableRef = table; index = 72; segment = "";
			state = 71; continue;
		case 71: tableRef[index] = decoded; tableRef = table; index = 73; segment = "";
			state = 72; continue;
		case 72: tableRef[index] = decoded; tableRef = table; index = 74; segment = "";
			state = 73; continue;
		case 73: tableRef[index] = decoded; tableRef = table; index = 75; segment = "";
			state = 74; continue;
		case 74: tableRef[index] = decoded; tableRef = table; index = 76; segment = "";
			state = 75; continue;
		case 75: tableRef[index] = decoded; tableRef = table; index = 77; segment = "";
			state = 76; continue;
		case 76: tableRef[index] = decoded; tableRef = table; index = 78; segment = "";
			state = 77; continue;
		case 77: tableRef[index] = decoded; tableRef = table; index = 79; segment = "";
			state = 78; continue;
		case 78: tableRef[index] = decoded; tableRef = table; index = 80; segment = "";
			state = 79; continue;
		case 79: tableRef[index] = decoded; tableRef = table; index = 81; segment = "";
			state = 80; continue;
		case 80: tableRef[index] = decoded; tableRef = table; index = 82; segment = "";
			state = 81; continue;
		case 81: tableRef[index] = decoded; tableRef = table; index = 83; segment = "";
			state = 82; continue;
		case 82: tableRef[index] = decoded; tableRef = table; index = 84; segment = "";
			state = 83; continue;
		case 83: tableRef[index] = decoded; tableRef = table; index = 85; segment = "";
			state = 84; continue;
		case 84: tableRef[index] = decoded; tableRef = table; index = 86; segment = "";
			state = 85; continue;
		case 85:
		{
			// The last entry completes the table, which is published to strings before the debug
			// component and class name are resolved, since both of those follow it.
			tableRef[index] = decoded;
			strings = table;
			String nameSegment = "";
			// The first pass of this inner loop (state -1) creates debug from its decoded name;
			// the second stores className and leaves both loops.
			int nameState = -1;
			for (;;) {
				String decodedName = decodeString(decodeChars(nameSegment));
				switch (nameState) {
				case 0:
					className = decodedName;
					// Labelled break ends the outer loop too, which finishes the initializer.
					break l1;
				default:
					debug = Debug.getInstance(decodedName);
					nameSegment = "";
					nameState = 0;
					continue;
				}
			}
		}
		// Only the very first pass reaches this case: it stores entry 0 and starts the chain at
		// index 1.
		default: tableRef[index] = decoded; tableRef = table; index = 1; segment = "";
			state = 0; continue;
		}
	}
}
	


	/**
	 * Builds a cipher in mode 0 with block padding. A NoSuchAlgorithmException from engineSetMode
	 * is only logged here, whereas the two-argument constructor lets it propagate.
	 */
	public DESCipher()
	{
		if (debug != null)
			debug.entry(16384L, className, strings[4]);
		// The provider has to be initialised and has to accept this class before any field is set;
		// otherwise SecurityException is thrown, after the failure is traced.
		IBMJCECCA.ensureInitialized();
		if (!IBMJCECCA.isVerified(getClass()))
		{
			SecurityException localSecurityException1 = new SecurityException(
					strings[3]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[4], strings[3]);
				debug.exception(16384L, className, strings[4],
						localSecurityException1);
				debug.exit(16384L, className, strings[4]);
			}
			throw localSecurityException1;
		}
		try
		{
			// initCore must run before engineSetMode, because each mode object is given desCore;
			// the other order would wrap a null core.
			initCore();
			// blockSize is set to 8 before the mode is chosen, because only a suffixed mode 2 or 3
			// name overwrites it.
			this.blockSize = 8;
			// 16 bytes cover the largest carry-over engineUpdate can leave, as worked out at the
			// buffer field.
			this.buffer = new byte[16];
			engineSetMode(strings[62]);
			this.padding = new BlockPadding();
		}
		catch (NoSuchAlgorithmException localNoSuchAlgorithmException2)
		{
			if (debug != null)
				debug.exception(16384L, className, strings[4],
						localNoSuchAlgorithmException2);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[4]);
	}

	/**
	 * Same set-up with caller-chosen mode and padding names; an unknown name propagates as
	 * NoSuchAlgorithmException or NoSuchPaddingException.
	 */
	public DESCipher(String paramString1, String paramString2)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (debug != null)
			debug.entry(16384L, className, strings[4], paramString1, paramString2);
		IBMJCECCA.ensureInitialized();
		if (!IBMJCECCA.isVerified(getClass()))
		{
			SecurityException localSecurityException2 = new SecurityException(
					strings[3]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[4], strings[3]);
				debug.exception(16384L, className, strings[4],
						localSecurityException2);
				debug.exit(16384L, className, strings[4]);
			}
			throw localSecurityException2;
		}
		initCore();
		this.blockSize = 8;
		this.buffer = new byte[16];
		engineSetMode(paramString1);
		engineSetPadding(paramString2);
		if (debug != null)
			debug.exit(16384L, className, strings[4]);
	}

	/**
	 * Protected so a subclass can supply another core; each constructor calls it once, before any
	 * mode object is built.
	 */
	protected void initCore()
	{
		if (debug != null)
			debug.entry(16384L, className, strings[86]);
		this.desCore = new DesCipher();
		if (debug != null)
			debug.exit(16384L, className, strings[86]);
	}

	/**
	 * Maps the upper-cased name to a modeType and a fresh mode object around desCore: exact
	 * strings[62] gives 0, exact strings[70] gives 1, prefix strings[17] gives 2, prefix
	 * strings[60] gives 3, exact strings[66] gives 4, and anything else throws
	 * NoSuchAlgorithmException.
	 */
	@Override
	protected void engineSetMode(String paramString)
			throws NoSuchAlgorithmException
	{
		if (debug != null)
			debug.entry(16384L, className, strings[68], paramString);
		// A null name is rejected before toUpperCase could fail on it.
		if (paramString == null)
		{
			NoSuchAlgorithmException localNoSuchAlgorithmException1 = new NoSuchAlgorithmException(
					strings[64]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[68], strings[64]);
				debug.exception(16384L, className, strings[68],
						localNoSuchAlgorithmException1);
				debug.exit(16384L, className, strings[68]);
			}
			throw localNoSuchAlgorithmException1;
		}
		// Matching on the upper-cased copy makes the mode names case-insensitive.
		this.modeName = paramString.toUpperCase();
		if (this.modeName.equals(strings[62]))
		{
			this.modeType = 0;
			BlockCipherWrapper localBlockCipherWrapper = new BlockCipherWrapper();
			localBlockCipherWrapper.setDelegate(this.desCore);
			this.cipher = localBlockCipherWrapper;
			if (debug != null)
				debug.exit(16384L, className, strings[59]);
		}
		else if (this.modeName.equals(strings[70]))
		{
			this.modeType = 1;
			CipherBlockChaining localCipherBlockChaining = new CipherBlockChaining();
			localCipherBlockChaining.setCipher(this.desCore);
			this.cipher = localCipherBlockChaining;
			if (debug != null)
				debug.exit(16384L, className, strings[56]);
		}
		else if (this.modeName.startsWith(strings[17]))
		{
			this.modeType = 2;
			CfbCipher localCfbCipher;
			// A name longer than three characters carries a bit-width suffix, read from the
			// characters after the third. A suffix of 16 gives blockSize 16 >> 3 = 2; 12 fails the
			// multiple-of-8 test; 72 gives 9, above the 8-byte limit, and is rejected.
			if (paramString.length() > 3)
			{
				Integer localInteger = null;
				try
				{
					localInteger = Integer.valueOf(paramString
							.substring(3));
				}
				catch (NumberFormatException localNumberFormatException)
				{
					// A suffix that is not a decimal integer is reported as
					// NoSuchAlgorithmException rather than NumberFormatException.
					NoSuchAlgorithmException localNoSuchAlgorithmException2 = new NoSuchAlgorithmException(
							strings[63] + paramString + strings[58]);
					if (debug != null)
					{
						debug.text(16384L, className, strings[68], strings[63]
								+ paramString + strings[58]);
						debug.exception(16384L, className, strings[68],
								localNoSuchAlgorithmException2);
						debug.exit(16384L, className, strings[68]);
					}
					throw localNoSuchAlgorithmException2;
				}
				// blockSize is assigned inside the test itself, so a suffix that passes leaves
				// blockSize ready for the CfbCipher constructor below.
				if ((localInteger == null)
						|| (localInteger.intValue() % 8 != 0)
						|| ((this.blockSize = (localInteger.intValue() >> 3)) > 8))
				{
					NoSuchAlgorithmException localNoSuchAlgorithmException3 = new NoSuchAlgorithmException(
							strings[69] + paramString);
					if (debug != null)
					{
						debug.text(16384L, className, strings[68], strings[69]
								+ paramString);
						debug.exception(16384L, className, strings[68],
								localNoSuchAlgorithmException3);
						debug.exit(16384L, className, strings[68]);
					}
					throw localNoSuchAlgorithmException3;
				}
				localCfbCipher = new CfbCipher(this.blockSize);
				this.keyPath = 1;
			}
			else
			{
				// Without a suffix the no-argument constructor is used and blockSize keeps its
				// current value.
				localCfbCipher = new CfbCipher();
			}
			localCfbCipher.setCipher(this.desCore);
			this.cipher = localCfbCipher;
			if (debug != null)
				debug.exit(16384L, className, strings[65]);
		}
		else if (this.modeName.startsWith(strings[60]))
		{
			// Mode 3 applies the same suffix rules as mode 2 but does not touch keyPath.
			this.modeType = 3;
			CipherFeedback localCipherFeedback;
			if (paramString.length() > 3)
			{
				Integer localInteger = null;
				try
				{
					localInteger = Integer.valueOf(paramString
							.substring(3));
				}
				catch (NumberFormatException localNumberFormatException)
				{
					NoSuchAlgorithmException localNoSuchAlgorithmException4 = new NoSuchAlgorithmException(
							strings[63] + paramString + strings[58]);
					if (debug != null)
					{
						debug.text(16384L, className, strings[68], strings[63]
								+ paramString + strings[58]);
						debug.exception(16384L, className, strings[68],
								localNoSuchAlgorithmException4);
						debug.exit(16384L, className, strings[68]);
					}
					throw localNoSuchAlgorithmException4;
				}
				if ((localInteger == null)
						|| (localInteger.intValue() % 8 != 0)
						|| ((this.blockSize = (localInteger.intValue() >> 3)) > 8))
				{
					NoSuchAlgorithmException localNoSuchAlgorithmException5 = new NoSuchAlgorithmException(
							strings[69] + paramString);
					if (debug != null)
					{
						debug.text(16384L, className, strings[68], strings[69]
								+ paramString);
						debug.exception(16384L, className, strings[68],
								localNoSuchAlgorithmException5);
						debug.exit(16384L, className, strings[68]);
					}
					throw localNoSuchAlgorithmException5;
				}
				localCipherFeedback = new CipherFeedback(this.blockSize);
			}
			else
			{
				localCipherFeedback = new CipherFeedback();
			}
			localCipherFeedback.setCipher(this.desCore);
			this.cipher = localCipherFeedback;
			if (debug != null)
				debug.exit(16384L, className, strings[71]);
		}
		else if (this.modeName.equals(strings[66]))
		{
			// Mode 4 takes no suffix; its mode object is built the same way around desCore.
			this.modeType = 4;
			DirectCipher localDirectCipher = new DirectCipher();
			localDirectCipher.setCipher(this.desCore);
			this.cipher = localDirectCipher;
			if (debug != null)
				debug.exit(16384L, className, strings[61]);
		}
		else
		{
			NoSuchAlgorithmException localNoSuchAlgorithmException6 = new NoSuchAlgorithmException(
					strings[57] + paramString + strings[67]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[68], strings[57]
						+ paramString + strings[67]);
				debug.exception(16384L, className, strings[68],
						localNoSuchAlgorithmException6);
				debug.exit(16384L, className, strings[68]);
			}
			throw localNoSuchAlgorithmException6;
		}
	}

	/**
	 * Accepts, ignoring case, strings[42] for BlockPadding or strings[48] for no padding, stored
	 * as a null padding field; a null name or any other name throws NoSuchPaddingException.
	 * Buffered data and counters are left as they are.
	 */
	@Override
	protected void engineSetPadding(String paramString)
			throws NoSuchPaddingException
	{
		if (debug != null)
			debug.entry(16384L, className, strings[44], paramString);
		if (paramString == null)
		{
			NoSuchPaddingException localNoSuchPaddingException1 = new NoSuchPaddingException(
					strings[47]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[44], strings[47]);
				debug.exception(16384L, className, strings[44],
						localNoSuchPaddingException1);
				debug.exit(16384L, className, strings[44]);
			}
			throw localNoSuchPaddingException1;
		}
		if (paramString.equalsIgnoreCase(strings[42]))
		{
			this.padding = new BlockPadding();
			if (debug != null)
				debug.exit(16384L, className, strings[45]);
		}
		else if (paramString.equalsIgnoreCase(strings[48]))
		{
			this.padding = null;
		}
		else
		{
			NoSuchPaddingException localNoSuchPaddingException2 = new NoSuchPaddingException(
					strings[43] + paramString + strings[46]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[44], strings[43]
						+ paramString + strings[46]);
				debug.exception(16384L, className, strings[44],
						localNoSuchPaddingException2);
				debug.exit(16384L, className, strings[44]);
			}
			throw localNoSuchPaddingException2;
		}
		if (debug != null)
			debug.exit(16384L, className, strings[41], this.padding);
	}

	/**
	 * Reports the 8-byte DES block even when a mode suffix made blockSize smaller.
	 */
	@Override
	protected int engineGetBlockSize()
	{
		if (debug != null)
		{
			debug.entry(16384L, className, strings[5]);
			debug.exit(16384L, className, strings[5], new Integer(8));
		}
		return 8;
	}

	/**
	 * Predicts the output for paramInt more bytes on top of bufferedCount. Without padding, or
	 * when decrypting, it returns the plain sum; with 8-byte units it adds padding.padLength(sum);
	 * with narrower units it rounds the sum up using pendingPad.
	 */
	@Override
	protected int engineGetOutputSize(int paramInt)
	{
		int i = this.bufferedCount + paramInt;
		if (debug != null)
			debug.entry(16384L, className, strings[39], new Integer(paramInt));
		if (this.padding == null)
		{
			if (debug != null)
				debug.exit(16384L, className, strings[35], i);
			return i;
		}
		// When decrypting with padding the sum is an upper bound, because unpadding can only
		// shrink the result.
		if (this.decrypting)
		{
			if (debug != null)
				debug.exit(16384L, className, strings[37], i);
			return i;
		}
		// Narrow-unit rounding, with blockSize 1 and pendingPad 8: a sum of 5 gives 8, 13 gives 13
		// + 8 - 5 = 16, and 8 gives 8 + 8 - 0 = 16, a full extra block.
		if (this.blockSize != 8)
		{
			if (i < this.pendingPad)
			{
				if (debug != null)
					debug.exit(16384L, className, strings[40], this.pendingPad);
				return this.pendingPad;
			}
			if (debug != null)
				debug.exit(16384L, className, strings[36],
						i + 8 - (i - this.pendingPad) % 8);
			return i + 8 - (i - this.pendingPad) % 8;
		}
		if (debug != null)
			debug.exit(16384L, className, strings[38],
					i + this.padding.padLength(i));
		return i + this.padding.padLength(i);
	}

	/**
	 * Mode 0 has no IV, so it gives null; other modes read the IV from the mode object, which
	 * relies on that object being a FeedbackCipher.
	 */
	@Override
	protected byte[] engineGetIV()
	{
		if (debug != null)
			debug.entry(16384L, className, strings[0]);
		if (this.modeType == 0)
		{
			if (debug != null)
				debug.exit(16384L, className, strings[1], null);
			return null;
		}
		if (debug != null)
			debug.exit(16384L, className, strings[2], ((FeedbackCipher) this.cipher)
					.getIV());
		return ((FeedbackCipher) this.cipher).getIV();
	}

	/**
	 * Wraps the current IV in AlgorithmParameters for algorithm strings[30]; mode 0 or a null IV
	 * gives null. A failed lookup or init becomes a RuntimeException, since this SPI method
	 * declares no checked exceptions.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		Object localObject1 = null;
		if (debug != null)
			debug.entry(16384L, className, strings[51]);
		if (this.modeType == 0)
		{
			if (debug != null)
				debug.exit(16384L, className, strings[51], null);
			return null;
		}
		byte[] arrayOfByte = engineGetIV();
		if (arrayOfByte == null)
			return null;
		IvParameterSpec localIvParameterSpec = new IvParameterSpec(
				arrayOfByte);
		String str = null;
		// Provider strings[52] is used when it is installed; otherwise the lookup falls back to
		// strings[49].
		if (Security.getProvider(strings[52]) == null)
			str = strings[49];
		else
			str = strings[52];
		AlgorithmParameters localAlgorithmParameters = null;
		try
		{
			localAlgorithmParameters = AlgorithmParameters.getInstance(
					strings[30], str);
		}
		catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
		{
			RuntimeException localRuntimeException1 = new RuntimeException(
					str + strings[53]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[51], str
						+ strings[53]);
				debug.exception(16384L, className, strings[51],
						localNoSuchAlgorithmException);
				debug.exception(16384L, className, strings[51],
						localRuntimeException1);
				debug.exit(16384L, className, strings[51]);
			}
			throw localRuntimeException1;
		}
		catch (NoSuchProviderException localNoSuchProviderException)
		{
			RuntimeException localRuntimeException2 = new RuntimeException(
					str + strings[53]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[51], str
						+ strings[53]);
				debug.exception(16384L, className, strings[51],
						localNoSuchProviderException);
				debug.exception(16384L, className, strings[51],
						localRuntimeException2);
				debug.exit(16384L, className, strings[51]);
			}
			throw localRuntimeException2;
		}
		try
		{
			localAlgorithmParameters.init(localIvParameterSpec);
		}
		catch (InvalidParameterSpecException localInvalidParameterSpecException)
		{
			RuntimeException localRuntimeException3 = new RuntimeException(
					strings[50]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[51], strings[50]);
				debug.exception(16384L, className, strings[51],
						localInvalidParameterSpecException);
				debug.exception(16384L, className, strings[51],
						localRuntimeException3);
				debug.exit(16384L, className, strings[51]);
			}
			throw localRuntimeException3;
		}
		if (debug != null)
			debug.exit(16384L, className, strings[51], localAlgorithmParameters);
		return localAlgorithmParameters;
	}

	/**
	 * Initialises without explicit parameters: validates the key format against the mode, sets the
	 * direction, resets the message counters, then sets the key (with a random IV when a feedback
	 * mode has a random source) and prepares the hardware key identifier.
	 */
	@Override
	protected void engineInit(int paramInt, Key paramKey,
			SecureRandom paramSecureRandom)
			throws InvalidKeyException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { new Integer(paramInt), paramKey,
					paramSecureRandom };
			debug.entry(16384L, className, strings[12], arrayOfObject);
		}
		// A null key is rejected before getFormat is called on it.
		if (paramKey == null)
		{
			InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(
					strings[7]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[7]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException1);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException1;
		}
		// keyPath goes back to 0 so the path is chosen afresh, either below or on the first update
		// or final.
		this.keyPath = 0;
		// The key is sorted into raw (strings[18]), alt (strings[13]) or neither, ignoring case;
		// the flags decide which modes accept the key and whether desCore is initialised.
		if (paramKey.getFormat().equalsIgnoreCase(strings[18]))
		{
			this.altFormat = false;
			this.rawFormat = true;
		}
		else if (paramKey.getFormat().equalsIgnoreCase(
				strings[13]))
		{
			this.altFormat = true;
			this.rawFormat = false;
		}
		else
		{
			this.altFormat = false;
			this.rawFormat = false;
		}
		// A mode 2 name carrying a suffix (prefix strings[17] but not equal to it) rejects
		// raw-format keys.
		if ((this.modeName.startsWith(strings[17]))
				&& (!this.modeName.equals(strings[17]))
				&& (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(
					strings[9] + this.modeName
							+ strings[20] + strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[9]
						+ this.modeName + strings[20]
						+ strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException2);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException2;
		}
		// Raw-format keys are allowed only in modes 0, 1 and 2, and alt-format keys only in mode
		// 1.
		if ((this.modeType != 1) && (this.modeType != 0)
				&& (this.modeType != 2) && (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(
					strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException3);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException3;
		}
		if ((this.modeType != 1) && (this.altFormat))
		{
			InvalidKeyException localInvalidKeyException4 = new InvalidKeyException(
					strings[11]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[11]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException4);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException4;
		}
		// Opmodes 2 and 4 decrypt. This overload has no way to receive an IV, so decryption is
		// allowed only in mode 0.
		if ((paramInt == 2) || (paramInt == 4))
		{
			if (this.modeType != 0)
			{
				InvalidKeyException localInvalidKeyException5 = new InvalidKeyException(
						strings[21]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[12], strings[21]);
					debug.exception(16384L, className, strings[12],
							localInvalidKeyException5);
					debug.exit(16384L, className, strings[12]);
				}
				throw localInvalidKeyException5;
			}
			this.decrypting = true;
		}
		else
		{
			this.decrypting = false;
		}
		// A new message starts with an empty carry-over buffer and pendingPad on a boundary.
		this.bufferedCount = 0;
		this.pendingPad = 8;
		// A feedback mode with a random source gets a fresh random 8-byte IV. Since decryption in
		// these modes was rejected above, initCipher(!decrypting) receives true here.
		if ((this.modeType != 0) && (paramSecureRandom != null))
		{
			byte[] arrayOfByte = new byte[8];
			paramSecureRandom.nextBytes(arrayOfByte);
			IvParameterSpec localIvParameterSpec = new IvParameterSpec(
					arrayOfByte);
			try
			{
				this.cipher.init(paramKey, localIvParameterSpec);
				if ((!this.rawFormat) && (!this.altFormat))
					this.desCore.initCipher(!this.decrypting);
			}
			catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
			{
				// An IV the mode object refuses is reported as InvalidKeyException, the only
				// checked type this overload may throw.
				InvalidKeyException localInvalidKeyException6 = new InvalidKeyException(
						localInvalidAlgorithmParameterException);
				if (debug != null)
					debug.exception(16384L, className, strings[12],
							localInvalidKeyException6);
				throw localInvalidKeyException6;
			}
			// The system property strings[16], when set, replaces threshold (new Integer throws
			// NumberFormatException for non-numeric text). Zero or more builds hdwrUtils and the
			// key identifier now; -1 with a key format of strings[33] forces the software path
			// (keyPath 1); other negative values leave the choice to engineUpdate.
			if (this.modeType == 1)
			{
				String str2 = System.getProperty(strings[16]);
				if (str2 != null)
					this.threshold = new Integer(str2)
							.intValue();
				if (this.threshold >= 0)
				{
					this.keyIdentifier = null;
					this.hdwrUtils = null;
					this.hdwrUtils = new JCEHdwrUtils();
					this.keyIdentifier = this.hdwrUtils
							.createKeyIdentifier(
									paramKey, this.cipher
											.getIV());
				}
				else if ((this.threshold == -1)
						&& (paramKey.getFormat()
								.equalsIgnoreCase(strings[33])))
					this.keyPath = 1;
			}
			// An undecided mode 2 key path is settled here: raw keys go straight to JCEHdwrUtils
			// (keyPath 2), and other keys follow the threshold rule.
			if ((this.modeType == 2) && (this.keyPath == 0))
			{
				if (this.rawFormat)
				{
					this.keyPath = 2;
				}
				else
				{
					String str3 = System.getProperty(strings[16]);
					if (str3 != null)
						this.threshold = new Integer(str3)
								.intValue();
					if (this.threshold >= 0)
					{
						this.keyIdentifier = null;
						this.hdwrUtils = null;
						this.hdwrUtils = new JCEHdwrUtils();
						this.keyIdentifier = this.hdwrUtils
								.createKeyIdentifier(
										paramKey, this.cipher
												.getIV());
					}
					else if ((this.threshold == -1)
							&& (paramKey.getFormat()
									.equalsIgnoreCase(strings[33])))
						this.keyPath = 1;
				}
			}
			// Whichever branch ran above, a fresh JCEHdwrUtils and key identifier are built from
			// the key and the IV just set before returning.
			this.keyIdentifier = null;
			this.hdwrUtils = null;
			this.hdwrUtils = new JCEHdwrUtils();
			this.keyIdentifier = this.hdwrUtils.createKeyIdentifier(paramKey, this.cipher
					.getIV());
			if (debug != null)
				debug.exit(16384L, className, strings[19]);
			return;
		}
		// Mode 0, or a feedback mode with no random source: only the key is set, and any IV stays
		// as the mode object has it.
		this.cipher.setKey(paramKey);
		if ((!this.rawFormat) && (!this.altFormat))
			this.desCore.initCipher(!this.decrypting);
		// Modes 0 and 1 apply the threshold rule described for the random-IV branch.
		if ((this.modeType == 1) || (this.modeType == 0))
		{
			String str1 = System.getProperty(strings[16]);
			if (str1 != null)
				this.threshold = new Integer(str1)
						.intValue();
			if (this.threshold >= 0)
			{
				this.keyIdentifier = null;
				this.hdwrUtils = null;
				this.hdwrUtils = new JCEHdwrUtils();
				this.keyIdentifier = this.hdwrUtils
						.createKeyIdentifier(
								paramKey, this.cipher
										.getIV());
			}
			else if ((this.threshold == -1)
					&& (paramKey.getFormat()
							.equalsIgnoreCase(strings[33])))
				this.keyPath = 1;
		}
		// Same mode 2 settlement as in the random-IV branch: raw keys take keyPath 2, others
		// follow the threshold.
		if ((this.modeType == 2) && (this.keyPath == 0))
		{
			if (this.rawFormat)
			{
				this.keyPath = 2;
			}
			else
			{
				String str4 = System.getProperty(strings[16]);
				if (str4 != null)
					this.threshold = new Integer(str4)
							.intValue();
				if (this.threshold >= 0)
				{
					this.keyIdentifier = null;
					this.hdwrUtils = null;
					this.hdwrUtils = new JCEHdwrUtils();
					this.keyIdentifier = this.hdwrUtils
							.createKeyIdentifier(
									paramKey, this.cipher
											.getIV());
				}
				else if ((this.threshold == -1)
						&& (paramKey.getFormat()
								.equalsIgnoreCase(strings[33])))
					this.keyPath = 1;
			}
		}
		if (debug != null)
			debug.exit(16384L, className, strings[8]);
	}

	/**
	 * Initialises with an optional IvParameterSpec. Mode 0 ignores the spec and random source;
	 * feedback modes take the spec's IV, or a random IV when encrypting with a random source, or
	 * just the key when neither is given.
	 */
	@Override
	protected void engineInit(int paramInt, Key paramKey,
			AlgorithmParameterSpec paramAlgorithmParameterSpec,
			SecureRandom paramSecureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { new Integer(paramInt), paramKey,
					paramAlgorithmParameterSpec, paramSecureRandom };
			debug.entry(16384L, className, strings[12], arrayOfObject);
		}
		if (paramKey == null)
		{
			InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(
					strings[7]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[7]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException1);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException1;
		}
		this.keyPath = 0;
		if (paramKey.getFormat().equalsIgnoreCase(strings[18]))
		{
			this.rawFormat = true;
			this.altFormat = false;
		}
		else if (paramKey.getFormat().equalsIgnoreCase(
				strings[13]))
		{
			this.rawFormat = false;
			this.altFormat = true;
		}
		else
		{
			this.rawFormat = false;
			this.altFormat = false;
		}
		if ((this.modeName.startsWith(strings[17]))
				&& (!this.modeName.equals(strings[17]))
				&& (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(
					strings[9] + this.modeName
							+ strings[20] + strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[9]
						+ this.modeName + strings[20]
						+ strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException2);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException2;
		}
		if ((this.modeType != 1) && (this.modeType != 0)
				&& (this.modeType != 2) && (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(
					strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException3);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException3;
		}
		if ((this.modeType != 1) && (this.altFormat))
		{
			InvalidKeyException localInvalidKeyException4 = new InvalidKeyException(
					strings[11]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[11]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException4);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException4;
		}
		if ((paramInt == 2) || (paramInt == 4))
		{
			// Decrypting in a feedback mode needs the IV from a spec; mode 0 can decrypt without
			// one.
			if ((this.modeType != 0)
					&& (paramAlgorithmParameterSpec == null))
			{
				InvalidAlgorithmParameterException localInvalidAlgorithmParameterException1 = new InvalidAlgorithmParameterException(
						strings[21]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[12], strings[21]);
					debug
							.exception(16384L, className, strings[12],
									localInvalidAlgorithmParameterException1);
					debug.exit(16384L, className, strings[12]);
				}
				throw localInvalidAlgorithmParameterException1;
			}
			this.decrypting = true;
		}
		else
		{
			this.decrypting = false;
		}
		this.bufferedCount = 0;
		this.pendingPad = 8;
		// In mode 0, threshold -1 forces the software path whatever the key format, unlike the
		// key-only overload, which also requires format strings[33].
		if (this.modeType == 0)
		{
			this.cipher.setKey(paramKey);
			if ((!this.rawFormat) && (!this.altFormat))
				this.desCore.initCipher(!this.decrypting);
			String str1 = System.getProperty(strings[16]);
			if (str1 != null)
				this.threshold = new Integer(str1)
						.intValue();
			if (this.threshold >= 0)
			{
				this.keyIdentifier = null;
				this.hdwrUtils = null;
				this.hdwrUtils = new JCEHdwrUtils();
				this.keyIdentifier = this.hdwrUtils
						.createKeyIdentifier(
								paramKey, this.cipher
										.getIV());
			}
			else if (this.threshold == -1)
			{
				this.keyPath = 1;
			}
			if (debug != null)
				debug.exit(16384L, className, strings[8]);
			return;
		}
		// A spec of any other type is rejected before the mode object sees it.
		if (paramAlgorithmParameterSpec != null)
		{
			if (!(paramAlgorithmParameterSpec instanceof IvParameterSpec))
			{
				InvalidAlgorithmParameterException localInvalidAlgorithmParameterException2 = new InvalidAlgorithmParameterException(
						strings[14]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[12], strings[14]);
					debug
							.exception(16384L, className, strings[12],
									localInvalidAlgorithmParameterException2);
					debug.exit(16384L, className, strings[12]);
				}
				throw localInvalidAlgorithmParameterException2;
			}
			this.cipher.init(paramKey, (IvParameterSpec) paramAlgorithmParameterSpec);
			// Modes 2 and 3 initialise the core with true in both directions, so the feedback
			// stream is produced by the same block transform when encrypting and decrypting; other
			// modes follow !decrypting.
			if ((this.modeType == 2) || (this.modeType == 3))
			{
				if ((!this.rawFormat) && (!this.altFormat))
					this.desCore.initCipher(true);
			}
			else if ((!this.rawFormat) && (!this.altFormat))
				this.desCore.initCipher(!this.decrypting);
		}
		else
		{
			// No spec and no random source: the key is set without a new IV.
			if (paramSecureRandom == null)
			{
				this.cipher.setKey(paramKey);
				if ((this.modeType == 2) || (this.modeType == 3))
				{
					if ((!this.rawFormat) && (!this.altFormat))
						this.desCore.initCipher(true);
				}
				else if ((!this.rawFormat) && (!this.altFormat))
					this.desCore.initCipher(!this.decrypting);
			}
			else
			{
				// A random IV is drawn only on this branch, which decryption cannot reach because
				// a feedback-mode decrypt without a spec was rejected above.
				byte[] arrayOfByte = new byte[8];
				paramSecureRandom.nextBytes(arrayOfByte);
				IvParameterSpec localIvParameterSpec = new IvParameterSpec(
						arrayOfByte);
				this.cipher.init(paramKey, localIvParameterSpec);
				if ((this.modeType == 2) || (this.modeType == 3))
				{
					if ((!this.rawFormat) && (!this.altFormat))
						this.desCore.initCipher(true);
				}
				else if ((!this.rawFormat) && (!this.altFormat))
					this.desCore.initCipher(!this.decrypting);
			}
		}
		// Mode 1 threshold rule: zero or more prepares the hardware key identifier, and -1 forces
		// the software path.
		if (this.modeType == 1)
		{
			String str2 = System.getProperty(strings[16]);
			if (str2 != null)
				this.threshold = new Integer(str2)
						.intValue();
			if (this.threshold >= 0)
			{
				this.keyIdentifier = null;
				this.hdwrUtils = null;
				this.hdwrUtils = new JCEHdwrUtils();
				this.keyIdentifier = this.hdwrUtils
						.createKeyIdentifier(
								paramKey, this.cipher
										.getIV());
			}
			else if (this.threshold == -1)
			{
				this.keyPath = 1;
			}
		}
		// Mode 2 rejects alt-format keys with its own message, then settles an undecided path as
		// raw to JCEHdwrUtils or by threshold.
		if (this.modeType == 2)
		{
			if (this.altFormat)
			{
				InvalidKeyException localInvalidKeyException5 = new InvalidKeyException(
						strings[10]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[12], strings[10]);
					debug.exception(16384L, className, strings[12],
							localInvalidKeyException5);
					debug.exit(16384L, className, strings[12]);
				}
				throw localInvalidKeyException5;
			}
			if (this.keyPath == 0)
			{
				if (this.rawFormat)
				{
					this.keyPath = 2;
				}
				else
				{
					String str3 = System.getProperty(strings[16]);
					if (str3 != null)
						this.threshold = new Integer(str3)
								.intValue();
					if (this.threshold >= 0)
					{
						this.keyIdentifier = null;
						this.hdwrUtils = null;
						this.hdwrUtils = new JCEHdwrUtils();
						this.keyIdentifier = this.hdwrUtils
								.createKeyIdentifier(
										paramKey, this.cipher
												.getIV());
					}
					else if (this.threshold == -1)
					{
						this.keyPath = 1;
					}
				}
			}
		}
		// As in the key-only overload, a fresh JCEHdwrUtils and key identifier are built from the
		// key and current IV before returning.
		this.keyIdentifier = null;
		this.hdwrUtils = null;
		this.hdwrUtils = new JCEHdwrUtils();
		this.keyIdentifier = this.hdwrUtils.createKeyIdentifier(paramKey, this.cipher
				.getIV());
		if (debug != null)
			debug.exit(16384L, className, strings[19]);
	}

	/**
	 * Repeats the key checks, so a bad key is reported before the parameters are read, then
	 * extracts an IvParameterSpec and delegates to the spec overload. Null parameters pass a null
	 * spec, which follows the no-spec rules there.
	 */
	@Override
	protected void engineInit(int paramInt, Key paramKey,
			AlgorithmParameters paramAlgorithmParameters,
			SecureRandom paramSecureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { new Integer(paramInt), paramKey,
					paramAlgorithmParameters, paramSecureRandom };
			debug.entry(16384L, className, strings[12], arrayOfObject);
		}
		if (paramKey == null)
		{
			InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(
					strings[7]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[7]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException1);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException1;
		}
		this.keyPath = 0;
		if (paramKey.getFormat().equalsIgnoreCase(strings[18]))
		{
			this.rawFormat = true;
			this.altFormat = false;
		}
		else if (paramKey.getFormat().equalsIgnoreCase(
				strings[13]))
		{
			this.rawFormat = false;
			this.altFormat = true;
		}
		else
		{
			this.rawFormat = false;
			this.altFormat = false;
		}
		if ((this.modeName.startsWith(strings[17]))
				&& (!this.modeName.equals(strings[17]))
				&& (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(
					strings[9] + this.modeName
							+ strings[20] + strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[9]
						+ this.modeName + strings[20]
						+ strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException2);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException2;
		}
		if ((this.modeType != 1) && (this.modeType != 0)
				&& (this.modeType != 2) && (this.rawFormat))
		{
			InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(
					strings[15]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[15]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException3);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException3;
		}
		if ((this.modeType != 1) && (this.altFormat))
		{
			InvalidKeyException localInvalidKeyException4 = new InvalidKeyException(
					strings[11]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[12], strings[11]);
				debug.exception(16384L, className, strings[12],
						localInvalidKeyException4);
				debug.exit(16384L, className, strings[12]);
			}
			throw localInvalidKeyException4;
		}
		IvParameterSpec localIvParameterSpec = null;
		// Parameters that cannot yield an IvParameterSpec are reported as
		// InvalidAlgorithmParameterException.
		if (paramAlgorithmParameters != null)
			try
			{
				localIvParameterSpec = paramAlgorithmParameters
						.getParameterSpec(IvParameterSpec.class);
			}
			catch (InvalidParameterSpecException localInvalidParameterSpecException)
			{
				InvalidAlgorithmParameterException localInvalidAlgorithmParameterException = new InvalidAlgorithmParameterException(
						strings[14]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[12], strings[14]);
					debug.exception(16384L, className, strings[12],
							localInvalidAlgorithmParameterException);
					debug.exit(16384L, className, strings[12]);
				}
				throw localInvalidAlgorithmParameterException;
			}
		engineInit(paramInt, paramKey, localIvParameterSpec, paramSecureRandom);
		if (debug != null)
			debug.exit(16384L, className, strings[12]);
	}

	/**
	 * Allocates engineGetOutputSize(paramInt2) bytes, runs the five-argument update into them and
	 * trims the array to the bytes written. A ShortBufferException is only logged, and null is
	 * returned.
	 */
	@Override
	protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2)
	{
		Object localObject1 = null;
		byte[] arrayOfByte = null;
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte, new Integer(paramInt1),
					new Integer(paramInt2) };
			debug.entry(16384L, className, strings[6], arrayOfObject);
		}
		try
		{
			byte[] arrayOfByte2 = new byte[engineGetOutputSize(paramInt2)];
			int i = engineUpdate(paramArrayOfByte, paramInt1, paramInt2,
					arrayOfByte2, 0);
			if (i < arrayOfByte2.length)
			{
				arrayOfByte = new byte[i];
				System.arraycopy(arrayOfByte2, 0, arrayOfByte, 0, i);
			}
			else
			{
				arrayOfByte = arrayOfByte2;
			}
		}
		catch (ShortBufferException localShortBufferException)
		{
			if (debug != null)
				debug.exception(16384L, className, strings[6],
						localShortBufferException);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[6], arrayOfByte);
		return arrayOfByte;
	}

	/**
	 * Combines buffered bytes with new input, processes as many whole units as allowed through the
	 * chosen path, and keeps the rest in buffer; returns the bytes written to the output.
	 */
	@Override
	protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1,
			int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
			throws ShortBufferException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1),
					new Integer(paramInt2), paramArrayOfByte2,
					new Integer(paramInt3) };
			debug.entry(16384L, className, strings[6], arrayOfObject);
		}
		// With padding while decrypting, the last 8 bytes are held back for engineDoFinal to
		// unpad. Example: nothing buffered and 20 bytes in gives i = 12 and j = 8, so 12 bytes
		// stay buffered.
		int i = this.bufferedCount + paramInt2;
		if (this.padding != null)
			if (this.decrypting)
				i -= 8;
		// Fewer than 8 bytes available while holding back makes i negative; clamping gives j = 0
		// and everything is buffered.
		if (i < 0)
			i = 0;
		// Rounded down to whole units: blockSize 8 and i = 13 give j = 8, while blockSize 1 gives
		// j = i.
		int j = i - i % this.blockSize;
		// Only the j bytes written this call must fit; a null output array always fails this test.
		if ((paramArrayOfByte2 == null)
				|| (paramArrayOfByte2.length - paramInt3 < j))
		{
			ShortBufferException localShortBufferException1 = new ShortBufferException(
					strings[55] + j
							+ strings[54]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[6], strings[55]
						+ j + strings[54]);
				debug.exception(16384L, className, strings[6],
						localShortBufferException1);
				debug.exit(16384L, className, strings[6]);
			}
			throw localShortBufferException1;
		}
		// choose between the JCEHdwrUtils path and the software cipher
		if ((this.keyPath == 0) && (this.modeType == 2))
		{
			// Mode 2 only: the hardware path wins when CryptoCapabilities reports the DES assist,
			// the key is not alt format, and this call's input length reaches threshold (for
			// example 64 against the default 60).
			if ((CryptoCapabilities.getIsDESCryptoAssistPresent())
					&& (false == this.altFormat) && (this.threshold <= paramInt2))
				this.keyPath = 2;
		}
		if (this.keyPath == 0)
		{
			// The software path is taken when the mode is neither 1 nor mode 0 with the assist
			// present, or when this call's input is below threshold, and the key is neither raw
			// nor alt. Otherwise, including every raw or alt key that reaches this test, keyPath
			// becomes 2. The choice holds until the next engineInit.
			if ((((this.modeType != 1) && ((this.modeType != 0)
					|| (!CryptoCapabilities.getIsDESCryptoAssistPresent())))
					|| (this.threshold > paramInt2))
					&& (!this.rawFormat) && (!this.altFormat))
			{
				// The hardware helper and key identifier are dropped once the software path is
				// fixed.
				this.keyPath = 1;
				this.keyIdentifier = null;
				this.hdwrUtils = null;
			}
			else
			{
				this.keyPath = 2;
			}
		}
		if (j > 0)
		{
			byte[] arrayOfByte1 = new byte[j];
			// k counts bytes taken from the input and m bytes taken from the buffer. Example:
			// bufferedCount 3 and j 8 give m 3, k 5. When the buffer alone exceeds j, which can
			// happen while holding back bytes for unpadding, k is 0 and m is j.
			int k = j - this.bufferedCount;
			int m = this.bufferedCount;
			if (k < 0)
			{
				k = 0;
				m = j;
			}
			if (this.bufferedCount != 0)
				System.arraycopy(this.buffer, 0, arrayOfByte1, 0, m);
			if (k > 0)
				System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte1, m, k);
			try
			{
				// keyPath 2 sends the joined bytes to hdwrUtils with the key identifier, algorithm
				// strings[30] and the modeType; otherwise the mode object handles them.
				if (this.keyPath == 2)
					if (this.decrypting)
						this.hdwrUtils.decrypt(arrayOfByte1, 0, j,
								paramArrayOfByte2, paramInt3, this.keyIdentifier,
								strings[30], this.modeType);
					else
						this.hdwrUtils.encrypt(arrayOfByte1, 0, j,
								paramArrayOfByte2, paramInt3, this.keyIdentifier,
								strings[30], this.modeType);
				else if (this.decrypting)
					this.cipher.decrypt(arrayOfByte1, 0, j, paramArrayOfByte2,
							paramInt3);
				else
					this.cipher.encrypt(arrayOfByte1, 0, j, paramArrayOfByte2,
							paramInt3);
			}
			catch (IllegalBlockSizeException localIllegalBlockSizeException)
			{
				if (debug != null)
					debug.exception(16384L, className, strings[6],
							localIllegalBlockSizeException);
			}
			// For narrow units pendingPad tracks the distance to the next 8-byte boundary across
			// updates, using the formula worked out at the field.
			if (this.blockSize != 8)
				if (j < this.pendingPad)
					this.pendingPad -= j;
				else
					this.pendingPad = (8 - (j - this.pendingPad)
							% 8);
			// Offsets advance past the consumed input and written output, and any buffer bytes not
			// used are shifted to the front.
			paramInt2 -= k;
			paramInt1 += k;
			paramInt3 += j;
			this.bufferedCount -= m;
			if (this.bufferedCount > 0)
				System.arraycopy(this.buffer, m, this.buffer, 0, this.bufferedCount);
		}
		// Whatever input is left joins the buffer behind the kept bytes.
		if (paramInt2 > 0)
			System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer,
					this.bufferedCount, paramInt2);
		this.bufferedCount += paramInt2;
		if (debug != null)
			debug.exit(16384L, className, strings[6], j < 0 ? 0 : j);
		return j < 0 ? 0 : j;
	}

	/**
	 * Allocates engineGetOutputSize(paramInt2) bytes, runs the five-argument final and trims to
	 * the bytes written, giving an empty array when nothing was produced. A ShortBufferException
	 * is only logged, and null is returned.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2)
			throws IllegalBlockSizeException, BadPaddingException
	{
		Object localObject1 = null;
		byte[] arrayOfByte = null;
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte, new Integer(paramInt1),
					new Integer(paramInt2) };
			debug.entry(16384L, className, strings[76], arrayOfObject);
		}
		try
		{
			byte[] arrayOfByte2 = new byte[engineGetOutputSize(paramInt2)];
			int i = engineDoFinal(paramArrayOfByte, paramInt1, paramInt2,
					arrayOfByte2, 0);
			if (i < arrayOfByte2.length)
			{
				arrayOfByte = new byte[i];
				if (i != 0)
				{
					System.arraycopy(arrayOfByte2, 0, arrayOfByte, 0, i);
				}
			}
			else
			{
				arrayOfByte = arrayOfByte2;
			}
		}
		catch (ShortBufferException localShortBufferException)
		{
			if (debug != null)
				debug.exception(16384L, className, strings[76],
						localShortBufferException);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[76], arrayOfByte);
		return arrayOfByte;
	}

	/**
	 * Finishes the message: processes buffered plus final input, pads when encrypting or unpads
	 * when decrypting, writes to the output and resets the buffer, pendingPad, the feedback state
	 * and the hardware helper's isInitial flag.
	 */
	@Override
	protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1,
			int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
			throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1),
					new Integer(paramInt2), paramArrayOfByte2,
					new Integer(paramInt3) };
			debug.entry(16384L, className, strings[76], arrayOfObject);
		}
		// i is the total input, n the output size needed, k the pad length, and j the bytes
		// finally written.
		int i = paramInt2;
		int j = 0;
		int k = 0;
		i += this.bufferedCount;
		int n = i;
		// Narrow units: pendingPad advances over the whole total, and k becomes the bytes still
		// needed to reach an 8-byte boundary. Example with blockSize 1 and pendingPad 8: i = 5
		// gives pendingPad 3, k 3, and n 8 when encrypting with padding.
		if (this.blockSize != 8)
		{
			if (i < this.pendingPad)
			{
				this.pendingPad -= i;
			}
			else
			{
				this.pendingPad = (8 - (i - this.pendingPad) % 8);
				if (debug != null)
					debug.text(16384L, className, strings[76], strings[79]
							+ this.pendingPad);
			}
			k = this.pendingPad;
		}
		else if (this.padding != null)
		{
			// For 8-byte units the pad length comes from the padding object for the total.
			k = this.padding.padLength(i);
		}
		if (debug != null)
			debug.text(16384L, className, strings[76], strings[74]
					+ this.pendingPad + " " + k + " " + this.decrypting);
		// pendingPad only moves for narrow units, so this rejects a padded decrypt whose total
		// length does not end on an 8-byte boundary.
		if ((this.pendingPad > 0) && (this.pendingPad != 8)
				&& (this.padding != null))
			if (this.decrypting)
			{
				IllegalBlockSizeException localIllegalBlockSizeException1 = new IllegalBlockSizeException(
						strings[72]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[76], strings[72]);
					debug.exception(16384L, className, strings[76],
							localIllegalBlockSizeException1);
					debug.exit(16384L, className, strings[76]);
				}
				throw localIllegalBlockSizeException1;
			}
		// Only padded encryption grows the output by the pad length.
		if (!this.decrypting)
			if (this.padding != null)
				n += k;
		// A null output becomes an empty array so the length test below can run; any non-zero n
		// then fails it.
		if (paramArrayOfByte2 == null)
			paramArrayOfByte2 = new byte[0];
		// A padded decrypt skips this test because the unpadded result is shorter; it is checked
		// again after unpadding.
		if (paramArrayOfByte2.length - paramInt3 < n)
			if (!this.decrypting || this.padding == null)
			{
				ShortBufferException localShortBufferException1 = new ShortBufferException(
						strings[75]
								+ (paramArrayOfByte2.length - paramInt3)
								+ strings[78] + n
								+ strings[73]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[76], strings[75]
							+ (paramArrayOfByte2.length - paramInt3)
							+ strings[78] + n
							+ strings[73]);
					debug.exception(16384L, className, strings[76],
							localShortBufferException1);
					debug.exit(16384L, className, strings[76]);
				}
				throw localShortBufferException1;
			}
		// choose between the JCEHdwrUtils path and the software cipher
		if ((this.keyPath == 0) && (this.modeType == 2))
		{
			if ((CryptoCapabilities.getIsDESCryptoAssistPresent())
					&& (false == this.altFormat) && (this.threshold <= paramInt2))
				this.keyPath = 2;
		}
		if (this.keyPath == 0)
		{
			if ((((this.modeType != 1) && ((this.modeType != 0)
					|| (!CryptoCapabilities.getIsDESCryptoAssistPresent())))
					|| (this.threshold > paramInt2))
					&& (!this.rawFormat) && (!this.altFormat))
			{
				this.keyPath = 1;
				this.keyIdentifier = null;
				this.hdwrUtils = null;
			}
			else
			{
				this.keyPath = 2;
			}
		}
		byte[] arrayOfByte = null;
		// Padded encryption joins buffered and new bytes into an n-byte array, padWithLen fills
		// the k bytes from position i, and the whole array is processed.
		if ((this.padding != null) && (!this.decrypting))
		{
			byte[] arrayOfByte3 = new byte[n];
			if (0 != this.bufferedCount)
				System.arraycopy(this.buffer, 0, arrayOfByte3, 0,
						this.bufferedCount);
			if (0 != paramInt2)
				System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte3,
						this.bufferedCount, paramInt2);
			this.padding.padWithLen(arrayOfByte3, i, k);
			j = processData(arrayOfByte3, 0, paramArrayOfByte2, paramInt3, n);
		}
		else
		{
			// Otherwise results go straight to the caller's output, except that a padded decrypt
			// goes into a temporary array of i bytes so the padding can be stripped first.
			byte[] localObject = paramArrayOfByte2;
			int i2 = paramInt3;
			if (this.padding != null)
			{
				arrayOfByte = new byte[i];
				localObject = arrayOfByte;
				i2 = 0;
			}
			// Input is processed in place only when nothing is buffered and it starts at offset 0;
			// any other case is copied into one array first.
			if ((this.bufferedCount == 0) && (paramInt1 == 0))
			{
				j = processData(paramArrayOfByte1, paramInt1, localObject, i2,
						paramInt2);
			}
			else
			{
				byte[] arrayOfByte4 = new byte[i];
				System.arraycopy(this.buffer, 0, arrayOfByte4, 0,
						this.bufferedCount);
				if (paramInt2 != 0)
					System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte4,
							this.bufferedCount, paramInt2);
				j = processData(arrayOfByte4, 0, localObject, i2, i);
			}
		}
		if ((this.decrypting) && (this.padding != null))
		{
			int i3;
			// unpad returns the length of the data without padding, or a negative value when the
			// padding is not valid.
			if ((i3 = this.padding.unpad(arrayOfByte, 0, j)) < 0)
			{
				BadPaddingException localBadPaddingException = new BadPaddingException(
						strings[77]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[76], strings[77]);
					debug.exception(16384L, className, strings[76],
							localBadPaddingException);
					debug.exit(16384L, className, strings[76]);
				}
				throw localBadPaddingException;
			}
			j = i3;
			// Only the unpadded bytes must fit the caller's output, and they are copied in after
			// this test.
			if (paramArrayOfByte2.length - paramInt3 < j)
			{
				ShortBufferException localShortBufferException2 = new ShortBufferException(
						strings[75]
								+ (paramArrayOfByte2.length - paramInt3)
								+ strings[78] + n
								+ strings[73]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[76], strings[75]
							+ (paramArrayOfByte2.length - paramInt3)
							+ strings[78] + n
							+ strings[73]);
					debug.exception(16384L, className, strings[76],
							localShortBufferException2);
					debug.exit(16384L, className, strings[76]);
				}
				throw localShortBufferException2;
			}
			for (int i4 = 0; i4 < j; i4++)
				paramArrayOfByte2[(paramInt3 + i4)] = arrayOfByte[i4];
		}
		// Counters go back to their starting values and feedback modes reset their chaining state,
		// so the next message starts as after init.
		this.bufferedCount = 0;
		this.pendingPad = 8;
		if (this.modeType != 0)
			((FeedbackCipher) this.cipher).reset();
		if (debug != null)
			debug.exit(16384L, className, strings[76], j);
		if (this.hdwrUtils != null)
			this.hdwrUtils.isInitial = true;
		return j;
	}

	/**
	 * Processes paramInt3 bytes through the chosen path and returns that count. Modes 2 and 3
	 * accept any length; other modes need a multiple of blockSize and otherwise throw
	 * IllegalBlockSizeException, with a message that depends on whether padding is set.
	 */
	private int processData(byte[] paramArrayOfByte1, int paramInt1,
			byte[] paramArrayOfByte2, int paramInt2, int paramInt3)
			throws IllegalBlockSizeException
	{
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1),
					paramArrayOfByte2, new Integer(paramInt2),
					new Integer(paramInt3) };
			debug.entry(8192L, className, strings[32], arrayOfObject);
		}
		// Null or empty input returns 0 without calling any cipher, so a final with nothing
		// pending writes nothing.
		if ((paramArrayOfByte1 == null) || (paramInt3 == 0))
		{
			if (debug != null)
				debug.exit(8192L, className, strings[32], 0);
			return 0;
		}
		if (((this.modeType == 2) || (this.modeType == 3))
				|| (paramInt3 % this.blockSize == 0))
		{
			if (this.keyPath == 2)
			{
				if (this.decrypting)
					this.hdwrUtils.decrypt(paramArrayOfByte1, paramInt1, paramInt3,
							paramArrayOfByte2, paramInt2, this.keyIdentifier,
							strings[30], this.modeType);
				else
					this.hdwrUtils.encrypt(paramArrayOfByte1, paramInt1, paramInt3,
							paramArrayOfByte2, paramInt2, this.keyIdentifier,
							strings[30], this.modeType);
			}
			else if (this.decrypting)
				this.cipher.decrypt(paramArrayOfByte1, paramInt1, paramInt3,
						paramArrayOfByte2, paramInt2);
			else
				this.cipher.encrypt(paramArrayOfByte1, paramInt1, paramInt3,
						paramArrayOfByte2, paramInt2);
			if (debug != null)
				debug.exit(8192L, className, strings[32], paramInt3);
			return paramInt3;
		}
		if (this.padding != null)
		{
			IllegalBlockSizeException localIllegalBlockSizeException2 = new IllegalBlockSizeException(
					strings[29] + this.blockSize
							+ strings[31]);
			if (debug != null)
			{
				debug.text(16384L, className, strings[32], strings[29]
						+ this.blockSize + strings[31]);
				debug.exception(16384L, className, strings[32],
						localIllegalBlockSizeException2);
				debug.exit(16384L, className, strings[32]);
			}
			throw localIllegalBlockSizeException2;
		}
		IllegalBlockSizeException localIllegalBlockSizeException3 = new IllegalBlockSizeException(
				strings[28] + this.blockSize
						+ strings[31]);
		if (debug != null)
		{
			debug.text(16384L, className, strings[32], strings[28]
					+ this.blockSize + strings[31]);
			debug.exception(16384L, className, strings[32],
					localIllegalBlockSizeException3);
			debug.exit(16384L, className, strings[32]);
		}
		throw localIllegalBlockSizeException3;
	}

	/**
	 * Keys whose format equals strings[33] (case-sensitive here) report their encoded length in
	 * bits, e.g. 8 bytes give 64 and 24 give 192. Other keys get Cipher.getMaxAllowedKeyLength for
	 * strings[30], or 64 if that lookup throws.
	 */
	@Override
	protected int engineGetKeySize(Key paramKey)
	{
		int i = 64;
		if (debug != null)
			debug.entry(16384L, className, strings[34], paramKey);
		if ((paramKey != null) && (paramKey.getFormat().equals(strings[33])))
		{
			i = paramKey.getEncoded().length * 8;
		}
		else
		{
			try
			{
				i = Cipher.getMaxAllowedKeyLength(strings[30]);
			}
			catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
			{
				if (debug != null)
					debug.exception(16384L, className, strings[34],
							localNoSuchAlgorithmException);
			}
		}
		if (debug != null)
			debug.exit(16384L, className, strings[34], i);
		return i;
	}

	/**
	 * Encrypts a secret key's encoded bytes with the current state. Null, public and private keys,
	 * a format other than strings[33] (ignoring case), and an empty encoding are each rejected
	 * with InvalidKeyException.
	 */
	@Override
	protected byte[] engineWrap(Key paramKey)
			throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] arrayOfByte = null;
		if (debug != null)
			debug.entry(16384L, className, strings[85], paramKey);
		if (null == paramKey)
		{
			InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(
					strings[82]);
			if (debug != null)
				debug.exception(16384L, className, strings[85],
						localInvalidKeyException1);
			throw localInvalidKeyException1;
		}
		if (paramKey instanceof PublicKey)
		{
			InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(
					strings[84]);
			if (debug != null)
				debug.exception(16384L, className, strings[85],
						localInvalidKeyException2);
			throw localInvalidKeyException2;
		}
		if (paramKey instanceof PrivateKey)
		{
			InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(
					strings[80]);
			if (debug != null)
				debug.exception(16384L, className, strings[85],
						localInvalidKeyException3);
			throw localInvalidKeyException3;
		}
		try
		{
			String str = paramKey.getFormat();
			if (!strings[33].equalsIgnoreCase(str))
			{
				String localObject = strings[83] + str
						+ "";
				InvalidKeyException localInvalidKeyException4 = new InvalidKeyException(
						localObject);
				if (debug != null)
				{
					debug.text(16384L, className, strings[85], localObject);
					debug.exception(16384L, className, strings[85],
							localInvalidKeyException4);
					debug.exit(16384L, className, strings[85]);
				}
				throw localInvalidKeyException4;
			}
			byte[] localObject = paramKey.getEncoded();
			if ((null == localObject) || (localObject.length == 0))
			{
				InvalidKeyException localInvalidKeyException5 = new InvalidKeyException(
						strings[81]);
				if (debug != null)
				{
					debug.text(16384L, className, strings[85], strings[81]);
					debug.exception(16384L, className, strings[85],
							localInvalidKeyException5);
					debug.exit(16384L, className, strings[85]);
				}
				throw localInvalidKeyException5;
			}
			// engineDoFinal runs in whichever direction engineInit set, so wrapping needs init
			// with an opmode other than 2 or 4, such as 3 (Cipher.WRAP_MODE). A
			// BadPaddingException is only logged, and null is returned.
			arrayOfByte = engineDoFinal(localObject, 0, localObject.length);
		}
		catch (BadPaddingException localBadPaddingException)
		{
			if (debug != null)
				debug.exception(16384L, className, strings[85],
						localBadPaddingException);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[85], arrayOfByte);
		return arrayOfByte;
	}

	/**
	 * Decrypts wrapped bytes and builds a secret key of the named algorithm. Key type 1
	 * (Cipher.PUBLIC_KEY) and 2 (Cipher.PRIVATE_KEY) are refused with their own messages, and only
	 * 3 (Cipher.SECRET_KEY) goes on.
	 */
	@Override
	protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		Object localObject1 = null;
		if (debug != null)
		{
			Object[] arrayOfObject = { paramArrayOfByte, paramString,
					new Integer(paramInt) };
			debug.entry(16384L, className, strings[25], arrayOfObject);
		}
		// An algorithm name is required before any decryption, because the result is built into a
		// key of that algorithm.
		if ((null == paramString) || ("".equals(paramString)))
		{
			NoSuchAlgorithmException localNoSuchAlgorithmException1 = new NoSuchAlgorithmException(
					strings[23]);
			if (debug != null)
				debug.exception(16384L, className, strings[25],
						localNoSuchAlgorithmException1);
			throw localNoSuchAlgorithmException1;
		}
		if ((null == paramArrayOfByte) || (0 == paramArrayOfByte.length))
		{
			InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(
					strings[26]);
			if (debug != null)
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException1);
			throw localInvalidKeyException1;
		}
		if (paramInt == 1)
		{
			InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(
					strings[22]);
			if (debug != null)
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException2);
			throw localInvalidKeyException2;
		}
		if (paramInt == 2)
		{
			InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(
					strings[24]);
			if (debug != null)
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException3);
			throw localInvalidKeyException3;
		}
		if (paramInt != 3)
		{
			InvalidKeyException localInvalidKeyException4 = new InvalidKeyException(
					strings[27]);
			if (debug != null)
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException4);
			throw localInvalidKeyException4;
		}
		byte[] arrayOfByte = null;
		try
		{
			// engineDoFinal decrypts only if engineInit was given opmode 2 or 4; padding and
			// block-size failures are rethrown as InvalidKeyException wrapping the cause.
			arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
		}
		catch (BadPaddingException localBadPaddingException)
		{
			InvalidKeyException localInvalidKeyException5 = new InvalidKeyException(
					localBadPaddingException);
			if (debug != null)
			{
				debug.exception(16384L, className, strings[25],
						localBadPaddingException);
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException5);
				debug.exit(16384L, className, strings[25]);
			}
			throw localInvalidKeyException5;
		}
		catch (IllegalBlockSizeException localIllegalBlockSizeException)
		{
			InvalidKeyException localInvalidKeyException6 = new InvalidKeyException(
					localIllegalBlockSizeException);
			if (debug != null)
			{
				debug.exception(16384L, className, strings[25],
						localIllegalBlockSizeException);
				debug.exception(16384L, className, strings[25],
						localInvalidKeyException6);
				debug.exit(16384L, className, strings[25]);
			}
			throw localInvalidKeyException6;
		}
		// ConstructKeys.buildSecretKey turns the decrypted bytes into a SecretKey for paramString.
		SecretKey localSecretKey = ConstructKeys.buildSecretKey(arrayOfByte, paramString);
		if (debug != null)
			debug.exit(16384L, className, strings[25], localSecretKey);
		return localSecretKey;
	}

	// strings of one char get their first char flipped
	private static char[] decodeChars(String s) {
		// Works on the array from toCharArray, so the caller receives the changed chars and the
		// input string stays untouched.
		char[] chars = s.toCharArray();
		char[] work = chars;
		int len;
		// The body runs once: any length other than one returns at once, and length one leaves the
		// loop because it repeats only on zero.
		do {
			len = work.length;
			if (len != 1)
				return chars;
			work = chars;
		} while (len == 0);
		work[0] ^= 35;
		return chars;
	}

	// XORs each char with a five-value repeating key
	private static String decodeString(char[] chars) {
		// Each char at position i is XORed with the key chosen by i % 5, in the order 54, 83, 66,
		// 2, 35; position 6, for instance, uses 83.
		int length = chars.length;
		int i = 0;
		int limit = length;
		char[] chars1 = chars;
		// A one-char array starts with next false and goes straight to the XOR step; longer arrays
		// first pass the end-of-array test, so an empty array returns at once.
		boolean next = length != 1;
		while (true) {
			if (next) {
				// Once every position has been changed, the chars become an interned String, so
				// equal results share one instance.
				if (limit <= i)
					return new String(chars1).intern();
				next = false;
				continue;
			}
			char[] work = chars1;
			int n = i;
			while (true) {
				char c = work[n];
				int key;
				switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 35;
					break;
				}
				work[n] = (char) (c ^ key);
				i++;
				// limit is non-zero whenever this step runs, so it always sets next and goes back
				// for the end test before the next char.
				if (limit != 0) {
					next = true;
					break;
				}
				work = chars1;
				n = limit;
			}
		}
	}
}

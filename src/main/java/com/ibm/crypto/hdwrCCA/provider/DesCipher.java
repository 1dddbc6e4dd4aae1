/*
 * Implements single-DES encryption and decryption of one 8-byte block per call, done in software
 * with lookup tables. setKey (or init) checks the key and keeps a copy. initCipher must then run
 * to build the sub-key schedule in encrypt or decrypt order. encrypt and decrypt check the length
 * and hand the block to processBlocks, which runs the permutations and rounds over the shared
 * static tables and writes the result little-endian. All tables and message strings are built once
 * in the static initializer, and tracing runs only when the static debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Each instance keeps its own key copy and schedule, while the lookup tables, strings and debug
 * instance are static and shared by every instance after class loading.
 */
class DesCipher extends SymmetricCipher implements DESConstants {

	/**
	 * Stays null until initCipher runs, so initCipher must come after setKey and before any
	 * encrypt or decrypt; for an 8-byte key it holds 32 words, two per round.
	 */
	protected int[] subKeys = null;
	/**
	 * Private copy of the encoded key taken by setKey and read by generateSubKeys.
	 */
	byte[] key = null;

	/**
	 * Written by initCipher, encrypt and decrypt; processBlocks receives its negation but only
	 * traces it, because the direction comes from the order of subKeys.
	 */
	protected boolean decrypting = false;

	/**
	 * Assigned once in the static initializer; every trace call below is guarded by a null check.
	 */
	private static Debug debug;
	private static String className;

	/*
	 * Combined S-box and P-permutation lookup tables used by the rounds, built
	 * in the static initializer.
	 */
	private static int[] spTableA;
	private static int[] spTableB;
	/* Lookup table used by the key schedule, built in the static initializer. */
	private static int[] ipTable;

	/* Indices into the decoded strings table. */
	static final int _strDecrypt = 0;

	static final int _strInvalidBlockSize = 1;

	static final int _strGetIV = 2;

	static final int _strBadKeyLength = 3;

	static final int _strKeyAlgorithm = 4;

	static final int _strBadEncoding = 5;

	static final int _strSetKey = 6;

	static final int _strBadAlgorithm = 7;

	static final int _strNullEncoding = 8;

	static final int _strNullKey = 9;

	static final int _strKeyFormat = 10;

	static final int _strGetBlockSize = 11;

	static final int _strGetPackedBitsExit = 12;

	static final int _strGetPackedBits = 13;

	static final int _strGenerateSubKeys = 14;

	static final int _strLsbf = 15;

	static final int _strEncrypt = 16;

	static final int _strProcessBlocks = 17;

	static final int _strInitCipher = 18;

	private static final String[] strings;

	/**
	 * Matches the exact length that encrypt and decrypt require.
	 */
	@Override
	int getBlockSize() {
		if (debug != null) {
			debug.entry(16384L, className, strings[DesCipher._strGetBlockSize]);
			debug.exit(16384L, className, strings[DesCipher._strGetBlockSize],
					8);
		}
		return 8;
	}

	@Override
	void setKey(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, strings[DesCipher._strSetKey], key);
		}
		// Checks run in a fixed order (null, algorithm name, format, null encoding, length), and
		// the first failure throws with its message from the strings table.
		if (key == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strSetKey],
						strings[DesCipher._strNullKey]);
			}
			throw new InvalidKeyException(strings[DesCipher._strNullKey]);
		}
		if (!key.getAlgorithm().equalsIgnoreCase(strings[DesCipher._strKeyAlgorithm])) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strSetKey],
						strings[DesCipher._strBadAlgorithm]);
			}
			throw new InvalidKeyException(strings[DesCipher._strBadAlgorithm]);
		}
		if (!key.getFormat().equalsIgnoreCase(strings[DesCipher._strKeyFormat])) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strSetKey],
						strings[DesCipher._strBadEncoding]);
			}
			throw new InvalidKeyException(strings[DesCipher._strBadEncoding]);
		}
		byte[] encoded = key.getEncoded();
		if (encoded == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strSetKey],
						strings[DesCipher._strNullEncoding]);
			}
			throw new InvalidKeyException(strings[DesCipher._strNullEncoding]);
		}
		// Only 8-byte keys pass, so the schedule is always 32 words and processBlocks makes
		// exactly one pass: applyKey starts at 32, which is not more than 32, then becomes 64 and
		// stops the loop.
		if (encoded.length != 8) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strSetKey],
						strings[DesCipher._strBadKeyLength]);
			}
			throw new InvalidKeyException(strings[DesCipher._strBadKeyLength]);
		}
		// Copies the bytes so that the schedule is built from the key as it was at setKey time.
		this.key = new byte[encoded.length];
		System.arraycopy(encoded, 0, this.key, 0, encoded.length);
		if (debug != null) {
			debug.exit(16384L, className, strings[DesCipher._strSetKey]);
		}

	}

	/**
	 * params is not used, and no sub-keys are built here, so initCipher is still needed before
	 * processing.
	 */
	@Override
	void init(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, strings[DesCipher._strSetKey], key,
					params);
		}
		setKey(key);
		if (debug != null) {
			debug.exit(16384L, className, strings[DesCipher._strSetKey]);
		}
	}

	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
			throws IllegalBlockSizeException {
		// With decrypting false, true is passed on, but the direction still depends only on how
		// initCipher ordered subKeys.
		decrypting = false;
		if (debug != null) {
			Object[] args = { in, new Integer(inOffset), new Integer(len), out,
					new Integer(outOffset) };
			debug
					.entry(16384L, className,
							strings[DesCipher._strEncrypt], args);
		}
		// Exactly one block is accepted; for example len 16 throws, so longer input must be split
		// by the caller.
		if (len != 8) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strEncrypt],
						strings[DesCipher._strInvalidBlockSize] + len);
			}
			throw new IllegalBlockSizeException(
					strings[DesCipher._strInvalidBlockSize] + len);
		}
		processBlocks(!decrypting, in, inOffset, out, outOffset);
		if (debug != null) {
			debug.exit(16384L, className, strings[DesCipher._strEncrypt]);
		}

	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
			throws IllegalBlockSizeException {
		decrypting = true;
		if (debug != null) {
			Object[] args = { in, new Integer(inOffset), new Integer(len), out,
					new Integer(outOffset) };
			debug
					.entry(16384L, className,
							strings[DesCipher._strDecrypt], args);
		}
		if (len != 8) {
			if (debug != null) {
				debug.text(16384L, className, strings[DesCipher._strDecrypt],
						strings[DesCipher._strInvalidBlockSize] + len);
			}
			throw new IllegalBlockSizeException(
					strings[DesCipher._strInvalidBlockSize] + len);
		}
		processBlocks(!decrypting, in, inOffset, out, outOffset);
		if (debug != null) {
			debug.exit(16384L, className, strings[DesCipher._strDecrypt]);
		}

	}

	/**
	 * Runs one 8-byte block through the prepared sub-keys. The direction is
	 * fixed by the order of the sub-keys; each group of 32 sub-key words is a
	 * full DES pass with initial and final permutation.
	 */
	private void processBlocks(boolean enciphering, byte[] in, int inOffset,
			byte[] out, int outOffset) {
		try {
			int t, u, w;

			// Copies the static tables and the schedule into locals for the duration of the loop.
			final int[] spA = spTableA;
			final int[] spB = spTableB;
			final int[] keys = subKeys;
			final int nKeys = keys.length;

			final int blkSize = 8;

			if (debug != null) {
				Object[] aArgs = new Object[] { new Boolean(enciphering), in,
						new Integer(inOffset), out, new Integer(outOffset) };
				debug
						.entry(8192L, className, strings[DesCipher._strProcessBlocks],
								aArgs);
			}

			// The end is the start plus 8, so the while loop body runs once per call.
			int inEndOffset = inOffset + blkSize;
			while (inOffset < inEndOffset) {
				// Halves are read little-endian: bytes 01 02 03 04 give 0x04030201.
				int left = lsbf(in, inOffset);
				int right = lsbf(in, inOffset + 4);
				inOffset += 8;

				// applyKey marks the end of the current 32-word group; a 32-word schedule gives
				// one pass and a 96-word one would give three.
				int applyKey = 32;
				do {
					int l, r;

					// initial permutation
					t = ((right >>> 4) ^ left) & 0x0f0f0f0f;
					left ^= t;
					right ^= t << 4;
					t = ((left >>> 16) ^ right) & 0x0000ffff;
					right ^= t;
					left ^= t << 16;
					t = ((right >>> 2) ^ left) & 0x33333333;
					left ^= t;
					right ^= t << 2;
					t = ((left >>> 8) ^ right) & 0x00ff00ff;
					right ^= t;
					left ^= t << 8;
					t = ((right >>> 1) ^ left) & 0x55555555;
					left ^= t;
					right ^= t << 1;
					// Both halves are rotated left by one bit after the initial permutation, and
					// the final permutation first rotates them right by one to undo it.
					r = right << 1 | right >>> 31;
					l = left << 1 | left >>> 31;

					// Each step does two rounds with four key words. l feeds r, then r feeds l, so
					// the halves alternate without explicit swaps. fxc runs 0, 4 up to 28, giving
					// 8 steps and 16 rounds.
					for (int fxc = applyKey - 32; fxc < applyKey; fxc += 4) {
						t = l ^ keys[fxc + 1];
						// keys[fxc+1] was stored rotated left by 4, so rotating t right by 4 lines
						// it up. The OR with 0xc040c040 and the byte masks pick the table quarter:
						// byte 0 gives 0x40-0x7f, byte 1 gives 0xc0-0xff, and w's bytes give
						// 0x00-0x3f and 0x80-0xbf. Each table thus holds four 64-entry S-box
						// quarters.
						u = t >>> 4 | t << 28 | 0xc040c040;
						w = (l ^ keys[fxc]) | 0x80008000;
						r ^= spA[u & 0x7f]
								| spA[(u >>> 8) & 0xff]
								| spB[(u >>> 16) & 0x7f]
								| spB[u >>> 24]
								| spA[w & 0x3f] | spA[(w >>> 8) & 0xbf]
								| spB[(w >>> 16) & 0x3f]
								| spB[(w >>> 24) & 0xbf];

						t = r ^ keys[fxc + 3];
						u = t >>> 4 | t << 28 | 0xc040c040;
						w = (r ^ keys[fxc + 2]) | 0x80008000;
						l ^= spA[u & 0x7f]
								| spA[(u >>> 8) & 0xff]
								| spB[(u >>> 16) & 0x7f]
								| spB[u >>> 24]
								| spA[w & 0x3f] | spA[(w >>> 8) & 0xbf]
								| spB[(w >>> 16) & 0x3f]
								| spB[(w >>> 24) & 0xbf];
					}

					// final permutation
					r = r >>> 1 | r << 31;
					l = l >>> 1 | l << 31;
					t = ((l >>> 1) ^ r) & 0x55555555;
					r ^= t;
					l ^= t << 1;
					t = ((r >>> 8) ^ l) & 0x00ff00ff;
					l ^= t;
					r ^= t << 8;
					t = ((l >>> 2) ^ r) & 0x33333333;
					r ^= t;
					l ^= t << 2;
					t = ((r >>> 16) ^ l) & 0x0000ffff;
					l ^= t;
					r ^= t << 16;
					t = ((l >>> 4) ^ r) & 0x0f0f0f0f;
					// Assigning r's result to left and l's to right performs the final half swap
					// together with the last step of the inverse permutation.
					left = r ^ t;
					right = l ^ t << 4;

					applyKey += 32;
				} while (applyKey <= nKeys);

				// A null out still runs the whole computation but stores nothing.
				if (out != null) {
					// Writes both halves back little-endian, the inverse of the lsbf reads above.
					lsbf(left, out, outOffset, 4);
					lsbf(right, out, outOffset + 4, 4);
					outOffset += 8;
				}
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(8192L, className,
						strings[DesCipher._strProcessBlocks], e);
			}
			// Any exception in the block, such as a missing schedule or an index past the array
			// end, is traced and then surfaces as a NullPointerException without a message.
			throw new NullPointerException();
		}
		if (debug != null) {
			debug.exit(8192L, className, strings[DesCipher._strProcessBlocks]);
		}

	}

	/**
	 * Each block is processed on its own with no chaining value, so no IV is returned.
	 */
	@Override
	public byte[] getIV() {
		if (debug != null) {
			debug.entry(16384L, className, strings[DesCipher._strGetIV]);
			debug.exit(16384L, className, strings[DesCipher._strGetIV], null);
		}
		return null;
	}

	/**
	 * true stores round keys first to last; false stores them reversed, which turns the same round
	 * code into decryption.
	 */
	protected void initCipher(boolean enciphering) {
		if (debug != null) {
			debug.entry(16384L, className, strings[DesCipher._strInitCipher],
					new Boolean(enciphering));
		}
		subKeys = generateSubKeys(enciphering);
		decrypting = !enciphering;
		if (debug != null) {
			debug.exit(16384L, className, strings[DesCipher._strInitCipher]);
		}

	}

	/**
	 * Builds the sub-key schedule: PC1 on each 8-byte key part, then for each
	 * round the rotation of both halves and PC2 through the lookup table.
	 */
	private int[] generateSubKeys(boolean enciphering) {
		int c, d, s, t;
		final int[] ipTab = ipTable;
		final int l = key.length;

		// Four words per key byte: 8 bytes give 32 words, two for each of 16 rounds.
		int[] schedule = new int[l * 4];
		int kptr = 0;
		// round order flips for every 8-byte key part
		boolean forward = enciphering;

		if (debug != null) {
			debug.entry(8192L, className,
					DesCipher.strings[DesCipher._strGenerateSubKeys],
					new Boolean(enciphering));
		}

		// One iteration per 8-byte part of the key; with the 8-byte keys setKey accepts, it runs
		// once.
		do {
			c = lsbf(key, kptr);
			d = lsbf(key, kptr + 4);

			// PC1
			t = ((d >>> 4) ^ c) & 0x0f0f0f0f;
			c ^= t;
			d ^= (t << 4);

			t = ((c << 18) ^ c) & 0xcccc0000;
			c ^= t ^ (t >>> 18);
			t = ((d << 18) ^ d) & 0xcccc0000;
			d ^= t ^ (t >>> 18);

			t = ((d >>> 1) ^ c) & 0x55555555;
			c ^= t;
			d ^= (t << 1);

			t = ((c >>> 8) ^ d) & 0x00ff00ff;
			d ^= t;
			c ^= (t << 8);

			t = ((d >>> 1) ^ c) & 0x55555555;
			c ^= t;
			d ^= (t << 1);

			// After the PC1 bit swaps, d's bytes are rearranged and c's top nibble is moved into
			// d, leaving both as 28-bit halves in the low bits.
			d = ((d << 16) & 0x00ff0000) | (d & 0x0000ff00)
					| ((d >> 16) & 0x000000ff) | ((c >> 4) & 0x0f000000);
			c &= 0x0fffffff;

			// set bits mark the rounds that rotate by two
			int mask = 0x7efc;

			// Rotation counts come from the low bit of mask, shifted each round. 0x7efc gives 1,1,
			// then 2 for rounds 2-7, 1 at round 8, 2 for rounds 9-14 and 1 at round 15. The total
			// is 4*1+12*2 = 28, a full turn of each 28-bit half.
			for (int i = 0; i < 16; i++, mask = mask >> 1) {
				s = ((mask & 1) == 1) ? 2 : 1;
				c = ((c >>> s) | (c << (28 - s))) & 0x0fffffff;
				// Four 6-bit groups of c index quarters 0x000-0x0ff and four of d index
				// 0x100-0x1ff, eight 64-entry quarters that fill the 512-entry table.
				int l1 = ipTab[c & 0x3f]
						| ipTab[0x40 | ((c >> 6) & 3) | ((c >> 7) & 0x3c)]
						| ipTab[0x80 | ((c >> 13) & 0x0f) | ((c >> 14) & 0x30)]
						| ipTab[0xc0 | ((c >> 20) & 1) | ((c >> 21) & 6) | ((c >> 22) & 0x38)];
				d = ((d >>> s) | (d << (28 - s))) & 0x0fffffff;
				int l2 = ipTab[0x100 | (d & 0x3f)]
						| ipTab[0x140 | ((d >> 7) & 3) | ((d >> 8) & 0x3c)]
						| ipTab[0x180 | ((d >> 15) & 0x3f)]
						| ipTab[0x1c0 | ((d >> 21) & 0x0f) | ((d >> 22) & 0x30)];

				// Encrypting, round i goes to words 2i and 2i+1. Decrypting an 8-byte key, the
				// base is (8-0-8)*4 = 0 and forward is false, so round 0 lands at word 30,
				// reversing the order.
				int sptr = ((enciphering) ? kptr : l - kptr - 8) * 4
						+ ((forward) ? i : (15 - i)) * 2;
				// The first word packs the low halves of l1 and l2. The second packs the high
				// halves rotated left by 4, matching the right rotation applied to keys[fxc+1] in
				// processBlocks.
				schedule[sptr] = l2 << 16 | (l1 & 0xffff);
				int joined = (l1 >>> 16) | (l2 & 0xffff0000);
				schedule[sptr + 1] = joined << 4 | joined >>> 28;
			}
			// The order flips for each further 8-byte part; with a single part the flip has no
			// effect.
			forward = !forward;
			kptr += 8;
		} while (kptr < l);

		if (debug != null) {
			debug
					.exit(8192L, className,
							strings[DesCipher._strGenerateSubKeys], schedule);
		}

		return schedule;
	}

	/* Reads length bits starting at bit offset from a string packing 7 bits per char. */
	private static byte getPackedBits(String strSrc, int offset, int length) {
		if (debug != null) {
			Object[] args = { strSrc.getBytes(), new Integer(offset),
					new Integer(length) };
			debug.entry(8192L, className, strings[DesCipher._strGetPackedBits],
					args);
		}
		byte c, retVal;
		int left;
		// Characters carry 7 bits each, high bit first. For offset 10, char 1 is used with mask
		// 0x7f>>>3 = 0x0f, leaving 4 bits.
		c = (byte) (((byte) strSrc.charAt(offset / 7)) & (0x7f >>> (offset % 7)));
		// For length 8 at offset 10, left = 8-4 = 4, so c<<4 is joined with the next char shifted
		// right by 3. For length 2, left = -2 and c is shifted right by 2. If left is 0, c is
		// returned as is.
		if ((left = length - (7 - offset % 7)) > 0) {
			retVal = (byte) (((c) << left) | ((((byte) strSrc
					.charAt((offset / 7) + 1))) >>> (7 - left)));
			if (debug != null) {
				debug.exit(8192L, className,
						strings[DesCipher._strGetPackedBitsExit], retVal);
			}
			return retVal;
		}
		if (left < 0) {
			retVal = (byte) (c >>> (-left));
			if (debug != null) {
				debug.exit(8192L, className,
						strings[DesCipher._strGetPackedBitsExit], retVal);
			}
			return retVal;
		}
		if (debug != null) {
			debug.exit(8192L, className,
					strings[DesCipher._strGetPackedBitsExit], c);
		}
		return c;
	}

	/**
	 * Little-endian read of the four bytes from offset to offset+3, which must all lie within b.
	 */
	public static int lsbf(byte b[], int offset) {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[DesCipher._strLsbf], b,
					new Integer(offset));
		}
		int retVal = (b[offset] & 0xff) | ((b[(offset + 1)] & 0xff) << 8)
				| ((b[(offset + 2)] & 0xff) << 16)
				| ((b[(offset + 3)] & 0xff) << 24);
		if (debug != null) {
			debug.exit(16384L, className,
					strings[DesCipher._strLsbf], retVal);
		}
		return retVal;
	}

	/**
	 * Little-endian write of the low numBytes bytes of word; the do-while writes at least one byte
	 * even when numBytes is 0 or less.
	 */
	public static void lsbf(int word, byte[] array, int offset,
			int numBytes) {

		int i = 0;
		if (debug != null) {
			Object[] args = { new Integer(word), array, new Integer(offset),
					new Integer(numBytes) };
			debug.entry(16384L, className,
					strings[DesCipher._strLsbf], args);
		}
		do {
			// i is turned into a bit shift in place and then divided back; word 0x04030201 with
			// numBytes 4 yields 01, 02, 03, 04.
			array[(offset + i)] = (byte) (word >>> (i *= 8));
			i /= 8;
			i++;
		} while (i < numBytes);
		if (debug != null) {
			debug
					.exit(16384L, className,
							strings[DesCipher._strLsbf]);
		}
		return;
	}

	static {
		// Slots 0 to 18 match the _str index constants above.
		String[] decoded = new String[19];
		decoded[0] = decodeString(decodeChars(""));
		decoded[1] = decodeString(decodeChars(""));
		decoded[2] = decodeString(decodeChars(""));
		decoded[3] = decodeString(decodeChars(""));
		decoded[4] = decodeString(decodeChars(""));
		decoded[5] = decodeString(decodeChars(""));
		decoded[6] = decodeString(decodeChars(""));
		decoded[7] = decodeString(decodeChars(""));
		decoded[8] = decodeString(decodeChars(""));
		decoded[9] = decodeString(decodeChars(""));
		decoded[10] = decodeString(decodeChars(""));
		decoded[11] = decodeString(decodeChars(""));
		decoded[12] = decodeString(decodeChars(""));
		decoded[13] = decodeString(decodeChars(""));
		decoded[14] = decodeString(decodeChars(""));
		decoded[15] = decodeString(decodeChars(""));
		decoded[16] = decodeString(decodeChars(""));
		decoded[17] = decodeString(decodeChars(""));
		decoded[18] = decodeString(decodeChars(""));
		strings = decoded;

		debug = Debug.getInstance(decodeString(decodeChars("")));
		className = decodeString(decodeChars(""));

		spTableA = new int[256];
		spTableB = new int[256];

		String strSbox1 = decodeString(decodeChars(""));
		String strSbox2 = decodeString(decodeChars(""));

		/*
		 * Each table is filled one byte lane at a time. A zero byte skips 64
		 * entries, 0xff makes the next 64-bit mask apply three times, any other
		 * byte is a value followed by a 64-bit mask of the entries it goes to.
		 */
		int[] table = spTableA;
		String tmpStr1 = strSbox1;
		// The first pass fills spTableA from strSbox1, the second fills spTableB from strSbox2 and
		// then breaks.
		if (strSbox1.length() != 0) while (true) {
			int shift = 0;
			int size = 63;
			int loop = 0;
			int v = 0;
			long bits = 0L;
			// Lanes are filled from the most significant byte (pkNext 3, shift 24) down to the
			// least, each lane making a full pass over all 256 entries.
			int pkNext = 3;
			do {
				int count = 0;
				do {
					if (bits == 0L) {
						// After 0xff, count is rewound by 64 at the end of each of the next two
						// groups, so the following three value-and-mask groups all cover the same
						// 64 entries.
						if ((v = getPackedBits(tmpStr1, shift, 8) & 0xff) == 0) {
							shift += 8;
							count += 64;
							continue;
						}
						shift += 8;
						if (v == 0xff) {
							loop = 2;
							continue;
						}
						bits = 0L;
						int ix = 0;
						do {
							bits = (bits << 8) | (getPackedBits(tmpStr1, shift, 8) & 0xff);
							shift += 8;
						} while (++ix < 8);
					}

					// Mask bits are read from bit 63 downward, so the top bit maps to the first
					// entry of the 64-entry group, and values that share a lane are ORed together.
					if ((bits & (1L << size)) != 0L) {
						table[count] |= v << (pkNext * 8);
					}

					count++;
					if (--size < 0) {
						size = 63;
						bits = 0L;
						if (loop > 0) {
							--loop;
							count -= 64;
						}
					}
				} while (count < 256);
			} while (--pkNext >= 0);

			if (table != spTableA) {
				break;
			}
			table = spTableB;
			tmpStr1 = strSbox2;
		}

		// 512 entries hold eight 64-entry quarters, each mapping a 6-bit input to output bits.
		ipTable = new int[512];

		String IPTabStr = decodeString(decodeChars(""));

		int bitIndex = 0;
		int base = 0;
		int i = 0;
		if (IPTabStr.length() != 0) do {
			byte bitNumber;
			// the value 32 marks an unused position
			if ((bitNumber = getPackedBits(IPTabStr, i * 6, 6)) != 32) {
				int ix1 = 0;
				do {
					if (((1 << bitIndex) & ix1) != 0) {
						ipTable[base + ix1] |= 1 << bitNumber;
					}
				} while (++ix1 < 64);

				// After six used positions the next 64-entry quarter begins, so each quarter
				// covers six input bits.
				if ((bitIndex = (bitIndex + 1) % 6) == 0) {
					base += 64;
				}
			}
		} while (++i < 56);
	}

	/* Undoes the per-position character masking of a stored string. */
	private static String decodeString(char[] chars) {
		// Each char is XORed with a mask from a repeating cycle of five, chosen by index modulo 5.
		if (chars.length == 0) return "";
		int length = chars.length;
		int index = 0;
		do {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 60;
				break;
			case 1:
				mask = 68;
				break;
			case 2:
				mask = 57;
				break;
			case 3:
				mask = 54;
				break;
			default:
				mask = 69;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < length);

		// Interning makes equal results share one instance.
		return new String(chars).intern();
	}

	/* Masks the first char of a one-char string. */
	private static char[] decodeChars(String str) {
		// Only a one-char array is changed, XORed with 'E'; arrays of any other length are
		// returned unchanged.
		char[] chars = str.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);

		chars[0] ^= 'E';

		return chars;
	}

}

/*
 * Applies and strips block padding in which every pad byte holds the pad count, working in place
 * on caller-owned arrays. pad writes 1 to blockSize bytes after the data and returns how many it
 * wrote. unpad reads the last byte as the count, checks that each pad byte matches it, and returns
 * where the data ends, or -1 if the padding is malformed. padLength computes the same count as pad
 * without touching an array, and tracing runs only when the static debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import javax.crypto.ShortBufferException;

class BlockPadding implements Padding {

  /**
   * Block size used by the no-argument constructor; every pad count lies between 1 and this value.
   */
  private int blockSize = 8;

  public BlockPadding() {
  };

  /**
   * blockSize must be positive, because zero makes the modulo in pad and padLength divide by zero.
   */
  public BlockPadding(int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * @see Padding
   */
  @Override
  public int pad(byte[] in, int input_offset, int input_len)
      throws ShortBufferException {
    if (debug != null)
      debug.entry(16384L, debugTag, strings[6], new Object[] {
          in,
          new Integer(input_offset),
          new Integer(input_len)
      });
    if (in == null) {
      if (debug != null)
        debug.exit(16384L, debugTag, strings[5], 0);
      return 0;
    }
    // A full extra block is added when the data is already aligned: with blockSize 8, input_len 13
    // gives 8 - 5 = 3, and input_len 16 gives 8.
    byte pad_byte = (byte) (blockSize - (input_len % blockSize));
    // The array must hold the data plus the padding from input_offset onward; if it cannot,
    // nothing is written.
    if (input_offset + input_len + pad_byte > in.length) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[6], strings[2]);
      throw new ShortBufferException(strings[2]);
    }
    for (int k = 0; k < pad_byte; k++) {
      in[k + input_offset + input_len] = pad_byte;
    }
    if (debug != null)
      debug.exit(16384L, debugTag, strings[7], 0);
    // The caller gets the padded length as input_len plus this count.
    return pad_byte;

  }

  /**
   * @see Padding
   */
  @Override
  public void padWithLen(byte[] in, int input_offset, int input_len)
      throws ShortBufferException {
    if (debug != null)
      debug.entry(16384L, debugTag, strings[1], new Object[] {
          in,
          new Integer(input_offset),
          new Integer(input_len)
      });
    if (in == null) {
      if (debug != null)
        debug.exit(16384L, debugTag, strings[3]);
      return;
    }
    if (input_offset + input_len > in.length) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[1], strings[2]);
      throw new ShortBufferException(strings[2]);
    }
    // Only the low eight bits of the length are kept, so a length of 300 is stored as 44.
    byte pad_byte = (byte) (input_len & 0xff);

    // The fill overwrites the input_len bytes starting at input_offset, not bytes after them.
    for (int k = 0; k < input_len; k++) {
      in[k + input_offset] = pad_byte;
    }
    if (debug != null)
      debug.exit(16384L, debugTag, strings[0]);
  }

  /**
   * @see Padding
   */
  @Override
  public int unpad(byte[] in, int input_offset, int input_len) {
    if (debug != null)
      debug.entry(16384L, debugTag, strings[10], new Object[] {
          in,
          new Integer(input_offset),
          new Integer(input_len)
      });
    // Null or empty input returns 0, which callers can tell apart from the -1 returned for
    // malformed padding.
    if ((in == null) || (input_len == 0)) {
      if (debug != null)
        debug.exit(16384L, debugTag, strings[12], 0);
      return 0;
    }
    byte pad_byte = in[input_offset + input_len - 1];

    // Masking treats the byte as unsigned (0..255); a count of zero or one larger than blockSize
    // is rejected.
    if ((pad_byte & 0xff) < 1 || (pad_byte & 0xff) > blockSize) {
      if (debug != null)
        debug.exit(16384L, debugTag, strings[8], -1);
      return -1; // Invalid padding.
    }

    // The result is an absolute index, not a length: offset 4, length 16 and pad count 3 give 17.
    int new_len = (input_offset + input_len) - (pad_byte & 0xff);
    // Rejects a pad count longer than the given range.
    if (new_len < input_offset) {
      if (debug != null)
        debug.exit(16384L, debugTag, strings[11], -1);
      return -1; // Invalid padding.
    }

    for (int k = 0; k < (pad_byte & 0xff); k++) {
      // Each trailing byte must equal the count.
      if (in[new_len + k] != pad_byte) {
        if (debug != null)
          debug.exit(16384L, debugTag, strings[13], -1);
        return -1;
      }
    }
    if (debug != null)
      debug.exit(16384L, debugTag, strings[9], new_len);
    return new_len;

  }

  @Override
  public int padLength(int inLength) {
    // Uses the same formula as pad, so an aligned length of 16 still needs 8 with blockSize 8.
    int retValue = blockSize - (inLength % blockSize);
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[4], new Integer(inLength));
      debug.exit(16384L, debugTag, strings[4], retValue);
    }

    return retValue;
  }

  private static char[] toXorChars(String inputStr) {
    char[] charArr = inputStr.toCharArray();
    if (charArr.length == 1) {
      charArr[0] ^= 0x39;
    }
    return charArr;
  }

  private static String decodeString(char[] ar) {
    for (int i = 0; i < ar.length; i++) {
      int keySwitchVal;
      switch (i % 5) {
        case 0:  keySwitchVal = 0x2F;
                 break;
        case 1:  keySwitchVal = 0x07;
                 break;
        case 2:  keySwitchVal = 0x57;
                 break;
        case 3:  keySwitchVal = 0x59;
                 break;
        default:  keySwitchVal = 0x39;
      }
      ar[i] = (char) (ar[i] ^ keySwitchVal);
    }
    return new String(ar).intern();
  }

  /**
   * A null value switches all tracing in this class off.
   */
  private static Debug debug;

  private static String debugTag;

  private static final String[] strings;
  static {
    // The string table is stored encoded and decoded once at class load.
    String[] table = new String[14];
    table[0] = decodeString(toXorChars(""));
    table[1] = decodeString(toXorChars(""));
    table[2] = decodeString(toXorChars(""));
    table[3] = decodeString(toXorChars(""));
    table[4] = decodeString(toXorChars(""));
    table[5] = decodeString(toXorChars(""));
    table[6] = decodeString(toXorChars(""));
    table[7] = decodeString(toXorChars(""));
    table[8] = decodeString(toXorChars(""));
    table[9] = decodeString(toXorChars(""));
    table[10] = decodeString(toXorChars(""));
    table[11] = decodeString(toXorChars(""));
    table[12] = decodeString(toXorChars(""));
    table[13] = decodeString(toXorChars(""));
    strings = table;
    debug = Debug.getInstance(decodeString(toXorChars("")));
    debugTag = decodeString(toXorChars(""));
  }

}

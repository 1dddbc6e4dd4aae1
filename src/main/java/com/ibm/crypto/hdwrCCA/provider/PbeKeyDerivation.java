package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

class PbeKeyDerivation {

  static final String providerName;

  static final byte KIND_ONE = 0x01;

  static final byte KIND_TWO = 0x02;

  /**
   * Derive key material from a password and a salt by iterated hashing.
   * @param kind The diversifier byte (1, 2 or 3).
   * @param alg The message digest algorithm.
   * @param password The password, may be null.
   * @param salt The salt.
   * @param iks The iteration count.
   * @param keysize The number of bytes to derive.
   * @return The derived key.
   * @throws NoSuchAlgorithmException If the digest algorithm is not available.
   */
  protected static byte[] deriveKey(byte kind,
      String alg, char[] password, byte[] salt, int iks,
      int keysize) throws NoSuchAlgorithmException {

    if (debug != null) {
      Object[] params = {
          new Byte(kind),
          alg, new Integer(password == null ? 0 : password.length),
          salt, new Integer(iks),
          new Integer(keysize)
      };
      debug.entry(16384L, debugTag, strings[5], params);
    }

    if (kind != KIND_ONE && kind != KIND_TWO && kind != 3) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[5], strings[16] + kind
            + strings[12]);
      throw new IllegalArgumentException(strings[16] + kind + strings[12]);
    }
    if (alg == null || alg.length() == 0) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[5], strings[7]);

      throw new IllegalArgumentException(strings[7]);
    }

    if (iks <= 0) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[5], strings[18]);
      throw new IllegalArgumentException(strings[18]);
    }
    if (keysize <= 0) {
      if (debug != null)
        debug.text(16384L, debugTag, strings[5], strings[9]);
      throw new IllegalArgumentException(strings[9]);
    }
    int mdOutputBlockSize = 0;
    int mdInputBlockSize = 0;
    if (alg.equalsIgnoreCase(strings[19])
        || alg.equalsIgnoreCase(strings[15])
        || alg.equalsIgnoreCase(strings[11])) {
      mdOutputBlockSize = 20; // bytes
      mdInputBlockSize = 64; // bytes
    } else if (alg.equalsIgnoreCase(strings[6])
        || alg.equalsIgnoreCase(strings[17])) {
      mdOutputBlockSize = 16; // bytes
      mdInputBlockSize = 64; // bytes
    } else {
      if (debug != null)
        debug.text(16384L, debugTag, strings[5], strings[13] + alg
            + strings[8]);
      throw new IllegalArgumentException(strings[13] + alg
          + strings[8]);
    }

    // Convert char[] key materials to byte[]
    byte[] newPassword = charsToBytes(password);

    MessageDigest sha1 = null;

    try {
      if (Security.getProvider(providerName) == null) {
        sha1 = MessageDigest.getInstance(alg, strings[14]);
      } else {
        sha1 = MessageDigest.getInstance(alg, providerName);
      }
    } catch (NoSuchProviderException nspe) {
      if (debug != null)
        debug.exception(16384L, debugTag, strings[5], nspe);
      throw new RuntimeException(strings[10]);
    }

    // Number of digest outputs needed to cover the key
    int its = roundUp(keysize, mdOutputBlockSize) / mdOutputBlockSize;

    // Diversifier block
    byte[] d = new byte[mdInputBlockSize];
    int saltLength = roundUp(salt.length, mdInputBlockSize);
    int passwordLength = roundUp(newPassword.length, mdInputBlockSize);
    // Salt and password, each repeated to a multiple of the input block size
    byte[] s = new byte[saltLength + passwordLength];

    byte[] dk = new byte[keysize];

    Arrays.fill(d, kind);
    fillRepeated(salt, s, 0, saltLength);
    fillRepeated(newPassword, s, saltLength, passwordLength);

    byte[] expandedHash = new byte[mdInputBlockSize];
    byte[] block = new byte[mdInputBlockSize];

    for (int i = 0; ; ++i) {
      sha1.update(d);
      sha1.update(s);
      byte[] Ti = sha1.digest();

      for (int j = 1; j < iks; ++j) {
        Ti = sha1.digest(Ti);
      }
      System.arraycopy(Ti, 0, dk, i * mdOutputBlockSize, Math
          .min(keysize, mdOutputBlockSize));

      if (i + 1 == its) { // last iteration
        Arrays.fill(newPassword, (byte)0x00);
        if (debug != null)
          debug.exit(16384L, debugTag, strings[5]);
        return dk;
      }

      fillRepeated(Ti, expandedHash, 0, expandedHash.length);
      BigInteger D = new BigInteger(1, expandedHash).add(BigInteger.ONE);

      // Add D + 1 to every input block of s, modulo 2^(8 * block size)
      for (int j = 0; j < s.length; j += mdInputBlockSize) {
        if (block.length != mdInputBlockSize) {
          block = new byte[mdInputBlockSize];
        }
        System.arraycopy(s, j, block, 0, mdInputBlockSize);
        block = new BigInteger(1, block).add(D).toByteArray();
        int m = block.length - mdInputBlockSize;
        if (m >= 0) {
          System.arraycopy(block, m, s, j, mdInputBlockSize);
        } else if (m < 0) {
          Arrays.fill(s, j, j + (-m), (byte)0x00);
          System.arraycopy(block, 0, s, j + (-m), block.length);
        }
      }
      keysize -= mdOutputBlockSize;
    }
  }

  /**
   * Round <code>val</code> to the nearest multiple of <code>to</code>
   * that is >= <code>val</code>.
   * @param val The value to be rounded.
   * @param to The multiple that <code>val</code> will be rounded to.
   * @return If val is a multiple of to, returns val. Otherwise returns the
   *         next larger multiple of to.
   */
  private static int roundUp(int val, int to) {
    if (debug != null) {
      debug.entry(40960L, debugTag, strings[0], new Integer(val),
          new Integer(to));
      debug.exit(40960L, debugTag, strings[0],
          (((val + to - 1) / to) * to));
    }
    return (((val + to - 1) / to) * to);
  }

  /**
   * Fill <code>where</code> from <code>offset</code> for
   * <code>length</code> bytes by copying <code>what</code> specified
   * number of times. <code>what</code> may be copied partially in the last
   * iteration.
   * @param what The array to be copied into <code>where</code>
   * @param where The destination to copy <code>what</code> into.
   * @param offset The starting location in <code>where</code> for
   *          writing.
   * @param length The number of cells of <code>where</code> to fill.
   */
  private static void fillRepeated(byte[] what, byte[] where, int offset,
      int length) {
    if (debug != null) {
      Object[] params = {
          what,
          where,
          new Integer(offset),
          new Integer(length)
      };
      debug.entry(40960L, debugTag, strings[1], params);
    }
    int iterations = what.length == 0 ? 0 : length / what.length;
    int j = 0;
    for (int i = 0; i < iterations; ++i, j += what.length) {
      System.arraycopy(what, 0, where, offset + j, what.length);
    }
    System.arraycopy(what, 0, where, offset + j, length - j);
    if (debug != null)
      debug.exit(40960L, debugTag, strings[1]);
  }

  /**
   * Convert char[] to byte [] by converting each character to 2 bytes. The
   * high order byte comes first. A non-empty result ends with two zero bytes.
   * @param chars The character array to be converted.
   * @return The bytes representing the input characters.
   */
  private static byte[] charsToBytes(char[] chars) {
    byte[] b = new byte[0];
    if (debug != null)
      debug.entry(40960L, debugTag, strings[3],
          new Integer(chars == null ? 0 : chars.length));
    if (chars == null) {
      if (debug != null)
        debug.exit(40960L, debugTag, strings[4], b);
      return b;
    }

    if (chars.length > 0)
    {
      b = new byte[(chars.length + 1) * 2];
    }
    for (int j = 0, k = 0; k < chars.length; ++k, j += 2) {
      b[j] = (byte) ((chars[k] >>> 8) & 0xff);
      b[j + 1] = (byte) (chars[k] & 0xff);
    }
    if (debug != null)
      debug.exit(40960L, debugTag, strings[2]);
    return b;
  }

  private static char[] toXorChars(String inputStr) {
    char[] charArr = inputStr.toCharArray();
    if (charArr.length == 1) {
      charArr[0] ^= 0x22;
    }
    return charArr;
  }

  private static String decodeString(char[] ar) {
    for (int i = 0; i < ar.length; i++) {
      int keySwitchVal;
      switch (i % 5) {
        case 0:  keySwitchVal = 0x28;
                 break;
        case 1:  keySwitchVal = 0x65;
                 break;
        case 2:  keySwitchVal = 0x63;
                 break;
        case 3:  keySwitchVal = 0x2B;
                 break;
        default:  keySwitchVal = 0x22;
      }
      ar[i] = (char) (ar[i] ^ keySwitchVal);
    }
    return new String(ar).intern();
  }

  private static Debug debug;

  private static String debugTag;

  private static final String[] strings;
  static {
    // The string table is stored encoded and decoded once at class load.
    providerName = decodeString(toXorChars(""));
    String[] table = new String[20];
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
    table[14] = decodeString(toXorChars(""));
    table[15] = decodeString(toXorChars(""));
    table[16] = decodeString(toXorChars(""));
    table[17] = decodeString(toXorChars(""));
    table[18] = decodeString(toXorChars(""));
    table[19] = decodeString(toXorChars(""));
    strings = table;
    debug = Debug.getInstance(decodeString(toXorChars("")));
    debugTag = decodeString(toXorChars(""));
  }

}

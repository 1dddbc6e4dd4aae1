/*
 * Models a triple-DES secret key held in one of three forms, chosen by the keyType string: clear
 * key bytes widened to 24 bytes with odd parity, an icsfToken byte array, or a ckdsLabel byte
 * array. The constructors check the input for the chosen form and store it. getEncoded, getToken
 * and getLabel hand out copies of the stored bytes, and getEncoded in turn feeds equals and
 * hashCode. readObject restores the one-form state after deserialization, and finalize zeroes
 * whatever bytes are held. The static block must run first, since every type comparison and every
 * trace call reads the decoded string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

  public class DESedeKey
    implements SecretKey
{
  /**
   * Fixed so that serialized instances stay readable; readObject relies on defaultReadObject for
   * the fields below.
   */
  static final long serialVersionUID = -7197786037005065777L;

  /**
   * Compared against decodedStrings[0], [1] and [2] to pick the form, and returned unchanged by
   * getFormat.
   */
  private String keyType;

  /**
   * In the clear form this is always 24 bytes: three 8-byte parts.
   */
  private byte[] key;

  private byte[] icsfToken;

  private byte[] ckdsLabel;

  /**
   * Every trace call below is guarded by a null check, so tracing is optional.
   */
  private static Debug debug;

  private static String className;
  private static final String[] decodedStrings;

  // Encoded string table, followed by the debug component name and the class name
  static {
    // Decoded before debug and className, though all three only need the static helpers defined at
    // the end of the class.
    decodedStrings = decodeStrings(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" });
    debug = Debug.getInstance(decodeString(toCharBuffer("")));
    className = decodeString(toCharBuffer(""));
  }

  /**
   * The offset constructor does not set keyType, so this constructor assigns decodedStrings[1]
   * after delegating. The entry trace therefore runs after the key bytes are already stored.
   */
  DESedeKey(final byte[] keyBytes) throws InvalidKeyException {
    this(keyBytes, 0);

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[14], keyBytes);
    }

    this.keyType = decodedStrings[1];

    if (debug != null)
      debug.exit(16384L, className, decodedStrings[14]);
  }

  DESedeKey(final String type, final byte[] keyBytes)
    throws InvalidKeyException
  {
    int keyLength = 0;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[14], type, keyBytes);
    }

    this.keyType = type;

    // The clear form accepts exactly 16 or 24 bytes; any other length, or null, is rejected before
    // any field is written.
    if (decodedStrings[1].equals(this.keyType)) {
      if (keyBytes != null) {
        keyLength = keyBytes.length;
      }
      if ((keyBytes == null) || ((keyLength != 16) && (keyLength != 24)))
      {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[14], decodedStrings[13]);

          debug.exit(16384L, className, decodedStrings[14]);
        }

        throw new InvalidKeyException(decodedStrings[13]);
      }

      this.icsfToken = null;
      this.ckdsLabel = null;

      this.key = new byte[24];

      if (keyLength == 24) {
        // setOddParity is given the caller's array at each 8-byte offset, and the bytes are only
        // then copied into this.key.
        DESKeyGenerator.setOddParity(keyBytes, 0);
        DESKeyGenerator.setOddParity(keyBytes, 8);
        DESKeyGenerator.setOddParity(keyBytes, 16);

        System.arraycopy(keyBytes, 0, this.key, 0, keyLength);
      }
      else
      {
        DESKeyGenerator.setOddParity(keyBytes, 0);
        DESKeyGenerator.setOddParity(keyBytes, 8);

        // Two-key triple DES: the third key part repeats the first
        System.arraycopy(keyBytes, 0, this.key, 0, keyLength);
        // For 16 input bytes K1||K2, bytes 0..7 are copied to 16..23, so key becomes K1||K2||K1.
        System.arraycopy(this.key, 0, this.key, 16, 8);
      }

    }
    else if (decodedStrings[0].equals(this.keyType))
    {
      if ((null == keyBytes) || (0 == keyBytes.length))
      {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[14], decodedStrings[11]);

          debug.exit(16384L, className, decodedStrings[14]);
        }

        throw new InvalidKeyException(decodedStrings[11]);
      }

      this.key = null;

      // Cloned, so later changes to the caller's array do not reach this key.
      this.icsfToken = ((byte[])(byte[])keyBytes.clone());
      this.ckdsLabel = null;
    }
    else if (decodedStrings[2].equals(this.keyType))
    {
      if ((null == keyBytes) || (0 == keyBytes.length))
      {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[14], decodedStrings[10]);

          debug.exit(16384L, className, decodedStrings[14]);
        }

        throw new InvalidKeyException(decodedStrings[10]);
      }

      this.key = null;

      this.icsfToken = null;
      this.ckdsLabel = ((byte[])(byte[])keyBytes.clone());
    }
    else {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[14], decodedStrings[12]);

        debug.exit(16384L, className, decodedStrings[14]);
      }

      throw new InvalidKeyException(decodedStrings[12]);
    }

    if (debug != null)
      debug.exit(16384L, className, decodedStrings[14]);
  }

  /**
   * Takes the key from keyBytes starting at offset, using at most 24 bytes. For example, 30 bytes
   * at offset 4 leaves 26, so 24 are used and 2 ignored. If 20 bytes remain, 16 are used. If 10
   * remain, the length stays 10 and the key is rejected.
   */
  DESedeKey(byte[] keyBytes, int offset)
    throws InvalidKeyException
  {
    int keyLength = 0;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[14], keyBytes, new Integer(offset));
    }

    if (keyBytes != null) {
      keyLength = keyBytes.length - offset;
      if (keyLength >= 24)
        keyLength = 24;
      else if (keyLength >= 16) {
        keyLength = 16;
      }
    }

    if ((keyBytes == null) || ((keyLength != 16) && (keyLength != 24)))
    {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[14], decodedStrings[13]);

        debug.exit(16384L, className, decodedStrings[14]);
      }

      throw new InvalidKeyException(decodedStrings[13]);
    }

    this.icsfToken = null;
    this.ckdsLabel = null;

    this.key = new byte[24];

    if (keyLength == 24) {
      DESKeyGenerator.setOddParity(keyBytes, offset);
      DESKeyGenerator.setOddParity(keyBytes, offset + 8);
      DESKeyGenerator.setOddParity(keyBytes, offset + 16);

      System.arraycopy(keyBytes, offset, this.key, 0, keyLength);
    }
    else
    {
      DESKeyGenerator.setOddParity(keyBytes, offset);
      DESKeyGenerator.setOddParity(keyBytes, offset + 8);

      System.arraycopy(keyBytes, offset, this.key, 0, keyLength);
      System.arraycopy(this.key, 0, this.key, 16, 8);
    }

    if (debug != null)
      debug.exit(16384L, className, decodedStrings[14]);  }

  /**
   * Returns a copy of the bytes for the current form. It returns null when keyType matches none of
   * the three strings, or when the token or label getter throws.
   */
  public byte[] getEncoded()
  {
    byte[] encoded = null;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[3]);
    }

    if (decodedStrings[1].equals(this.keyType))
      encoded = (byte[])(byte[])this.key.clone();
    else if (decodedStrings[0].equals(this.keyType)) {
      try {
        encoded = getToken();
      } catch (Exception e) {
        encoded = null;
      }
    } else if (decodedStrings[2].equals(this.keyType))
    {
      try {
        encoded = getLabel();
      } catch (Exception e) {
        encoded = null;
      }
    }

    return encoded;
  }

  /**
   * Yields a copy only in the icsfToken form. Any other keyType throws InvalidKeyException, which
   * getEncoded and equals catch.
   */
  public byte[] getToken()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[8]);
    }

    if (decodedStrings[0].equals(this.keyType))
    {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[8], (byte[])(byte[])this.icsfToken.clone());
      return (byte[])(byte[])this.icsfToken.clone();

    }

    if (debug != null) {
      debug.text(16384L, className, decodedStrings[8], decodedStrings[9]);

      debug.exit(16384L, className, decodedStrings[8]);
    }

    throw new InvalidKeyException(decodedStrings[9]);
  }

  /**
   * Mirrors getToken for the ckdsLabel form, throwing for any other keyType.
   */
  public byte[] getLabel()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[17]);
    }

    if (decodedStrings[2].equals(this.keyType))
    {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[17], (byte[])(byte[])this.ckdsLabel.clone());
      return (byte[])(byte[])this.ckdsLabel.clone();

    }

    if (debug != null) {
      debug.text(16384L, className, decodedStrings[17], decodedStrings[18]);

      debug.exit(16384L, className, decodedStrings[17]);
    }

    throw new InvalidKeyException(decodedStrings[18]);
  }

  /**
   * Always returns decodedStrings[22]; equals also accepts decodedStrings[19] from the other key.
   */
  public String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[29]);

      debug.exit(16384L, className, decodedStrings[29], decodedStrings[22]);
    }

    return decodedStrings[22];
  }

  /**
   * The format is the keyType string itself, so two keys of different forms report different
   * formats.
   */
  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[6]);

      debug.exit(16384L, className, decodedStrings[6], this.keyType);
    }

    return this.keyType;
  }

  public void deleteCKDSEntry()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[7]);
    }

    // Throws before the utility call unless this key is in the label form.
    byte[] label = getLabel();

    new SymmetricKeyUtils().checkReturnCode(label);

    if (debug != null)
      debug.exit(16384L, className, decodedStrings[7]);
  }

  /**
   * Sums each encoded byte, as a signed value, times its index, skipping index 0. For example,
   * encoded {9, 2, -1} gives 2*1 + (-1)*2 = 0. The sum is then XORed with the hash of
   * decodedStrings[16].
   */
  public int hashCode()
  {
    int sum = 0;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[15]);
    }

    byte[] encoded = getEncoded();
    for (int i = 1; i < encoded.length; i++) {
      int value = encoded[i];
      sum += value * i;
    }

    int hash = sum ^ decodedStrings[16].hashCode();

    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[15], hash);
    }

    return hash;
  }

  /**
   * Checks run in order from cheapest to costliest: same reference, then type, then algorithm,
   * then format, and only then the byte comparison.
   */
  public boolean equals(Object obj)
  {
    boolean result = false;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[28], obj);
    }

    if (this == obj) {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[25], true);
      return true;
    }

    if (!(obj instanceof DESedeKey)) {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[21], false);
      return false;
    }
    SecretKey secretKey = (SecretKey)obj;

    String algorithm = secretKey.getAlgorithm();
    // Algorithm names are matched case-insensitively against either of two accepted strings.
    if ((!algorithm.equalsIgnoreCase(decodedStrings[22])) && (!algorithm.equalsIgnoreCase(decodedStrings[19])))
    {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[26], false);
      return false;
    }

    // Format must match exactly, so a clear key never equals a token or label key even if their
    // bytes coincide.
    if (!((DESedeKey)obj).getFormat().equals(this.keyType))
    {
      if (debug != null)
        debug.exit(16384L, className, decodedStrings[23], false);
      return false;
    }
    byte[] thisEncoded = (byte[])null;
    byte[] otherEncoded = (byte[])null;
    try
    {
      thisEncoded = getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, decodedStrings[20], e);

        debug.exit(16384L, className, decodedStrings[20], false);
      }

      return false;
    }

    try {
      otherEncoded = ((DESedeKey)obj).getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, decodedStrings[27], e);

        debug.exit(16384L, className, decodedStrings[27], false);
      }

      return false;
    }

    result = Arrays.equals(thisEncoded, otherEncoded);

    // The other key's copy is overwritten with zeros once the comparison is done.
    Arrays.fill(otherEncoded, (byte)0);

    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[24], result);
    }

    return result;
  }

  /**
   * After the default read, re-clones the array for the current form and nulls the other two. Only
   * one form is held afterwards, whatever the stream contained.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    if (debug != null) {
      debug.entry(8192L, className, decodedStrings[5], in);
    }

    in.defaultReadObject();

    if (decodedStrings[1].equals(this.keyType)) {
      this.key = ((byte[])(byte[])this.key.clone());

      this.icsfToken = null;
      this.ckdsLabel = null;
    } else if (decodedStrings[0].equals(this.keyType)) {
      this.key = null;

      this.icsfToken = ((byte[])(byte[])this.icsfToken.clone());
      this.ckdsLabel = null;
    } else if (decodedStrings[2].equals(this.keyType)) {
      this.key = null;

      this.icsfToken = null;
      this.ckdsLabel = ((byte[])(byte[])this.ckdsLabel.clone());
    }

    if (debug != null)
      debug.exit(8192L, className, decodedStrings[5]);
  }

  /**
   * Zeroes and drops only the first non-null array in the order key, icsfToken, ckdsLabel; the
   * constructors leave just one of these set.
   */
  protected void finalize()
  {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[4]);
    }

    if (this.key != null)
    {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
    else if (null != this.icsfToken)
    {
      Arrays.fill(this.icsfToken, (byte)0);
      this.icsfToken = null;
    }
    else if (null != this.ckdsLabel)
    {
      Arrays.fill(this.ckdsLabel, (byte)0);
      this.ckdsLabel = null;
    }

    if (debug != null)
      debug.exit(16384L, className, decodedStrings[4]);
  }

  // Single-character strings get an extra XOR on their only character
  private static char[] toCharBuffer(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x1C));
    }
    return chars;
  }

  // XORs each character with a five-value repeating key
  private static String decodeString(char[] chars) {
    // Index i uses the mask at position i % 5; for example, index 7 uses the third mask.
    if (chars.length == 0) return "";
    int i = 0;
    do {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 17;
        break;
      case 1:
        mask = 22;
        break;
      case 2:
        mask = 5;
        break;
      case 3:
        mask = 32;
        break;
      default:
        mask = 28;
      }

      chars[i] = ((char)(mask ^ chars[i]));
      i++;
    } while (i < chars.length);

    // Interned so that equal decoded strings share one instance.
    return new String(chars).intern();
  }

  /**
   * Decodes the array in place and returns the same array.
   */
  private static String[] decodeStrings(String[] encoded) {
    for (int i = 0; i < encoded.length; i++) {
      encoded[i] = decodeString(toCharBuffer(encoded[i]));
    }
    return encoded;
  }
}

/*
 * Holds a private copy of key bytes together with a type name that must match strings[0],
 * strings[2] or strings[4]. Under strings[0], the type the constructors without a type argument
 * use, exactly eight bytes from the offset are kept; under the other two types, everything from
 * the offset to the end is kept. The static isParityAdjusted checks DES odd parity on eight bytes
 * without building a spec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class DESKeySpec implements KeySpec
{
  public static final int DES_KEY_LEN = 8;
  private byte[] key;
  private String type;
  // key type names and messages, in the order of DESedeKeySpec's table; blank like every
  // decoded string of this package
  private static final String[] strings = { "", "", "", "", "", "", "" };

  public DESKeySpec(byte[] key)
    throws InvalidKeyException
  {
    this(key, 0, strings[0]);
  }
  public DESKeySpec(byte[] key, String type) throws InvalidKeyException {
    this(key, 0, type);
  }
  public DESKeySpec(byte[] key, int offset) throws InvalidKeyException {
    this(key, offset, strings[0]);
  }
  /**
   * Checks run in a fixed order: null key, then an empty array, then an unknown type. Only the
   * strings[0] branch checks the length left after the offset.
   */
  public DESKeySpec(byte[] key, int offset, String type) throws InvalidKeyException { if (key == null)
      throw new InvalidKeyException(strings[3]);
    if (key.length == 0)
      throw new InvalidKeyException(strings[5]);
    if ((!strings[0].equals(type)) && (!strings[2].equals(type)) && (!strings[4].equals(type)))
    {
      throw new InvalidKeyException(strings[6]);
    }
    this.type = type;
    // Example: a 24-byte array at offset 8 keeps bytes 8 to 15 under strings[0], and all 16 bytes
    // from 8 to 23 under another type.
    if (strings[0].equals(this.type)) {
      if (key.length - offset < 8)
        throw new InvalidKeyException(strings[1]);
      this.key = new byte[8];
      System.arraycopy(key, offset, this.key, 0, 8);
    } else {
      this.key = new byte[key.length - offset];
      System.arraycopy(key, offset, this.key, 0, key.length - offset); }
  }

  public byte[] getKey() {
    // Returns a clone so that callers cannot change the stored key.
    return (byte[])this.key.clone();
  }
  public String getType() {
    return type;
  }

  // true when each of the eight bytes from offset has odd parity
  public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException
  {
    if (key.length - offset < 8)
      throw new InvalidKeyException(strings[1]);
    for (int i = 0; i < 8; i++) {
      // The mask stops sign extension from adding bits: 0x80 has one bit set and passes, 0xFE has
      // seven and passes, and 0x00 has none and returns false.
      if (Integer.bitCount(key[offset + i] & 0xff) % 2 == 0)
        return false;
    }
    return true;
  }
}

/*
 * Holds a copy of triple-DES key material together with a type string that must match one of three
 * accepted values from the class's string table. The four-argument constructor does all validation
 * and copying, and the shorter constructors delegate to it with offset 0, the default type
 * strings[0], or both. getKey hands out a fresh clone, so callers cannot alter the stored bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class DESedeKeySpec implements KeySpec
{
  public static final int DES_EDE_KEY_LEN = 24;  
  private byte[] key;
  private String type;
  private static final String[] strings;
  
  public DESedeKeySpec(byte[] key)
    throws InvalidKeyException
  {
    this(key, 0, strings[0]);
  }
  public DESedeKeySpec(byte[] key, String type) throws InvalidKeyException {
    this(key, 0, type);
  }
  public DESedeKeySpec(byte[] key, int offset) throws InvalidKeyException {
    this(key, offset, strings[0]);
  }
  /**
   * Null and empty checks run before the type check. Only the default type strings[0] is cut to
   * exactly 24 bytes, so a 30-byte array at offset 2 keeps bytes 2 to 25. Other types keep
   * everything from offset to the end, so 28 bytes at offset 4 keeps 24.
   */
  public DESedeKeySpec(byte[] key, int offset, String type) throws InvalidKeyException { if (key == null)
      throw new InvalidKeyException(strings[3]);
    if (key.length == 0)
      throw new InvalidKeyException(strings[5]);
    if ((!strings[0].equals(type)) && (!strings[2].equals(type)) && (!strings[4].equals(type)))
    {
      throw new InvalidKeyException(strings[6]);
    }
    this.type = type;
    if (strings[0].equals(this.type)) {
      if (key.length - offset < 24)
        throw new InvalidKeyException(strings[1]);
      this.key = new byte[24];
      System.arraycopy(key, offset, this.key, 0, 24);
    } else {
      this.key = new byte[key.length - offset];
      System.arraycopy(key, offset, this.key, 0, key.length - offset); }
  }

  public byte[] getKey() {
    return (byte[])this.key.clone();
  }
  public String getType() {
    return type;
  }

  public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException
  {
    // Checks the three 8-byte DES subkeys at offset, offset+8 and offset+16, and each one must
    // pass DESKeySpec's parity test.
    if (key.length - offset < 24)
      throw new InvalidKeyException(strings[1]);
    return (DESKeySpec.isParityAdjusted(key, offset)) && (DESKeySpec.isParityAdjusted(key, offset + 8)) && (DESKeySpec.isParityAdjusted(key, offset + 16));
  }
 static
  {
    // XOR-decodes the string table
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] local = new String[7];
    for (int k = 0; k < encoded.length; k++) {
      char[] chars = encoded[k].toCharArray();
      int n = 0;
      while (n < chars.length) {
        int mask;
        switch (n % 5) {
        case 0:
          mask = 98; break;
        case 1:
          mask = 31; break;
        case 2:
          mask = 24; break;
        case 3:
          mask = 45; break;
        default:
          mask = 13;
        }
        chars[n] = (char)(chars[n] ^ mask);
        n++;
      }
      local[k] = new String(chars).intern();
    }
    strings = local;
  }
}

/*
 * Builds a password-based secret key that stores a password as one byte per character. It accepts
 * a PBEKeySpec, a PKCS5KeySpec, or a SecretKeySpec whose bytes are decoded to characters first.
 * Every character must be printable ASCII, and the temporary char array is overwritten once
 * copied. getEncoded returns clones of the stored bytes. equals and hashCode combine those bytes
 * with the algorithm name. readObject re-clones the array after deserialization, and finalize
 * zeros it. The static string table is built at class load by XOR-masking each entry.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey
  implements SecretKey
{
    /**
     * One byte per password character. getEncoded hands out clones, and finalize zeros the array.
     */
    private byte[] key;
    static final long serialVersionUID = 6550714301310581595L;
    
    private static Debug debug;
    private static String className;
    private static final String[] strings;
    // decodes the string table, then the debug name and the class name
    static
    {
      String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        decoded[i] = xorToString(xorToChars(encoded[i]));
      }
      strings = decoded;
      debug = Debug.getInstance(xorToString(xorToChars("")));
      className = xorToString(xorToChars(""));
    }
    
    public PBEKey(KeySpec keySpec)
      throws InvalidKeySpecException
    {
      if (debug != null) {
        debug.entry(16384L, className, strings[12], keySpec);
      }
      // Only these three spec types are accepted; anything else fails before a password is read.
      if (((!(keySpec instanceof PBEKeySpec)) && (!(keySpec instanceof PKCS5KeySpec))) && (!(keySpec instanceof SecretKeySpec)))
      {
        if (debug != null) {
          debug.text(16384L, className, strings[12], strings[14]);
        }
        throw new InvalidKeySpecException(strings[14]);
      }
      char[] password = null;
      if ((keySpec instanceof PBEKeySpec)) {
        password = ((PBEKeySpec)keySpec).getPassword();
      }
      if ((keySpec instanceof PKCS5KeySpec)) {
        password = ((PKCS5KeySpec)keySpec).getPassword();
      }
      if ((keySpec instanceof SecretKeySpec)) {
        try
        {
          byte[] encodedkey = ((SecretKeySpec)keySpec).getEncoded();
          // The key bytes are decoded with the charset named by strings[16]. If that charset is
          // unsupported, the failure is raised as an unchecked RuntimeException, not
          // InvalidKeySpecException.
          password = new String(encodedkey, strings[16]).toCharArray();
        }
        catch (UnsupportedEncodingException e)
        {
          if (debug != null) {
            debug.exception(16384L, className, strings[12], e);
          }
          throw new RuntimeException(strings[13]);
        }
      }
      // Guards against a spec that yields no password. An empty array passes and produces an empty
      // key.
      if (password == null)
      {
        if (debug != null) {
          debug.text(16384L, className, strings[12], strings[15]);
        }
        throw new InvalidKeySpecException(strings[15]);
      }
      for (int i = 0; i < password.length; i++) {
        // Only space (0x20) through tilde (0x7E) is allowed, so a tab (0x09) or é (0xE9) is
        // rejected.
        if ((password[i] < ' ') || (password[i] > '~'))
        {
          if (debug != null) {
            debug.text(16384L, className, strings[12], strings[11]);
          }
          throw new InvalidKeySpecException(strings[11]);
        }
      }
      this.key = new byte[password.length];
      for (int i = 0; i < password.length; i++) {
        // Every character is at most 0x7E, so masking with 0x7F keeps the value; 'A' (0x41)
        // becomes byte 0x41.
        this.key[i] = ((byte)(password[i] & 0x7F));
      }
      // Overwrites the char array once its bytes are stored in key.
      Arrays.fill(password, ' ');
      if (debug != null) {
        debug.exit(16384L, className, strings[12]);
      }
    }
    
    public byte[] getEncoded()
    {
      if (debug != null)
      {
        debug.entry(16384L, className, strings[10]);debug.exit(16384L, className, strings[10], (byte[])this.key.clone());
      }
      return (byte[])this.key.clone();
    }
    
    public String getAlgorithm()
    {
      if (debug != null)
      {
        debug.entry(16384L, className, strings[2]);debug.exit(16384L, className, strings[0], strings[1]);
      }
      return strings[1];
    }
    
    public String getFormat()
    {
      if (debug != null)
      {
        debug.entry(16384L, className, strings[0]);debug.exit(16384L, className, strings[0], strings[17]);
      }
      return strings[17];
    }
    
    public int hashCode()
    {
      if (debug != null) {
        debug.entry(16384L, className, strings[9]);
      }
      int hash = 0;
      // The loop starts at index 1, so the first byte never affects the hash. For key {5, 2, 3}
      // the sum is 2*1 + 3*2 = 8, which is then XORed with the hash of the lower-cased algorithm
      // name. Equal keys still get equal hashes, since equals compares every byte.
      for (int i = 1; i < this.key.length; i++) {
        hash += this.key[i] * i;
      }
      hash ^= getAlgorithm().toLowerCase().hashCode();
      if (debug != null) {
        debug.exit(16384L, className, strings[9], hash);
      }
      return hash;
    }
    
    public boolean equals(Object obj)
    {
      if (debug != null) {
        debug.entry(16384L, className, strings[7]);
      }
      if (obj == this)
      {
        if (debug != null) {
          debug.exit(16384L, className, strings[4], true);
        }
        return true;
      }
      if (!(obj instanceof SecretKey))
      {
        if (debug != null) {
          debug.exit(16384L, className, strings[6], false);
        }
        return false;
      }
      SecretKey that = (SecretKey)obj;
      // This is a prefix match: any SecretKey whose upper-cased algorithm begins with this key's
      // algorithm name qualifies.
      if (!that.getAlgorithm().toUpperCase().startsWith(strings[1]))
      {
        if (debug != null) {
          debug.exit(16384L, className, strings[8], false);
        }
        return false;
      }
      byte[] thatKey = that.getEncoded();
      boolean ret = Arrays.equals(this.key, thatKey);
      // The array returned by the other key is zeroed after comparison so its bytes do not linger.
      Arrays.fill(thatKey, (byte)0);
      if (debug != null) {
        debug.exit(16384L, className, strings[5], ret);
      }
      return ret;
    }
    
    private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException
    {
      if (debug != null) {
        debug.entry(8192L, className, strings[18], stream);
      }
      stream.defaultReadObject();
      // Cloning gives this key its own array, so another object read from the same stream that
      // refers to that array cannot change it.
      this.key = ((byte[])this.key.clone());
      if (debug != null) {
        debug.exit(8192L, className, strings[18]);
      }
    }
    
    protected void finalize()
    {
      if (debug != null) {
        debug.entry(16384L, className, strings[3]);
      }
      // The null check lets finalize run on a key whose array was already cleared.
      if (this.key != null)
      {
        Arrays.fill(this.key, (byte)0);
        this.key = null;
      }
      if (debug != null) {
        debug.exit(16384L, className, strings[3]);
      }
    }

    private static char[] xorToChars(String s)
    {
      // The loop body runs once: any length except one returns the array unchanged, and a single
      // character falls through to be masked.
      char[] chars = s.toCharArray();
      int length;
      do
      {
        length = chars.length;
        if (length != 1) {
          return chars;
        }
      } while (length == 0);
      // a single character is masked on its own
      chars[0] ^= 0x21;
      return chars;
    }

    private static String xorToString(char[] chars)
    {
      if (chars.length == 0) return "";
      int i = 0;
      do
      {
        int mask;
        // Masks cycle by position modulo 5; index 8 gives 8 % 5 = 3 and mask 119. A one-character
        // input, already XORed with 0x21 by xorToChars, gets mask 8 here, a net 0x29.
        switch (i % 5)
        {
        case 0: 
          mask = 8;
          break;
        case 1: 
          mask = 3;
          break;
        case 2: 
          mask = 68;
          break;
        case 3: 
          mask = 119;
          break;
        default: 
          mask = 33;
          break;
        }
        chars[i] = (char)(chars[i] ^ mask);
        i++;
      } while (i < chars.length);
      return new String(chars).intern();
    }

}

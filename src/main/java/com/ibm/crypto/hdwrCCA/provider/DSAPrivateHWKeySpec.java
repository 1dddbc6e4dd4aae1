/*
 * Holds a hardware DSA private key as a copied label, a DSAKeyHWAttributes object and a
 * DSAParameterSpec, all set once by the constructor and read back through getters. Every method
 * wraps its work in entry and exit trace calls that run only when the static Debug instance,
 * looked up in the static initializer, is non-null. The trace text comes from the strings array,
 * which decode and toChars fill before any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

/**
* Key specification for a hardware DSA private key, made up of a key label,
* the hardware key attributes and the DSA parameters.
*/

public class DSAPrivateHWKeySpec
implements KeySpec
{
  /**
   * Private copy of the caller's label, never handed out directly, so later changes to either
   * array leave this one unchanged.
   */
  private byte[] keyBytes;
  private DSAKeyHWAttributes attributes = null;
  private DSAParameterSpec paramSpec;

	//for debugging
  private static Debug debug = null;
  private static String className = null;
  /**
   * Trace labels: index 0 is used by getLabel, 1 by getDSAParamSpec, 2 by the constructor and 3 by
   * getAttributes.
   */
  private static final String[] strings;
  static
  {
    String[] values = new String[4];
    values[0] = decode(toChars(""));
    values[1] = decode(toChars(""));
    values[2] = decode(toChars(""));
    values[3] = decode(toChars(""));
    strings = values;
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }
  
  public DSAPrivateHWKeySpec(byte[] label, DSAParameterSpec spec, byte type)
  {
    if (debug != null)
    {
      Object[] args = { label, spec, new Byte(type) };
      debug.entry(16384L, className, strings[2], args);
    }
    // Cloning throws NullPointerException for a null label, after the entry trace has already been
    // written.
    keyBytes = ((byte[])label.clone());
    
    if (type != 0) {
      attributes = new DSAKeyHWAttributes((byte) 0, (byte)3);
    } else {
      attributes = new DSAKeyHWAttributes(type, (byte)3);
    }
    // The parameter spec is kept by reference, unlike the label, and is not checked for null.
    paramSpec = spec;
    
    if (debug != null) {
      debug.exit(16384L, className, strings[2]);
    }
  }
  
  public byte[] getLabel()
  {
    // A fresh copy on every call keeps callers from changing the stored label.
    byte[] labelCopy = (byte[])keyBytes.clone();
    
    if (debug != null)
    {
      debug.entry(16384L, className, strings[0]);
      debug.exit(16384L, className, strings[0], labelCopy);
    }
    return labelCopy;
  }
  
  public DSAKeyHWAttributes getAttributes()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[3]);
      debug.exit(16384L, className, strings[3], attributes);
    }
    return attributes;
  }
  
  public DSAParameterSpec getDSAParamSpec()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[1]);
      debug.exit(16384L, className, strings[1], paramSpec);
    }
    return paramSpec;
  }
  
  // First decoding step: only a single-character string is masked here.
  private static char[] toChars(String value)
  {
    char[] chars = value.toCharArray();
    int length;
    do
    {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0xf;
    return chars;
  }
  
  // Second decoding step: every character is masked with a five-value repeating key.
  private static String decode(char[] chars)
  {
    if (chars.length == 0) return "";
    int index = 0;
    do
    {
      int mask;
      switch (index % 5)
      {
      case 0: 
        mask = 17; break;
      case 1: 
        mask = 115; break;
      case 2: 
        mask = 31; break;
      case 3: 
        mask = 99; break;
      default: 
        mask = 15;
      }
      chars[index] = (char)(chars[index] ^ mask);
      index++;
    } while (index < chars.length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}

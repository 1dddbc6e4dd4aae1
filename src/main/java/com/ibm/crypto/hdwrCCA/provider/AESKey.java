/*
 * Holds an AES secret key in one of three forms, chosen by the key type given at construction: a
 * clear key of 16, 24 or 32 bytes, an ICSF secure token, or a CKDS label. After construction only
 * the byte array matching keyType is set. getEncoded, getToken and getLabel hand out clones of it,
 * and equals and hashCode are built on getEncoded. Every key type, message and trace name comes
 * from the strings table, which is filled once at class load by decode(toChars(...)) before the
 * static block sets up tracing. Each method wraps its work in debug entry and exit calls when
 * tracing is on.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class AESKey implements SecretKey
{
    static final long serialVersionUID = -3809229116514182961L;
  /**
   * Selects which of the three arrays below is in use. It is compared against strings[4],
   * strings[1] and strings[3], and getFormat also returns it as the format.
   */
  private String keyType;     
  private byte[] key;         // for clear key
  private byte[] icsfToken;   // for ICSF secure key
  private byte[] ckdsLabel;   // for ICSF CKDS label/handle
  /**
   * Only setCanBeStored and getCanBeStored read or write this flag; nothing else in this class
   * acts on it.
   */
  private boolean canBeStored = true;
  
  /**
   * Every trace call checks this for null first, so a null instance simply turns tracing off.
   */
  private static Debug debug;
  private static String className;

  /// Prepares an encoded constant: strings of one char get their first char flipped
  private static char[] toChars(String s) {
    // The loop makes at most one pass. Any length other than 1, including zero, returns from
    // inside it unchanged. For length 1 the condition length == 0 is false, so control falls
    // through to the XOR with 0x76. For example, a 3-char input comes back as is.
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x76;
    return chars;
  }

  /// Decodes an encoded constant with a repeating five-value XOR mask
  private static String decode(char[] chars) {
    // Empty input returns at once, because the do-while below would otherwise touch chars[0]
    // before testing the length.
    if (chars.length == 0) return "";
    int i = 0;
    do {
      int mask;
      // The mask is chosen by i % 5, so the five values repeat along the array. For example, index
      // 7 gives 7 % 5 = 2 and uses 0x06.
      switch (i % 5) {
      case 0: mask = 0x6c; break;
      case 1: mask = 0x54; break;
      case 2: mask = 0x06; break;
      case 3: mask = 0x75; break;
      default: mask = 0x76;
      }
      chars[i] ^= mask;
      i++;
    } while (i < chars.length);
    // The array is changed in place and the result is interned, so equal constants share one
    // String instance.
    return new String(chars).intern();
  }

  /**
   * Static initializers run in order, so this table is complete before the static block below and
   * before any constructor or method reads an entry.
   */
  private static final String[] strings = { 
     /* 0*/ decode(toChars("")),
     /* 1*/ decode(toChars("")),
     /* 2*/ decode(toChars("")),
     /* 3*/ decode(toChars("")),
     /* 4*/ decode(toChars("")),
     /* 5*/ decode(toChars("")),
     /* 6*/ decode(toChars("")),
     /* 7*/ decode(toChars("")),
     /* 8*/ decode(toChars("")),
     /* 9*/ decode(toChars("")),
     /*10*/ decode(toChars("")),
     /*11*/ decode(toChars("")),
     /*12*/ decode(toChars("")),
     /*13*/ decode(toChars("")),
     /*14*/ decode(toChars("")),
     /*15*/ decode(toChars("")),
     /*16*/ decode(toChars("")),
     /*17*/ decode(toChars("")),
     /*18*/ decode(toChars("")),
     /*19*/ decode(toChars("")),
     /*20*/ decode(toChars("")),
     /*21*/ decode(toChars("")),
     /*22*/ decode(toChars("")),
     /*23*/ decode(toChars("")),
     /*24*/ decode(toChars("")),
     /*25*/ decode(toChars("")),
     /*26*/ decode(toChars("")),
     /*27*/ decode(toChars("")),
     /*28*/ decode(toChars("")),
     /*29*/ decode(toChars("")),
     /*30*/ decode(toChars(""))
  };
  
  static {
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }
  
  /// Constructor with encoded key - getEncoded returns a clone of this byte array
  AESKey(byte[] bAesKey) throws InvalidKeyException {
    // Delegates with the key type in strings[4], so the input must be 16, 24 or 32 bytes or
    // InvalidKeyException is thrown. The entry trace comes after delegation because this() must be
    // the first statement.
    this(strings[4], bAesKey);
    if (debug != null) debug.entry(16384L, className, strings[23], bAesKey);
    if (debug != null) debug.exit(16384L, className, strings[23]);
  }

  /// Constructor with a key type and the matching clear key, token or label
  AESKey(String sKeyType, byte[] bTokenOrLabel) throws InvalidKeyException {
    if (debug != null) debug.entry(16384L, className, strings[23], sKeyType, bTokenOrLabel);
    keyType = sKeyType;
    // initialize local storage
    if (strings[4].equals(keyType)) {
      // For null input len stays 0, so the size test fails and the throw path is taken.
      int len = 0; 
      if (bTokenOrLabel != null) len = bTokenOrLabel.length;
      if ((bTokenOrLabel != null) && 
          (len == 16 || len == 24 || len == 32)) { 
        // The clone keeps later changes to the caller's array from reaching this key.
        key = bTokenOrLabel.clone();
        icsfToken = null;
        ckdsLabel = null;      
      }
      else {
        if (debug != null) debug.text(16384L, className, strings[23], strings[26]);
        if (debug != null) debug.exit(16384L, className, strings[23]);
        throw new InvalidKeyException(strings[26]); 
      }
    }
    else if (strings[1].equals(keyType)) {
      // Tokens have no length rule here: any non-empty array is accepted.
      if ((null == bTokenOrLabel) || (0 == bTokenOrLabel.length)) {
        if (debug != null) debug.text(16384L, className, strings[23], strings[28]);
        if (debug != null) debug.exit(16384L, className, strings[23]);
        throw new InvalidKeyException(strings[28]);
      }
      key = null;
      icsfToken = bTokenOrLabel.clone();
      ckdsLabel = null;
    }
    else if (strings[3].equals(keyType)) {
      // As with tokens, a label only has to be non-null and non-empty.
      if ((null == bTokenOrLabel) || (0 == bTokenOrLabel.length)) {
        if (debug != null) debug.text(16384L, className, strings[23], strings[27]);
        if (debug != null) debug.exit(16384L, className, strings[23]);
        throw new InvalidKeyException(strings[27]);
      } 
      key = null;
      icsfToken = null;  
      ckdsLabel = bTokenOrLabel.clone();
    }
    else { 
      // Any other key type is rejected, so a constructed key always holds one of the three forms.
      if (debug != null) debug.text(16384L, className, strings[23], strings[29]);
      if (debug != null) debug.exit(16384L, className, strings[23]);
      throw new InvalidKeyException(strings[29]);
    }
    if (debug != null) debug.exit(16384L, className, strings[23]);
  }
  
  /// return key encoded form depending on keyType
  @Override
  public byte[] getEncoded() {
    if (debug != null) debug.entry(16384L, className, strings[15]);
    // Stays null if keyType matches none of the three branches.
    byte[] eKey = null;
    if (strings[4].equals(keyType)) {
      eKey = key.clone();
    }
    else if (strings[1].equals(keyType)) {
      try {
        eKey = getToken();
      } catch(Exception e) {
        // implementation note: null is returned
        eKey = null; 
      }
    }
    else if (strings[3].equals(keyType)) {
      try {
        eKey = getLabel();
      } catch(Exception e) {
        eKey = null;
      }
    }
    if (debug != null) debug.exit(16384L, className, strings[15], eKey);
    return eKey;
  }
  
  /// Get the secure token.
  public byte[] getToken() throws InvalidKeyException {
    if (debug != null) debug.entry(16384L, className, strings[2]);
    // Returns a clone so callers cannot change the stored token. Any other key type throws instead
    // of returning null, which getEncoded turns into a null result.
    if (strings[1].equals(keyType)) {
      if (debug != null) debug.exit(16384L, className, strings[2], icsfToken.clone()); 
      return icsfToken.clone();
    }
    if (debug != null) debug.text(16384L, className, strings[2], strings[0]);
    if (debug != null) debug.exit(16384L, className, strings[2]);
    throw new InvalidKeyException(strings[0]);
  }
  
  /// Get the CKDS label.
  public byte[] getLabel() throws InvalidKeyException {
    if (debug != null) debug.entry(16384L, className, strings[21]);
    // Same rule as getToken: a clone for label keys, an InvalidKeyException for every other type.
    if (strings[3].equals(keyType)) {
      if (debug != null) debug.exit(16384L, className, strings[21], ckdsLabel.clone()); 
      return ckdsLabel.clone();
    }
    if (debug != null) debug.text(16384L, className, strings[21], strings[22]);
    if (debug != null) debug.exit(16384L, className, strings[21]);
    throw new InvalidKeyException(strings[22]);
  }
  
  /// return algorithm name
  @Override
  public String getAlgorithm(){
    if (debug != null) debug.entry(16384L, className, strings[30]);
    if (debug != null) debug.exit(16384L, className, strings[30], strings[12]);
    // The algorithm name is a fixed constant, independent of keyType. equals checks the other key
    // against this same entry.
    return strings[12];
  }
  
  /// return key format name
  @Override
  public String getFormat(){
    if (debug != null) debug.entry(16384L, className, strings[19]);
    if (debug != null) debug.exit(16384L, className, strings[19], keyType);
    // The format is the key type itself, so keys of different forms fail the format test in
    // equals.
    return keyType;
  }

  /// the value of canBeStored is set here
  protected void setCanBeStored(boolean value) {
    if (debug != null) debug.entry(16384L, className, strings[20]);
    if (debug != null) debug.exit(16384L, className, strings[20], value);
    canBeStored = value;
  }
  
  /// return the status of canBeStored
  protected boolean getCanBeStored() {
    if (debug != null) debug.entry(16384L, className, strings[17]);
    if (debug != null) debug.exit(16384L, className, strings[17], canBeStored);
    return canBeStored;
  }
  
  /// delete the CKDS data entry which contains the CKDS label and related data if any
  public void deleteCKDSEntry() throws InvalidKeyException {
    if (debug != null) debug.entry(16384L, className, strings[18]);
    // getLabel throws InvalidKeyException unless this is a label key, so clear keys and tokens
    // never reach SymmetricKeyUtils.
    byte[] label = getLabel();
    new SymmetricKeyUtils().checkReturnCode(label);
    if (debug != null) debug.exit(16384L, className, strings[18]);
  }
  
  @Override
  public int hashCode() {
    int retval = 0;
    if (debug != null) debug.entry(16384L, className, strings[24]);
    // Adds each byte from index 1 onward multiplied by its index, then XORs in the hash of a
    // constant string. For example, encoded bytes {5, 2, 3} give 2*1 + 3*2 = 8 before the XOR.
    byte[] b = this.getEncoded();
    for (int i = 1; i < b.length; i ++)
      retval += b[i] * i;
    retval ^= strings[25].hashCode();
    if (debug != null) debug.exit(16384L, className, strings[24], retval);
    return retval;
  }

  /// If the two AESKey objects are of the same class, algorithm and format and the
  /// results of getEncoded() for each match, return true.
  @Override
  public boolean equals(Object another) {
    if (debug != null) debug.entry(16384L, className, strings[9], another);
    if (this == another) {
      if (debug != null) debug.exit(16384L, className, strings[13], true);
      return true;
    }
    else if (another instanceof AESKey == false) {
      if (debug != null) debug.exit(16384L, className, strings[7], false); 
      return false;
    }
    else if (!((AESKey)another).getAlgorithm().equalsIgnoreCase(strings[12])) {
      if (debug != null) debug.exit(16384L, className, strings[10], false); 
      return false;
    } 
    else if (!((AESKey)another).getFormat().equals(keyType)) {
      if (debug != null) debug.exit(16384L, className, strings[14], false);
      return false; 
    }
    
    boolean result = false;
    byte[] myEncoded = null, anotherEncoded = null;
    try {
      // getEncoded already catches getter failures, so these catch blocks only see unexpected
      // runtime exceptions.
      myEncoded = this.getEncoded();
    } catch(Exception e) {
      if (debug != null) debug.exception(16384L, className, strings[8], e);
      if (debug != null) debug.exit(16384L, className, strings[8], false);
      return false;
    }
    try {
      anotherEncoded = ((AESKey)another).getEncoded();
    } catch(Exception e) {
      if (debug != null) debug.exception(16384L, className, strings[11], e);
      if (debug != null) debug.exit(16384L, className, strings[11], false);
      return false;
    }
    // After the compare, only the other key's encoded copy is zeroed. For a clear key that copy is
    // a fresh clone, so the stored array is left untouched.
    result = java.util.Arrays.equals(myEncoded, anotherEncoded);
    java.util.Arrays.fill(anotherEncoded, (byte)0);
    if (debug != null) debug.exit(16384L, className, strings[6], result);
    return result;
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (debug != null) debug.entry(8192L, className, strings[5], in);
    // defaultReadObject restores keyType and the arrays. The array in use is then replaced by a
    // clone so this object does not share the instance built by deserialization, and the other two
    // are set to null.
    in.defaultReadObject();
    // initialize local storage
    if (strings[4].equals(keyType)) {
        key = key.clone();
        icsfToken = null;
        ckdsLabel = null;  
    }
    else if (strings[1].equals(keyType)) {
      key = null;
      icsfToken = icsfToken.clone();
      ckdsLabel = null;
    }
    else if (strings[3].equals(keyType)) {
      key = null;
      icsfToken = null;      
      ckdsLabel = ckdsLabel.clone();
    }
    if (debug != null) debug.exit(8192L, className, strings[5]);
  }
  
  // Clears the key, token or label held by this object when it is finalized.
  @Override
  protected void finalize(){
    if (debug != null) debug.entry(16384L, className, strings[16]);
    
    // make sure we destroy the key
    if (key != null) {
      java.util.Arrays.fill(key, (byte)0);
      key = null;
    } 
    else 
    if (null != icsfToken) {
      java.util.Arrays.fill(icsfToken, (byte)0);
      icsfToken = null; 
    }
    else 
    if (null != ckdsLabel) {
      java.util.Arrays.fill(ckdsLabel, (byte)0);
      ckdsLabel = null;
    }
    
    if (debug != null) debug.exit(16384L, className, strings[16]);
  }
}

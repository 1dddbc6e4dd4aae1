package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The <code>DSAPublicKey</code> class provides the public key, its parameters, and a byte array
 * token representation to use during Digital Signature Algorithm (DSA) operations.
 */
final class DSAPublicKey
extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
  private BigInteger y;
  static int number = 0;
  private int id;
  private byte[] token;
  //for serialization
  static final long serialVersionUID = 3427401475246011291L;
  //for debugging
  private static Debug debug = null;
  private static String className = null;
  private static final String[] strings;
  static
  {
    String[] values = new String[13];
    values[0] = decode(toChars(""));
    values[1] = decode(toChars(""));
    values[2] = decode(toChars(""));
    values[3] = decode(toChars(""));
    values[4] = decode(toChars(""));
    values[5] = decode(toChars(""));
    values[6] = decode(toChars(""));
    values[7] = decode(toChars(""));
    values[8] = decode(toChars(""));
    values[9] = decode(toChars(""));
    values[10] = decode(toChars(""));
    values[11] = decode(toChars(""));
    values[12] = decode(toChars(""));
    strings = values;
    number = 0;
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }
  

  /**
   * Construct a DSA public key from its y value and the DSA parameters p, q and g,
   * and build its token.
   *
   * @param yVal the public value y.
   * @param p    the prime p.
   * @param q    the sub-prime q.
   * @param g    the base g.
   * @throws InvalidKeyException if the key cannot be encoded or the parameters are rejected.
   */
  public DSAPublicKey(BigInteger yVal, BigInteger p, BigInteger q, BigInteger g)
  throws InvalidKeyException
  {
    if (debug != null)
    {
      Object[] args = { yVal, p, q, g };
      debug.entry(16384L, className, strings[1], args);
    }
    y = yVal;
    algid    = new AlgIdDSA(p, q, g);
    
    KeyPairUtils iccKP = new KeyPairUtils();
    
    try
    {
      key     = new DerValue((byte)2, yVal.toByteArray()).toByteArray();
      encode(); 
    }
    catch (java.io.IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[1], e);
      }
      throw new InvalidKeyException(strings[12] + 
      e.getMessage());
    }
    
    try
    {
      DSAParams temp = (DSAParams)getParams();
      DSAParameterSpec dsaPS = new DSAParameterSpec(temp.getP(), temp.getQ(), temp.getG());
      iccKP.initDSA(p.bitLength(), null, null, null, dsaPS);
    }
    catch(InvalidParameterException ipe)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[1], ipe);
      }
      throw new InvalidKeyException(strings[0]);
    }
    
    token = iccKP.buildPublicKeyToken(this);
    
    if (debug != null) {
      debug.exit(16384L, className, strings[1]);
    }
  }
  
  /**
   * Construct a DSA public key from its DER encoding (SubjectPublicKeyInfo Sequence)
   * and build its token.
   *
   * @param derKey the DER encoded key.
   * @throws InvalidKeyException if the key cannot be decoded or the parameters are rejected.
   */
  public DSAPublicKey(byte[] derKey)
  throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[1], derKey);
    }
    KeyPairUtils temp = new KeyPairUtils();
    
    this.id = (number++);
    decode(derKey);
    
    try {
      temp.initDSA(getParams().getP().bitLength(), null, null, null, (DSAParameterSpec)getParams());
    }
    catch(InvalidParameterException ipe) {
      if (debug != null) {
        debug.exception(16384L, className, strings[1], ipe);
      }
      throw new InvalidKeyException(strings[0]);
    }
    token =	temp.buildPublicKeyToken(this);
    
    if (debug != null) {
      debug.exit(16384L, className, strings[1]);
    }
  }
  
  /**
   * Method used by the Signature class to gain access to the Y value.
   *
   * @return the public value y.
   */
  @Override
  public BigInteger getY()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[8]);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[8], y);
    }
    
    return y;
  }
  
  /**
   * Method used by the Signature class to gain access to the token value.
   *
   * @return the token built when the key was constructed.
   */
  public byte[] getToken()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[2]);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[2], token);
    }
    
    return token;
  }
  
  /**
   * This method is required by the DSAPublicKey interface. 
   *
   * @return the DSA parameters of the key, or null if they are not available.
   */ 
  @Override
  public DSAParams getParams()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[11]);
    }
    try
    {
      if ((algid instanceof DSAParams)) {
        if (debug != null)
          debug.exit(16384L, className, strings[11], algid);
        return (DSAParams)algid;
      }
      AlgorithmParameters p = algid.getAlgParameters();
      if (p == null)
      {
        if (debug != null)
          debug.exit(16384L, className, strings[11], null);
        return null;
      }
      DSAParameterSpec dsaS = (DSAParameterSpec) p.getParameterSpec(DSAParameterSpec.class);
      
      if (debug != null)
        debug.exit(16384L, className, strings[11], dsaS);
      return dsaS;
    }
    catch (InvalidParameterSpecException ipse)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, strings[11], ipse);
        debug.exit(16384L, className, strings[11], null);
      }
    }
    return null;
  }
  
  protected void parseKeyBits()
  throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[10]);
    }
    try
    {
      DerInputStream in = new DerInputStream(key);
      y = in.getInteger();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[10], e);
      }
      throw new InvalidKeyException(strings[9] + e.getMessage());
    }
    
    if (debug != null) {
      debug.exit(16384L, className, strings[10]);
    }
  }
  
  /**
   * Returns a description of the key including the y value.
   *
   * @return string representation of the key.
   */  
  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[5]);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[5]);
    }
    String strVal; if ((Security.getProvider(strings[7]) == null) &&
        (Security.getProvider(strings[3]) == null)) {
      strVal = strings[6] + y.toString() + "\n";
    } else
      strVal = strings[4] + y.toString() + "\n";
    return strVal;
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
    chars[0] ^= 0x46;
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
        mask = 31; break;
      case 1: 
        mask = 7; break;
      case 2: 
        mask = 123; break;
      case 3: 
        mask = 28; break;
      default: 
        mask = 70;
      }
      chars[index] = (char)(chars[index] ^ mask);
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}

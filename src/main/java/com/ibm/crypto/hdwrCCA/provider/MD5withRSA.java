/*
 * Signs and verifies by hashing all updated bytes with a MessageDigest, then passing the finished
 * digest and an RSA key token to Crypto. The constructor picks a provider for the digest.
 * engineInitSign or engineInitVerify stores the token and resets the digest. The engineUpdate
 * methods feed the digest, and engineSign or engineVerify finish it. Private and public tokens are
 * kept in separate fields, but one digest is shared by both directions. Parameters are not
 * supported. The static string table is built at class load by XOR-masking each entry with
 * xorToChars and xorToString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

public final class MD5withRSA
    extends SignatureSpi
{
    /**
     * Shared by signing and verifying: each init call resets it, and engineSign or engineVerify
     * consume it through digest(), which also resets it for the next message.
     */
    private MessageDigest digest;
    /**
     * Passed unchanged to Crypto, together with the digest bytes, on every sign and verify call.
     */
    private String digestName = strings[6];
    /**
     * Tokens set by engineInitSign and engineInitVerify. A rejected key throws before assignment,
     * so the earlier token stays until a later successful init of the same kind.
     */
    private byte[] privateToken, publicToken;
  
  private static Debug debug;
  private static String className;
  private static final String[] strings;
  // decodes the string table, then the debug name and the class name
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = xorToString(xorToChars(encoded[i]));
    }
    strings = decoded;
    // Every method tests debug for null before tracing, so when getInstance yields null all entry,
    // exit and exception tracing is skipped.
    debug = Debug.getInstance(xorToString(xorToChars("")));
    className = xorToString(xorToChars(""));
  }
  
  public MD5withRSA()
    throws RuntimeException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[8]);
    }
    try
    {
      // Provider order: the one named by strings[4] if installed, else strings[7] if installed,
      // else strings[5] without checking, so a missing last choice surfaces as
      // NoSuchProviderException.
      if (Security.getProvider(strings[4]) == null)
      {
        if (Security.getProvider(strings[7]) == null) {
          this.digest = MessageDigest.getInstance(strings[3], strings[5]);
        } else {
          this.digest = MessageDigest.getInstance(strings[3], strings[7]);
        }
      }
      else {
        this.digest = MessageDigest.getInstance(strings[3], strings[4]);
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[8], e);
      }
      // Only the message survives. The checked exception becomes unchecked because the constructor
      // declares only RuntimeException.
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[8], e);
      }
      throw new RuntimeException(e.getMessage());
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[8]);
    }
  }
  
  protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[2];arrayOfObject[0] = param;arrayOfObject[1] = value;debug.entry(16384L, className, strings[2], arrayOfObject);
      debug.text(16384L, className, strings[2], strings[1]);
    }
    // This always throws after tracing; no parameter is ever accepted.
    throw new UnsupportedOperationException(strings[1]);
  }
  
  protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[15], param);
      debug.text(16384L, className, strings[15], strings[13]);
    }
    throw new UnsupportedOperationException(strings[14]);
  }
  
  protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[20], privateKey);
    }
    // A hardware key supplies its token directly. Any other RSAPrivateKey is rebuilt from its
    // encoding into an RSAPrivateHWKey first, and other key types are rejected.
    if ((privateKey instanceof RSAPrivateHWKey))
    {
      this.privateToken = ((RSAPrivateHWKey)privateKey).getToken();
      // Resetting drops any bytes fed before this init, so the signature covers only data supplied
      // afterwards.
      this.digest.reset();
    }
    else if ((privateKey instanceof RSAPrivateKey))
    {
      if (debug != null) {
        debug.text(16384L, className, strings[20], strings[18]);
      }
      try
      {
        this.privateToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
        this.digest.reset();
      }
      catch (Exception e)
      {
        if (debug != null) {
          debug.exception(16384L, className, strings[20], e);
        }
        // Any conversion failure is reported as InvalidKeyException carrying the cause's message.
        throw new InvalidKeyException(e.getMessage());
      }
    }
    else
    {
      if (debug != null) {
        debug.text(16384L, className, strings[20], strings[11] + privateKey + strings[21]);
      }
      throw new InvalidKeyException(strings[19] + privateKey);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[20]);
    }
  }
  
  protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[12], publicKey);
    }
    // The unqualified RSAPublicKey is this package's class, tested before the standard interface
    // of the same name. Unlike engineInitSign, the conversion below sits in no try block, so
    // whatever it throws passes through unchanged.
    if ((publicKey instanceof RSAPublicKey))
    {
      this.publicToken = ((RSAPublicKey)publicKey).getToken();
      this.digest.reset();
    }
    else if ((publicKey instanceof java.security.interfaces.RSAPublicKey))
    {
      this.publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
      this.digest.reset();
    }
    else
    {
      if (debug != null) {
        debug.text(16384L, className, strings[12], strings[11] + publicKey + strings[9]);
      }
      // Exit is traced before throwing here, which the private-key rejection path does not do.
      if (debug != null) {
        debug.exit(16384L, className, strings[12]);
      }
      throw new InvalidKeyException(strings[10] + publicKey);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[12]);
    }
  }
  
  protected void engineUpdate(byte b)
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0], new Byte(b));
    }
    this.digest.update(b);
    if (debug != null) {
      debug.exit(16384L, className, strings[0]);
    }
  }
  
  protected void engineUpdate(byte[] b, int start, int len)
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[3];arrayOfObject[0] = b;arrayOfObject[1] = new Integer(start);arrayOfObject[2] = new Integer(len);debug.entry(16384L, className, strings[0], arrayOfObject);
    }
    this.digest.update(b, start, len);
    if (debug != null) {
      debug.exit(16384L, className, strings[0]);
    }
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[16]);
    }
    // digest() finishes the hash and resets it, so each sign call covers only data updated since
    // the previous sign or init.
    byte[] digestedData = this.digest.digest();
    
    byte[] signature = new Crypto().sign(this.privateToken, digestedData, 0, digestedData.length, true, this.digestName);
    if (debug != null) {
      debug.exit(16384L, className, strings[16], signature);
    }
    return signature;
  }
  
  protected boolean engineVerify(byte[] sig)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[17], sig);
    }
    byte[] digestedData = this.digest.digest();
    
    // The whole sig array is checked, from offset 0 to sig.length.
    boolean ret = new Crypto().verify(this.publicToken, digestedData, 0, digestedData.length, sig, 0, sig.length, false, true, this.digestName);
    if (debug != null) {
      debug.exit(16384L, className, strings[17], new Boolean(ret));
    }
    return ret;
  }

  private static char[] xorToChars(String s)
  {
    // The loop body runs once. Any length other than one returns the array untouched. For a single
    // character the while test fails, so control falls through to mask it.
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
    chars[0] ^= 7;
    return chars;
  }

  private static String xorToString(char[] chars)
  {
    if (chars.length == 0) return "";
    int i = 0;
    do
    {
      int mask;
      // The mask cycles through five values by position; index 7 gives 7 % 5 = 2 and mask 86. A
      // one-character input was already XORed with 7 by xorToChars, so with mask 48 its net change
      // is 7 ^ 48 = 55.
      switch (i % 5)
      {
      case 0: 
        mask = 48;
        break;
      case 1: 
        mask = 60;
        break;
      case 2: 
        mask = 86;
        break;
      case 3: 
        mask = 86;
        break;
      default: 
        mask = 7;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}

/*
 * Implements a password-based cipher by turning a password key and an 8-byte salt into a DES key
 * and IV, then handing all real work to one DESCipher instance. engineInit reads or makes the salt
 * and iteration count and hashes password plus salt that many times. The first digest bytes feed
 * the DES key and bytes 8 to 15 become the IV. The update, final, wrap and unwrap calls all pass
 * through to that delegate, so engineInit must run first. engineGetParameters reports the salt and
 * count that the last engineInit kept. Every message and name comes from the strings table that
 * the static block fills.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHA1AndDESCipher extends CipherSpi
{
 /**
  * Delegate built once in the constructor with a fixed mode and padding; each engineInit re-keys
  * it, so its state is replaced and not added to.
  */
 protected DESCipher cipher;
 /**
  * Null until engineInit runs, and engineGetParameters returns null while it stays null.
  */
 protected byte[] salt;
 /**
  * Used as is when engineInit gets no parameters, so a new instance hashes 10 times and a reused
  * one keeps the count from its last parameterised init.
  */
 protected int iterationCount = 10;

 public PBEWithSHA1AndDESCipher() 
      throws NoSuchAlgorithmException, NoSuchPaddingException
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[10]);

    // The provider must be set up before it can judge the class, and an unverified class gets a
    // SecurityException, so no instance is ever made.
    IBMJCECCA.ensureInitialized(); 
    if (!IBMJCECCA.isVerified(this.getClass ()))
     { 
       if (debug != null)
        debug.text (16384L,debugClassName,strings[10],strings[12]);
       throw new SecurityException (strings[12]); 
     }
   
    // Mode and padding come from strings[9] and strings[11], the same names that engineSetMode and
    // engineSetPadding accept.
    cipher = new DESCipher (strings[9],strings[11]);
    
    if (debug != null) debug.exit (16384L,debugClassName,strings[10]);
   }

 
 protected void engineSetMode (String mode) throws NoSuchAlgorithmException
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[30],mode);
    // Nothing is stored, because the delegate's mode is fixed; null or the one name matching
    // strings[9] in any case is accepted, and any other name throws.
    if ((mode != null) && (!mode.equalsIgnoreCase (strings[9])))
     {
      if (debug != null)
        debug.text (16384L,debugClassName,strings[30],strings[29]+mode);
      throw new NoSuchAlgorithmException (strings[29]+mode); 
     }
    if (debug != null) debug.exit (16384L,debugClassName,strings[30]);
   }
      
 protected void engineSetPadding (String padding) throws NoSuchPaddingException
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[32],padding);
    // Works like engineSetMode: only null or the padding name in strings[11] passes, because the
    // delegate's padding cannot change.
    if ((padding != null) && (!padding.equalsIgnoreCase (strings[11])))
     {
      if (debug != null)
        debug.text (16384L,debugClassName,strings[32],strings[31]+padding);
      throw new NoSuchPaddingException (strings[31]+padding);
     }
    if (debug != null) debug.exit (16384L,debugClassName,strings[32]);
   }

 protected int  engineGetBlockSize()
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[15]);
    int gbs = cipher.engineGetBlockSize();
    if (debug != null) debug.exit (16384L,debugClassName,strings[15],gbs);
    return gbs;
   }

   /**
    * Block size, output size and IV all come straight from the DES delegate, so they reflect the
    * key and IV set by the last engineInit.
    */
   protected int  engineGetOutputSize (int inputLen)
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[14]);
    int gos = cipher.engineGetOutputSize (inputLen);
    if (debug != null) debug.exit (16384L,debugClassName,strings[14],gos);
    return gos;
   }

 protected byte[] engineGetIV()
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[16]);
    byte[] gIV = cipher.engineGetIV ();
    if (debug != null) debug.exit (16384L,debugClassName,strings[16],gIV);
    return gIV;
   }

 protected AlgorithmParameters engineGetParameters()
   {
    if (debug != null)
      debug.entry (16384L,debugClassName,strings[28]);
    AlgorithmParameters encryptionAlgorithm = null;

    // Without a salt there is nothing to encode, so the caller gets null and not an empty
    // parameter object.
    if (salt == null)
       return null;

    PBEParameterSpec paramSpec =  new PBEParameterSpec (salt, iterationCount);

    // Prefers the provider named by strings[24] if it is installed and otherwise falls back to
    // strings[19], the same choice engineInit makes for the digest.
    String provider = strings[24];
    if (Security.getProvider(provider) == null)
       provider = strings[19];
    try
     {
      encryptionAlgorithm = AlgorithmParameters.getInstance(strings[22], provider);
     }
    catch (NoSuchAlgorithmException nsae)
     {
      if (debug != null)
        debug.exception (16384L,debugClassName,strings[28],nsae);
      throw new RuntimeException(strings[26]);
     }
    catch (NoSuchProviderException nspe)
     {
      if (debug != null)
        debug.exception (16384L,debugClassName,strings[28],nspe);
      throw new RuntimeException(strings[26]);
     }
    try
      {
       encryptionAlgorithm.init(paramSpec);
      }
    catch (InvalidParameterSpecException ipse)
      {
       if (debug != null)
        debug.exception (16384L,debugClassName,strings[28],ipse);
       throw new RuntimeException(strings[27]);
      }
   if (debug != null)
      debug.exit (16384L,debugClassName,strings[28],encryptionAlgorithm);
    return encryptionAlgorithm;
   }

   /**
    * Decryption needs the salt and count used at encryption, so only encrypt and wrap modes may go
    * on without parameters; they get a new random salt.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random)
     throws InvalidKeyException
   {
     if (debug != null)
      {
        Object[] objs = { new Integer (opmode), key, random };
        debug.entry (16384L,debugClassName,strings[1],objs);
      }
     if ((opmode != Cipher.DECRYPT_MODE) && (opmode != Cipher.UNWRAP_MODE))
      {
       try
        {
          this.engineInit (opmode, key, (AlgorithmParameterSpec) null, random);
        }
       catch (InvalidAlgorithmParameterException e)
        {
          if (debug != null)
            debug.exception (16384L,debugClassName,strings[1],e);
          // The four-argument init only throws InvalidAlgorithmParameterException for checks on
          // params, which is null here, so it is rethrown unchecked and this method keeps its
          // signature.
          throw new RuntimeException (e.getMessage ());
        }
      }
     else
      {
       if (debug != null)
         debug.text (16384L,debugClassName,strings[1],strings[17]);
       throw new InvalidKeyException(strings[17]);
      }
    }

   
   protected void engineInit(int opmode, Key key, 
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
   {
     if (debug != null)
      {
        Object[] objs = { new Integer (opmode), key, params, random };
        debug.entry (16384L,debugClassName,strings[1],objs);
      }
   
     // Decrypt and unwrap are stopped here before any key check, because without a spec there is
     // no salt to rebuild the key from.
     if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
          &&  (params == null) )
     {
      if (debug != null)
         debug.text (16384L,debugClassName,strings[1],strings[17]);
      throw new InvalidAlgorithmParameterException(strings[17]);
     }

     try
      {
        // The key's algorithm, in upper case, must start with strings[22], the same name
        // engineGetParameters asks AlgorithmParameters for.
        if (  (key == null)
            || (!key.getAlgorithm().toUpperCase().startsWith(strings[22]))  )
         {
          if (debug != null)
            debug.text (16384L,debugClassName,strings[1],strings[21]);
          throw new InvalidKeyException(strings[21]);
         }

        // With no spec a fresh 8-byte salt is drawn from random, and iterationCount keeps its
        // current value.
        if (params == null)
         {
           salt = new byte[8];
           random.nextBytes(salt);
         }
       else
        {
          if (!(params instanceof PBEParameterSpec))
           {
            if (debug != null)
              debug.text (16384L,debugClassName,strings[1],strings[18]);
            throw new InvalidAlgorithmParameterException(strings[18]);
           }

           // The spec's salt array is stored as returned, and only an 8-byte salt is accepted,
           // matching the length generated above.
           salt = ((PBEParameterSpec) params).getSalt ();
           if (salt.length != 8)
            {
             if (debug != null)
               debug.text (16384L,debugClassName,strings[1],strings[20]);
             throw new InvalidAlgorithmParameterException(strings[20]);
            }
           iterationCount = ((PBEParameterSpec) params).getIterationCount ();
           if (iterationCount < 1)
             throw new InvalidAlgorithmParameterException("iteration count must be positive");
        }

       // The hash input is password bytes then salt; a 5-byte password gives a 13-byte blob with
       // the salt at offsets 5 to 12.
       byte[] password = key.getEncoded ();
       byte[] hashBlob = new byte[password.length + salt.length];
       System.arraycopy (password,0,hashBlob,0,password.length);
       // Only the contents are zeroed, so password.length below still gives the salt's offset.
       Arrays.fill (password,(byte)0);
       System.arraycopy (salt,0,hashBlob,password.length,salt.length);

       MessageDigest md = null;

      // Hashing uses the strings[24] provider if installed and otherwise strings[19]; a missing
      // algorithm or provider is rethrown as RuntimeException below.
      if (Security.getProvider(strings[24]) == null)
       md = MessageDigest.getInstance (strings[23], strings[19]);
      else
       md = MessageDigest.getInstance (strings[23], strings[24]);

       byte[] digest = hashBlob;
       // Each round hashes only the previous digest; with a count of 2, d1 = H(blob) and then d2 =
       // H(d1), and the blob itself is used only in round one.
       for (int round = 0; round < iterationCount; round++)
       {
         md.update(digest);
         digest = md.digest();
       }
       Arrays.fill (hashBlob,(byte)0);

      // The same digest feeds both key and IV, so it must be at least 16 bytes long, or
      // IvParameterSpec rejects the range 8 to 15.
      DESKey desKey = new DESKey (digest);
      IvParameterSpec initVector = new IvParameterSpec (digest,8,8);
      // Re-keys the delegate, so any data it held from an earlier init is dropped and the new key
      // applies from here on.
      cipher.engineInit (opmode, desKey, initVector, random);
     }
     catch (NoSuchAlgorithmException e)
     {
      if (debug != null) debug.exception (16384L,
         debugClassName,strings[1],e);
      throw new RuntimeException (e.getMessage ());
     }
     catch (NoSuchProviderException e)
     {
      if (debug != null) debug.exception (16384L,
         debugClassName,strings[1],e);
      throw new RuntimeException (e.getMessage ());
     }
   }

   /**
    * Accepts encoded parameters such as those from engineGetParameters, turns them into a
    * PBEParameterSpec and uses the spec-based init for every check.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, 
      SecureRandom random)
     throws InvalidKeyException, InvalidAlgorithmParameterException
   {
     PBEParameterSpec ps = null;
     if (debug != null)
      {
        Object[] objs = { new Integer (opmode), key, params, random };
        debug.entry (16384L,debugClassName,strings[1],objs);
      }
     // A null params object passes on as a null spec, so decrypt and unwrap then fail with the
     // missing-parameter error.
     if (params != null)
      {
       try
        {

          ps = (PBEParameterSpec)  params.getParameterSpec (PBEParameterSpec.class);
        }
       catch (InvalidParameterSpecException ipse)
         {
          if (debug != null)
            debug.exception (16384L,debugClassName,strings[1],ipse);
          // A params object that cannot yield a PBEParameterSpec is reported as an invalid
          // parameter and not as a bad spec.
          throw new InvalidAlgorithmParameterException (strings[0]);
         }
      }
     engineInit (opmode, key, (AlgorithmParameterSpec) ps, random);
     if (debug != null) debug.exit (16384L,debugClassName,strings[1]);
   }

   /**
    * All update and final calls go straight to the DES delegate, which holds any partial block
    * between calls.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
   {
    if (debug != null)
      {
        Object[] objs = { input, new Integer (inputOffset), new Integer (inputLen) };
        debug.entry (16384L,debugClassName,strings[13],objs);
      }
    byte[] output = cipher.engineUpdate (input,inputOffset,inputLen);
    if (debug != null) debug.exit (16384L,debugClassName,strings[13],output);
    return output;
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                                      byte[] output, int outputOffset)
      throws ShortBufferException
   {
    if (debug != null)
      {
        Object[] objs = { input, new Integer (inputOffset), new Integer (inputLen),
                          output, new Integer (outputOffset) };
        debug.entry (16384L,debugClassName,strings[13],objs);
      }
    int i = cipher.engineUpdate (input,inputOffset,inputLen,output,outputOffset);
    if (debug != null) debug.exit (16384L,debugClassName,strings[13],i);
    return i;
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                          int inputLen)
      throws IllegalBlockSizeException, BadPaddingException
   {
    if (debug != null)
      {
        Object[] objs = { input, new Integer (inputOffset), new Integer (inputLen) };
        debug.entry (16384L,debugClassName,strings[25],objs);
      }
    byte[] output = cipher.engineDoFinal (input,inputOffset,inputLen);
    if (debug != null) debug.exit (16384L,debugClassName,strings[25],output);
    return output;
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                       byte[] output, int outputOffset)
      throws ShortBufferException,IllegalBlockSizeException, BadPaddingException
   {
    if (debug != null)
      {
        Object[] objs = { input, new Integer (inputOffset), new Integer (inputLen),
                          output, new Integer (outputOffset) };
        debug.entry (16384L,debugClassName,strings[25],objs);
      }
    int i = cipher.engineDoFinal (input,inputOffset,inputLen,output,outputOffset);
    if (debug != null) debug.exit (16384L,debugClassName,strings[25],i);
    return i;
   }


  /**
   * Key size is the delegate's answer for the key passed in, not for the derived DES key.
   */
  protected int engineGetKeySize(Key key) {
     return cipher.engineGetKeySize(key);
  }

  /**
   * Only secret keys that give encoded bytes in the format named by strings[8] can be wrapped;
   * public keys, private keys and null are rejected first.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrappedKey = null;
    if (debug != null) debug.entry (16384L,
         debugClassName,strings[5],key);

    if (null == key)
     {
      InvalidKeyException ike = new InvalidKeyException (strings[7]);
      if (debug != null) debug.exception (16384L,
                                             debugClassName,strings[5],ike);
      throw ike;
     }

    if (key instanceof PublicKey)
     {
      InvalidKeyException ike = new InvalidKeyException (strings[3]);
      if (debug != null) debug.exception (16384L,
                                             debugClassName,strings[5],ike);
      throw ike;
     }

    if (key instanceof PrivateKey)
     {
      InvalidKeyException ike = new InvalidKeyException (strings[6]);
      if (debug != null) debug.exception (16384L,
                                             debugClassName,strings[5],ike);
      throw ike;
     }


    try {

     String keyFormat = key.getFormat();
     // equalsIgnoreCase on the constant side returns false for a null format, so a key without a
     // format is rejected here.
     if (!strings[8].equalsIgnoreCase(keyFormat))
     {
       String errStr = strings[4]+keyFormat+"";
       InvalidKeyException ike = new InvalidKeyException (errStr);
      if (debug != null)
      {
       debug.text (16384L,debugClassName,strings[5],errStr);
       debug.exception (16384L,
                                            debugClassName,strings[5],ike);
       debug.exit (16384L,debugClassName,strings[5]);
      }
      throw ike;
     }

     byte[] unwrappedKey = key.getEncoded();
     // Zero-length encodings are refused, since encrypting them would wrap no key material.
     if (null != unwrappedKey && 0 != unwrappedKey.length)
     {
         // Wrapping is a full encryption through engineDoFinal, so it ends whatever operation the
         // delegate was in and needs the cipher set up in wrap mode.
         wrappedKey=engineDoFinal(unwrappedKey,0,unwrappedKey.length);
     }
     else
     {
      if (debug != null) debug.text (16384L,debugClassName,strings[5],strings[2]);
      throw new InvalidKeyException (strings[2]);
     }

 } catch (BadPaddingException bpe)
  {
   if (debug != null) debug.exception (16384L,debugClassName,strings[5],bpe);
  }


  if (debug != null) debug.exit (16384L,
         debugClassName,strings[5],wrappedKey);


  return wrappedKey;
}


  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                              int wrappedKeyType)
     throws InvalidKeyException, NoSuchAlgorithmException
  {
   SecretKey unwrappedKey = null;
   if (debug != null)
    {
      Object[] objs = { wrappedKey, wrappedKeyAlgorithm, new Integer (wrappedKeyType) };
      debug.entry (16384L,debugClassName,strings[35],objs);
    }

    // Checks run in order: the algorithm name first, then the wrapped bytes, and only then the
    // decryption.
    if (null == wrappedKeyAlgorithm || "".equals(wrappedKeyAlgorithm))
    {
     NoSuchAlgorithmException nsae = new NoSuchAlgorithmException (strings[33]);
        if (debug != null)
          debug.exception (16384L,
             debugClassName,strings[35],nsae);
        throw nsae;
     }

    if (null == wrappedKey || 0 == wrappedKey.length)
     {
      InvalidKeyException ike = new InvalidKeyException (strings[36]);
      if (debug != null)
        debug.exception (16384L,
           debugClassName,strings[35],ike);
      throw ike;
     }

    
    byte[] rawkey = null;
    try 
     {
      // Decryption failures surface as InvalidKeyException with no message, so callers cannot tell
      // a padding error from a length error.
      rawkey = engineDoFinal(wrappedKey,0,wrappedKey.length);
     } 
    catch (BadPaddingException bpe)
     {
      if (debug != null) debug.exception (16384L,debugClassName,strings[35],bpe);
      throw new InvalidKeyException ();
     }
    catch (IllegalBlockSizeException ibse)
     {
      if (debug != null) debug.exception (16384L,debugClassName,strings[35],ibse);
      throw new InvalidKeyException ();
     }

    // Decryption runs before the type is checked, so a public or private key type still uses the
    // cipher before it throws IllegalArgumentException.
    switch (wrappedKeyType)
    {
      case Cipher.PUBLIC_KEY :
      {
       IllegalArgumentException iae = new IllegalArgumentException (strings[34]);
       if (debug != null) debug.exception (16384L,debugClassName,strings[35],iae);
       throw iae;
      }
      case Cipher.PRIVATE_KEY :
      {
       IllegalArgumentException iae = new IllegalArgumentException (strings[37]);
       if (debug != null) debug.exception (16384L,debugClassName,strings[35],iae);
       throw iae;
      }
      case Cipher.SECRET_KEY :
      {
       // The decrypted bytes and the given algorithm name become the secret key through
       // ConstructKeys.buildSecretKey.
       unwrappedKey = ConstructKeys.buildSecretKey (rawkey,wrappedKeyAlgorithm);
       break;
      }
       default:
        break;
     }
   if (debug != null) debug.exit (16384L,debugClassName,strings[35],unwrappedKey);
   return unwrappedKey;
  }

 /**
  * Stays null when Debug.getInstance returns null, and every trace call in this class is guarded
  * by that test.
  */
 private static Debug debug = null;
 private static String debugClassName = null;
 private static final String[] strings;

 /**
  * Builds all 38 table entries, the debug handle and the class name by running each literal
  * through unmaskChars and then unmaskString.
  */
 static
  {
   String[] strs = new String[38];
   for (int i = 0; i < strs.length; i++)
     strs[i] = unmaskString (unmaskChars (""));
   strings = strs;
   debug = Debug.getInstance (unmaskString (unmaskChars ("")));
   debugClassName = unmaskString (unmaskChars (""));
  }

 // Strings of one character get their first character flipped.
 private static char[] unmaskChars (String str)
  {
   char[] cmsg = str.toCharArray ();
   int len;

   // The body runs once: any length but 1 returns at once, and length 1 leaves the loop because 1
   // is not 0.
   do
    {
     len = cmsg.length;
     if (len != 1)
       return cmsg;
    }
   while (len == 0);
   cmsg [0] ^= 119;
   return cmsg;
  }

 // XORs each character with a repeating five-value key.
 private static String unmaskString (char[] chars)
  {
   // The early return keeps the do-while below from reaching index 0 of an empty array.
   if (chars.length == 0) return "";
   char[] tempchars = chars;
   int len = chars.length;
   int maskPos = 0;
   do
    {
     // The key value depends on position modulo 5; position 7 gives 7 % 5 = 2 and is XORed with
     // 123, and the array passed in is changed in place.
     tempchars [maskPos]  ^= ((maskPos%5) == 0 ? 28 : 
                           (maskPos%5) == 1 ? 9 : (maskPos%5) == 2 ? 123 : 
                           (maskPos%5) == 3 ? 47 : 119 );
     maskPos++;
    }
   while (maskPos < len);
   // Interning makes every decoded table entry share the canonical String instance for its text.
   return new String (tempchars).intern ();
 }
} // class PBEWithSHA1AndDESCipher

/*
 * Implements a password-based DES cipher as a JCE CipherSpi. It turns the password key and an
 * 8-byte salt into a DES key and IV by repeated hashing, and then hands all encryption and
 * decryption work to a DESCipher. Init stores the salt and iteration count in fields,
 * engineGetParameters reads them back, and update, doFinal, wrap and unwrap all go through the
 * same inner cipher. So an init call must come before any data call. Exception and log messages
 * come from a static string table that is filled in once when the class loads.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds one inner DESCipher for its whole life. Each init replaces that cipher's key and IV but
 * keeps the same object, so its mode and padding never change after construction.
 */
public final class PBEWithMD2AndDESCipher extends CipherSpi {

                /**
                 * The inner cipher that receives the derived DES key and IV. Every data, size and
                 * IV method below forwards to it.
                 */
                protected DESCipher cipher;
                // set via init
                protected byte[] salt;
                /**
                 * Starts at 10 and is overwritten only when init is given a PBEParameterSpec. An
                 * init without parameters reuses whatever count is already here: the default 10,
                 * or the count from an earlier init on this instance.
                 */
                protected int    iterationCount = 10;

                /**
                 * Stays null unless Debug.getInstance returns an instance in the static block.
                 * Every logging call is guarded by a null check, so logging is optional.
                 */
                private static Debug debug;
                private static String debugClassName;

   public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException,
   NoSuchPaddingException 
   {
        if (debug != null)  debug.entry(16384L, debugClassName, strings[23]);

        // The provider is initialized before the verification check. If isVerified returns false
        // for this class, construction fails with SecurityException and no inner cipher is made.
        IBMJCECCA.ensureInitialized();
        if(!IBMJCECCA.isVerified(this.getClass())) {
          if (debug != null) 
              debug.text(16384L, debugClassName, strings[23], strings[22]);
          throw new SecurityException( strings[22] );
        }


                // The mode and padding passed here are the same table entries that engineSetMode
                // and engineSetPadding compare against. Those setters can therefore only confirm
                // what this line already fixed.
                cipher = new DESCipher( strings[12], strings[19] );

        if (debug != null)
            debug.exit(16384L, debugClassName, strings[23]);

   }


   //Accepts only the mode of the underlying cipher, or null.
   protected void engineSetMode(String mode)
   throws NoSuchAlgorithmException {
        if (debug != null)  debug.entry(16384L, debugClassName,
            strings[11], mode);
                // Comparison ignores case, so any casing of the fixed mode name passes. Null
                // passes too, and nothing is stored either way.
                if (mode != null &&
                !mode.equalsIgnoreCase( strings[12] ) ) {
          if (debug != null) 
              debug.text(16384L, debugClassName, strings[11], strings[13] + mode);
		  throw new NoSuchAlgorithmException( strings[13] + mode );
                }

        if (debug != null)
            debug.exit(16384L, debugClassName, strings[11]);
   }



   //Accepts only the padding of the underlying cipher, or null.
   protected void engineSetPadding(String padding)
   throws NoSuchPaddingException 
   {
        if (debug != null)  debug.entry(16384L, debugClassName, strings[20], padding);

                // Works like engineSetMode: only null or the fixed padding name, in any case, is
                // accepted. Anything else gives NoSuchPaddingException with the rejected name
                // appended to the message.
                if (padding != null &&
                !padding.equalsIgnoreCase( strings[19] )) {
          if (debug != null) 
              debug.text(16384L, debugClassName, strings[20], strings[21] + padding);
                        throw new NoSuchPaddingException( strings[21] + padding );
                }

        if (debug != null)
            debug.exit(16384L, debugClassName, strings[20]);

   }

   //Wraps cipher.engineGetBlockSize()
   protected int engineGetBlockSize() 
   {
        if (debug != null)  debug.entry(16384L, debugClassName,
            strings[37]);

        // The value depends only on the inner DESCipher, so it is the same before and after init.
        int val = cipher.engineGetBlockSize();

        if (debug != null)
            debug.exit(16384L, debugClassName, strings[37], val);

        return val;
   }



   //Wraps cipher.engineGetOutputSize()
   protected int engineGetOutputSize(int inputLen) 
   {
        if (debug != null)  debug.entry(16384L, debugClassName,
            strings[36]);

        // Buffered input from earlier updates is counted by the inner cipher, not here.
        int val = cipher.engineGetOutputSize(inputLen);

        if (debug != null)
            debug.exit(16384L, debugClassName, strings[36], val);
        return val;
   }



   //Wraps cipher.engineGetIV()
   protected byte[] engineGetIV() 
   {
      if (debug != null)  debug.entry(16384L, debugClassName, strings[0]);

      // Returns the IV the inner cipher got at init, which is bytes 8 to 15 of the derived digest.
      // It is whatever the inner cipher holds before any init.
      byte[] val = cipher.engineGetIV();

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[0], val);
      return val;
   }



   //Forms a PBEParameterSpec from the salt and iterationCount
   //variables and feeds them to an AlgParameters object
   //in order to get Encoded parameters.
   protected AlgorithmParameters engineGetParameters() {
      if (debug != null) debug.entry(16384L, debugClassName, strings[16]);
      AlgorithmParameters params = null;
      PBEParameterSpec pbeS;

                // Salt is null until an init succeeds, so before that no parameters are returned.
                // After an init the spec pairs the stored salt with the current iterationCount.
                if (salt == null) return null;

                pbeS = new PBEParameterSpec(salt, iterationCount);

                try {
          // Uses the provider named by strings[5] when it is installed, and otherwise falls back
          // to strings[2]. The digest lookup in engineInit follows the same rule, so parameters
          // and key derivation resolve providers the same way.
          if( Security.getProvider(strings[5]) == null) {
            params =
                 AlgorithmParameters.getInstance(strings[8],
                                                            strings[2]);
          }
          else {
            params =
                 AlgorithmParameters.getInstance(strings[8],
                                                            strings[5]);
          }
                } 
                catch(NoSuchAlgorithmException e) {
        if (debug != null)
          debug.exception(16384L, debugClassName, strings[16], e);
                    // A missing algorithm or provider is turned into an unchecked
                    // RuntimeException, because engineGetParameters declares no checked
                    // exceptions.
                    throw new RuntimeException( strings[17] );
                }
                catch(NoSuchProviderException e) {
          if (debug != null)
          debug.exception(16384L, debugClassName, strings[16], e);
                    throw new RuntimeException( strings[17] );
                }

                try { 
                    // Init puts the PBEParameterSpec into the parameters object, so callers can
                    // encode it or pass it back to the AlgorithmParameters variant of init.
                    params.init(pbeS);
                } catch (InvalidParameterSpecException e) {
          if (debug != null)
          debug.exception(16384L, debugClassName, strings[16], e);
                    /* this should never happen */
                    throw new RuntimeException( strings[15] );
                }


                if (debug != null)
                    debug.exit(16384L, debugClassName, strings[16], params);

                return params;
   }



   //Delegates to the parameter spec variant with no parameters;
   //decrypt and unwrap need parameters and are rejected here.
   protected void engineInit(int opmode, Key key, SecureRandom random)
   throws InvalidKeyException {
      //-- initialize cipher
      if (debug != null) {
        Object[] debugparms = {new Integer(opmode), key, random};
        debug.entry(16384L, debugClassName,
            strings[4], debugparms);
      }

      // decrypt or unwrap ops are not supported
      if (opmode == Cipher.DECRYPT_MODE ||
                   opmode == Cipher.UNWRAP_MODE) {
        // The check runs before delegating. A decrypt or unwrap without parameters therefore fails
        // here with InvalidKeyException, the only checked exception this signature allows, and
        // never reaches the spec variant.
        if (debug != null)
            debug.text(16384L, debugClassName, strings[4], strings[7]);
        throw new InvalidKeyException( strings[7] );
      }

      try {
          // A null spec makes the spec variant draw a fresh random salt and keep the current
          // iterationCount.
          engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
      }
      catch (InvalidAlgorithmParameterException ee) {
        if (debug != null)
          debug.exception(16384L, debugClassName, strings[4], ee);
        // Only the message is kept; the original exception type and cause are dropped when it is
        // rethrown unchecked.
        throw new RuntimeException(ee.getMessage());
      }

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[4]);

   }


   protected void engineInit(int opmode, Key key, 
   AlgorithmParameterSpec params,
   SecureRandom random) 
   throws InvalidKeyException, InvalidAlgorithmParameterException{
      if (debug != null) {
        Object[] debugparms = {new Integer(opmode), key, params, random};
        debug.entry(16384L, debugClassName,
            strings[4], debugparms);
      }

      // Decrypt and unwrap need the salt and count used when encrypting. Without parameters there
      // is nothing to derive the matching key from, so these modes are refused.
      if( (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                      && params == null) {
        if (debug != null)
            debug.text(16384L, debugClassName, strings[4], strings[7]);
          throw new InvalidAlgorithmParameterException( strings[7] );
                }

                       PBEParameterSpec pbeS = null;

                try {  
                       // Takes the key's algorithm name, upper-cases it and requires it to start
                       // with strings[8], the same name used to look up AlgorithmParameters. A
                       // null key fails here before getEncoded is ever called.
                       if (key == null || !key.getAlgorithm().toUpperCase().
                                       startsWith( strings[8] )) {
            if (debug != null)
              debug.text(16384L, debugClassName, strings[4], strings[1]);
                                throw new InvalidKeyException( strings[1] );
                       }
                       // Without parameters, encrypt and wrap make a new 8-byte salt from the
                       // caller's SecureRandom. Each such init replaces the salt that
                       // engineGetParameters will report.
                       if (params == null) {

               /* 
                 To wrap or encrypt, we create salt from random.
               */

                          salt = new byte[8];
                          // The random source is used directly, with no fallback, so the caller
                          // must pass one on this path.
                          random.nextBytes(salt);

                       } else { 
               if (!(params instanceof PBEParameterSpec)) {  
                                      if (debug != null)
                                         debug.text(16384L, debugClassName, strings[4],
                                                 strings[6]);
                                       throw new InvalidAlgorithmParameterException( strings[6] );
               }
                       // Any AlgorithmParameterSpec other than PBEParameterSpec was rejected just
                       // above. That makes this cast safe.
                       pbeS = (PBEParameterSpec) params;

                               // The salt field is assigned before its length is checked. A salt
                               // that is not 8 bytes long throws
                               // InvalidAlgorithmParameterException but stays in the field.
                               salt = pbeS.getSalt();
                               if (salt.length != 8) {
                                  if (debug != null)
                                    debug.text(16384L, debugClassName, strings[4],
                                              strings[9]);
                                   throw new InvalidAlgorithmParameterException(
                                            strings[9]);
                               }

                               // Zero or negative counts are refused, so the hashing loop below
                               // runs at least once. With a count of 1 the digest is just the hash
                               // of the password bytes followed by the salt.
                               iterationCount = pbeS.getIterationCount();
                               if (iterationCount < 1) {
                                   throw new InvalidAlgorithmParameterException("iteration count must be positive");
                               }
                       }
                       // Derive the key, given password and salt.
                       byte [] encodedKey = key.getEncoded();
                       // The buffer holds the encoded password followed by the salt. For example,
                       // a 6-byte password and an 8-byte salt give 14 bytes, with the salt at
                       // offsets 6 to 13.
                       byte[] concat = new byte[encodedKey.length + salt.length];
                       System.arraycopy(encodedKey, 0, concat, 0, encodedKey.length);
                       // clear out the key material
                       java.util.Arrays.fill(encodedKey, (byte)0);
                       
                       // The salt is copied after the encoded key array has been zeroed. The
                       // length used as the offset comes from the array itself, which keeps its
                       // size when cleared, so the salt still lands right after the password
                       // bytes.
                       System.arraycopy(salt, 0, concat, encodedKey.length, salt.length);
                
                       MessageDigest md = null;
          // The digest algorithm is strings[3], chosen with the same provider preference as
          // engineGetParameters. A missing algorithm or provider is rethrown below as
          // RuntimeException.
          if( Security.getProvider(strings[5]) == null) {
            md =
                 MessageDigest.getInstance(strings[3],
                                                      strings[2]);
          }
          else {
            md =
                 MessageDigest.getInstance(strings[3],
                                                      strings[5]);
          }
                       byte[] digest = concat;
                       int i = 0;
                       // The first pass hashes the whole password-and-salt buffer, and each later
                       // pass hashes the previous digest. With the default count of 10, the result
                       // is the hash applied ten times in a row.
                       while (i < iterationCount) {
            md.update(digest);
            digest = md.digest();
            i++;
                       }
                       // clear out key material stored in concat array
                       java.util.Arrays.fill(concat, (byte)0);
                       // Initialize Cipher with DESKey.
                       DESKey desK = new DESKey(digest);
                       // The IV is taken from digest bytes 8 to 15. IvParameterSpec throws
                       // IllegalArgumentException if the digest has fewer than 16 bytes, so the
                       // chosen digest must be at least that long.
                       IvParameterSpec ivspec =
             new IvParameterSpec(digest, 8,8);
                       // The inner cipher gets the caller's opmode unchanged. Encrypt, decrypt,
                       // wrap and unwrap all depend on how DESCipher handles that mode.
                       cipher.engineInit(opmode, desK, ivspec, random);
        
        if (debug != null)
            debug.exit(16384L, debugClassName, strings[4]);

                       return;
                }catch (NoSuchAlgorithmException ee) {
          if (debug != null) 
            debug.exception(16384L, debugClassName, strings[4], ee);
                    throw new RuntimeException(ee.getMessage());
        } 
                catch (NoSuchProviderException ee) {
          if (debug != null)
            debug.exception(16384L, debugClassName, strings[4], ee);
                    throw new RuntimeException(ee.getMessage());
        } 

   }


   protected void engineInit(int opmode, Key key, 
        AlgorithmParameters params, SecureRandom random) 
   throws InvalidKeyException, InvalidAlgorithmParameterException
   {
            PBEParameterSpec ret = null;

      if (debug != null) {
        Object[] debugparms = {new Integer(opmode), key, params, random};
        debug.entry(16384L, debugClassName,
            strings[4], debugparms);
      }


            // Cast the AlgorithmParameters to PBEParameterSpec.
            if (params != null) {
                // Takes the PBE spec out of the generic parameters. Parameters that cannot produce
                // a PBEParameterSpec become InvalidAlgorithmParameterException.
                try {
                    ret = (PBEParameterSpec)
                    params.getParameterSpec(PBEParameterSpec.class);
                }
                catch (InvalidParameterSpecException e) {
          if (debug != null) 
            debug.exception(16384L, debugClassName, strings[4], e);
                    throw new InvalidAlgorithmParameterException(strings[10]);
                }
            }

                // When params is null, ret stays null and the spec variant behaves as if no
                // parameters were given. Decrypt and unwrap then fail there, and encrypt and wrap
                // get a random salt.
                engineInit(opmode, key, ret, random);

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[4]);
   }



   protected byte[] engineUpdate(byte[] in, int inOff, int inLen)
   
   {
      if (debug != null) {
        Object[] debugparms = {in, new Integer(inOff), new Integer(inLen)};
        debug.entry(16384L, debugClassName,
            strings[18], debugparms);
      }

      // Returns whatever the inner cipher produces for this chunk. Output may lag input by up to
      // one block because the inner cipher buffers partial blocks.
      byte[] val = cipher.engineUpdate(in, inOff, inLen);

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[18], val);

      return val;
   }



   protected int engineUpdate(byte[] in, int inOff, int inLen, 
   byte[] out, int outOff)
      throws ShortBufferException
   {      
      if (debug != null) {
        Object[] debugparms = {in, new Integer(inOff), new Integer(inLen),
                               out, new Integer(outOff)};
        debug.entry(16384L, debugClassName,
            strings[18], debugparms);
      }

      // The inner cipher writes straight into the caller's buffer at outOff. It throws
      // ShortBufferException if the space is too small.
      int val = cipher.engineUpdate(in, inOff, inLen, out, outOff);

      if (debug != null)
         debug.exit(16384L, debugClassName, strings[18], val);

      return val;
   }



   protected byte[] engineDoFinal(byte[] in, int inOff, int inLen) 
      throws IllegalBlockSizeException,
      BadPaddingException
   {      
      if (debug != null) {
        Object[] debugparms = {in, new Integer(inOff), new Integer(inLen)};
        debug.entry(16384L, debugClassName, 
           strings[14], debugparms);
      }

      // Padding and block-size errors come from the inner cipher unchanged. engineWrap and
      // engineUnwrap rely on this method for their single encryption or decryption step.
      byte[] val = cipher.engineDoFinal(in, inOff, inLen);

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[14], val);

      return val;
   }


   protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, 
   int outOff) 
      throws ShortBufferException,
      IllegalBlockSizeException, 
      BadPaddingException
   { 
      if (debug != null) {
        Object[] debugparms = {in, new Integer(inOff), new Integer(inLen), 
                               out, new Integer(outOff)};
        debug.entry(16384L, debugClassName, 
          strings[14], debugparms);
      }

      // The return value is the number of bytes the inner cipher wrote into out.
      int val = cipher.engineDoFinal(in, inOff, inLen, out, outOff);

      if (debug != null)
          debug.exit(16384L, debugClassName, strings[14], val);

      return val;
   }

   protected int engineGetKeySize(Key key) {
      // Key size is judged by the inner DES cipher alone. This is the one method here that does no
      // debug logging.
      return cipher.engineGetKeySize(key);
   }

   /**
    * Wrap the passed key.
    *
    * @param key the key to be wrapped.
    *
    * @return the wrapped key.
    *
    * @exception IllegalBlockSizeException if this cipher is a block
    * cipher, no padding has been requested (only in encryption mode), and
    * the total input length of the data processed by this cipher is not
    * a multiple of block size; or if this encryption algorithm is unable to
    * wrap the key.
    *
    * @exception InvalidKeyException if it is impossible or unsafe to
    * wrap the key with this cipher (e.g., a hardware protected key is
    * being passed to a software only cipher).
    */
   protected byte[] engineWrap(Key key) throws
         IllegalBlockSizeException, InvalidKeyException
   {
     if( debug != null ){
       debug.entry( 16384L, debugClassName, strings[35], key );
     }

     InvalidKeyException ike;
     byte[] wrappedKey = null;

     // If the key is null
     if( null == key ){
       ike = new InvalidKeyException( strings[30] );

       if( debug != null ){
         debug.exception( 16384L, debugClassName, strings[35], ike );
       }

       throw ike;
     }

     // Check to see if it implements the PublicKey interface.
     if( key instanceof PublicKey ){
       ike = new InvalidKeyException( strings[33] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[35], ike );
       }
       throw ike;
     }

     // Check to see if it implements the PrivateKey interface.
     if( key instanceof PrivateKey ){
       ike = new InvalidKeyException(strings[29] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[35], ike );
       }
       throw ike;
     }

     try{
       // Only keys whose getFormat matches strings[31], ignoring case, can be wrapped. A key whose
       // format is null fails this check, because equalsIgnoreCase returns false for null.
       String format = key.getFormat();

       if( !strings[31].equalsIgnoreCase( format ) ){
         String msg = strings[34] + format + "";
         ike = new InvalidKeyException(msg);
         if( debug != null ){
           debug.text( 16384L, debugClassName, strings[35], msg );
           debug.exception( 16384L, debugClassName, strings[35], ike );
           debug.exit( 16384L, debugClassName, strings[35] );
         }
         throw ike;
       }

       // Asymmetric keys were rejected above. So the bytes wrapped here are the raw encoding of a
       // symmetric-style key that reported the accepted format.
       byte[] encodedKey = key.getEncoded();

       // If the key is null or empty
       if ( encodedKey == null || encodedKey.length == 0 ){
         if( debug != null ){
           debug.text( 16384L, debugClassName, strings[35], strings[32] );
         }
         throw new InvalidKeyException( strings[32] );
       }

       // Wrapping is one doFinal over the whole encoding. It encrypts only if the cipher was
       // initialized for encryption or wrapping, and any leftover buffered data would be processed
       // along with it.
       wrappedKey =  engineDoFinal(encodedKey, 0, encodedKey.length);

     } catch( BadPaddingException bpe ){
       if( debug != null ){
         debug.exception( 16384L, debugClassName, strings[35], bpe );
       }
     }

     if( debug != null ){
       debug.exit( 16384L, debugClassName, strings[35], wrappedKey );
     }
     return wrappedKey;

   }

   /**
    * Unwrap the passed key.
    *
    * @param wrappedKey the key to be unwrapped.
    *
    * @param alg the algorithm associated with the wrapped key.
    *
    * @param keyType the type of the wrapped key.  This must be one of
    * <code>SECRET_KEY</code>, <code>PRIVATE_KEY</code>, or
    * <code>PUBLIC_KEY</code>.
    *
    * @return the unwrapped key.
    *
    * @exception NoSuchAlgorithmException if no installed providers
    * can create keys of type <code>keyType</code> for the
    * <code>alg</code>.
    *
    * @exception InvalidKeyException if <code>wrappedKey</code> does not
    * represent a wrapped key of type <code>keyType</code> for
    * the <code>alg</code>.
    */
   protected java.security.Key engineUnwrap(byte[] wrappedKey, String alg,
         int keyType)
      throws InvalidKeyException, NoSuchAlgorithmException
   {
     SecretKey unwrappedKey = null;
     if( debug != null ){
       Object[] debugparms = { wrappedKey, alg, new Integer( keyType ) };
       debug.entry( 16384L, debugClassName, strings[28], debugparms );
     }

     // If the algorithm is null or empty
     if ( null == alg || "".equals( alg ) ){
       NoSuchAlgorithmException nsae =
         new NoSuchAlgorithmException( strings[26] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[28], nsae );
       }
       throw nsae;
     }

     byte[] decryptedKey;
     // Null or empty input is rejected before decrypting, so engineDoFinal is never called with
     // zero length from here.
     if( ( null == wrappedKey ) || ( 0 == wrappedKey.length ) ){
       // Can't unwrap a null or empty key
       InvalidKeyException ike = new InvalidKeyException( strings[24] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[28], ike );
       }
       throw ike;
     }

     try{
       // A single doFinal turns the wrapped bytes back into the key encoding. For this to work the
       // cipher must have been initialized with the same salt and count used when wrapping.
       decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
     } catch( BadPaddingException bpe ){
       if( debug != null ){
         debug.exception( 16384L, debugClassName, strings[28], bpe );
       }

       // Bad padding and bad block size both become InvalidKeyException without a message. That
       // matches the declared contract that the wrapped bytes do not represent a valid key.
       throw new InvalidKeyException();
     } catch( IllegalBlockSizeException ibse ){
       if( debug != null ){
         debug.exception( 16384L, debugClassName, strings[28], ibse );
       }

       throw new InvalidKeyException();
     }

     // Only secret keys can be rebuilt. Requests for private or public keys throw
     // IllegalArgumentException after the decryption has already happened.
     switch( keyType ){
     case Cipher.SECRET_KEY:
       // ConstructKeys.buildSecretKey turns the decrypted bytes into a SecretKey for the algorithm
       // name the caller gave, which was checked to be non-null and non-empty above.
       unwrappedKey = ConstructKeys.buildSecretKey( decryptedKey, alg );
       break;
     case Cipher.PRIVATE_KEY:
       IllegalArgumentException iae =
         new IllegalArgumentException(strings[25] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[28], iae );
       }
       throw iae;
     case Cipher.PUBLIC_KEY:
       iae = new IllegalArgumentException( strings[27] );
       if( debug != null ){
               debug.exception( 16384L, debugClassName, strings[28], iae );
       }

       throw iae;
     }

     if( debug != null ){
       debug.exit( 16384L, debugClassName, strings[28], unwrappedKey );
     }
     return unwrappedKey;
   }

                /**
                 * Masks the character of a single-character string.
                **/
                private static char[] xorChars(String s) {
                   // A new char array is made from the string, so the later in-place changes in
                   // xorString never touch the source literal.
                   char[] chararray = s.toCharArray();
                   // Only a one-character input has its character XORed with 0x49. Longer or empty
                   // inputs come back unchanged.
                   if (chararray.length == 1) {
                      chararray[0] = (char)(chararray[0] ^ 0x49);
                   }
                   return chararray;
                }
                 
                /**
                * Decrypt the strings
                **/
                private static String xorString( char[] chars ) {
                   for (int i = 0; i < chars.length; ++i) {
                      char ch = chars[i];
                         // The XOR key cycles with the index modulo 5, so characters 0, 5 and 10
                         // share a key. For example, index 7 gives 7 % 5 = 2 and uses 64.
                         int type = i%5;
                         switch(type) {
                            case 0: ch = (char)(ch ^ 75); break;
                            case 1: ch = (char)(ch ^ 71); break;
                            case 2: ch = (char)(ch ^ 64); break;
                            case 3: ch = (char)(ch ^ 53); break;
                            default: ch = (char)(ch ^ 73); break;
                         }
                         chars[i] = ch;
                   }
                   // Interning means equal results share one String instance across the JVM.
                   return (new String( chars ).intern());
                }

      /**
       * Every message and name above is read from this array by a fixed index. The index of each
       * entry must match its position in the static block.
       */
      private static final String strings[];
      static
      {
                // Slots are filled in order through count, so the k-th call below becomes
                // strings[k]. The array holds 38 entries, and the highest index used above is 37.
                String _strings[] = new String[38];
                int count = 0;
                
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                _strings[ count++] = xorString(xorChars( ""));
                // The table is published only after all 38 slots are set. That keeps strings from
                // ever being seen partly filled.
                strings = _strings;

                // The logger and class name are set after the string table, using the same
                // decoding routine. They stay fixed for the life of the class.
                debug = Debug.getInstance(xorString(xorChars( "")));
                debugClassName = xorString(xorChars( ""));
      }
   
}

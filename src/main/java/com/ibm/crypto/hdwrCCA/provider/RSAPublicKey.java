package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

/**
* An RSA public key in X.509 format, which also holds the hardware key
* token built from it.
*
* <p>
* The key parameters are the modulus (n) and the public exponent (e).
* These are available via the <code>getModulus()</code> and
* <code>getPublicExponent()</code> methods.
* </p>
*/

final class RSAPublicKey extends X509Key
   implements  java.security.interfaces.RSAPublicKey, Serializable
{
    static final long serialVersionUID = 5424059953276639461L;

    /*
     * Debug info
     */
    private static Debug debug;
    private static String className;
    private static final String[] strings;

   /**
    * The modulus.
    *
    * @serial
    */
   private BigInteger modulus;

   /**
    * The public exponent.
    *
    * @serial
    */
   private BigInteger publicExponent;
   
   private byte[] token;

   /**
    * Make a RSA public key from
    * a modulus and a public exponent. The format of the key
    * will be "X.509".
    *
    * @param modulus	the modulus
    * @param publicExponent	the public exponent
    * @exception InvalidKeyException if an error occurs
    * @exception InternalError if the key size is not accepted
    */
   public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException, InternalError
   {
   	  KeyPairUtils utility;
   	  
   	  if (debug != null)
	         debug.entry(16384L,
	                  className, strings[2], modulus, publicExponent);
	         
	  utility = new KeyPairUtils();
	  
      algid = new AlgIdRSA();
      this.modulus = modulus;
      this.publicExponent = publicExponent;
      try {
         DerValue[] val = new DerValue[2];
         val[0] = new DerValue( DerValue.tag_Integer, modulus.toByteArray());
         val[1] = new DerValue( DerValue.tag_Integer, publicExponent.toByteArray());
         DerOutputStream sequence = new DerOutputStream();
         sequence.putSequence(val);
         key = sequence.toByteArray();
         encode();
      } catch (IOException e) {
      	 if (debug != null)
	         debug.exception(16384L, className, strings[2], e);
         throw new InvalidKeyException(strings[4] + e.getMessage());
      }
      
      try{
    	  utility.initRSA(modulus.bitLength(), null, null, null);
      }catch(InvalidParameterException e){
     	 if (debug != null)
	         debug.exception(16384L, className, strings[2], e);
    	  throw new InternalError(strings[5]);
      }
      
      token = utility.buildPublicKeyToken(this);
      
      if (debug != null)
	         debug.exit(16384L, className, strings[2]);
   }

   /**
    * Make a RSA public key from
    * a byte array which holds
    * the ASN.1 encoding for a key.
    *
    * @param encoded	the encoded public key
    * @exception InvalidKeyException if an error occurs
    * @exception InternalError if the key size is not accepted
    */
   public RSAPublicKey(byte[] encoded) throws InvalidKeyException, InternalError
   {
   	  KeyPairUtils utility;
   	  
   	  if (debug != null)
	         debug.entry(16384L,
	                  className, strings[2], encoded);

      utility = new KeyPairUtils();
      
      decode(encoded);
      
      try{
      	utility.initRSA(this.getModulus().bitLength(), null, null, null);
      }catch(InvalidParameterException e){
      	if (debug != null)
	         debug.exception(16384L, className, strings[2], e);
      	throw new InternalError(strings[3]);
      }
      
      token = utility.buildPublicKeyToken(this);
      
      if (debug != null)
      	debug.exit(16384L, className, strings[2]);
   }
   
   /**
    * Returns the modulus.
    *
    * @return the modulus
    */
   @Override
   public BigInteger getModulus()
   {
      BigInteger result = modulus;
   	  if (debug != null)
	  {
	         debug.entry(16384L, className, strings[1]);
	         debug.exit(16384L, className, strings[1], result);
	  }
      return result;
   }

   /**
    * Returns the public exponent.
    *
    * @return the public exponent
    */
   @Override
   public BigInteger getPublicExponent()
   {
   	  if (debug != null)
	  {
	         debug.entry(16384L, className, strings[15]);
	         debug.exit(16384L, className, strings[15], publicExponent);
	  }
      return publicExponent;
   }
   
	/**
	 * Gets the RSAHWKey token.
	 * 
	 * @return The wrapped RSAKeyHWToken token.
	 */
	public byte[] getToken() {
		if (debug != null) {
			debug.entry(16384L, className, strings[0]);
			debug.exit(16384L, className, strings[0], token);
		}
		return(token);
	}

   /**
    * Returns a string describing the RSA public key.
    *
    * @return a string describing the key.
    */
   @Override
   public String toString()
   {
   	  String acum;
   	  if (debug != null)
         debug.entry(16384L,
                  className, strings[11]);
                  
      if ((Security.getProvider(strings[6]) != null) || (Security.getProvider(strings[9]) != null))
      	acum = new String(strings[6]);
      else
      	acum = new String(strings[12]);
      
      if (debug != null)
         debug.exit(16384L,
                  className, strings[11]);
                  
      acum+=strings[7];
      acum+=strings[10];
      acum+=modulus.toString();
      acum+="\n";
      acum+=strings[8];
      acum+=publicExponent.toString();
      acum+="\n";
      
      return acum;
   }
   
   /**
    * Parse the key. Called by X509Key.
    * @exception InvalidKeyException on error.
    */
   protected void parseKeyBits() throws InvalidKeyException 
   {
     if (debug != null)
         debug.entry(16384L,
                  className, strings[14]);
   
      try {
         DerInputStream in = new DerInputStream(key);
         DerValue derKeyVal[] = in.getSequence(2);
         modulus = derKeyVal[0].getInteger();
         publicExponent = derKeyVal[1].getInteger();
      } catch (Exception e) {
         if (debug != null)
	         debug.exception(16384L, className, strings[14], e);
         throw new InvalidKeyException(strings[13] + e.getMessage());
      }
      
      if (debug != null)
         debug.exit(16384L,
                  className, strings[14]);
   }
   // Strings of one character get their first character XORed.
   private static char[] decodeToChars(String st) {
	char[] ca = st.toCharArray();
	if (ca.length == 1) ca[0] ^= 0x3f;
	return ca;
}

// XORs each character with a five-value repeating key.
private static String decodeToString(char[] ca) {
	for (int i=0; i<ca.length; i++) {
		int key;
		switch (i % 5) {
		case 0:
			key = 107;
			break;
		case 1:
			key = 78;
			break;
		case 2:
			key = 74;
			break;
		case 3:
			key = 5;
			break;
		default:
			key = 63;
			break;
		}
		ca[i] ^= key;
	}
	return new String(ca).intern();
}

static {
	String[] decoded = new String[16];
	decoded[0] = decodeToString(decodeToChars(""));
	decoded[1] = decodeToString(decodeToChars(""));
	decoded[2] = decodeToString(decodeToChars(""));
	decoded[3] = decodeToString(decodeToChars(""));
	decoded[4] = decodeToString(decodeToChars(""));
	decoded[5] = decodeToString(decodeToChars(""));
	decoded[6] = decodeToString(decodeToChars(""));
	decoded[7] = decodeToString(decodeToChars(""));
	decoded[8] = decodeToString(decodeToChars(""));
	decoded[9] = decodeToString(decodeToChars(""));
	decoded[10] = decodeToString(decodeToChars(""));
	decoded[11] = decodeToString(decodeToChars(""));
	decoded[12] = decodeToString(decodeToChars(""));
	decoded[13] = decodeToString(decodeToChars(""));
	decoded[14] = decodeToString(decodeToChars(""));
	decoded[15] = decodeToString(decodeToChars(""));
	strings = decoded;
	debug = Debug.getInstance(decodeToString(decodeToChars("")));
	className = decodeToString(decodeToChars(""));
}
}

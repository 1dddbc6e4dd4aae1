/*
 * Generates AES secret keys for a JCE provider, either from random bytes in software or through a
 * native hardware key-generation call. The three engineInit overloads set shared instance state
 * (mode, label flag, label, key size, random source) that engineGenerateKey later reads, and
 * hardware mode refuses a supplied SecureRandom. engineGenerateKey either fills a keySize/8 byte
 * buffer from SecureRandom, or calls generateHardwareKey, which passes zeroed buffers to the
 * native call and returns the 64-byte result, optionally wrapping it under a label afterwards.
 * generateHardwareKey reports a tolerated warning through the exportable field, which
 * engineGenerateKey reads and then resets. All texts used for messages and tracing come from a
 * table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Key generator for AES keys, produced either in software or by the CCA hardware.
 *
 * @see AESKey
 */

final public class AESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Trace level passed to every entry, exit, text and exception call; each of those calls is
     * guarded by a null check on debug.
     */
    private static final long DEBUG_ENT_EXIT_LEVEL = 16384L;

    /**
     * Random source for software keys only; stays null until an init supplies one, otherwise
     * engineGenerateKey creates one on first use and keeps it.
     */
    private SecureRandom random = null;
    /**
     * Key size in bits, kept to 128, 192 or 256 by the init methods; defaults to 128 when no init
     * sets a size.
     */
    private int keySize = 128;
    /**
     * Selects hardware generation; only the spec-based init sets it, and while it is true any
     * non-null SecureRandom is rejected.
     */
    private boolean hwMode = false;
    /**
     * Cleared by generateHardwareKey on the tolerated warning code and restored to true by
     * engineGenerateKey right after it is applied, so each value affects a single generated key.
     */
    private boolean exportable = true;
    /**
     * Set only for hardware type 0; when true the hardware key is rewrapped under label after
     * generation.
     */
    private boolean labelled = false;
    private String label = null;

    private static Debug debug;
    private static String traceName;
    
    /**
     * Public constructor
     */
    public AESKeyGenerator() {
	// An instance can only be created when IBMJCECCA.isVerified accepts this class; otherwise a
	// SecurityException is thrown.
	if (IBMJCECCA.isVerified(this.getClass())) {
	    // do nothing
	} else {
		  throw new SecurityException(strings[46]);
	}
    }
    
    /**
     * Method overriding the engineInit method in KeyGeneratorSpi.
     * A source of randomness cannot be used in hardware mode.
     * @param random the source of randomness
     * @exception InvalidParameterException if a source of randomness is given in hardware mode.
     */
    @Override
    protected void engineInit(SecureRandom random){
	final String methodName = strings[0];
	if (debug != null) {
	    debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, random);
	}
	this.random = random;
	// The hardware path never reads this.random, so a supplied source is refused in hardware mode;
	// null is accepted in either mode.
	if ((null != this.random) && (true == this.hwMode)) {
	    if (debug != null) {
		debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[1]);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	    
	    }
	    throw new InvalidParameterException(strings[1]);
	}
	if (debug != null) {
	    debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	}
    }

    /**
     * Method overriding the engineInit method in KeyGeneratorSpi
     * @param spec the initialization parameters (must be a CCAAlgorithmParameterSpec)
     * @param random The source of randomness
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException{
	final String methodName = strings[0];
	if (debug != null) {
	    debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, spec, random);
	}
	// Only a CCAAlgorithmParameterSpec is accepted; any other spec, including null since
	// instanceof is false for null, ends in InvalidAlgorithmParameterException.
	if (spec instanceof CCAAlgorithmParameterSpec) {
	  byte keyGenType = ((CCAAlgorithmParameterSpec) spec).getHwType(); //set for hardware and token
	  // Hardware type 1 means hardware without label, 0 means hardware with the spec's label, and
	  // any other value falls back to software; for example type 5 gives software mode with label
	  // cleared.
	  if(keyGenType == 1){ //hardware type key generation was requested
	  		hwMode = true;
	  		labelled = false;
	  		label = null;
	  		if (debug != null) {
	  			debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[5]);
	  		}
	  } else if(keyGenType == 0){ //Token type key generation was requested
	  		hwMode = true;
	  		labelled = true;
	  		label = ((CCAAlgorithmParameterSpec) spec).getLabel();
	  		if (debug != null) {
	  		  // The trace shows a placeholder text when the label is null or empty, and the label
	  		  // itself otherwise.
	  		  String labelString = strings[8];
	  		  if ((null != label) && (!"".equals(label))) {
	  		  	labelString = strings[6] + label;
	  		  }
	  		debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[9] + labelString);
	  		}
	  } else { //default is software mode
	  		hwMode = false;
	  		labelled = false;
	  		label = null;
	  		if (debug != null) {
	  			debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[4]);
	  		}
	  }
	  // A size of 0 in the spec leaves keySize as it was, so a size from an earlier init or the
	  // 128 default survives.
	  int keySizeSpec = ((CCAAlgorithmParameterSpec) spec).getKeySize(); //do not change the key size if it was not set by the the user
	  if (0 != keySizeSpec) {
	    // Any other non-zero size, such as 64, raises the unchecked InvalidParameterException
	    // rather than the declared checked exception.
	    if ((keySizeSpec != 128) &&
		(keySizeSpec != 192) &&
		(keySizeSpec != 256)){
	      if (debug != null) {
		debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[7]);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	      }
		throw new InvalidParameterException(strings[7]);
	    } else {
	      this.keySize = keySizeSpec;
	    }
	  }
        } else {
	  if (debug != null) {
	    debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[10]);
	    debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	  }
	  throw new InvalidAlgorithmParameterException(strings[10]);
	}
	// Same random-source rule as the single-argument init, but reported as
	// InvalidAlgorithmParameterException to fit this overload's signature.
	this.random = random;
	if ((null != this.random) && (true == this.hwMode)) {
       	    if (debug != null) {
		debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[1]);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	     }
	     throw new InvalidAlgorithmParameterException(strings[1]);
	}
	if (debug != null) {
	  debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	}
    }
    
    /**
     * Method overriding the engineInit method in KeyGeneratorSpi.
     * @param keySizeParam key size for the key
     * @param random the source of randomness
     * @exception InvalidParameterException if the key size is not 128, 192 or 256.
     */
    @Override
    protected void engineInit(int keySizeParam, SecureRandom random) {
    	final String methodName = strings[0];
    	if (debug != null) {
    	    debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, new Integer(keySizeParam), random);
    	}
    	// The size is checked before it is stored, so a rejected value such as 512 leaves keySize
    	// unchanged.
    	if ((keySizeParam != 128)
    		&& (keySizeParam != 192)
    		&& (keySizeParam != 256)) {
	    if (debug != null) {
		debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[2]);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	    }
	    throw new InvalidParameterException(strings[3]);
	}
	this.keySize = keySizeParam;
	// Delegating applies the hardware-mode rule on the random source; the new keySize is already
	// stored at this point.
	engineInit(random);
	if (debug != null) {
	  debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	}
    }
    
    /**
     * Generates a symmetric key.
     *
     * @return the new AES key
     * @exception RuntimeException if the key could not be generated.
     */
    @Override
    protected SecretKey engineGenerateKey() {
	final String methodName = strings[12];
	if (debug != null) {
	    debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	}
	byte[] random_key = null;
	byte[] key_token = null;
	AESKey secretKey = null;

	if (true == hwMode) {
	  // The returned 64-byte buffer is the key token from the native call and becomes the AESKey's
	  // contents.
	  byte[] tempKeytoken = generateHardwareKey();
	      				
	  try{
	      secretKey = new AESKey(strings[14], tempKeytoken);
	      // exportable holds the outcome of the generateHardwareKey call just made; setting it
	      // back to true means the next key starts as storable.
	      secretKey.setCanBeStored(this.exportable);
	      this.exportable = true;
	  }catch(InvalidKeyException e){
	      if (debug != null) {
		debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);

	      }
	      // Checked key errors are turned into RuntimeException because engineGenerateKey declares
	      // no checked exceptions.
	      throw new RuntimeException(new String(strings[16] + e.getMessage()));
	  }
	  // For token mode the encoded form of the hardware key is wrapped with the label through
	  // SymmetricKeyUtils, and secretKey is replaced by a key built from the resulting token; any
	  // failure becomes a RuntimeException.
	  if(true == this.labelled){
	      //key_token has to be built with the label into an internal token.
	      try{
	      		SymmetricKeyUtils kUtils = new SymmetricKeyUtils();
	      		byte[] clearKey = secretKey.getEncoded();
				key_token = kUtils.wrapKey(label,clearKey); //CCA Label gets set here.
	      		secretKey = new AESKey(strings[13], key_token);
	      }catch(Exception e){
	  		if (debug != null) {
	  	  		debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
	  	  		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);

	  		}
	  		throw new RuntimeException(strings[15] + e.getMessage());
	      }
	  }	 	  
	}else{ 	// key is produced in software with SecureRandom
	  // The named algorithm is tried first and the default SecureRandom is used if it is
	  // unavailable; the chosen instance is kept for later calls.
	  if (this.random == null) {
	      try {
	    	  this.random = SecureRandom.getInstance(strings[17]);
	      } catch(NoSuchAlgorithmException e) {
		  	if (debug != null) {
		      debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
		  	}
		  	this.random = new SecureRandom();
	      }
	  }
	  // Byte length is keySize/8: 128 gives 16, 192 gives 24 and 256 gives 32 bytes.
	  byte keyBytes[] = new byte[(keySize/8)];	
	  this.random.nextBytes(keyBytes);
	  try{
	      secretKey = new AESKey(keyBytes);	  
	  } catch(InvalidKeyException e) {
	      if (debug != null) {
		debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
		debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
	      }
	      throw new RuntimeException(e.getMessage());
	  }	  
	  // Clears this method's buffer once the key object has been built from it.
	  Arrays.fill(keyBytes, (byte) 0x0);     
	}
	if (debug != null) {
	    debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, secretKey);
	}
	
	return secretKey;	
    }

    /** 
     * This method produces the internal representation of the Secretkey.
     * It calls the hardware key manager to generate the hardware key.  
     */
    private byte[] generateHardwareKey() {
    	//DebugCode
    	final String methodName = strings[20];
    	// The hex encoder exists only while tracing and is used only inside debug-guarded blocks.
    	HexDumpEncoder hex = null;
    	if (debug != null) {
    	    debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
    	    hex = new HexDumpEncoder();
    	}
    	//End debug
    		
	  HIKM key_manager = new HIKM();
	  // Holders start at 0 and are read after the native call to get the return and reason codes.
	  hikmNativeInteger return_code = new hikmNativeInteger(0);
	  hikmNativeInteger reason_code = new hikmNativeInteger(0);
	  hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
	  byte[] exit_data = new byte[0];
	  byte[] key_token = new byte[0];
	  byte[] key_token_2 = new byte[0];
	  byte[] rule_array_text;	 
	  byte[] pwd_text;
	  byte[] length;
	  try{
	  	// Every text argument is encoded with the same table-named charset; an
	  	// UnsupportedEncodingException becomes a RuntimeException.
	  	rule_array_text = new String(strings[40]).getBytes(strings[32]);
	  	pwd_text = null;
	  	// keySize picks the table entry passed as pwd_text: 256 uses entry 24, 192 uses entry 44,
	  	// and anything else, in practice 128, uses entry 36.
	  	if (keySize == 256) {
	  	  pwd_text = new String(strings[24]).getBytes(strings[32]);
	  	} else if (keySize == 192) {
	  	  pwd_text = new String(strings[44]).getBytes(strings[32]);
	  	} else {
	  	  pwd_text = new String(strings[36]).getBytes(strings[32]);
          }
	  	length = new String(strings[28]).getBytes(strings[32]);
	  } catch (UnsupportedEncodingException e) {
	    if (null != debug) {
	      debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
	      debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, strings[19]);
	    }
	    throw new RuntimeException(strings[39]);
	  }
      	    
	  // Eight-byte identifier argument, filled with zeros before the call.
	  byte[] kek_identifier = new byte[8];
	 for(int i = 0; i<kek_identifier.length; i++){
	 	kek_identifier[i] = 0;
	 }
      	    
      	    
	  // Sixty-four-byte buffer, all zero before the call; it is the array this method returns, and
	  // isZero tests it against that initial state.
	  byte[] enc_stuff = new byte[64];
      	    
	 for(int i = 0; i<enc_stuff.length; i++) {
	 	enc_stuff[i] = 0;
	 }
      	    
	  // Cloning gives the mac buffer the same length and zero contents as a separate array, so the
	  // two arguments are distinct objects.
	  byte[] mac_stuff = (byte[])enc_stuff.clone();
	
	//DebugCode	
	if (null != debug){
	    String exit_data_s = hex.encodeBuffer(exit_data);
	    String key_token_s = hex.encodeBuffer(key_token);
	    String key_token_2_s = hex.encodeBuffer(key_token_2);
	    String rule_array_text_s = hex.encodeBuffer(rule_array_text);
	    String pwd_text_s = hex.encodeBuffer(pwd_text);
	    String length_s = hex.encodeBuffer(length);
	    String kek_identifier_s = hex.encodeBuffer(kek_identifier);
	    String enc_stuff_s = hex.encodeBuffer(enc_stuff);
	    String mac_stuff_s = hex.encodeBuffer(mac_stuff);
	    String debugText = strings[31] + return_code.getValue() +
		strings[23] + reason_code.getValue() +
		strings[43] + exitDataLength.getValue() +
		strings[35] + exit_data_s +
		strings[27] + key_token_s +
		strings[18] + key_token_2_s +
		strings[38] + rule_array_text_s +
		strings[30] + pwd_text_s +
		strings[22] + length_s +
		strings[42] + kek_identifier_s +
		strings[34] + enc_stuff_s +
		strings[26] + mac_stuff_s + "\n";
		
	    debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, debugText);
	}
      	    
      	//END DEBUG
      	
      	try {
      		// Only IllegalArgumentException from the native call is caught and wrapped; other
      		// exceptions propagate unchanged.
      		key_manager.CSNBKGNJ(return_code, reason_code, exitDataLength, exit_data, rule_array_text, pwd_text, length, kek_identifier, key_token, key_token_2, enc_stuff, mac_stuff);
      	} catch (IllegalArgumentException e) {
      		if (debug != null) {
      			debug.exception(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, e);
      			debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, strings[19]);
      		}
		    throw new RuntimeException(strings[37] + e);
      	}
      	
      	//DEBUG
      	if (debug != null){
		    String exit_data_s = hex.encodeBuffer(exit_data);
		    String key_token_s = hex.encodeBuffer(key_token);
		    String key_token_2_s = hex.encodeBuffer(key_token_2);
		    String rule_array_text_s = hex.encodeBuffer(rule_array_text);
		    String pwd_text_s = hex.encodeBuffer(pwd_text);
		    String length_s = hex.encodeBuffer(length);
		    String kek_identifier_s = hex.encodeBuffer(kek_identifier);
		    String enc_stuff_s = hex.encodeBuffer(enc_stuff);
		    String mac_stuff_s = hex.encodeBuffer(mac_stuff);
		    String debugText = strings[29] + return_code.getValue() +
			strings[23] + reason_code.getValue() +
			strings[43] + exitDataLength.getValue() +
			strings[35] + exit_data_s +
			strings[27] + key_token_s +
			strings[18] + key_token_2_s +
			strings[38] + rule_array_text_s +
			strings[30] + pwd_text_s +
			strings[22] + length_s +
			strings[42] + kek_identifier_s +
			strings[34] + enc_stuff_s +
			strings[26] + mac_stuff_s + "\n";
			
		    debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, debugText);
	}
      	//END DEBUG
	if (return_code.getValue() != 0){	    
	  if((return_code.getValue()==8) && (reason_code.getValue()==2093)
	     && !isZero(enc_stuff)){
	    if (debug != null) {
	      debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[21] + return_code.getValue() + strings[41] + reason_code.getValue());
	      }
	    exportable = false;	  	  
	  }else{
		  if (debug != null) {
		      debug.text(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, strings[33] + return_code.getValue() + strings[41] + reason_code.getValue());
		      debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName);
		  }
		  throw new RuntimeException(strings[25] + return_code.getValue() + strings[45] + reason_code.getValue());
	    }
	}	  
	if (debug != null) {
	    debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, enc_stuff);
	}
	// engineGenerateKey wraps this array directly in an AESKey.
	return enc_stuff;
    } //end generateHardwareKey
  
     
  /**
   * Determines if a byte array is zero.
   *
   * @return true, if the byte array is zero
   * @return false, if the byte array is not zero
   */
  private boolean isZero(byte[] foo){
      final String methodName = strings[11];
      if (debug != null) {
	  debug.entry(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, foo);
      }
      // Returns false at the first non-zero byte; an empty array returns true, and a null array
      // would throw NullPointerException at foo.length.
      for(int i = 0; i<foo.length; i++){
	  if(foo[i]!=0){
              if (debug != null) {
                  debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, false);
              }
	      return false;
	  }
      }
      if (debug != null) {
	  debug.exit(DEBUG_ENT_EXIT_LEVEL, traceName, methodName, true);
      }
      return true;
  }//end isZero
  
  /* The following code decodes the obscured text table. */
private static final String[] strings;
  static {
    // Table of 47 texts indexed by number throughout the class; the static initializer fills it
    // before any constructor or method can run.
    String[] table = new String[47];
    table[0] = decode(toChars(""));
    table[1] = decode(toChars(""));
    table[2] = decode(toChars(""));
    table[3] = decode(toChars(""));
    table[4] = decode(toChars(""));
    table[5] = decode(toChars(""));
    table[6] = decode(toChars(""));
    table[7] = decode(toChars(""));
    table[8] = decode(toChars(""));
    table[9] = decode(toChars(""));
    table[10] = decode(toChars(""));
    table[11] = decode(toChars(""));
    table[12] = decode(toChars(""));
    table[13] = decode(toChars(""));
    table[14] = decode(toChars(""));
    table[15] = decode(toChars(""));
    table[16] = decode(toChars(""));
    table[17] = decode(toChars(""));
    table[18] = decode(toChars(""));
    table[19] = decode(toChars(""));
    table[20] = decode(toChars(""));
    table[21] = decode(toChars(""));
    table[22] = decode(toChars(""));
    table[23] = decode(toChars(""));
    table[24] = decode(toChars(""));
    table[25] = decode(toChars(""));
    table[26] = decode(toChars(""));
    table[27] = decode(toChars(""));
    table[28] = decode(toChars(""));
    table[29] = decode(toChars(""));
    table[30] = decode(toChars(""));
    table[31] = decode(toChars(""));
    table[32] = decode(toChars(""));
    table[33] = decode(toChars(""));
    table[34] = decode(toChars(""));
    table[35] = decode(toChars(""));
    table[36] = decode(toChars(""));
    table[37] = decode(toChars(""));
    table[38] = decode(toChars(""));
    table[39] = decode(toChars(""));
    table[40] = decode(toChars(""));
    table[41] = decode(toChars(""));
    table[42] = decode(toChars(""));
    table[43] = decode(toChars(""));
    table[44] = decode(toChars(""));
    table[45] = decode(toChars(""));
    table[46] = decode(toChars(""));
    strings = table;
    // debug and traceName are built the same way; every method checks debug for null before
    // tracing.
    debug = Debug.getInstance(decode(toChars("")));
    traceName = decode(toChars(""));
  }

  // Single-character texts get an extra XOR on their only character.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // Only length-1 inputs get this extra XOR, applied before decode adds its position-0 key;
    // empty and longer inputs pass through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x3c;
    }
    return chars;
  }

  // XORs each character with a five-value rolling key.
  private static String decode(char[] chars) {
    // Works in place on the given array; positions 0 to 4 use 49, 48, 45, 54 and 60, then repeat,
    // so for example position 7 gives 7 % 5 = 2 and key 45.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 48;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 54;
          break;
        default:
          key = 60;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the canonical shared String instance for the decoded text.
    return new String(chars).intern();
  }


}

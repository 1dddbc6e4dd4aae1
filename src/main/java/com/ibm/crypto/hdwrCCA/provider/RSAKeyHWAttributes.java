package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

/**
 * This class defines the attributes required for an RSA key to be hardware
 * backed by the cryptographic coprocessor.
 *
 */

public final class RSAKeyHWAttributes implements KeyHWAttributes {
	
	byte keyType = 0;
	byte keyUsage = 0;
	
	static final long serialVersionUID =-3356106334989837048L;    
    private static Debug debug;
	private static String className;
    private static final String[] lookup;

    // The string table, the debug component and the class name are stored
    // masked and unmasked when the class is loaded.
    static {
        String[] strings = new String[14];
        strings[0] = decode(maskedChars(""));
        strings[1] = decode(maskedChars(""));
        strings[2] = decode(maskedChars(""));
        strings[3] = decode(maskedChars(""));
        strings[4] = decode(maskedChars(""));
        strings[5] = decode(maskedChars(""));
        strings[6] = decode(maskedChars(""));
        strings[7] = decode(maskedChars(""));
        strings[8] = decode(maskedChars(""));
        strings[9] = decode(maskedChars(""));
        strings[10] = decode(maskedChars(""));
        strings[11] = decode(maskedChars(""));
        strings[12] = decode(maskedChars(""));
        strings[13] = decode(maskedChars(""));
        lookup = strings;
        debug = Debug.getInstance(decode(maskedChars("")));
        className = decode(maskedChars(""));
    }

	/**
	 * Constructor.
	 * @param keyType is the format in which the RSA key exists in the 
	 *                cryptographic hardware - this value must be 0, 1 or 2.
	 * @param keyUsage is the permitted usage of the key - this value must be 3 or 4.
	 * @exception InvalidParameterException is thrown if the input parameters are invalid. 
	 */
    public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {

        String methodName = lookup[10];   
       	if(debug!=null) debug.entry(16384L, className, methodName,
				     ((Byte)(new Byte(keyType))),((Byte)(new Byte(keyUsage))));

        if (keyType != 0 &&
        	keyType != 1 &&
        	keyType != 2) {
            if (debug != null) debug.text (16384L, className, methodName,lookup[11]);
	    	throw new InvalidParameterException (lookup[11]);
        }
        
        if (keyUsage != 3 &&
        	keyUsage != 4){
        	if (debug != null) debug.text (16384L, className, methodName,lookup[9]);
	    	throw new InvalidParameterException (lookup[9]);
        }
        
	    this.keyType = keyType;
	    this.keyUsage = keyUsage;
	    if(debug!=null) debug.exit(16384L, className, methodName );
    }

	/**
	 * Get key type
	 */
    @Override
    public byte getKeyType() {
    	String methodName = lookup[13];
    	if(debug!=null) {
			   debug.entry(16384L, className, methodName );
			   debug.exit(16384L, className, methodName,keyType );
    	} 
		return keyType;
    }
	/**
	 * Get key usage
	 */
   
    @Override
    public byte getKeyUsage() {
    	String methodName = lookup[12];
    	if(debug!=null) {
			   debug.entry(16384L, className, methodName );
			   debug.exit(16384L, className, methodName,keyUsage );
    	} 
        return keyUsage;
    }

	/**
	 * Information about this HW attribute set.
	 * @return Information about this HW attributes as a String.
	 */
    @Override
    public String toString () {
	
	// Information - general
	String information = "";
	information = information+lookup[4];
	
	// Information - key type
	String keyTypeString = "";
	if (keyType == 2){
		keyTypeString = information+lookup[8];
	}  else if (keyType == 0){
		keyTypeString = information+lookup[2];
	} else if (keyType == 1){
		keyTypeString = information+lookup[6];
	} else {
		keyTypeString = information+lookup[0];
	}
	
	information = keyTypeString+lookup[3];
	
	String keyUsageString = "";
	if (keyUsage == 4){
		keyUsageString = information+lookup[7];
	} else if (keyUsage == 3) {
		keyUsageString = information+lookup[1];
	} else {
		keyUsageString = information+lookup[5];
	}
	information = keyUsageString;
	
	information = information+"";
	
	return information;
	
    }

    // Applies the extra mask carried by single-character strings.
    private static char[] maskedChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x45;
        return chars;
    }

    // Removes the five-byte repeating mask from the characters.
    private static String decode(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

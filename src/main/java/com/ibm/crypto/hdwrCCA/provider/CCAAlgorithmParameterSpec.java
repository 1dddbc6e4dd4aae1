/*
 * Holds the settings for a CCA key as a key size, a hardware type byte and an optional label, and
 * checks them as each constructor runs. Every constructor that takes a type accepts only the three
 * constants CKDS, PROTECTED and CLEAR, and throws InvalidParameterException for any other byte.
 * The two constructors that take a label also reject one longer than 64 characters. All trace text
 * and messages come from a table that the static block builds once with decode and toChars, and
 * every trace call is skipped when the Debug instance is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 *
 * <p>The parameter specification for CCA keys: a key size,
 * a hardware type and an optional label.
 *
 *    <ul><li> CKDS
 *        <li> PROTECTED
 *        <li> CLEAR
 *    </ul> 
 *
 **/
public class CCAAlgorithmParameterSpec implements AlgorithmParameterSpec 
{
    // Debug
    private static Debug debug;
    private static String className;

    /**
     * The type checks in the constructors compare against these values directly, so a new type
     * must be added to each of those checks.
     */
    public static final byte CKDS = 0;
    public static final byte PROTECTED = 1;
    public static final byte CLEAR = 2;

	/**
	 * Stays 0 unless a constructor with a keySize argument sets it; no range is checked on it.
	 */
	private int keySize = 0;
    /**
     * Defaults to 1, which equals PROTECTED, so the no-argument and keySize-only constructors
     * leave the spec with the PROTECTED type.
     */
    private byte hwType = 1;
    /**
     * Null unless given; null, empty and labels of up to 64 characters are all accepted.
     */
    private String label = null;

	/**
	 * Every method reads this table by position, so the order of the encoded entries must not
	 * change.
	 */
	private static final String[] strings;

	// Decode the class's strings and set up debug
	static 
    {
		// Each entry is decoded into the same index of the new array, giving sixteen entries
		// numbered 0 to 15.
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			decoded[i] = decode(toChars(encoded[i]));
		strings = decoded;
		// When this is null, the guards in every method skip all tracing.
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
	}
 
    /**
     * Leaves keySize 0, hwType PROTECTED and label null.
     */
    public CCAAlgorithmParameterSpec() 
	{
		final String methodName = strings[0];
		if (debug != null) 
			debug.entry(16384L, className, methodName);  
		if (debug != null)
			debug.exit(16384L, className, methodName);
	
	}
    public CCAAlgorithmParameterSpec(int keySize) 
	{
		final String methodName = strings[0];
		if (debug != null) {
			debug.entry(
			    16384L, className, methodName, new Integer(keySize));  
		}
        this.keySize = keySize;
		if (debug != null)
			debug.exit(16384L, className, methodName);
	}


   /**
    * For the trace, this constructor takes the type name from entries 12 to 15, while the other
    * constructors use entries 1, 4, 6 and 7.
    */
   public CCAAlgorithmParameterSpec(byte hwType) 
	{
		final String methodName = strings[0];

		if (debug != null ) {
			String strType;
			if ( CLEAR == hwType) strType = strings[13];
			else if ( PROTECTED ==  hwType) strType = strings[15];
			else if ( CKDS ==  hwType) strType = strings[12];
			else strType = strings[14];
 
			String objectInfo = strings[2] + 
				hwType + strType; 
			
			debug.entry(16384L, 
	        	className, methodName, objectInfo);
		}

        // A byte outside the three constants throws before hwType is stored; for example, 3
        // reaches the throw.
        if ((PROTECTED != hwType) && (CKDS != hwType) && (CLEAR != hwType)) {
			InvalidParameterException ipe = new InvalidParameterException(
				strings[3]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }
		
		this.hwType = hwType;
		if (debug != null)
			debug.exit(16384L, className, methodName);
	}


    public CCAAlgorithmParameterSpec(int keySize, byte hwType)
	{
		final String methodName = strings[0];

		if (debug != null ) {

			String strType;
			if ( CLEAR == hwType) strType = strings[6];
			else if ( PROTECTED ==  hwType) strType = strings[1];
			else if ( CKDS ==  hwType) strType = strings[4];
			else strType = strings[7] + hwType;

			Object[] parms2 = new Object[] 
			{new Integer(keySize), strings[2] +
             hwType + strType};

			debug.entry(16384L,
       		className, methodName, parms2);
		}

        this.keySize = keySize;
        if ((PROTECTED != hwType) && (CKDS != hwType) && (CLEAR != hwType)) {
			InvalidParameterException ipe = new InvalidParameterException(
				strings[3]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }

        this.hwType = hwType;

		if (debug != null)
			debug.exit(16384L, className, methodName);

	}

    /**
     * Stores keySize and label, then checks the type, then the label length, so a bad type is
     * reported before a bad label.
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwVersion, String label)
	{
		final String methodName = strings[0];

		if (debug != null ) {

			String strType;
			if ( CLEAR == hwVersion) strType = strings[6];
			else if ( PROTECTED ==  hwVersion) strType = strings[1];
			else if ( CKDS ==  hwVersion) strType = strings[4];
			else strType = strings[7] + hwVersion;

			Object[] parms2 = new Object[] 
			{new Integer(keySize), strings[2] +
             hwVersion + strType, label };

			debug.entry(16384L,
       		className, methodName, parms2);
		}

        this.keySize = keySize;
		this.label = label;

        if ((PROTECTED != hwVersion) && (CKDS != hwVersion) && (CLEAR != hwVersion)) {
			InvalidParameterException ipe = new InvalidParameterException(
				strings[3]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }

        this.hwType = hwVersion;

		// a label longer than 64 characters is rejected
        if ( null != label && (!"".equals(label)) && label.length() > 64) {
			// The null and empty tests run first, so a null label never reaches length(); a
			// 65-character label throws here, while a 64-character one passes.
			InvalidParameterException ipe = new InvalidParameterException(
				strings[5]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }

		if (debug != null)
			debug.exit(16384L, className, methodName);

	}

    /**
     * Works like the three-argument constructor, but keySize keeps its default of 0.
     */
    public CCAAlgorithmParameterSpec(byte hwVersion, String label)
	{
		final String methodName = strings[0];

		if (debug != null ) {

			String strType;
			if ( CLEAR == hwVersion) strType = strings[6];
			else if ( PROTECTED ==  hwVersion) strType = strings[1];
			else if ( CKDS ==  hwVersion) strType = strings[4];
			else strType = strings[7] + hwVersion;

			Object[] parms2 = new Object[] 
			{strings[2] +
             hwVersion + strType, label };

			debug.entry(16384L,
       		className, methodName, parms2);
		}

		this.label = label;

        if ((PROTECTED != hwVersion) && (CKDS != hwVersion) && (CLEAR != hwVersion)) {
			InvalidParameterException ipe = new InvalidParameterException(
				strings[3]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }

        this.hwType = hwVersion;

		// a label longer than 64 characters is rejected
        if ( null != label && (!"".equals(label)) && label.length() > 64) {
			InvalidParameterException ipe = new InvalidParameterException(
				strings[5]
			);
			if (debug != null) 
				debug.exception(16384L, className, 
					methodName, ipe);	
           	throw ipe;
        }

		if (debug != null)
			debug.exit(16384L, className, methodName);

	}

    public int getKeySize() {
		final String methodName = strings[8];
		if (debug != null) 
			debug.entry(16384L, className, methodName);  
		if (debug != null) 
			debug.exit(16384L, className, methodName,
				new Integer(keySize));
        return keySize;
    }
    
    public byte getHwType() {
		final String methodName = strings[10];
		if (debug != null) 
			debug.entry(16384L, className, methodName);  

		// Could stay null only for a type outside the three constants, which no constructor lets
		// in, so one of entries 1, 4 or 6 is always picked.
		String strType = null;
		if ( CLEAR == hwType) strType = strings[6];
		else if ( PROTECTED ==  hwType) strType = strings[1];
		else if ( CKDS ==  hwType) strType = strings[4];

		if (debug != null) 
			debug.exit(16384L, className, methodName,
				strings[11] +
				hwType + strType
			);
		

        return hwType;
    }

    public String getLabel() {
		final String methodName = strings[9];
		if (debug != null) 
			debug.entry(16384L, className, methodName);  
		if (debug != null) 
			debug.exit(16384L, className, methodName,
				label + ""
			);
        return label;
    }

	// strings of one character carry an extra fixed mask
	private static char[] toChars(String s) {
		// toCharArray gives a new array, so the caller's string is untouched; a one-character
		// string gets an extra xor with 0x50 before decode.
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x50;
		return chars;
	}

	// xor every character with a key that repeats every five positions
	private static String decode(char[] chars) {
		// An empty array returns at once, because the do-while would otherwise index position 0.
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int mask;
			// The mask cycles by position: index 7 gives 7 % 5 = 2 and mask 7, and index 10 wraps
			// back to mask 61. Combined with toChars, a one-character string ends up xored with
			// 0x50 ^ 61 = 109.
			switch (i % 5) {
				case 0: mask = 61; break;
				case 1: mask = 57; break;
				case 2: mask = 7; break;
				case 3: mask = 20; break;
				default: mask = 80; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}

package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * A Hardware RSA private key, implemented as a RSA private CRT key with
 * a java object version of the PKDS token that represents the key.
 */
public final class RSAPrivateHWKey extends PrivateKeyInfo
implements RSAPrivateCrtKey, Serializable {
	
	static final long serialVersionUID = 4391380867216055006L;
	
    /**
     * The label of the key
     */
    private byte[] keyLabel;
    
    /**
     * The external key token.
     */
    private byte[] externalKeyToken = null;
    
    /**
     * The attributes of this hardware key.
     */
    private RSAKeyHWAttributes keyAttribs = null;



    /**
     * Create the key from the specified token label.
     * @param tokenLabel
     *    byte array representing the token label in the PKDS.
     * @param keyAttribs
     *    the attributes of the key.
     * @exception InvalidKeyException if the key encoding cannot be converted
     *    to a valid RSA private key.
     */
    public RSAPrivateHWKey(byte[] tokenLabel, RSAKeyHWAttributes keyAttribs)
    throws InvalidKeyException {
        this.keyLabel = (byte[])tokenLabel.clone();
        this.keyAttribs = new RSAKeyHWAttributes(keyAttribs.getKeyType(),
            keyAttribs.getKeyUsage());
        algid = new AlgIdRSA();
        // encode the algorithm info and private key into the object
        try {
            DerValue[] der = new DerValue[1];
            der[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);

            DerOutputStream outseq = new DerOutputStream();
            outseq.putSequence(der);
            key = outseq.toByteArray();
            encode();
        } catch (IOException e) {
            if (debug != null)
                debug.exception(16384L, className, strings[30], e);
            throw new InvalidKeyException(strings[31]+e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, strings[30]);
        
    }

    /**
     * Create the key from the specified token label.
     * @param tokenLabel
     *    byte array representing the token label in the PKDS.
     * @param externalKeyToken
     *    The external key token, if one exists.
     * @param keyAttribs
     *    the attributes of the key.
     * @exception InvalidKeyException if the key encoding cannot be converted
     *    to a valid RSA private key.
     */
    RSAPrivateHWKey(byte[] tokenLabel, byte[] externalKeyToken, RSAKeyHWAttributes keyAttribs)
    throws InvalidKeyException {
        this.keyLabel = (byte[])tokenLabel.clone();
        if (externalKeyToken != null)
        	this.externalKeyToken = (byte[])externalKeyToken.clone();
        this.keyAttribs = new RSAKeyHWAttributes(keyAttribs.getKeyType(),
            keyAttribs.getKeyUsage());
        algid = new AlgIdRSA();
        // encode the algorithm info and private key into the object
        try {
            DerValue[] der = new DerValue[1];
            der[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);

            DerOutputStream outseq = new DerOutputStream();
            outseq.putSequence(der);
            key = outseq.toByteArray();
            encode();
        } catch (IOException e) {
            if (debug != null)
                debug.exception(16384L, className, strings[30], e);
            throw new InvalidKeyException(strings[31]+e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, strings[30]);
        
    }

    /**
     * Create the key from its encoding (DER).
     * @param encoded the DER encoding of the RSA private key.
     */
    protected RSAPrivateHWKey(byte[] encoded)
    throws InvalidKeyException {
		if (debug != null)
			debug.entry(16384L, className, strings[30], encoded);
        try {
        	RSAPrivateHWKey hwKey = null;
        DerInputStream derIn = new DerInputStream(encoded);
	    DerValue[] topLevel = derIn.getSequence(encoded.length);
	    // 1st derValue:  INTEGER Version (zero)
		// 2nd derValue:  AlgorithmIdentifier Algorithm (rsaEncryption)
		// 3rd derValue:  OCTET STRING PrivateKey
        // decode the RSA private key itself.  It will either be a modulus
        // and private exponent or a full CRT key.
        byte[] octetString = topLevel[2].getOctetString();
        DerInputStream derIn2 = new DerInputStream(octetString);
        DerValue[] derKey = derIn2.getSequence(octetString.length);
        
        if (derKey.length == 9) {
        	// This is an entire CRT Key.
            RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(
                  derKey[1].getInteger(),
                  derKey[2].getInteger(),
                  derKey[3].getInteger(),
                  derKey[4].getInteger(),
                  derKey[5].getInteger(),
                  derKey[6].getInteger(),
                  derKey[7].getInteger(),
                  derKey[8].getInteger());
            RSAKeyFactory keyFactory = new RSAKeyFactory();            
            hwKey = (RSAPrivateHWKey)keyFactory.engineGeneratePrivate(keySpec);
        } else if (derKey.length == 2) {
            // This is a "normal" RSA key.
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(
                  derKey[0].getInteger(),
                  derKey[1].getInteger());
            RSAKeyFactory keyFactory = new RSAKeyFactory();            
            hwKey = (RSAPrivateHWKey)keyFactory.engineGeneratePrivate(keySpec);
        } else {
			if (debug != null)
				debug.text(16384L, className, strings[30], strings[39] + derKey.length);
        	throw new InvalidKeyException(strings[40]);
        }
        
        this.keyLabel = hwKey.getToken();
        this.externalKeyToken = hwKey.getExternalKeyToken();
        this.keyAttribs = new RSAKeyHWAttributes(hwKey.getType(),
            hwKey.getUsage());
        super.key = hwKey.getKeyBytes();
        
        } catch (IOException ioe) {
        	if (debug != null)
				debug.exception(16384L, className, strings[30], ioe);
            throw new InvalidKeyException(strings[40]);
        } catch (Exception e) {
        	if (debug != null)
				debug.exception(16384L, className, strings[30], e);
        	throw new InvalidKeyException(strings[38]);
        }
		if (debug != null)
			debug.exit(16384L, className, strings[30]);
    }

    /**
     * Returns the private key's PKDS token.
     */
    public byte[] getToken() {
		if (debug != null) {
		    debug.entry(16384L, className, strings[14]);
		    debug.exit(16384L, className, strings[14], keyLabel);
		}
        return keyLabel;
    }

    /**
     * Returns the external key token of the RSA private key.  If the key
     * does not have an external key token, null will be returned.
     */
    public byte[] getExternalKeyToken() {
		if (debug != null) {
		    debug.entry(16384L, className, strings[26]);
		    debug.exit(16384L, className, strings[26], externalKeyToken);
		}
        return externalKeyToken;
    }
    
    public byte getType() {
    	return keyAttribs.getKeyType();
    }
    
    public byte getUsage() {
    	return keyAttribs.getKeyUsage();
    }

    /**
     * Returns the modulus, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getModulus() throws UnsupportedOperationException {
		if (debug != null) {
			debug.entry(16384L, className, strings[20]);
			debug.text(16384L, className, strings[20], strings[21]);
		}
        throw new UnsupportedOperationException(strings[22]);
    }

    /**
     * Returns the private exponent, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPrivateExponent() {
		if (debug != null) {
			debug.entry(16384L, className, strings[12]);
			debug.text(16384L, className, strings[12], strings[13]);
		}
        throw new UnsupportedOperationException(strings[11]);
    }

    /**
     * Returns the public exponent, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPublicExponent() {
		if (debug != null) {
			debug.entry(16384L, className, strings[6]);
			debug.text(16384L, className, strings[6], strings[7]);
		}
		 throw new UnsupportedOperationException(strings[5]);
    }

    /**
     * Returns the prime P, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPrimeP() {
		if (debug != null) {
			debug.entry(16384L, className, strings[34]);
			debug.text(16384L, className, strings[34], strings[32]);
		}
        throw new UnsupportedOperationException(strings[33]);
    }

    /**
     * Returns the prime Q, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPrimeQ() {
		if (debug != null) {
			debug.entry(16384L, className, strings[25]);
			debug.text(16384L, className, strings[25], strings[23]);
		}
        throw new UnsupportedOperationException(strings[24]);
    }

    /**
     * Returns the prime exponent P, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPrimeExponentP() {
		if (debug != null) {
			debug.entry(16384L, className, strings[29]);
			debug.text(16384L, className, strings[29], strings[27]);
		}
        throw new UnsupportedOperationException(strings[28]);
    }

    /**
     * Returns the prime exponent Q, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getPrimeExponentQ() {
		if (debug != null) {
			debug.entry(16384L, className, strings[15]);
			debug.text(16384L, className, strings[15], strings[16]);
		}
        throw new UnsupportedOperationException(strings[17]);
    }

    /**
     * Returns the crt coefficient, which is unavailable in this class.
     * @exception UnsupportedOperationException 
     */
    @Override
    public BigInteger getCrtCoefficient() {
		if (debug != null) {
			debug.entry(16384L, className, strings[9]);
			debug.text(16384L, className, strings[9], strings[10]);
		}
        throw new UnsupportedOperationException(strings[8]);
    }

    /**
     * Readable HW key formatting.
     */
    @Override
    public String toString() {
		if (debug != null)
		    debug.entry(16384L, className, strings[1]);
	        
        String keyType = null;
        if ((Security.getProvider(strings[3]) == null) &&
            (Security.getProvider(strings[0]) == null)) {
            keyType = new String(strings[2]);
        } else {
            keyType = new String(strings[3]);
        }
        
		if (debug != null)
		    debug.exit(16384L, className, strings[1]);

        return keyType +
            strings[4] +
            new HexDumpEncoder().encodeBuffer(keyLabel) +
            "\n"; //$NON-NLS-1$
    }

    /**
     * Parses the encoded key bits into the key label.
     */
    protected void parseKeyBits() throws IOException {
		if (debug != null)
		    debug.entry(16384L, className, strings[19]);
		
        try {
            DerValue val = new DerValue(key);
            this.keyLabel = val.getData().getOctetString();
            if (val.getData().available() != 0)
            	throw new IOException(strings[18]);
        }
        catch (Exception e) {
			if (debug != null)
			    debug.exception(16384L, className, strings[19], e);
            throw new IOException(e.getMessage());
        }
		if (debug != null)
		    debug.exit(16384L, className, strings[19]);
    }

    /**
     * This method is called to delete a key from the PKDS.
     * @exception InvalidKeyException if the key type is not 0.
     * @exception RuntimeException if the token is longer than 64 bytes.
     */
    
    public void deletePKDSEntry() throws InvalidKeyException {
		if (debug != null) {
		    debug.entry(16384L, className, strings[36]);
		}    	
    	if (this.getType() != 0) {
    		InvalidKeyException e = new InvalidKeyException(strings[37]);
    		if (debug != null) {
    		    debug.exception(16384L, className, strings[36], e);
    		}
    		throw e;
    	}
    	byte[] dupToken = this.getToken();
    	if (dupToken.length <= 64) {
    		KeyPairUtils.icsfDeletePKDSEntry(dupToken);
    		if (debug != null) {
    		    debug.exit(16384L, className, strings[36]);
    		}    		
    	} else {
    		RuntimeException e = new RuntimeException(strings[35]);
    		if (debug != null) {
    		    debug.exception(16384L, className, strings[36], e);
    		}
    		throw e;
    	}
    }


	/* Static area for debugging and the encoded strings */
	private static Debug  debug = null;
	private static String className = null;
	private static final String[] strings;
	static {
		String[] S = new String[41];
		for (int i = 0; i < S.length; i++) {
			S[i] = decodeString(toXorChars("")); //$NON-NLS-1$
		}
		strings = S;
		debug = Debug.getInstance(decodeString(toXorChars(""))); //$NON-NLS-1$
		className = decodeString(toXorChars("")); //$NON-NLS-1$
	}
    private static char[] toXorChars(String in) {
        char[] ret = in.toCharArray();
        int length;
        // strings of two or more characters are used as they are
        do {
            length = ret.length;
            if (length != 1) return ret;
        } while (length == 0);
        ret[0] = (char)(ret[0] ^ '\u0013');
        return ret;
    }
    private static String decodeString(char[] in) {
    if (in.length == 0) return "";
    char[] obj = in;
    int length = obj.length;
    int b = 0;
    // XOR each character with the five-character key cycle
    do {
    switch (b % 5) {
     case 0: obj[b] = (char)(obj[b] ^ '\u0013'); break;
     case 1: obj[b] = (char)(obj[b] ^ '$'); break;
     case 2: obj[b] = (char)(obj[b] ^ 't'); break;
     case 3: obj[b] = (char)(obj[b] ^ '\u0013'); break;
     case 4: obj[b] = (char)(obj[b] ^ '\u0013'); break;
    }
    b++;
    } while (b < length);
    return new String(obj).intern();
    }	

}

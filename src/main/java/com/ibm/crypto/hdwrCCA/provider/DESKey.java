package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
* This class contains a DES implementation of the
* <code>javax.crypto.SecretKey</code> interface for the CCA hardware-based
* provider. A key holds either 8 bytes of raw key material, an ICSF key
* token or a CKDS label.
* <P>
* <B>getFormat</B> returns the type of the key.
* <BR>
* <B>getEncoded</B> returns a copy of the raw key bytes, the key token or
* the label, depending on the type of the key.
* </P>
* <P>
* <B>getToken</B> returns the ICSF key token if the key holds one. If not,
* an exception is thrown.
* </P>
* <BR>
* <B>getLabel</B> returns the CKDS label of the key if the key holds one. If
* not, an exception is thrown.
* </P>
* @see javax.crypto.SecretKey
* @see java.security.Key
* @see java.security.Provider
* @see javax.crypto.KeyGenerator
* @see javax.crypto.Cipher
* @see javax.crypto.SecretKeyFactory
*/
public class DESKey
        implements javax.crypto.SecretKey {

    static final long serialVersionUID = 3275551846378258804L;

    // The key type as returned by getFormat
    private String keyType;

    // Key
    private byte[] key;

    // The key represented by a key token
    private byte[] icsfToken;

    // The CKDS label of the key
    private byte[] ckdsLabel;

//
// DESKey(byte[] newKey) throws
// java.security.InvalidKeyException
//
//         This constructor uses key bytes contained in newKey provided as
//         the secret key for this SecretKeySpec.
//          Sets the key type for raw key material
// @param newKey - The keying material
// raw key.
    DESKey(byte[] newKey)
                    throws java.security.InvalidKeyException {
        this(newKey, 0);
        if (debug != null)
            debug.entry(16384L, className, strings[16]);
        this.keyType = strings[18];
        if (debug != null)
            debug.exit(16384L, className, strings[16]);
    }

    //
    // DESKey(String keyType, byte[] keydata) throws
    // java.security.InvalidKeyException
    //
    // Construct a DES key from raw key material, a token or a label
    //
    // Parameters:
    // newKeyType The key type
    // newKey The raw key material, the ICSF token or the CKDS label
    // Throws:
    // InvalidKeyException
    // Will throw InvalidKeyException if not able to form the
    // specified key
    //
    //
    DESKey(String newKeyType, byte[] newKey) throws java.security.InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, strings[16], newKeyType);
        this.keyType = newKeyType;
        int keySize = 0;
        if (strings[18].equals(this.keyType)){

        if (newKey != null) {
            keySize = newKey.length;
        }
        if ((newKey == null) || ((keySize != 8))) {
            if (debug != null)
                debug.text(16384L, className, strings[16], strings[17]);
            if (debug != null)
                debug.exit(16384L, className, strings[16]);
            throw new java.security.InvalidKeyException(strings[17]);
        }
        icsfToken = null;
        ckdsLabel = null;
        key = new byte[8];
        // Force the bytes to odd parity
	DESKeyGenerator.setOddParity(newKey, 0);
	System.arraycopy(newKey, 0, key, 0, 8);
        } else if (strings[19].equals(this.keyType)){
            if ((newKey == null) || (newKey.length == 0)) {
               if (debug != null)
               debug.text(16384L, className, strings[16], strings[27]);
               if (debug != null)
               debug.exit(16384L, className, strings[16]);
               throw new InvalidKeyException (strings[27]);
            }
            key = null;
            icsfToken = (byte[])newKey.clone();
            ckdsLabel = null;
         } else if (strings[2].equals(this.keyType)) {
            if ((newKey == null) || (newKey.length == 0)) {
              if (debug != null)
              debug.text(16384L, className, strings[16], strings[26]);
              if (debug != null)
              debug.exit(16384L, className, strings[16]);
              throw new InvalidKeyException(strings[26]);
            }
            key = null;
            icsfToken = null;
            ckdsLabel = (byte[]) newKey.clone();
         } else {
            if (debug != null)
                debug.text(16384L, className, strings[16], strings[28]);
            if (debug != null)
                debug.exit(16384L, className, strings[16]);
            throw new java.security.InvalidKeyException(strings[28]);
        }
        // created successfully
        if (debug != null)
            debug.exit(16384L, className, strings[16]);
    }
    //
    // DESKey(byte[] newKey, int offset) throws
    // java.security.InvalidKeyException
    //
    // This constructor uses key bytes, starting from offset inclusive,
    // contained in newKey provided as the secret key for this SecretKeySpec.
    //
    // @param newKey - The keying material
    // @param offset - The starting offset in newKey.
    //

    DESKey(byte[] newKey, int offset)
                    throws java.security.InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, strings[16],
                        new Integer(offset));
        // key length checks
        if ((newKey == null) || ((newKey.length - offset) < 8)) {
            if (debug != null)
                debug.text(16384L, className, strings[16], strings[17]);
            if (debug != null)
                debug.exit(16384L, className, strings[16]);
            throw new java.security.InvalidKeyException(strings[17]);
        }
        key = new byte[8];

        // Force the bytes to odd parity
        DESKeyGenerator.setOddParity(newKey, offset);
        // Copy over the raw key from the starting place
        System.arraycopy(newKey, offset, key, 0, 8);
        // created successfully
        if (debug != null)
            debug.exit(16384L, className, strings[16]);
    }

    //
    // public String getAlgorithm()
    //
    // Returns the standard algorithm name for this key.
    // @see java.security.Key#getAlgorithm
    //
    public String getAlgorithm() {
        if (debug != null)
            debug.entry(16384L, className, strings[14]);
        if (debug != null)
            debug.exit(16384L, className, strings[14], strings[9]);
        return strings[9];
    }

    //
    //
    // public byte[] getEncoded()
    //
    // Returns the key in its primary encoding format, or
    // null if this key does not support encoding.
    //
    // Returns:
    // returns the key bytes, or null
    // @see java.security.Key#getEncoded
    //
    public byte[] getEncoded() {
        byte[] retval = null;
        if (debug != null)
            debug.entry(16384L, className, strings[25]);
        if (strings[18].equals(keyType)){
           retval = (byte[]) key.clone();
        } else if (strings[19].equals(keyType)){
           try {
              retval = getToken();
           }  catch (Exception ignore) {
              retval = null;
           }
        } else if (strings[2].equals(keyType)) {
              try {
                 retval = getLabel();
              } catch (Exception ignore) {
                 retval = null;
              }
        }
        if (debug != null)
            debug.exit(16384L, className, strings[25]);
        return retval;
    }

    //
    // public byte[] getToken()
    //
    // Returns the key as an ICSF token or
    // throws an invalid key exception if
    // this key does not hold an ICSF token
    //
    // Returns:
    // returns a copy of the key token
    //
    public byte[] getToken() throws java.security.InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, strings[23]);
        if (strings[19].equals(keyType)){
           if (debug != null)
              debug.exit(16384L, className, strings[23], (byte[]) icsfToken.clone());
           return (byte[]) icsfToken.clone();
        } else {
           if (debug != null)
              debug.text(16384L, className, strings[23], strings[24]);
           if (debug != null)
              debug.exit(16384L, className, strings[23]);
           throw new InvalidKeyException (strings[24]);
        }
    }

    //
    // public byte[] getLabel()
    //
    //       Returns the label for this key or
    //       throws an invalid key exception if
    //       this key does not support returning
    //       a label
    //
    // Returns:
    //       returns a copy of the label for this key
    //
    public byte[] getLabel()
                           throws java.security.InvalidKeyException {
      if (debug != null)
         debug.entry(16384L, className, strings[3]);
      if (strings[2].equals(keyType)) {
         if (debug != null)
            debug.exit(16384L, className, strings[3], (byte[]) ckdsLabel.clone());
         return (byte[]) ckdsLabel.clone();
      } else {
         if (debug != null)
            debug.text(16384L, className, strings[3], strings[4]);
         if (debug != null)
            debug.exit(16384L, className, strings[3]);
         throw new InvalidKeyException(strings[4]);
      }
   }

    //
    //
    // public String getFormat()
    //
    // Returns the type of this key.
    //
    // Returns:
    // returns the key format
    // @see java.security.Key#getFormat
    //
    public String getFormat() {
        if (debug != null)
            debug.entry(16384L, className, strings[21]);
        if (debug != null)
            debug.exit(16384L, className, strings[21], keyType);
        return keyType;
    }
    //
    //
    //
    // public void deleteCKDSEntry()
    //
    // Removes the entry with this key's label from the CKDS
    //
    // Returns:
    // void
    //
    public void deleteCKDSEntry()
            throws java.security.InvalidKeyException {
      if (debug != null)
         debug.entry(16384L, className, strings[22]);
      // call to the SymmetricKeyUtils class to delete the object
      byte[] label = getLabel();
      new SymmetricKeyUtils().checkReturnCode(label);
      if (debug != null)
         debug.exit(16384L, className, strings[22]);
    }

    //
    // public int hashCode()
    //
    // Method creates a reasonable hash code for key matching
    // purposes and provides necessary functions to some of a
    // of the collection classes in java.util.
    //
    public int hashCode() {
        if (debug != null)
            debug.entry(16384L, className, strings[1]);

        int retval = 0;
        byte[] k;
        // get a copy of the key
        k = getEncoded();
        // simple accumulator
        for (int n = 1; n < k.length; n++)
            retval += k[n] * n;
        // xor in the hash code of a constant string
        retval ^= strings[0].hashCode();
        if (debug != null)
            debug.exit(16384L, className, strings[1], retval);
        return retval;
    }

    //
    // public boolean equals(Object obj)
    //
    // This method matches two key objects, stopping as fast as possible
    // @param obj - The key to compare this one to.
    public boolean equals(Object obj) {
        if (debug != null)
            debug.entry(16384L, className, strings[8],
                        obj);
        if (this == obj) {
            if (debug != null)
                debug.exit(16384L, className, strings[12], true);
            return true;
        }
        if ((obj instanceof DESKey) == false) {
            if (debug != null)
                debug.exit(16384L, className, strings[6], false);
            return false;
        }
        if (((DESKey) obj).getAlgorithm().equalsIgnoreCase(strings[9])
            == false) {
            if (debug != null)
                debug.exit(16384L, className, strings[10], false);
            return false;
        }
        if (((DESKey) obj).getFormat().equals(keyType) == false) {
            if (debug != null)
                debug.exit(16384L, className, strings[13],
                           false);
            return false;
        }
        byte[] me = null;
        byte[] that = null;

        // get the primary coding of this key
        try {
            me = getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[7],
                                e);
                debug.exit(16384L, className, strings[7],
                           false);
            }
            return false;
        }
        // get the primary coding of the other key
        try {
            that = ((DESKey) obj).getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[11],
                                e);
                debug.exit(16384L, className, strings[11],
                           false);
            }
            return false;
        }

        // Compare key byte arrays, both arrays of DESKey
        boolean retval = Arrays.equals(me, that);
        // clear the copy of the other key
        Arrays.fill((byte[]) that, (byte) 0);

        if (debug != null)
            debug.exit(16384L, className, strings[5], retval);

        return retval;
    }

    //
    // private void readObject(ObjectInputStream s) throws IOException,
    // ClassNotFoundException
    //
    // This method is provided to clone existing array from the
    // deserialized stream.
    //
    private void readObject(java.io.ObjectInputStream s)
                    throws java.io.IOException, java.lang.ClassNotFoundException {
        if (debug != null)
            debug.entry(8192L, className, strings[20], s);
	// read the input stream as usual
        s.defaultReadObject();
        if (strings[18].equals(keyType)){
           // but then clone the byte array of the key type
           key = (byte[]) key.clone();
           // And null tokens
           icsfToken = null;
           // And null labels
           ckdsLabel = null;
        } else if (strings[19].equals(keyType)){
           // None for tokens
           key = null;
           // Clone the token
           icsfToken = (byte[]) icsfToken.clone();
           // And null the label
           ckdsLabel = null;
        } else if (strings[2].equals(keyType)) {
           // None for labels
           key = null;
           // None for tokens
           icsfToken = null;
           // Clone the label
           ckdsLabel = (byte[]) ckdsLabel.clone();
        }
	if (debug != null)
            debug.exit(8192L, className, strings[20]);
    }

    //
    // protected void finalize()
    //
    // This method is provided to clear the contents of the array
    //
    protected void finalize() {
        if (debug != null)
            debug.entry(16384L, className, strings[15]);
        if (key != null) {
           // wipe the contents of the key object
           Arrays.fill((byte[]) key, (byte) 0);
           // drop reference to allow GC.
           key = null;
        } else if (null != icsfToken){
           // wipe the contents of the key token object
           Arrays.fill((byte[]) icsfToken, (byte) 0);
           // drop reference to allow GC.
           icsfToken = null;
        } else if (null != ckdsLabel) {
           // wipe the contents of the label object
           Arrays.fill((byte[]) ckdsLabel, (byte) 0);
           // drop reference to allow GC.
           ckdsLabel = null;
        }
        if (debug != null)
            debug.exit(16384L, className, strings[15]);
    }

    private static Debug debug = null;
    private static String className = null;
    private static final String[] strings;

    static {
        // masked trace and message strings
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            strings[n] = decodeString(decodeChars(masked[n]));
        }
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
    }

    //
    // We use some obfuscation on the strings.
    //
    private static char[] decodeChars(String in) {
        char[] out = in.toCharArray();
        // a single character gets an extra mask
        if (out.length == 1) {
            out[0] ^= 0x7B;
        }
        return out;
    }

    private static String decodeString(char[] out) {
        char[] encKey = new char[] { 0x4E, 0x39, 0x55, 0x35, 0x7B };
        for (int n = 0; n < out.length; n++) {
            out[n] ^= encKey[n % encKey.length];
        }
        return new String(out).intern();
    }

}

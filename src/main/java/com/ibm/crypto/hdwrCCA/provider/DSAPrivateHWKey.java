package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Stores a DSA private key, as well as DSA parameter information.
 * The key is stored in the form of a hardware key token.
 * The token is placed in the key data field of the PrivateKeyInfo
 * ASN.1 structure. External tokens are imported before use and the
 * original external token is kept as well.
 */
public final class DSAPrivateHWKey extends PrivateKeyInfo implements Serializable
{
    /**
     * The key token.
     */
    private byte[] keyToken;
    
    /**
     * The external key token as passed in, if the key is external.
     */
    private byte[] externalKeyToken = null;
    
    /**
     * The key attributes.
     */
    private DSAKeyHWAttributes attribs = null;
    
    /**
     * Class serial UID
     */
    static final long serialVersionUID = -8860382468882882467L;
    
    private static final String[] strings;
    private static Debug debug;
    private static String className;
    
    /**
     * Constructs a CCA DSA key from the token represented by inKeyToken
     * and its corresponding attributes.
     *
     * @param	inKeyToken  	The byte[] representing the token for the CCA DSA key.
     *
     * @param p	Parameter P. (Part of the algid structure)
     * @param q Parameter Q. (Part of the algid structure)
     * @param g Parameter G. (Part of the algid structure)
     *
     * @param attributes	The DSAKeyHWAttributes object that hold the attributes for this DSA key.
     *
     * @exception   InvalidKeyException if importing an external token or encoding the key fails.
     */
    public DSAPrivateHWKey(final byte[] inKeyToken, final BigInteger p, final BigInteger q, final BigInteger g, final DSAKeyHWAttributes attributes) throws InvalidKeyException
    {
        if (attributes.getKeyType() == 2) {
            // External. Import the token.
            final KeyPairUtils KPU = new KeyPairUtils();
            this.externalKeyToken = (byte[])inKeyToken.clone();
            this.keyToken = KPU.importExternalToken(inKeyToken);
        }
        else {
            this.keyToken = (byte[])inKeyToken.clone();
        }
        this.attribs = new DSAKeyHWAttributes(attributes.getKeyType(), attributes.getKeyUsage());
        this.algid = new AlgIdDSA(p, q, g);
        try {
            final DerValue[] derVals = { new DerValue((byte)4, this.keyToken) };
            final DerOutputStream derOut = new DerOutputStream();
            derOut.putSequence(derVals);
            this.key = derOut.toByteArray();
            this.encode();
        }
        catch (IOException IOE) {
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[3], IOE);
            }
            throw new InvalidKeyException(DSAPrivateHWKey.strings[9] + IOE.getMessage());
        }
        if (DSAPrivateHWKey.debug != null) {
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[3]);
        }
    }
    
    /**
     * Constructor that takes a private key in byte format in the PKCS8 format, decodes it,
     * and initializes its internal PKCS8 representation.
     *
     * @param    inKey    byte array holding encoded form of private key
     *
     * @exception    java.security.InvalidKeyException    if IOException thrown
     */
    public DSAPrivateHWKey(final byte[] inKey) throws InvalidKeyException {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[3], inKey);
        }
        try {
            this.decode(inKey);
            this.attribs = new DSAKeyHWAttributes((byte)0, (byte)3);
        }
        catch (IOException IOE) {
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[3], IOE);
            }
            throw new InvalidKeyException(IOE.getMessage());
        }
        if (DSAPrivateHWKey.debug != null) {
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[3]);
        }
    }
    
    /**
     * Returns the associated DSA parameters i.e. P, Q, and G.
     */
    public DSAParams getParams()
    {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[19]);
        }
        try {
            if (this.algid instanceof DSAParams) {
                if (DSAPrivateHWKey.debug != null) {
                    debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[18], (DSAParams)this.algid);
                }
                return (DSAParams)this.algid;
            }
            final AlgorithmParameters params = this.algid.getAlgParameters();
            if (params == null) {
                if (DSAPrivateHWKey.debug != null) {
                    debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[19], null);
                }
                return null;
            }
            final DSAParameterSpec dsaPS = params.getParameterSpec(DSAParameterSpec.class);
            if (DSAPrivateHWKey.debug != null) {
                debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[19], dsaPS);
            }
            return dsaPS;
        }
        catch (InvalidParameterSpecException e) {
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[19], e);
                debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[19], null);
            }
            return null;
        }
    }
    
    /**
     * This method always throws an UnsupportedOperationException;
     * the private value is not available from the key token.
     *
     * @throws UnsupportedOperationException  whenever called
     */
    public BigInteger getX() throws UnsupportedOperationException
    {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[12]);
            debug.text(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[12], DSAPrivateHWKey.strings[13]);
        }
        throw new UnsupportedOperationException(DSAPrivateHWKey.strings[11]);
    }
    
    /**
     * Returns the raw byte array holding this CCA key.
     * @return	the CCA key token as a byte[].
     */
    public byte[] getToken()
    {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[10]);
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[10], this.keyToken);
        }
        return this.keyToken;
    }
    
    /**
     * Returns the key type.
     *  @return  the key type from the key attributes.
     */
    public byte getType()
    {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[17]);
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[17], this.attribs.getKeyType());
        }
        return this.attribs.getKeyType();
    }
    
    /**
     * Overrides PrivateKeyInfo parseKeyBits to read the key token
     * from the encoded key as a single octet string.
     *
     * @exception    java.io.IOException    if bytes for the encoded key are invalid
     */
    protected void parseKeyBits() throws IOException
    {
        try {
            if (DSAPrivateHWKey.debug != null) {
                debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[15]);
            }
            final DerValue derOcts = new DerValue(this.key);
            this.keyToken = derOcts.getData().getOctetString();
            if (derOcts.getData().available() != 0) {
                if (DSAPrivateHWKey.debug != null) {
                    debug.text(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[15], DSAPrivateHWKey.strings[16]);
                }
                throw new IOException(DSAPrivateHWKey.strings[16]);
            }
        }
        catch (Exception e) {
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[14], e);
            }
            throw new IOException(e.getMessage());
        }
        if (DSAPrivateHWKey.debug != null) {
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[15]);
        }
    }
    
    /**
     * Deletes the PKDS entry referenced by this key's token.
     * @exception InvalidKeyException if the key type is not 0.
     */
    public void deletePKDSEntry() throws InvalidKeyException
    {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[1]);
        }
        InvalidKeyException invalidKey = null;
        if (this.getType() != 0) {
            invalidKey = new InvalidKeyException(DSAPrivateHWKey.strings[2]);
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[1], invalidKey);
            }
            throw invalidKey;
        }
        final byte[] token = this.getToken();
        if (token.length > 64) {
            final RuntimeException rte = new RuntimeException(DSAPrivateHWKey.strings[0]);
            if (DSAPrivateHWKey.debug != null) {
                debug.exception(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[1], rte);
            }
            throw rte;
        }
        KeyPairUtils.icsfDeletePKDSEntry(token);
        if (DSAPrivateHWKey.debug != null) {
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[1]);
        }
    }
    
    @Override
    public String toString() {
        if (DSAPrivateHWKey.debug != null) {
            debug.entry(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[7]);
            debug.exit(16384L, DSAPrivateHWKey.className, DSAPrivateHWKey.strings[7]);
        }
        final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        String result = hexDumpEncoder.encodeBuffer(this.keyToken);
        if (Security.getProvider(DSAPrivateHWKey.strings[4]) == null && Security.getProvider(DSAPrivateHWKey.strings[5]) == null) {
            result = DSAPrivateHWKey.strings[8] + result + "\n";
        }
        else {
            result = DSAPrivateHWKey.strings[6] + result + "\n";
        }
        return result;
    }
    
    /* Single-character strings get their first character XORed */
    private static char[] scrambleChars(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5b;
        return chars;
    }
    
    /* XORs every character with a five-value repeating key */
    private static String unscrambleString(final char[] array) {
        if (array.length == 0) return "";
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 91;
                    break;
            }
            array[i] = (char)(array[i] ^ key);
            i++;
        } while (i < array.length);
        return new String(array).intern();
    }
    
    static {
        final String[] decoded = new String[20];
        decoded[0] = unscrambleString(scrambleChars(""));
        decoded[1] = unscrambleString(scrambleChars(""));
        decoded[2] = unscrambleString(scrambleChars(""));
        decoded[3] = unscrambleString(scrambleChars(""));
        decoded[4] = unscrambleString(scrambleChars(""));
        decoded[5] = unscrambleString(scrambleChars(""));
        decoded[6] = unscrambleString(scrambleChars(""));
        decoded[7] = unscrambleString(scrambleChars(""));
        decoded[8] = unscrambleString(scrambleChars(""));
        decoded[9] = unscrambleString(scrambleChars(""));
        decoded[10] = unscrambleString(scrambleChars(""));
        decoded[11] = unscrambleString(scrambleChars(""));
        decoded[12] = unscrambleString(scrambleChars(""));
        decoded[13] = unscrambleString(scrambleChars(""));
        decoded[14] = unscrambleString(scrambleChars(""));
        decoded[15] = unscrambleString(scrambleChars(""));
        decoded[16] = unscrambleString(scrambleChars(""));
        decoded[17] = unscrambleString(scrambleChars(""));
        decoded[18] = unscrambleString(scrambleChars(""));
        decoded[19] = unscrambleString(scrambleChars(""));
        strings = decoded;
        DSAPrivateHWKey.debug = Debug.getInstance(unscrambleString(scrambleChars("")));
        DSAPrivateHWKey.className = unscrambleString(scrambleChars(""));
    }
    
}

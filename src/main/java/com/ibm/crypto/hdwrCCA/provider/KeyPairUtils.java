/*
 * Builds, generates, imports, stores and deletes RSA and DSA keys through the HIKM
 * callable-service wrappers. It turns Java key objects into the byte-level key tokens those
 * services take, and parses returned tokens back into Java public keys and hardware private key
 * objects. The instance methods rely on initRSA or initDSA having run first, because those set the
 * key size, DSA parameters, attributes, label and HIKM instance that the methods share.
 * buildPublicKeyToken, generateKeyToken and keyPairFromToken each make one service call over
 * shared token buffers, and generatePrivateHWKey chains buildKeyPairToken and importExternalToken.
 * Instance methods leave service results in the shared returnCode and reasonCode fields and turn a
 * nonzero return code into a RuntimeException, while icsfDeletePKDSEntryWithRC hands the codes
 * back to its caller.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509Key;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;

/**
 * This class performs required routines to build a RSA or
 * DSA key pair. In particular, this class creates an instance
 * of the RSAPublicKey class and the RSAPrivateHWKey class, and
 * returns those class intances as a KeyPair object.
 *
 *
 * @see RSAPublicKey
 * @see DSAPublicKey
 * @see RSAPrivateKey
 * @see DSAPrivateKey
 * @see RSAPrivateHWKey
 * @see HIKM
 */

public final class KeyPairUtils
{
    // debug facility
    private static Debug debug;
    /**
     * Class name passed to every trace call; produced by the static initializer with the same
     * two-step transform as the message table.
     */
    private static String className;
    /**
     * Key size in bits, set by initRSA or initDSA. Most token builders write it as the first
     * two-byte field and derive the modulus or prime length from it, e.g. 2048 gives (2048+7)/8 =
     * 256 bytes. buildRsaCrtToken uses the modulus bit length instead.
     */
    private int keySize;
    /**
     * Randomness source kept by the init methods; a null argument is replaced by a new
     * SecureRandom.
     */
    private SecureRandom random;

    // DSA specific fields
    private DSAParameterSpec params;
    /**
     * True after initDSA and false after initRSA; selects the DSA or RSA branch in
     * buildPublicKeyToken, buildKeyPairToken, keyPairFromToken and generatePrivateHWKey's callers
     * of those.
     */
    private boolean fDSA;

    /**
     * Hardware attributes set by the init methods. getKeyUsage picks the RSA token identifier (3
     * and 4 are accepted, any other value raises InternalError). getKeyType picks the generation
     * rule, whether a label goes into a built token, and whether a key is stored under a label.
     */
    private KeyHWAttributes keyAttribs;

    // ICSF callable service variables
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);
    /**
     * Together with returnCode, the status holders that every instance service call overwrites;
     * they are read right after each call, so they only describe the most recent one.
     */
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    /**
     * Service wrapper created by the init methods. importExternalToken creates one itself when it
     * is null, but the other instance methods use it without a null check, so an init method must
     * run before them.
     */
    private HIKM hikm = null;
    /**
     * Empty exit data, passed to every service call with exitDataLength at zero.
     */
    private byte[] exitData = new byte[0];
    /**
     * Output buffer for CSNDPKBJ, maxTokenLength bytes long. buildPublicKeyToken and
     * buildKeyPairToken return this same array rather than a copy, so a later call on the instance
     * overwrites what an earlier caller holds.
     */
    private byte[] token = null;
    /**
     * Holds the token CSNDPKGJ produces in generateKeyToken and the input to CSNDPKXJ in
     * keyPairFromToken; both methods fill it with spaces after use.
     */
    private byte[] genKeyToken = null;
    /**
     * Receives the CSNDPKXJ result that keyPairFromToken parses; importExternalToken declares its
     * own local array of the same name and never touches this one.
     */
    private byte[] targetKeyToken = null;

    // token buffer settings
    private boolean       longBuffers = false;
    /**
     * Size of every token buffer: 2500 bytes, raised to 3500 by the constructor when longBuffers
     * is set. An input token longer than this makes the copy into genKeyToken in keyPairFromToken
     * throw.
     */
    private int           maxTokenLength = 2500;
    /**
     * Label bytes, or null. The init methods store a given label uppercased in 64 space-padded
     * bytes. When it is null, the token builders (for labelled key types) and generateKeyToken
     * (for key type 0) fill it from LabelUtils.generateLabel, and it stays set for later calls on
     * the instance.
     */
    private byte[]        keyLabel;
    /**
     * Length of exitData; stays at zero to match the empty array.
     */
    private hikmNativeInteger     exitDataLength = new hikmNativeInteger(0);
    /**
     * Capacity of token handed to CSNDPKBJ; starts at maxTokenLength.
     */
    private hikmNativeInteger     keyTokenLength = null;
    /**
     * Capacity of targetKeyToken handed to CSNDPKXJ; starts at maxTokenLength.
     */
    private hikmNativeInteger     targetKeyTokenLength = null;
    /**
     * Length of the genKeyToken contents. generateKeyToken resets it to the buffer size before
     * CSNDPKGJ and afterwards uses its value as the length of the returned array; keyPairFromToken
     * sets it to the length of the token it is given.
     */
    private hikmNativeInteger     genKeyTokenLength = null;
    /**
     * Set by importExternalToken to the length of the clear token it imports.
     */
    private hikmNativeInteger     sourceKeyIdentifierLength = null;

    /**
     * Table of 132 strings read only by fixed index: trace and exception text, identifiers and
     * rule names for the service calls, and at index 36 the charset name used by every getBytes
     * and new String call in the class.
     */
    private static final String[] decodedStrings;

    /**
     * Runs each entry of encoded through stringToChars and then charsToString, so
     * decodedStrings[i] comes from encoded[i] position for position. The Debug instance and
     * className come from the same transform, and every trace call below checks debug for null
     * first.
     */
    static
    {
        // encoded trace and message strings, decoded once when the class is loaded
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to the 132 entries of encoded; the loop indexes both arrays with the same i, so
        // the two must stay the same length.
        String[] decoded = new String[132];
        for (int i = 0; i < decoded.length; i++)
        {
            // charsToString changes the array from stringToChars in place and interns the result.
            decoded[i] = charsToString(stringToChars(encoded[i]));
        }
        // Assigned only after every entry is transformed, so the final field is never seen partly
        // filled.
        decodedStrings = decoded;
        debug = Debug.getInstance(charsToString(stringToChars("")));
        className = charsToString(stringToChars(""));
    }

    /**
     * Sizes the token buffers from a hardware capability check: with longBuffers set, the three
     * buffers and their length holders get 3500 bytes, otherwise 2500. No key parameters are set
     * here, so initRSA or initDSA must still run before the methods that call hikm.
     */
    public KeyPairUtils()
    {
        // default constructor
        if (debug != null)
            debug.entry(16384L, className, decodedStrings[70]);

        // Capability flag read once per instance; the buffer size chosen from it is fixed for the
        // instance's lifetime.
        longBuffers = CryptoCapabilities.getIs4096RNGLSupported();

        // larger token buffers when 4096-bit RSA keys are supported
        if (true == longBuffers)
        {
            maxTokenLength = 3500;
        }

        // Each buffer is allocated once per instance and reused by every later call.
        token = new byte[maxTokenLength];
        genKeyToken = new byte[maxTokenLength];
        targetKeyToken=new byte[maxTokenLength];

        // The length holders start at the full buffer size, so the services are told the capacity
        // they may fill.
        keyTokenLength = new hikmNativeInteger(maxTokenLength);
        targetKeyTokenLength = new hikmNativeInteger(maxTokenLength);
        genKeyTokenLength = new hikmNativeInteger(maxTokenLength);

        if (debug != null) {
            // Trace line pairing the reported service level with the chosen longBuffers value.
            String trace = new String(CryptoCapabilities.getICSFlevel()+decodedStrings[69]+longBuffers);
            debug.exit(16384L, className, decodedStrings[70], trace);
        }
    }

    /**
     * <P>
     * Initialize this class for DSA Key Generation.
     *
     * <P>
     * @param keySize        the key size in bits.
     * @param random         the SecureRandom source of randomness for the key.
     * @param keyAttribs     the HW key specific attributes.
     * @param label          the key label, or null.
     * @param params         the DSA parameters.
     *
     * @exception InvalidParameterException if the key size is not supported.
     */
    void initDSA(int keySize, SecureRandom random,
                 DSAKeyHWAttributes keyAttribs, byte[] label,
                 DSAParameterSpec params) throws InvalidParameterException
    {
        // Arguments are traced before validation, so a rejected key size still shows up in the
        // entry trace.
        if (debug != null)
        {
            Object[] temp = {new Integer(keySize), random, keyAttribs, label, params};
            debug.entry(16384L, className, decodedStrings[67], temp);
        }

        // DSA key sizes run from 512 to 1024 bits in steps of 64
        if (keySize >= 512 && keySize <= 1024 && keySize % 64 == 0)
        {
            // Reached only for sizes 512 to 1024 in steps of 64: 768 passes (768 % 64 = 0), while
            // 1000 leaves remainder 40 and falls through to the exception at the end.
            this.keySize = keySize;

            // A null random source is replaced by a fresh SecureRandom.
            if (random == null) {
               this.random = new SecureRandom();
            } else {
               this.random = random;
            }

            // A given label is uppercased, re-encoded in the charset named by decodedStrings[36],
            // and written over a 64-byte buffer of spaces, so a 10-byte label leaves bytes 10 to
            // 63 as spaces. The copy length is the original label length, so a label over 64 bytes
            // makes arraycopy throw.
            if (label == null) {
                this.keyLabel = null;
            } else {
               this.keyLabel = new byte[64];
               fillArray(keyLabel, (byte) 32);

                // An unsupported charset is only traced; keyLabel then stays as 64 spaces, because
                // fillArray ran before the copy.
                try {
                    System.arraycopy(new String(label, decodedStrings[36]).toUpperCase().getBytes(decodedStrings[36]), 0, keyLabel, 0, label.length);
                } catch (UnsupportedEncodingException uee) {
                   if (debug != null)
                       debug.exception(16384L, className, decodedStrings[67], uee);
               }
            }

            // Stored as given; buildDsaPublicToken, buildDsaKeyToken, keyPairFromToken and
            // generatePrivateHWKey read p, q and g from it, so it must be non-null for them.
            this.params = params;
            // Each init creates a new HIKM, replacing any earlier one.
            this.hikm = new HIKM();
            this.keyAttribs = keyAttribs;
            // Set last, after all other fields, so fDSA true always comes with the DSA parameters
            // of the same call.
            fDSA = true;

            if (debug != null)
                debug.exit(16384L, className, decodedStrings[67]);
            return;
        }

        if (debug != null)
            debug.text(16384L, className, decodedStrings[67], decodedStrings[68]);
        // A rejected size leaves every field unchanged, because all the assignments sit inside the
        // accepted branch.
        throw new InvalidParameterException(decodedStrings[66]);
    }

    /**
     * <P>
     * Initialize this class for RSA Key Generation.
     *
     * <P>
     * @param keySize        the key size in bits.
     * @param random         the SecureRandom source of randomness for the key.
     * @param keyAttribs     the HW key specific attributes.
     * @param label          the key label, or null.
     */
    void initRSA(int keySize, SecureRandom random,
                           RSAKeyHWAttributes keyAttribs, byte[] label)
    {
        // initialize for RSA key generation.
        if (debug != null)
        {
            Object[] temp = {new Integer(keySize), random, keyAttribs, label};
            debug.entry(16384L, className, decodedStrings[97], temp);
        }

        // No range check is made for RSA: any size is stored and later written into two-byte token
        // fields as a short.
        this.keySize = keySize;

        if (random == null) {
           this.random = new SecureRandom();
        } else {
           this.random = random;
        }

        // Same label handling as initDSA: uppercase, charset from decodedStrings[36], space-padded
        // to 64 bytes.
        if (label == null) {
            this.keyLabel = null;
        } else {
           this.keyLabel = new byte[64];
           fillArray(keyLabel, (byte) 32);

            try {
                System.arraycopy(new String(label, decodedStrings[36]).toUpperCase().getBytes(decodedStrings[36]), 0, keyLabel, 0, label.length);
            } catch (UnsupportedEncodingException uee) {
               if (debug != null)
                   debug.exception(16384L, className, decodedStrings[97], uee);
           }
        }

        // A fresh HIKM per init, as in initDSA.
        this.hikm = new HIKM();
        this.keyAttribs = keyAttribs;
        // fDSA false and params null select the RSA branches in every later call.
        fDSA = false;
        this.params = null;

        if (debug != null)
            debug.exit(16384L, className, decodedStrings[97]);
    }

    /**
     * Writes a DSA public key token into tokenBuffer and returns its length. The layout is six
     * two-byte big-endian fields (key size in bits, then the byte lengths of p, q, g, y and x,
     * with x always 0) followed by p, q, g and, when a key is given, y. A null key gives y length
     * 0 and omits y, leaving a skeleton that still carries the domain parameters. Example: keySize
     * 1024, a 160-bit q, and 128-byte g and y give 12 + 128 + 20 + 128 + 128 = 416 bytes.
     */
    private hikmNativeInteger buildDsaPublicToken(byte[] tokenBuffer,
                                    DSAPublicKey dsaPublicKey)
    {
        BigInteger y = BigInteger.ZERO;
        int startPosition = 0;
        int yLength = 0;
        int primeLength;
        int subPrimeLength;
        int baseLength;
        int token_start_chopped;

        if (debug != null)
        {
            Object[] temp = {tokenBuffer, dsaPublicKey};
            debug.entry(8192L, className, decodedStrings[72], temp);
        }

        // y stays zero for a null key, but it is never written in that case, because the null
        // checks below skip it.
        if (dsaPublicKey != null) {
            y = dsaPublicKey.getY();
        }

        // params must have been set by initDSA; these calls dereference it.
        BigInteger p = params.getP(); // prime
        BigInteger g = params.getG(); // base
        BigInteger q = params.getQ(); // sub-prime

        // token length (note tokenLength is 2 bytes, MSB first)
        writeShort((short) keySize, tokenBuffer, startPosition);
        startPosition += 2;

        // p length
        primeLength = (keySize+7)/8;
        // The p length comes from keySize rather than from p: keySize 1024 gives (1024+7)/8 = 128
        // bytes.
        writeShort((short) primeLength, tokenBuffer, startPosition);
        startPosition += 2;

        // q length
        subPrimeLength = (q.bitLength() + 7) / 8;
        // q is sized from its own bit length: 160 bits round up to 20 bytes.
        writeShort((short) subPrimeLength, tokenBuffer, startPosition);
        startPosition += 2;

        // g length
        baseLength = (g.bitLength() + 7) / 8;
        writeShort((short) baseLength, tokenBuffer, startPosition);
        startPosition += 2;

        // y length
        if (dsaPublicKey == null) {
            // With no key, the y length field is written as 0, so y is left out of the token.
            writeShort((short) 0, tokenBuffer, startPosition);
        }
        else {
            yLength = (y.bitLength() + 7) / 8;
            writeShort((short) yLength, tokenBuffer, startPosition);
        }
        startPosition += 2;

        // x length
        writeShort((short) 0, tokenBuffer, startPosition);
        startPosition += 2;

        // p, in big endian format
        token_start_chopped = p.toByteArray().length - primeLength;
        // toByteArray adds a leading sign byte when the top bit is set, so a 1024-bit p gives 129
        // bytes and a chopped start of 1 that drops it. A p shorter than primeLength makes the
        // start negative and arraycopy throws.
        System.arraycopy(p.toByteArray(), token_start_chopped, tokenBuffer, startPosition, primeLength);
        startPosition += primeLength;

        // q, in big endian format
        token_start_chopped = q.toByteArray().length - subPrimeLength;
        // Same trimming for q: a 160-bit q has subPrimeLength 20 and a 21-byte array, so one sign
        // byte is skipped.
        System.arraycopy(q.toByteArray(), token_start_chopped, tokenBuffer, startPosition, subPrimeLength);
        startPosition += subPrimeLength;

        // g, in big endian format
        token_start_chopped = g.toByteArray().length - baseLength;
        // g is trimmed the same way to baseLength bytes.
        System.arraycopy(g.toByteArray(), token_start_chopped, tokenBuffer, startPosition, baseLength);
        startPosition += baseLength;

        // y, in big endian format
        if (dsaPublicKey != null) {
           // y is written only for a real key, right after g.
           token_start_chopped = y.toByteArray().length - yLength;
           System.arraycopy(y.toByteArray(), token_start_chopped, tokenBuffer, startPosition, yLength);
           startPosition += yLength;
        }

        // x (not used for public key tokens)

        if (debug != null)
           debug.exit(8192L, className, decodedStrings[72], new hikmNativeInteger(startPosition));
        // startPosition has advanced past every field written, so it equals the token length.
        return new hikmNativeInteger(startPosition);
    }

    /**
     * Build an RSA public key token.
     *
     * @param tokenBuffer  the buffer receiving the token
     * @param rsaPublicKey the public key, or null for a skeleton token
     * @return the number of bytes written
     */
    private hikmNativeInteger buildRsaPublicToken(byte[] tokenBuffer,
                                    RSAPublicKey rsaPublicKey)
    {
        int startPosition = 0;
        int keyModulusLength = 0;
        int exponentLength;

        if (debug != null)
        {
            Object[] temp = {tokenBuffer, rsaPublicKey};
            debug.entry(8192L, className, decodedStrings[1], temp);
        }

        // A real key gives a four-field header (key size in bits, then the byte lengths of the
        // modulus, e and d, with d always 0) followed by the modulus and e. Example: keySize 2048
        // with e = 65537 (17 bits) gives 8 + 256 + 3 = 267 bytes.
        if (rsaPublicKey != null)        // We have a public key...
        {
            BigInteger exponent = rsaPublicKey.getPublicExponent();
            BigInteger keyModulus = rsaPublicKey.getModulus();
            int token_start_chopped;

            // token length (note tokenLength is 2 bytes, MSB first)
            writeShort((short) keySize, tokenBuffer, startPosition);
            startPosition += 2;

            // modulus length
            keyModulusLength = (keySize+7)/8;

            // The modulus length comes from keySize, not from the modulus, so the copy below needs
            // the modulus to fit in keySize bits.
            writeShort((short) keyModulusLength, tokenBuffer, startPosition);
            startPosition += 2;

            // public exponent, e length
            exponentLength = (exponent.bitLength() + 7) / 8;
            // (bitLength+7)/8 rounds up to whole bytes: 17 bits give 3.
            writeShort((short) exponentLength, tokenBuffer, startPosition);
            startPosition += 2;

            // private exponent, d length
            writeShort((short) 0, tokenBuffer, startPosition);
            startPosition += 2;

            // modulus, in big endian format
            token_start_chopped = keyModulus.toByteArray().length - keyModulusLength;
            // Drops the sign byte toByteArray adds to a modulus whose top bit is set: 257 bytes
            // for 2048 bits, so copying starts at index 1.
            System.arraycopy(keyModulus.toByteArray(), token_start_chopped, tokenBuffer, startPosition, keyModulusLength);
            startPosition += keyModulusLength;

            // exponent, in big endian format
            token_start_chopped = exponent.toByteArray().length - exponentLength;
            // For e = 65537 toByteArray gives exactly 3 bytes, so copying starts at index 0.
            System.arraycopy(exponent.toByteArray(), token_start_chopped, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;
        }
        else {  // skeleton token: only the key size and a 3-byte public exponent
            // Skeleton layout: nine two-byte lengths (18 bytes) in which only the key size and an
            // e length of 3 are nonzero, then three exponent bytes, 21 bytes in all.
            writeShort((short) keySize, tokenBuffer, startPosition); // token/key size for n
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // n-length
            startPosition += 2;
            writeShort((short) 3, tokenBuffer, startPosition); // e-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // d-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // p-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // q-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // dp-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // dq-length
            startPosition += 2;
            writeShort((short) 0, tokenBuffer, startPosition); // qInv-length
            startPosition += 2;

            // public exponent, in big endian format
            byte[] bytebuffer1 = new BigInteger(decodedStrings[0]).toByteArray();
            // Copies the first three bytes of the BigInteger parsed from decodedStrings[0]; that
            // array must hold at least three bytes, or arraycopy throws.
            System.arraycopy(bytebuffer1, 0, tokenBuffer, startPosition, 3);
            startPosition += 3;
        }

        if (debug != null)
           debug.exit(8192L, className, decodedStrings[1], new hikmNativeInteger(startPosition));

        // 21 for a skeleton; for a real key, 8 plus the modulus and exponent lengths.
        return new hikmNativeInteger(startPosition);
    }

    /**
     * Build a public token for the key pair using CSNDPKB
     * (public key token build).
     * Upon success, a non-null byte array is returned.
     *
     * @param key is the public key to use when creating a public
     * token. If this parameter is <B>null</B>, a skeleton token is built.
     * @return a byte array containing the CSNDPKB token for this key pair.
     *
     * @exception InternalError is thrown if a key usage is encountered
     * that is not supported by this method.
     *
     * @exception RuntimeException is thrown if the ICSF service call fails.
     */
    protected byte[] buildPublicKeyToken(Key key)
        throws InternalError, RuntimeException
    {
        if (debug != null)
            debug.entry(16384L, className, decodedStrings[18], key);

        // integer variables
        hikmNativeInteger ruleCount = new hikmNativeInteger(1); // Rule count
        // Stays 0 unless the key type calls for a label below.
        hikmNativeInteger labelLength = new hikmNativeInteger(0);
        // The five optional rule and length pairs, B to F, are all passed empty with zero lengths.
        hikmNativeInteger lengthB = new hikmNativeInteger(0); // leave initialized to zero
        hikmNativeInteger lengthC = new hikmNativeInteger(0); // leave initialized to zero
        hikmNativeInteger lengthD = new hikmNativeInteger(0); // leave initialized to zero
        hikmNativeInteger lengthE = new hikmNativeInteger(0); // leave initialized to zero
        hikmNativeInteger lengthF = new hikmNativeInteger(0); // leave initialized to zero

        // byte array variables
        byte [] ruleArrayB = new byte[0]; // leave initialized to zero
        byte [] ruleArrayC = new byte[0]; // leave initialized to zero
        byte [] ruleArrayD = new byte[0]; // leave initialized to zero
        byte [] ruleArrayE = new byte[0]; // leave initialized to zero
        byte [] ruleArrayF = new byte[0]; // leave initialized to zero
        // Fresh input buffer of maxTokenLength bytes per call; the builder writes from offset 0
        // and returns how many bytes count.
        byte [] inputDataBuffer = new byte[maxTokenLength];
        byte [] labelBuffer;

        // The encoder exists only when tracing, so it is used only inside the debug blocks below.
        HexDumpEncoder encoder=null;

        if (debug != null) {
            debug.entry(16384L, className, decodedStrings[18], key);
            encoder = new HexDumpEncoder();
        }

        byte [] identifier = null;
        hikmNativeInteger inputDataLength;
        try
        {
            // DSA: a null-key skeleton and a full public key use different identifiers, [7] and
            // [64]. Both go through buildDsaPublicToken with key cast to this package's
            // DSAPublicKey, so any other Key type makes the cast throw, while null passes it.
            if (fDSA) {
                // identifier, or "initial key"
                if (key == null)
                    identifier = new String(decodedStrings[7]).getBytes(decodedStrings[36]);
                else
                    identifier = new String(decodedStrings[64]).getBytes(decodedStrings[36]);

                // build token...
                inputDataLength = buildDsaPublicToken(inputDataBuffer, (DSAPublicKey) key);
            }
            else { // RSA
                // identifier
                if (key == null) {
                    // For an RSA skeleton, key usage picks the identifier: 3 and 4 each have their
                    // own entry, any other usage raises InternalError, and the rule count becomes
                    // 2.
                    if (keyAttribs.getKeyUsage() == 3) {
                        identifier = new String(decodedStrings[24]).getBytes(decodedStrings[36]);
                    } else if (keyAttribs.getKeyUsage() == 4) {
                        identifier = new String(decodedStrings[12]).getBytes(decodedStrings[36]);
                    } else {
                        throw new InternalError(decodedStrings[40] + keyAttribs.getKeyUsage());
                    }
                    ruleCount.setValue(2);
                } else { // importToken
                    // A full public key uses identifier [63] and keeps rule count 1.
                    identifier = new String(decodedStrings[63]).getBytes(decodedStrings[36]);
                }

                // Casts to this package's RSAPublicKey; null passes the cast and selects the
                // skeleton layout.
                inputDataLength = buildRsaPublicToken(inputDataBuffer, (RSAPublicKey) key);
            }
        } catch (UnsupportedEncodingException uee) {
            if (debug != null)
                debug.exception(16384L, className, decodedStrings[18], uee);
            // A missing charset is reported as an internal failure, not as a caller error.
            throw new InternalError(decodedStrings[16]);
        }

        // Only key types other than 0 and 2 put a label into the token, and a missing keyLabel is
        // generated here and kept in the field. The 64-byte buffer starts zeroed and receives the
        // label bytes, with labelLength set to the label's length. For types 0 and 2, or with no
        // attributes, an empty buffer and length 0 are passed.
        if (keyAttribs != null && keyAttribs.getKeyType() != 0 &&
            keyAttribs.getKeyType() != 2)
        {
            if (keyLabel == null)
                keyLabel = LabelUtils.generateLabel();

            labelBuffer = new byte[64]; // max label length

            System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);

            labelLength.setValue(keyLabel.length);
        }
        else
            labelBuffer = new byte[0];

        //get some information and print with hexdump
        if (null != debug) {
            // Dumps every argument in call order before the call; the block after the call repeats
            // the same layout so the two can be compared.
            String hex_exitData=""+encoder.encodeBuffer(exitData);
            String hex_identifier="\n"+encoder.encodeBuffer(identifier);
            String hex_inputDataBuffer=""+encoder.encodeBuffer(inputDataBuffer);
            String hex_labelBuffer="\n"+encoder.encodeBuffer(labelBuffer);
            String hex_ruleArrayB=encoder.encodeBuffer(ruleArrayB);
            String hex_ruleArrayC=encoder.encodeBuffer(ruleArrayC);
            String hex_ruleArrayD=encoder.encodeBuffer(ruleArrayD);
            String hex_ruleArrayE=encoder.encodeBuffer(ruleArrayE);
            String hex_ruleArrayF=encoder.encodeBuffer(ruleArrayF);
            String hex_token="\n"+encoder.encodeBuffer(token);
            String debugstr=decodedStrings[32] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
                   + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + hex_exitData
                   + decodedStrings[27] + ruleCount.getValue() + decodedStrings[15] + hex_identifier
                   + decodedStrings[43] + inputDataLength.getValue() + decodedStrings[31] + hex_inputDataBuffer
                   + decodedStrings[20] + labelLength.getValue() + decodedStrings[9] + hex_labelBuffer
                   + decodedStrings[37] + lengthB.getValue() + decodedStrings[26] + hex_ruleArrayB
                   + decodedStrings[14] + lengthC.getValue() + decodedStrings[42] + hex_ruleArrayC
                   + decodedStrings[30] + lengthD.getValue() + decodedStrings[19] + hex_ruleArrayD
                   + decodedStrings[8] + lengthE.getValue() + decodedStrings[35] + hex_ruleArrayE
                   + decodedStrings[25] + lengthF.getValue() + decodedStrings[13] + hex_ruleArrayF
                   + decodedStrings[41] + keyTokenLength.getValue() + decodedStrings[29] + hex_token + "\n";

            debug.text(16384L,className, decodedStrings[18],debugstr);
        }

        //call hikm
        try {
              // Writes the result into the shared token buffer and sets returnCode and reasonCode;
              // an IllegalArgumentException from the wrapper is rethrown as a RuntimeException.
              hikm.CSNDPKBJ(returnCode, reasonCode, exitDataLength, exitData, ruleCount, identifier,
                    inputDataLength, inputDataBuffer, labelLength, labelBuffer, lengthB, ruleArrayB,
                    lengthC, ruleArrayC, lengthD, ruleArrayD, lengthE, ruleArrayE, lengthF, ruleArrayF,
                    keyTokenLength, token);
        } catch (IllegalArgumentException iae) {
           if (debug != null)
               debug.exception(16384L, className, decodedStrings[18], iae);
           throw new RuntimeException(decodedStrings[17] + iae);
        }

        // Post-call dump, showing the values the service left in its in/out arguments.
        if (null != debug) {
            //get some information and print with hexdump
            String hex_exitData=""+encoder.encodeBuffer(exitData);
            String hex_identifier="\n"+encoder.encodeBuffer(identifier);
            String hex_inputDataBuffer=""+encoder.encodeBuffer(inputDataBuffer);
            String hex_labelBuffer="\n"+encoder.encodeBuffer(labelBuffer);
            String hex_ruleArrayB=encoder.encodeBuffer(ruleArrayB);
            String hex_ruleArrayC=encoder.encodeBuffer(ruleArrayC);
            String hex_ruleArrayD=encoder.encodeBuffer(ruleArrayD);
            String hex_ruleArrayE=encoder.encodeBuffer(ruleArrayE);
            String hex_ruleArrayF=encoder.encodeBuffer(ruleArrayF);
            String hex_token="\n"+encoder.encodeBuffer(token);
            String debugstr=decodedStrings[44] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
                   + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + hex_exitData
                   + decodedStrings[27] + ruleCount.getValue() + decodedStrings[15] + hex_identifier
                   + decodedStrings[43] + inputDataLength.getValue() + decodedStrings[31] + hex_inputDataBuffer
                   + decodedStrings[20] + labelLength.getValue() + decodedStrings[9] + hex_labelBuffer
                   + decodedStrings[37] + lengthB.getValue() + decodedStrings[26] + hex_ruleArrayB
                   + decodedStrings[14] + lengthC.getValue() + decodedStrings[42] + hex_ruleArrayC
                   + decodedStrings[30] + lengthD.getValue() + decodedStrings[19] + hex_ruleArrayD
                   + decodedStrings[8] + lengthE.getValue() + decodedStrings[35] + hex_ruleArrayE
                   + decodedStrings[25] + lengthF.getValue() + decodedStrings[13] + hex_ruleArrayF
                   + decodedStrings[41] + keyTokenLength.getValue() + decodedStrings[29] + hex_token + "\n";

            debug.text(16384L,className, decodedStrings[18],debugstr);
        }

        if (debug != null)
            debug.text(16384L,className, decodedStrings[18],
                       decodedStrings[33] + returnCode.getValue() +
                       decodedStrings[22] + reasonCode.getValue());

        // Only returnCode is tested: any nonzero value fails the call, whatever the reason code,
        // and both codes go into the message.
        if (returnCode.getValue() != 0)
        {
            if (debug != null)
                debug.text(16384L, className, decodedStrings[18],
                           decodedStrings[62] + returnCode.getValue() +
                           decodedStrings[4] + reasonCode.getValue());
            throw new RuntimeException(decodedStrings[28] +
                                       returnCode.getValue() +
                                       decodedStrings[3] + reasonCode.getValue());
        }

        if (debug != null)
            debug.exit(16384L, className, decodedStrings[18], token);

        // The whole shared buffer is returned, maxTokenLength bytes, not trimmed to the token
        // length.
        return token;
    }

    /**
     * Generate a key token with CSNDPKG from the given skeleton token.
     * For key type 0 the generated token is then stored under a label
     * with CSNDKRC, retrying with a freshly generated label.
     *
     * @param keyUtilProcessRule the skeleton key token.
     *
     * @return the generated key token, or the key label when the
     * generated token has no length.
     */
    protected byte[] generateKeyToken(byte[] keyUtilProcessRule)
        throws InternalError, InternalError
    {
        // Zero length paired with the empty inpt array in the CSNDPKGJ call.
        hikmNativeInteger knownToBeZeroForRSA = new hikmNativeInteger(0);
        // Label buffer for the CSNDKRCJ store step; refilled with spaces before each attempt.
        byte [] labelBuffer = new byte[64];
        byte [] data = new byte[64]; // transport key identifier, all zero
        byte [] inpt = new byte[0];

        HexDumpEncoder aEncoder=null;

        if (debug != null) {
            debug.entry(16384L, className, decodedStrings[93], keyUtilProcessRule);
            aEncoder = new HexDumpEncoder();
        }

        fillArray(data, (byte) 0);

        byte[] keyUtilProcessRuleDEK = null;
        try {
            // Key type picks the single generation rule: types 1, 0 and 2 each map to their own
            // entry, and any other type raises InternalError, whose message quotes the key usage.
            if (keyAttribs.getKeyType() == 1) {
                keyUtilProcessRuleDEK = new String(decodedStrings[87]).getBytes(decodedStrings[36]);

            } else if (keyAttribs.getKeyType() == 0) {
                keyUtilProcessRuleDEK = new String(decodedStrings[80]).getBytes(decodedStrings[36]);

            } else if (keyAttribs.getKeyType() == 2) {
                keyUtilProcessRuleDEK = new String(decodedStrings[75]).getBytes(decodedStrings[36]);

            } else {
                throw new InternalError(decodedStrings[90] + keyAttribs.getKeyUsage());
            }

            // Reset to the full buffer capacity before the call, because keyPairFromToken and
            // earlier calls leave other values in this field.
            genKeyTokenLength = new hikmNativeInteger(genKeyToken.length);
            hikmNativeInteger keyUtilProcessRuleCT = new hikmNativeInteger(1);  // "count" of rules one in the array
            // The input length is the length of the whole array passed in, not a length read from
            // the token, so the array must hold only the token.
            hikmNativeInteger keyUtilInputLength = new hikmNativeInteger(keyUtilProcessRule.length); // length of input data

            // Pre-call dump of the generation arguments in call order.
            if (null != debug) {
                String s1=""+aEncoder.encodeBuffer(exitData);
                String hex="\n"+aEncoder.encodeBuffer(keyUtilProcessRuleDEK);
                String str6=""+aEncoder.encodeBuffer(inpt);
                String str7="\n"+aEncoder.encodeBuffer(keyUtilProcessRule);
                String str8="\n"+aEncoder.encodeBuffer(data);
                String str9="\n"+aEncoder.encodeBuffer(genKeyToken);
                String debugstr=decodedStrings[83] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
                        + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + s1
                        + decodedStrings[27] + keyUtilProcessRuleCT.getValue() + decodedStrings[15] + hex
                        + decodedStrings[77] + knownToBeZeroForRSA.getValue() + decodedStrings[92] + str6
                        + decodedStrings[86] + keyUtilInputLength.getValue() + decodedStrings[79] + str7
                        + decodedStrings[74] + str8
                        + decodedStrings[89] + genKeyTokenLength.getValue() + decodedStrings[82] + str9 + "\n";

                debug.text(16384L,className, decodedStrings[93],debugstr);
            }

            //call hikm
            try {
                  // Generates the key from the given token under the chosen rule into genKeyToken;
                  // genKeyTokenLength is read afterwards as the generated length.
                  hikm.CSNDPKGJ(returnCode, reasonCode, exitDataLength, exitData, keyUtilProcessRuleCT, keyUtilProcessRuleDEK,
                        knownToBeZeroForRSA, inpt, keyUtilInputLength, keyUtilProcessRule, data, genKeyTokenLength, genKeyToken);
            } catch (IllegalArgumentException iae)
            {
                if (debug != null)
                    debug.exception(16384L, className, decodedStrings[93], iae);
                throw new RuntimeException(decodedStrings[76] + iae);
            }

            if (null != debug) {
                String s1=""+aEncoder.encodeBuffer(exitData);
                String hex="\n"+aEncoder.encodeBuffer(keyUtilProcessRuleDEK);
                String str6=""+aEncoder.encodeBuffer(inpt);
                String str7="\n"+aEncoder.encodeBuffer(keyUtilProcessRule);
                String str8="\n"+aEncoder.encodeBuffer(data);
                String str9="\n"+aEncoder.encodeBuffer(genKeyToken);
                String debugstr=decodedStrings[91] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
                        + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + s1
                        + decodedStrings[27] + keyUtilProcessRuleCT.getValue() + decodedStrings[15] + hex
                        + decodedStrings[77] + knownToBeZeroForRSA.getValue() + decodedStrings[92] + str6
                        + decodedStrings[86] + keyUtilInputLength.getValue() + decodedStrings[79] + str7
                        + decodedStrings[74] + str8
                        + decodedStrings[89] + genKeyTokenLength.getValue() + decodedStrings[82] + str9 + "\n";

                debug.text(16384L,className, decodedStrings[93],debugstr);
            }

            if (debug != null)
                debug.text(16384L,className, decodedStrings[93],
                           decodedStrings[85] + returnCode.getValue() +
                           decodedStrings[22] + reasonCode.getValue());

            // Return code 8 with reason 16036 gets its own message and is thrown before the
            // general return-code check.
            if (returnCode.getValue() == 8 && reasonCode.getValue() == 16036) {
               if (debug != null)
                  debug.text(16384L, className, decodedStrings[93],
                             decodedStrings[78] + returnCode.getValue() +
                             decodedStrings[4] + reasonCode.getValue());

               throw new RuntimeException(decodedStrings[73] +
                                          returnCode.getValue() +
                                          decodedStrings[3] + reasonCode.getValue());
            }

        } catch (UnsupportedEncodingException uee) {
                if (debug != null)
                    debug.exception(16384L, className, decodedStrings[93], uee);
                throw new InternalError(decodedStrings[16]);
        }

        // Any other nonzero return code fails generation here, before anything is stored.
        if (returnCode.getValue() != 0)
        {
            if (debug != null)
                debug.text(16384L, className, decodedStrings[93],
                           decodedStrings[88] + returnCode.getValue() +
                           decodedStrings[4] + reasonCode.getValue());

            throw new RuntimeException(decodedStrings[81] +
                                       returnCode.getValue() +
                                       decodedStrings[3] + reasonCode.getValue());
        }

        // Key type 0 stores the generated token under a label with CSNDKRCJ. With a
        // caller-supplied label, the first pass sets i to 2, so one attempt is made. With no
        // label, pass 0 generates one and tries it; if that fails, pass 1 finds keyLabel set,
        // moves i to 2, and tries the same label once more before throwing.
        if (keyAttribs.getKeyType() == 0)
        {

            for (int i = 0; i <= 2; i++)
            {
                if (keyLabel != null)
                {
                    i=2; // a given label is tried only once
                }
                else
                {
                    keyLabel = LabelUtils.generateLabel();
                }

                // Spaces first, then the label over the leading bytes, so a label shorter than 64
                // bytes is space-padded.
                fillArray(labelBuffer, (byte) 32);

                System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);

                //set number of rule array elements
                hikmNativeInteger numberofRuleArrayElements = new hikmNativeInteger(0);
                new hikmNativeInteger(keyUtilProcessRule.length);

                try {
                    // Rule count 0 with the generation rule array; the token stored is
                    // genKeyToken, at the length CSNDPKGJ returned.
                    hikm.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, numberofRuleArrayElements, keyUtilProcessRuleDEK, labelBuffer, genKeyTokenLength, genKeyToken);
                } catch (IllegalArgumentException iae) {
                   if (debug != null)
                       debug.exception(16384L, className, decodedStrings[93], iae);
                    throw new RuntimeException(decodedStrings[52] + iae);
                }

                if (debug != null)
                    debug.text(16384L,className, decodedStrings[93],
                               decodedStrings[47] + returnCode.getValue() + decodedStrings[22] + reasonCode.getValue());

                // The same return and reason pair as for generation is thrown at once, with no
                // further attempt.
                if (returnCode.getValue() == 8 && reasonCode.getValue() == 16036) {
                   if (debug != null)
                      debug.text(16384L, className, decodedStrings[93],
                                 decodedStrings[78] + returnCode.getValue() +
                                 decodedStrings[4] + reasonCode.getValue());

                   throw new RuntimeException(decodedStrings[84] +
                                              returnCode.getValue() +
                                              decodedStrings[3] + reasonCode.getValue());
                }
                // Success ends the loop; any other failure goes round again unless i has reached
                // 2.
                if (returnCode.getValue() == 0)
                {
                    break;
                }

                // i is 2 either on the third pass or right after a supplied or earlier label was
                // tried, so a failure here is final.
                if (i == 2)
                {
                   if (debug != null)
                       debug.entry(16384L, className, decodedStrings[93],
                                   decodedStrings[88] + returnCode.getValue() +
                                   decodedStrings[4] + reasonCode.getValue());

                   throw new RuntimeException(decodedStrings[55] +
                                              returnCode.getValue() +
                                              decodedStrings[3] + reasonCode.getValue());
                }

            } // for (i = 0; i <= 2; i++)
        }

        byte [] returnToken;
        // A zero generated length yields a copy of the label bytes instead of a token. Otherwise
        // exactly genKeyTokenLength bytes are copied, so the caller gets its own array, never the
        // shared buffer.
        if (genKeyTokenLength.getValue() == 0) {
           returnToken = new byte[keyLabel.length];
           System.arraycopy(keyLabel, 0, returnToken, 0, keyLabel.length);
        } else {
           returnToken = new byte[genKeyTokenLength.getValue()];
           System.arraycopy(genKeyToken, 0, returnToken, 0, genKeyTokenLength.getValue());
        }

        // gen key tokens get cleanup
        fillArray(genKeyToken, (byte) 32);

        if (debug != null)
            debug.exit(16384L, className, decodedStrings[93], returnToken);

        return returnToken;
    }

    /**
     * Turns a key token into a KeyPair: CSNDPKXJ extracts the public part of encryptedKeyToken
     * into targetKeyToken, and the public values are read from fixed offsets of that result. The
     * private half is a hardware key object built from keyLabel or from tokens, with the
     * attributes set at init. For DSA, p, q and g come from params, so the instance must have been
     * initialized with the same parameters as the token.
     */
    protected KeyPair keyPairFromToken(byte[] encryptedKeyToken)
       throws RuntimeException
    {
       X509Key publicKey = null;
       PrivateKeyInfo privateKey = null;
       // integer variables
       hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
       byte[] ruleArray = new byte[0];
       // Two-byte scratch for reading big-endian length fields out of targetKeyToken.
       byte[] tempB=new byte[2];

       HexDumpEncoder enc_keyUtilProcessRuleDEK=null;

       if (debug != null) {
          debug.entry(16384L, className, decodedStrings[131], encryptedKeyToken);
          enc_keyUtilProcessRuleDEK = new HexDumpEncoder();
       }

       // The input must fit in genKeyToken (maxTokenLength bytes) or the copy throws; the length
       // holder tells the service how many bytes count.
       genKeyTokenLength = new hikmNativeInteger(encryptedKeyToken.length);
       System.arraycopy(encryptedKeyToken, 0, genKeyToken, 0, encryptedKeyToken.length);

       if (null != debug) {
          String s3=""+enc_keyUtilProcessRuleDEK.encodeBuffer(exitData);
          String hex="\n"+enc_keyUtilProcessRuleDEK.encodeBuffer(ruleArray);
          String str12=""+enc_keyUtilProcessRuleDEK.encodeBuffer(genKeyToken);
          String str14="\n"+enc_keyUtilProcessRuleDEK.encodeBuffer(targetKeyToken);
          String debugstr=decodedStrings[124] + returnCode.getValue() + decodedStrings[118] + reasonCode.getValue()
                + decodedStrings[112] + exitDataLength.getValue() + decodedStrings[127] + s3
                + decodedStrings[121] + ruleArrayCount.getValue() + decodedStrings[115] + hex
                + decodedStrings[130] + genKeyTokenLength.getValue() + decodedStrings[123] + str12
                + decodedStrings[117] + targetKeyTokenLength.getValue() + decodedStrings[111] + str14 + "\n";
          debug.text(16384L,className, decodedStrings[131],debugstr);
       }

       //call hikm
       try {
              // Writes the extracted public token into the shared targetKeyToken buffer and sets
              // returnCode and reasonCode.
              hikm.CSNDPKXJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, genKeyTokenLength, genKeyToken, targetKeyTokenLength, targetKeyToken);
       } catch (IllegalArgumentException iae) {
            if (debug != null)
                debug.exception(16384L, className, decodedStrings[131], iae);
            throw new RuntimeException(decodedStrings[126] + iae);
       }

       if (null != debug) {
          String s3=""+enc_keyUtilProcessRuleDEK.encodeBuffer(exitData);
          String hex="\n"+enc_keyUtilProcessRuleDEK.encodeBuffer(ruleArray);
          String str12=""+enc_keyUtilProcessRuleDEK.encodeBuffer(genKeyToken);
          String str14="\n"+enc_keyUtilProcessRuleDEK.encodeBuffer(targetKeyToken);
          String debugstr=decodedStrings[120] + returnCode.getValue() + decodedStrings[118] + reasonCode.getValue()
                + decodedStrings[112] + exitDataLength.getValue() + decodedStrings[127] + s3
                + decodedStrings[121] + ruleArrayCount.getValue() + decodedStrings[115] + hex
                + decodedStrings[130] + genKeyTokenLength.getValue() + decodedStrings[123] + str12
                + decodedStrings[117] + targetKeyTokenLength.getValue() + decodedStrings[111] + str14 + "\n";
          debug.text(16384L,className, decodedStrings[131],debugstr);
       }

       if (debug != null)
          debug.text(16384L,className, decodedStrings[131],
                     decodedStrings[114] + returnCode.getValue() +
                     decodedStrings[22] + reasonCode.getValue());

       // Any nonzero return code fails here, before genKeyToken is blanked, so the input copy
       // stays in the buffer on failure.
       if (returnCode.getValue() != 0)
       {
          if (debug != null)
             debug.text(16384L, className, decodedStrings[131],
                        decodedStrings[129] + returnCode.getValue() +
                        decodedStrings[4] + reasonCode.getValue());

          throw new RuntimeException(decodedStrings[122] +
                                     returnCode.getValue() +
                                     decodedStrings[3] + reasonCode.getValue());
       }

       // targetKeyToken is set by the ICSF call.
       fillArray(genKeyToken, (byte) 32);

       if (fDSA)
       {
          if  (targetKeyToken[8] != 3 &&
               targetKeyToken[9] != 0) {
             if (debug != null)
                debug.text(16384L, className, decodedStrings[131],
                           decodedStrings[116] + targetKeyToken[8] +
                           decodedStrings[110] + targetKeyToken[9]);
             throw new RuntimeException(decodedStrings[125] +
                                        targetKeyToken[8] +
                                        decodedStrings[119] +
                                        targetKeyToken[9]);
          }

          // Reads bytes 10 and 11 as a signed big-endian short through BigInteger; for example
          // 0x01 0x2C give 300.
          tempB[0] = targetKeyToken[10];
          tempB[1] = targetKeyToken[11];
          short temp_keyConstant=new BigInteger(tempB).shortValue();

          // Bytes 20 and 21 give the y length that sizes yBytes.
          tempB[0] = targetKeyToken[20];
          tempB[1] = targetKeyToken[21];
          short temp_dupl=new BigInteger(tempB).shortValue();
          byte[] yBytes = new byte[temp_dupl];

          // y is taken as the temp_dupl bytes that end just before offset temp_keyConstant+8: with
          // 300 and 128, the copy covers offsets 180 to 307.
          System.arraycopy(targetKeyToken, temp_keyConstant+8 - temp_dupl, yBytes, 0, temp_dupl);
          BigInteger y= new BigInteger(1, yBytes); //First arg specifies signum is +1

          try {
             // The private half is built from keyLabel and the domain parameters, and the public
             // key from y and the same p, q and g.
             privateKey = new DSAPrivateHWKey(keyLabel, params.getP(), params.getQ(), params.getG(), (DSAKeyHWAttributes) keyAttribs);
             publicKey = new DSAPublicKey(y, params.getP(), params.getQ(), params.getG());

          } catch (InvalidKeyException ike) {
             if (debug != null)
                 debug.exception(16384L, className, decodedStrings[131], ike);
             // Key construction failures are rethrown unchecked, keeping only the message.
             throw new RuntimeException(ike.getMessage());
          }
       }
       else
       { // RSA

          if  (targetKeyToken[8] != 4 &&
               targetKeyToken[9] != 0) {
             if (debug != null)
                debug.text(16384L, className, decodedStrings[131],
                           decodedStrings[116] + targetKeyToken[8] +
                           decodedStrings[110] + targetKeyToken[9]);
             throw new RuntimeException(decodedStrings[125] +
                                        targetKeyToken[8] +
                                        decodedStrings[119] +
                                        targetKeyToken[9]);
          }

          // Bytes 14 and 15 give the modulus length and 18 and 19 the exponent length. The modulus
          // starts at offset 20 and the exponent follows it directly, so lengths 256 and 3 put the
          // modulus at 20 to 275 and the exponent at 276 to 278.
          tempB[0] = targetKeyToken[14];
          tempB[1] = targetKeyToken[15];
          short temp_n=new BigInteger(tempB).shortValue();

          tempB[0] = targetKeyToken[18];
          tempB[1] = targetKeyToken[19];
          short temp_e=new BigInteger(tempB).shortValue();

          // One extra leading byte, set to 0 below, keeps new BigInteger(byte[]) from reading a
          // modulus with its top bit set as negative.
          byte[] modu = new byte[temp_n+1];
          if (debug != null) {
             debug.text(16384L,className, decodedStrings[131],
                        decodedStrings[113] + temp_n);
             debug.text(16384L,className, decodedStrings[131],
                        decodedStrings[128] + temp_e);
          }

          // leading zero byte keeps the BigInteger positive
          modu[0] = 0;
          // Modulus bytes go in after the zero byte, at index 1.
          System.arraycopy(targetKeyToken, 20, modu, 1, temp_n);

          byte[] expo = new byte[temp_e+1];
          expo[0] = 0;
          // The exponent is taken from directly after the modulus and gets the same zero prefix.
          System.arraycopy(targetKeyToken, 20 + temp_n, expo, 1, temp_e);

          try {
                // Key type 2 re-imports the input token through importExternalToken and gives the
                // private key both the imported and the original token; other types build the
                // private key from keyLabel.
                if (keyAttribs.getKeyType() == 2) {
                   byte[] wk_jppDEK =importExternalToken(encryptedKeyToken);

                   privateKey = new RSAPrivateHWKey(wk_jppDEK, encryptedKeyToken,
                                                  (RSAKeyHWAttributes) keyAttribs);
                } else {
                   privateKey = new RSAPrivateHWKey(keyLabel, (RSAKeyHWAttributes) keyAttribs);
                }

                // public key
                publicKey = new RSAPublicKey(new BigInteger(expo), new BigInteger(modu));
             } catch (InvalidKeyException ike) {
                 if (debug != null)
                     debug.exception(16384L, className, decodedStrings[131], ike);
                 throw new RuntimeException(ike.getMessage());
             }
          } // if (fDSA)

          // Both halves were set in whichever branch ran; any failure before this point has
          // already thrown.
          KeyPair retKP = new KeyPair(publicKey, privateKey);

          if (debug != null)
             debug.exit(16384L, className, decodedStrings[131],retKP);

          return retKP;
   }

   /**
    * Writes a short as exactly two big-endian bytes at startOffset. BigInteger's minimal form of
    * any short is one or two bytes: 3 gives {0x03}, written as 0x00 0x03, and 1024 gives {0x04,
    * 0x00}, written as is. A negative one-byte value such as -1 is written as 0x00 0xFF.
    */
   private void writeShort(short input, byte[] outputBuffer, int startOffset)
   {
       int offset;

       if (debug != null)
       {
           Object[] temp = {new Short(input), outputBuffer, new Integer(startOffset)};
           debug.entry(8192L, className, decodedStrings[61], temp);
       }

       // always two bytes, MSB first: a one-byte value gets a leading zero
       Short tempS = new Short(input);
       // Converting through the decimal string gives the minimal two's-complement byte array of
       // the value.
       BigInteger temp1 = new BigInteger(tempS.toString());
       // A one-byte result gets a zero high byte so the field is always two bytes wide and the
       // caller's fixed advance of 2 holds.
       if (temp1.toByteArray().length != 2) {
           outputBuffer[startOffset] = 0;
           offset = startOffset + 1;
       } else {
           offset = startOffset;
       }

       // Copies one or two bytes, ending at startOffset+1 in both cases.
       System.arraycopy(temp1.toByteArray(), 0, outputBuffer, offset,temp1.toByteArray().length);

       if (debug != null)
           debug.exit(8192L, className, decodedStrings[61]);
   }

   /**
    * Sets every byte of inputArray to fillValue. The class uses 32 (a space) to pad labels and to
    * blank genKeyToken after use, and 0 for the transport identifier.
    */
   private void fillArray(byte[] inputArray, byte fillValue)
   {
       if (debug != null)
       {
           Object[] temp = {inputArray, new Byte(fillValue)};
           debug.entry(8192L, className, decodedStrings[65], temp);
       }

       for (int i = 0; i < inputArray.length; i++)
       {
           inputArray[i] = fillValue;
       }

       if (debug != null)
           debug.exit(8192L, className, decodedStrings[65]);
   }


      /**
       * Same layout as buildDsaPublicToken, except that the x length is real and x itself follows
       * y, so the token can carry both halves. Either key may be null: a missing key writes length
       * 0 and omits its value. Example: keySize 1024, a 160-bit q and x, and 128-byte g and y give
       * 12 + 128 + 20 + 128 + 128 + 20 = 436 bytes.
       */
      private hikmNativeInteger buildDsaKeyToken(byte[] tokenBuffer,
                                    java.security.interfaces.DSAPublicKey dsaPublicKey,
                                    DSAPrivateKey dsaPrivateKey)
      {
         BigInteger y = BigInteger.ZERO;
         BigInteger x = BigInteger.ZERO;
         int startPosition = 0;
         int yLength = 0;
         int xLength = 0;
         int primeLength;
         int subPrimeLength;
         int baseLength;
         int token_start_chopped;

         if (debug != null)
         {
            Object[] temp = {tokenBuffer, dsaPublicKey, dsaPrivateKey};
            debug.entry(8192L, className, decodedStrings[72], temp);
         }

         // y and x start at zero and are read only from keys that are present; the null checks
         // below keep absent values out of the token.
         if (dsaPublicKey != null) {
            y = dsaPublicKey.getY();
         }

         if (dsaPrivateKey != null) {
            x = dsaPrivateKey.getX();
         }

         BigInteger p = params.getP(); // prime
         BigInteger g = params.getG(); // base
         BigInteger q = params.getQ(); // sub-prime

         // token length (note tokenLength is 2 bytes, MSB first)
         writeShort((short) keySize, tokenBuffer, startPosition);
         startPosition += 2;

         // p length
         primeLength = (keySize+7)/8;
         writeShort((short) primeLength, tokenBuffer, startPosition);
         startPosition += 2;

         // q length
         subPrimeLength = (q.bitLength() + 7) / 8;
         writeShort((short) subPrimeLength, tokenBuffer, startPosition);
         startPosition += 2;

         // g length
         baseLength = (g.bitLength() + 7) / 8;
         writeShort((short) baseLength, tokenBuffer, startPosition);
         startPosition += 2;

         // y length
         if (dsaPublicKey == null)
         {
            writeShort((short) 0, tokenBuffer, startPosition);
         }
         else
         {
            yLength = (y.bitLength() + 7) / 8;
            writeShort((short) yLength, tokenBuffer, startPosition);
         }
         startPosition += 2;

         // x length
         if (dsaPrivateKey == null) {
            writeShort((short) 0, tokenBuffer, startPosition);
         } else {
            // x is sized from its own bit length: a 159-bit x takes 20 bytes and a 152-bit one 19.
            xLength = (x.bitLength() + 7) / 8;
            writeShort((short) xLength, tokenBuffer, startPosition);
         }
         startPosition += 2;

         // p, in big endian format
         token_start_chopped = p.toByteArray().length - primeLength;
         System.arraycopy(p.toByteArray(), token_start_chopped, tokenBuffer, startPosition, primeLength);
         startPosition += primeLength;

         // q, in big endian format
         token_start_chopped = q.toByteArray().length - subPrimeLength;
         System.arraycopy(q.toByteArray(), token_start_chopped, tokenBuffer, startPosition, subPrimeLength);
         startPosition += subPrimeLength;

         // g, in big endian format
         token_start_chopped = g.toByteArray().length - baseLength;
         System.arraycopy(g.toByteArray(), token_start_chopped, tokenBuffer, startPosition, baseLength);
         startPosition += baseLength;

         // y, in big endian format
         if (dsaPublicKey != null)
         {
            token_start_chopped = y.toByteArray().length - yLength;
            System.arraycopy(y.toByteArray(), token_start_chopped, tokenBuffer, startPosition, yLength);
            startPosition += yLength;
         }

         // private x, in big endian format
         if (dsaPrivateKey != null)
         {
            // Same sign-byte trimming as the other values; x is written last.
            token_start_chopped = x.toByteArray().length - xLength;
            System.arraycopy(x.toByteArray(), token_start_chopped, tokenBuffer, startPosition, xLength);
            startPosition += xLength;
         }

         if (debug != null)
            debug.exit(8192L, className, decodedStrings[71], startPosition);

         // The header plus every value written.
         return new hikmNativeInteger(startPosition);
      }

      /**
       * Writes a modulus-exponent private token: four two-byte lengths (key size in bits, then the
       * byte lengths of the modulus, e and d) followed by the modulus, e and d. Both keys must be
       * non-null, otherwise nothing is written and the returned length is 0. Example: keySize
       * 2048, e = 65537 and a 2047-bit d give 8 + 256 + 3 + 256 = 523 bytes.
       */
      private hikmNativeInteger buildRsaPrivateToken(byte[] tokenBuffer,
                                    java.security.interfaces.RSAPublicKey rsaPublicKey,
                                    RSAPrivateKey rsaPrivateKey)
      {
         int startPosition = 0;
         int exponentLength;

         // Both keys are needed: the modulus and e come from the public key, d from the private
         // one.
         if ((rsaPublicKey != null) && (rsaPrivateKey != null))
         {
            BigInteger exponent = rsaPublicKey.getPublicExponent();
            BigInteger keyModulus = rsaPublicKey.getModulus();
            BigInteger d = rsaPrivateKey.getPrivateExponent();
            rsaPrivateKey.getModulus();

            // token length
            writeShort((short) keySize, tokenBuffer, startPosition);
            startPosition += 2;
            // modulus length
            writeShort((short) ((keySize+7)/8), tokenBuffer, startPosition);
            startPosition += 2;
            // public exponent length
            writeShort((short) ((exponent.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // private exponent (d) length
            writeShort((short) ((d.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;

            // modulus, in big endian format
            System.arraycopy(keyModulus.toByteArray(), keyModulus.toByteArray().length - ((keySize+7)/8), tokenBuffer, startPosition, (keySize+7)/8);
            startPosition += (keySize+7)/8;

            // exponent, in big endian format
            exponentLength = (exponent.bitLength() + 7) / 8;
            System.arraycopy(exponent.toByteArray(), exponent.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // private exponent (d), in big endian format
            exponentLength = (d.bitLength() + 7) / 8;
            // d is trimmed to its own byte length, (bitLength+7)/8, and written last.
            System.arraycopy(d.toByteArray(), d.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;
         }

         return new hikmNativeInteger(startPosition);
      }

      /**
       * Writes a CRT private token: nine two-byte lengths (18 bytes), namely the modulus bits and
       * the byte lengths of n, e, d (always 0), p, q, dP, dQ and qInv, then n, e, p, q, dP, dQ and
       * qInv in that order. It sizes the header from the modulus bit length rather than keySize.
       * Both keys must be non-null, otherwise length 0 is returned. Example: 2048-bit n, e = 65537
       * and five 1024-bit values give 18 + 256 + 3 + 5 × 128 = 917 bytes.
       */
      private hikmNativeInteger buildRsaCrtToken(byte[] tokenBuffer,
                                  java.security.interfaces.RSAPublicKey rsaPublicKey,
                                  RSAPrivateCrtKey rsaPrivateKey)
      {
         int startPosition = 0;
         int exponentLength;

         if ((rsaPublicKey != null) && (rsaPrivateKey != null))
         {
            BigInteger exponent = rsaPublicKey.getPublicExponent();
            rsaPublicKey.getModulus();
            rsaPrivateKey.getPrivateExponent();
            BigInteger n = rsaPrivateKey.getModulus();
            // Byte length rounds up: 2048 bits give 256, 2050 bits give 257.
            int modulusLength = (n.bitLength()+7)/8;

            // token length
            writeShort((short) n.bitLength(), tokenBuffer, startPosition);
            startPosition += 2;
            // modulus length
            writeShort((short) modulusLength, tokenBuffer, startPosition);
            startPosition += 2;
            // public exponent length
            writeShort((short) ((exponent.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // private exponent (d) length
            writeShort((short) 0, tokenBuffer, startPosition);
            startPosition += 2;
            // prime length, p
            BigInteger rsa_p = rsaPrivateKey.getPrimeP();
            // Each CRT value's length field comes from its own bit length, so values shorter than
            // half the modulus take fewer bytes.
            writeShort((short) ((rsa_p.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // prime length, q
            BigInteger rsa_q = rsaPrivateKey.getPrimeQ();
            writeShort((short) ((rsa_q.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // exponent length, dP
            BigInteger rsa_dp = rsaPrivateKey.getPrimeExponentP();
            writeShort((short) ((rsa_dp.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // exponent length, dQ
            BigInteger rsa_dq = rsaPrivateKey.getPrimeExponentQ();
            writeShort((short) ((rsa_dq.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;
            // exponent length, qInverse; qInv is 1/q mod p
            BigInteger rsa_qinv = rsaPrivateKey.getCrtCoefficient();
            writeShort((short) ((rsa_qinv.bitLength() + 7) / 8), tokenBuffer, startPosition);
            startPosition += 2;

            // modulus, in big endian format
            System.arraycopy(n.toByteArray(), n.toByteArray().length - modulusLength, tokenBuffer, startPosition, modulusLength);
            // Values follow in the same order as their length fields, each trimmed to its own byte
            // length.
            startPosition += modulusLength;

            // exponent, in big endian format
            exponentLength = (exponent.bitLength() + 7) / 8;
            System.arraycopy(exponent.toByteArray(), exponent.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // prime p, with big endian
            exponentLength = (rsa_p.bitLength() + 7) / 8;
            System.arraycopy(rsa_p.toByteArray(), rsa_p.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // prime q, with big endian
            exponentLength = (rsa_q.bitLength() + 7) / 8;
            System.arraycopy(rsa_q.toByteArray(), rsa_q.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // exponent, dP, with big endian
            exponentLength = (rsa_dp.bitLength() + 7) / 8;
            System.arraycopy(rsa_dp.toByteArray(), rsa_dp.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // exponent, dQ, with big endian
            exponentLength = (rsa_dq.bitLength() + 7) / 8;
            System.arraycopy(rsa_dq.toByteArray(), rsa_dq.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;

            // coefficient, qInverse, with big endian
            exponentLength = (rsa_qinv.bitLength() + 7) / 8;
            System.arraycopy(rsa_qinv.toByteArray(), rsa_qinv.toByteArray().length - exponentLength, tokenBuffer, startPosition, exponentLength);
            startPosition += exponentLength;
         }

         return new hikmNativeInteger(startPosition);
      }

   /**
    * Build a key token for the key pair with CSNDPKB.
    *
    * @param publicKey is the public key object to use when creating the token.
    * @param privateKey is the private key object to use when creating the token.
    *
    * @return a byte array containing the key token for this key pair.
    *
    * @exception InternalError is thrown if a key usage is encountered
    * that is not supported by this method.
    *
    * @exception RuntimeException is thrown if the ICSF service call fails.
    */
   protected byte[] buildKeyPairToken(Key publicKey, Key privateKey)
      throws InternalError, RuntimeException
   {

      // integer variables
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1); // Rule count
      // Stays null when no branch below builds a token.
      hikmNativeInteger inputDataLength = null;
      hikmNativeInteger labelLength = new hikmNativeInteger(0);
      hikmNativeInteger lengthB = new hikmNativeInteger(0); // leave initialized to zero
      hikmNativeInteger lengthC = new hikmNativeInteger(0); // leave initialized to zero
      hikmNativeInteger lengthD = new hikmNativeInteger(0); // leave initialized to zero
      hikmNativeInteger lengthE = new hikmNativeInteger(0); // leave initialized to zero
      hikmNativeInteger lengthF = new hikmNativeInteger(0); // leave initialized to zero

      // byte array variables
      byte [] ruleArrayB = new byte[0]; // leave initialized to zero
      byte [] ruleArrayC = new byte[0]; // leave initialized to zero
      byte [] ruleArrayD = new byte[0]; // leave initialized to zero
      byte [] ruleArrayE = new byte[0]; // leave initialized to zero
      byte [] ruleArrayF = new byte[0]; // leave initialized to zero
      // Fresh input buffer per call; it receives the clear key values.
      byte [] inputDataBuffer = new byte[maxTokenLength];
      byte [] identifier = null;
      byte [] labelBuffer;

      HexDumpEncoder enc_ruleArray=null;

      if (debug != null) {
       debug.entry(16384L, className, decodedStrings[18], publicKey, privateKey);
               enc_ruleArray = new HexDumpEncoder();
      }

      try
      {
         if (fDSA)
         {
            // Only a non-null private key builds a DSA token; the public key may be null, in which
            // case y is left out.
            if ((privateKey != null || publicKey != null) && privateKey != null) {
               // identifier, or "initial key"
               identifier = new String(decodedStrings[7]).getBytes(decodedStrings[36]);
               if (debug != null)
                  debug.text(16384L, className, decodedStrings[18],
                             decodedStrings[34] + new String(identifier, decodedStrings[36]));
               // Casts to the java.security.interfaces types, so any DSA key implementation is
               // accepted.
               inputDataLength = buildDsaKeyToken(inputDataBuffer, (java.security.interfaces.DSAPublicKey) publicKey,
                                          (DSAPrivateKey) privateKey);
            }
         }
         else if (privateKey != null && publicKey != null &&
                  !(privateKey instanceof RSAPrivateHWKey)) {  // RSA

            // RSA needs both keys and a private key that is not already an RSAPrivateHWKey. The
            // CRT test must come before the plain RSAPrivateKey test, because a CRT key is also an
            // RSAPrivateKey and would otherwise take the modulus-exponent path.
            if (privateKey instanceof RSAPrivateCrtKey) {
               // CRT keys need key usage 3 or 4 for the identifier and always use rule count 2.
               if (keyAttribs.getKeyUsage() == 3) {
                  identifier = new String(decodedStrings[24]).getBytes(decodedStrings[36]);
               } else if (keyAttribs.getKeyUsage() == 4) {
                  identifier = new String(decodedStrings[12]).getBytes(decodedStrings[36]);
               } else {
                  throw new InternalError(decodedStrings[40] + keyAttribs.getKeyUsage());
               }
               ruleArrayCount.setValue(2);
               inputDataLength = buildRsaCrtToken(inputDataBuffer, (java.security.interfaces.RSAPublicKey) publicKey, (RSAPrivateCrtKey) privateKey);

            } else if (privateKey instanceof RSAPrivateKey) {
               // Plain private keys: with no attributes the identifier is [23] with rule count 1;
               // usage 3 or 4 picks its own identifier with rule count 2.
               if (keyAttribs == null) {
                  identifier = new String(decodedStrings[23]).getBytes(decodedStrings[36]);
               } else if (keyAttribs.getKeyUsage() == 3) {
                  identifier = new String(decodedStrings[11]).getBytes(decodedStrings[36]);
                  ruleArrayCount.setValue(2);
               } else if (keyAttribs.getKeyUsage() == 4) {
                  identifier = new String(decodedStrings[39]).getBytes(decodedStrings[36]);
                  ruleArrayCount.setValue(2);
               } else {
                  throw new InternalError(decodedStrings[40] + keyAttribs.getKeyUsage());
               }
               inputDataLength = buildRsaPrivateToken(inputDataBuffer, (java.security.interfaces.RSAPublicKey) publicKey,
                                              (RSAPrivateKey) privateKey);
            }
         }
      } catch (UnsupportedEncodingException uee) {
         if (debug != null)
            debug.exception(16384L, className, decodedStrings[18], uee);
         throw new InternalError(decodedStrings[16]);

      }

      // Same label rule as buildPublicKeyToken: only key types other than 0 and 2 carry a label,
      // generated here when none is set.
      if (keyAttribs != null && keyAttribs.getKeyType() != 0 &&
              keyAttribs.getKeyType() != 2)
      {
         if (keyLabel == null)
            keyLabel = LabelUtils.generateLabel();

         labelBuffer = new byte[64]; // max label length
         System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);
         labelLength.setValue(keyLabel.length);

      }
      else
      {
         labelBuffer = new byte[0];
      }
      // The input buffer holds clear key values, so this dump leaves it out.
      if (null != debug) {
         String s3=""+enc_ruleArray.encodeBuffer(exitData);
         String hex="\n"+enc_ruleArray.encodeBuffer(identifier);
         // the input data holds the clear private key, so it is not dumped
         String str6="";
         String str7="\n"+enc_ruleArray.encodeBuffer(labelBuffer);
         String str9=enc_ruleArray.encodeBuffer(ruleArrayB);
         String str11=enc_ruleArray.encodeBuffer(ruleArrayC);
         String str13=enc_ruleArray.encodeBuffer(ruleArrayD);
         String str15=enc_ruleArray.encodeBuffer(ruleArrayE);
         String str17=enc_ruleArray.encodeBuffer(ruleArrayF);
         String hex2="\n"+enc_ruleArray.encodeBuffer(token);
         String debugstr=decodedStrings[32] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
            + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + s3
            + decodedStrings[27] + ruleArrayCount.getValue() + decodedStrings[15] + hex
            + decodedStrings[43] + inputDataLength.getValue() + decodedStrings[31] + str6
            + decodedStrings[20] + labelLength.getValue() + decodedStrings[9] + str7
            + decodedStrings[37] + lengthB.getValue() + decodedStrings[26] + str9
            + decodedStrings[14] + lengthC.getValue() + decodedStrings[42] + str11
            + decodedStrings[30] + lengthD.getValue() + decodedStrings[19] + str13
            + decodedStrings[8] + lengthE.getValue() + decodedStrings[35] + str15
            + decodedStrings[25] + lengthF.getValue() + decodedStrings[13] + str17
            + decodedStrings[41] + keyTokenLength.getValue() + decodedStrings[29] + hex2 + "\n";
      debug.text(16384L,className, decodedStrings[18],debugstr);
      }

      //call hikm
      try {
         // Same CSNDPKBJ call as buildPublicKeyToken, now carrying the clear key material in
         // inputDataBuffer.
         hikm.CSNDPKBJ(returnCode, reasonCode, exitDataLength, exitData,
                       ruleArrayCount, identifier, inputDataLength, inputDataBuffer,
                       labelLength, labelBuffer, lengthB, ruleArrayB,
                       lengthC, ruleArrayC, lengthD, ruleArrayD,
                       lengthE, ruleArrayE, lengthF, ruleArrayF, keyTokenLength, token);
      } catch (IllegalArgumentException iae) {
            if (debug != null)
                debug.exception(16384L, className, decodedStrings[18], iae);
            throw new RuntimeException(decodedStrings[17] + iae);
      }

      if (null != debug) {
         String s3=""+enc_ruleArray.encodeBuffer(exitData);
         String hex="\n"+enc_ruleArray.encodeBuffer(identifier);
         // the input data holds the clear private key, so it is not dumped
         String str6="";
         String str7="\n"+enc_ruleArray.encodeBuffer(labelBuffer);
         String str9=enc_ruleArray.encodeBuffer(ruleArrayB);
         String str11=enc_ruleArray.encodeBuffer(ruleArrayC);
         String str13=enc_ruleArray.encodeBuffer(ruleArrayD);
         String str15=enc_ruleArray.encodeBuffer(ruleArrayE);
         String str17=enc_ruleArray.encodeBuffer(ruleArrayF);
         String hex2="\n"+enc_ruleArray.encodeBuffer(token);
         String debugstr=decodedStrings[44] + returnCode.getValue() + decodedStrings[21] + reasonCode.getValue()
            + decodedStrings[10] + exitDataLength.getValue() + decodedStrings[38] + s3
            + decodedStrings[27] + ruleArrayCount.getValue() + decodedStrings[15] + hex
            + decodedStrings[43] + inputDataLength.getValue() + decodedStrings[31] + str6
            + decodedStrings[20] + labelLength.getValue() + decodedStrings[9] + str7
            + decodedStrings[37] + lengthB.getValue() + decodedStrings[26] + str9
            + decodedStrings[14] + lengthC.getValue() + decodedStrings[42] + str11
            + decodedStrings[30] + lengthD.getValue() + decodedStrings[19] + str13
            + decodedStrings[8] + lengthE.getValue() + decodedStrings[35] + str15
            + decodedStrings[25] + lengthF.getValue() + decodedStrings[13] + str17
            + decodedStrings[41] + keyTokenLength.getValue() + decodedStrings[29] + hex2 + "\n";

         debug.text(16384L,className, decodedStrings[18],debugstr);
      }

      if (debug != null)
         debug.text(8192L,className, decodedStrings[18],
                    decodedStrings[33] + returnCode.getValue() +
                    decodedStrings[22] + reasonCode.getValue());

      // A nonzero return code fails the build, with no extra trace line written first.
      if (returnCode.getValue() != 0)
      {
         throw new RuntimeException(decodedStrings[28] +
                                    returnCode.getValue() +
                                    decodedStrings[3] + reasonCode.getValue());
      }

         if (debug != null)
            debug.exit(16384L, className, decodedStrings[18], token);

         // Returns the shared token buffer in full, maxTokenLength bytes.
         return token;
     }

    /**
    * Import a clear key token with CSNDPKI and return the resulting key token.
    */
   public byte[] importExternalToken(byte[] clearImportedToken)
   {
      // integer variables
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);

      // byte array variables
      byte [] identifier = new byte[64];
      // No source key identifier and no rules: an empty array and count 0.
      byte [] sourceKeyIdentifier = new byte[0];

      if (debug != null)
         debug.entry(16384L, className, decodedStrings[94], clearImportedToken);

      // A fresh buffer per call that shadows the field of the same name, so the array returned
      // belongs to the caller alone.
      byte [] targetKeyToken = new byte[maxTokenLength];
      for (int i = 0; i < targetKeyToken.length; i++)
         targetKeyToken[i] = 0;

      // Capacity of the output buffer, maxTokenLength bytes.
      hikmNativeInteger exportRuleLength = new hikmNativeInteger(targetKeyToken.length);

      // The input length is the whole array passed in.
      sourceKeyIdentifierLength = new hikmNativeInteger(clearImportedToken.length);

      for (int i = 0; i < identifier.length; i++)
         identifier[i] = 0;

      // Init hikm
      if (null == hikm) {
         // Created here when no init method has run, so this method also works on a freshly
         // constructed instance.
         hikm = new HIKM();
      }

      try {
         // Any exception from the wrapper, not only IllegalArgumentException, becomes a
         // RuntimeException.
         hikm.CSNDPKIJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, sourceKeyIdentifier, sourceKeyIdentifierLength, clearImportedToken, identifier, exportRuleLength, targetKeyToken);
      } catch (Exception e) {
         throw new RuntimeException(decodedStrings[96] + e);
      }

      if (debug != null)
         debug.text(8192L, className, decodedStrings[18], decodedStrings[95] + returnCode.getValue() +
                                                                             decodedStrings[22] + reasonCode.getValue());

      // A nonzero return code fails the import, with both codes in the message.
      if (returnCode.getValue() != 0)
         throw new RuntimeException(decodedStrings[96] + returnCode.getValue() +
                                       decodedStrings[3] + reasonCode.getValue());

      if (debug != null)
         debug.exit(16384L, className, decodedStrings[94], token);

      // Output buffer at full capacity, maxTokenLength bytes.
      return targetKeyToken;
   }

   /*
    * Create a private HW key from a software key pair: the key pair token
    * is built with CSNDPKB and imported with CSNDPKI. For DSA keys, and for
    * RSA keys of key type 0, the imported token is then stored under a new
    * label with CSNDKRC.
    * Upon success, a non-null HW Key object is returned. Otherwise, a RuntimeException exception is thrown.
    *
    * @see DSAPublicKey
    * @see HIKM
    */
   public Key generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey)
   {
      // Declared as PrivateKeyInfo; both hardware private key classes are assigned to it below.
      PrivateKeyInfo hwkey = null;

      // 64-byte label buffer for the CSNDKRCJ store step, space-padded before use.
      byte [] tracker = new byte[64];
      new hikmNativeInteger(1);
      byte[] ruleArray = new byte[0];

      if (debug != null)
         debug.entry(16384L, className, decodedStrings[58], publicKey, privateKey);

      // First, build token, then import key, then generate private item.
      byte[] importedToken = buildKeyPairToken(publicKey, privateKey);

      // Import the clear importedToken...
      byte[] keyToken = importExternalToken(importedToken);
      // DSA pairs are stored under a freshly generated label, never keyLabel, and the hardware key
      // is built from that label and params.
      if (privateKey instanceof DSAPrivateKey)
      {
         if (debug != null)
            debug.text(8192L, className, decodedStrings[58], decodedStrings[53]);

         // A new label per call, independent of any label given at init.
         byte[] importedLabel = LabelUtils.generateLabel();

         // Spaces first, then the label over the leading bytes.
         fillArray(tracker, (byte) 32);

         System.arraycopy(importedLabel, 0, tracker, 0, importedLabel.length);

         // Value 0, passed where generateKeyToken passes its rule count, alongside the empty
         // ruleArray.
         hikmNativeInteger returnedKeyTokenLength = new hikmNativeInteger(0);
         // Length of the imported token being stored.
         hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);

         if (debug != null)
            debug.text(8192L, className, decodedStrings[58], decodedStrings[48]);

         try {
            // Stores the imported token under the label in tracker.
            hikm.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, returnedKeyTokenLength, ruleArray, tracker, keyTokenLength, keyToken);
         } catch (IllegalArgumentException iae) {
            throw new RuntimeException(decodedStrings[52] + iae);
         }

         if (debug != null)
            debug.text(8192L,className, decodedStrings[58], decodedStrings[60] + returnCode + decodedStrings[56] + reasonCode);

         // A failed store throws before any key object is made.
         if (returnCode.getValue() != 0)
            throw new RuntimeException(decodedStrings[55] +
                                                returnCode.getValue() + decodedStrings[3] + reasonCode.getValue());


         try
         {
            if (debug != null)
               debug.text(8192L, className, decodedStrings[58], decodedStrings[50]);

            // The private key refers to the stored label together with the domain parameters from
            // initDSA.
            hwkey = new DSAPrivateHWKey(importedLabel, params.getP(), params.getQ(), params.getG(), (DSAKeyHWAttributes) keyAttribs);

         } catch (InvalidKeyException ike) {
            throw new RuntimeException(decodedStrings[45] + ike);
         }
      }
      else { // RSA

         if (debug != null)
            debug.text(8192L, className, decodedStrings[58], decodedStrings[57]);

         // RSA key type 0 is stored under a new label as for DSA. Other types keep the imported
         // token itself in the private key, and key type 2 also keeps the clear token from
         // buildKeyPairToken.
         if (keyAttribs.getKeyType() == 0) {
            byte[] importedLabel = LabelUtils.generateLabel();

            fillArray(tracker, (byte) 32);

            System.arraycopy(importedLabel, 0, tracker, 0, importedLabel.length);

            hikmNativeInteger returnedKeyTokenLength = new hikmNativeInteger(0);
            hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);

            if (debug != null)
               debug.text(8192L, className, decodedStrings[58], decodedStrings[48]);

            try {
               // Same store call as the DSA branch, with the same value-0 count and empty rule
               // array.
               hikm.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, returnedKeyTokenLength, ruleArray, tracker, keyTokenLength, keyToken);
            } catch (IllegalArgumentException iae) {
               throw new RuntimeException(decodedStrings[51] + iae);
            }

            if (debug != null)
               debug.text(16384L,className, decodedStrings[58], decodedStrings[47] + returnCode.getValue() +
                                                                               decodedStrings[22] + reasonCode.getValue());

            if (returnCode.getValue() != 0)
            {
               if (debug != null)
                   debug.text(16384L, className, decodedStrings[58], decodedStrings[46] + returnCode.getValue() +
                                                                                   decodedStrings[4] + reasonCode.getValue());
               throw new RuntimeException(decodedStrings[55] +
                                                   returnCode.getValue() + decodedStrings[3] + reasonCode.getValue());
            }

            try
            {
               if (keyAttribs.getKeyType() == 2) {
                  if (debug != null) debug.text(8192L, className, decodedStrings[58], decodedStrings[59]);
                  hwkey = new RSAPrivateHWKey(importedLabel, importedToken, (RSAKeyHWAttributes) keyAttribs);
               } else {
                  if (debug != null) debug.text(8192L, className, decodedStrings[58], decodedStrings[50]);
                  hwkey = new RSAPrivateHWKey(importedLabel, (RSAKeyHWAttributes) keyAttribs);
               }
            } catch (InvalidKeyException ike) {
               throw new RuntimeException(decodedStrings[54] + ike);
            }
         } else {
            try
            {
               // Key type 2 passes both the imported token and the clear token built earlier;
               // other types pass only the imported one.
               if (keyAttribs.getKeyType() == 2) {
                  if (debug != null) debug.text(8192L, className, decodedStrings[58], decodedStrings[59]);
                  hwkey = new RSAPrivateHWKey(keyToken, importedToken, (RSAKeyHWAttributes) keyAttribs);
               } else {
                  if (debug != null) debug.text(8192L, className, decodedStrings[58], decodedStrings[50]);
                  hwkey = new RSAPrivateHWKey(keyToken, (RSAKeyHWAttributes) keyAttribs);
               }

            } catch (InvalidKeyException ike) {
               throw new RuntimeException(decodedStrings[49] + ike);
            }
         }
      }

      // hwkey is non-null here, since every branch either assigns it or throws.
      if (debug != null)
         debug.exit(16384L, className, decodedStrings[58], hwkey);

      return hwkey;
   }

   /**
    * Deletes the given PKDS record using the CSNDKRD ICSF callable
    * service. If the service fails, a RuntimeException is thrown.
    *
    * @param label is the label to delete.
    */
   public static void icsfDeletePKDSEntry(byte[] label)
   {
      // Throwing wrapper around icsfDeletePKDSEntryWithRC: a nonzero return code becomes a
      // RuntimeException carrying both codes, and zero returns normally. It uses no instance
      // state, so no init call is needed.
      if (debug != null)
         debug.entry(16384L, className, decodedStrings[2]);

      // Index 0 is the return code and index 1 the reason code.
      int[] rc_reason = icsfDeletePKDSEntryWithRC(label);
      int ret_rc_spot_returnCode = rc_reason[0];
      int ret_reason = rc_reason[1];

      // The exception is traced before it is thrown, so the codes appear in the trace even if the
      // caller catches it.
      if (ret_rc_spot_returnCode != 0) {
         RuntimeException re = new RuntimeException(decodedStrings[5] + ret_rc_spot_returnCode + decodedStrings[3] + ret_reason);
         if (debug != null) {
            debug.text(16384L, className, decodedStrings[2],
                                             decodedStrings[6] + ret_rc_spot_returnCode + decodedStrings[4] + ret_reason);

            debug.exception(16384L, className, decodedStrings[2], re);
         }

         throw re;
      }

      if (debug != null) debug.exit(16384L, className, decodedStrings[2]);
   }

   /**
    * Deletes the given PKDS record using the CSNDKRD ICSF callable
    * service.
    *
    * @param label is the label to delete.
    * @return the int[] array <BR>
    * [0] -- the return code <BR>
    * [1] -- the reason code qualifying the return code.
    */
   public static int[] icsfDeletePKDSEntryWithRC(byte[] label)
   {
      // Deletes the record named by label and hands back the codes instead of judging them: only a
      // wrapper exception or a missing charset throws. It builds its own HIKM and status holders,
      // so it shares none of the per-instance fields.
      if (debug != null)
         debug.entry(16384L, className, decodedStrings[99]);

      // Starts at zero; both slots are overwritten from the status holders after the call.
      int[] rc_reason = {0, 0}; // [0] -- rc spot; [1] -- reason spot;

      // A new wrapper per call, independent of any instance.
      HIKM rhhm = new HIKM();

      // integers
      hikmNativeInteger returnCode = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode = new hikmNativeInteger(0);
      hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
      // One rule, the type identifier from decodedStrings[107].
      hikmNativeInteger numberofRuleArrayElements = new hikmNativeInteger(1);
      // byte arrays

      byte [] exitData = new byte[0];
      byte[] typeIdentifier;

      try {
         // Encoded in the charset named by decodedStrings[36]; a missing charset throws before the
         // service is called.
         typeIdentifier = new String(decodedStrings[107]).getBytes(decodedStrings[36]);

         if (debug != null)
         {
            HexDumpEncoder encoder = new HexDumpEncoder();

            String s3=""+encoder.encodeBuffer(exitData);
            String str5="\n"+encoder.encodeBuffer(typeIdentifier);
            String str6=""+encoder.encodeBuffer(label);
            String debugstr=decodedStrings[104] + returnCode.getValue() + decodedStrings[101] + reasonCode.getValue()
                  + decodedStrings[109] + exitDataLength.getValue() + decodedStrings[105] + s3
                  + decodedStrings[102] + numberofRuleArrayElements.getValue() + decodedStrings[98] + str5
                  + decodedStrings[106] + str6 + "\n";
            debug.text(16384L,className, decodedStrings[99],debugstr);
         }

         // The label bytes are passed as given, with no padding or length check here.
         rhhm.CSNDKRDJ(returnCode, reasonCode, exitDataLength, exitData, numberofRuleArrayElements, typeIdentifier, label);

      } catch (IllegalArgumentException iae) {
         if (debug != null) debug.exception(16384L, className, decodedStrings[99], iae);
         throw new RuntimeException(decodedStrings[103] + iae);
      } catch (UnsupportedEncodingException uee) {
         if (debug != null) debug.exception(16384L, className, decodedStrings[99], uee);
         throw new RuntimeException(decodedStrings[100] + uee);
      }

      if (debug != null)
      {
         HexDumpEncoder encoder = new HexDumpEncoder();

         String s3=""+encoder.encodeBuffer(exitData);
         String str5="\n"+encoder.encodeBuffer(typeIdentifier);
         String str6=""+encoder.encodeBuffer(label);
         String debugstr=decodedStrings[108] + returnCode.getValue() + decodedStrings[101] + reasonCode.getValue()
               + decodedStrings[109] + exitDataLength.getValue() + decodedStrings[105] + s3
               + decodedStrings[102] + numberofRuleArrayElements.getValue() + decodedStrings[98] + str5
               + decodedStrings[106] + str6 + "\n";
         debug.text(16384L,className, decodedStrings[99],debugstr);
      }

      // Copied out of the local holders, so the caller sees exactly what the service set.
      rc_reason[0] = returnCode.getValue();
      rc_reason[1] = reasonCode.getValue();

      if (debug != null)
        debug.exit(16384L, className, decodedStrings[99]);

      return rc_reason;
   }

   /**
    * Returns the characters of s unchanged unless s has exactly one character, which is XORed with
    * 0x7f. An empty string leaves at the first check, so the loop body runs only once.
    */
   private static char[] stringToChars(String s)
   {
      char[] chars = s.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1)
            return chars;
      } while (length == 0);
      // a single character gets an extra mask
      chars[0] ^= 0x7f;
      return chars;
   }

   /**
    * XORs each character in place with a mask chosen by its position mod 5 (36, 57, 16, 4, 127,
    * then repeating) and returns the interned result; an empty array gives the empty string.
    * Positions 0 and 5 both use 36, for example.
    */
   private static String charsToString(char[] chars)
   {
      if (chars.length == 0) return "";
      int i = 0;
      do {
         int mask;
         // The mask cycle depends only on the position, so the same input always gives the same
         // output.
         switch (i % 5) {
            case 0:
               mask = 36;
               break;
            case 1:
               mask = 57;
               break;
            case 2:
               mask = 16;
               break;
            case 3:
               mask = 4;
               break;
            default:
               mask = 127;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
         i++;
      } while (i < chars.length);
      // Interning makes repeated results share one String instance.
      return new String(chars).intern();
   }
}

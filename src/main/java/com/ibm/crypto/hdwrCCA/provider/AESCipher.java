/*
 * Implements AES as a JCE cipher whose block work is done by a JCEHdwrUtils object. Each
 * constructor runs a verification check, creates a keyHolder, and then picks a mode object that
 * wraps keyHolder and a padding. engineInit sorts the key by its format, checks the mode against
 * the operation, sets up the mode object (which yields the IV) and builds a keyBlob from key and
 * IV. engineUpdate sends whole blocks to the hardware object and keeps leftover bytes in buffer;
 * engineDoFinal pads or unpads, finishes, and resets the state. One of the engineInit overloads
 * must run before update or final, because only they create hdwrUtils and keyBlob; engineWrap and
 * engineUnwrap both go through engineDoFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * This class implements the AES block cipher, with the block operations
 * done by the hardware utilities.  The block size is 128 bits (16 bytes).
 *
 */
public final class AESCipher extends CipherSpi {

    /**
     * Holds input bytes not yet sent to the hardware object, at its front. Both constructors size
     * it at two blocks (32 bytes), because a padded decrypt can keep up to one held-back block
     * plus a partial block.
     */
    private byte[] buffer = null;
    /**
     * Set to BLOCK_SIZE by both constructors; it is the divisor for whole-block splitting, and it
     * is compared with BLOCK_SIZE to decide whether residualLength is tracked during update.
     */
    private int blockSize = 0;
    /**
     * Count of valid bytes at the start of buffer. It is reset to 0 by every engineInit and at the
     * end of every engineDoFinal, so data left from an earlier operation is dropped.
     */
    private int bufferedLength = 0;
    /**
     * Bytes still needed to complete the current block. It starts at 16, is reset to BLOCK_SIZE by
     * init and doFinal, and is recomputed in engineDoFinal for unpadded data to detect a partial
     * last block.
     */
    private int residualLength = 16;
    /**
     * Null means no padding; engineSetPadding sets it to a BlockPadding or to null.
     */
    private Padding padding = null;
    /**
     * Mode object built by engineSetMode around keyHolder. Init calls go to it, the IV used for
     * keyBlob comes from it, and non-ECB modes are cast to FeedbackCipher for getIV and reset.
     */
    private SymmetricCipher cipherMode = null;
    /**
     * One of MODE_ECB, MODE_CBC or MODE_CFB; it is passed to every hardware encrypt and decrypt
     * call and selects the IV and init paths.
     */
    protected int modeId;
    /**
     * True after init with DECRYPT_MODE or UNWRAP_MODE. It chooses hdwrUtils.decrypt over encrypt,
     * holds back a block during update, and enables unpadding in doFinal.
     */
    private boolean decrypting = false;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    /**
     * Set from the key format on each engineInit. When neither rawKey nor wrappedKey is true,
     * keyHolder.init(key) is also called; raw keys are not allowed in modes other than CBC, ECB or
     * CFB.
     */
    private boolean rawKey = false;
    /**
     * Set when the key format matches the second recognised format. Such keys are accepted only in
     * CBC or ECB, and keyHolder.init is skipped for them.
     */
    private boolean wrappedKey = false;
    /**
     * Key identifier from hdwrUtils.createKeyIdentifier(key, IV), rebuilt on every init and passed
     * with each block request, so it always matches the latest key and IV.
     */
    private byte[] keyBlob = null;
    /**
     * Replaced by a new instance on every engineInit; it is null until the first init, and every
     * encrypt and decrypt call goes through it.
     */
    private JCEHdwrUtils hdwrUtils;
    private static final int BLOCK_SIZE = 16;
    /**
     * Created by initKeyHolder before any mode object exists. engineSetMode hands this same
     * instance to the ECB, CBC or CFB wrapper, and engineInit initialises it directly for keys of
     * an unrecognised format.
     */
    protected AESCipher2 keyHolder;

    //  Debug object
    static private Debug debug = null;

    // class name string, used for debug
    static private String className = null;
    
    /**
     * Message, method-name and algorithm-name table indexed by the code below; it is filled once
     * in the static initializer.
     */
    static private final String strings[];

    static {
        // Each of the 77 entries comes from passing an encoded literal through toChars and then
        // decode; the Debug instance and className are derived the same way.
        String[] decoded = new String[77];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(toChars(""));
        }
        strings = decoded;
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    /**
     * Creates the cipher and sets its initial mode and padding.
     */
    public AESCipher() {
        // Every trace call is guarded by a null check on debug, so no trace arguments are built
        // when Debug.getInstance gave no tracer.
        if (debug != null) {
            debug.entry(16384L, className, strings[13]);
        }
    
		// Permission check
		IBMJCECCA.ensureInitialized();
		// The verification check runs before any state is built; an unverified class gets a
		// SecurityException, so no usable instance exists.
		if (!IBMJCECCA.isVerified(this.getClass())) {
			SecurityException SE 
				= new SecurityException(strings[14]);
			if (debug != null) {
				debug.text(16384L, className, strings[13], strings[14]);
				debug.exception(16384L, className, strings[13], SE);
				debug.exit(16384L, className, strings[13]);
			}
			throw SE;
		}
        // The mode and padding exceptions are only traced here. A failing setter leaves whatever
        // cipherMode or padding was already assigned, and the no-argument constructor can still
        // return.
        try {
            // keyHolder must exist before engineSetMode, because each mode object is bound to the
            // keyHolder present when it is built.
            initKeyHolder();

            blockSize = BLOCK_SIZE;
            buffer = new byte[2*BLOCK_SIZE];

            // strings[23] is the entry engineSetMode maps to MODE_CBC, and strings[51] is the
            // entry engineSetPadding maps to BlockPadding, so the defaults are CBC with block
            // padding.
            this.engineSetMode(strings[23]);
            this.engineSetPadding(strings[51]);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.exception(16384L, className, strings[13], nsae);
            }
        } catch (NoSuchPaddingException nspe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[13], nspe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[13]);
        }
    }

    /** AESCipher constructor that takes the mode and padding module
    * @param mode the cipher mode to use
    * @param padding the padding mode to use
    */
    public AESCipher(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (debug != null) {
            debug.entry(16384L, className, 
			strings[13], mode, padding);
        }
	
		// Permission check
		IBMJCECCA.ensureInitialized();
		if (!IBMJCECCA.isVerified(this.getClass())) {
			SecurityException SE 
				= new SecurityException(strings[14]);
			if (debug != null) {
				debug.text(16384L, className, strings[13], strings[14]);
				debug.exception(16384L, className, strings[13], SE);
				debug.exit(16384L, className, strings[13]);
			}
			throw SE;
		}
        // Same order as the default constructor (keyHolder, then block size and buffer, then mode
        // and padding). Here a bad mode or padding name reaches the caller.
        initKeyHolder();
        blockSize = BLOCK_SIZE;
        buffer = new byte[2*BLOCK_SIZE];
        engineSetMode(mode);
        engineSetPadding(padding);
        if (debug != null) {
            debug.exit(16384L, className, strings[13]);
        }
    }

    /**
     * Encapsulated initialization of the keyHolder object
     */
    protected void initKeyHolder() {
        if (debug != null) {
            debug.entry(16384L, className, strings[73]);
        }

        // Replaces keyHolder with a fresh AESCipher2. A mode object built earlier keeps its
        // reference to the old one, so this runs before engineSetMode.
        keyHolder = new AESCipher2();

        if (debug != null) {
            debug.exit(16384L, className, strings[73]);
        }
    }

    /** Sets the mode of the AESCipher.
    * @param mode  Cipher mode to use
    * @exception NoSuchAlgorithmException if mode is invalid
    */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, className, strings[15], mode);
        }
        // A null mode fails with NoSuchAlgorithmException before toUpperCase could throw
        // NullPointerException.
        if (mode == null) {
            NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[18]);
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[18]);
                debug.exception(16384L, className, strings[15], nsae);
                debug.exit(16384L, className, strings[15]);
            }
            throw nsae;
        }
        // Upper-casing first makes the table comparisons below case-insensitive.
        String modeUpper = mode.toUpperCase();

        // ECB uses BlockCipherWrapper delegating straight to keyHolder; engineGetIV and
        // engineGetParameters treat this mode as having no IV.
        if (modeUpper.equals(strings[21])) {
            modeId = MODE_ECB;
            BlockCipherWrapper ecb = new BlockCipherWrapper();
            ecb.setDelegate(keyHolder);
            cipherMode = ecb;
            if (debug != null) {
                debug.exit(16384L, className, strings[17]);
            }
        } else if (modeUpper.equals(strings[23])) {
            // CBC uses CipherBlockChaining over keyHolder. It is the only feedback mode allowed
            // with wrapped-format keys.
            modeId = MODE_CBC;
            CipherBlockChaining cbc = new CipherBlockChaining();
            cbc.setCipher(keyHolder);
            cipherMode = cbc;
            if (debug != null) {
                debug.exit(16384L, className, strings[20]);
            }
        } else if (modeUpper.equals(strings[16])) {
            // CFB uses CfbCipher over keyHolder. In this mode cryptBlocks and engineDoFinal do not
            // require whole blocks.
            modeId = MODE_CFB;
            CfbCipher cfb = new CfbCipher();
            cfb.setCipher(keyHolder);
            cipherMode = cfb;
            if (debug != null) {
                debug.exit(16384L, className, strings[19]);
            }
        } else {
            // An unknown name throws, and modeId and cipherMode keep their previous values.
            NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[22]);
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[22]);
                debug.exception(16384L, className, strings[15], nsae);
                debug.exit(16384L, className, strings[15]);
            }
            throw nsae;
        }
    }

    /** Sets the padding mechanism of this cipher.
     *  @param padding the padding mechanism
     *  @exception NoSuchPaddingException if the requested padding mechanism
     *  is invalid
     */
    @Override
    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
        if (debug != null) {
            debug.entry(16384L, className, strings[52], padding);
        }
        // A null padding name is rejected before equalsIgnoreCase would fail.
        if (padding == null) {
            NoSuchPaddingException nspe = new NoSuchPaddingException(strings[55]);
            if (debug != null) {
                debug.text(16384L, className, strings[52], strings[55]);
                debug.exception(16384L, className, strings[52], nspe);
                debug.exit(16384L, className, strings[52]);
            }
            throw nspe;
        }
        // The comparison ignores case. The matched name gets a BlockPadding for 16-byte blocks,
        // which supplies padLength, padWithLen and unpad to engineGetOutputSize and engineDoFinal.
        if (padding.equalsIgnoreCase(strings[51])) {
            this.padding = new BlockPadding(BLOCK_SIZE);
            if (debug != null) {
                debug.exit(16384L, className, strings[49]);
            }
        } else if (padding.equalsIgnoreCase(strings[53])) {
            // This name turns padding off. engineDoFinal then demands whole blocks for non-CFB
            // encryption, and engineGetOutputSize returns the plain total.
            this.padding = null;
        } else {
            // The message is the prefix entry, then the rejected name, then the suffix entry. The
            // padding field is left unchanged.
            NoSuchPaddingException nspe =  new NoSuchPaddingException(strings[56] +
                                                             padding + strings[50]);
            if (debug != null) {
                debug.text(16384L, className, strings[52],
                         strings[56] + padding + strings[50]);
                debug.exception(16384L, className, strings[52], nspe);
                debug.exit(16384L, className, strings[52]);
            }
            throw nspe;
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[54], this.padding);
        }
    }

    /** Return block size of the encryption algorithim in bytes.
     * @return Block size of the encryption algorithm in bytes
     */
    @Override
    protected int engineGetBlockSize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[24]);
            debug.exit(16384L, className, strings[24], BLOCK_SIZE);
        }
        // Always 16 bytes, whatever the mode, including CFB.
        return BLOCK_SIZE;
    }

    /**
     * Returns a minimum buffer size required for engineUpdate and engineDoFinal to use.
     * The size is determined by:
     *    - buffered, unprocessed data from the last update()
     *    - size of the next update() or final() input, padding strategy used
     * @param inputLength The number of bytes in the input buffer to a doFinal() method.
     * @returns The size of the output buffer that is required for a doFinal() operation
     *          on the given input buffer.
     */
    @Override
    protected int engineGetOutputSize(int inputLength) {
        if (debug != null) {
            debug.entry(16384L, className, strings[41], new Integer(inputLength));
        }

        // Output covers bytes already buffered by earlier updates plus the new input. For example,
        // 5 buffered plus 30 new gives 35.
        inputLength += bufferedLength;
        // Without padding, output equals the total input, since each byte maps to one output byte.
        if (padding == null) {
            if (debug != null) {
                debug.exit(16384L, className, strings[43], (inputLength));
            }
            return inputLength;
        }
        // For a padded decrypt the total is an upper bound, because unpadding only removes bytes.
        if (decrypting) {
            if (debug != null) {
                debug.exit(16384L, className, strings[39], (inputLength));
            }
            return inputLength;
        }
        // Residual-based sizing: a total below residualLength returns residualLength. Otherwise
        // the total is rounded up past the next boundary, e.g. total 20 with residual 16 gives
        // 20+16-(4%16)=32.
        if (blockSize != BLOCK_SIZE) {
            if (inputLength < residualLength) {
               if (debug != null) {
                   debug.exit(16384L, className, strings[42], residualLength);
               }
               return residualLength;
            }
            if (debug != null) {
                debug.exit(16384L, className, strings[44],
                        (inputLength + BLOCK_SIZE - ((inputLength - residualLength) % BLOCK_SIZE)));
            }
            return inputLength + BLOCK_SIZE - ((inputLength - residualLength) % BLOCK_SIZE);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[40],
               inputLength + padding.padLength(inputLength));
        }
        // Padded encryption adds whatever padLength reports for the total; engineDoFinal uses the
        // same padLength to size its work buffer.
        return inputLength + padding.padLength(inputLength);
    }

    /** Returns the initialization vector (IV) of the feedback mode.
     * @return the initialization vector, or null when the mode uses none
     */
    @Override
    protected byte[] engineGetIV() {
        if (debug != null) {
            debug.entry(16384L, className, strings[59]);
        }
        // ECB has no IV, so null is returned.
        if (modeId == MODE_ECB) {
            byte[] result = null;

            if (debug != null) {
                debug.exit(16384L, className, strings[57],
                           result);
            }
            return result;
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[58],
                                   ((FeedbackCipher)cipherMode).getIV());
        }
        // For CBC and CFB the IV comes from the mode object, i.e. the one set or generated at the
        // last engineInit.
        return ((FeedbackCipher)cipherMode).getIV();
    }

    /**
     *@param opmode  Cipher operation mode. Values: Encrypt mode, Decrypt mode
     *@param key     Key to encrypt/decrypt on.
     *@param random  SecureRandom
     *@exception InvalidKeyException The key is null, has the incorrect format, or the
     * key length is wrong.
     */
    @Override
    protected void engineInit(int opmode, Key key,
                              java.security.SecureRandom random)
    throws InvalidKeyException {

        byte[] IV;
        if (debug != null) {
            Object[] args = {new Integer(opmode), key, random};
            debug.entry(16384L, className, strings[48], args);
        }
        // A null key is rejected before key.getFormat() is called.
        if (key == null) {
            InvalidKeyException ike = new InvalidKeyException(strings[35]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[35]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        // The key format string, compared without case, decides rawKey and wrappedKey; any other
        // format leaves both false, which later routes the key to keyHolder.init.
        if (key.getFormat().equalsIgnoreCase(strings[32])) {
            wrappedKey = false;
            rawKey = true;
        }
        else if(key.getFormat().equalsIgnoreCase(strings[36])) {
            wrappedKey = true;
            rawKey = false;
        } else {
            wrappedKey=false;
            rawKey=false;
        }
        // Raw keys must be in CBC, ECB or CFB; wrapped keys are limited to CBC or ECB, so a
        // wrapped key in CFB fails here.
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB) && (modeId != MODE_CFB)) && (rawKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[38]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[38]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB)) && (wrappedKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[34]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[34]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }

        // Scratch IV of one block, filled from random only on the feedback-mode path.
        IV = new byte[16];

        // This overload takes no IV, so decrypting or unwrapping is only allowed in ECB; a
        // feedback mode needs the IV from the encrypt side.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode ==
                                                Cipher.UNWRAP_MODE)) {
            if (modeId == MODE_ECB) {
                decrypting = true;
            } else {
                InvalidKeyException ike = new InvalidKeyException(strings[47]);
                if (debug != null) {
                    debug.text(16384L, className, strings[37], strings[47]);
                    debug.exception(16384L, className, strings[37], ike);
                    debug.exit(16384L, className, strings[37]);
                }
                throw ike;
            }
        } else {
            decrypting = false;
        }
        // Resetting buffered data and the residual count makes a re-init drop any partial block
        // from a previous operation.
        bufferedLength = 0;
        residualLength = BLOCK_SIZE;
        // For CBC or CFB with a SecureRandom, a fresh random 16-byte IV is generated and given to
        // the mode object. Without random, the else branch inits the mode with no IV.
        if ((modeId != MODE_ECB) && (random != null)) {
            random.nextBytes(IV);
            IvParameterSpec ivParam = new IvParameterSpec(IV);
            try {
                // The mode object is set up first. keyHolder is initialised directly only for keys
                // of an unrecognised format.
                cipherMode.init(key, ivParam);
                if (!rawKey && !wrappedKey)
                {
                    keyHolder.init(key);
                }
            } catch (InvalidAlgorithmParameterException e) {
                // This overload can only declare InvalidKeyException, so a rejected IV is wrapped
                // in one.
                InvalidKeyException ike = new InvalidKeyException(
                                                                        e);
                if (debug != null) {
                    debug.exception(16384L, className, strings[37], ike);
                }
                throw ike;
            }
            // A new hardware object and keyBlob are built after cipherMode.init, so
            // cipherMode.getIV() returns the IV just set.
            keyBlob = null;
            hdwrUtils = null;
            hdwrUtils = new JCEHdwrUtils();
            keyBlob = hdwrUtils.createKeyIdentifier(key, cipherMode.getIV());
            if (debug != null) {
                debug.exit(16384L, className, strings[45]);
            }
            return;
        } else {
            // Reached for ECB, or for a feedback mode with no random source; the mode object is
            // inited from the key alone.
            cipherMode.init(key);
            if (!rawKey && !wrappedKey)
            {
                keyHolder.init(key);
            }
            keyBlob = null;
            hdwrUtils = null;
            hdwrUtils = new JCEHdwrUtils();
            keyBlob = hdwrUtils.createKeyIdentifier(key, cipherMode.getIV());
            if (debug != null) {
                debug.exit(16384L, className, strings[46]);
            }
            return;
        }
    }

    /**
     *@param opmode  Cipher operation mode. Values: Encrypt mode, Decrypt mode
     *@param key     Key to encrypt/decrypt on.
     *@param params 	the algorithm parameters
     *@param random	RNG being used
     *@exception InvalidKeyException The key is null, has the incorrect format,
     * the key length is wrong, the provided parameters are not accepted.
     * @exception InvalidAlgorithmParameterException algorithm parameters incorrect
     */
    @Override
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] args = {new Integer(opmode), key, params, random};
            debug.entry(16384L, className, strings[72], args);
        }
        if (key == null) {
            InvalidKeyException ike = new InvalidKeyException(strings[35]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[35]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        if (key.getFormat().equalsIgnoreCase(strings[32])) {
            rawKey = true;
            wrappedKey=false;
        }
        else if(key.getFormat().equalsIgnoreCase(strings[36])) {
            rawKey=false;
            wrappedKey=true;
        } else {
            rawKey=false;
            wrappedKey=false;
        }
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB) && (modeId != MODE_CFB)) && (rawKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[38]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[38]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB)) && (wrappedKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[34]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[34]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }


        byte[] IV = new byte[16];
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode ==
                                                Cipher.UNWRAP_MODE)) {
            // Decrypt or unwrap needs explicit parameters unless the mode is ECB. This overload
            // reports the failure as InvalidAlgorithmParameterException.
            if ((params != null) || (modeId == MODE_ECB)) {
                decrypting = true;
            } else {
                InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(strings[47]);
                if (debug != null) {
                    debug.text(16384L, className, strings[37], strings[47]);
                    debug.exception(16384L, className, strings[37], iape);
                    debug.exit(16384L, className, strings[37]);
                }
                throw iape;
            }
        } else {
            decrypting = false;
        }
        bufferedLength = 0;
        residualLength = BLOCK_SIZE;
        // ECB ignores params and random completely; only the key goes to the mode object and into
        // keyBlob.
        if (modeId == MODE_ECB) {
            cipherMode.init(key);
            if (!rawKey && !wrappedKey)
            {
                keyHolder.init(key);
            }
            keyBlob = null;
            hdwrUtils = null;
            hdwrUtils = new JCEHdwrUtils();
            keyBlob = hdwrUtils.createKeyIdentifier(key, cipherMode.getIV());
            if (debug != null) {
                debug.exit(16384L, className, strings[46]);
            }
            return;
        }
        // Caller-supplied parameters win over random, and they must be an IvParameterSpec.
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(strings[33]);
                if (debug != null) {
                    debug.text(16384L, className, strings[37], strings[33]);
                    debug.exception(16384L, className, strings[37], iape);
                    debug.exit(16384L, className, strings[37]);
                }
                throw iape;
            }
            ((IvParameterSpec)params).getIV();
            // The supplied IV is used as is; the mode object decides whether its length is
            // acceptable.
            cipherMode.init(key, (IvParameterSpec)params);
            if (!rawKey && !wrappedKey)
            {
                keyHolder.init(key);
            }
        } else if (random != null){
            random.nextBytes(IV);
            IvParameterSpec ivParam = new IvParameterSpec(IV);
            cipherMode.init(key, ivParam);
            if (!rawKey && !wrappedKey)
            {
                keyHolder.init(key);
            }
        }else { // no parameters and no random source
            // With neither parameters nor random, the mode object is inited from the key alone.
            cipherMode.init(key);
            if (!rawKey && !wrappedKey)
            {
                keyHolder.init(key);
            }
        }
        // keyBlob is rebuilt from the IV the mode object now holds, whichever branch set it.
        keyBlob = null;
        hdwrUtils = null;
        hdwrUtils = new JCEHdwrUtils();
        keyBlob = hdwrUtils.createKeyIdentifier(key, cipherMode.getIV());
        if (debug != null) {
            debug.exit(16384L, className, strings[45]);
        }
        return;
    }


    /**
     *@param opmode  Cipher operation mode. Values: Encrypt mode, Decrypt mode
     *@param key     Key to encrypt/decrypt on.
     *@param params 	the algorithm parameters
     *@param random	RNG being used
     *@exception InvalidKeyException The key is null, has the incorrect format,
     * the key length is wrong, the provided parameters are not accepted.
     * @exception InvalidAlgorithmParameterException algorithm parameters incorrect
     */
    @Override
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Stays null when params is null, so the delegated call treats it like a missing spec.
        IvParameterSpec ivParams = null;
        if (debug != null) {
            Object[] args = {new Integer(opmode), key, params, random};
            debug.entry(16384L, className, strings[37], args);
        }
        if (key == null) {
            InvalidKeyException ike = new InvalidKeyException(strings[35]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[35]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        if (key.getFormat().equalsIgnoreCase(strings[32])) {
            rawKey = true;
            wrappedKey=false;
        }
        else if(key.getFormat().equalsIgnoreCase(strings[36])) {
            rawKey = false;
            wrappedKey=true;
        } else {
            rawKey=false;
            wrappedKey=false;
        }
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB) && (modeId != MODE_CFB)) && (rawKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[38]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[38]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        if (((modeId != MODE_CBC) && (modeId != MODE_ECB)) && (wrappedKey)) {
            InvalidKeyException ike = new InvalidKeyException(strings[34]);
            if (debug != null) {
                debug.text(16384L, className, strings[37], strings[34]);
                debug.exception(16384L, className, strings[37], ike);
                debug.exit(16384L, className, strings[37]);
            }
            throw ike;
        }
        // The IV is taken out of the AlgorithmParameters. Parameters that cannot give an
        // IvParameterSpec are reported as InvalidAlgorithmParameterException.
        if (params != null) {
            try {
                ivParams = (IvParameterSpec)params.getParameterSpec(
                                   IvParameterSpec.class);
            }catch(InvalidParameterSpecException ipse){
                InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(strings[33]);
                if (debug != null) {
                    debug.text(16384L, className, strings[37], strings[33]);
                    debug.exception(16384L, className, strings[37], iape);
                    debug.exit(16384L, className, strings[37]);
                }
                throw iape;
            }
        }
        // Delegating to the spec overload repeats the key checks and does the real set-up,
        // including the rule that decryption needs parameters unless the mode is ECB.
        engineInit(opmode,key,ivParams,random);
        if (debug != null) {
            debug.exit(16384L, className, strings[37]);
        }
        return;
    }

    /* append input to plain text buffer, process remaining reserve size */
    @Override
    protected byte[] engineUpdate
    (byte[] input, int inputOffset, int inputLen) {
        byte[] result = null;
        int resultLen = 0;
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset),
                             new Integer(inputLen)};
            debug.entry(16384L, className, strings[75] ,args);
        }
        try {
            // The output is sized by engineGetOutputSize, which for padded encryption includes
            // padding room. The update may return fewer bytes than this.
            byte[] output =
                new byte[engineGetOutputSize(inputLen)];
            resultLen = engineUpdate(
                           input, inputOffset, inputLen,
                           output, 0);
            // Trims to the bytes really produced; e.g. 35 bytes in with 32 processed gives a
            // 32-byte array and 3 bytes stay buffered.
            if (resultLen < output.length) {
                result = new byte[resultLen];
                System.arraycopy(output, 0, result, 0, resultLen);
            } else {
                result = output;
            }
        }catch (ShortBufferException sbe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[75],sbe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[75], result);
        }
        return result;
    }

    /**       Continues a multiple-part encryption/decryption operation
    * @param input the byte array containing the data to be processed
    * @param inputOffset the offset in input where the input starts
    * @param inputLen the input's length
    * @param output the buffer for the result
    * @param outputOffset the offset in output where result is stored
    * @exception ShortBufferException if the output buffer is too small
    * to hold the result
    * @return the length of the result
    */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) throws ShortBufferException {
        int localOffset = 0;
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset),
                             new Integer(inputLen), output,
                             new Integer(outputOffset)};
            debug.entry(16384L, className, strings[75], args);
        }
        // Total available bytes, buffered first, then new input.
        int localLen = bufferedLength + inputLen;
        if (padding != null) {
            // keep the last block back for unpadding
            if (decrypting) {
                // A padded decrypt holds back one full block so that engineDoFinal still has the
                // last block to unpad. For example, 32 bytes in processes only 16.
                localLen -= BLOCK_SIZE;
            }
        }

        // Negative totals (fewer than 16 bytes during a padded decrypt) mean nothing is processed.
        if (localLen < 0) {
            localLen = 0;
        }
        //localOffset: 0 for buffer, 0 for input
        int localReserveLen = localLen % blockSize;
        // Only whole blocks are processed. For example, 5 buffered plus 30 input gives 35, which
        // splits into 32 processed and 3 kept.
        int localProcessLen = localLen - localReserveLen;

        // A null or too-small output buffer causes ShortBufferException before any state changes,
        // so the caller can retry with a larger buffer.
        if ((output != null) &&
            ((! (output.length - outputOffset < localProcessLen))))  {
            int processedLen = 0;
            if (localProcessLen > 0) {
                // Copy buffer followed by input to local process buffer
                byte[] local = new byte[localProcessLen];
                int bufferLen, remainingLen;
                // bufferLen is how many input bytes join the processed span, and remainingLen is
                // how many come from buffer. With 5 buffered and 32 to process, that is 27 from
                // input and 5 from buffer.
                bufferLen = localProcessLen - bufferedLength;
                // When buffer alone holds more than the span (31 bytes held in a padded decrypt,
                // 16 to process), only the first 16 buffered bytes are used and no input is
                // consumed.
                if (bufferLen < 0) {
                    bufferLen = 0;
                    remainingLen = localProcessLen;
                } else {
                    remainingLen = bufferedLength;
                }
                // Buffered bytes always go first, keeping byte order across updates.
                if (bufferedLength != 0) {
                    System.arraycopy(buffer, localOffset, local, 0, remainingLen);
                }
                if (bufferLen > 0) {
                    System.arraycopy(input, inputOffset, local, remainingLen,
                                     bufferLen);
                }
                // process local buffer
                if (decrypting) {
                    // Whole blocks go to the hardware object together with the keyBlob built at
                    // init, strings[10] (the same entry used as the algorithm name in
                    // engineGetParameters and engineGetKeySize) and modeId.
                    hdwrUtils.decrypt(local, 0, localProcessLen, output, outputOffset, keyBlob, strings[10],modeId);
                } else {
                    hdwrUtils.encrypt(local, 0, localProcessLen, output, outputOffset, keyBlob, strings[10],modeId);
                }

                // Update residual byte count.
                if (blockSize != BLOCK_SIZE) {
                    // Only need to count if not default
                   if (localProcessLen < residualLength) {
                       // Residual tracking: a span shorter than the residual just shrinks it.
                       // Otherwise the new residual is what remains of the block after the span,
                       // e.g. 20 bytes against residual 16 gives 16-(4%16)=12.
                       residualLength = residualLength - localProcessLen;
                   } else {
                       residualLength = BLOCK_SIZE - ((localProcessLen - residualLength) % BLOCK_SIZE);
                   }
                }
                // update process length to be returned
                processedLen = localProcessLen;

                // remove bytes from the input
                inputLen = inputLen - bufferLen;
                // Skip the input bytes that were just processed; the rest of the input is handled
                // below.
                inputOffset = inputOffset + bufferLen;
                outputOffset = outputOffset + processedLen;
                // Drop the buffered bytes used; in the 31-buffered example, 15 remain.
                bufferedLength = bufferedLength - remainingLen;

                // move residual buffer into lead position of the input buffer.
                if (bufferedLength > 0) {
                    // Move the unused buffered bytes to the front so that buffer always starts
                    // with the oldest pending byte.
                    System.arraycopy(buffer, localOffset + remainingLen, buffer, 0, bufferedLength);
                }
            }
            /* residual data always goes to internal buffer */
            if (inputLen > 0) {
                // Leftover input is always appended after the remaining buffered bytes, even when
                // no block was processed.
                System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
            }
            bufferedLength = bufferedLength + inputLen;

            if (debug != null) {
                debug.exit(16384L, className, strings[75], (processedLen < 0 ? 0 : processedLen));
            }
            // Only bytes actually written to output are reported; bytes moved into buffer are not
            // counted.
            return (processedLen < 0 ? 0 : processedLen); // always return something >= 0
        } else {
            // The message includes the number of bytes this update needed to write.
            ShortBufferException sbe =  new ShortBufferException(strings[76] + localProcessLen + strings[74]);
            if (debug != null) {
                debug.text(16384L, className, strings[75], strings[76] + localProcessLen + strings[74]);
                debug.exception(16384L, className, strings[75], sbe);
                debug.exit(16384L, className, strings[75]);
            }
            throw sbe;
        }
    }

    /**      Encrypts or decrypts data in a single-part operation, or finishes
    *         a multiple-part operation.
    */
    @Override
    protected byte[] engineDoFinal
    (byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
        byte[] result = null;
        int resultLen = 0;
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset),
                             new Integer(inputLen)};
            debug.entry(16384L, className,
                                   strings[0], args);
        }
        try {
            // The output is sized from engineGetOutputSize, so it covers padding on encrypt and
            // the padded upper bound on decrypt.
            byte[] output =
                new byte[engineGetOutputSize(inputLen)];
            resultLen = engineDoFinal(input,
                inputOffset, inputLen, output, 0);
            // Unpadding or an empty final can leave fewer bytes than allocated, so the result is
            // trimmed. For example, 32 decrypted bytes with 4 padding bytes gives 28.
            if (resultLen < output.length) {
                result = new byte[resultLen];
                // A zero-length result needs no copy and comes back as an empty array.
                if (resultLen != 0) {
                    System.arraycopy(output, 0, result, 0, resultLen);
                }
            } else {
                result = output;
            }
        } catch (ShortBufferException sbe) {
            if (debug != null) {
                debug.exception(16384L, className,
                                           strings[0], sbe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className,
                                   strings[0], result);
        }
        return result;
    }

    /** Finishes a multiple-part encryption/decryption operation.
    * @param input the input buffer
    * @param inputOffset the offset in input where the input starts
    * @param inputLen the input length
    * @param output the buffer where the result is stored
    * @param outputOffset the offset in output where the result is stored
    * @exception IllegalBlockSizeException if this cipher is a block cipher,
    * no padding has been requested (only in encryption mode), and the total
    * input length of the data processed by this cipher is not a multiple
    * of block; or if this encryption algorithm is unable to
    * process the input data provided.
    * @exception ShortBufferException if the given output buffer is too small
    * to hold the result
    * @exception BadPaddingException if this cipher is in decryption mode,
    * and (un)padding has been requested, but the decrypted data is
    * not bounded by the appropriate padding bytes
    * @return the length of the result
    */
    @Override
    protected int engineDoFinal
    (byte[] input, int inputOffset, int inputLen,
     byte[] output, int outputOffset)
    throws IllegalBlockSizeException,
    ShortBufferException,
    BadPaddingException {

        byte[] localAlloc = null; //for unpad case
        int localOffset = 0;
        // Total bytes to finish: everything still buffered plus this final input.
        int localLen = bufferedLength + inputLen;
        int padLen = 0;
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset),
                             new Integer(inputLen), output,
                             new Integer(outputOffset),
                             new Integer(localLen), new Integer(blockSize)};
            debug.entry(16384L, className,
                                   strings[0], args);
        }
        // With padding, padLength for the total decides how many bytes padWithLen will add when
        // encrypting.
        if (padding != null) {
            padLen = padding.padLength(localLen);
        } else {
            // Without padding, residualLength is recomputed from the total. Any multiple of 16
            // gives 16; 20 gives 16-4=12; 5 gives 16-(-11)=27, because Java's remainder keeps the
            // sign.
            residualLength = BLOCK_SIZE - ((localLen - residualLength) % BLOCK_SIZE);
            if (debug != null) {
                debug.text(16384L, className,
                                  strings[0], strings[3] + residualLength);
            }
        }
        if (debug != null) {
            debug.text(16384L, className,
                              strings[0], strings[6] +
                                  residualLength + " " + padLen + " " +
                                  decrypting);
        }
        // Unpadded encryption with a partial last block is refused, except in CFB, which does not
        // need whole blocks. Decryption is left to cryptBlocks' block check.
        if ((residualLength > 0) && (residualLength != BLOCK_SIZE) &&
            (padding == null) && (!decrypting) && (modeId != MODE_CFB)) {
            IllegalBlockSizeException ibse = new IllegalBlockSizeException(strings[4]);
            if (debug != null) {
                debug.text(16384L, className,
                                  strings[0], strings[4]);
                debug.exception(16384L, className,
                                           strings[0], ibse);
                debug.exit(16384L, className,
                                      strings[0]);
            }
            throw ibse;
        }

        // Encryption output grows by the padding; decryption sizes stay at the total until
        // unpadding.
        if (! decrypting) {
            if (padding != null) {
                // make room for the padding
                localLen = localLen + padLen;
            }
        }
        // A null output becomes an empty array, so a non-empty result gives ShortBufferException
        // rather than NullPointerException.
        if (output == null) {
            output = new byte[0];
        }

        // The early size check is skipped for padded decrypts, whose final length is known only
        // after unpadding; that case is checked again before copying out.
        if ((output.length - outputOffset < localLen) &&
            ((! decrypting) || (padding == null))) {
            /* do not accept small output buffer */
            ShortBufferException sbe = new ShortBufferException(strings[7] +
                                                      (output.length - outputOffset) +
                                                      strings[2] + localLen +
                                                      strings[5]);
            if (debug != null) {
                debug.text(16384L, className,
                                  strings[0], strings[7] +
                                      (output.length - outputOffset) +
                                      strings[2] + localLen +
                                      strings[5]);
                debug.exception(16384L, className,
                                           strings[0], sbe);
                debug.exit(16384L, className, strings[0]);
            }
            throw sbe;
        }

        // Make a request for our cipher, deal with result
        int processedLen = 0;
        byte[] local = null;
        byte[] localAllocPad = null;
        // Padded encryption builds one array: buffered bytes, then input, then padLen padding
        // bytes written by padWithLen at offset localLen-padLen.
        if ((padding != null) && (!decrypting)) { //encrypt
            localAllocPad = new byte[localLen];
            if (bufferedLength != 0) {
                System.arraycopy(buffer, localOffset, localAllocPad, 0, bufferedLength);
            }
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, localAllocPad, bufferedLength, inputLen);
            }
            padding.padWithLen(localAllocPad, localLen - padLen, padLen);
            // The padded array is a multiple of the block size, so cryptBlocks' length check
            // passes.
            processedLen = cryptBlocks(localAllocPad, 0, output, outputOffset, localLen);
        } else { // !encrypt || padding == null;
            // Unpadding is done after decryption
            int savedOutputOffset = outputOffset;
            // A padded decrypt goes to a temporary array, so padding bytes never reach the
            // caller's buffer.
            if (padding != null) {
                localAlloc = new byte[localLen];
                local = localAlloc;
                outputOffset = 0;
            } else {
                // Without padding, results are written directly to the caller's output at
                // outputOffset.
                local = output;
            }
            // With nothing buffered and input starting at offset 0, the input array is processed
            // in place. Here inputLen equals localLen, and a null input yields 0 in cryptBlocks.
            if ((bufferedLength == 0) && (inputOffset == 0)) {
                // Nothing is buffered, so the input is processed directly
                processedLen = cryptBlocks(input, inputOffset, local, outputOffset, inputLen);
            } else {
                // Otherwise buffered bytes and input are joined into one array so that cryptBlocks
                // sees a single continuous span.
                byte[] joined = new byte[localLen];
                System.arraycopy(buffer, localOffset, joined, 0, bufferedLength);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, joined, bufferedLength, inputLen);
                }
                processedLen = cryptBlocks(joined, 0, local, outputOffset, localLen);
            }
            if ((decrypting) && (padding != null)) {
                // unpad returns the length of data without padding; a negative value means the
                // padding bytes were not valid.
                processedLen = padding.unpad(localAlloc, 0, processedLen);
                if (processedLen < 0) {
                    BadPaddingException bpe = new BadPaddingException(strings[1]);
                    if (debug != null) {
                        debug.text(16384L, className,
                                          strings[0], strings[1]);
                        debug.exception(16384L, className, strings[0], bpe);
                        debug.exit(16384L, className,
                                              strings[0]);
                    }
                    throw bpe;
                }
                // Return to the caller's offset before copying the unpadded data out.
                outputOffset = savedOutputOffset; //reset outputOffset
                // The room check now uses the real unpadded length. The error message still
                // reports localLen, the padded length.
                if (! (output.length - outputOffset < processedLen)) {
                    // move the data to the user buffer
                    for (int i = 0; i<processedLen; i++) {
                         output[outputOffset + i] = localAlloc[i];
                    }
                } else {
                    ShortBufferException sbe = new ShortBufferException(strings[7] +
                                                              (output.length - outputOffset) +
                                                              strings[2] + localLen +
                                                              strings[5]);
                    if (debug != null) {
                        debug.text(16384L, className,
                                          strings[0], strings[7] +
                                              (output.length - outputOffset) +
                                              strings[2] + localLen +
                                              strings[5]);
                        debug.exception(16384L, className,
                                                   strings[0], sbe);
                        debug.exit(16384L, className, strings[0]);
                    }
                    throw sbe;
                }
            }
        }
        // On success the cipher returns to its just-initialised state: buffer empty, residual at
        // one block, and feedback modes reset through FeedbackCipher.reset.
        bufferedLength = 0;
        residualLength = BLOCK_SIZE;
        if (modeId != MODE_ECB) {
            ((FeedbackCipher)cipherMode).reset();
        }
        if (debug != null) {
            debug.exit(16384L,
                                  className, strings[0], processedLen);
        }

        // isInitial is set back to true after each completed final. The null check covers a
        // doFinal with no data before any init.
        if (hdwrUtils != null) {
            hdwrUtils.isInitial = true;
        }

        return processedLen;
    }

    /**
     * Sends one continuous span to the hardware object in a single encrypt or decrypt call, using
     * the keyBlob and modeId from init, and returns the length it was given.
     */
    private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset,
                            int length)
            throws IllegalBlockSizeException {
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset),
                             output, new Integer(outputOffset),
                             new Integer(length)};
            debug.entry(8192L, className, strings[9], args);
        }
        // Nothing to process gives 0 without touching hdwrUtils, so an empty final works even
        // before hdwrUtils exists.
        if ((input == null) || (length == 0)) {
            if (debug != null) {
                debug.exit(8192L, className, strings[9], 0);
            }
            return 0;
        }
        // Every mode except CFB needs whole blocks. The two messages differ by whether padding is
        // set, and both include the block size.
        if (((modeId != MODE_CFB) && (length % blockSize != 0))) {
            if (padding != null) {
                IllegalBlockSizeException ibse = new IllegalBlockSizeException(strings[12] +
                                                          blockSize + strings[8] );
                if (debug != null) {
                    debug.text(16384L, className, strings[9],
                               strings[12] + blockSize + strings[8]);
                    debug.exception(16384L, className, strings[9],
                                    ibse);
                    debug.exit(16384L, className, strings[9]);
                }
                throw ibse;
            }
            IllegalBlockSizeException ibse = new IllegalBlockSizeException(strings[11] +
                                                      blockSize + strings[8] );
            if (debug != null) {
                debug.text(16384L, className, strings[9],
                           strings[11] + blockSize + strings[8]);
                debug.exception(16384L, className, strings[9], ibse);
                debug.exit(16384L, className, strings[9]);
            }
            throw ibse;
        }
        // The direction comes from decrypting, which engineInit set.
        if (decrypting)
        {
            hdwrUtils.decrypt(input, inputOffset, length, output, outputOffset, keyBlob, strings[10],modeId);
        } else {
            hdwrUtils.encrypt(input, inputOffset, length, output, outputOffset, keyBlob, strings[10],modeId);
        }
        if (debug != null) {
            debug.exit(8192L, className, strings[9],
                       length);
        }
        return length;
    }


    /* See JCE spec */
    @Override
    protected AlgorithmParameters engineGetParameters() {

        AlgorithmParameters params = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[67]);
        }

        // ECB returns null, since it has no IV to describe.
        if (modeId == MODE_ECB) {
            if (debug != null) {
                debug.exit(16384L, className, strings[67], params);
            }
            return null;
        }

        byte[] ivBytes = engineGetIV();
        // A feedback mode with no IV set also gives null instead of empty parameters.
        if (ivBytes == null) {
            return null;
        }
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        String providerName = null;
        // Uses the provider named by strings[69] when it is registered, otherwise the one in
        // strings[71].
        if (Security.getProvider( strings[69]) == null) {
            providerName = strings[71];
        } else {
            providerName = strings[69];
        }

        try {
            // strings[10] is the same algorithm name passed to the hardware calls.
            params = AlgorithmParameters.getInstance(strings[10],
                providerName);
        } catch(NoSuchAlgorithmException e) {
            // This method's signature declares no checked exceptions, so a missing algorithm or
            // provider is wrapped in a RuntimeException with the provider name.
            RuntimeException rte =  new RuntimeException(providerName + strings[68]);
            if (debug != null) {
                debug.text(16384L, className, strings[67], providerName + strings[68]);
                debug.exception(16384L, className, strings[67], e);
                debug.exception(16384L, className, strings[67], rte);
                debug.exit(16384L, className, strings[67]);
            }
            throw rte;
        } catch(NoSuchProviderException e) {
            RuntimeException rte =  new RuntimeException(providerName + strings[68]);
            if (debug != null) {
                debug.text(16384L, className, strings[67], providerName + strings[68]);
                debug.exception(16384L, className, strings[67], e);
                debug.exception(16384L, className, strings[67], rte);
                debug.exit(16384L, className, strings[67]);
            }
            throw rte;
        }

        try {
            // The parameters carry only the current IV, wrapped in an IvParameterSpec.
            params.init(ivSpec);
        } catch(InvalidParameterSpecException e) {
            RuntimeException rte =  new RuntimeException(strings[70]);
            if (debug != null) {
                debug.text(16384L, className, strings[67], strings[70]);
                debug.exception(16384L, className, strings[67], e);
                debug.exception(16384L, className, strings[67], rte);
                debug.exit(16384L, className, strings[67]);
            }
            throw rte;
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[67], params);
        }

        return params;
    }


    /**
     * Ignores the key argument and returns the largest key length the installed JCE policy allows
     * for strings[10], through Cipher.getMaxAllowedKeyLength; if that lookup fails the result is
     * 128.
     */
    @Override
    protected int engineGetKeySize(Key key) {
        if (debug != null) {
            debug.entry(16384L, className, strings[25], key);
        }
        int keySize = 128;
        try {
            keySize = Cipher.getMaxAllowedKeyLength(strings[10]);
        } catch(NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.exception(16384L, className, strings[25],nsae);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[25], keySize);
        }
        return keySize;

  }


    /**
     * Wraps a secret key by encrypting its encoded form.
     * Public and private keys are rejected.
     *
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[63], key);
        }

        // A null key is rejected before any type or format checks.
        if (null == key) {
            InvalidKeyException ike = new InvalidKeyException(strings[65]);
            if (debug != null) {
                debug.exception(16384L, className, strings[63], ike);
            }
            throw ike;
        }
        // Only secret keys can be wrapped; public and private keys are refused with separate
        // messages.
        if (key instanceof PublicKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[61]);
            if (debug != null) {
                debug.exception(16384L, className, strings[63], ike);
            }
            throw ike;
        }
        if (key instanceof PrivateKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[64]);
            if (debug != null) {
                debug.exception(16384L, className, strings[63], ike);
            }
            throw ike;
        }

        try {
            String keyFormat = key.getFormat();

            // The key format must match strings[66], ignoring case; the error message includes the
            // rejected format.
            if (!strings[66].equalsIgnoreCase(keyFormat)) {
                String t = strings[62] + keyFormat + "";
                InvalidKeyException ike = new InvalidKeyException(t);
                if (debug != null) {
                    debug.text(16384L, className, strings[63], t);
                    debug.exception(16384L, className, strings[63], ike);
                    debug.exit(16384L, className, strings[63]);
                }
                throw ike;
            }

            // The encoded bytes become the plaintext; a key without encoding or with an empty
            // encoding is refused.
            byte[] keyBytes = key.getEncoded();
            if (keyBytes ==  null || keyBytes.length == 0) {
                InvalidKeyException ike = new InvalidKeyException(strings[60]);
                if (debug != null) {
                    debug.text(16384L, className, strings[63], strings[60]);
                    debug.exception(16384L, className, strings[63], ike);
                    debug.exit(16384L, className, strings[63]);
                }
                throw ike;

            }

            // Wrapping is a single doFinal in the current mode and padding, so init must come
            // first. A BadPaddingException is traced and gives null; a ShortBufferException inside
            // doFinal also gives null.
            result = this.engineDoFinal(keyBytes, 0, keyBytes.length);

        } catch(BadPaddingException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[63], e);
            }
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[63], result);
        }

        return result;
    }


    /**
     * Unwraps a secret key by decrypting it.
     *
     * @param wrappedKey
     * @param algorithm
     * @param wrappedKeyType  Type of the wrapped  key.
     * @return the unwrapped key
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
                               int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {

        if (debug != null) {
            Object[] args = {wrappedKey, algorithm, new Integer(wrappedKeyType) };
            debug.entry(16384L, className, strings[28], args);
        }

        Key result = null;

        // Validate the algorithm argument.
        if (null == algorithm ||
              "".equals(algorithm)) {
           // A null or empty algorithm name fails first, because ConstructKeys needs it to build
           // the result.
           NoSuchAlgorithmException nsae= new NoSuchAlgorithmException(strings[26]);
           if (debug != null) {
              debug.exception(16384L, className, strings[28], nsae);
           }
           throw nsae;
        }

        // Validate non-null or non-zero length wrappedKey.
        if (null == wrappedKey ||
              0 == wrappedKey.length) {
           // Empty wrapped input is refused before any decryption is tried.
           InvalidKeyException ike = new InvalidKeyException(
                                                                   strings[29]);
           if (debug != null) {
              debug.exception(16384L, className, strings[28], ike);
           }
           throw ike;
        }

        // Public or Private keys are illegal.
        if (wrappedKeyType == Cipher.PUBLIC_KEY) {
            // Only SECRET_KEY is accepted; public, private and unknown key types each get their
            // own message.
            InvalidKeyException ike = new InvalidKeyException(
                                                                    strings[31]);
            if (debug != null) {
                debug.exception(16384L, className, strings[28], ike);
            }
            throw ike;
        } else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
            InvalidKeyException ike = new InvalidKeyException(
                                                                    strings[27]);
            if (debug != null) {
                debug.exception(16384L, className, strings[28], ike);
            }
            throw ike;
        } else if (wrappedKeyType != Cipher.SECRET_KEY) {
            // Unknown key type.
            InvalidKeyException ike = new InvalidKeyException(
                                               strings[30]);
            if (debug != null) {
                debug.exception(16384L, className, strings[28], ike);
            }
            throw ike;
        }

        byte[] originalKey = null;
        try  {
            // Decrypts the whole wrapped key through engineDoFinal, so the cipher must have been
            // initialised for UNWRAP_MODE or DECRYPT_MODE, which sets decrypting.
            originalKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            // Padding and block-size failures become InvalidKeyException, the type this method
            // declares for bad wrapped data.
            InvalidKeyException ike = new InvalidKeyException(bpe);
            if (debug != null) {
                debug.exception(16384L, className, strings[28], bpe);
                debug.exception(16384L, className, strings[28], ike);
                debug.exit(16384L, className, strings[28]);
            }
            throw ike;
        } catch (IllegalBlockSizeException ibse) {
            InvalidKeyException ike = new InvalidKeyException(ibse);
            if (debug != null) {
                debug.exception(16384L, className, strings[28], ibse);
                debug.exception(16384L, className, strings[28], ike);
                debug.exit(16384L, className, strings[28]);
            }
            throw ike;
        }

        // The recovered bytes and the caller's algorithm name become a secret key through
        // ConstructKeys.buildSecretKey.
        result = ConstructKeys.buildSecretKey(originalKey, algorithm);
        if (debug != null) {
            debug.exit(16384L, className, strings[28], result);
        }

        return result;
    }

    // Prepares an encoded string: a single character gets a fixed mask
    private static char[] toChars(String encoded) {
        // The mask is applied in place on the new array from toCharArray; strings longer than one
        // character pass through unchanged to decode.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x65;
        }
        return chars;
    }

    // Masks each character with a key that repeats every five characters
    private static String decode(char[] chars) {
        // Returns early because the do-while would otherwise read chars[0] of an empty array.
        if (chars.length == 0) return "";
        int index = 0;
        do {
            int key;
            // The key repeats with period five, so indexes 0, 5 and 10 all use 123, and indexes 4,
            // 9 and 14 fall to the default of 101.
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // intern returns the pooled instance, so repeated entries share one String object.
        return new String(chars).intern();
    }

}

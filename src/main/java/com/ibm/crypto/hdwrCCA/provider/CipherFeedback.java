/*
 * Turns the block cipher given to setCipher into a byte stream cipher. Each step encrypts a
 * block-sized shift register with that inner cipher, XORs up to streamUnitBytes of the output with
 * the data, and then shifts those same output bytes into the register. Encrypt and decrypt produce
 * the same keystream, so decrypt undoes encrypt under the same key and starting register.
 * setCipher must run first, because it sizes the register and the output buffer. Either init then
 * sets the key and the starting IV, and reset rewinds the register to that IV.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedback extends SymmetricCipher
implements FeedbackCipher
{
    /**
     * Set once in the static initializer and handed back unchanged by getFeedback.
     */
    private static final String feedbackName;
    /**
     * Starting register value: set by either init and copied back into shiftRegister by reset, and
     * null until an init has run.
     */
    private byte[]         iv = null;
    /**
     * Scratch output of one inner-cipher call; only its first streamUnitBytes bytes, or fewer for
     * a tail, are used as keystream.
     */
    private byte[]         encryptedBlock;
    private SymmetricCipher cipher;
    /**
     * Block-sized input to every inner-cipher call; its contents carry the stream position from
     * one encrypt or decrypt call to the next.
     */
    private byte[]         shiftRegister = null;
    /**
     * Stays -1 until setCipher succeeds.
     */
    private int            blockSize = -1;
    /**
     * Keystream bytes consumed per inner-cipher call; setCipher caps it at blockSize.
     */
    private int            streamUnitBytes = 8;

    public CipherFeedback() {
        super();
        if (debug != null) {
        	debug.entry(16384L, className, strings[8]);
        	debug.exit(16384L, className, strings[8]);
        }
    }

    /**
     * The unit is given here in bytes, while getStreamUnitSize reports it in bits.
     */
    public CipherFeedback(int streamUnitBytes) {
        super();
        if (debug != null) {
        	debug.entry(16384L, className, strings[8], new Integer(streamUnitBytes));
        }
        this.streamUnitBytes = streamUnitBytes;
        if (debug != null) {
        	debug.exit(16384L, className, strings[8]);
        }
    }

    @Override
    public String getFeedback() {
        if (debug != null) {
        	debug.entry(16384L, className, strings[6]);
        	debug.exit(16384L, className, strings[6], feedbackName);
        }
        return (feedbackName);
    }

    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        
        if (debug != null) {
            debug.entry(16384L, className, strings[3], cipher);
        }
        
        // blockSize is assigned inside the test, so it is overwritten even when the cipher reports
        // a size of zero or less and the exception follows.
        if ((cipher != null) && ((this.blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;
            encryptedBlock = new byte[blockSize];
            shiftRegister = new byte[blockSize];
            // Keeps blockSize - streamUnitBytes from going negative in encrypt and decrypt, where
            // it is an arraycopy length; for example, a unit of 16 with an 8-byte block becomes 8.
            if (streamUnitBytes > blockSize)  {
                streamUnitBytes = blockSize;
            }
            
            if (debug != null) {
            	debug.exit(16384L, className, strings[3]);
            }
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[2]);
            }
            throw new NoSuchAlgorithmException(strings[2]);
        }
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
        	debug.entry(16384L, className, strings[9]);
        	debug.exit(16384L, className, strings[9], iv);
        }
        return (iv);
    }

    @Override
    public int getBlockSize() {
        if (debug != null) {
        	debug.entry(16384L, className, strings[12]);
        	debug.exit(16384L, className, strings[9], blockSize);
        }
        return (blockSize);
    }
    
    public int getStreamUnitSize() {
        if (debug != null) {
        	debug.entry(16384L, className, strings[9]);
        	debug.exit(16384L, className, strings[9], new Integer(streamUnitBytes * 8));
        }
        // Converts the byte count to bits: the default of 8 bytes gives 64.
        return (streamUnitBytes * 8);
    }
    
  @Override
  void init(Key key) throws InvalidKeyException {
        SecureRandom random = null;
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[4], key);
        }

        // Needs setCipher first, because cipher, blockSize and shiftRegister are all set there.
        cipher.init(key);
        
        try {
            // Falls back to the default SecureRandom if the named algorithm is unavailable; in
            // either case the IV is fresh random bytes.
            random = SecureRandom.getInstance(strings[5]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
            	debug.exception(16384L, className, strings[4], e);
            }
            random = new SecureRandom();
        }

        iv = new byte[blockSize];
        random.nextBytes(iv);

        // The register starts as an exact copy of the IV, so the first keystream block is the
        // inner encryption of the IV.
        System.arraycopy(iv,0, shiftRegister, 0, blockSize);

        if (debug != null) {
        	debug.exit(16384L, className, strings[4]);
        }
    }
    
  @Override
  void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, 
    InvalidAlgorithmParameterException {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[4], key, params);
        }

        // The key reaches the inner cipher before the spec is checked, so a rejected spec still
        // leaves the new key in place.
        cipher.init(key);

        // Only an IvParameterSpec is accepted; a null spec or any other kind raises the exception
        // below.
        if ((params != null) && (params instanceof IvParameterSpec)) { 
            iv = ((IvParameterSpec)params).getIV();
            
            // The IV must be exactly one block long, for example 16 bytes for a 16-byte block; any
            // other length is rejected.
            if ((iv != null) && (iv.length == blockSize)) {
                System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);

                if (debug != null) {
                	debug.exit(16384L, className, strings[4]);
                }
            } else {
                if (debug != null) {
                	debug.text(16384L, className, strings[4], strings[11]);
                }
                throw new InvalidAlgorithmParameterException(strings[11]);  
            }
        } else {
            if (debug != null) {
            	debug.text(16384L, className, strings[4], strings[10]);
            }
            throw new InvalidAlgorithmParameterException(strings[10]);            
        }
    }

    @Override
    public void reset() {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[0]);
        }
    
        // Rewinds the stream, so the next encrypt or decrypt repeats the keystream from the start;
        // this needs iv to have been set by an init.
        System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
        
        if (debug != null) {
        	debug.exit(16384L, className, strings[0]);
        }
    }

  @Override
  void encrypt(byte[] source, int sourceOffset, int sourceLength, byte[] dest, int destOffset) throws IllegalBlockSizeException {
        
        int      key;
        int      i, offset, endOffset;
        int      feedbackByteCount, partialByteCount, shiftRegisterBytes;
        
        offset = sourceOffset;
        endOffset = sourceOffset + sourceLength;

        // Splits the input into whole units and a tail: 20 bytes with 8-byte units gives 2 whole
        // units and 4 tail bytes.
        feedbackByteCount = sourceLength / streamUnitBytes;   // Integer division,
                                                              // truncating result
    
        partialByteCount = sourceLength % streamUnitBytes;
        
        // Number of register bytes kept on each shift: 8 for a 16-byte block with 8-byte units, or
        // 7 for an 8-byte block with 1-byte units.
        key = blockSize - streamUnitBytes;

        shiftRegisterBytes = key;
	
        if (debug != null) {
            Object[] params = new Object[5];
            
            params[0] = source;
            params[1] = new Integer(sourceOffset);
            params[2] = new Integer(sourceLength);
            params[3] = dest;
            params[4] = new Integer(destOffset);
            debug.entry(16384L, className, strings[1], params);
        }

        // Zero means the unit equals the block, so every step replaces the whole register with the
        // latest output block.
        if ( shiftRegisterBytes == 0 ) {
            while ( feedbackByteCount > 0 ) {
                // Each unit costs one inner encryption of the whole register.
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < streamUnitBytes; i++ ) {
                    dest[i+destOffset] = (byte) (encryptedBlock[i] ^ source[i+offset]);
                }
                // Here streamUnitBytes equals blockSize, so this overwrites the entire register.
                System.arraycopy(encryptedBlock, 0, shiftRegister, 0, streamUnitBytes);
                offset += streamUnitBytes;
                destOffset += streamUnitBytes;
                --feedbackByteCount;
            } // while fbbcount

            // Only partialByteCount bytes are XORed, but the register still advances by a full
            // unit. A later call therefore starts on a fresh keystream block, and the rest of this
            // block's output is not reused.
            if ( partialByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < partialByteCount; i++ ) {
                    dest[i+destOffset] = (byte) (encryptedBlock[i] ^ source[i+offset]);
                }
                System.arraycopy(encryptedBlock, 0, shiftRegister, 0, streamUnitBytes);
            }
          
        } else { 

            while ( feedbackByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < streamUnitBytes; i++ ) {
                    dest[i+destOffset] = (byte) (encryptedBlock[i] ^ source[i+offset]);
                }
                // Shifts left by one unit and then appends the new output bytes at position key.
                // With a 16-byte block and 8-byte units, bytes 8..15 move to 0..7 and output bytes
                // 0..7 land at 8..15. The shift must come first, or the appended bytes would be
                // moved with the rest.
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, key);
                System.arraycopy(encryptedBlock, 0, shiftRegister, key, streamUnitBytes);
                offset += streamUnitBytes;
                destOffset += streamUnitBytes;
                --feedbackByteCount;
            } // while fbbcount

            if ( partialByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < partialByteCount; i++ ) {
                    dest[i+destOffset] = (byte) (encryptedBlock[i] ^ source[i+offset]);
                }
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, key);
                System.arraycopy(encryptedBlock, 0, shiftRegister, key, streamUnitBytes);
            }
        }
    
        if (debug != null) {
        	debug.exit(16384L, className, strings[1]);
        }
        
    }

  /**
   * Mirrors encrypt step for step. The inner cipher runs forward here too, because XORing the data
   * with the same keystream a second time restores the plaintext.
   */
  @Override
  void decrypt(byte[] source, int sourceOffset, int sourceLength, byte[] dest, int destOffset) throws IllegalBlockSizeException {
        
        int key;
        int      i, offset, endOffset;
        int      feedbackByteCount, partialByteCount, shiftRegisterBytes;
        
        offset = sourceOffset;
        endOffset = sourceOffset + sourceLength;

        feedbackByteCount = sourceLength / streamUnitBytes;
        partialByteCount = sourceLength % streamUnitBytes;
        key = blockSize - streamUnitBytes;
        shiftRegisterBytes = key;

        if (debug != null) {
            Object[] params = new Object[5];
            params[0] = source;
            params[1] = new Integer(sourceOffset);
            params[2] = new Integer(sourceLength);
            params[3] = dest;
            params[4] = new Integer(destOffset);
            debug.entry(16384L, className, strings[7], params);
        }
    
        if ( shiftRegisterBytes == 0 ) {

            while ( feedbackByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < streamUnitBytes; i++ ) {
                    dest[i+destOffset] = (byte) (source[i+offset] ^ encryptedBlock[i]);
                }
                System.arraycopy(encryptedBlock, 0, shiftRegister, 0, streamUnitBytes);
                destOffset += streamUnitBytes;
                offset += streamUnitBytes;
                --feedbackByteCount;
            } // while fbbcount

            if ( partialByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < partialByteCount; i++ ) {
                    dest[i+destOffset] = (byte) (source[i+offset] ^ encryptedBlock[i]);
                }
               System.arraycopy(encryptedBlock, 0, shiftRegister, 0, streamUnitBytes);
            }
          
        } else { // Remember these things are offsets and bytes shifted into shift register

            while ( feedbackByteCount > 0 ) {
                // The register takes the same output bytes as in encrypt, so both sides stay in
                // step as long as they start from the same IV.
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < streamUnitBytes; i++ ) {
                    dest[i+destOffset] = (byte) (source[i+offset] ^ encryptedBlock[i]);
                }
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, key);
                System.arraycopy(encryptedBlock, 0, shiftRegister, key, streamUnitBytes);
                destOffset += streamUnitBytes;
                offset += streamUnitBytes;
                --feedbackByteCount;
            } // while fbbcount

            if ( partialByteCount > 0 ) {
                cipher.encrypt( shiftRegister, 0, blockSize, encryptedBlock, 0);
                for ( i = 0; i < partialByteCount; i++ ) {
                    dest[i+destOffset] = (byte) (source[i+offset] ^ encryptedBlock[i]);
                }
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, key);
                System.arraycopy(encryptedBlock, 0, shiftRegister, key, streamUnitBytes);
            }
        }
    
        if (debug != null) {
        	debug.exit(16384L, className, strings[7]);
        }

    }

    /**
     * Null when tracing is off; every trace call in the class checks it first.
     */
    private static Debug debug;
    private static String className;

    /**
     * Message and trace-name table, indexed by position throughout the class; reordering its
     * entries changes which text each trace call and exception uses.
     */
    private static final String[] strings;

    // first step of decoding the masked string constants
    private static char[] unmaskChars(String sArg)
    {
        char[] c = sArg.toCharArray();
        if (c.length == 1) {
            while (c.length == 0) {
            }
            c[0] ^= 0x73;
        }
        return c;
    }

    // second step of decoding the masked string constants
    private static String unmaskString(char[] c)
    {
        if (c.length == 0) return "";
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 115;
                    break;
            }
            c[index] = (char) (c[index] ^ mask);
            index++;
        } while (index < c.length);
        return (new String(c)).intern();
    }

    /**
     * Runs once at class load, before any constructor, so every debug null check sees the final
     * value and className is already set.
     */
    static
    {
        feedbackName = unmaskString(unmaskChars(""));
        strings = new String[] {
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars(""))
        };
        debug = Debug.getInstance(unmaskString(unmaskChars("")));
        className = unmaskString(unmaskChars(""));
    }
}

/*
 * Runs an inner SymmetricCipher over a buffer one block at a time, carrying no state between
 * blocks, so each output block depends only on the key and its own input block. setCipher must be
 * called first to attach the inner cipher and record its block size. init forwards the key,
 * together with the parameters when they are RC2 or RC5 specs, and encrypt and decrypt walk the
 * input in blockSize steps. No IV is kept, so getIV always reports null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherWrapper extends SymmetricCipher
{
    /**
     * Stays null, with blockSize at -1, until setCipher succeeds.
     */
    private SymmetricCipher cipher = null;
    private int blockSize = -1;

  void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[5], cipher);
        }
        
        // blockSize is assigned inside the test, so a non-positive size is still stored before the
        // exception is thrown.
        if ((cipher != null) && ((this.blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;

            if (debug != null) {
            	debug.exit(16384L, className, strings[5]);
            }
        } else {
            if (debug != null) {
            	debug.text(16384L, className, strings[5], strings[6]);
            }
            throw new NoSuchAlgorithmException(strings[6]);
        }
    }

  @Override
  int getBlockSize() {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[3]);
        }
        
        // Reports -1 before setCipher; afterwards it asks the inner cipher on each call rather
        // than reading the cached field.
        if (cipher == null) {
            if (debug != null) {
            	debug.exit(16384L, className, strings[3], -1);
            }
            return (-1);
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[3], cipher.getBlockSize());
        }    
        return (cipher.getBlockSize());
    }

  @Override
  void init(Key key) throws InvalidKeyException {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[0], key);
        }

        // Needs setCipher first, since cipher is null until then.
        cipher.init(key);

        if (debug != null) {
            debug.exit(16384L, className, strings[0]);
        }
    }
    
  @Override
  void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[0], key, params);
        }

        // RC5 and RC2 specs reach the inner cipher unchanged, together with the key.
        if ((params != null) &&
            (params instanceof RC5ParameterSpec))
            cipher.init(key, params);
        else if ((params != null) &&
                 (params instanceof RC2ParameterSpec))
            cipher.init(key, params);       
        else if ((params != null) &&
                 (params instanceof IvParameterSpec)) // the IV is accepted but not passed on
            cipher.init(key);
        else {
            // A null or unsupported spec ends here before the inner cipher is touched, so its key
            // is left as it was. InvalidParameterException is unchecked, unlike the declared
            // exceptions.
            if (debug != null) {
                debug.text(16384L, className, strings[0], strings[4]);
            }
            throw new InvalidParameterException(strings[4]);
        }

        if (debug != null) {
        	debug.exit(16384L, className, strings[0]);
        }
    }

  @Override
  void encrypt(byte[] source, int sourceOffset, int sourceLength, byte[] dest, int destOffset) throws IllegalBlockSizeException {
        
        int      off, endOff;
        
        off = sourceOffset;
        endOff = sourceOffset + sourceLength;

        if (debug != null) {
            Object[] params = new Object[5];
            params[0] = source;
            params[1] = new Integer(sourceOffset);
            params[2] = new Integer(sourceLength);
            params[3] = dest;
            params[4] = new Integer(destOffset);
            debug.entry(16384L, className, strings[1], params);
        }

        // Each pass hands exactly blockSize bytes to the inner cipher, so sourceLength is expected
        // to be a multiple of blockSize. For example, 32 bytes with 16-byte blocks makes two
        // calls, at offsets 0 and 16, with destOffset advancing in step; a length of zero makes no
        // calls.
        while (off < endOff) {
            cipher.encrypt(source, off, blockSize, dest, destOffset);
            off += blockSize;
            destOffset += blockSize;
        }
      
        if (debug != null) {
        	debug.exit(16384L, className, strings[1]);
        }
    }

  @Override
  void decrypt(byte[] source, int sourceOffset, int sourceLength, byte[] dest, int destOffset) throws IllegalBlockSizeException {
        
        int      off, endOff;
        
        off = sourceOffset;
        endOff = sourceOffset + sourceLength;

        if (debug != null) {
            Object[] params = new Object[5];
            params[0] = source;
            params[1] = new Integer(sourceOffset);
            params[2] = new Integer(sourceLength);
            params[3] = dest;
            params[4] = new Integer(destOffset);
            debug.entry(16384L, className, strings[7], params);
        }

        // Steps through the input exactly as encrypt does, one independent block per inner call.
        while (off < endOff) {
            cipher.decrypt(source, off, blockSize, dest, destOffset);
            off += blockSize;
            destOffset += blockSize;
        }
      
        if (debug != null) {
        	debug.exit(16384L, className, strings[7]);
        }
    }

  @Override
  byte[] getIV() {
        
        if (debug != null) {
        	debug.entry(16384L, className, strings[2]);
        	debug.exit(16384L, className, strings[2], null);
        }

        // No IV is held in this class, so there is nothing to return.
        return null;
    }

    /**
     * Null when tracing is off; every trace call checks it first.
     */
    private static Debug debug;
    private static String className;

    /**
     * Indexed by position in the trace and exception calls above, so the order of entries matters.
     */
    private static final String[] strings;

    // first step of decoding the masked string constants
    private static char[] unmaskChars(String sArg)
    {
        char[] c = sArg.toCharArray();
        if (c.length == 1) {
            while (c.length == 0) {
            }
            c[0] ^= 1;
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
                    mask = 74;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 1;
                    break;
            }
            c[index] = (char) (c[index] ^ mask);
            index++;
        } while (index < c.length);
        return (new String(c)).intern();
    }

    /**
     * Runs once at class load, so strings, debug and className are set before any method can use
     * them.
     */
    static
    {
        strings = new String[] {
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

/*
 * Performs RSA encryption and decryption by passing buffered input and a key token to a hardware
 * key manager, exposed as a JCE CipherSpi. engineInit picks the direction from the mode and takes
 * the token from either a public key (encrypt) or a hardware private key (decrypt). The update
 * calls only add bytes to a per-instance stream, and engineDoFinal sends the whole stream to
 * rsaTransform in one native call. Return and reason codes and a fixed-size output buffer are held
 * in fields and reused across calls. Trace and message text comes from a string table built by the
 * static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Each instance keeps per-operation state: direction, key token, buffered input and native result
 * fields. engineInit must run before any update or final call, because it is what creates
 * byteStream.
 */
final class PKA extends CipherSpi {
	/**
	 * Message and trace text, read by index throughout; the static initializer fills all 48
	 * entries before any instance exists.
	 */
	private static String[] strings;
	/**
	 * Every trace call below is guarded by a null check, so a null value here turns tracing off.
	 */
	private static Debug debug;
	private static String className;
	
	public PKA() {
		if (debug != null)
        {
            debug.entry(16384L, className, strings[33]);
        }
        // Provider setup and class verification come before any field is allocated; if
        // verification fails, a SecurityException is thrown and no hardware manager or buffer is
        // created.
        IBMJCECCA.ensureInitialized();
        if (!IBMJCECCA.isVerified(getClass()))
        {
            if (debug != null)
            {
                debug.text(16384L, className, strings[33], strings[34]);
            }
            throw new SecurityException(strings[34]);
        } else
        {
            hardwareKeyManager = new HIKM();
            // The capability result picks the output buffer size: 512 bytes when it reports true,
            // otherwise the field default of 256.
            longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
            if (true == longBuffers)
                maxEncipheredKeyLength = 512;
            // Allocated once per instance and reused as the native output area on every call;
            // rsaTransform copies out only the bytes actually produced.
            pkaEncipheredkey = new byte[maxEncipheredKeyLength];
            if (debug != null)
            {
                String s1 = new String(CryptoCapabilities.getICSFlevel() + strings[32] + longBuffers);
                debug.exit(16384L, className, strings[33], s1);
            }
            return;
        }	
	}
	
    /**
     * Only a null mode is accepted; any named mode, whatever its value, raises
     * NoSuchAlgorithmException.
     */
    protected void engineSetMode(String s) throws NoSuchAlgorithmException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[36], s);
        if(s != null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[36], (new StringBuilder()).append(strings[35]).append(s).append(strings[29]).toString());
            throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[35]).append(s).append(strings[29]).toString());
        }
        if(debug != null)
            debug.exit(16384L, className, strings[36]);
    }

    protected void engineSetPadding(String s) throws NoSuchPaddingException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[31], s);
        // Exactly one padding name is accepted, compared without regard to case; any other name
        // raises NoSuchPaddingException.
        if(s.equalsIgnoreCase(strings[28]))
        {
            if(debug != null)
                debug.exit(16384L, className, strings[31]);
            return;
        }
        if(s == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[31], strings[27]);
            throw new NoSuchPaddingException(strings[27]);
        } else
        {
            if(debug != null)
                debug.text(16384L, className, strings[31], (new StringBuilder()).append(strings[30]).append(s).append(strings[29]).toString());
            throw new NoSuchPaddingException((new StringBuilder()).append(strings[30]).append(s).append(strings[29]).toString());
        }
    }

    /**
     * Returns 0 because all input is handled as one unit at doFinal, not in blocks.
     */
    protected int engineGetBlockSize()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[46]);
            debug.exit(16384L, className, strings[46], 0);
        }
        return 0;
    }

    /**
     * The input length is ignored and the buffer capacity is returned, for example 256 by default
     * or 512 when long buffers are supported.
     */
    protected int engineGetOutputSize(int i)
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[37], new Integer(i));
            debug.exit(16384L, className, strings[37], maxEncipheredKeyLength);
        }
        return maxEncipheredKeyLength;
    }

    /**
     * This engine has no IV and no parameter object, so this method and engineGetParameters both
     * return null.
     */
    protected byte[] engineGetIV()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[26]);
            debug.exit(16384L, className, strings[26], null);
        }
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[45]);
            debug.exit(16384L, className, strings[45], null);
        }
        return null;
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom) throws InvalidKeyException
    {
        // These resets happen before any argument is checked, so input buffered from earlier use
        // is dropped even if this init then throws.
        buffer = null;
        byteStream = new ByteArrayOutputStream();
        cipher = null;
        if(debug != null)
        {
            Object aobj[] = {
                new Integer(i), key, securerandom
            };
            debug.entry(16384L, className, strings[44], aobj);
        }
        // Modes 3 and 4 are the JCE wrap and unwrap modes; they are rejected with an unchecked
        // InvalidParameterException rather than InvalidKeyException.
        if(i == 4 || i == 3)
        {
            if(debug != null)
                debug.text(16384L, className, strings[44], strings[41]);
            throw new InvalidParameterException(strings[41]);
        }
        // Only mode 2, the JCE decrypt mode, sets decrypting; every other value that gets past the
        // check above, including 1, selects encryption.
        if(i == 2)
            decrypting = true;
        else
            decrypting = false;
        if(key == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[44], strings[43]);
            throw new InvalidKeyException(strings[43]);
        }
        String s = key.getAlgorithm();
        // The key's algorithm name must equal the table entry exactly, with case counted.
        if(!s.equals(strings[39]))
        {
            if(debug != null)
                debug.text(16384L, className, strings[44], (new StringBuilder()).append(strings[42]).append(s).append("").toString());
            throw new InvalidKeyException((new StringBuilder()).append(strings[42]).append(s).append("").toString());
        }
        // A public key is allowed only for encryption. It is cast to the provider's RSAPublicKey,
        // so a public key of another class raises an exception that the catch below reports as
        // InvalidKeyException.
        if(key instanceof PublicKey)
        {
            if(decrypting)
            {
                if(debug != null)
                    debug.text(16384L, className, strings[44], strings[40]);
                throw new InvalidKeyException(strings[40]);
            }
            try
            {
                modulus = ((RSAPublicKey)key).getModulus();
                token = ((RSAPublicKey)key).getToken();
            }
            catch(Exception exception1)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[44], exception1);
                throw new InvalidKeyException(strings[10]);
            }
        } else
        if(key instanceof PrivateKey)
        {
            // A private key is allowed only for decryption and must be an RSAPrivateHWKey. Only
            // its token is stored; modulus keeps whatever value it already held.
            if(!decrypting)
            {
                if(debug != null)
                    debug.text(16384L, className, strings[44], strings[38]);
                throw new InvalidKeyException(strings[38]);
            }
            try
            {
                token = ((RSAPrivateHWKey)key).getToken();
            }
            catch(Exception exception)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[44], exception);
                throw new InvalidKeyException(strings[10]);
            }
        } else
        {
            if(debug != null)
                debug.text(16384L, className, strings[44], strings[8]);
            throw new InvalidKeyException(strings[8]);
        }
        if(debug != null)
            debug.exit(16384L, className, strings[44]);
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The parameter spec is ignored; init depends only on the mode and the key.
        engineInit(i, key, securerandom);
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The AlgorithmParameters are ignored in the same way.
        engineInit(i, key, securerandom);
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j)
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j)
            };
            debug.entry(16384L, className, strings[0], aobj);
        }
        // No output is produced here; bytes collect until doFinal. Null input is skipped, and bad
        // offsets surface as the stream's IndexOutOfBoundsException.
        if(abyte0 != null)
            byteStream.write(abyte0, i, j);
        if(debug != null)
            debug.exit(16384L, className, strings[0], new byte[0]);
        return new byte[0];
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k) throws ShortBufferException
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(16384L, className, strings[0], aobj);
        }
        // As in the other update, input is only buffered; the output array is left untouched and 0
        // bytes are reported as written.
        if(abyte0 != null)
            byteStream.write(abyte0, i, j);
        if(debug != null)
            debug.exit(16384L, className, strings[0]);
        return 0;
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j) throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j)
            };
            debug.entry(16384L, className, strings[3], aobj);
        }
        if(abyte0 != null)
            byteStream.write(abyte0, i, j);
        // Everything buffered since init or the last successful final becomes one RSA input. For
        // example, three 10-byte updates and a 2-byte final give a 32-byte input.
        buffer = byteStream.toByteArray();
        byte abyte1[] = rsaTransform(buffer, buffer.length);
        if(abyte1 == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[3], strings[5]);
            throw new BadPaddingException(strings[5]);
        }
        // The stream is cleared only after success. If rsaTransform throws, the buffered bytes
        // stay, and a later doFinal sends them again unless engineInit is called first.
        byteStream.reset();
        if(debug != null)
            debug.exit(16384L, className, strings[3], abyte1);
        return abyte1;
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(16384L, className, strings[3]);
        }
        if(abyte0 != null)
            byteStream.write(abyte0, i, j);
        buffer = byteStream.toByteArray();
        byte abyte2[] = rsaTransform(buffer, buffer.length);
        if(abyte2 == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[3], strings[5]);
            throw new BadPaddingException(strings[5]);
        }
        // Space is checked after the native call. For example, an output array of 300 bytes at
        // offset 100 leaves 200 free, so a 256-byte result throws ShortBufferException. The input
        // stays buffered, so a retry with a larger array repeats the native call on the same
        // bytes.
        if(abyte2.length > abyte1.length - k)
        {
            if(debug != null)
                debug.text(16384L, className, strings[3], (new StringBuilder()).append(strings[7]).append(abyte1.length - k).append(strings[4]).append(abyte2.length).append(strings[6]).toString());
            throw new ShortBufferException((new StringBuilder()).append(strings[7]).append(abyte1.length - k).append(strings[4]).append(abyte2.length).append(strings[6]).toString());
        } else
        {
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            byteStream.reset();
            if(debug != null)
                debug.exit(16384L, className, strings[3], abyte2.length);
            return abyte2.length;
        }
    }

    /**
     * Sends i bytes of abyte0 together with the stored token to the native decrypt or encrypt
     * routine, as chosen by decrypting. It returns a new array sized to the length the routine
     * reports. Native failures become unchecked RuntimeExceptions, not cipher exceptions.
     */
    private byte[] rsaTransform(byte abyte0[], int i)
    {
        if(debug != null)
            debug.entry(8192L, className, strings[21], abyte0, new Integer(i));
        byte abyte1[] = new byte[0];
        // By the order of arguments in the calls below: 1 pairs with the encoded string abyte2, i
        // with the data, 0 with the empty abyte1, and the token length with the token.
        hikmNativeInteger ainteger[] = { new hikmNativeInteger(1), new hikmNativeInteger(i), new hikmNativeInteger(token.length), new hikmNativeInteger(0) };

        String s = new String(strings[17]);
        
        byte abyte2[];
        try
        {
            // The table string is encoded with the charset named by another table entry; an
            // unsupported charset is rethrown as a RuntimeException.
            abyte2 = s.getBytes(strings[12]);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            if(debug != null)
                debug.exception(8192L, className, strings[21], unsupportedencodingexception);
            throw new RuntimeException(strings[22]);
        }
        // The length field is both input and output. It is set back to the full capacity before
        // each call because the previous call left its output length in it, which would otherwise
        // shrink the space the routine sees.
        pkaEncipheredKeyLength.setValue(pkaEncipheredkey.length);
        if(decrypting)
        {
            try
            {
                // Decryption uses the private-key token. Exit data is passed with zero length and
                // an empty array.
                hardwareKeyManager.CSNDPKDJ(returnCode, reasonCode, exitDataLength, exitData, ainteger[0], abyte2, ainteger[1], abyte0, ainteger[3], abyte1, ainteger[2], token, pkaEncipheredKeyLength, pkaEncipheredkey);
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                throw new RuntimeException((new StringBuilder()).append(strings[25]).append(illegalargumentexception).toString());
            }
            if(debug != null)
                debug.text(8192L, className, strings[21], (new StringBuilder()).append(strings[24]).append(returnCode.getValue()).append(strings[13]).append(reasonCode.getValue()).toString());
            // A nonzero return code is thrown as a RuntimeException that carries both the return
            // and reason codes; zero means pkaEncipheredkey holds the result.
            if(returnCode.getValue() != 0)
            {
                if(debug != null)
                    debug.text(8192L, className, strings[21], (new StringBuilder()).append(strings[20]).append(returnCode.getValue()).append(strings[19]).append(reasonCode.getValue()).toString());
                throw new RuntimeException((new StringBuilder()).append(strings[20]).append(returnCode.getValue()).append(strings[19]).append(reasonCode.getValue()).toString());
            } else
            {
                // Only the reported length is copied, for example 256 bytes out of a 512-byte
                // buffer.
                byte abyte4[] = new byte[pkaEncipheredKeyLength.getValue()];
                System.arraycopy(pkaEncipheredkey, 0, abyte4, 0, pkaEncipheredKeyLength.getValue());
                if(debug != null)
                    debug.exit(8192L, className, strings[16], abyte4);
                return abyte4;
            }
        }
        // Reached only when not decrypting, since the decrypt branch returns or throws.
        try
        {
            // Same argument layout as the decrypt call, but with the encrypt routine and the
            // public-key token.
            hardwareKeyManager.CSNDPKEJ(returnCode, reasonCode, exitDataLength, exitData, ainteger[0], abyte2, ainteger[1], abyte0, ainteger[3], abyte1, ainteger[2], token, pkaEncipheredKeyLength, pkaEncipheredkey);
        }
        catch(IllegalArgumentException illegalargumentexception1)
        {
            if(debug != null)
                debug.exception(8192L, className, strings[21], illegalargumentexception1);
            throw new RuntimeException((new StringBuilder()).append(strings[18]).append(illegalargumentexception1).toString());
        }
        if(debug != null)
            debug.text(8192L, className, strings[21], (new StringBuilder()).append(strings[14]).append(returnCode.getValue()).append(strings[13]).append(reasonCode.getValue()).toString());
        if(returnCode.getValue() != 0)
        {
            if(debug != null)
                debug.text(8192L, className, strings[21], (new StringBuilder()).append(strings[23]).append(returnCode.getValue()).append(strings[19]).append(reasonCode.getValue()).toString());
            throw new RuntimeException((new StringBuilder()).append(strings[23]).append(returnCode.getValue()).append(strings[19]).append(reasonCode.getValue()).toString());
        } else
        {
            byte abyte3[] = new byte[pkaEncipheredKeyLength.getValue()];
            System.arraycopy(pkaEncipheredkey, 0, abyte3, 0, pkaEncipheredKeyLength.getValue());
            if(debug != null)
                debug.exit(8192L, className, strings[15], abyte3);
            return abyte3;
        }
    }

    /**
     * Only public keys are sized, from the modulus bit length. For example, a 2048-bit modulus
     * gives (2048 + 1) / 2 = 1024.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[11], key);
        if(key instanceof PublicKey)
        {
            try
            {
                // A PublicKey that is not the provider's RSAPublicKey fails this cast, and the
                // catch below reports it as InvalidKeyException.
                BigInteger biginteger = ((RSAPublicKey)key).getModulus();
                if(debug != null)
                    debug.exit(16384L, className, strings[11], (biginteger.bitLength() + 1) / 2);
                return (biginteger.bitLength() + 1) / 2;
            }
            catch(Exception exception)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[11], exception);
                throw new InvalidKeyException(strings[10]);
            }
        }
        // Private keys are not sized here and are rejected with their own message; any other key
        // type gets the generic unsupported-key message.
        if(key instanceof PrivateKey)
        {
            if(debug != null)
                debug.text(16384L, className, strings[11], strings[9]);
            throw new InvalidKeyException(strings[9]);
        } else
        {
            if(debug != null)
                debug.text(16384L, className, strings[11], strings[8]);
            throw new InvalidKeyException(strings[8]);
        }
    }

    /**
     * Wrapping is not supported and always throws, consistent with engineInit rejecting the wrap
     * and unwrap modes.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[1], key);
            debug.text(16384L, className, strings[1], strings[2]);
        }
        throw new InvalidKeyException(strings[2]);
    }

    /**
     * Unwrapping likewise always throws InvalidKeyException, whatever the arguments.
     */
    protected Key engineUnwrap(byte abyte0[], String s, int i) throws InvalidKeyException, NoSuchAlgorithmException
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, s, new Integer(i)
            };
            debug.entry(16384L, className, strings[47], aobj);
            debug.text(16384L, className, strings[47], strings[2]);
        }
        throw new InvalidKeyException(strings[2]);
    }

    // First decoding step: single-character strings get their only character flipped.
    private static char[] prepare(String s)
    {
        // The loop body runs once: any length other than one returns the array unchanged right
        // away.
        char[] chars = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        // decode then XORs position 0 again with its own key, so a one-character string gets both
        // masks.
        chars[0] ^= 0x50;
        return chars;
    }

    // Second decoding step: each character is XORed with a key that repeats every five positions.
    private static String decode(char[] chars)
    {
        // An empty array returns early, because the do-while below would otherwise index position
        // 0.
        if (chars.length == 0) return "";
        int index = 0;
        do
        {
            int key;
            // The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2 and so
            // key 119.
            switch(index % 5)
            {
            case 0:
                key = 37;
                break;
            case 1:
                key = 49;
                break;
            case 2:
                key = 119;
                break;
            case 3:
                key = 121;
                break;
            default:
                key = 80;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while(index < chars.length);
        // Interning makes equal table entries share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * The return and reason codes are written by each native call and read right after it; they
     * are shared by every call on this instance.
     */
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    /**
     * Exit data is always passed as zero length with an empty array.
     */
    private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    private byte exitData[] = new byte[0];
    private hikmNativeInteger textLength;
    private hikmNativeInteger datastructureLength = new hikmNativeInteger(0);
    /**
     * Holds the capacity of pkaEncipheredkey going into a native call and the produced length
     * coming out.
     */
    private hikmNativeInteger pkaEncipheredKeyLength = new hikmNativeInteger(0);
    private byte pkaEncipheredkey[];
    private byte buffer[] = null;
    private ByteArrayOutputStream byteStream;
    private Cipher cipher = null;
    private boolean decrypting = false;
    private BigInteger modulus = BigInteger.ZERO;
    /**
     * A 256-byte default that the constructor raises to 512 when long buffers are supported; it
     * sizes pkaEncipheredkey and the value engineGetOutputSize returns.
     */
    private int maxEncipheredKeyLength = 256;
    /**
     * Must be set by a successful engineInit before rsaTransform runs, since that method passes
     * both its length and its contents.
     */
    private byte token[] = null;
    private boolean longBuffers = false;
    private HIKM hardwareKeyManager = null;
    
    // Decodes the string table, the debug component name and the class name used for tracing.
    static {
		// Builds the 48-entry table, passing each entry through prepare and then decode.
		String as[] = new String[48];
		for(int i = 0; i < as.length; i++)
			as[i] = decode(prepare(""));
        strings = as;
		// The component name given to Debug.getInstance and the class name used as the trace
		// source go through the same two steps.
		debug = Debug.getInstance(decode(prepare("")));
		className = decode(prepare(""));
	}
}

/*
 * Runs symmetric encryption and decryption on a cryptographic coprocessor through native HIKM
 * service calls, and turns a Key into the byte array those calls take as their key. encrypt and
 * decrypt read the iv, isToken and isLabel values that createKeyIdentifier leaves in the instance,
 * and createKeyIdentifier also resets the chaining flag they share. On first use, encrypt or
 * decrypt picks one of three service families and stores it in hardwareFunc. That choice then
 * serves both directions until a rejected token or label moves it to the encipher/decipher
 * services. Status comes back in shared mutable integers that are read after each service call,
 * and any nonzero code not handled as a fallback becomes a RuntimeException. All message and trace
 * text comes from a 128-entry table built once when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.util.Arrays;

/**
 * This class is used to provide simple utilities for performing the various
 * cryptographic operations on a cryptographic coprocessor.
 */
final class JCEHdwrUtils
{
    /**
     * True until the first CFB or CBC request builds its rule flags. While it is true, the flag
     * building picks strings[36]; afterwards it picks strings[47]. The encipher/decipher path uses
     * it the same way to choose strings[7] or strings[20]. createKeyIdentifier and every token or
     * label fallback set it back to true, so the next chained request is again sent as a first
     * one.
     */
    boolean isInitial = true;

    /**
     * The return code
     */
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);

    /**
     * The reason code
     */
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    /**
     * The class from which the cryptographic functions on the hardware are
     * invoked.
     */
    private HIKM hardwareKeyManager = null;

    /**
     * Exit data
     */
    private byte[] exitData = new byte[0];

    /**
     * Exit data length
     */
    private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

    /**
     * Key identifier byte array
     */
    private byte[] keyIdentifier = new byte[KEYTOKEN_BYTE_COUNT];
    /**
     * Working buffer of KEYTOKEN_BYTE_COUNT (64) bytes that encrypt and decrypt fill from their
     * rawKey argument before each request; the encipher and decipher services take it as their
     * key. A key longer than 64 bytes makes System.arraycopy throw IndexOutOfBoundsException. With
     * a shorter key, the bytes past the copied length keep whatever they held before.
     */
    private byte[] keyIdCopy = new byte[KEYTOKEN_BYTE_COUNT];

    /**
     * IV byte array
     */
    private byte[] iv;

    /**
     * Feedback vector byte array
     */
    private byte[] feedbackVector = new byte[32];

    /**
     * Output
     */
    private byte[] output;

    /**
     * Raw key bytes
     */
    byte[] rawKey;

    /**
     * Boolean to indicate whether a key token or a key label were passed in.
     */
    boolean isToken = false;
    /**
     * Set by createKeyIdentifier when the key format matches strings[123], just as isToken is set
     * for strings[120]. No method here resets either flag to false, so once set it stays set for
     * the instance. encrypt and decrypt use the two flags to keep label and token keys off the KM
     * services, to add the strings[70] rule for labels, and to allow the fallback on the listed
     * reason codes.
     */
    boolean isLabel = false;

    /**
     * The length of the text.
     */
    private hikmNativeInteger textLength;

    /**
     * Tracing support.
     */
    private static Debug debug;

    /**
     * The class name used for tracing.
     */
    private static String className;

    /**
     * Every message, traced method name, rule string, algorithm name and charset name used by the
     * methods is looked up here by position, from 0 to 127. Moving an entry means changing every
     * index that refers to it.
     */
    static final private String[] strings;

    // Trace and message strings are stored encoded and decoded at class load.
    static
    {
        // Sixteen rows of eight make exactly 128 entries, one for each slot of the table filled
        // below. With fewer entries, the loop would throw ArrayIndexOutOfBoundsException during
        // class initialization and the class could not be used.
        final String[] encoded =
        {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] table = new String[128];
        for (int index = 0; index < table.length; index++)
        {
            // Each entry goes through xorChars first and decodeString second. For a one-character
            // entry, the character is XORed with 0x24 and then, at index 0, with 46, so the two
            // steps together XOR it with 0x0A. Longer entries get only the cycling key.
            table[index] = decodeString(xorChars(encoded[index]));
        }
        // The final static field is assigned only after every slot is filled, so no reader ever
        // sees a partly built table.
        strings = table;
        // If Debug.getInstance returns null, debug stays null and every trace call in the class is
        // skipped by its null check; apart from tracing, the methods behave the same.
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }
    
    /**
     * Default constructor.
     */
    public JCEHdwrUtils()
    {
        if (null != debug)
        {
            debug.entry(16384L, className, strings[127]);
        }
        // Each instance gets its own HIKM, and every coprocessor call made by createKeyIdentifier,
        // encrypt and decrypt goes through it.
        hardwareKeyManager = new HIKM();
        if (null != debug)
        {
            debug.exit(16384L, className, strings[127]);
        }
    }

    /**
     * This method creates a key identifier for a supplied key.
     * 
     * @param key
     *            The supplied key
     * @param rawBytes
     *            The IV vector.
     * @throws InvalidKeyException
     *             If a bad key is supplied
     */
    protected byte[] createKeyIdentifier(Key key, byte[] rawBytes)
            throws InvalidParameterException, InvalidKeyException
    {
        // The result depends on the key: the label bytes for a label, the token bytes for a token,
        // the rawKey array itself when a crypto assist or the strings[79] algorithm allows the raw
        // key to be used directly, or otherwise a 64-byte identifier built by the CSNBCKMJ
        // service. Along the way the method sets iv, isLabel, isToken and rawKey on the instance.
        if (null != debug)
            debug.entry(16384L, className, strings[118], key, rawBytes);

        // Version 1 and the rule bytes from strings[10] are used only by the CSNBCKMJ call at the
        // end; every earlier return skips them. strings[10] is also the rule that encrypt and
        // decrypt add for a strings[57] key.
        hikmNativeInteger version = new hikmNativeInteger(VALUE_1);
        byte[] variantBytes = null;
        String variantString = new String(strings[10]);
        try
        {
            // strings[23] names the charset used for every rule buffer in the class. If that
            // charset is not supported, the checked exception becomes a RuntimeException carrying
            // strings[34], the same handling encrypt and decrypt use.
            variantBytes = variantString.getBytes(strings[23]);
        }
        catch (UnsupportedEncodingException ex)
        {
            if (null != debug)
                debug.exception(16384L, className, strings[118], ex);
            throw new RuntimeException(strings[34]);
        }

        // set up initialization vector flag to be true.
        isInitial = true;

        // A null key is rejected before any field other than isInitial is changed.
        if (key == null)
        {
            if (null != debug)
            {
                debug
                        .text(16384L, className, strings[118], strings[113]);
            }
            throw new InvalidKeyException(strings[113]);
        }

        // The key's algorithm name is compared without regard to case against four table entries,
        // and any other name is rejected. The trace writes strings[102] while the exception
        // carries strings[121], so the trace and the thrown message differ.
        if (!(key.getAlgorithm().equalsIgnoreCase(strings[57])
                || key.getAlgorithm().equalsIgnoreCase(strings[124])
                || key.getAlgorithm().equalsIgnoreCase(strings[79]) || key
                .getAlgorithm().equalsIgnoreCase(strings[108])))
        {
            if (null != debug)
            {
                debug
                        .text(16384L, className, strings[118], strings[102]);
            }
            throw new InvalidKeyException(strings[121]);
        }

        // Only a key whose format matches strings[112] supplies raw bytes here. rawKey refers to
        // whatever array getEncoded returns, and the CSNBCKMJ path zeroes that array after use.
        if (key.getFormat().equalsIgnoreCase(strings[112]))
        {
            rawKey = key.getEncoded();
            if (rawKey == null)
            {
                if (null != debug)
                {
                    debug.text(16384L, className, strings[118],
                            strings[105]);
                }
                throw new InvalidKeyException(strings[105]);
            }
        }

        // The IV is copied, so later changes to the caller's array do not reach the iv that
        // encrypt and decrypt pass to the services. A null IV becomes an empty array, so iv is
        // non-null after this step.
        if (rawBytes != null)
        {
            iv = new byte[rawBytes.length];
            System.arraycopy(rawBytes, 0, iv, 0, rawBytes.length);
        }
        else
        {
            iv = new byte[0];
        }

        // Label and token keys return early with their own bytes and never reach the raw-key
        // paths. The cast is chosen by algorithm name: strings[57] goes to DESKey, strings[124] to
        // DESedeKey, and anything else to AESKey. A strings[79] or strings[108] key that is not an
        // AESKey makes the cast throw ClassCastException.
        if (key.getFormat().equalsIgnoreCase(strings[123]))
        {
            byte[] label = null;
            // extract the label
            try
            {
                // isLabel is set before the label is read, so it is already true when the label
                // bytes are returned and when encrypt or decrypt later build the strings[70] rule.
                isLabel = true;
                if (key.getAlgorithm().equalsIgnoreCase(strings[57]))
                {	
                    label = ((DESKey) key).getLabel();
                } else if (key.getAlgorithm().equalsIgnoreCase(strings[124]))
                {
                    label = ((DESedeKey) key).getLabel();
                } else
                {
                    label = ((AESKey) key).getLabel();
                }

                if (null != debug)
                {   
                    debug.text(16384L, className, strings[118],
                            strings[116] + new String(label, strings[107]) + "" );
                    debug.exit(16384L, className, strings[118]);
                }
                return label;
            } catch (UnsupportedEncodingException e)
            {
            }
        } else if (key.getFormat().equalsIgnoreCase(strings[120]))
        {
            byte[] token = null;
            // extract the token
            isToken = true;
            // The token is returned exactly as the key supplies it; encrypt and decrypt then pass
            // it through their rawKey parameter with its own length.
            if (key.getAlgorithm().equalsIgnoreCase(strings[57]))
            {
                token = ((DESKey) key).getToken();

            } else if (key.getAlgorithm().equalsIgnoreCase(strings[124]))
            {
                token = ((DESedeKey) key).getToken();
            } else
            { 
                token = ((AESKey) key).getToken();
            }

            if (null != debug)
            {
                debug.text(16384L, className, strings[118],
                        strings[111]);
                try
                {
                    // The token hex dump goes to standard output, while the text and exit records
                    // around it go through debug. An IOException from the dump is ignored, so
                    // tracing cannot stop the token from being returned.
                    HexDumpEncoder hex = new HexDumpEncoder();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    hex.encodeBuffer(new ByteArrayInputStream(token, 0, token.length), out);
                    System.out.println(out.toString(strings[23]));
                }
                catch (IOException ex){}
                debug.exit(16384L, className, strings[118]);
            }
            return token;
        }
        // Reached only by keys that are neither labels nor tokens, so rawKey must have been set by
        // the raw-format check above. This length wrapper is what CSNBCKMJ receives as the raw key
        // length.
        hikmNativeInteger rawBytesLength = new hikmNativeInteger(rawKey.length);

        // If we're trying to build a key for a 
        // hardware accelerated part of the algorithm dont go down to the level
        // of the coprocessor to create labels, just return the key.
        if(CryptoCapabilities.getIsCryptoAssistPresent() && 
           CryptoCapabilities.getIsDESCryptoAssistPresent() && 
           rawKey.length == 8)
        {
            // These shortcuts return the rawKey array held by the field, not a copy, and leave it
            // in place. With the crypto assist and DES assist reported present, an 8-byte key
            // returns here. A 24-byte key with the 3DES assist returns at the next test, which
            // accepts any length of 8 or more.
            if (null != debug)
            {
                debug.text (16384L,
                            className,
                            strings[118],
                            strings[104]);
            }

            return this.rawKey;
        }
        else if (CryptoCapabilities.getIsCryptoAssistPresent() && 
                 CryptoCapabilities.getIs3DESCryptoAssistPresent() && 
                 rawKey.length >= 8)
        {
            if (null != debug)
            {
                debug.text (16384L,
                            className,
                            strings[118],
                            strings[104]);
            }
            return (this.rawKey);
        }
        else if (key.getAlgorithm().equalsIgnoreCase(strings[79]))
        {
            // A strings[79] key returns its raw bytes whatever the assist flags say. So only the
            // remaining algorithms without a matching assist ever reach CSNBCKMJ.
            if (null != debug)
            {
                debug.text (16384L,
                            className,
                            strings[118],
                            strings[104]);
            }
            return (this.rawKey);
        }
        
            
        // This trace runs before the call, so the return and reason codes it shows are the ones
        // left by the previous HIKM call on this instance. The key appears only as a fixed
        // placeholder, never as its bytes.
        if (null != debug)
        {
            HexDumpEncoder hex = new HexDumpEncoder();
            String meta = "\n" + hex.encodeBuffer(exitData);
            String ruleInfo = "" + hex.encodeBuffer(variantBytes);
            String keyValues = "\n<redacted>";
            String keyID = "\n" + hex.encodeBuffer(keyIdentifier);
            String str = strings[115]
                    + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[126] + exitDataLength
                    .getValue() + strings[119] + meta + strings[110] + version.getValue() + strings[103] + ruleInfo + strings[122]
                    + rawBytesLength.getValue() + strings[114] + keyValues + strings[106] + keyID + "\n";
            debug
                    .text(16384L, className, strings[118], str);
        }


        // Call the coprocessor to build the key token
        try
        {
            // The service fills the 64-byte keyIdentifier and writes its status into the shared
            // returnCode and reasonCode objects. An IllegalArgumentException from the native layer
            // is rethrown as a RuntimeException that carries strings[125] followed by the original
            // exception's text.
            hardwareKeyManager.CSNBCKMJ(returnCode, reasonCode, exitDataLength, 
                                    exitData, version, variantBytes, rawBytesLength,
                                    rawKey, keyIdentifier);
        } catch (IllegalArgumentException ex)
        {
            if (null != debug)
            {
                debug
                        .exception(16384L, className, strings[118], ex);
            }
            throw new RuntimeException(strings[125]
                    + ex);
        }

        if (null != debug)
        {
            HexDumpEncoder hex = new HexDumpEncoder();
            String meta = "\n" + hex.encodeBuffer(exitData);
            String ruleInfo = "" + hex.encodeBuffer(variantBytes);
            String keyValues = "\n<redacted>";
            String keyID = "\n" + hex.encodeBuffer(keyIdentifier);
            String str = strings[117]
                    + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[126] + exitDataLength
                    .getValue() + strings[119] + meta + strings[110] + version.getValue() + strings[103] + ruleInfo + strings[122]
                    + rawBytesLength.getValue() + strings[114] + keyValues + strings[106] + keyID + "\n";
            debug
                    .text(16384L, className, strings[118], str);
        }

        // A nonzero return code aborts with both codes in the message. In that case the method
        // throws before the zeroing steps below, so keyIdentifier and rawKey keep their contents.
        if (returnCode.getValue() != 0)
        {
            if (null != debug)
            {
                debug.text(16384L, className, strings[118],
                        strings[109] + returnCode.getValue()
                                 + strings[58] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[109] + returnCode.getValue()
                    + strings[58] + reasonCode.getValue());
        }

        // The identifier is copied out before the field is cleared, so the caller gets its own
        // 64-byte array.
        byte[] result = new byte[this.keyIdentifier.length];
        System.arraycopy(this.keyIdentifier, 0, result, 0,
                this.keyIdentifier.length);

        // Once the result is copied, both buffers are zeroed and dropped, so the instance keeps
        // neither the clear key nor the built identifier. From here on the rawKey field is null.
        // encrypt and decrypt do not rely on the field, because each takes a rawKey parameter of
        // the same name that shadows it.
        Arrays.fill(this.rawKey, (byte) 0);
        Arrays.fill(this.keyIdentifier, (byte) 0);

        this.rawKey = null;
        this.keyIdentifier = null;

        if (null != debug)
            debug.exit(16384L, className, strings[118],
                    result);
        return result;
    }
    
    /**
     * This function fills the passed in byte[] with the encrypted input passed
     * in.
     *  
     * @param input The input array.
     * @param offset The offset into the input array.
     * @param len The length in bytes of the data to be processed.
     * @param output The output array.
     * @param outputOffset The offset into the output array.
     * @param rawKey The key to be used.
     * @param algorithm The algorithm.
     * @param mode The mode.
     * @throws InvalidParameterException 
     */
    protected void encrypt (byte[] input, 
                            int offset,
                            int len, 
                            byte[] output,
                            int outputOffset,
                            byte[] rawKey, 
                            String algorithm,
                            int mode) throws InvalidParameterException
    {
        // Validates the arguments, picks a service family once per instance, runs the request, and
        // copies len result bytes into output at outputOffset. For label or token keys, the rawKey
        // parameter carries the bytes createKeyIdentifier returned. invoked holds the service name
        // placed in failure messages and stays null until a service is chosen.
        String invoked = null;
        if (null != debug)
        {
            Object[] traceObjects = 
                { 
                    input,
                    new Integer (offset), 
                    new Integer (len), 
                    output,
                    new Integer (outputOffset), 
                    rawKey, 
                    algorithm, 
                    new Integer (mode) 
                };
                    
            debug.entry(16384L,
                        className,
                        strings[69],
                        traceObjects);
        }
        // The whole input array is passed to the services with textLength set to len minus offset.
        // That only lines up when offset is 0, so any other offset is rejected before any state
        // changes.
        if (0 != offset)
        {
            RuntimeException exception = new RuntimeException(strings[80]);
            if (null != debug)
            {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[80]);
                debug.exception(16384L,
                                className,
                                strings[12],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[12]);
            }
            throw (exception);
        }

        if (null == algorithm)
        {
            RuntimeException exception = new RuntimeException(strings[24]);
            if (null != debug)
            {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[24]);
                debug.exception(16384L,
                                className,
                                strings[12],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[12]);
            }
            throw (exception);
        }

        // Only the strings[79] and strings[57] names pass. The comparison uses equals, so case
        // matters here, unlike the case-insensitive checks in createKeyIdentifier.
        if (!(algorithm.equals(strings[79])
              || algorithm.equals(strings[57])))
        {
            RuntimeException exception = new RuntimeException(strings[35]);
            if (null != debug)
            {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[35]);
                debug.exception(16384L,
                                className,
                                strings[12],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[12]);
            }
            throw (exception);
        }

        // The literals 0, 1 and 2 equal ECB_MODE, CBC_MODE and CFB_MODE. OFB_MODE (3) and
        // PCBC_MODE (4) fail this check and throw with strings[46].
        if (!(mode == 0 || mode == 1 || mode == 2))
        {
            RuntimeException exception = new RuntimeException(strings[46]);
            if (null != debug)
            {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[46]);
                debug.exception(16384L,
                                className,
                                strings[12],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[12]);
            }
            throw (exception);
        }

        // If we havent figured out if a capable piece of hardware is available
        // then we need to do that now.
        if (this.hardwareFunc == NONE_FUNC)
        {
            // The family is chosen on the first call only and kept in an instance field that
            // decrypt also reads, so whichever direction runs first fixes it for both. KM_FUNC
            // needs the crypto assist, CBC mode and a raw key rather than a token or label. For
            // strings[79] the key length must also match a size flag, e.g. 16 bytes with
            // getIsAES128CryptoAssistPresent true. The strings[57] case checks neither key length
            // nor the DES assist flags.
            if((algorithm.equals(strings[57]) &&
               CryptoCapabilities.getIsCryptoAssistPresent() &&
               mode == CBC_MODE &&
               !isToken && !isLabel) ||
                (algorithm.equals(strings[79]) &&
                 CryptoCapabilities.getIsCryptoAssistPresent () &&
                 mode == CBC_MODE &&
                 CryptoCapabilities.getIsAES128CryptoAssistPresent() &&
                 rawKey.length == 16 &&
                 !isToken && !isLabel) ||
                 (algorithm.equals(strings[79]) &&
                  CryptoCapabilities.getIsCryptoAssistPresent () &&
                  mode == CBC_MODE &&
                  CryptoCapabilities.getIsAES192CryptoAssistPresent() &&
                  rawKey.length == 24 &&
                  !isToken && !isLabel) ||
                 (algorithm.equals(strings[79]) &&
                  CryptoCapabilities.getIsCryptoAssistPresent () &&
                  mode == CBC_MODE &&
                  CryptoCapabilities.getIsAES256CryptoAssistPresent() &&
                  rawKey.length == 32 &&
                  !isToken && !isLabel) )
            {
                this.hardwareFunc = KM_FUNC;
            }
            else if((algorithm.equals(strings[79]) && 
                CryptoCapabilities.getIsCryptoAssistPresent () &&
                CryptoCapabilities.getIsAES128CryptoAssistPresent()) ||
               (algorithm.equals(strings[79]) &&
                CryptoCapabilities.getIsCryptoAssistPresent () &&
                CryptoCapabilities.getIsAES192CryptoAssistPresent()) ||
               (algorithm.equals(strings[79]) &&
                CryptoCapabilities.getIsCryptoAssistPresent () &&
                CryptoCapabilities.getIsAES256CryptoAssistPresent()) ||
               (algorithm.equals(strings[57]) &&
               CryptoCapabilities.getIsCryptoAssistPresent () &&
               CryptoCapabilities.getIsDESCryptoAssistPresent()) ||
               (algorithm.equals(strings[57]) &&
               CryptoCapabilities.getIsCryptoAssistPresent() &&
               CryptoCapabilities.getIs3DESCryptoAssistPresent()) ||
               (algorithm.equals(strings[57]) &&
               mode == ECB_MODE &&
               (isToken || isLabel)))
            {
               
                // SY_FUNC covers three cases: a strings[79] key with the crypto assist and any
                // size flag, whatever the key length or mode; a strings[57] key with the DES or
                // 3DES assist; and a strings[57] token or label in ECB even with no assist.
                // Example: strings[79] in CBC with a 20-byte raw key and only the 128 flag set
                // matches no KM length test and lands here.
                this.hardwareFunc = SY_FUNC;
            }
            else
            {
                // Everything else goes to the encipher service. For a strings[79] key that path
                // ends in an exception further down, so a strings[79] request with no assist
                // present fails.
                this.hardwareFunc = EN_FUNC;
            }
        }
        // If we have a hardware accelerator for this algorithm/mode then
        // lets use it.
        if (this.hardwareFunc == SY_FUNC ||
            this.hardwareFunc == KM_FUNC)
        {
            
            // KM_FUNC and SY_FUNC share this setup. It builds the rule string and its count, gives
            // the IV and feedback buffers matching lengths, and sizes the output buffer.
            if (null != debug)
                debug.text(16384L, className, strings[12], strings[59]);

            // get the algorithm, mode, and padding flags.
            String buff = "";
            hikmNativeInteger flagCount = new hikmNativeInteger(VALUE_0);
            int count = VALUE_0;

            // keyIdCopy is filled here as well, although only the encipher path reads it. A key or
            // token longer than 64 bytes therefore throws IndexOutOfBoundsException even on the
            // hardware path.
            System.arraycopy(rawKey, 0, this.keyIdCopy, 0, rawKey.length);
            
            this.textLength = new hikmNativeInteger(len - offset);
            // The working buffer is 16 bytes larger than the text. Example: len 32 gives
            // textLength 32, a 48-byte buffer and outLen 48, and only 32 bytes are copied back at
            // the end.
            this.output = new byte[this.textLength.getValue() + 16];

            // The services receive only the concatenated bytes and the count, so count must always
            // equal the number of pieces appended. Example: strings[79] in CBC on a first call
            // with a label builds strings[0], strings[60], strings[36] and strings[70], count 4.
            // strings[57] in ECB with a raw key builds strings[10] and strings[13], count 2.
            if(algorithm.equals(strings[79]))
            {
                buff +=  strings[0];
                count++;
            }
            if(algorithm.equals(strings[57]))
            {
                buff += strings[10];
                count++;
            }

            if(mode == ECB_MODE) 
            {
                buff += strings[13];
                count++;
            }
            else if(mode == CFB_MODE)
            {
                buff += strings[25];
                count++;

                // isInitial turns false as soon as the flags are built, before the service runs.
                // If the service then rejects a token or label, the fallback sets it back to true.
                if ( this.isInitial )
                {
                    buff += strings[36];
                    count++;
                    this.isInitial = false;
                }
                else
                {
                    buff += strings[47];
                    count++;
                }
            }
            else if(mode == CBC_MODE)
            {
                buff += strings[60];
                count++;

                if ( this.isInitial )
                {
                    buff += strings[36];
                    count++;
                    this.isInitial = false;    
                }
                else
                {
                    buff += strings[47];
                    count++;
                }
            }

            // Only labels add a rule here; tokens get the same rules as raw keys.
            if (isLabel)
            {
                buff += strings[70];
                count++;
            }

            // The count is wrapped only now, after every piece is appended, so it matches the
            // final contents of buff.
            flagCount = new hikmNativeInteger(count);
            byte[] flags = null;
            try
            {
                flags = buff.getBytes(strings[23]);
            }
            catch (UnsupportedEncodingException ex)
            {
                RuntimeException exception = new RuntimeException(strings[34]);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[34]);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }

            // Check to see if the iv was null or not
            hikmNativeInteger ivLen, fdLen, outLen, ln;
            // After createKeyIdentifier, iv is non-null, so this branch matters only when that
            // method never ran. In either case the service gets a length that matches the array it
            // receives.
            if (iv == null)
            {
                ivLen = new hikmNativeInteger(0);
                iv = new byte[0];
            }
            else
                ivLen = new hikmNativeInteger(iv.length);

            // The field starts as a 32-byte array and this class never sets it to null, so fdLen
            // is normally 32. The same array object is passed on every call, in both directions.
            if (feedbackVector == null)
            {
                fdLen = new hikmNativeInteger(0);
                feedbackVector = new byte[0];
            }
            else
                fdLen = new hikmNativeInteger(feedbackVector.length);

            if (feedbackVector == null)
            {
                outLen = new hikmNativeInteger(0);
                this.output = new byte[0];
            }
            else
                outLen = new hikmNativeInteger(this.output.length);

            // set the cv_length.
            if (algorithm.equals(strings[57]))
                ln = new hikmNativeInteger(VALUE_8);
            else
                ln = new hikmNativeInteger(VALUE_16);

            // ln, set just above, is 8 for strings[57] and 16 otherwise. keyID is an empty array
            // sent with a zero length in both identifier positions of CSNBSYEJ, so no second key
            // identifier is supplied.
            byte[] keyID = new byte[0];

            // Call the coprocessor to get the encryption happening...
            try
            {
                if (null != debug)
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[1]);
                
                // KM_FUNC goes to KMAESE or KMDESE, chosen by algorithm name; those calls take no
                // exit data and no key identifiers. SY_FUNC goes to CSNBSYEJ, which also takes
                // exitData, ln and the empty keyID.
                if (this.hardwareFunc == KM_FUNC)
                {
                    if (null != debug)
                    {
                        if (algorithm.equals(strings[79]))
                            debug.text(16384L,
                                    className,
                                    strings[12],
                                    strings[14]);
                        else
                            debug.text(16384L,
                                    className,
                                    strings[12],
                                    strings[26]);
                    }

                    if (algorithm.equals(strings[79]))
                        invoked = strings[37];
                    else
                        invoked = strings[48];

                    // As in createKeyIdentifier, the pre-call trace shows the codes left by the
                    // previous call and writes only the key's length and a placeholder, not the
                    // key bytes.
                    if (null !=  debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String clear = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[61] + invoked + strings[71]
                                + strings[2] + returnCode.getValue() 
                                + strings[11] + reasonCode.getValue()
                                + strings[15] + flagCount.getValue()
                                + strings[27] + keyToken + strings[38]
                                + rawKey.length + strings[49] + keyData
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + "\n";

                        debug.text(16384L, className,
                                strings[12], print);
                    }
                    // Each call receives the key or token bytes with their length, the rule flags,
                    // the IV, the feedback vector and the text, and writes into this.output.
                    // Status comes back only through the shared returnCode and reasonCode objects.
                    if (algorithm.equals(strings[79]))
                    {
                        hardwareKeyManager.KMAESE(returnCode, reasonCode, flagCount,
                                flags, new hikmNativeInteger(rawKey.length),
                                rawKey, ivLen, iv, fdLen, feedbackVector,
                                textLength, input, outLen, this.output);
                    }
                    else
                    {
                        hardwareKeyManager.KMDESE(returnCode, reasonCode, flagCount,
                                flags, new hikmNativeInteger(rawKey.length),
                                rawKey, ivLen, iv, fdLen, feedbackVector,
                                textLength, input, outLen, this.output);
                    }

                    if (null != debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String clear = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[61] + invoked + strings[73]
                                + strings[2] + returnCode.getValue() + strings[11] + reasonCode.getValue()
                                + strings[15] + flagCount.getValue()
                                + strings[27] + keyToken + strings[38]
                                + rawKey.length + strings[49] + keyData
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + "\n";

                        debug.text(16384L, className,
                                strings[12], print);
                    }
                }
                else
                {
                    if (null != debug)
                    {
                        debug.text(16384L,
                                   className,
                                   strings[12],
                                   strings[4]);
                    }

                    invoked = strings[17];

                    if (null !=  debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String meta = "\n" + hex.encodeBuffer(exitData);
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String keyID_Display = "\n" + hex.encodeBuffer(keyID);
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String clear = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[29]
                                + returnCode.getValue() + strings[11]
                                + reasonCode.getValue() + strings[40] + exitDataLength.getValue() + strings[51] + meta + strings[15]
                                + flagCount.getValue() + strings[27]
                                + keyToken + strings[38] + rawKey.length + strings[49] + keyData + strings[64] + VALUE_0
                                + strings[74] + keyID_Display + strings[5] + ln.getValue()
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + strings[18] + VALUE_0
                                + strings[30] + keyID_Display + "\n";
                                    
                        debug.text(16384L, className,
                                strings[12], print);
                        // A second trace lists textLength, the input array length, outLen and the
                        // buffer length, so the sizes handed to CSNBSYEJ can be compared with the
                        // arrays actually passed.
                        print = strings[41] + textLength.getValue()
                                + "\n" + strings[52] + input.length
                                + "\n" + strings[65] + outLen.getValue()
                                + "\n" + strings[75] + this.output.length
                                + "\n";
                        debug.text(16384L, className,
                                strings[12], print);
                    }

                        // Two zero-length wrappers go with the empty keyID, and the output length
                        // passed is the 16-byte-larger buffer size, not the text length.
                        hardwareKeyManager.CSNBSYEJ(returnCode, reasonCode,
                                exitDataLength, exitData, flagCount, flags,
                                new hikmNativeInteger(rawKey.length), rawKey,
                                new hikmNativeInteger(0), keyID, ln, ivLen,
                                iv, fdLen, feedbackVector, textLength, input, outLen,
                                this.output, new hikmNativeInteger(0), keyID);
                    if (null != debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String meta = "\n" + hex.encodeBuffer(exitData);
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String keyID_Display = "\n" + hex.encodeBuffer(keyID);
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String clear = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[6]
                                + returnCode.getValue() + strings[11]
                                + reasonCode.getValue() + strings[40] + exitDataLength.getValue() + strings[51] + meta + strings[15]
                                + flagCount.getValue() + strings[27]
                                + keyToken + strings[38] + rawKey.length + strings[49] + keyData + strings[64] + VALUE_0
                                + strings[74] + keyID_Display + strings[5] + ln.getValue()
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + strings[18] + VALUE_0
                                + strings[30] + keyID_Display + "\n";

                        debug.text(16384L, className,
                                strings[12], print);
                    }
                }
                
            }
            catch (IllegalArgumentException exception)
            {
                // An IllegalArgumentException from a service is wrapped with strings[19] and the
                // chosen service name. The tracer records both the original and the wrapper before
                // the wrapper is thrown.
                RuntimeException exc = new RuntimeException (strings[19]
                                           + invoked + " "+exception);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[19]
                                   + invoked + " "+exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exc);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exc);
            }
            catch (java.lang.Exception exception)
            {
                // Any other exception from the service block is also wrapped, this time with
                // strings[42]. decrypt has only the IllegalArgumentException handler.
                RuntimeException exc = new RuntimeException (
                    strings[42] +  invoked + " " + exception);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[42] +  invoked + " " +
                               exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exc);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exc);
            }

            // Key tokens and labels the hardware path rejects fall back to
            // the encipher service.
               if (returnCode.getValue() == 8 && reasonCode.getValue() == 10128
                   && (isToken || isLabel))
            {
                // Five status pairs count as the service rejecting a token or label: return 8 with
                // reason 10128, 10012, 2079 or 3067, and return 12 with reason 8. Each one
                // switches to EN_FUNC and resets isInitial. The EN checks below run in this same
                // call, so the request is retried at once. A raw key with the same codes takes the
                // last branch and throws.
                if (null != debug)
                    debug.text(16384L, className, strings[12], strings[53]);
                // The switch is stored in the instance, so later encrypt or decrypt calls on it go
                // straight to the encipher or decipher services without trying the hardware path
                // again.
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else
                if (returnCode.getValue() == 8 && reasonCode.getValue() == 10012
                    && (isToken || isLabel))
            {
                 if (null != debug)
                     debug.text(16384L, className, strings[12], strings[53]);
                 this.hardwareFunc = EN_FUNC;
                 isInitial = true;
            } else
                if (returnCode.getValue() == 8 && reasonCode.getValue() == 2079
                    && (isToken || isLabel))
            {
                 if (null != debug)
                     debug.text(16384L, className, strings[12], strings[53]);
                 this.hardwareFunc = EN_FUNC;
                 isInitial = true;
            } else
                if (returnCode.getValue() == 12 && (isToken || isLabel)
                    && reasonCode.getValue() == 8 )
            {
                if (null != debug)
                    debug.text(16384L, className, strings[12], strings[53]);
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else
              if (returnCode.getValue() == 8 && reasonCode.getValue() == 3067
                && (isToken || isLabel))
            {
                if (null != debug)
                    debug.text(16384L, className, strings[12], strings[53]);
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else if (returnCode.getValue() != 0)
            {
                // Any other nonzero return code ends the request with the service name and both
                // codes. A zero return code falls through to the copy-back.
                RuntimeException exception = new RuntimeException(
                                    strings[19] +
                                    invoked + " " +
                                    strings[66]
                                    + returnCode.getValue() + strings[58] + reasonCode.getValue() );
                if (null != debug)
                {
                    debug
                            .text
                            (16384L,
                             className,
                             strings[12],
                             strings[19]
                                 + invoked + " " +
                                 strings[66]
                                 + returnCode.getValue() + strings[58] + reasonCode.getValue() );
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }
        }
        
        // DES without a usable hardware path goes through the encipher service.
        if ((this.hardwareFunc == EN_FUNC) &&
            algorithm.equalsIgnoreCase(strings[57]))
        {
            // set up the debug trace.
            if (null != debug)
                debug.text(16384L, className, strings[12], strings[76]);

            // clear the return code and reason code
            returnCode.setValue(0);
            // The codes are cleared first because, after a fallback, they still hold the rejection
            // from the hardware attempt.
            reasonCode.setValue(0);
            
            // pad is always 0 and is passed only to CSNBENCJ; the decipher call in decrypt takes
            // no such argument.
            hikmNativeInteger pad = new hikmNativeInteger(VALUE_0);

            System.arraycopy(rawKey, 0, this.keyIdCopy, 0, rawKey.length);
            
            this.textLength = new hikmNativeInteger(len - offset);
            // This buffer is 24 bytes larger than the text, e.g. 32 bytes of text get a 56-byte
            // buffer. As on every path, only textLength bytes are copied back.
            this.output = new byte[this.textLength.getValue() + 24];

            String modbuffer;
            // CBC sends strings[7] on the first chained call and strings[20] afterwards. ECB and
            // CFB both send strings[31] and leave isInitial unchanged, so a later CBC request on
            // the same instance still starts with strings[7].
            if(mode == CBC_MODE)
            {
                if ( this.isInitial )
                {
                    modbuffer = new String(strings[7]);
                    this.isInitial = false;
                }
                else
                {
                    modbuffer = new String(strings[20]);
                }
            }
            else
            {
             modbuffer = new String(strings[31]);
            }
            // flagCount is fixed at 2, whichever rule string was chosen above.
            hikmNativeInteger flagCount = new hikmNativeInteger(VALUE_2);
            byte[] modeBuff = null;
            try
            {
                modeBuff = modbuffer.getBytes(strings[23]);
            }
            catch (UnsupportedEncodingException ex)
            {
                RuntimeException exception = new RuntimeException(strings[34]);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[34]);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    ex);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }

            if (null !=  debug)
            {
                HexDumpEncoder hex = new HexDumpEncoder();
                String meta = "\n" + hex.encodeBuffer(exitData);
                String keyToken = "\n" + hex.encodeBuffer(keyIdCopy);
                String clear = "\n" + hex.encodeBuffer(input);
                String iVec = "\n" + hex.encodeBuffer(iv);
                String cbits = "\n" + hex.encodeBuffer(modeBuff);
                String cvector = "\n" + hex.encodeBuffer(feedbackVector);                
                String result = "\n" + hex.encodeBuffer(this.output);
                String print = strings[43]
                        + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[54]
                        + exitDataLength.getValue() + strings[67] + meta + strings[77]
                        + keyToken + strings[8] + textLength.getValue() + strings[39]
                        + strings[21] + iVec + strings[32] + flagCount.getValue()
                        + strings[44] + cbits + strings[55] + pad.getValue() + strings[68]
                        + cvector + strings[63] + "\n";
                        
                debug.text(16384L, className,
                        strings[12], print);
            }
            try
            {
                // The encipher service gets keyIdCopy, the whole 64-byte buffer, rather than the
                // rawKey argument, and no key length is passed. iv, feedbackVector and the shared
                // exitData go in as well, and the result lands in this.output.
                hardwareKeyManager.CSNBENCJ(returnCode, 
                    reasonCode,
                    exitDataLength, 
                    exitData,
                    keyIdCopy, 
                    textLength,
                    input,
                    iv,
                    flagCount,
                    modeBuff,
                    pad,
                    feedbackVector,
                    this.output
                    );

            }
            catch (IllegalArgumentException exception)
            {
                // Only IllegalArgumentException is wrapped here, with strings[78] in front of its
                // text; other exceptions propagate unchanged.
                RuntimeException exc = new RuntimeException (strings[78] + exception);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               strings[78] + exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exc);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exc);
            }
            if (null != debug)
            {
                HexDumpEncoder hex = new HexDumpEncoder();
                String meta = "\n" + hex.encodeBuffer(exitData);
                String keyToken = "\n" + hex.encodeBuffer(keyIdCopy);
                String clear = "\n" + hex.encodeBuffer(input);
                String iVec = "\n" + hex.encodeBuffer(iv);
                String cbits = "\n" + hex.encodeBuffer(modeBuff);
                String cvector = "\n" + hex.encodeBuffer(feedbackVector);
                String result = "\n" + hex.encodeBuffer(this.output);
                String print = strings[9]
                        + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[54]
                        + exitDataLength.getValue() + strings[67] + meta + strings[77]
                        + keyToken + strings[8] + textLength.getValue() + strings[39]
                        + strings[21] + iVec + strings[32] + flagCount.getValue()
                        + strings[44] + cbits + strings[55] + pad.getValue() + strings[68]
                        + cvector + strings[63] + "\n";

                debug.text(16384L, className,
                        strings[12], print);
            }
                
            // A nonzero code from the encipher service is final; this path has no further
            // fallback.
            if (returnCode.getValue() != 0)
            {
                RuntimeException exception = new RuntimeException(
                                    strings[22] +
                                    returnCode.getValue()
                                    + strings[58] + reasonCode.getValue() );
                if (null != debug)
                {
                    debug
                            .text
                            (16384L,
                             className,
                             strings[12],
                             strings[22] +
                                 returnCode.getValue()
                                 + strings[58] + reasonCode.getValue() );
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }
        }
        
        // AES has no software fallback: report the failure.
        if(this.hardwareFunc == this.EN_FUNC && 
           algorithm.equalsIgnoreCase(strings[79]))
        {
        
            // Reached for strings[79] whenever hardwareFunc is EN_FUNC, whether chosen at
            // selection or set by the fallback above, and every branch throws. Only the
            // strings[57] path clears the codes, so they still hold the hardware rejection.
            // 8/10012 or 8/2079 gives strings[33], 8/10128 gives strings[45], and anything else
            // gives strings[56], including 8/3067, 12/8, or stale codes when the hardware path
            // never ran.
            if ((returnCode.getValue() == 8 && reasonCode.getValue() == 10012
                    || returnCode.getValue() == 8 && reasonCode.getValue() == 2079)
                    && (isToken || isLabel))
            {
                String message = new String(strings[33] +
                                              invoked + " " +
                                              strings[66]
                                              + returnCode.getValue() + strings[58]
                                              + reasonCode.getValue());
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }
            else if(returnCode.getValue() == 8 && reasonCode.getValue() == 10128
                    && (isToken || isLabel))
            {
                String message = new String(strings[45] +
                                              invoked + " " +
                                              strings[66]
                                              + returnCode.getValue() + strings[58]
                                              + reasonCode.getValue());
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }
            else
            {
                String message = new String(strings[56]);
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[12],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[12]);
                }
                throw (exception);
            }
        }


        
        // copy back the result.
        if (null != this.output)
            System.arraycopy(this.output, 0, output, outputOffset, this.textLength.getValue());

        // textLength bytes, equal to len, are copied to output at outputOffset, so output needs at
        // least outputOffset + len bytes or arraycopy throws. Dropping the larger working buffer
        // here means the next call always allocates a fresh one.
        this.output = null;

        if (null != debug)
            debug.exit(16384L, className, strings[12]);
        
    }

    /**
     * This function decrypts the input passed in from offset for len, into the
     * output byte[] from outputOffset using the algoritm specified.
     * 
     * @param input The input byte array.
     * @param offset The offset into the input.
     * @param len the length of the data to be decrypted.
     * @param output The output byte array.
     * @param outputOffset The offset into the output byte array.
     * @param rawKey the raw key to use for the decryption.
     * @param algorithm The algorithm to use for the decryption.
     * @param mode The mode to use during the process.
     * @throws InvalidParameterException 
     */
    protected void decrypt (byte[] input, 
                            int offset,
                            int len, 
                            byte[] output,
                            int outputOffset,
                            byte[] rawKey, 
                            String algorithm,
                            int mode
                            ) throws InvalidParameterException    {
        // Follows encrypt step by step with the decipher services KMAESD, KMDESD, CSNBSYDJ and
        // CSNBDECJ: the same validation order, selection rules, rule building and fallback codes.
        // The differences are buffer margins, which exceptions get wrapped, and the code handling
        // before the decipher call.
        String invoked = null;
        if (null != debug)
        {
            Object[] traceObjects = 
                { 
                    input,
                    new Integer (offset), 
                    new Integer (len), 
                    output,
                    new Integer (outputOffset), 
                    rawKey, 
                    algorithm, 
                    new Integer (mode) 
                };
                 
             debug.entry(16384L,
                         className,
                         strings[96],
                         traceObjects);
        }

        // Rejected for the same reason as in encrypt: the services see the whole input array.
        if (0 !=  offset)
        {
            RuntimeException exception = new RuntimeException(strings[80]);
            if (null !=  debug)
            {
                debug.text(16384L,
                           className,
                           strings[96],
                           strings[80]);
                debug.exception(16384L,
                                className,
                                strings[96],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[96]);
            }
            throw (exception);
        }


        if (null == algorithm)
        {
            RuntimeException exception = new RuntimeException(strings[24]);
            if (null !=  debug)
            {
                debug.text(16384L,
                           className,
                           strings[96],
                           strings[24]);
                debug.exception(16384L,
                                className,
                                strings[96],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[96]);
            }
            throw (exception);
        }
    
        if (!(algorithm.equals(strings[79])
              || algorithm.equals(strings[57])))
        {
            RuntimeException exception = new RuntimeException(strings[35]);
            if (null !=  debug)
            {
                debug.text(16384L,
                           className,
                           strings[96],
                           strings[35]);
                debug.exception(16384L,
                                className,
                                strings[96],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[96]);
            }
            throw (exception);
        }
    
        // This check uses the named constants where encrypt uses literals; the accepted set is the
        // same three modes.
        if (!(mode == ECB_MODE || mode == CBC_MODE || mode == CFB_MODE))
        {
            RuntimeException exception = new RuntimeException(strings[46]);
            if (null !=  debug)
            {
                debug.text(16384L,
                           className,
                           strings[96],
                           strings[46]);
                debug.exception(16384L,
                                className,
                                strings[96],
                                exception);
                debug.exit(16384L,
                           className,
                           strings[96]);
            }
            throw (exception);
        }

        // This reads the same hardwareFunc as encrypt, so a family fixed by an earlier encrypt
        // call is reused here without testing the conditions again.
        if (this.hardwareFunc == NONE_FUNC)
        {
            if ((algorithm.equals(strings[57]) &&
                CryptoCapabilities.getIsCryptoAssistPresent() &&
                mode == CBC_MODE &&
                !isToken && !isLabel) ||
                 (algorithm.equals(strings[79]) &&
                 CryptoCapabilities.getIsCryptoAssistPresent () &&
                 mode == CBC_MODE &&
                 CryptoCapabilities.getIsAES128CryptoAssistPresent() &&
                 rawKey.length == 16 &&
                 !isToken && !isLabel) ||
                 (algorithm.equals(strings[79]) &&
                  CryptoCapabilities.getIsCryptoAssistPresent () &&
                  mode == CBC_MODE &&
                  CryptoCapabilities.getIsAES192CryptoAssistPresent() &&
                  rawKey.length == 24 &&
                  !isToken && !isLabel) ||
                 (algorithm.equals(strings[79]) &&
                  CryptoCapabilities.getIsCryptoAssistPresent () &&
                  mode == CBC_MODE &&
                  CryptoCapabilities.getIsAES256CryptoAssistPresent() &&
                  rawKey.length == 32 &&
                  !isToken && !isLabel) )
            {
                this.hardwareFunc = KM_FUNC;
            }
            else if((algorithm.equals(strings[79]) && 
                     CryptoCapabilities.getIsCryptoAssistPresent () &&
                     CryptoCapabilities.getIsAES128CryptoAssistPresent()) ||
                     (algorithm.equals(strings[79]) &&
                     CryptoCapabilities.getIsCryptoAssistPresent () &&
                     CryptoCapabilities.getIsAES192CryptoAssistPresent()) ||
                     (algorithm.equals(strings[79]) &&
                     CryptoCapabilities.getIsCryptoAssistPresent () &&
                     CryptoCapabilities.getIsAES256CryptoAssistPresent()) ||
                     (algorithm.equals(strings[57]) &&
               CryptoCapabilities.getIsCryptoAssistPresent () &&
               CryptoCapabilities.getIsDESCryptoAssistPresent()) ||
               (algorithm.equals(strings[57]) &&
               CryptoCapabilities.getIsCryptoAssistPresent() &&
               CryptoCapabilities.getIs3DESCryptoAssistPresent()) ||
               (algorithm.equals(strings[57]) &&
               mode == ECB_MODE &&
               (this.isToken || this.isLabel))
              )
            {
              
                this.hardwareFunc = SY_FUNC;
            }
            else
            {
                this.hardwareFunc = EN_FUNC;

            }
        }
        // If we have a hardware accelerator for this algorithm/mode then
        // lets use it.
        if (this.hardwareFunc == this.SY_FUNC ||
            this.hardwareFunc == this.KM_FUNC)
        {
            // get the algorithm, mode, and padding flags.
            String buff = "";
            hikmNativeInteger flagCount = new hikmNativeInteger(VALUE_0);
            int count = VALUE_0;

            System.arraycopy(rawKey, 0, this.keyIdCopy, 0, rawKey.length);
            
            this.textLength = new hikmNativeInteger(len - offset);
            // Unlike encrypt's 16-byte margin, this path allocates 24 bytes beyond the text.
            // Example: 16 bytes of ciphertext give a 40-byte buffer and outLen 40.
            this.output = new byte[this.textLength.getValue() + 24];

            // The rule pieces and their count are built exactly as in encrypt. So a CBC decrypt on
            // a fresh instance also sends strings[36] first and strings[47] after, and it shares
            // the isInitial flag with encrypt.
            if(algorithm.equals(strings[79]))
            {
                buff += strings[0];
                count++;
            }
            if(algorithm.equals(strings[57]))
            {
                buff += strings[10];
                count++;
            }

            if(mode == ECB_MODE) 
            {
                buff += strings[13];
                count++;
            }
            else if(mode == CFB_MODE)
            {
                buff += strings[25];
                count++;

                if ( this.isInitial )
                {
                    buff += strings[36];
                    count++;
                    this.isInitial = false;
                }
                else
                {
                    buff += strings[47];
                    count++;
                }
            }
            else if(mode == CBC_MODE)
            {
                buff += strings[60];
                count++;
                if ( this.isInitial )
                {
                    buff += strings[36];
                    count++;
                    this.isInitial = false;
                }
                else
                {
                    buff += strings[47];
                    count++;
                }
            }

            // Labels add strings[70] and raise the count by one; tokens do not.
            if (isLabel)
            {
                buff += strings[70];
                count++;
            }
            flagCount = new hikmNativeInteger(count);
            byte[] flags = null;
            try
            {
                flags = buff.getBytes(strings[23]);
            }
            catch (UnsupportedEncodingException ex)
            {
                RuntimeException exception = new RuntimeException(strings[34]);
                if (null !=  debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               strings[34]);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    ex);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }

            // Check to see if the iv was null or not
            hikmNativeInteger ivLen, fdLen, outLen, ln;
            if (iv == null)
            {
                ivLen = new hikmNativeInteger(0);
                iv = new byte[0];
            }
            else
                ivLen = new hikmNativeInteger(iv.length);

            if (feedbackVector == null)
            {
                fdLen = new hikmNativeInteger(0);
                feedbackVector = new byte[0];
            }
            else
                fdLen = new hikmNativeInteger(feedbackVector.length);

            if (feedbackVector == null)
            {
                outLen = new hikmNativeInteger(0);
                this.output = new byte[0];
            }
            else
                outLen = new hikmNativeInteger(this.output.length);

            // set the cv_length.
            if (algorithm.equals(strings[57]))
                ln = new hikmNativeInteger(VALUE_8);
            else
                ln = new hikmNativeInteger(VALUE_16);

            // ln is 8 for strings[57] and 16 otherwise. keyID again supplies an empty, zero-length
            // identifier in both positions.
            byte[] keyID = new byte[0];

            // Call the coprocessor to get the decryption happening...
            try
            {
                if (null != debug)
                    debug.text(16384L,
                               className,
                               strings[96],
                               strings[1]);
               
                // KM_FUNC goes to KMAESD or KMDESD, chosen by algorithm name; SY_FUNC goes to
                // CSNBSYDJ.
                if (this.hardwareFunc == KM_FUNC)
                {
                    if (null != debug)
                    {
                        if (algorithm.equals(strings[79]))
                                debug.text(16384L,
                                        className,
                                        strings[96],
                                        strings[99]);
                            else
                                debug.text(16384L,
                                        className,
                                        strings[96],
                                        strings[81]);
                    }
                    
                    if (algorithm.equals(strings[79]))
                        invoked = strings[84];
                    else
                        invoked = strings[87];

                    if (null !=  debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String cipher = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[61] + invoked + strings[71]
                                + strings[2] + returnCode.getValue() + strings[11] + reasonCode
                                .getValue() + strings[15] + flagCount.getValue()
                                + strings[27] + keyToken + strings[38]
                                + rawKey.length + strings[49] + keyData
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + "\n";

                        debug.text(16384L, className,
                                strings[96], print);
                    }
                    if (algorithm.equals(strings[79]))
                    {
                        hardwareKeyManager.KMAESD(returnCode, reasonCode, flagCount,
                                flags, new hikmNativeInteger(rawKey.length),
                                rawKey, ivLen, iv, fdLen, feedbackVector,
                                textLength, input, outLen, this.output);
                    }
                    else
                    {
                        hardwareKeyManager.KMDESD(returnCode, reasonCode, flagCount,
                                flags, new hikmNativeInteger(rawKey.length),
                                rawKey, ivLen, iv, fdLen, feedbackVector,
                                textLength, input, outLen, this.output);
                    }
                    
                    if (null != debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String cipher = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[61] + invoked + strings[73]
                                + strings[2] + returnCode.getValue() + strings[11] + reasonCode
                                .getValue() + strings[15] + flagCount.getValue()
                                + strings[27] + keyToken + strings[38]
                                + rawKey.length + strings[49] + keyData
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63] + "\n";

                        debug.text(16384L, className,
                                strings[96], print);
                    }
                }
                else
                {
                    if (null != debug)
                    {
                        debug.text(16384L,
                                   className,
                                   strings[96],
                                   strings[90]);
                    }
                    invoked = strings[93];

                    if (null !=  debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String meta = "\n" + hex.encodeBuffer(exitData);
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String keyID_Display = "\n" + hex.encodeBuffer(keyID);
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String cipher = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[97]
                                + returnCode.getValue() + strings[11]
                                + reasonCode.getValue() + strings[40] + exitDataLength.getValue() + strings[51] + meta + strings[15]
                                + flagCount.getValue() + strings[27]
                                + keyToken + strings[38] + rawKey.length + strings[49] + keyData + strings[64] + VALUE_0
                                + strings[74] + keyID_Display + strings[5] + ln.getValue()
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[50] + textLength.getValue() + strings[63]
                                + strings[28] + outLen.getValue() + strings[39]
                                + strings[18] + VALUE_0 + strings[30] + keyID_Display + "\n";
                                    
                        debug.text(16384L, className,
                                strings[96], print);
                        // These lengths are listed together so that textLength, the input array,
                        // outLen and the buffer size can be compared before CSNBSYDJ runs.
                        print = strings[100] + textLength.getValue()
                            + "\n" + strings[82] + input.length
                            + "\n" + strings[85] + outLen.getValue()
                            + "\n" + strings[88] + this.output.length
                            + "\n";

                        debug.text(16384L, className,
                            strings[96], print);
                    }

                    // CSNBSYDJ gets the same argument list as CSNBSYEJ in encrypt, including the
                    // 24-byte-larger buffer length as outLen.
                    hardwareKeyManager.CSNBSYDJ(returnCode, reasonCode,
                                exitDataLength, exitData, flagCount, flags,
                                new hikmNativeInteger(rawKey.length), rawKey,
                                new hikmNativeInteger(0), keyID, ln, ivLen,
                                iv, fdLen, feedbackVector, textLength, input,
                                outLen, this.output, new hikmNativeInteger(0),
                                keyID);
                    if (null != debug)
                    {
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String meta = "\n" + hex.encodeBuffer(exitData);
                        String keyToken = "\n" + hex.encodeBuffer(flags);
                        String keyData = "\n<redacted>";
                        String keyID_Display = "\n" + hex.encodeBuffer(keyID);
                        String iVec = "\n" + hex.encodeBuffer(iv);
                        String value = "\n"
                                + hex.encodeBuffer(feedbackVector);
                        String cipher = "\n" + hex.encodeBuffer(input);
                        String result = "\n" + hex.encodeBuffer(this.output);
                        String print = strings[91]
                                + returnCode.getValue() + strings[11]
                                + reasonCode.getValue() + strings[40] + exitDataLength.getValue() + strings[51] + meta + strings[15]
                                + flagCount.getValue() + strings[27]
                                + keyToken + strings[38] + rawKey.length + strings[49] + keyData + strings[64] + VALUE_0
                                + strings[74] + keyID_Display + strings[5] + ln.getValue()
                                + strings[62] + ivLen.getValue() + strings[72] + iVec
                                + strings[3] + fdLen.getValue() + strings[16] + value
                                + strings[28] + textLength.getValue() + strings[39]
                                + strings[50] + outLen.getValue() + strings[63]
                                + strings[18] + VALUE_0 + strings[30] + keyID_Display + "\n";

                        debug.text(16384L, className,
                                strings[96], print);
                    }
                }
                
            }
            catch (IllegalArgumentException exception)
            {
                // Only IllegalArgumentException is caught; any other runtime exception from the
                // services propagates unchanged.
                RuntimeException exc = new RuntimeException (strings[19]
                                           + invoked + " "+exception);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               strings[19]
                                   + invoked + " "+exception);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exc);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exc);
            }

            // Key tokens and labels the hardware path rejects fall back to
            // the decipher service.
            if (returnCode.getValue() == 8 && reasonCode.getValue() == 10128
                   && (isToken || isLabel))
            {
                // The same five rejection pairs as in encrypt switch the shared field to EN_FUNC,
                // which affects both directions, and reset isInitial before the decipher path
                // below runs.
                if (null != debug)
                    debug.text(16384L, className, strings[96], strings[94]);
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else
                if (returnCode.getValue() == 8 && reasonCode.getValue() == 10012
                    && (isToken || isLabel))
            {
                 if (null != debug)
                     debug.text(16384L, className, strings[96], strings[94]);
                 this.hardwareFunc = EN_FUNC;
                 isInitial = true;
            } else
                if (returnCode.getValue() == 8 && reasonCode.getValue() == 2079
                    && (isToken || isLabel))
            {
                 if (null != debug)
                     debug.text(16384L, className, strings[96], strings[94]);
                 this.hardwareFunc = EN_FUNC;
                 isInitial = true;
            } else
                if (returnCode.getValue() == 12 && (isToken || isLabel)
                    && reasonCode.getValue() == 8 )
            {
                if (null != debug)
                    debug.text(16384L, className, strings[96], strings[94]);
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else
              if (returnCode.getValue() == 8 && reasonCode.getValue() == 3067
                && (isToken || isLabel))
            {
                if (null != debug)
                    debug.text(16384L, className, strings[96], strings[94]);
                this.hardwareFunc = EN_FUNC;
                isInitial = true;
            } else if (returnCode.getValue() != 0)
            {
                RuntimeException exception = new RuntimeException(
                                    strings[19] +
                                    invoked + " " +
                                    strings[66]
                                    + returnCode.getValue() + strings[58] + reasonCode.getValue() );
                if (null != debug)
                {
                    debug
                            .text
                            (16384L,
                             className,
                             strings[96],
                             strings[19]
                                 + invoked + " " +
                                 strings[66]
                                 + returnCode.getValue() + strings[58] + reasonCode.getValue() );
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }
        }
        
        // DES without a usable hardware path goes through the decipher service.
        if ((this.hardwareFunc == this.EN_FUNC) &&
            algorithm.equalsIgnoreCase(strings[57]))
        {
            // set up the debug trace.
            if (null !=  debug)
                debug.text(16384L, className, strings[96], strings[98]);

            System.arraycopy(rawKey, 0, this.keyIdCopy, 0, rawKey.length);
            
            this.textLength = new hikmNativeInteger(len - offset);
            // Only 8 bytes of margin here, against 24 on the encipher path. Example: 40 bytes of
            // ciphertext get a 48-byte buffer.
            this.output = new byte[this.textLength.getValue() + 8];

            String modbuffer;
            // The rule choice matches encrypt: strings[7] or strings[20] for CBC, strings[31] for
            // ECB and CFB, always with a count of 2.
            if(mode == CBC_MODE)
            {
                if ( this.isInitial )
                {
                    modbuffer = new String(strings[7]);
                    this.isInitial = false;
                }
                else
                {
                    modbuffer = new String(strings[20]);
                }
            }
            else
            {
             modbuffer = new String(strings[31]);
            }
            hikmNativeInteger flagCount = new hikmNativeInteger(VALUE_2);
            byte[] modeBuff = null;
            try
            {
                modeBuff = modbuffer.getBytes(strings[23]);
            }
            catch (UnsupportedEncodingException ex)
            {
                RuntimeException exception = new RuntimeException(strings[34]);
                if (null !=  debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               strings[34]);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    ex);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }

            invoked = strings[101];

            if (null != debug)
            {
                HexDumpEncoder hex = new HexDumpEncoder();
                String meta = "\n" + hex.encodeBuffer(exitData);
                String keyToken = "\n" + hex.encodeBuffer(keyIdCopy);
                String cipher = "\n" + hex.encodeBuffer(input);
                String iVec = "\n" + hex.encodeBuffer(iv);
                String cbits = "\n" + hex.encodeBuffer(modeBuff);
                String cvector = "\n" + hex.encodeBuffer(feedbackVector);                
                String result = "\n" + hex.encodeBuffer(this.output);
                String print = strings[83]
                        + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[54]
                        + exitDataLength.getValue() + strings[67] + meta + strings[77]
                        + keyToken + strings[8] + textLength.getValue() + strings[39]
                        + strings[21] + iVec + strings[32] + flagCount.getValue()
                        + strings[44] + cbits + strings[68]
                        + cvector + strings[63] + "\n";
                        
                debug.text(16384L, className,
                        strings[96], print);
            }
            try
            {
                // CSNBDECJ takes the same buffers as CSNBENCJ except the pad value. It also
                // receives keyIdCopy rather than the rawKey argument.
                hardwareKeyManager.CSNBDECJ(returnCode, 
                    reasonCode,
                    exitDataLength, 
                    exitData,
                    keyIdCopy, 
                    textLength,
                    input,
                    iv,
                    flagCount,
                    modeBuff,
                    feedbackVector,
                    this.output
                    );
            }
            catch (IllegalArgumentException exception)
            {
                // The wrapper carries strings[86] and the original text; only the wrapper is
                // passed to debug.exception.
                RuntimeException exc = new RuntimeException (strings[86] + exception);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               strings[86] + exception);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exc);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exc);
            }
            
            if (null != debug)
            {
                HexDumpEncoder hex = new HexDumpEncoder();
                String meta = "\n" + hex.encodeBuffer(exitData);
                String keyToken = "\n" + hex.encodeBuffer(keyIdCopy);
                String cipher = "\n" + hex.encodeBuffer(input);
                String iVec = "\n" + hex.encodeBuffer(iv);
                String cbits = "\n" + hex.encodeBuffer(modeBuff);
                String cvector = "\n" + hex.encodeBuffer(feedbackVector);
                String result = "\n" + hex.encodeBuffer(this.output);
                String print = strings[89]
                        + returnCode.getValue() + strings[11] + reasonCode.getValue() + strings[54]
                        + exitDataLength.getValue() + strings[67] + meta + strings[77]
                        + keyToken + strings[8] + textLength.getValue() + strings[39]
                        + strings[21] + iVec + strings[32] + flagCount.getValue()
                        + strings[44] + cbits + strings[68]
                        + cvector + strings[63] + "\n";

                debug.text(16384L, className,
                        strings[96], print);
            }
                
            // A nonzero code from the decipher service ends the request; there is no further
            // fallback.
            if (returnCode.getValue() != 0)
            {
                RuntimeException exception = new RuntimeException(
                                    strings[92] +
                                    returnCode.getValue()
                                    + strings[58] + reasonCode.getValue() );
                if (null != debug)
                {
                    debug
                            .text
                            (16384L,
                             className,
                             strings[96],
                             strings[92] +
                                 returnCode.getValue()
                                 + strings[58] + reasonCode.getValue() );
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }
        }
        
        // AES has no software fallback: report the failure.
        if(this.hardwareFunc == this.EN_FUNC && 
           algorithm.equalsIgnoreCase(strings[79]))
        {
        
            // The same outcome table as in encrypt, with strings[95] as the catch-all message;
            // every branch throws.
            if ((returnCode.getValue() == 8 && reasonCode.getValue() == 10012
                    || returnCode.getValue() == 8 && reasonCode.getValue() == 2079)
                    && (isToken || isLabel))
            {
                String message = new String(strings[33] +
                                              invoked + " " +
                                              strings[66]
                                              + returnCode.getValue() + strings[58]
                                              + reasonCode.getValue());
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }
            else if(returnCode.getValue() == 8 && reasonCode.getValue() == 10128
                    && (isToken || isLabel))
            {
                String message = new String(strings[45] +
                                              invoked + " " +
                                              strings[66]
                                              + returnCode.getValue() + strings[58]
                                              + reasonCode.getValue());
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }
            else
            {
                String message = new String(strings[95]);
                RuntimeException exception = new RuntimeException (message);
                if (null != debug)
                {
                    debug.text(16384L,
                               className,
                               strings[96],
                               message);
                    debug.exception(16384L,
                                    className,
                                    strings[96],
                                    exception);
                    debug.exit(16384L,
                               className,
                               strings[96]);
                }
                throw (exception);
            }
        }



        // copy back the result.
        if (null != this.output)
            System.arraycopy(this.output, 0, output, outputOffset, this.textLength.getValue());

        // As in encrypt, len bytes go back to output at outputOffset and the working buffer is
        // dropped.
        this.output = null;

        if (null != debug)
            debug.exit(16384L, className, strings[96]);
        
    }


    
    /**
     * First decoding step: a single-character string has its only character
     * flipped, longer strings pass through unchanged.
     */
    private static char[] xorChars(String s)
    {
        // The loop body runs only once. Any length other than 1 returns the array untouched,
        // including the empty array. Length 1 leaves the loop because the while test repeats only
        // for length 0, which has already returned.
        char[] chars = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        // Only the single character is changed; decodeString then applies its own key on top.
        chars[0] ^= 0x24;
        return chars;
    }

    /**
     * Second decoding step: every character is XORed with a key that cycles
     * through five values.
     */
    private static String decodeString(char[] chars)
    {
        // Needed because the do-while body would otherwise touch chars[0] of an empty array.
        if (chars.length == 0) return "";
        int length = chars.length;
        int index = 0;
        do
        {
            int key;
            // The key depends only on the character's position. Example: index 7 gives 7 % 5 = 2
            // and key 110; index 10 gives 0 and key 46, so the five keys repeat every five
            // characters.
            switch (index % 5)
            {
            case 0:
                key = 46;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 35;
                break;
            default:
                key = 36;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        // Interning makes equal table entries share a single String instance.
        return new String(chars).intern();
    }

    /**
     * Non-final statics used as the starting rule count (0), the CSNBCKMJ version (1), the fixed
     * encipher/decipher rule count (2) and the two chaining-value lengths (8 and 16). Changing one
     * changes every request that uses it.
     */
    private static int VALUE_0 = 0;

    private static int VALUE_1 = 1;

    private static int VALUE_2 = 2;

    private static int VALUE_8 = 8;

    private static int VALUE_16 = 16;

    /**
     * Mode values callers pass to encrypt and decrypt; only ECB_MODE, CBC_MODE and CFB_MODE pass
     * the mode checks.
     */
    protected static final int ECB_MODE = 0;

    protected static final int CBC_MODE = 1;

    protected static final int CFB_MODE = 2;

    /**
     * Declared, but the mode checks in encrypt and decrypt reject it with strings[46], as they do
     * PCBC_MODE.
     */
    protected static final int OFB_MODE = 3;

    protected static final int PCBC_MODE = 4;

    /**
     * Values of hardwareFunc: NONE_FUNC until the first request; KM_FUNC for the KM services;
     * SY_FUNC for CSNBSYEJ and CSNBSYDJ; EN_FUNC for CSNBENCJ and CSNBDECJ.
     */
    protected static final int NONE_FUNC = 0;

    protected static final int KM_FUNC = 1;

    protected static final int SY_FUNC = 2;

    protected static final int EN_FUNC = 3;

    /**
     * Size of keyIdentifier and keyIdCopy. It is set during class initialization, which finishes
     * before any instance field initializer reads it.
     */
    private static int KEYTOKEN_BYTE_COUNT = 64;

    /**
     * Starts at NONE_FUNC for each instance. Only the selection step and the token or label
     * fallback change it, and nothing here sets it back to NONE_FUNC.
     */
    private int   hardwareFunc = NONE_FUNC;

}

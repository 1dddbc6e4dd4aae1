/*
 * Implements a message-digest provider that produces 16-byte digests by passing data to the
 * external `CSNBOWHJ` call on an `HIKM` object rather than hashing in Java. Callers' bytes pass
 * through `engineUpdate`, which collects them in a 2048-byte buffer and sends each full buffer to
 * `processBlocks` as an intermediate step. `engineDigest` then sends the partly filled remainder
 * as the final step and resets the object. State carries between calls in `workBuffer`, which is
 * handed to the call as a 128-byte chaining value, and in `firstBlock`, which chooses the rule
 * keyword for each call. Log and exception text comes from the `strings` table, which is built
 * once in a static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * CCA implementation of the MD5 message digest algorithm.
 */
public final class MD5 extends MessageDigestSpi implements Cloneable
{
    /**
     * Log and exception text, looked up by index throughout the class; it is filled before any
     * instance exists because the static initializer runs at class load.
     */
    private final static String strings[];
    static
    {
        strings = new String[] {
                /* [0] */ decode(""),
                /* [1] */ decode(""),
                /* [2] */ decode(""),
                /* [3] */ decode(""),
                /* [4] */ decode(""),
                /* [5] */ decode(""),
                /* [6] */ decode(""),
                /* [7] */ decode(""),
                /* [8] */ decode(""),
                /* [9] */ decode(""),
                /* [10] */ decode(""),
                /* [11] */ decode(""),
                /* [12] */ decode(""),
                /* [13] */ decode(""),
                /* [14] */ decode(""),
                /* [15] */ decode(""),
                /* [16] */ decode(""),
                /* [17] */ decode(""),
                /* [18] */ decode(""),
                /* [19] */ decode(""),
                /* [20] */ decode(""),
                /* [21] */ decode(""),
                /* [22] */ decode(""),
                /* [23] */ decode(""),
                /* [24] */ decode(""),
                /* [25] */ decode(""),
                /* [26] */ decode(""),
                };
    }

    /**
     * Both fields are set once at class load, and every trace call is guarded on `debug` being
     * non-null.
     */
    private static Debug debug          = null;
    private static String traceSource   = null;
    static
    {
        debug = Debug.getInstance(decode(""));
        traceSource = decode("");
    }

    /** Buffer size. */
    private final static int BLOCK_SIZE = 2048;

    /** The number of bytes comprising digest values. */
    private final static int DIGEST_LENGTH = 16;

    /** Used to store data pushed into the object. */
    private byte buffer[];
    /** Current offset w/i data buffer. */
    private int bufferOffset;
    /** Bytes remaining in data buffer. */
    private int bufferRemaining;

    /** Work area for digesting operations. */
    private byte workBuffer[];
    /** Array to store computed digest. */
    private byte digestValue[];
    /** Are we on the first block? */
    private boolean firstBlock = true;

    /**
     * Builds a fresh digest with empty buffers and `firstBlock` set, ready for the first
     * `engineUpdate`.
     */
    public MD5()
    {
        if (debug != null)
            debug.entry(16384L, traceSource, strings[0]);

        init();

        if (debug != null)
            debug.exit(16384L, traceSource, strings[0]);
    }

    /**
     * Copy constructor: it runs `init` through `this()` first, then overwrites every buffer with a
     * copy of the source's arrays so that the two objects never share chaining state.
     */
    private MD5(final MD5 that)
    {
        this();

        if (debug != null)
            debug.entry(8192L, traceSource, strings[0], that);

        this.buffer         = (byte[]) that.buffer.clone();
        this.bufferOffset   = that.bufferOffset;
        this.bufferRemaining= that.bufferRemaining;

        this.workBuffer     = (byte[]) that.workBuffer.clone();
        this.digestValue    = (byte[]) that.digestValue.clone();

        this.firstBlock     = that.firstBlock;

        if (debug != null)
            debug.entry(8192L, traceSource, strings[0]);
    }

    /**
     * Allocates all buffers anew and returns the object to the start-of-message state; the
     * constructor depends on it to create the arrays.
     */
    public void init()
    {
        if (debug != null)
            debug.entry(16384L, traceSource, strings[2]);

        buffer          = new byte[BLOCK_SIZE];
        bufferOffset    = 0;
        bufferRemaining = BLOCK_SIZE;

        // 128 bytes matches the `ChainingValueLength` that `processBlocks` passes with this array.
        workBuffer      = new byte[128];
        digestValue     = new byte[DIGEST_LENGTH];

        firstBlock = true;

        if (debug != null)
            debug.entry(16384L, traceSource, strings[2]);
    }

    /**
     * Unlike `init`, this reuses the existing arrays. Stale bytes left in `buffer` are harmless,
     * because only the first `bufferOffset` bytes are ever hashed at the final step.
     */
    protected void engineReset()
    {
        if (debug != null)
            debug.entry(16384L, traceSource, strings[26]);

                        bufferOffset    = 0;
                        bufferRemaining = BLOCK_SIZE;
                        Arrays.fill( workBuffer, (byte) 0);
                        Arrays.fill( digestValue, (byte) 0);
                        firstBlock = true;

        if (debug != null)
            debug.exit(16384L, traceSource, strings[26]);
    }

    protected int engineGetDigestLength()
    {
        if (debug != null)
        {
            debug.entry(16384L, traceSource, strings[3]);
            debug.exit(16384L, traceSource, strings[3], DIGEST_LENGTH);
        }

        return DIGEST_LENGTH;
    }

    /**
     * Wraps the single byte in a one-element array and defers to the array form, so both paths
     * share the same buffering.
     */
    protected synchronized void engineUpdate(byte value)
    {
        if (debug != null)
            debug.entry(16384L, traceSource, strings[1], new Byte(value));

        byte[] buffer = new byte[1];
        buffer[0] = value;
        engineUpdate (buffer,0,1);

        if (debug != null)
            debug.exit(16384L, traceSource, strings[1]);
    }

    /**
     * Appends `length` bytes from the caller's array, whose parameter shadows the field, hence
     * `this.buffer`. Each time the internal buffer fills, it is hashed at once. For example, with
     * `bufferOffset` 2000 and `length` 100, 48 bytes fill the buffer and are hashed, then the
     * remaining 52 are kept, leaving `bufferOffset` 52.
     */
    protected synchronized void engineUpdate(byte[] buffer, int offset, int length)
    {
        if (debug != null)
        {
            Object p[] = new Object [] {buffer, new Integer (offset), new Integer (length)};
            debug.entry(16384L, traceSource,  strings[1], p);
        }

        int i = 0;
        // Recomputes the free space from the offset rather than trusting the stored field.
        bufferRemaining = BLOCK_SIZE - bufferOffset;
        while (i < length)
        {
            // Uses `<=`, so a buffer filled exactly is hashed now instead of at the next call.
            if ( bufferRemaining <= length - i)     // Can fill buffer with remaining data
            {
                System.arraycopy(buffer, i+offset,
                        this.buffer, bufferOffset,
                        bufferRemaining);

                i +=bufferRemaining;

                // full block, process it
                processBlocks(this.buffer,0,this.buffer.length,null);

                bufferOffset = 0;
                bufferRemaining = BLOCK_SIZE;

            }
            else            // Buffer the data and leave
            {
                // The rest fits with room to spare, so it is only stored. Partial blocks are never
                // hashed until `engineDigest`.
                System.arraycopy(buffer, i+offset,
                        this.buffer, bufferOffset,
                        length - i);
                bufferOffset += length-i;
                bufferRemaining = BLOCK_SIZE - bufferOffset;
                break;

            }
        }  /* end while */

        if (debug != null)
            debug.exit(16384L, traceSource, strings[1]);
    }

    /**
     * Hashes the unprocessed tail, which may be empty when `bufferOffset` is 0, as the final step.
     * It then resets, so the object can start a new message.
     */
    protected byte[] engineDigest()
    {
        if (debug != null)
            debug.entry(16384L, traceSource, strings[4]);

        byte[] M1 = new byte[16];
        // Passing a non-null output array marks this as the final call and has the 16-byte digest
        // copied into `M1`.
        processBlocks(this.buffer,0,bufferOffset,M1);

        engineReset();

        if (debug != null)
            debug.exit(16384L, traceSource, strings[4], M1);

        return M1;
    }

    /**
     * Writes the digest into the caller's array at `offset` and returns 16, the number of bytes
     * written. It throws `DigestException` when `length` or the space left after `offset` is below
     * 16.
     */
    protected int engineDigest(byte[] buffer, int offset, int length) throws DigestException
    {
        if (debug != null)
        {
            Object p[] = new Object[] {buffer, new Integer (offset), new Integer(length)};
            debug.entry(16384L, traceSource, strings[4], p);
        }

        byte[] M1 = new byte[16];

        processBlocks(this.buffer,0,bufferOffset,M1);

        if (length < 16)
        {
            if (debug != null)
                debug.text(16384L, traceSource, strings[4], strings[21]);
            throw new DigestException(strings[23]);
        }
        else if ((buffer.length - offset) < 16)
        {
            if (debug != null)
                debug.text(16384L, traceSource, strings[4], strings[24]);
            throw new DigestException(strings[22]);
          }

        // Only after both size checks pass are the bytes copied and the state reset.
        System.arraycopy(M1,0,buffer,offset,16);
        engineReset();

        if (debug != null)
            debug.exit(16384L, traceSource, strings[4], 16);

        return 16;
    }

    /*
     * Return a copy of this object.
     * We need to store a new buffer *and* get all the CCA info.
     */
    public Object clone()
    {
        MD5 md5 = null;

        if (debug != null)
            debug.entry(16384L, traceSource, strings[25]);

        try
        {
            // `super.clone` copies the primitive fields, `firstBlock` included. The arrays are
            // then replaced with copies so that updating the clone leaves this object unchanged.
            md5 = (MD5) super.clone();
            md5.buffer = (byte []) this.buffer.clone();
            md5.bufferOffset = this.bufferOffset;
            md5.bufferRemaining = this.bufferRemaining;
            md5.workBuffer  = (byte []) this.workBuffer.clone();
            md5.digestValue = (byte []) this.digestValue.clone();

            if (debug != null)
                debug.exit(16384L, traceSource, strings[25], md5);

            return md5;
        }
        catch (CloneNotSupportedException ex)
        {
            /*
             * I don't think this can ever happen, but...
             */
            if (debug != null)
                debug.exception(16384L, traceSource, strings[25], ex);
        }

        if (debug != null)
            debug.exit(16384L, traceSource, strings[25], md5);

        // Reached only if `super.clone` throws, in which case `md5` is still null.
        return md5;
    }

    /**
     * Package-private routine to hash a data block.
     *
     * @param input the input buffer
     * @param inOff start offset in the input
     * @param inLen end offset (exclusive) of the data to digest
     * @param output the output buffer, or null for intermediate digesting
     */
    void processBlocks(final byte[] input,
            final int inOff,
            final int inLen,
            final byte [] output) throws RuntimeException

    {
        // Hashes `input[inOff..inLen)` in one external call. The keyword chosen from `firstBlock`
        // and `output` tells the call whether this is the first, a middle or the last piece, or a
        // whole message.
        if (debug != null)
            debug.entry(16384L, traceSource, strings[6],
                        new Object [] {input, new Integer (inOff), new Integer (inLen), output});


        HIKM                 hkm;
        hikmNativeInteger    retCode;
        hikmNativeInteger    reasonCode;
        byte[]               RuleArray;
        hikmNativeInteger    ExitDataLength;
        hikmNativeInteger    RuleArrayCount;
        byte[]               AlgorithmIdentifier;
        hikmNativeInteger    DataLength;
        byte[]               DataBuffer;
        hikmNativeInteger    ChainingValueLength;
        hikmNativeInteger    OutputDataLength;
        String               RuleArrayKeyword;

        hkm = new HIKM();
        retCode = new hikmNativeInteger(0);
        reasonCode = new hikmNativeInteger(0);
        RuleArray = new byte[4];
        ExitDataLength = new hikmNativeInteger(0);
        RuleArrayCount = new hikmNativeInteger(2);
        AlgorithmIdentifier = null;
        // `inLen` is an end index, not a count. A full block arrives as (0, 2048), giving 2048,
        // and a final call with `bufferOffset` 0 gives 0.
        DataLength = new hikmNativeInteger(inLen - inOff);
        DataBuffer = new byte[inLen-inOff];
        ChainingValueLength = new hikmNativeInteger(128);
        OutputDataLength = new hikmNativeInteger(DIGEST_LENGTH);

        // There are four cases. Final with `firstBlock` still set means the whole message goes in
        // this one call. Final after earlier calls ends a chain. Non-final with `firstBlock` set
        // starts a chain, and non-final otherwise continues one.
        if (output != null)         // Final call
        {
            if (firstBlock)     // nothing hashed before
            {
                RuleArrayKeyword = new String(strings[8]);
            }
            else                // earlier blocks already hashed
                  RuleArrayKeyword = new String(strings[19]);
        }
        else                        // Not final block, so only intermediate
        {
              if (firstBlock)     // first intermediate block
            {
                // Cleared only on intermediate calls; the final call leaves it for `engineReset`
                // to restore.
                firstBlock = false;
                RuleArrayKeyword = new String(strings[17]);
            }
            else                // later intermediate block
                  RuleArrayKeyword = new String(strings[12]);
        }
        try
        {
          // The keyword is passed as bytes in the encoding named by `strings[14]`. An unsupported
          // encoding is turned into an unchecked exception, because the digest methods cannot
          // throw checked ones.
          AlgorithmIdentifier = RuleArrayKeyword.getBytes(strings[14]);
        }
        catch (UnsupportedEncodingException uee)
        {
                if (debug != null)
                    debug.text(16384L, traceSource, strings[6], strings[10]);

                throw new RuntimeException(strings[5]);
        }

        // Copies the slice into a buffer of exactly `DataLength` bytes, so the call sees no bytes
        // outside the range.
        System.arraycopy(input,inOff, DataBuffer,0, inLen - inOff);

        try
        {
            // `workBuffer` carries the chaining state in and out of each call. `digestValue`
            // receives the 16-byte result, which is only used on the final call.
            hkm.CSNBOWHJ( retCode,  reasonCode,
                          ExitDataLength,RuleArray,
                          RuleArrayCount,AlgorithmIdentifier,
                          DataLength,DataBuffer,
                          ChainingValueLength,workBuffer,
                          OutputDataLength,digestValue);
        }
        catch (java.lang.IllegalArgumentException e)
        {
            if (debug != null)
                debug.exception(16384L, traceSource, strings[6], e);

            throw new RuntimeException(strings[16] + e);
        }

        if (debug != null)
            debug.text(16384L, traceSource, strings[6], strings[11] + retCode.getValue() + strings[7]  + reasonCode.getValue());

        // A non-zero return code fails the whole digest; the exception text includes both the
        // return and reason codes.
        if (retCode.getValue() != 0)
        {
            if (debug != null)
                debug.text(16384L, traceSource, strings[6], strings[18] + retCode.getValue() + strings[13]  + reasonCode.getValue());

            throw new RuntimeException(strings[18] + retCode.getValue() + strings[9] + reasonCode.getValue());
        }

        // Copies `output.length` bytes, so `output` must be no longer than `digestValue`; both
        // callers pass 16 bytes.
        if (output != null)
            System.arraycopy(digestValue,0,output,0,output.length);
        else
            if (debug != null)
                debug.text(16384L, traceSource, strings[6], strings[20]);

        if (debug != null)
            debug.exit(16384L, traceSource, strings[15]);
    }

    /** Reveals an encoded string constant. */
    private static String decode(String encoded)
    {
        // Applies `maskSingle`, then `unmask`, to the characters of `encoded`.
        return unmask(maskSingle(encoded));
    }

    /**
     * Returns the characters unchanged unless there is exactly one. The loop ends on its first
     * pass, since any length other than 1 returns and length 1 fails the `while` test.
     */
    private static char[] maskSingle(String s)
    {
        char[] chars = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);

        // a single character takes its own key
        chars[0] ^= 0x43;
        // A one-character input is therefore XORed twice, once here with 0x43 and again in
        // `unmask` with the index-0 key.
        return chars;
    }

    private static String unmask(char[] chars)
    {
        // An empty input returns at once, because the `do` loop below would otherwise read index 0
        // of an empty array.
        if (chars.length == 0) return "";
        int i = 0;
        do
        {
            int key;
            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2 and key
            // 10, and index 9 gives 4, which falls to the default key of 67.
            switch (i % 5)
            {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        // Interned so that equal results share one `String` instance.
        return new String(chars).intern();
    }
} /* end class */

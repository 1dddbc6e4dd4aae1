/*
 * Carries the parameters PBM.engineInit reads: a salt, a one-way function identifier, an iteration
 * count and a MAC algorithm identifier. The constructor checks these in a fixed order and stores
 * them only when all pass. The salt is copied on the way in and again on every read, so neither
 * the caller nor PBM can change the stored array. The trace and message table, Debug handle and
 * class name are built in the static initializer by xorChars and decodeString, which use a
 * different mask cycle from PBM's.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmParameterSpec implementation
 */
public class PBMParameterSpec implements AlgorithmParameterSpec
{

    /**
     * The salt
     */
    private byte[] salt;

    /**
     * The one-way function for pw processing
     */
    private AlgorithmId owf;

    /**
     * Iteration count for pw processing
     */
    private int iterationCount;

    /**
     * The mac algorithm
     */
    private AlgorithmId mac;

    /**
     * Tracing in every method below runs only when this handle is non-null.
     */
    private static Debug debug;

    /**
     * Class name for tracing and messages
     */
    private static String className;

    /**
     * Trace and message strings
     */
    private static final String[] strings;

    /**
     * Decode the strings, the debug component and the class name
     */
    static
    {
        // The table covers indexes 0 to 10, the highest index being read by getMac.
        strings = new String[11];
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        strings[2] = decodeString(xorChars(""));
        strings[3] = decodeString(xorChars(""));
        strings[4] = decodeString(xorChars(""));
        strings[5] = decodeString(xorChars(""));
        strings[6] = decodeString(xorChars(""));
        strings[7] = decodeString(xorChars(""));
        strings[8] = decodeString(xorChars(""));
        strings[9] = decodeString(xorChars(""));
        strings[10] = decodeString(xorChars(""));

        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }

    /**
     * Construct password based mac parameters
     */
    public PBMParameterSpec(byte[] salt,
                            AlgorithmId owf,
                            int iterationCount,
                            AlgorithmId mac) {

        // The iteration count is boxed so it can sit in the trace argument array next to the
        // object parameters.
        if (debug != null) {
            Object[] args = { salt, owf, new Integer(iterationCount), mac };
            debug.entry(16384L, className, strings[2], args);
        }

        // set the salt
        if (salt != null) {

            // make sure owf is specified
            if (owf != null) {

                // iteration count can't be negative
                if (iterationCount >= 0) {

                    // make sure mac is present
                    if (mac != null) {
                        // The salt is cloned so that later changes to the caller's array do not
                        // reach the spec; owf and mac are kept as the same references that were
                        // passed in.
                        this.salt = (byte[])(salt.clone());
                        this.owf = owf;
                        this.iterationCount = iterationCount;
                        this.mac = mac;
                    }
                    else
                    {
                        // debug
                        if (debug != null)
                            {debug.text(16384L, className, strings[2], strings[4]);}

                        throw new IllegalArgumentException(strings[4]);
                    }
                }
                else
                {
                    // debug
                    if (debug != null)
                        {debug.text(16384L, className, strings[2], strings[1]);}

                    // Only negative counts are refused; zero is stored, and PBM.engineInit rejects
                    // it later.
                    throw new IllegalArgumentException(strings[1]);
                }
            }
            else
            {
                // debug
                if (debug != null)
                    {debug.text(16384L, className, strings[2], strings[3]);}

                throw new IllegalArgumentException(strings[6]);
            }
        }
        else
        {
            // debug
            if (debug != null)
                {debug.text(16384L, className, strings[2], strings[5]);}

            // The checks run in the order salt, owf, iteration count, mac. The first null or
            // negative value throws IllegalArgumentException with no field set, and an empty salt
            // array passes.
            throw new IllegalArgumentException(strings[0]);
        }

        if (debug != null)
            {debug.exit(16384L, className, strings[2], strings[5]);}
    }

    /**
     * Get the salt
     */
    public byte[] getSalt() {

        // do tracing
        if (debug != null) {
            debug.entry(16384L, className, strings[9]);
            // When tracing, the trace gets its own clone, so it never shares an array with the
            // copy returned to the caller.
            debug.exit(16384L,
                 className,
                 strings[9],
                 (byte[])salt.clone());
        }
        // Each call returns a new copy, so PBM can zero the array it receives without affecting
        // this spec.
        return (byte[])salt.clone();

    }

    /**
     * Get owf
     */
    public AlgorithmId getOwf() {

        // do tracing
        if (debug != null) {
            debug.entry(16384L, className, strings[8]);
            debug.exit(16384L,
                 className,
                 strings[8],
                 owf);
        }
        // Returned by reference, with no copy, the same object that was passed to the constructor.
        return owf;
    }

    /**
     * Get iteration count
     */
    public int getIterationCount() {

        // do tracing
        if (debug != null) {
            debug.entry(16384L, className, strings[7]);
            debug.exit(16384L,
                 className,
                 strings[7],
                 iterationCount);
        }
        // May be zero, because the constructor accepts any value that is not negative.
        return iterationCount;
    }

    /**
     * Get mac
     */
    public AlgorithmId getMac() {

        // do tracing
        if (debug != null) {
            debug.entry(16384L, className, strings[10]);
            debug.exit(16384L,
                 className,
                 strings[10],
                 mac);
        }
        return mac;
    }

    /**
     *  simple string/char-array decoding logic
     */
    private static char[] xorChars(String s)
    {
        char c[] = s.toCharArray();

        // a single character is masked once
        while(c.length == 1)
        {
            if(c.length != 0)
            {
                // A one-char array is XORed once with 97; the break ends the loop, and other
                // lengths are left unchanged.
                c[0] ^= (char)97;
                break;
            }
        }
        return c;
    }

    private static String decodeString(char c[])
    {
        for(int i = 0; i < c.length; i++)
        {
            // The mask cycles through 27, 12, 16, 66 and 97 by index modulo 5; for example, index
            // 9 has remainder 4 and is XORed with 97.
            c[i] ^= (char)((i % 5) == 0 ? 27 :
                           (i % 5) == 1 ? 12 :
                           (i % 5) == 2 ? 16 :
                           (i % 5) == 3 ? 66 : 97);
        }
        return (new String(c)).intern();
    }

}

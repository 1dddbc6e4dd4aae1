/*
 * Implements a password-based MAC as a JCE MacSpi. engineInit checks a secret key and a
 * PBMParameterSpec, then hashes the key bytes joined to the salt again and again and uses the
 * result as the key of an inner Mac. After that, the update, doFinal and reset calls all pass
 * straight to that inner Mac, so a successful engineInit must come first. The static initializer
 * builds the provider name, the trace and message table, the Debug handle and the class name
 * through xorChars and decodeString, and every method reads that shared static state.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based mac implementation
 */
public final class PBM extends MacSpi implements Cloneable
{

    /**
     * length of the mac in bytes
     */
    private static final int MAC_LENGTH = 20;

    /**
     * block length in bytes
     */
    private static final int BLOCK_LENGTH = 64;

    /**
     * the preferred provider for the digest and the mac
     */
    private static final String providerName;

    /**
     * mac
     */
    private Mac mac;

    /**
     * Debug handle shared by all instances; each trace call below is guarded by a null check, so
     * no tracing happens when this is null.
     */
    private static Debug debug;

    /**
     * Class name for tracing and messages
     */
    private static String className;

    /**
     * trace and message strings
     */
    private static final String strings[];

    /**
     * Decode the provider name, the strings, the debug component and the class name
     */
    static
    {
        // Each static value is produced by passing the result of xorChars to decodeString; both
        // helpers work only on their argument, so they can run during class initialization.
        providerName = decodeString(xorChars(""));

        // The table must be large enough for the highest index read anywhere in the class, which
        // is 21 in engineDoFinal.
        strings = new String[22];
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
        strings[11] = decodeString(xorChars(""));
        strings[12] = decodeString(xorChars(""));
        strings[13] = decodeString(xorChars(""));
        strings[14] = decodeString(xorChars(""));
        strings[15] = decodeString(xorChars(""));
        strings[16] = decodeString(xorChars(""));
        strings[17] = decodeString(xorChars(""));
        strings[18] = decodeString(xorChars(""));
        strings[19] = decodeString(xorChars(""));
        strings[20] = decodeString(xorChars(""));
        strings[21] = decodeString(xorChars(""));

        // The Debug handle and class name are resolved once per class load and then reused by
        // every instance for tracing.
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }

    /**
     * Construct password based mac
     */
    public PBM() throws NoSuchAlgorithmException
    {

        // debug tracing
        if (debug != null)
            {debug.entry(16384L, className, strings[1]);}

        // check the provider before use
        IBMJCECCA.ensureInitialized();

        // debug tracing
        if (debug != null)
            {debug.exit(16384L, className, strings[1]);}

    }

    /**
     * Get the length of the mac
     */
    protected int engineGetMacLength()
    {

        // do tracing
        if (debug != null)
            {debug.entry(16384L, className, strings[2]);}

        // The length is the fixed constant rather than a value asked of the inner Mac, so it can
        // be read even before engineInit has created one.
        int rc = MAC_LENGTH;

        // tracing
        if (debug != null)
            {debug.exit(16384L, className, strings[2], rc);}

        return rc;
    }

    /**
     * Initialize the mac
     */
    protected void engineInit(Key  key,
                              AlgorithmParameterSpec params)
    throws InvalidKeyException,
        InvalidAlgorithmParameterException
    {

        // debug tracing
        if (debug != null)
            {debug.entry(16384L, className, strings[18], key, params);}

        // check key -- is it a secret key object
        if ((key != null) &&
            (key instanceof SecretKey))
        {
            // get the secret key value
            byte keyBytes[] = key.getEncoded();

            // make sure the key length is non-zero
            if ((keyBytes != null) &&
                (keyBytes.length != 0))
            {

                // make sure params is the correct type
                if (params instanceof PBMParameterSpec)
                {
                    // now extract the salt bytes and generate a message digest
                    byte[] saltBytes = ((PBMParameterSpec)params).getSalt();

                    // make sure the length is non-zero
                    if ((saltBytes != null) &&
                        (saltBytes.length != 0))
                    {
                        // get the iteration count
                        int iterationCount = ((PBMParameterSpec)params).getIterationCount();

                        // make sure it's at least one
                        if (iterationCount >= 1)
                        {
                            // make sure we have a one way function specified
                            AlgorithmId owf = ((PBMParameterSpec)params).getOwf();
                            // The checks run from the outside in: key null or not a SecretKey,
                            // then empty encoded key, then wrong spec type, then empty salt, then
                            // an iteration count below one, and here a null one-way function. Each
                            // failure throws at once from its else branch, so the first failing
                            // check decides which message the caller sees.
                            if (owf != null)
                            {
                                // get the one way function's algorithm name
                                String digAlg = owf.getName();

                                // is it a supported one?
                                if ((digAlg.equalsIgnoreCase(strings[16])) ||
                                    (digAlg.equalsIgnoreCase(strings[11])))
                                {
                                    // instantiate the digest
                                    MessageDigest digest;
                                    // Provider choice: if the preferred provider is not installed,
                                    // the provider named by strings[4] is asked instead, and a
                                    // NoSuchProviderException from either lookup falls back to any
                                    // installed provider. A NoSuchAlgorithmException from any of
                                    // these lookups reaches the outer catch.
                                    try
                                    {
                                        try
                                        {
                                            // use the preferred provider if it is installed
                                            if (Security.getProvider(providerName) == null)
                                                {digest = MessageDigest.getInstance(digAlg, strings[4]);}
                                            else
                                                {digest = MessageDigest.getInstance(digAlg, providerName);}
                                        }
                                        catch (NoSuchProviderException ex)
                                        {
                                            // debug
                                            if (debug != null)
                                                {debug.exception(16384L, className, strings[18], ex);}

                                            // fall back to any provider
                                            digest = MessageDigest.getInstance(digAlg);
                                        }
                                    }
                                    catch (NoSuchAlgorithmException ex)
                                    {
                                        // debug
                                        if (debug != null)
                                            {debug.exception(16384L, className, strings[18], ex);}

                                        // The accepted names only pass a string comparison, so an
                                        // accepted name may still be offered by no provider; that
                                        // case ends here as InvalidAlgorithmParameterException,
                                        // which engineInit declares, instead of
                                        // NoSuchAlgorithmException.
                                        throw new InvalidAlgorithmParameterException(strings[7] +
                                                                                     digAlg +
                                                                                     strings[13]);
                                    }

                                    // OK, now instantiate the mac object
                                    AlgorithmId macAlgId = ((PBMParameterSpec)params).getMac();
                                    // The MAC algorithm is resolved before any hashing, so a
                                    // missing or unsupported MAC throws before the iteration work
                                    // is done.
                                    if (macAlgId != null)
                                    {
                                        // make sure the proper one was used
                                        String macAlg = macAlgId.getName();
                                        // Just as with the digest, exactly two names are accepted,
                                        // and they are compared without regard to case.
                                        if ((macAlg.equalsIgnoreCase(strings[10])) ||
                                            (macAlg.equalsIgnoreCase(strings[6])))
                                        {
                                            // This is the same three-step provider choice as for
                                            // the digest; on success the field mac is replaced,
                                            // and all later update, doFinal and reset calls go to
                                            // this instance.
                                            try
                                            {
                                                try
                                                {
                                                    // check the provider
                                                    if (Security.getProvider(providerName) == null)
                                                        {mac = Mac.getInstance(macAlg, strings[4]);}
                                                    else
                                                        {mac = Mac.getInstance(macAlg, providerName);}
                                                }
                                                catch (NoSuchProviderException ex)
                                                {
                                                    // debug
                                                    if (debug != null)
                                                        {debug.exception(16384L, className, strings[18], ex);}

                                                    // fall back to any provider
                                                    mac = Mac.getInstance(macAlg);
                                                }
                                            }
                                            catch (NoSuchAlgorithmException ex)
                                            {
                                                // debug
                                                if (debug != null)
                                                    {debug.exception(16384L, className, strings[18], ex);}

                                                // If no provider offers an accepted MAC name, the
                                                // failure surfaces here with the same message form
                                                // as an unsupported name.
                                                throw new InvalidAlgorithmParameterException(strings[17] +
                                                                                             macAlg +
                                                                                             strings[13]);
                                            }
                                        }
                                        else
                                        {
                                            // debug
                                            if (debug != null)
                                                {debug.text(16384L, className, strings[18], strings[17] + macAlg + strings[13]);}

                                            throw new InvalidAlgorithmParameterException(strings[17] +
                                                                                         macAlg +
                                                                                         strings[13]);
                                        }
                                    }
                                    else
                                    {
                                        // debug
                                        if (debug != null)
                                            {debug.text(16384L, className, strings[18], strings[15]);}

                                        throw new InvalidAlgorithmParameterException(strings[15]);
                                    }

                                    // create a data buffer to hold the key and salt
                                    byte[] keySaltBytes = new byte[keyBytes.length + saltBytes.length];
                                    // The hash input is the key bytes followed by the salt bytes.
                                    // For a 5-byte key and an 8-byte salt the buffer is 13 bytes,
                                    // with the key at 0 to 4 and the salt at 5 to 12.
                                    System.arraycopy(keyBytes, 0, keySaltBytes, 0, keyBytes.length);
                                    System.arraycopy(saltBytes, 0, keySaltBytes, keyBytes.length, saltBytes.length);

                                    // now perform the hash on the concatenated key and salt bytes
                                    // and iteration count times
                                    do
                                    {
                                        // The do-while hashes once before testing, so it runs
                                        // exactly iterationCount times. With a count of 3 the
                                        // first digest runs, then --count gives 2, then 1, then 0,
                                        // which ends the loop after the third digest. Each round
                                        // hashes the previous output, so the derived key is as
                                        // long as one digest output.
                                        keySaltBytes = digest.digest(keySaltBytes);
                                    }
                                    while (--iterationCount > 0);

                                    // wrap the derived bytes in a secret key for the mac
                                    Key keyObj = new SecretKeySpec(keySaltBytes, strings[1]);

                                    // initialize the mac
                                    mac.init(keyObj);

                                    // zero our bytes
                                    for (int i=0; i < keyBytes.length; ++i)
                                        {keyBytes[i] = 0x0;}
                                    // saltBytes came from getSalt, which returns a clone, so
                                    // clearing it here leaves the spec's own salt unchanged and
                                    // the same spec can be used for another init.
                                    for (int i=0; i < saltBytes.length; ++i)
                                        {saltBytes[i] = 0x0;}
                                    digest = null;
                                }
                                else
                                {
                                    // debug
                                    if (debug != null)
                                        {debug.text(16384L, className, strings[18], strings[7] + digAlg + strings[19]);}

                                    // A one-way function name outside the two accepted ones is
                                    // refused here, before any provider lookup.
                                    throw new InvalidAlgorithmParameterException(strings[7] + digAlg + strings[13]);
                                }
                            }
                            else
                            {
                                // debug
                                if (debug != null)
                                    {debug.text(16384L, className, strings[18], strings[5]);}

                                throw new InvalidAlgorithmParameterException(strings[5]);
                            }
                        }
                        else
                        {
                            // debug
                            if (debug != null)
                                {debug.text(16384L, className, strings[18], strings[9]);}

                            // Zero and negative counts end here. PBMParameterSpec itself accepts
                            // zero, so a spec built with zero passes its constructor but fails at
                            // this point.
                            throw new InvalidAlgorithmParameterException(strings[9]);
                        }
                    }
                    else
                    {
                        // debug
                        if (debug != null)
                            {debug.text(16384L, className, strings[18], strings[14]);}

                        // An empty salt array is refused here, although the spec constructor
                        // accepts it.
                        throw new InvalidAlgorithmParameterException(strings[14]);
                    }
                }
                else
                {
                    // debug
                    if (debug != null)
                        {debug.text(16384L, className, strings[18], strings[3]);}

                    // Any other parameter type fails here, null included, because instanceof is
                    // false for null.
                    throw new InvalidAlgorithmParameterException(strings[3]);
                }
            }
            else
            {
                // debug
                if (debug != null)
                    {debug.text(16384L, className, strings[18], strings[8]);}

                // A SecretKey whose getEncoded returns null or an empty array is treated as an
                // invalid key.
                throw new InvalidKeyException(strings[8]);
            }
        }
        else
        {
            // debug
            if (debug != null)
                {debug.text(16384L, className, strings[18], strings[12]);}

            throw new InvalidKeyException(strings[12]);
        }

        // debug tracing
        if (debug != null)
            {debug.exit(16384L, className, strings[18]);}
    }

    /**
     * Update the mac with the input data
     */
    protected void engineUpdate(byte input) {

        // do tracing
        if (debug != null) {
            // This method and the other forwarding methods need a prior successful engineInit: the
            // field mac stays null until then, so the call after this trace would throw
            // NullPointerException.
            debug.entry(16384L, className, strings[20], new Byte(input));
        }

        // update the mac
        mac.update(input);

        // do tracing
        if (debug != null) {
            debug.exit(16384L, className, strings[20]);
        }
    }

    /**
     * Update the mac with the input data
     */
    protected void engineUpdate(byte input[],
                    int inOffset,
                    int inLength) {

        // do tracing
        if (debug != null) {
            // The arguments are boxed into an array only when tracing is on, so the untraced path
            // allocates nothing.
            Object[] args = { input,
                              new Integer(inOffset),
                              new Integer(inLength) };
            debug.entry(16384L, className, strings[20], args);
        }

        // update the mac
        mac.update(input, inOffset, inLength);

        // do tracing
        if (debug != null) {
            debug.exit(16384L, className, strings[20]);
        }

    }

    /**
     * Complete, finalize, output the mac
     */
    protected byte[] engineDoFinal() {

        // do tracing
        if (debug != null) {
            debug.entry(16384L, className, strings[21]);
        }

        // get the mac
        byte rc[] = mac.doFinal();

        // do tracing
        if (debug != null) {
            // Mac.doFinal also resets the inner Mac while keeping its derived key, so a new series
            // of updates can follow without calling engineInit again.
            debug.exit(16384L, className, strings[21], rc);
        }

        return rc;
    }

    /**
     * Reset the mac
     */
    protected void engineReset() {

        // do tracing
        if (debug != null) {
            // Mac.reset drops only the input gathered so far; the key derived in engineInit stays
            // in place.
            debug.entry(16384L, className, strings[0]);
        }

        // reset the mac
        mac.reset();

        // do tracing
        if (debug != null) {
            debug.exit(16384L, className, strings[0]);
        }
    }

    /**
     * Clone the mac, with a copy of the inner mac of its own
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the fields shallowly, so without the next step the original and the
        // copy would share one inner Mac and see each other's updates.
        PBM copy = (PBM) super.clone();
        // Before engineInit the field mac is null, and the copy is left uninitialized too. If the
        // inner Mac cannot be cloned, Mac.clone throws CloneNotSupportedException, and it
        // propagates to the caller.
        if (mac != null)
            {copy.mac = (Mac) mac.clone();}
        return copy;
    }

     /**
     *  simple string/char-array decoding logic
     */
    private static char[] xorChars(String s)
    {
        // Only an array of exactly one char is changed: that char is XORed with 59, and the break
        // ends the loop after one pass. Arrays of any other length are returned as they came in.
        char c[] = s.toCharArray();

        // a single character is masked once
        while(c.length == 1)
        {
            if(c.length != 0)
            {
                c[0] ^= (char)59;
                break;
            }
        }
        return c;
    }

    /**
     * Masks each char in place with a value chosen by its index modulo 5: 113, 24, 35, 29 and 59
     * for remainders 0 to 4. For example, index 7 has remainder 2 and is XORed with 35. XOR undoes
     * itself, so applying the same cycle twice gives back the input.
     */
    private static String decodeString(char c[])
    {
        for(int i = 0; i < c.length; i++)
        {
            c[i] ^= (char)((i % 5) == 0 ? 113 :
                           (i % 5) == 1 ? 24 :
                           (i % 5) == 2 ? 35 :
                           (i % 5) == 3 ? 29 : 59);
        }
        // Interning returns the shared canonical instance, so equal decoded strings across the
        // class are one object.
        return (new String(c)).intern();
    }

}

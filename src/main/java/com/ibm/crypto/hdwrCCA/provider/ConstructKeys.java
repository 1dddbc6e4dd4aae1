/*
 * Rebuilds public, private and secret key objects from their encoded bytes. Public and private
 * keys go through a KeyFactory taken from the provider named by strings[3] when it is installed,
 * otherwise from the one named by strings[0]. They fall back to any installed provider only when
 * the algorithm is unknown to the chosen one. Secret keys are wrapped directly in a SecretKeySpec.
 * Every method reports entry, exit and caught exceptions to an optional Debug tracer, and all its
 * text is built once in the static initializer through the two unmasking helpers.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// This class does not need to be public
final class ConstructKeys
{
    /**
     * Tracer for entry, exit and exception events; it stays null when Debug.getInstance gives
     * none, so every use is guarded by a null check.
     */
    private static Debug debug = null;
    private static String className = null;

    /**
     * Shared text looked up by index: 0 and 3 are provider names, 1, 5 and 6 label the three build
     * methods in traces, and 2 and 4 surround the algorithm in the unknown-algorithm message.
     */
    private static final String strings[];

    static {
        // The array is filled before debug and className, and all of it runs before any static
        // method can be called, so the build methods read these fields without checks.
        strings = new String[7];
        strings[0] = xorToString(xorToChars(""));

        strings[1] = xorToString(xorToChars(""));

        strings[2] = xorToString(xorToChars(""));

        strings[3] = xorToString(xorToChars(""));

        strings[4] = xorToString(xorToChars(""));

        strings[5] = xorToString(xorToChars(""));

        strings[6] = xorToString(xorToChars(""));

        debug = Debug.getInstance(xorToString(xorToChars("")));

        className = xorToString(xorToChars(""));
    }

   /*
    * Constructs a <code>PublicKey</code> of the proper format.
    * @param data Public key data in X.509 encoding.
    * @param algID Key algorithm.
    *
    * Returns null if the key data cannot be decoded.
    * @exception NoSuchAlgorithmException If an unrecognized algorithm
    *     was specified.
    */
    static final PublicKey buildPublicKey(byte[] data, String algID)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Stays null and is returned as such when the bytes are not valid X.509 or the named
        // provider is missing.
        PublicKey pubKey = null;
        if (debug != null) {
            debug.entry(16384L, className, strings[1],
                        data, algID);
        }
        try {
            KeyFactory factory = null;
            // Prefers the provider named by strings[3] when installed; otherwise it asks for
            // strings[0] by name, which throws NoSuchProviderException if that one is absent too.
            if (Security.getProvider(strings[3]) == null)
                factory = KeyFactory.getInstance(algID, strings[0]);
            else
                factory = KeyFactory.getInstance(algID, strings[3]);
            pubKey = factory.generatePublic(new X509EncodedKeySpec(data));
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[1],
                                e);
            }
            // The second attempt lets the JCA pick any installed provider that supports algID, and
            // the same data is decoded again.
            try {
                KeyFactory factory = KeyFactory.getInstance(algID);
                pubKey = factory.generatePublic(new X509EncodedKeySpec(data));
            } catch (NoSuchAlgorithmException ee) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[1],
                                    ee);
                }
                // Only an algorithm that no provider supports escapes to the caller; the original
                // exception is not attached as the cause.
                throw new NoSuchAlgorithmException(strings[2] +
                                                   algID + strings[4]);
            } catch (InvalidKeySpecException ee) {
                // Bad encoding on the fallback path is swallowed, leaving pubKey null.
                if (debug != null) {
                    debug.exception(16384L, className, strings[1],
                                    ee);
                }
            }
        } catch (InvalidKeySpecException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[1],
                                e);
            }
        } catch (NoSuchProviderException nspe) {
            // A missing named provider returns null without trying the fallback lookup used for an
            // unknown algorithm.
            if (debug != null) {
                debug.exception(16384L, className, strings[1],
                                nspe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[1], pubKey);
        }
        return pubKey;
    }

   /*
    * Constructs a <code>PrivateKey</code> of the proper format.
    * @param data Private key data in PKCS#8 encoding.
    * @param algID Key algorithm.
    *
    * Returns null if the key data cannot be decoded.
    * @exception NoSuchAlgorithmException If an unrecognized algorithm
    *     was specified.
    */
    static final PrivateKey buildPrivateKey(byte[] data, String algID)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Same flow as buildPublicKey, but decodes PKCS#8 bytes with generatePrivate; null is
        // returned on bad encoding or a missing named provider.
        PrivateKey privKey = null;
        if (debug != null) {
            debug.entry(16384L, className, strings[6],
                        data, algID);
        }
        try {
            KeyFactory factory = null;
            if (Security.getProvider(strings[3]) == null)
                factory = KeyFactory.getInstance(algID, strings[0]);
            else
                factory = KeyFactory.getInstance(algID, strings[3]);
            privKey = factory.generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[6],
                                e);
            }
            try {
                KeyFactory factory = KeyFactory.getInstance(algID);
                privKey =
                    factory.generatePrivate(new PKCS8EncodedKeySpec(data));
            } catch (NoSuchAlgorithmException ee) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[6],
                                    ee);
                }
                // As in buildPublicKey, an algorithm unknown to every provider is the only failure
                // rethrown.
                throw new NoSuchAlgorithmException(strings[2] +
                                                   algID + strings[4]);
            } catch (InvalidKeySpecException ee) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[6],
                                    ee);
                }
            }
        } catch (InvalidKeySpecException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[6],
                                e);
            }
        } catch (NoSuchProviderException nspe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[6],
                                nspe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[6], privKey);
        }

        return privKey;
    }

   /*
    * Constructs a <code>SecretKey</code> of the proper format.
    * @param data Secret key data.
    * @param algID Algorithm ID.
    */
    static final SecretKey buildSecretKey(byte[] data, String algID)
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[5],
                        data, algID);
        }
        // No provider lookup or check of algID happens here; SecretKeySpec itself rejects a null
        // algID or a null or empty data array with IllegalArgumentException.
        SecretKeySpec key = new SecretKeySpec(data, algID);
        if (debug != null) {
            debug.exit(16384L, className, strings[5], key);
        }
        return key;
    }

    // Single-character strings get an extra mask on their first character
    private static char[] xorToChars(String s)
    {
        char[] data = s.toCharArray();
        // Only a one-character string gets the extra step; longer or empty input passes through
        // untouched.
        if (data.length != 1) return data;
        // Combined with the first key of 126 in xorToString, a one-character input ends up masked
        // by 106 ^ 126 = 20 in total.
        data[0] = (char) ((int) data[0] ^ 0x6a);
        return data;
    }

    // Unmasks each character with a five-value repeating key
    private static String xorToString(char[] data)
    {
        // Needed because the do-while body runs once before its test and would index data[0] of an
        // empty array.
        if (data.length == 0) return "";
        int index = 0;
        do {
            int key;
            // The key cycles by position. For example, index 7 gives 7 % 5 = 2 and key 1, while
            // index 9 gives 4 and the default 106.
            switch (index % 5) {
            case 0 : key = 126;
                break;
            case 1 : key = 71;
                break;
            case 2 : key = 1;
                break;
            case 3 : key = 125;
                break;
            default: key = 106;
                break;
            }
            // Overwrites the caller's array in place, so the argument cannot be reused as the
            // masked input.
            data[index] = (char) (data[index] ^ key);
            index++;
        } while (index < data.length);
        // Interned so that equal results share one String instance.
        return (new String(data)).intern();
    }
}

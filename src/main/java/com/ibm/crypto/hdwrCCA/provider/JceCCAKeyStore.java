/*
 * Implements a keystore service that holds private keys as hardware key tokens. Software RSA and
 * DSA private keys are converted into hardware keys through KeyPairUtils when set, and every token
 * is sealed with a password-based KeyProtector. Entries live in a Hashtable keyed by lower-cased
 * alias, and each is one of three wrappers: a hardware key with its certificate chain, a
 * certificate, or a sealed secret key. The getters, type checks and alias searches tell these
 * apart with instanceof. engineStore writes a versioned binary stream of all entries followed by a
 * digest seeded with the password, and engineLoad reads the same layout back and checks that
 * digest when a password is given. A WrapperKey passes hardware attributes to the next conversion
 * through the shared pendingAttribs field, and writes and loads lock on the entries table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAParameterSpec;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Each instance keeps its own entries and pending attributes. The format tags, the strings table
 * and the debug handle are static and shared by all instances.
 */
final public class JceCCAKeyStore extends KeyStoreSpi {

    /**
     * engineStore writes this as an int straight after the format tag, and engineLoad rejects any
     * stream whose second field differs from it.
     */
    private static final int MAGIC_NUMBER = 306008024;
    /**
     * engineStore writes this tag first. engineLoad accepts either this value or legacyFormatTag
     * as the opening field.
     */
    private static final String storeFormatTag;
    /**
     * Only checked when loading; engineStore never writes it.
     */
    private static final String legacyFormatTag;

    /**
     * Each of these int markers is written before an entry's alias. engineLoad picks the entry
     * layout from the marker and skips any other value without reading a body for it.
     */
    private static final int ENTRY_TYPE_HW_KEY = 1;
    private static final int ENTRY_TYPE_CERT = 2;
    private static final int ENTRY_TYPE_SECRET_KEY = 3;
    /**
     * Hardware key entries carry this as an int. engineGetKey rebuilds an RSAPrivateHWKey for 1
     * and a DSAPrivateHWKey for 0. engineLoad builds RSAKeyHWAttributes only for 1 and
     * DSAKeyHWAttributes for any other value.
     */
    private static final int KEY_TYPE_DSA = 0;
    private static final int KEY_TYPE_RSA = 1;

    /**
     * Set once in the static initialiser. When it is null every trace call is skipped, so tracing
     * costs only a null check.
     */
    private static Debug debug;
    private static String debugSource;
    /**
     * Indexed table of messages, debug method names, algorithm and provider names and fixed digest
     * input, filled in the static initialiser. Callers index it directly, so every index used in
     * the methods must stay within its 53 slots.
     */
    private static final String[] strings;

    // Entries of this keystore, keyed by lower-cased alias.
    private Hashtable entries = new Hashtable();
    // Hardware attributes supplied by a WrapperKey for the key being stored.
    // They are cleared once that key has been converted to a hardware key,
    // so that they are not used for the next key.
    private KeyHWAttributes pendingAttribs = null;

    /**
     * A new instance has no entries. engineLoad with a null stream keeps it empty; any other load
     * replaces the table.
     */
    public JceCCAKeyStore() {
    }

    /**
     * Returns the key for the given alias, recovered with the given password.
     * The stored tokens are decrypted on each call.
     */
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (debug != null) {
            debug.entry(16384L, 
                        debugSource, strings[30], alias, password);
        } 
        // A null or empty alias is rejected before lookup. This IllegalArgumentException escapes
        // as is because it is thrown before the try block that converts every other failure.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[28] );
            if (debug != null) {
                debug.exception(16384L, 
                                debugSource, strings[30], e);
                debug.exit(16384L, 
                           debugSource, strings[30]); 
            }
            throw e;
        }

        Key key = null;
        try {
            // Every writer keys the table by the alias lower-cased with the default locale, so
            // lookups here are case-insensitive.
            Object entry = entries.get(alias.toLowerCase() );
            // A certificate entry or an unknown alias gives null rather than an exception, because
            // neither holds a key.
            if (entry == null || entry instanceof TrustedCertEntryV2W) {
                return null;
            }

            // Decrypt the token with the supplied password.
            KeyProtector protector = new KeyProtector(password);

            // Both tokens are recovered with the protector built from the caller's password. The
            // external token is optional and stays null when none was stored, which engineStore
            // records as a zero length.
            if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwEntry = (HWKeyEntryV3W)entry;
                byte[] token = protector.recover(hwEntry.storeEntry.encToken);
                byte[] externalKeyToken = null;
                if(hwEntry.storeEntry.externalKeyToken != null) {
                    externalKeyToken = protector.recover(hwEntry.storeEntry.externalKeyToken);
                }
                // RSA keys are rebuilt from the two tokens and the stored attributes. engineLoad
                // creates RSAKeyHWAttributes for this key type, so the cast matches entries that
                // came from a stream.
                if(hwEntry.storeEntry.keyType == KEY_TYPE_RSA) {
                    key = new com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey(token, externalKeyToken, (RSAKeyHWAttributes)hwEntry.storeEntry.keyAttribs);
                } else if(hwEntry.storeEntry.keyType == KEY_TYPE_DSA) {
                    // A DSA token is rebuilt without stored domain parameters, so p, q and g come
                    // from the public key of the first certificate in the chain. The entry must
                    // therefore hold a chain whose first certificate has a DSA public key. Any
                    // other stored key type leaves key null, and null is returned.
                    java.security.interfaces.DSAPublicKey publicKey = (java.security.interfaces.DSAPublicKey)hwEntry.chain[0].getPublicKey();
                    java.security.interfaces.DSAParams dsaParams = publicKey.getParams();
                    key = new com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey(token, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG(), (DSAKeyHWAttributes)hwEntry.storeEntry.keyAttribs);
                }

            } else if(entry instanceof SecretKeyEntry) {
                SecretKeyEntry se = (SecretKeyEntry) entry;
                try {
                    // Secret keys are held as a SealedObject and opened by the protector. A
                    // failure is traced and rethrown as KeyStoreException carrying the alias, and
                    // the outer catch then turns that into UnrecoverableKeyException.
                    key = protector.unseal(se.sealedKey);
                } catch (Exception e) {
                    if(debug != null) { debug.exception(16384L, debugSource, strings[30], e); }
                    throw new KeyStoreException(e.getMessage() + strings[31] + alias + strings[27] + strings[29]);
                }
            }

            if (debug != null) {
                debug.exit(16384L, debugSource, 
                           strings[30], key);
            }
            return key;
            
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, 
                                debugSource, strings[30], e);
            }
            UnrecoverableKeyException ut = new UnrecoverableKeyException(e.getMessage());
            throw ut;
        }
    }


    /**
     * Returns a copy of the chain array stored with a hardware key entry. The array clone is
     * shallow: the certificates are shared, but replacing slots in the returned array does not
     * change the stored chain. Certificate entries, secret key entries, unknown aliases and key
     * entries without a chain all give null.
     */
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
	if (debug != null) {
	    debug.entry(16384L, debugSource, strings[45], alias);
	}
	if (null == alias || "".equals(alias)) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[44] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[45], e);
                debug.exit(16384L, debugSource, strings[45]);
            }
            throw e;
        }

	java.security.cert.Certificate[] chain = null;
        Object entry = entries.get(alias.toLowerCase());

	if (entry != null &&
	    entry instanceof HWKeyEntryV3W &&
	    ((HWKeyEntryV3W)entry).chain != null) {
            chain = (java.security.cert.Certificate[])
		        ((HWKeyEntryV3W)entry).chain.clone();
	}

	if (debug != null) {
	    debug.exit(16384L, debugSource, strings[45], chain);
	}

	return chain;
    }

    /**
     * For a certificate entry this returns its certificate. For a hardware key entry it returns
     * the first certificate of the chain, whose public key was used to convert a software private
     * key. Secret key entries and unknown aliases give null.
     */
    public java.security.cert.Certificate engineGetCertificate(String alias) {
	if (debug != null) {
            debug.entry(16384L, debugSource, strings[22], alias);
        }
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[23] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[22], e);
                debug.exit(16384L, debugSource, strings[22]);
            }
            throw e;
        }

        java.security.cert.Certificate cert = null;
	Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
           if (entry instanceof TrustedCertEntryV2W) {
               cert = ((TrustedCertEntryV2W)entry).cert;
	   } else if ((entry instanceof HWKeyEntryV3W) &&
		      ((HWKeyEntryV3W)entry).chain != null) {
	       cert = ((HWKeyEntryV3W)entry).chain[0];
	   }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[22], cert);
        }
        return cert;
    }

    /**
     * Returns a new Date copied from the stored time, so callers cannot change the entry's date
     * through it. The time is set when a setter creates the entry or when engineLoad reads it
     * back. Unknown aliases give null.
     */
    public java.util.Date engineGetCreationDate(String alias) {
	if (debug != null) {
            debug.entry(16384L, debugSource, strings[18], alias);
        }
	java.util.Date creationDate = null;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
	    if (entry instanceof TrustedCertEntryV2W) {
		creationDate = new java.util.Date(((TrustedCertEntryV2W)
						   entry).storeEntry.date.getTime());
	    } else if (entry instanceof HWKeyEntryV3W) {
		creationDate = new java.util.Date(((HWKeyEntryV3W)
		                                   entry).storeEntry.date.getTime());
	    } else if(entry instanceof SecretKeyEntry) {
		creationDate = new java.util.Date(((SecretKeyEntry)entry).date.getTime());
            }
        }

	if (debug != null) {
            debug.exit(16384L, debugSource, strings[18], creationDate);
        }
        return creationDate;
    }

    /**
     * Assigns the given key to the given alias, protecting it with the
     * given password.
     *
     * <p> Software RSA and DSA private keys are converted into hardware
     * keys before they are stored. A <code>WrapperKey</code> supplies the
     * hardware attributes for the key it wraps.
     *
     * @param alias the alias to use
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param certChain the certificate chain for the corresponding public
     * key (only required if the given key is of type
     * <code>java.security.PrivateKey</code>).
     *
     * @exception KeyStoreException if the alias or the key is empty, or
     *                                  the key cannot be stored
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password,
				  java.security.cert.Certificate certChain[])
        throws KeyStoreException {

	// The four arguments are packed into one array so the trace call can take them as a single
	// value.
	if (debug != null) {
	    Object args[] = new Object[4];
	    args[0] = alias;
	    args[1] = key;
	    args[2] = password;
	    args[3] = certChain;
            debug.entry(16384L, debugSource, strings[6], args);
        }

	// Argument failures here are wrapped in KeyStoreException, whereas the getters throw the
	// IllegalArgumentException itself.
	if (null == alias || "".equals(alias)) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[1] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[6], e);
                debug.exit(16384L, debugSource, strings[6]);
            }
            throw new KeyStoreException(e);
        }
        if (null == key) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[4] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[6], e);
                debug.exit(16384L, debugSource, strings[6]);
            }
            throw new KeyStoreException(e);
        }



        // The whole conversion runs under the entries lock, which is the only place pendingAttribs
        // is read or written. The lock is reentrant, so the nested call made for a WrapperKey
        // enters it again and consumes the attributes before any other writer can.
        synchronized(entries) {
        try {
            // This one protector, built from the caller's password, protects every token and the
            // sealed secret key this call creates.
            KeyProtector protector = new KeyProtector(password);
	
            // A private key becomes a hardware key entry. It holds the protected token, an
            // optional protected external token, the hardware attributes and the encoded chain,
            // under the lower-cased alias.
            if (key instanceof PrivateKey) {      
    	        HWKeyEntryV3W keyEntry = new HWKeyEntryV3W();
                keyEntry.storeEntry = new HWKeyEntryV3KS();
                keyEntry.storeEntry.date = new java.util.Date();
                keyEntry.storeEntry.alias = new String(alias.toLowerCase());

		// A key that is already a hardware RSA key is not converted. Its token and optional
		// external token are protected, and its type and usage are copied into new attributes.
		if(key instanceof com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey) {
                    keyEntry.storeEntry.keyType = KEY_TYPE_RSA;
                    keyEntry.storeEntry.encToken = protector.protect(((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)key).getToken());
                    byte[] externalKeyToken = ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)key).getExternalKeyToken();
		    if(externalKeyToken != null) {
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[6], strings[7]);
                        }
		        keyEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
		    } else {
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[6], strings[2]);
                        }
			keyEntry.storeEntry.externalKeyToken = null;
		    }
		    keyEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)key).getType(), ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)key).getUsage());
                } else if(key instanceof com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey) {
                    // A hardware DSA key has no external token, and its usage byte is always
                    // stored as 3.
                    keyEntry.storeEntry.keyType = KEY_TYPE_DSA;
                    keyEntry.storeEntry.encToken = protector.protect(((com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey)key).getToken());
		    keyEntry.storeEntry.externalKeyToken = null;
		    keyEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(((com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey)key).getType(), (byte) 3);
                } else if((key instanceof java.security.interfaces.RSAPrivateKey) ||
                          (key instanceof java.security.interfaces.RSAPrivateCrtKey)) {
                    // A software RSA key is converted. KeyPairUtils is set up for the modulus size
                    // and the pending attributes, then builds a hardware key from the
                    // certificate's public key and the private key. Without a preceding
                    // WrapperKey, the attributes default to type 2 and usage 4.
                    KeyPairUtils keyPairUtils = new KeyPairUtils();
		    if(pendingAttribs == null) {
		        pendingAttribs = new RSAKeyHWAttributes((byte) 2, (byte) 4);
                    }
		    // The key size passed is the modulus bit length, so a 2048-bit modulus gives 2048.
		    // pendingAttribs must be RSAKeyHWAttributes here. DSA attributes from a WrapperKey
		    // make the cast throw, and the outer catch reports that as KeyStoreException.
		    keyPairUtils.initRSA(((java.security.interfaces.RSAPrivateKey)key).getModulus().bitLength(), null, (RSAKeyHWAttributes)pendingAttribs, null);
                    // Cleared right after set-up and before generation, so attributes from one
                    // WrapperKey never carry over to a later key, even if generation fails.
                    pendingAttribs = null;
		    // certChain[0] supplies the public half, so storing a software private key needs a
		    // non-empty chain. A null chain throws here, and the outer catch turns that into
		    // KeyStoreException.
		    com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey privateKey = (com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(certChain[0].getPublicKey(), (java.security.PrivateKey) key);

                    keyEntry.storeEntry.keyType = KEY_TYPE_RSA;
		    keyEntry.storeEntry.encToken = protector.protect(privateKey.getToken());

		    byte[] externalKeyToken = privateKey.getExternalKeyToken();

		    if(externalKeyToken != null) {
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[6], strings[7]);
                        }
		        keyEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
		    } else {
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[6], strings[2]);
                        }
			                keyEntry.storeEntry.externalKeyToken = null;
		    }

		    // The attributes are copied from the generated hardware key rather than from
		    // pendingAttribs, which is already null at this point.
		    keyEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(privateKey.getType(), privateKey.getUsage());
                } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
                    KeyPairUtils keyPairUtils = new KeyPairUtils();
                    // Software DSA keys follow the RSA path. The default attributes are type 0 and
                    // usage 3, the parameter spec carries the key's own p, q and g, and the key
                    // size is the bit length of p, so a 2048-bit prime gives 2048.
                    if (pendingAttribs == null) {
                        pendingAttribs = new DSAKeyHWAttributes((byte) 0, (byte) 3);
                    }
                    keyPairUtils.initDSA(
                        ((java.security.interfaces.DSAPrivateKey) key).getParams().getP().bitLength(),
                        null, (DSAKeyHWAttributes)pendingAttribs, null, new DSAParameterSpec(
                            ((java.security.interfaces.DSAPrivateKey) key).getParams().getP(),
                            ((java.security.interfaces.DSAPrivateKey) key).getParams().getQ(),
                            ((java.security.interfaces.DSAPrivateKey) key).getParams().getG()));
                    // Cleared before generation for the same reason as in the RSA branch.
                    pendingAttribs = null;
                    com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey privateKey =
                        (com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(certChain[0].getPublicKey(),
                            (java.security.PrivateKey) key);
                    keyEntry.storeEntry.keyType = KEY_TYPE_DSA;
                    keyEntry.storeEntry.encToken = protector.protect(privateKey.getToken());
                    keyEntry.storeEntry.externalKeyToken = null;
                    keyEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(privateKey.getType(), (byte) 3);
		} else {
		    // Any other private key type is refused. The catch below catches this exception and
		    // rethrows a new KeyStoreException that keeps only its message.
		    throw new KeyStoreException(strings[5]);
		}


                // The chain is cloned and encoded now, so engineStore writes the stored encodings
                // without encoding the certificates again. A null chain leaves both the chain and
                // its encoding unset.
                if (certChain != null) {
                    keyEntry.chain = certChain.clone();
                    keyEntry.storeEntry.certChainEncoding = toEncodedCerts(keyEntry.chain);
                }

                // Putting under an alias that is already present replaces whatever entry held it,
                // of any type.
                entries.put(alias.toLowerCase(), keyEntry);
            } 
            else if (key instanceof SecretKey) {
                // A secret key is sealed whole by the protector and stored with its own date and
                // lower-cased alias, without a chain.
                SecretKeyEntry keyEntry = new SecretKeyEntry();
                keyEntry.date = new java.util.Date();
                keyEntry.alias = new String(alias.toLowerCase());
                keyEntry.sealedKey = protector.seal(key);

                //  We are storing an AES key in the keystore.  We MUST make sure that the AES key is allowed
                //  to be stored in the keystore first.  If it cannot be stored, then we throw a KeyStoreException.
                if (key instanceof AESKey && !((AESKey)key).getCanBeStored())
                    throw new KeyStoreException(strings[0]);

                // Reached only after the AES check has passed, so a refused AES key leaves the
                // table unchanged.
                entries.put(alias.toLowerCase(), keyEntry);
            } else if (key instanceof WrapperKey) {
                // A WrapperKey stores nothing itself. Its attributes go into pendingAttribs, and
                // the wrapped key is stored through a recursive call with the same alias, password
                // and chain. Only the software RSA and DSA branches clear pendingAttribs, so
                // attributes wrapped around any other key stay pending for this instance's next
                // software key. A key that is neither private, secret nor wrapped matches no
                // branch, and the method returns without storing it.
                if(debug != null) { debug.text(16384L, debugSource, strings[6], strings[3]); }
                // Grab the HWKeyAttrs and store them for use on the next generate
                pendingAttribs = ((WrapperKey) key).getKeyHWAttributes();
                // Call back into engineSetKeyEntry with the unwrapped key
                engineSetKeyEntry(alias, ((WrapperKey) key).getKey(), password, certChain);
            }
        } catch (Exception e) {
            // Every failure inside, including a KeyStoreException from the nested call, is
            // rethrown as a new KeyStoreException holding only the message.
            if(debug != null) { debug.exception(16384L, debugSource, strings[6], e); }
            throw new KeyStoreException(e.getMessage());
        }
	}

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[6]);
        }
    }

    /**
     * Storing an already protected key is not supported.
     *
     * @exception KeyStoreException always
     */

    public void engineSetKeyEntry(String alias, byte[] key,
				  java.security.cert.Certificate[] chain)
        throws KeyStoreException
    {
        // Key bytes that are already protected are never accepted; this overload only traces and
        // throws.
        if (debug != null) {
            debug.text(16384L, debugSource, strings[6], strings[26]);
        }
        throw new KeyStoreException(strings[25]);
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * <p>If the given alias already exists in this keystore and identifies a
     * <i>key entry</i>, then a <code>KeyStoreException</code> is thrown.
     *
     * @param alias the alias to use
     * @param cert the certificate
     *
     * @exception KeyStoreException if the alias or the certificate is empty,
     * or the given alias already exists in this keystore and identifies a
     * <i>key entry</i>.
     */
    public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert)
	throws KeyStoreException
    {

	if (debug != null) {
            debug.entry(16384L, debugSource, strings[10], alias, cert);
        }

        // Same alias and value checks as engineSetKeyEntry, with failures wrapped in
        // KeyStoreException.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[14] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[9], e);
                debug.exit(16384L, debugSource, strings[9]);
            }
            throw new KeyStoreException(e);
        }
        if (null == cert) {
            IllegalArgumentException e =
                new IllegalArgumentException( strings[12] );
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[9], e);
                debug.exit(16384L, debugSource, strings[9]);
            }
            throw new KeyStoreException(e);
        }

        // The existence check and the put happen under one lock, so no other writer can add a key
        // entry between them.
        synchronized(entries) {
	    Object entry = entries.get(alias.toLowerCase());

	    // An existing key entry of either kind cannot be replaced by a certificate. An existing
	    // certificate entry is simply overwritten.
	    if (entry != null) {
               if (entry instanceof HWKeyEntryV3W) {
                   if (debug != null) {
                       debug.text(16384L, debugSource, strings[10], strings[13]);
                   }
                   throw new KeyStoreException(strings[8]);
               } else if (entry instanceof SecretKeyEntry) {
                   throw new KeyStoreException(strings[11]);
               }
            }

            TrustedCertEntryV2W keyEntry = new TrustedCertEntryV2W();
            keyEntry.storeEntry = new TrustedCertEntryV2KS();

            keyEntry.cert = cert;
            try {
                // The encoding is captured now because engineStore writes only these bytes. If
                // encoding fails, the method stops before the table changes.
                byte[] encoding = cert.getEncoded();
                keyEntry.storeEntry.certEncoding = encoding;
            } catch (Exception e) { throw new KeyStoreException(e.getMessage()); }

            keyEntry.storeEntry.date = new java.util.Date();
            // The stored alias keeps the caller's case, but the table key is lower-cased and
            // engineStore writes the table key, so the original case does not survive a store and
            // load.
            keyEntry.storeEntry.alias = new String(alias);

            entries.put(alias.toLowerCase(), keyEntry);
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[10]);
        }
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias the alias name
     */
    public void engineDeleteEntry(String alias)
	 throws KeyStoreException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[16], alias);
        }

        // Removing an alias that is not present changes nothing. The lock keeps the removal
        // ordered with the other writers.
        synchronized(entries) {
            entries.remove(alias.toLowerCase());
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[16]);
        }
    }

    /**
     * List the alias's of this keystore.
     */
    public Enumeration engineAliases() {
        // The trace call fetches its own enumeration, so the one returned below is unconsumed.
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[24]);
            debug.exit(16384L, debugSource, strings[24], entries.keys());
        }
        // Returns the table's own key enumeration, so the aliases come back in lower-cased form.
        return entries.keys();
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[21], alias);
            debug.exit(16384L, debugSource, strings[21], new Boolean(entries.containsKey(alias.toLowerCase())));
        }
        // Case-insensitive, because the alias is lower-cased before the lookup just as it was when
        // the entry was put.
        return entries.containsKey(alias.toLowerCase());
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[32]);
            debug.exit(16384L, debugSource, strings[32], entries.size());
        }
        // Counts entries of all three kinds.
        return entries.size();
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * hardware key entry or a secret key entry.
     *
     * @param alias the alias name
     *
     * @return true if the entry identified by the given alias is a
     * <i>key entry</i>, and false otherwise.
     */
    public boolean engineIsKeyEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[15], alias);
        }

	boolean isKey = false;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            // Hardware key entries and secret key entries both count as key entries. Certificate
            // entries and unknown aliases do not.
            if (entry instanceof HWKeyEntryV3W || entry instanceof SecretKeyEntry) {
                isKey = true;
            } 
        }
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[15], new Boolean(isKey));
        }

	return isKey; 
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * <i>trusted certificate entry</i>, and false otherwise.
     *
     * @return true if the entry identified by the given alias is a
     * trusted certificate entry, and false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[20], alias);
        }
	boolean isCert = false;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
	    // Only certificate entries qualify; a hardware key entry's chain does not make it one.
	    if (entry instanceof TrustedCertEntryV2W) {
                isCert = true;
            } 
        }
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[20], new Boolean(isCert));
        }

	return isCert; 
    }


    /**
     * Returns the alias corresponding to the given (trusted) certificate.
     *
     * @param cert the certificate
     *
     * @return the (alias) name of the first entry with matching certificate,
     * or null if no such entry exists in this keystore.
     */
    public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[17], cert);
        }
	java.security.cert.Certificate keyCert;
        Object entry;

        // Scans the table in its enumeration order, which is not insertion order. Each certificate
        // entry, and each key entry's first chain certificate, is compared with equals, and the
        // first match's lower-cased alias is returned.
        Enumeration e = entries.keys();
        String alias;

        while (e.hasMoreElements()) {
            alias = (String) e.nextElement();
            entry = entries.get(alias.toLowerCase());

	    if (entry instanceof TrustedCertEntryV2W) {
                keyCert = ((TrustedCertEntryV2W)entry).cert;
            } 
            else if (entry instanceof HWKeyEntryV3W
                     && ((HWKeyEntryV3W)entry).chain != null) {
                keyCert = ((HWKeyEntryV3W)entry).chain[0];
            }
	    else {
                // Secret key entries and key entries without a chain are skipped.
                continue;
            }

            if (keyCert.equals(cert)) {
                if (debug != null) {
                    debug.exit(16384L, debugSource, strings[17], alias);
                }
                return alias;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[17], null);
        }
        // No entry matched, which is also the result for an empty table.
        return null;

    }


    /**
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     *
     * @param stream the output stream to which this keystore is written.
     * @param password the password to generate the keystore integrity check
     *
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     * algorithm could not be found
     * @exception CertificateException if any of the certificates included in
     * the keystore data could not be stored
     */
    public void engineStore(OutputStream stream, char[] password)
	 throws IOException, NoSuchAlgorithmException, CertificateException
    {
	if (debug != null) {
        debug.entry(16384L, debugSource, strings[42], stream, password);
        }
        // The lock keeps the table steady while the count is written and the entries are walked,
        // so the count written matches the entries that follow it.
        synchronized(entries) {

            // A password is required here, although engineLoad accepts none. This check throws
            // inside the lock, before anything is written.
            if (password == null) {
                throw new IllegalArgumentException(strings[43]);
            }

            // Everything written through dos also feeds md, so the final digest covers the header
            // and every entry.
            MessageDigest md = passwordDigest(password);
            java.io.DataOutputStream dos = new java.io.DataOutputStream(new DigestOutputStream(stream, md));
            // Header fields, in order: the format tag in modified UTF-8, the magic number, format
            // version 3 and the entry count. engineLoad reads them in the same order.
            dos.writeUTF(storeFormatTag);
            dos.writeInt(MAGIC_NUMBER);
            dos.writeInt(3);
            dos.writeInt(entries.size());

            Enumeration e = entries.keys();

            while (e.hasMoreElements()) {
	        String alias = (String)e.nextElement();
                Object entry = entries.get(alias);

                // Hardware key layout: marker, alias, creation time in milliseconds, key type,
                // main token, external token, two attribute bytes and the certificate chain.
                if (entry instanceof HWKeyEntryV3W) {
		    HWKeyEntryV3KS keyEntry = ((HWKeyEntryV3W)entry).storeEntry;
                    dos.writeInt(ENTRY_TYPE_HW_KEY);
                    dos.writeUTF(alias);
                    dos.writeLong(keyEntry.date.getTime());

                    dos.writeInt(keyEntry.keyType);

                    // A token is written as its length, the sealed bytes, the PBE iteration count,
                    // the salt length and the salt. An absent token is a single zero length. For
                    // example, 32 sealed bytes with an 8-byte salt take 4 + 32 + 4 + 4 + 8 = 52
                    // bytes.
                    if (null == keyEntry.encToken) {
                        dos.writeInt(0);
                    } else {
                        dos.writeInt(keyEntry.encToken.getSealedBytes().length);
                        dos.write(keyEntry.encToken.getSealedBytes());
                        PBEParameterSpec idkAlgParams = keyEntry.encToken.getParameterSpec();
                        dos.writeInt(idkAlgParams.getIterationCount());
                        dos.writeInt(idkAlgParams.getSalt().length);
                        dos.write(idkAlgParams.getSalt());
                    }

                    if(keyEntry.externalKeyToken == null) {
                        dos.writeInt(0);
                    } else {
                        dos.writeInt(keyEntry.externalKeyToken.getSealedBytes().length);
                        dos.write(keyEntry.externalKeyToken.getSealedBytes());
                        PBEParameterSpec idkAlgParams = keyEntry.externalKeyToken.getParameterSpec();
                        dos.writeInt(idkAlgParams.getIterationCount());
                        dos.writeInt(idkAlgParams.getSalt().length);
                        dos.write(idkAlgParams.getSalt());
                    }
                    // write(int) emits only the low byte, so each attribute takes exactly one
                    // byte, which engineLoad reads back with readByte.
                    dos.write(keyEntry.keyAttribs.getKeyType());
                    dos.write(keyEntry.keyAttribs.getKeyUsage());
                    
                    // The chain is written as a count followed by each encoding with its length
                    // prefix, in chain order.
                    int len = (keyEntry.certChainEncoding.length);
                    dos.writeInt(len);

                    for (int i = 0; i < len; ++i) {
                        dos.writeInt(keyEntry.certChainEncoding[i].length);
                        dos.write(keyEntry.certChainEncoding[i]);
                    }

                    continue;

                } else if (entry instanceof TrustedCertEntryV2W) {
                    // Certificate layout: marker, alias, time, then the stored encoding after its
                    // length.
                    TrustedCertEntryV2KS certEntry = ((TrustedCertEntryV2W)entry).storeEntry;

                    dos.writeInt(ENTRY_TYPE_CERT);
                    dos.writeUTF(alias);
                    dos.writeLong(certEntry.date.getTime());

                    dos.writeInt(certEntry.certEncoding.length);
                    dos.write(certEntry.certEncoding);
                } else {

                    // Any remaining entry is treated as a secret key: marker, alias, time, then
                    // the SealedObject in Java serialisation.
                    SecretKeyEntry zulu = (SecretKeyEntry) entry;
                    dos.writeInt(ENTRY_TYPE_SECRET_KEY);

                    dos.writeUTF(alias);
                    dos.writeLong(zulu.date.getTime());
                    // A new object stream per entry writes its own stream header. This matches
                    // engineLoad opening a fresh ObjectInputStream for each secret key entry.
                    ObjectOutputStream oos = new ObjectOutputStream(dos);
                    oos.writeObject(zulu.sealedKey);
                }

            }
            // The digest is taken once every entry is written and is appended without a length;
            // engineLoad reads as many bytes as its own digest has.
            dos.write(md.digest());
            // Flushing pushes the data to the caller's stream, which is left open.
            dos.flush();
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[42]);
        }
    }


    /**
     * Loads the keystore from the given input stream.
     *
     * <p>If a password is given, it is used to check the integrity of the
     * keystore data.  Otherwise, the integrity of the keystore is not checked.
     *
     * @param stream the input stream from which the keystore is loaded
     * @param password the password used to check the integrity of the
     * keystore.
     *
     * @exception IOException if there is an I/O or format problem with the
     * keystore data
     * @exception NoSuchAlgorithmException if the algorithm used to check
     * the integrity of the keystore cannot be found
     * @exception CertificateException if any of the certificates in the
     * keystore could not be loaded
     */
    public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
        java.io.DataInputStream dis;
        MessageDigest md = null;
        int entryType = 0;

	if (debug != null) {
            debug.entry(16384L, debugSource, strings[49], stream, password);
        }

        // The whole load runs under the entries lock, so no setter can run between clearing the
        // table and filling it.
        synchronized(entries) {

        // A null stream leaves the current entries untouched and returns before the exit trace.
        if (stream == null) {
            return;
        }
	    
	// With a password, input is read through a DigestInputStream, so md sees exactly the bytes
	// read. Without one, no digest is kept and integrity is not checked.
	if (password != null) {
            md = passwordDigest(password);
            dis = new java.io.DataInputStream(new DigestInputStream(stream, md));
	} else {
	    dis = new java.io.DataInputStream(stream);
	}

        int keystoreMagic;
        int keystoreVersion;
        String tag;

        // Any failure while reading the three header fields, including a stream that ends early,
        // is reported as the same IOException.
        try {
            tag = dis.readUTF();
            keystoreMagic = dis.readInt();
            keystoreVersion = dis.readInt();

        } catch (Throwable e) {
            IOException ee = new IOException(strings[51]);
            if (debug != null) {
                debug.text(16384L, debugSource, strings[49], strings[47]);
                debug.exception(16384L, debugSource, strings[49], e);
                debug.exception(16384L, debugSource, strings[49], ee);
            }
            throw ee;
        }

        // The magic number and version 3 must match, and the tag may be either accepted value.
        // Otherwise loading stops before the table is cleared.
        if (keystoreMagic != MAGIC_NUMBER || keystoreVersion != 3 ||
           (!tag.equals(storeFormatTag) && !tag.equals(legacyFormatTag))) {
            IOException e = new IOException(strings[51]);
            if (debug != null) {
                debug.text(16384L, debugSource, strings[49], strings[52]);
                debug.exception(16384L, debugSource, strings[49], e);
            }
            throw e;
        }

        // Existing entries are dropped only once the header is valid. A failure after this point
        // leaves a partly loaded table.
        entries.clear();

        // First query number of entries.
        int entriesCount = dis.readInt();

	// Reads exactly the declared number of entries. Read failures propagate as IOException and
	// certificate parse failures as CertificateException.
	for (int key = 0; key < entriesCount; ++key) {
            String          alias = null;
            Object          entry = null;
            boolean         addEntry = true;

	    entryType = dis.readInt();

            // Mirrors the hardware key layout written by engineStore, field by field.
            if (entryType == ENTRY_TYPE_HW_KEY) {
                HWKeyEntryV3W keyEntry = new HWKeyEntryV3W();
                keyEntry.storeEntry = new HWKeyEntryV3KS();

                alias = dis.readUTF();
                keyEntry.storeEntry.alias = alias;
                keyEntry.storeEntry.date = new java.util.Date(dis.readLong());

		keyEntry.storeEntry.keyType = dis.readInt();
                // A zero length means no token was stored. Otherwise the sealed bytes, iteration
                // count and salt rebuild the sealed token.
                int len = dis.readInt();

                if (len == 0) {
                    keyEntry.storeEntry.encToken = null;
                } else {
                    byte[] wrappedPrivateKeyToken = new byte[len];
                    dis.readFully(wrappedPrivateKeyToken);
                    int iterationCount = dis.readInt();
                    len = dis.readInt();
                    byte[] salt = new byte[len];
                    dis.readFully(salt);
                    PBEParameterSpec idkAlgParams = new PBEParameterSpec(salt, iterationCount);
                    keyEntry.storeEntry.encToken = new SealedTokenForKeyProtector(wrappedPrivateKeyToken, idkAlgParams);
                }
                // The external token uses the same layout and the same zero-length convention.
                len = dis.readInt();
                if(len == 0) {
                    keyEntry.storeEntry.externalKeyToken = null;
                } else {
                    byte[] wrappedPrivateKeyToken = new byte[len];
                    dis.readFully(wrappedPrivateKeyToken);
                    int iterationCount = dis.readInt();
                    len = dis.readInt();
                    byte[] salt = new byte[len];
                    dis.readFully(salt);
                    PBEParameterSpec idkAlgParams = new PBEParameterSpec(salt, iterationCount);
                    keyEntry.storeEntry.externalKeyToken = new SealedTokenForKeyProtector(wrappedPrivateKeyToken, idkAlgParams);
                }
		// The two single-byte fields are the attribute type and usage. The key type read above
		// selects RSA attributes for 1 and DSA attributes for any other value.
		byte keyType = dis.readByte();
		byte keyUnitType = dis.readByte();
		if(keyEntry.storeEntry.keyType == KEY_TYPE_RSA) {
		    keyEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(keyType, keyUnitType);
		} else {
		    keyEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(keyType, keyUnitType);
		}
                // Each chain encoding is read by its length prefix and then parsed into a
                // certificate.
                len = dis.readInt();

                keyEntry.storeEntry.certChainEncoding =
                    new byte[len][];

                for (int i = 0; i < len; ++i) {
                    int    lengthOfChainCert = dis.readInt();
                    keyEntry.storeEntry.certChainEncoding[i] = new byte[lengthOfChainCert];
                    dis.readFully(keyEntry.storeEntry.certChainEncoding[i]);
                }

                // Certificates are parsed during the load, so a malformed encoding stops it with
                // CertificateException.
                keyEntry.chain = toCertificates(keyEntry.storeEntry.certChainEncoding);
                entry = keyEntry;
                alias = keyEntry.storeEntry.alias;

            } else if (entryType == ENTRY_TYPE_CERT) {
                TrustedCertEntryV2W certEntry = new TrustedCertEntryV2W();
                certEntry.storeEntry = new TrustedCertEntryV2KS();

                alias = dis.readUTF();
                certEntry.storeEntry.alias = alias;
                certEntry.storeEntry.date = new java.util.Date(dis.readLong());
                certEntry.storeEntry.certEncoding = new byte[dis.readInt()];
                dis.readFully(certEntry.storeEntry.certEncoding);

                // parseCertificate returns null when neither named provider exists, which leaves
                // an entry whose certificate is null.
                certEntry.cert = parseCertificate(certEntry.storeEntry.certEncoding);

                entry = certEntry;
                alias = certEntry.storeEntry.alias;
	    } else if (entryType == ENTRY_TYPE_SECRET_KEY) {
                SecretKeyEntry sk = new SecretKeyEntry();
                alias = dis.readUTF();
                sk.alias = alias;
                sk.date = new java.util.Date(dis.readLong());
                // A fresh object stream is opened for each secret key, to read the header that
                // engineStore wrote for it.
                ObjectInputStream ois = new ObjectInputStream(dis) {
                    // Class resolution is limited to byte arrays and SealedObject or its
                    // subclasses. Any other class named in the data fails with
                    // InvalidClassException before an object of it is created.
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                        Class<?> cls = super.resolveClass(desc);
                        if (cls != byte[].class &&
                            !javax.crypto.SealedObject.class.isAssignableFrom(cls)) {
                            throw new InvalidClassException(desc.getName());
                        }
                        return cls;
                    }

                    // Dynamic proxy descriptors are always refused.
                    protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                        throw new InvalidClassException(java.util.Arrays.toString(interfaces));
                    }
                };
                try {
                    // ClassNotFoundException is turned into IOException so callers see only the
                    // declared exceptions.
                    sk.sealedKey = (javax.crypto.SealedObject)ois.readObject();
                    entry = sk;
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage());
                }
	    } else {
                // Unknown entry type; skip it.
                addEntry = false;
            }
            
            // Entries are keyed by the lower-cased alias, so a duplicate alias later in the stream
            // replaces the earlier entry.
            if (addEntry) {
                entries.put(alias.toLowerCase(), entry);
            }
	}

        // The digest is checked only when a password was given and at least one entry was read. A
        // stream declaring zero entries is accepted without reading its trailing digest.
        if (password != null && 0 != entriesCount) {

            // Verify the message digest.
            byte[] calculatedMd = md.digest();
            byte[] fileMd = new byte[calculatedMd.length];
            // md.digest is taken before the stored digest is read, so the stored bytes are not
            // part of the computed value. readFully throws EOFException if fewer bytes remain than
            // the digest needs.
            dis.readFully(fileMd);

            // Comparison stops at the first differing byte, which raises IOException.
            for (int i = 0; i < calculatedMd.length; ++i) {
                if (calculatedMd[i] != fileMd[i]) {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[49], strings[48]);
                    }
                    throw new IOException(strings[50]);
                }
            }
        }

        }

	if (debug != null) {
            debug.exit(16384L, debugSource, strings[49]);
        }
    }

    // Produce the integrity digest for the keystore, seeded with the password.
    private MessageDigest passwordDigest(char[] password) 
        throws NoSuchAlgorithmException, UnsupportedEncodingException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[41], password);
        }

        MessageDigest md = null;

        // Try the preferred providers first, then any provider.
        try {
            // Each lookup moves to the next only on NoSuchProviderException. A
            // NoSuchAlgorithmException from a named provider propagates to the caller.
            md = MessageDigest.getInstance(strings[38], strings[34]);
        } catch (NoSuchProviderException e) {
            try { 
                md = MessageDigest.getInstance(strings[38], strings[37]);
            } catch (NoSuchProviderException e2) {
                md = MessageDigest.getInstance(strings[38]);
            }
        }


        // Each char becomes two bytes, high byte first, so 'A' (0x0041) gives 0x00 then 0x41, and
        // a 5-char password feeds 10 bytes.
        byte[] passwordBytes = new byte[password.length * 2];
        int i,j;

        for (j=0, i=0; i<password.length; i++) {
            passwordBytes[j++] = (byte) (password[i] >> 8);
            passwordBytes[j++] = (byte) password[i];
        }
        md.update(passwordBytes);
        // The byte copy of the password is zeroed after use; the caller's char array is left as
        // given.
        for (i = 0; i < passwordBytes.length; ++i) {
            passwordBytes[i] = 0;
        }

        // A fixed string, encoded with a named charset, follows the password. engineStore and
        // engineLoad both start from this state, so they begin from the same state only when given
        // the same password.
        md.update(strings[39].getBytes(strings[40]));
	if (debug != null) {
            debug.exit(16384L, debugSource, strings[41], md);
        }
        return md;
    }


    /**
     * Turns stored encodings back into certificates in chain order. A null array gives null, and
     * any element may be null when parseCertificate finds no provider.
     */
    private Certificate[] toCertificates(byte[][] cEncoding)
	throws CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[46], cEncoding);
        }
	if (cEncoding == null) {
	    return null;
        }
	Certificate certs[] = new Certificate[cEncoding.length];
	for (int i = 0; i < cEncoding.length; i++) {
	    certs[i] = (Certificate)parseCertificate(cEncoding[i]);
	}
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[46], cEncoding);
        }
	return certs;
    }

    /**
     * Encodes each certificate in order. Any failure, including a null element, becomes
     * CertificateException with the original message.
     */
    private byte[][] toEncodedCerts(Certificate[] certs)
	 throws CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[19], certs);
        }
	byte[][] encodings = new byte[certs.length][];
	try {
	    for (int i = 0; i < certs.length; i++) {
	        encodings[i] = certs[i].getEncoded();
	    }
            if (debug != null) {
	        debug.exit(16384L, debugSource, strings[19], certs);
            }
	} catch (Exception cee) {
            if (debug != null)
	         debug.text(16384L, debugSource, strings[19], cee.getMessage());
	    throw new CertificateException(cee.getMessage());
        }
	return encodings;
    }

    /**
     * Parses one encoding with a certificate factory, trying a first named provider and then a
     * second. Null input gives null, and a missing second provider also leaves the result null
     * instead of failing. Parse errors propagate as CertificateException.
     */
    private Certificate parseCertificate(byte[] encodedCert) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[36], encodedCert);
        }
        Certificate certificate = null;

	if (encodedCert != null) {
            CertificateFactory certFactory;
            try {
                try {
                    certFactory = CertificateFactory.getInstance(strings[33], strings[34]);
                } catch (NoSuchProviderException e) {
                    certFactory = CertificateFactory.getInstance(strings[33], strings[37]);
                }
                certificate = certFactory.generateCertificate(new ByteArrayInputStream(encodedCert));
            } catch (NoSuchProviderException e) {
                // Cannot parse certificates if there is no provider available.
                // We will leave certificate being null.
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[36], strings[35]);
                }
            }
	}
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[36], encodedCert);
        }
        return certificate;
    }

    static {
        // Runs once when the class is initialised and must finish before any method runs, since
        // every method reads these fields. Each literal passes through toChars and then
        // decodeString.
        legacyFormatTag = decodeString(toChars(""));
        storeFormatTag = decodeString(toChars(""));
        // The table has 53 slots, indexes 0 to 52, which covers the highest index the methods use.
        final String[] s = new String[53];
        s[0] = decodeString(toChars(""));
        s[1] = decodeString(toChars(""));
        s[2] = decodeString(toChars(""));
        s[3] = decodeString(toChars(""));
        s[4] = decodeString(toChars(""));
        s[5] = decodeString(toChars(""));
        s[6] = decodeString(toChars(""));
        s[7] = decodeString(toChars(""));
        s[8] = decodeString(toChars(""));
        s[9] = decodeString(toChars(""));
        s[10] = decodeString(toChars(""));
        s[11] = decodeString(toChars(""));
        s[12] = decodeString(toChars(""));
        s[13] = decodeString(toChars(""));
        s[14] = decodeString(toChars(""));
        s[15] = decodeString(toChars(""));
        s[16] = decodeString(toChars(""));
        s[17] = decodeString(toChars(""));
        s[18] = decodeString(toChars(""));
        s[19] = decodeString(toChars(""));
        s[20] = decodeString(toChars(""));
        s[21] = decodeString(toChars(""));
        s[22] = decodeString(toChars(""));
        s[23] = decodeString(toChars(""));
        s[24] = decodeString(toChars(""));
        s[25] = decodeString(toChars(""));
        s[26] = decodeString(toChars(""));
        s[27] = decodeString(toChars(""));
        s[28] = decodeString(toChars(""));
        s[29] = decodeString(toChars(""));
        s[30] = decodeString(toChars(""));
        s[31] = decodeString(toChars(""));
        s[32] = decodeString(toChars(""));
        s[33] = decodeString(toChars(""));
        s[34] = decodeString(toChars(""));
        s[35] = decodeString(toChars(""));
        s[36] = decodeString(toChars(""));
        s[37] = decodeString(toChars(""));
        s[38] = decodeString(toChars(""));
        s[39] = decodeString(toChars(""));
        s[40] = decodeString(toChars(""));
        s[41] = decodeString(toChars(""));
        s[42] = decodeString(toChars(""));
        s[43] = decodeString(toChars(""));
        s[44] = decodeString(toChars(""));
        s[45] = decodeString(toChars(""));
        s[46] = decodeString(toChars(""));
        s[47] = decodeString(toChars(""));
        s[48] = decodeString(toChars(""));
        s[49] = decodeString(toChars(""));
        s[50] = decodeString(toChars(""));
        s[51] = decodeString(toChars(""));
        s[52] = decodeString(toChars(""));
        strings = s;
        // The debug handle is obtained only after the table is assigned, so no trace call sees an
        // unfilled table.
        debug = Debug.getInstance(decodeString(toChars("")));
        debugSource = decodeString(toChars(""));
    }

    // Single-character strings are additionally masked with a fixed value.
    private static char[] toChars(final String s) {
        // toCharArray returns a new array, so the in-place changes here and in decodeString never
        // touch the literal passed in.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    // Unmasks each character with a rolling five-value key.
    private static String decodeString(final char[] chars) {
        // The mask for each position is chosen by its index modulo 5: positions 0 and 5 share one
        // mask, and position 7, with remainder 2, uses 90. The XOR is applied in place to the
        // given array.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the shared canonical instance, so equal results from separate calls are
        // the same object.
        return new String(chars).intern();
    }
}

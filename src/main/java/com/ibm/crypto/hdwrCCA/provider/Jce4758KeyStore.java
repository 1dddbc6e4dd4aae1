package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Key store SPI that supports X.509 PKI certification chains and can store
 * certificates, secret keys and keys held as hardware tokens.
 */

public final class Jce4758KeyStore extends KeyStoreSpi {

    // This is used to identify the version of the keystore.
    private static final int MAGIC_NUMBER = 306008024;

    // The KeyStore ID.
    private static final String KEYSTORE_ID;

    // Types of keys that can be stored in the keystore.
    private static final int RSA_KEY_TYPE = 1;

    private static final int CERTIFICATE_ENTRY_TAG = 2;

    private static final int SECRET_KEY_ENTRY_TAG = 3;

    private static final int DSA_KEY_TYPE = 0;

    private static final int KEY_ENTRY_TAG = 1;

    private static Debug debugLog;

    private static String debugComponent;

    /**
     * A Hashtable is used to hold the keys and certificates
     */
    private Hashtable entries = new Hashtable();

    /**
     * KeyHWAttributes can be indirectly set be the calling application via the
     * engineSetKeyEntry which uses it to generate keys with attributes taken from
     * the input wrapped key. This is not the most ideal solution but it is
     * required since the engineSetKeyEntry interface is not extensible for now.
     */
    private KeyHWAttributes pendingKeyAttributes = null;

    /**
     * Decoded trace method names and messages used by this class.
     */
    private static final String[] STRINGS;

    static {
        KEYSTORE_ID = decode(toChars(""));
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        String[] strings = new String[46];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(toChars(encoded[index]));
        }
        STRINGS = strings;
        debugLog = Debug.getInstance(decode(toChars("")));
        debugComponent = decode(toChars(""));
    } // static

    /**
     * Returns the key associated with the given alias, using the given password to
     * recover it. The key must have been associated with the alias by a call to
     * <code>engineSetKeyEntry</code>.
     * 
     * @param alias the alias name
     * @param password the password for recovering the key
     * @return the requested key, or null if the given alias does not exist or does
     *         not identify a <i>key-related</i> entry.
     * @exception NoSuchAlgorithmException if the algorithm for recovering the key
     *                cannot be found
     * @exception UnrecoverableKeyException if the key cannot be recovered (e.g.,
     *                the given password is wrong).
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
    UnrecoverableKeyException {
        if (debugLog != null)
            debugLog.entry(16384L, debugComponent, STRINGS[6], alias, password);

        // Check to see that alias is a valid pointer.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException wrongAlias =
                new IllegalArgumentException(STRINGS[5]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent, STRINGS[6],
                        wrongAlias);
                debugLog.exit(16384L, debugComponent, STRINGS[6]);
            }
            throw wrongAlias;
        }

        Key retKey = null;

        try {
            Object key = entries.get(alias.toLowerCase());
            // Check for the case where the alias is not in keystore.
            if (key == null) {
                return null;
            }
            // Check for the case where the alias is to a Trusted CA entry, in which
            // case no key is returned
            if (key instanceof TrustedCertEntryV2W) {
                return null;
            }

            // Now, recover the key or tokens with the password
            KeyProtector protector = new KeyProtector(password);

            // Depending on the type of the key entry being returned, a variable is
            // set to hold the key or the tokens. The transient entry is then used
            // to return the correct key type.
            if (key instanceof HWKeyEntryV3W) {
                byte[] encToken = protector.recover(((HWKeyEntryV3W) key).storeEntry.encToken);
                byte[] externalToken = null;
                if (((HWKeyEntryV3W) key).storeEntry.externalKeyToken != null) {
                    externalToken = protector.recover(((HWKeyEntryV3W) key).storeEntry.externalKeyToken);
                }
                if (((HWKeyEntryV3W) key).storeEntry.keyType == RSA_KEY_TYPE) {
                    retKey = new RSAPrivateHWKey(encToken, externalToken,
                            (RSAKeyHWAttributes) ((HWKeyEntryV3W) key).storeEntry.keyAttribs);
                } else if (((HWKeyEntryV3W) key).storeEntry.keyType == DSA_KEY_TYPE) {

                    DSAPublicKey pub = (DSAPublicKey) ((HWKeyEntryV3W) key).chain[0].getPublicKey();
                    DSAParams params = pub.getParams();

                    retKey = new DSAPrivateHWKey(encToken, params.getP(), params.getQ(), params.getG(),
                            (DSAKeyHWAttributes) ((HWKeyEntryV3W) key).storeEntry.keyAttribs);
                }
            } else if (key instanceof SecretKeyEntry) {
                retKey = protector.unseal(((SecretKeyEntry) key).sealedKey);
            }

            if (debugLog != null)
                debugLog.exit(16384L, debugComponent, STRINGS[6], retKey);
            return retKey;

        } catch (Exception ex) {
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent, STRINGS[6],
                        ex);
            }
            // A failure here signifies that the key could not be
            // recovered.
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    /**
     * Returns the certificate chain associated with the given alias. The
     * certificate chain must have been associated with the alias by a call to
     * <code>engineSetKeyEntry</code>.
     * 
     * @param alias the alias name
     * @return the certificate chain (ordered with the user's certificate first and
     *         the root certificate authority last), or null if the given alias
     *         does not exist or does not contain a certificate chain (i.e., the
     *         given alias identifies either a <i>trusted certificate entry</i> or
     *         a <i>key entry</i> without a certificate chain).
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[36], alias);

        // Check to see that alias is a valid pointer.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException wrongAlias =
                new IllegalArgumentException(STRINGS[37]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[36], wrongAlias);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[36]);
            }
            throw wrongAlias;
        }

        // Get the certificate chain being reterned.
        Certificate[] retChain = null;
        Object key = entries.get(alias.toLowerCase());
        // To be sure there was no error obtaining the key, we check to
        // this condition
        if (key != null) {
            if ((key instanceof HWKeyEntryV3W) && ((HWKeyEntryV3W) key).chain != null) {
                retChain = (Certificate[]) ((HWKeyEntryV3W) key).chain.clone();
            }
        }

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent,
                    STRINGS[36], retChain);
        return retChain;
    }

    /**
     * Returns the certificate associated with the given alias.
     * 
     * <p>
     * If the given alias name identifies a <i>trusted certificate entry</i>, the
     * certificate associated with that entry is returned. If the given alias name
     * identifies a <i>key entry</i>, the first element of the certificate chain of
     * that entry is returned, or null if that entry does not have a certificate
     * chain.
     * 
     * @param alias the alias name
     * @return the certificate, or null if the given alias does not exist or does
     *         not contain a certificate.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent, STRINGS[4],
                    alias);

        // Check to see that alias is a valid pointer.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException wrongAlias =
                new IllegalArgumentException(STRINGS[3]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[4], wrongAlias);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[4]);
            }
            throw wrongAlias;
        }

        // Get the certificate being returned.
        Certificate retCert = null;
        Object key = entries.get(alias.toLowerCase());
        // To be sure there was no error obtaining the key, we check to
        // this condition
        if (key != null) {
            if ((key instanceof TrustedCertEntryV2W)) {
                retCert = ((TrustedCertEntryV2W) key).cert;
            } else if ((key instanceof HWKeyEntryV3W) && ((HWKeyEntryV3W) key).chain != null) {
                retCert = ((HWKeyEntryV3W) key).chain[0];
            }
        }

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent, STRINGS[4],
                    retCert);
        return retCert;
    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     * 
     * @param alias the alias name
     * @return the creation date of this entry, or null if the given alias does not
     *         exist
     */
    @Override
    public Date engineGetCreationDate(String alias) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent, STRINGS[42], alias);

        Date creationDate = null;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            // Cast out the correct key,
            if ((entry instanceof TrustedCertEntryV2W)) {
                creationDate = new Date(((TrustedCertEntryV2W) entry).storeEntry.date.getTime());
            } else if (entry instanceof HWKeyEntryV3W) {
                creationDate = new Date(((HWKeyEntryV3W) entry).storeEntry.date.getTime());
            } else if (entry instanceof SecretKeyEntry) {
                creationDate = new Date(((SecretKeyEntry) entry).date.getTime());
            }
        }

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent, STRINGS[42],
                    creationDate);
        return creationDate;
    }

    /**
     * Assigns the given key to the given alias, protecting it with the given
     * password.
     * 
     * <p>
     * If the given key is of type <code>java.security.PrivateKey</code>, it must be
     * accompanied by a certificate chain certifying the corresponding public key.
     * 
     * <p>
     * If the given alias already exists, the keystore information associated with
     * it is overridden by the given key (and possibly certificate chain).
     * 
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param chain the certificate chain for the corresponding public key (only
     *        required if the given key is of type
     *        <code>java.security.PrivateKey</code>).
     * @exception KeyStoreException if this operation fails (e.g., because the
     *            underlying key store facility is read-only)
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException {

        if (debugLog != null) {
            Object[] parms = { alias, key, password, chain };
            debugLog.entry(16384L, debugComponent,
                    STRINGS[28], parms);
        }

        // Check to see that alias is a valid pointer.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException wrongAlias =
                new IllegalArgumentException(STRINGS[31]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[28], wrongAlias);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[28]);
            }
            throw new KeyStoreException(wrongAlias);
        }

        // Check for null key
        if (null == key) {
            IllegalArgumentException wrongKey =
                new IllegalArgumentException(STRINGS[33]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[28], wrongKey);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[28]);
            }
            throw new KeyStoreException(wrongKey);
        }

        // Get exclusive lock for entry set during the process.
        synchronized (entries) {
            try {
                // Protect the entry with the password
                KeyProtector protector = new KeyProtector(password);

                if (key instanceof PrivateKey) {
                    HWKeyEntryV3W hwKey = new HWKeyEntryV3W();
                    hwKey.storeEntry = new HWKeyEntryV3KS();
                    hwKey.storeEntry.date = new Date();
                    hwKey.storeEntry.alias = new String(alias.toLowerCase());

                    // A hardware key already carries its token.
                    if (key instanceof RSAPrivateHWKey) {
                        hwKey.storeEntry.keyType = RSA_KEY_TYPE;
                        hwKey.storeEntry.encToken = protector.protect(((RSAPrivateHWKey) key).getToken());
                        byte[] externalKeyToken = ((RSAPrivateHWKey) key).getExternalKeyToken();
                        if (externalKeyToken != null) {
                            if (debugLog != null) {
                                debugLog.text(16384L, debugComponent,
                                        STRINGS[28],
                                        STRINGS[29]);
                            }
                            hwKey.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        } else {
                            if (debugLog != null) {
                                debugLog.text(16384L, debugComponent,
                                        STRINGS[28],
                                        STRINGS[32]);
                            }
                            hwKey.storeEntry.externalKeyToken = null;
                        }
                        hwKey.storeEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey) key).getType(),
                                ((RSAPrivateHWKey) key).getUsage());
                    } else if (key instanceof DSAPrivateHWKey) {
                        hwKey.storeEntry.keyType = DSA_KEY_TYPE;
                        hwKey.storeEntry.encToken = protector.protect(((DSAPrivateHWKey) key).getToken());

                        // DSA key token has no external component
                        hwKey.storeEntry.externalKeyToken = null;

                        hwKey.storeEntry.keyAttribs = new DSAKeyHWAttributes(((DSAPrivateHWKey) key).getType(),
                                (byte) 3);
                    } else if ((key instanceof RSAPrivateKey) || (key instanceof RSAPrivateCrtKey)) {

                        KeyPairUtils keys = new KeyPairUtils();
                        if (pendingKeyAttributes == null) {
                            pendingKeyAttributes =
                                new RSAKeyHWAttributes((byte) 2, (byte) 4);
                        }
                        keys.initRSA(((RSAPrivateKey) key).getModulus().bitLength(), null,
                                (RSAKeyHWAttributes) pendingKeyAttributes, null);
                        // Reset the pendingKeyAttributes to null
                        pendingKeyAttributes = null;
                        RSAPrivateHWKey rsakey =
                            (RSAPrivateHWKey) ((KeyPairUtils) keys).generatePrivateHWKey(chain[0].getPublicKey(),
                                    (PrivateKey) key);

                        hwKey.storeEntry.keyType = RSA_KEY_TYPE;
                        hwKey.storeEntry.encToken = protector.protect(rsakey.getToken());
                        byte[] externalKeyToken = rsakey.getExternalKeyToken();
                        if (externalKeyToken != null) {
                            if (debugLog != null) {
                                debugLog.text(16384L, debugComponent,
                                        STRINGS[28],
                                        STRINGS[29]);
                            }
                            hwKey.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        } else {
                            if (debugLog != null) {
                                debugLog.text(16384L, debugComponent,
                                        STRINGS[28],
                                        STRINGS[32]);
                            }
                            hwKey.storeEntry.externalKeyToken = null;
                        }
                        hwKey.storeEntry.keyAttribs = new RSAKeyHWAttributes(rsakey.getType(), rsakey.getUsage());
                    } else if (key instanceof DSAPrivateKey) {

                        KeyPairUtils keys = new KeyPairUtils();
                        if (pendingKeyAttributes == null) {
                            pendingKeyAttributes =
                                new DSAKeyHWAttributes((byte) 0, (byte) 3);
                        }

                        keys.initDSA(((DSAPrivateKey) key).getParams().getP().bitLength(), null,
                                (DSAKeyHWAttributes) pendingKeyAttributes, null, new DSAParameterSpec(
                                        ((DSAPrivateKey) key).getParams().getP(), ((DSAPrivateKey) key).getParams().getQ(),
                                        ((DSAPrivateKey) key).getParams().getG()));
                        // Reset the pendingKeyAttributes to null
                        pendingKeyAttributes = null;

                        DSAPrivateHWKey dsakey =
                            (DSAPrivateHWKey) ((KeyPairUtils) keys).generatePrivateHWKey(chain[0].getPublicKey(),
                                    (PrivateKey) key);

                        hwKey.storeEntry.keyType = DSA_KEY_TYPE;
                        hwKey.storeEntry.encToken = protector.protect(dsakey.getToken());

                        // DSA key token has no external component
                        hwKey.storeEntry.externalKeyToken = null;

                        hwKey.storeEntry.keyAttribs = new DSAKeyHWAttributes(dsakey.getType(),
                                (byte) 3);
                    } else {
                        // Unsupported private key type.
                        throw new KeyStoreException(STRINGS[34]);
                    }

                    // Now add the certificate chain to the key entry.
                    if (chain != null) {
                        hwKey.chain = (Certificate[]) chain.clone();
                        hwKey.storeEntry.certChainEncoding = encodeCertificateChain(hwKey.chain);
                    }
                    entries.put(alias.toLowerCase(), hwKey);
                } else if (key instanceof SecretKey) {
                    SecretKeyEntry sks = new SecretKeyEntry();
                    sks.date = new Date();
                    sks.alias = new String(alias.toLowerCase());
                    sks.sealedKey = protector.seal(key);
                    entries.put(alias.toLowerCase(), sks);
                } else if (key instanceof WrapperKey) {
                    if (debugLog != null) {
                        debugLog.text(16384L, debugComponent,
                                STRINGS[28],
                                STRINGS[30]);
                    }
                    pendingKeyAttributes = ((WrapperKey) key).getKeyHWAttributes();
                    engineSetKeyEntry(alias, ((WrapperKey) key).getKey(), password, chain);
                }
            } catch (Exception ex) {
                if (debugLog != null) {
                    debugLog.exception(16384L, debugComponent,
                            STRINGS[28], ex);
                }
                throw new KeyStoreException(ex.getMessage());
            } // try

        } // synchronized

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent, STRINGS[28]);

        return;
    }

    /**
     * Not supported by this keystore; always throws a
     * <code>KeyStoreException</code>.
     * 
     * @param alias the alias name
     * @param key the key (in protected format) to be associated with the alias
     * @param chain the certificate chain for the corresponding public key
     * @exception KeyStoreException always
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException {
        if (debugLog != null) {
            debugLog.text(16384L, debugComponent,
                    STRINGS[28],
                    STRINGS[39]);
        }
        throw new KeyStoreException(STRINGS[38]);
    }

    /**
     * Assigns the given trusted certificate to the given alias.
     * 
     * <p>
     * If the given alias already exists, the keystore information associated with
     * it is overridden by the given certificate.
     * 
     * @param alias the alias name
     * @param cert the trusted certificate
     * @exception KeyStoreException if the given key store does not contain
     *            information about trusted certificates (and therefore cannot
     *            be used to store a trusted certificate)
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[17], alias, cert);

        // Check to see that alias is a valid pointer.
        if (null == alias || "".equals(alias)) {
            IllegalArgumentException wrongAlias =
                new IllegalArgumentException(STRINGS[20]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[15], wrongAlias);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[15]);
            }
            throw new KeyStoreException(wrongAlias);
        }

        // Check the certificate to see if null was returned
        if (null == cert) {
            IllegalArgumentException wrongCert =
                new IllegalArgumentException(STRINGS[18]);
            if (debugLog != null) {
                debugLog.exception(16384L, debugComponent,
                        STRINGS[15], wrongCert);
                debugLog.exit(16384L, debugComponent,
                        STRINGS[15]);
            }
            throw new KeyStoreException(wrongCert);
        } else {
            // Get exclusive lock for entry set during the process.
            synchronized (entries) {
                Object existingEntry = entries.get(alias.toLowerCase());
                if (existingEntry != null) {
                    if ((existingEntry instanceof HWKeyEntryV3W)) {
                        if (debugLog != null) {
                            debugLog.text(16384L, debugComponent,
                                    STRINGS[17],
                                    STRINGS[14]);
                        }
                        throw new KeyStoreException(STRINGS[16]);
                    } else if ((existingEntry instanceof SecretKeyEntry)) {
                        throw new KeyStoreException(STRINGS[19]);
                    }
                }

                // Assign a transient store entry for the incoming alias
                TrustedCertEntryV2W entry = new TrustedCertEntryV2W();
                entry.storeEntry = new TrustedCertEntryV2KS();

                entry.cert = cert;
                try {
                    entry.storeEntry.certEncoding = cert.getEncoded();
                } catch (Exception e) {
                    throw new KeyStoreException(e.getMessage());
                }
                entry.storeEntry.date = new Date();
                entry.storeEntry.alias = new String(alias);

                // Assign the entry to the keystore for storage.
                entries.put(alias.toLowerCase(), entry);
            }
        } // if no certificate

        // Generate trace for the exit with no return parameters
        if (debugLog != null)
            debugLog.exit(16384L, debugComponent, STRINGS[17]);

        return;
    }

    /**
     * Deletes the entry identified by the given alias from this keystore. If no
     * entry exists with the specified key, the operation is ignored.
     * 
     * @param alias the alias name
     * @exception KeyStoreException if the operation failed
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[23], alias);
        // Get exclusive lock for entry set during the process.
        synchronized (entries) {
            entries.remove(alias.toLowerCase());
        }

        // Generate trace for the exit with no return parameters
        if (debugLog != null)
            debugLog.exit(16384L, debugComponent,
                    STRINGS[23]);

        return;
    }

    /**
     * Lists all the alias names of this keystore.
     * 
     * @return enumeration of the alias names
     */
    @Override
    public Enumeration engineAliases() {

        if (debugLog != null) {
            debugLog.entry(16384L, debugComponent,
                    STRINGS[13]);
            debugLog.exit(16384L, debugComponent, STRINGS[13],
                    entries.keys());
        }
        return (entries.keys());
    }

    /**
     * Checks if the given alias exists in this keystore.
     * 
     * @param alias the alias name
     * @return true if the alias exists, false otherwise
     */
    @Override
    public boolean engineContainsAlias(String alias) {

        if (debugLog != null) {
            debugLog.entry(16384L, debugComponent,
                    STRINGS[0], alias);
            debugLog.exit(16384L, debugComponent, STRINGS[0],
                    new Boolean(entries.containsKey(alias.toLowerCase())));
        }
        return (entries.containsKey(alias.toLowerCase()));
    }

    /**
     * Retrieves the number of entries in this keystore.
     * 
     * @return the number of entries in this keystore
     */
    @Override
    public int engineSize() {

        if (debugLog != null) {
            debugLog.entry(16384L, debugComponent,
                    STRINGS[21]);
            debugLog.exit(16384L, debugComponent,
                    STRINGS[21], entries.size());
        }
        return (entries.size());
    }

    /**
     * Returns true if the entry identified by the given alias was created by a call
     * to <code>engineSetKeyEntry</code>, or created by a call to
     * <code>engineSetEntry<code> with a PrivateKeyEntry or a SecretKeyEntry.
     * 
     * @param alias the alias for the keystore entry to be checked
     * @return true if the entry identified by the given alias is a
     *         <i>key entry</i>, false otherwise.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[1], alias);

        boolean isKey = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            isKey = (entry instanceof HWKeyEntryV3W) || (entry instanceof SecretKeyEntry);
        }

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent,
                    STRINGS[1], new Boolean(isKey));

        return isKey;
    }

    /**
     * Returns true if the entry identified by the given alias was created by a call
     * to <code>engineSetCertificateEntry<code>, or created by a call to
     * <code>engineSetEntry</code> with a TrustedCertificateEntry.
     * 
     * @param alias the alias for the keystore entry to be checked
     * @return true if the entry identified by the given alias contains a trusted
     *         certificate, false otherwise.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[7], alias);

        boolean isCert = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            isCert = (entry instanceof TrustedCertEntryV2W);
        }

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent, STRINGS[7],
                    new Boolean(isCert));

        return isCert;
    }

    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     * 
     * <p>
     * This method attempts to match the given certificate with each keystore
     * entry. If the entry being considered is a <i>trusted certificate entry</i>,
     * the given certificate is compared to that entry's certificate. If the entry
     * being considered is a <i>key entry</i>, the given certificate is compared to
     * the first element of that entry's certificate chain (if a chain exists).
     * 
     * @param cert the certificate to match with.
     * 
     * @return the (alias) name of the first entry with matching certificate, or
     *         null if no such entry exists in this keystore.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {

        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[2], cert);

        for (Enumeration anEnum = entries.keys(); anEnum.hasMoreElements();) {
            String alias = (String) anEnum.nextElement();
            Certificate candidate = null;
            Object entry = entries.get(alias.toLowerCase());
            if ((entry instanceof TrustedCertEntryV2W)) {
                candidate = ((TrustedCertEntryV2W) entry).cert;
            } else if ((entry instanceof HWKeyEntryV3W) && ((HWKeyEntryV3W) entry).chain != null) {
                candidate = ((HWKeyEntryV3W) entry).chain[0];
            } else {
                continue;
            }
            if (candidate.equals(cert)) {
                if (debugLog != null)
                    debugLog.exit(16384L, debugComponent,
                            STRINGS[2], alias);
                return alias;
            }
        } // for

        if (debugLog != null)
            debugLog.exit(16384L, debugComponent,
                    STRINGS[2], null);

        return null;
    }

    /**
     * Stores this keystore to the given output stream, and protects its integrity
     * with the given password.
     * 
     * @param stream the output stream to which this keystore is written.
     * @param password the password to generate the keystore integrity check
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     *            algorithm could not be found
     * @exception CertificateException if any of the certificates included in the
     *            keystore data could not be stored
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException,
    NoSuchAlgorithmException, CertificateException {

        if (debugLog != null)
            debugLog.entry(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[41], stream, password);

        // Get exclusive lock for entry set during the process.
        synchronized (entries) {

            if (password == null) {
                throw new IllegalArgumentException(STRINGS[40]);
            }
            // We first open the keystore data output stream, digesting all
            // written bytes.
            MessageDigest keyStoreHash = createDigest(password);
            DataOutputStream dataOut = new DataOutputStream(new DigestOutputStream(stream, keyStoreHash));

            // Write out the header.
            dataOut.writeUTF(KEYSTORE_ID);
            dataOut.writeInt(MAGIC_NUMBER);
            dataOut.writeInt(3);
            dataOut.writeInt(entries.size());

            // Now, write out the entries into the keystore.
            for (Enumeration anEnum = entries.keys(); anEnum.hasMoreElements();) {

                String alias = (String) anEnum.nextElement();
                Object entry = entries.get(alias);

                if (entry instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3KS eKS = ((HWKeyEntryV3W) entry).storeEntry;
                    dataOut.writeInt(KEY_ENTRY_TAG);
                    dataOut.writeUTF(alias); // alias
                    dataOut.writeLong(eKS.date.getTime());
                    dataOut.writeInt(eKS.keyType);

                    if (null == eKS.encToken) {
                        // No key
                        dataOut.writeInt(0);
                    } else {
                        // The token
                        dataOut.writeInt(eKS.encToken.getSealedBytes().length);
                        dataOut.write(eKS.encToken.getSealedBytes());

                        // The Wrapping Parameters
                        PBEParameterSpec pbeSpec = eKS.encToken.getParameterSpec();

                        dataOut.writeInt(pbeSpec.getIterationCount());
                        dataOut.writeInt(pbeSpec.getSalt().length);
                        dataOut.write(pbeSpec.getSalt());
                    }

                    if (null == eKS.externalKeyToken) {
                        // No key
                        dataOut.writeInt(0);
                    } else {
                        // The token
                        dataOut.writeInt(eKS.externalKeyToken.getSealedBytes().length);
                        dataOut.write(eKS.externalKeyToken.getSealedBytes());

                        // The Wrapping Parameters
                        PBEParameterSpec pbeSpec = eKS.externalKeyToken.getParameterSpec();

                        dataOut.writeInt(pbeSpec.getIterationCount());
                        dataOut.writeInt(pbeSpec.getSalt().length);
                        dataOut.write(pbeSpec.getSalt());
                    }

                    // Write the key attributes array
                    dataOut.write(eKS.keyAttribs.getKeyType());
                    dataOut.write(eKS.keyAttribs.getKeyUsage());

                    int chainLen = eKS.certChainEncoding.length;

                    dataOut.writeInt(chainLen);

                    for (int i = 0; i < chainLen; i++) {
                        dataOut.writeInt(eKS.certChainEncoding[i].length);
                        dataOut.write(eKS.certChainEncoding[i]);
                    }
                } // it is an HWKeySKey
                else if (entry instanceof TrustedCertEntryV2W) {

                    TrustedCertEntryV2KS eKS = ((TrustedCertEntryV2W) entry).storeEntry;
                    dataOut.writeInt(CERTIFICATE_ENTRY_TAG);
                    dataOut.writeUTF(alias); // alias
                    dataOut.writeLong(eKS.date.getTime());
                    dataOut.writeInt(eKS.certEncoding.length);
                    dataOut.write(eKS.certEncoding);
                } // it was a Certificate
                else { // Hey, it's a secret key
                    SecretKeyEntry eKS = ((SecretKeyEntry) entry);
                    dataOut.writeInt(SECRET_KEY_ENTRY_TAG);

                    dataOut.writeUTF(alias); // alias
                    dataOut.writeLong(eKS.date.getTime());

                    // the sealed key
                    ObjectOutputStream oos = new ObjectOutputStream(dataOut);
                    oos.writeObject(eKS.sealedKey);

                }
            }

            byte[] digest = keyStoreHash.digest();
            dataOut.write(digest);

            dataOut.flush();
        } // end synchronized

        // Log returning from the method
        if (debugLog != null)
            debugLog.exit(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[41]);
        return;
    }

    /**
     * Loads the keystore from an input stream. Also checks that the data in the
     * input stream has not been tainted with and that the password is correct.
     * 
     * @param stream the input stream from which the keystore is loaded.
     * @param password used to check the integrity of the input stream
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     *            algorithm could not be found
     * @exception CertificateException if any of the certificates included in the
     *            keystore data could not be loaded
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException,
    NoSuchAlgorithmException, CertificateException {

        // Trace method entry with parameters
        if (debugLog != null)
            debugLog.entry(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[24], stream, password);

        // Get exclusive lock for entry set during the process.
        synchronized (entries) {

            DataInputStream dataIn;
            MessageDigest keyStoreHash = null;
            String version = null;
            int magic = 0;
            int keyStoreVersion;
            int numEntries;
            int aEntryType = 0;

            HWKeyEntryV3W hkey = null;
            HWKeyEntryV3KS hKeyEntry = null;
            PBEParameterSpec pbeSpec = null;
            int wrappedKeyLen = 0;
            byte[] wrappedKey = null;
            int iterationCount = 0;
            int saltLen = 0;
            SealedTokenForKeyProtector dataToSeal = null;
            byte[] salt = null;
            byte keyType, keyUsage;

            TrustedCertEntryV2W ce = null;
            TrustedCertEntryV2KS tKE = null;

            SecretKeyEntry ske = null;

            Object entry = null;

            // Check to see if any stream bivtes are coming from
            // the low level InputStream passed to the method. If none
            // then set keystore empty.
            if (stream == null) {
                return;
            }

            // We nore "load" the keystore from the stream of bytes.
            // If a password was given by the caller, it was used for
            // integrity checking, so integrity check is performed.
            if (password != null) {
                keyStoreHash = createDigest(password);
                dataIn = new DataInputStream(new DigestInputStream(stream, keyStoreHash));
            } else {
                dataIn = new DataInputStream(stream);
            }

            // Check the header of the keystore, just to make sure
            // that it is in fact our old keystore type.
            try {
                // Get the keystore version
                version = dataIn.readUTF();
            } catch (Exception e) {
                // The read failed
                if (debugLog != null)
                    debugLog.exception(16384L, Jce4758KeyStore.debugComponent,
                            STRINGS[24], e);

                throw new IOException(e.getMessage());
            }

            magic = dataIn.readInt();
            keyStoreVersion = dataIn.readInt();

            // Check that the keystore version, magic number, and ID string show
            // that it's an Jce4758KeyStore that can be read.
            if (magic != MAGIC_NUMBER || keyStoreVersion != 3
                    || !version.equals(KEYSTORE_ID)) {
                if (debugLog != null)
                    debugLog.text(16384L, Jce4758KeyStore.debugComponent,
                            STRINGS[24],
                    STRINGS[26]);
                throw new IOException(STRINGS[26]);
            }

            // Now that we know the keystore by its magic number and version
            // stuff, we can go ahead and read in the keystore. First, we read
            // clear out any old entries in this instance.
            entries.clear();

            // Find out how many entries are in this keystore.
            numEntries = dataIn.readInt();

            // We now go ahead and load each entry in the keystore.
            for (int i = 0; i < numEntries; i++) {
                // read how many entries
                String alias = null;
                entry = null;
                int skip = 0;

                // Read the entry type for this entry.
                aEntryType = dataIn.readInt();

                if (aEntryType == KEY_ENTRY_TAG) {

                    // Get the entry data stream for this entry.
                    hKeyEntry = new HWKeyEntryV3KS();
                    hkey = new HWKeyEntryV3W();
                    hkey.storeEntry = hKeyEntry;

                    // Get the alias.
                    alias = dataIn.readUTF();
                    hKeyEntry.alias = alias;
                    hKeyEntry.date = new Date(dataIn.readLong());
                    hKeyEntry.keyType = dataIn.readInt();

                    wrappedKeyLen = dataIn.readInt();

                    if (wrappedKeyLen == 0) {
                        hKeyEntry.encToken = null;
                    } else {
                        // Retrieve the wrapped key bits
                        wrappedKey = new byte[wrappedKeyLen];
                        dataIn.readFully(wrappedKey);

                        // Get the parameters used with the password to
                        // wrap the private key.
                        iterationCount = dataIn.readInt();

                        saltLen = dataIn.readInt();
                        salt = new byte[saltLen];
                        dataIn.readFully(salt);

                        // Build the ParameterSpec from the read values
                        pbeSpec = new PBEParameterSpec(salt, iterationCount);

                        // Build the SlaedTokenForKeyProtector from the read values
                        dataToSeal = new SealedTokenForKeyProtector(wrappedKey, pbeSpec);

                        hKeyEntry.encToken = dataToSeal;
                    }

                    wrappedKeyLen = dataIn.readInt();

                    if (wrappedKeyLen == 0) {
                        hKeyEntry.externalKeyToken = null;
                    } else {
                        // Retrieve the wrapped key bits
                        wrappedKey = new byte[wrappedKeyLen];
                        dataIn.readFully(wrappedKey);

                        // Get the parameters used with the password to
                        // wrap the private key.
                        iterationCount = dataIn.readInt();

                        saltLen = dataIn.readInt();
                        salt = new byte[saltLen];
                        dataIn.readFully(salt);

                        // Build the ParameterSpec from the read values
                        pbeSpec = new PBEParameterSpec(salt, iterationCount);

                        // Build the SlaedTokenForKeyProtector from the read values
                        dataToSeal = new SealedTokenForKeyProtector(wrappedKey, pbeSpec);

                        hKeyEntry.externalKeyToken = dataToSeal;
                    }

                    // Read the keyhwattributes array
                    keyType = dataIn.readByte();
                    keyUsage = dataIn.readByte();
                    if (hKeyEntry.keyType == RSA_KEY_TYPE) {
                        hKeyEntry.keyAttribs = new RSAKeyHWAttributes(keyType, keyUsage);
                    } else {
                        hKeyEntry.keyAttribs = new DSAKeyHWAttributes(keyType, keyUsage);
                    }

                    int chainLen = dataIn.readInt();

                    hKeyEntry.certChainEncoding = new byte[chainLen][];

                    for (int i1 = 0; i1 < chainLen; i1++) {
                        hKeyEntry.certChainEncoding[i1] = new byte[dataIn.readInt()];
                        dataIn.readFully(hKeyEntry.certChainEncoding[i1]);
                    }

                    hkey.chain = decodeCertificateChain(hKeyEntry.certChainEncoding);

                    entry = hkey;

                } // it was a KeyEntry
                else if (aEntryType == CERTIFICATE_ENTRY_TAG) {

                    ce = new TrustedCertEntryV2W();
                    tKE = new TrustedCertEntryV2KS();
                    ce.storeEntry = tKE;
                    // Get the alias
                    alias = dataIn.readUTF();
                    tKE.alias = alias;
                    tKE.date = new Date(dataIn.readLong());
                    tKE.certEncoding = new byte[dataIn.readInt()];
                    dataIn.readFully(tKE.certEncoding);
                    ce.cert = decodeCertificate(tKE.certEncoding);
                    entry = ce;
                } // it was a Certificate
                else if (aEntryType == SECRET_KEY_ENTRY_TAG) {
                    // it's a secretkey entry
                    ske = new SecretKeyEntry();
                    // Get the alias
                    alias = dataIn.readUTF();
                    ske.alias = alias;
                    ske.date = new Date(dataIn.readLong());
                    ObjectInputStream ois = new ObjectInputStream(dataIn) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            Class<?> cl = super.resolveClass(desc);
                            if (cl != byte[].class && !SealedObject.class.isAssignableFrom(cl)) {
                                throw new InvalidClassException(desc.getName(),
                                        "Unexpected class in secret key entry");
                            }
                            return cl;
                        }
                    };
                    try {
                        ske.sealedKey = (SealedObject) ois.readObject();
                        entry = ske;
                    } catch (ClassNotFoundException e) {
                        throw new IOException(e.getMessage());
                    }
                } else {
                    // do not have any idea what this is they are trying to store.
                    skip = 1;
                }

                // Place the data in the store's keystore entry hashtable.
                if (skip == 0) {
                    entries.put(alias.toLowerCase(), entry);
                }

            } // end of for

            // Let's check the integrity of the input stream unless password is null
            // or no data is in the keystore.
            if ((password != null) && (numEntries != 0)) {
                byte[] digest = keyStoreHash.digest();
                byte[] compdigest = new byte[digest.length];
                dataIn.readFully(compdigest);
                for (int i1 = 0; i1 < digest.length; i1++) {
                    if (digest[i1] != compdigest[i1]) {
                        if (debugLog != null)
                            debugLog.text(16384L, Jce4758KeyStore.debugComponent,
                                    STRINGS[24],
                            STRINGS[27]);
                        throw new IOException(STRINGS[25]);
                    }
                }
            } //password keystore loads

        } // synchronized

        // Log returning from the method
        if (debugLog != null)
            debugLog.exit(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[24]);
        return;
    }

    /**
     * Generates a keyed digest using a specified password. Each password
     * character is fed to the digest as two big-endian bytes, the temporary byte
     * copy is cleared, and a fixed string is appended.
     * 
     * <P>
     * The digest is requested from a specific provider first; if that provider
     * is not available, any provider of the algorithm is used.
     * 
     * @param password the password used when generating the ash
     * @return the hash of the password
     * @exception NoSuchAlgorithmException if the calling JRE does not contain a
     *            message digest implementation
     * @exception UnsupportedEncodingException if the encoding used for the fixed
     *            string is not supported.
     */
    private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        // Trace method entry with parameters
        if (debugLog != null)
            debugLog.entry(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[10], password);

        // This MessageDigest variable holds the MD holding the password information.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(STRINGS[12],
                    STRINGS[9]);
        } catch (NoSuchProviderException e) {
            // The preferred provider is missing, so use any provider of the
            // algorithm.
            md = MessageDigest.getInstance(STRINGS[12]);
        }

        // Now create the byte array from the current password
        byte pwdBytes[] = new byte[2 * password.length];
        int i = 0;

        // Convert the incoming password into a byte string for creation of
        // the digest over the characters in the password.
        for (int incoming = 0; incoming < password.length; ++incoming) {
            pwdBytes[i++] = (byte) (password[incoming] >> 8);
            pwdBytes[i++] = (byte) password[incoming];
        }

        // Now use the byte value version of the password to update the
        // MessageDigest object, then zero out the password.
        md.update(pwdBytes);
        for (i = 0; i < pwdBytes.length; ++i) {
            pwdBytes[i] = 0;
        }

        // Append the fixed string to the digest.
        String str = STRINGS[11];

        md.update(str.getBytes(STRINGS[8]));

        // Log returning from the method
        if (debugLog != null)
            debugLog.exit(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[10], md);
        return (md);
    } // createDigest

    /**
     * Decodes a chain of certificates.
     * 
     * @param encodedChain a byte array holding the certificates
     * 
     * @exception CertificateException if an exception is encountered while
     *            processing the certificate, or while building the certificate
     *            object from the certificate.
     */
    private Certificate[] decodeCertificateChain(byte[][] encodedChain)
    throws CertificateException {

        Certificate[] chain = null;

        // Trace entry into the method with parameters
        if (debugLog != null)
            debugLog.entry(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[22], encodedChain);

        if (encodedChain != null) {

            chain = new Certificate[encodedChain.length];

            for (int i = 0; i < encodedChain.length; i++) {
                chain[i] = decodeCertificate(encodedChain[i]);
            }

            // Log returning from the method
            if (debugLog != null)
                debugLog.exit(16384L, Jce4758KeyStore.debugComponent,
                        STRINGS[22], encodedChain);
        }

        return chain;
    }

    /**
     * Encodes a set of certificates into an array of byte streams.
     * 
     * @param certChain an array of certificates to be encoded
     * 
     * @return an array of byte entries, one byte entry per certificate passed to
     *         the method.
     * 
     * @exception CertificateException if this operation fails because of an
     *            internal error in the certificate.
     */
    private byte[][] encodeCertificateChain(Certificate[] certChain) throws CertificateException {

        // Trace entry into the method with parameters
        if (debugLog != null)
            debugLog.entry(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[35], certChain);

        byte[][] certArray = new byte[certChain.length][];

        try {
            for (int i = 0; i < certChain.length; i++) {
                certArray[i] = certChain[i].getEncoded();
            }
        } catch (Exception e) {
            if ((debugLog != null))
                debugLog.text(16384L, Jce4758KeyStore.debugComponent,
                        STRINGS[35], e.getMessage());
            throw new CertificateException(e.getMessage());
        }

        // Log returning from the method
        if (debugLog != null)
            debugLog.exit(16384L, Jce4758KeyStore.debugComponent,
                    STRINGS[35], certChain);

        return certArray;
    }

    /**
     * Decodes the byte array holding the certificate being sent back.
     * 
     * @param encodedCert the byte array holding the certificate
     * 
     * @return the decoded certificate
     * 
     * @exception CertificateException if an exception is encountered while
     *            processing the certificate, or while building the certificate
     *            object from the certificate.
     */
    private Certificate decodeCertificate(byte[] encodedCert) throws CertificateException {

        Certificate ano_cert = null;

        // Trace entry into the method with parameters
        if (debugLog != null)
            debugLog.entry(16384L, debugComponent,
                    STRINGS[44], encodedCert);

        if (encodedCert != null) {
            try {
                ano_cert =
                    (Certificate) CertificateFactory.getInstance(STRINGS[45],
                            STRINGS[9]).generateCertificate(
                                    new ByteArrayInputStream(encodedCert));
            } catch (NoSuchProviderException e) {
                if ((debugLog != null))
                    debugLog.text(16384L, debugComponent,
                            STRINGS[44],
                    STRINGS[43]);
                throw new CertificateException(e.getMessage());
            }

        }

        // Log returning from the method
        if (debugLog != null)
            debugLog.exit(16384L, debugComponent,
                    STRINGS[44], encodedCert);

        return ano_cert;
    }

    /**
     * First step of decoding a masked string: a single character gets an
     * extra mask.
     */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    /**
     * Second step of decoding a masked string: each character is unmasked with
     * a key chosen by its position.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}

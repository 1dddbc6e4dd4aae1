/*
 * Implements a KeyStoreSpi that keeps RSA hardware-key entries and trusted-certificate entries in
 * an alias-keyed Hashtable and saves them as a Java-serialized stream. Key material passes through
 * a KeyProtector built from the caller's password before it is stored, and engineGetKey reverses
 * that step to rebuild an RSAPrivateHWKey; plain RSA private keys are first turned into hardware
 * keys through KeyPairUtils. engineStore writes a header, the retired entries, the active entries
 * and a trailing digest seeded with the password. engineLoad reads the same layout back, admitting
 * only a short list of classes during deserialization and checking the digest when a password is
 * given. Lookups by alias fall back to a case-insensitive match, and replaced or deleted entries
 * that carry an owner move to a separate retired table that is saved but never consulted by the
 * lookup methods.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Keystore implementation holding hardware RSA key entries and trusted
 * certificate entries. Secret keys are not supported.
 */
public final class JceRACFKeyStore extends KeyStoreSpi
{

    /**
     * Written right after the store type and compared on load; a stream holding any other value is
     * refused with an IOException.
     */
    private static final int   MAGIC         = 306006735;

    /**
     * Filled in the static initializer; written as the first serialized object of every stored
     * stream and compared with String.equals on load, so a stream of another store type fails the
     * header check.
     */
    private static final String storeType;

    /**
     * Format version written in the header; engineLoad accepts only an exact match, so changing it
     * makes streams written with the old value unreadable here.
     */
    private static final int   VERSION       = 1;

    // RSAPrivateHWKey token types
    private static final int   TYPE_TOKEN              = 0x00;

    /**
     * Compared with RSAPrivateHWKey.getType() in engineSetKeyEntry and generateEntry, where a key
     * of this type is refused; TYPE_TOKEN above is the type routed to createHWEntry.
     */
    private static final int   TYPE_EXTERNAL           = 0x01;

    /**
     * Tracing sink set in the static initializer; every trace call in this class tests it for null
     * first, so a null instance turns all tracing off.
     */
    private static Debug       debug;

    /**
     * Class name passed with each trace call.
     */
    private static String      debugClassName;

    /**
     * Active entries keyed by alias, holding HWKeyEntryRACF or TrustedCertEntryRACF objects. Load,
     * store, set and delete lock on this table, and only this table is seen by lookups, alias
     * listing and size.
     */
    private Hashtable          entries                 = new Hashtable();
    /**
     * Entries pushed out by a replace or delete when their certOwner is non-null, keyed by the
     * alias used at that time; they are written before the active entries and read back first, but
     * no lookup method consults them.
     */
    private Hashtable          retiredEntries          = new Hashtable();
    /*
     * Just in case the user sets non-standard attributes for a key when they
     * wrap it with the WrapperKey interface, we need to have some place to keep
     * them.
     */
    private KeyHWAttributes    pendingAttribs          = null;

    /**
     * Message, trace-method and algorithm strings filled in the static initializer; code refers to
     * them only by index.
     */
    private static final String[] STRINGS;

    /**
     * Returns the key associated with the given alias, recovered with the
     * given password.
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[9], alias, password);
        }

        // A null alias is refused before findEntry, because findEntry starts with Hashtable.get,
        // which cannot take null.
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[9], iae);
                debug.exit(16384L, debugClassName, STRINGS[9]);
            }
            throw iae;
        }

        RSAPrivateHWKey key = null;
        char[] pass;
        // With no password a fixed string from STRINGS[17] is used, the same fallback
        // engineSetKeyEntry applies when storing, so a key stored without a password can be asked
        // for without one.
        if (password == null) {
            pass = STRINGS[17].toCharArray();
        } else {
            pass = password;
        }

        // findEntry tries an exact match and then a case-insensitive one; a certificate entry or
        // an unknown alias yields null rather than an exception.
        Object obj = findEntry(alias);
        if (obj != null && !(obj instanceof TrustedCertEntryRACF)) {
            // Built from the same password chars that createHWEntry, createExternalEntry or
            // generateEntry used to protect this entry's data.
            KeyProtector protector = new KeyProtector(pass);
            if (obj instanceof HWKeyEntryRACF) {
                HWKeyEntryRACF hwE = (HWKeyEntryRACF) obj;
                // Recovering the main token sits outside the try below, so its exceptions are not
                // turned into UnrecoverableKeyException by that catch.
                byte[] token = protector.recover(hwE.encToken);
                try {
                    // Entries from createExternalEntry and from generateEntry's default branch
                    // carry a protected external token and take the three-argument constructor;
                    // createHWEntry leaves the field null.
                    if (hwE.externalKeyToken != null) {
                        byte[] externalToken = protector.recover(hwE.externalKeyToken);
                        key = new RSAPrivateHWKey(token, externalToken, (RSAKeyHWAttributes) hwE.keyAttribs);
                    } else {
                        key = new RSAPrivateHWKey(token, (RSAKeyHWAttributes) hwE.keyAttribs);
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, STRINGS[9], e);
                    }
                    // Any failure building the key, including a ClassCastException when keyAttribs
                    // is not an RSAKeyHWAttributes, surfaces as UnrecoverableKeyException carrying
                    // only the message.
                    throw new UnrecoverableKeyException(e.getMessage());
                }
            }
            if (debug != null) {
                debug.exit(16384L, debugClassName, STRINGS[9], key);
            }
            return key;
        }
        return null;
    }

    /**
     * Returns a copy of the certificate chain associated with the given alias.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        Certificate[] chain = null;
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[15], alias);
        }

        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[15], iae);
                debug.exit(16384L, debugClassName, STRINGS[15]);
            }
            throw iae;
        }

        Object obj = findEntry(alias);
        // Only key entries hold chains; certificate entries, chainless key entries and unknown
        // aliases all return null.
        if (obj != null && obj instanceof HWKeyEntryRACF && ((HWKeyEntryRACF) obj).chain != null) {
            // A clone is returned so callers cannot reorder or replace elements of the stored
            // array; the Certificate objects themselves are shared.
            chain = (Certificate[]) ((HWKeyEntryRACF) obj).chain.clone();
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[15], chain);
        }
        return chain;
    }

    /**
     * Loads the keystore from the given input stream. If a password is given,
     * the integrity of the data is checked against the stored digest.
     */
    @Override
    public void engineLoad(InputStream stream,
                           char[] password)
        throws IOException,
               NoSuchAlgorithmException,
               CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[19], stream, password);
        }

        // The whole read runs under the entries lock, so no set, delete or store sees a
        // half-loaded keystore.
        synchronized (entries) {
            ObjectInputStream ois = null;
            MessageDigest md = null;
            int numKeys;

            // A null stream means we will start with an empty in-memory keystore.
            // Simply return.
            if (stream == null) {
                // This return comes before entries.clear(), so whatever the store already holds is
                // kept, and no exit trace is written.
                return;
            }

            // The password is used to compute a message digest over the
            // serialized data, which is compared against the stored version.
            InputStream in = stream;
            // With a password, every byte read from here on passes through a digest that
            // createIntegrityDigest has already seeded with the password, so the value compared at
            // the end covers the header and all entries.
            if (password != null) {
                md = createIntegrityDigest(password);
                in = new DigestInputStream(stream, md);
            }
            // Each class descriptor in the stream is vetted by checkEntryClass before it is
            // resolved, so an unlisted class stops deserialization with InvalidClassException.
            ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    checkEntryClass(desc.getName());
                    return super.resolveClass(desc);
                }
            };

            Object tem = null;
            String type;
            int magic;
            int version;
            // Any failure here, including a ClassCastException when the first object is not a
            // String or a class refused by checkEntryClass, is reported as the same IOException.
            try {
                // Read the header
                tem  = ois.readObject();
                type = (String)tem;
                magic = ois.readInt();
                version = ois.readInt();
            } catch (Throwable elookie) {
                IOException eio = new IOException(STRINGS[21]);
                if (debug!=null){
                    debug.text(16384L, debugClassName, STRINGS[19], STRINGS[23]);
                    debug.exception(16384L, debugClassName, STRINGS[19], elookie);
                    debug.exception(16384L, debugClassName, STRINGS[19], eio);
                }
                throw eio;
            }

            // Verify the header
            if (magic != MAGIC || version != VERSION ||
                !type.equals(storeType)) {
                IOException eio = new IOException(STRINGS[21]);
                if (debug != null) {
                    debug.text(16384L, debugClassName, STRINGS[19], STRINGS[20]);
                    debug.exception(16384L, debugClassName, STRINGS[19], eio);
                }
                throw eio;
            }
            // Active entries are cleared only once the header checks out; retiredEntries is not
            // cleared, so loaded retired entries join any already held.
            entries.clear();
            // Read in and cache the retired entries, then the trusted certificate and key entries.
            int numRetired = ois.readInt();
            // The two counts follow the header in the order engineStore writes them: retired count
            // first, then active count.
            numKeys  = ois.readInt();

            // Objects arrive retired first, then active; with numRetired 2 and numKeys 3, indices
            // 0 and 1 go to retiredEntries and 2 through 4 go to entries. An object of any other
            // type is read and counted but dropped.
            for (int i = 0; i < numRetired + numKeys; i++) {
                String alias = null;
                Object obj;
                boolean isUnsupported = false;

                try {
                    obj = ois.readObject();
                } catch(Exception e){
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, STRINGS[19], e);
                    }
                    // Deserialization failures, including a refused class, become an IOException
                    // carrying only the original message.
                    throw new IOException(e.getMessage());
                }
                if (obj instanceof HWKeyEntryRACF) {
                    HWKeyEntryRACF entry = (HWKeyEntryRACF)obj;
                    alias = entry.alias;
                } else if (obj instanceof TrustedCertEntryRACF) {
                    TrustedCertEntryRACF entry = (TrustedCertEntryRACF)obj;
                    alias = entry.alias;
                } else
                    isUnsupported = true;
                if (!isUnsupported)
                    (i < numRetired ? retiredEntries : entries).put(alias, obj);
            }

            // Verify the keystore integrity
            if (password != null && numKeys != 0) {
                // Re-compute the digest and compare against the stored value
                byte[] computed = md.digest();
                // The stored digest follows the last entry and is as long as the computed one;
                // readFully throws EOFException if the stream ends early. With a null password or
                // zero active entries this whole check is skipped and the trailing bytes are not
                // read.
                byte[] storedBytes = new byte[computed.length];
                byte b;
                ois.readFully(storedBytes);

                // Bytes are compared in order and the first difference fails the load, whether the
                // cause is a different password or altered data.
                for (int i = 0; i < computed.length; i++) {
                    b = storedBytes[i];
                    if (computed[i] != b) {
                        if (debug != null) {
                            debug.text(16384L,
                                       debugClassName, STRINGS[19], STRINGS[22]);
                        }
                        throw new IOException(STRINGS[24]);
                    }
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[19]);
        }
    }

    /**
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     */
    @Override
    public void engineStore(OutputStream stream,
                            char[] password)
        throws IOException,
               NoSuchAlgorithmException,
               CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[18], stream, password);
        }

        // A null stream is refused here, unlike engineLoad, where null means there is nothing to
        // read.
        if (stream == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[16]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[18],iae);
                debug.exit(16384L, debugClassName, STRINGS[18]);
            }
            throw iae;
        }

        MessageDigest md = null;

        synchronized (entries) {
            ObjectOutputStream oos;

            // Uses the same fallback password as engineGetKey and engineSetKeyEntry; engineLoad
            // with a null password skips the digest check instead of applying this fallback.
            if (password == null) {
                password = STRINGS[17].toCharArray();
            }

            // The digest covers everything written and is appended at the end.
            md = createIntegrityDigest(password);
            // The digest is seeded with the password before any byte is written, then sees the
            // header and every entry as they pass through the DigestOutputStream.
            oos = new ObjectOutputStream(new DigestOutputStream(stream, md));
            // Write out the keystore header
            oos.writeObject(storeType);
            // Header order must match engineLoad: store type, MAGIC, VERSION, then the retired
            // count and the active count.
            oos.writeInt(MAGIC);
            oos.writeInt(VERSION);

            oos.writeInt(retiredEntries.size());
            oos.writeInt(entries.size());

            // Retired entries go first because engineLoad routes the first numRetired objects it
            // reads into retiredEntries.
            for (Enumeration e = retiredEntries.keys(); e.hasMoreElements() ;) {
                Object obj  = e.nextElement();
                Object item = retiredEntries.get(obj);
                oos.writeObject(item);
            }

            // Active entries follow in Hashtable enumeration order; engineLoad keys each one by
            // the alias stored inside the object, so the order does not matter.
            for (Enumeration e = entries.keys(); e.hasMoreElements() ;) {
                Object obj = e.nextElement();
                Object item = entries.get(obj);
                oos.writeObject(item);
            }

            // Append the integrity digest
            byte[] digest = md.digest();
            // The digest is appended as raw bytes after the objects, and engineLoad reads exactly
            // that many with readFully. The flush pushes buffered data to the caller's stream,
            // which is not closed here.
            oos.write(digest);
            oos.flush();
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[18]);
        }

    }

    /**
     * Keys given as byte arrays are not supported.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException
        {
            if (debug != null) {
			    Object[] dargs = { alias, (Object)key, (Object)chain };
                debug.entry(16384L, debugClassName, STRINGS[28], dargs);
            }
            // Every call ends in this exception: keys are accepted only as Key objects through the
            // other engineSetKeyEntry overload.
            KeyStoreException kse = new KeyStoreException(STRINGS[27]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[28], kse);
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
            throw kse;
        }

    /**
     * Assigns the given certificate to the given alias.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        // Validation, the retire step and the put all run under the entries lock.
        synchronized (entries) {
            if (debug != null) {
                debug.entry(16384L, debugClassName, STRINGS[12], alias,cert);
            }
            // Enforces the non-null, 1 to 32 character alias rule before the certificate is looked
            // at.
            checkAlias(alias);

            if (cert == null) {
                IllegalArgumentException iae = new IllegalArgumentException(STRINGS[14]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[12], iae);
                    debug.exit(16384L, debugClassName, STRINGS[12]);
                }
                throw iae;
            }

            // engineContainsAlias matches case-insensitively, so validateEntry also runs for an
            // alias differing only in case; with a null key it refuses to replace a key entry and
            // requires both the new and the existing certificate to be current X509Certificates.
            if (engineContainsAlias(alias)) {
                validateEntry(alias, null, cert, STRINGS[11]);
            }

            // This lookup is exact-case, so with an existing 'Foo' and a new 'foo' oldE is null
            // and the new entry is added under 'foo' beside the old one.
            Object oldE = entries.get(alias);

            // An existing entry that is not a certificate entry cannot be replaced
            if (oldE != null && ( !(oldE instanceof TrustedCertEntryRACF)) ) {
                KeyStoreException kse;
                kse = new KeyStoreException(STRINGS[13]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[12], kse);
                    debug.exit(16384L, debugClassName, STRINGS[12]);
                }
                throw kse;
            }

            // Build new cert entry
            TrustedCertEntryRACF newCertEntry = new TrustedCertEntryRACF();
            // certOwner is set to null for every entry built here, so a later replacement of this
            // entry does not retire it.
            newCertEntry.alias   =  new String(alias);
            newCertEntry.certOwner = null;
            newCertEntry.date    = new Date();
            newCertEntry.cert = cert;

            // Retire the old entry if it has an owner
            if (oldE != null) {
                // Every entry built in this class has a null certOwner, so only loaded entries can
                // be retired here; Hashtable.put overwrites any earlier retired entry under the
                // same alias.
                if (((TrustedCertEntryRACF) oldE).certOwner != null) {
                    retiredEntries.put(alias,oldE);
                }
            }

            entries.put(alias,newCertEntry);
            if (debug != null) {
                debug.exit(16384L, debugClassName, STRINGS[12]);
            }
        }

    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     */
    @Override
    public void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[57], alias);
        }

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[57], iae);
                debug.exit(16384L, debugClassName, STRINGS[57]);
            }
            throw iae;
        }

        // Lookup, retire and removal happen under one lock so no other writer sees the entry
        // half-removed.
        synchronized (entries) {
            Object obj = findEntry(alias);
            // If we found an entry, remove it
            if (obj != null) {
                String potentiallyRetiredOwner = null;
                if (obj instanceof TrustedCertEntryRACF) {
                        potentiallyRetiredOwner = ((TrustedCertEntryRACF)obj).certOwner;
                    } else if (obj instanceof HWKeyEntryRACF) {
                        potentiallyRetiredOwner = ((HWKeyEntryRACF)obj).certOwner;
                    }
                // An entry with an owner is kept in retiredEntries under the caller's spelling of
                // the alias, which may differ in case from the key it had in entries.
                if (potentiallyRetiredOwner != null) {
                    retiredEntries.put(alias,obj); // Move to retired list
                }
                // Removal is by value rather than key because findEntry may have matched a
                // differently-cased key; the values view removes the first mapping whose value
                // equals obj. An unknown alias changes nothing and raises no error.
                entries.values().remove(obj);
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[57]);
        }
    }

    /**
      * Lists all the alias names of this keystore.
      */
    @Override
    public Enumeration engineAliases()
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[51]);
            debug.exit(16384L, debugClassName, STRINGS[51],entries.keys());
        }
        // Returns a live enumeration of active aliases only; retired entries are not listed, and
        // the enumeration is taken without the entries lock.
        return entries.keys();
    }

    /**
     * Checks if the given alias exists in this keystore.
     */
    @Override
    public boolean engineContainsAlias(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[29], alias);
        }
        boolean returnValue = false;

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[29], iae);
                debug.exit(16384L, debugClassName, STRINGS[29]);
            }
            throw iae;
        }
        // A case-insensitive match also counts, so 'FOO' is reported present when only 'foo' is
        // stored.
        Object obj = findEntry(alias);
        if (obj != null) {
         returnValue = true;
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[29],new Boolean(returnValue));
        }
        return returnValue;

    }



    /**
     * Retrieves the number of entries in this keystore.
     */
    @Override
    public int engineSize()
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[58]);
            debug.exit(16384L, debugClassName, STRINGS[58], entries.size());
        }
        // Counts active entries only; retiredEntries is excluded even though engineStore writes it
        // out.
        return entries.size();
    }



    /**
     * Returns true if the entry identified by the given alias is a key entry,
     * and false otherwise.
     */
    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[37], alias);
        }

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[37], iae);
                debug.exit(16384L, debugClassName, STRINGS[37]);
            }
            throw iae;
        }

        boolean returnValue = false;
        Object obj = findEntry(alias);
        if (obj != null) {
            // Key entries are exactly the HWKeyEntryRACF objects, found with the same
            // case-insensitive lookup as the other alias queries.
            if (obj instanceof HWKeyEntryRACF) {
                returnValue = true;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[37], new Boolean(returnValue));
        }
        return returnValue;
    }


    /**
     * Returns true if the entry identified by the given alias was created by a
     * call to setCertificateEntry, and false otherwise.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[59], alias);
        }

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[59], iae);
                debug.exit(16384L, debugClassName, STRINGS[59]);
            }
            throw iae;
        }

        boolean returnValue = false;
        Object obj = findEntry(alias);
        if (obj != null) {
            // Certificate entries are exactly the TrustedCertEntryRACF objects; an unknown alias
            // gives false, not an exception.
            if (obj instanceof TrustedCertEntryRACF) {
                returnValue = true;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[59], new Boolean(returnValue));
        }

        return returnValue;

    }


    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate. If the entry being considered is a key
     * entry it looks at the first certificate of its chain, and otherwise it
     * looks at the certificate in the entry.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[78], cert);
        }

        // Only active entries are scanned, in Hashtable enumeration order, so when several entries
        // hold an equal certificate the alias returned depends on that order.
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            String potentialAlias = (String)e.nextElement();
            Certificate entryCert = null;
            Object obj = entries.get(potentialAlias);
            Object [] objarray = null;
            if (obj instanceof TrustedCertEntryRACF) {
                entryCert = ((TrustedCertEntryRACF) obj).cert;
                objarray = null;
            } else if ((obj instanceof HWKeyEntryRACF) && ((HWKeyEntryRACF)obj).chain != null) {
                // For a key entry only the first chain element is compared; key entries without a
                // chain were skipped by the continue above.
                objarray = ((HWKeyEntryRACF)obj).chain;
                entryCert = (Certificate) objarray[0];
            } else {
                objarray = null;
                continue;
            }

            // Certificate.equals compares encodings, and a null cert never matches, so a null
            // argument makes the method return null.
            if (entryCert.equals(cert)) {
                if (debug != null) {
                    debug.exit(16384L, debugClassName, STRINGS[78], (Object)potentialAlias);
                }
                return potentialAlias;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[78], (Object)null);
        }
        return null;
    }


    /**
     * Returns the certificate associated with the given alias. For a
     * certificate entry, its certificate is returned; for a key entry, the
     * first certificate of its chain is returned.
     */
    @Override
    public Certificate engineGetCertificate(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[7], alias);
        }

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[7], iae);
                debug.exit(16384L, debugClassName, STRINGS[7]);
            }
            throw iae;
        }

        Certificate returnVal = null;
        Object obj = findEntry(alias);
        Object [] objarray = null;

        if (obj != null) {
            if (obj instanceof TrustedCertEntryRACF) {
                returnVal = ((TrustedCertEntryRACF) obj).cert;
                objarray = null;
            } else if ((obj instanceof HWKeyEntryRACF)) {
                // A key entry yields the first element of its chain, or null when it has no chain.
                objarray = ((HWKeyEntryRACF)obj).chain;
                if(objarray != null) {
                    returnVal = (Certificate) objarray[0];
                } else {
                    returnVal = null;
                }
                objarray = null;
            } else
            returnVal = null;
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[7], returnVal);
        }

        return returnVal;

    }


    /**
     * Returns the creation date of the entry identified by the given alias.
     */
    @Override
    public Date engineGetCreationDate(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[30], alias);
        }

        // check arguments
        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[30], iae);
                debug.exit(16384L, debugClassName, STRINGS[30]);
            }
            throw iae;
        }

        Date returnDate = null;
        Object obj = findEntry(alias);
        if (obj != null) {
            if (obj instanceof TrustedCertEntryRACF) {
                Date someDate = ((TrustedCertEntryRACF) obj).date;
                // A copy is returned so callers cannot change the stored entry's Date.
                returnDate = new Date(someDate.getTime());
            } else if ((obj instanceof HWKeyEntryRACF)) {
                Date someDate = ((HWKeyEntryRACF) obj).date;
                returnDate = new Date(someDate.getTime());
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[30], returnDate);
        }
        return returnDate;

    }


    /**
     * Assigns the given key to the given alias, protecting it with the given
     * password.
     *
     * The key must be accompanied by a certificate chain certifying the
     * corresponding public key.
     *
     * If the given alias already exists, the keystore information associated
     * with it is overridden by the given key and certificate chain.
     */
    @Override
    public void engineSetKeyEntry(String alias,
                                  Key key,
                                  char[] password,
                                  Certificate[] chain)
        throws KeyStoreException
    {
        if (debug != null) {
			Object[] dargs = { alias, (Object)key, (Object)password, (Object)chain };
            debug.entry(16384L, debugClassName, STRINGS[28], dargs);
        }

        // Secret keys are refused before any other argument check, so even a SecretKey with a null
        // alias gets this error.
        if (key instanceof SecretKey) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[48]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[28], iae);
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
            throw iae;
        }

        checkAlias(alias);
        // check arguments
        if (chain == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[44]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[28], iae);
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
            throw iae;
        }
        // An empty chain is refused because validateEntry and generateEntry both read its first
        // element.
        if (chain.length == 0) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[50]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[28], iae);
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
            throw iae;
        }
        if (key == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[47]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[28], iae);
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
            throw iae;
        }

        // A null password becomes the same fixed string engineGetKey falls back to, so protection
        // and recovery use identical chars.
        if (password == null) {
            password = STRINGS[17].toCharArray();
        }

        // Runs before the lock is taken and on a case-insensitive match; the first chain element
        // is the certificate checked, so it must be a current X509Certificate, and the existing
        // entry's certificate must be current too.
        if (engineContainsAlias(alias)) {
            // Validate entry.
            validateEntry(alias, (PrivateKey) key, chain[0], STRINGS[45]);
        }

        HWKeyEntryRACF newKeyEntry = null;

        // set the keystore entry
        synchronized (entries) {
            // Hardware keys are routed by token type: TYPE_EXTERNAL is refused, TYPE_TOKEN goes to
            // createHWEntry, and any other type value goes to createExternalEntry.
            if (key instanceof RSAPrivateHWKey) {
                if (((RSAPrivateHWKey)key).getType() == TYPE_EXTERNAL) {
                    KeyStoreException kse = new KeyStoreException(STRINGS[41]);
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, STRINGS[28], kse);
                        debug.exit(16384L, debugClassName, STRINGS[28]);
                    }
                    throw kse;
                }
				else if (((RSAPrivateHWKey)key).getType() == TYPE_TOKEN) {
					newKeyEntry = createHWEntry(alias, key, password, chain);
				}
				else {
					newKeyEntry = createExternalEntry(alias, key, password, chain);
				}
            } else if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
            	// A software RSA key is turned into a hardware key by generateEntry; an
            	// RSAPrivateCrtKey is also an RSAPrivateKey, so the cast there holds for both
            	// tests.
            	newKeyEntry = generateEntry(alias, key, password, chain);
            } else if (key instanceof DSAPrivateKey) {
            	KeyStoreException kse = new KeyStoreException(STRINGS[49]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[28], kse);
                    debug.exit(16384L, debugClassName, STRINGS[28]);
                }
                throw kse;
            } else if (key instanceof WrapperKey) {
            	if (debug != null) {
                	debug.text(16384L, debugClassName, STRINGS[28], STRINGS[46]);
                }
                // The wrapper's attributes are parked in pendingAttribs for generateEntry, then
                // the inner key goes through this method again. The nested call re-enters the
                // entries lock, which Java monitors allow, stores its own entry, and leaves
                // newKeyEntry null here so nothing is stored twice.
                pendingAttribs = ((WrapperKey)key).getKeyHWAttributes();
            	engineSetKeyEntry(alias, ((WrapperKey)key).getKey(), password, chain);
            } else {
            	KeyStoreException kse = new KeyStoreException(STRINGS[43]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[28], kse);
                    debug.exit(16384L, debugClassName, STRINGS[28]);
                }
                throw kse;
            }

			// newKeyEntry is null only on the WrapperKey path, where the nested call has already
			// stored the entry.
			if (newKeyEntry != null) {
	            // Check for existing entries
	            Object oldE = entries.get(alias);

	            // An old entry with a non-null certOwner is retired before being replaced; this
	            // lookup is exact-case, so an existing alias differing only in case is left in
	            // place beside the new entry.
	            if (oldE != null) {
	                String potentiallyRetiredOwner = null;
	                if (oldE instanceof TrustedCertEntryRACF) {
	                    potentiallyRetiredOwner = ((TrustedCertEntryRACF)oldE).certOwner;
	                } else if (oldE instanceof HWKeyEntryRACF) {
	                    potentiallyRetiredOwner = ((HWKeyEntryRACF)oldE).certOwner;
	                }
	                if (potentiallyRetiredOwner != null  ) {
	                    retiredEntries.put(alias,oldE); // Really retire it.
	                }
	            }

	            // put the new entry in the Hashtable, replacing any old one
	            entries.put(alias,newKeyEntry);
			}
            if (debug != null) {
                debug.exit(16384L, debugClassName, STRINGS[28]);
            }
        }
    }

    /**
     * Checks whether an entry may replace the existing entry for the alias:
     * a key entry must be replaced by a key, a certificate entry by a
     * certificate, and both the new and the existing certificate must be
     * valid X509Certificates.
     * @param alias the new entry's alias, so we can look up the existing entry, if any
     * @param key PrivateKey from the user object.  It may not have one.
     * @param cert certificate from the user object.
     * @param s entry type, as a string, for error messages.
     * @throws KeyStoreException if the entry is bad or some other error has occured.
     */
    private void validateEntry(String alias, PrivateKey key, Certificate cert, String s)
        throws KeyStoreException
    {
        if (debug != null) {
                debug.entry(16384L, debugClassName, STRINGS[71], s);
                new HexDumpEncoder();
        }

            // Callers reach this only when the alias already exists. The checks run in order: a
            // key entry must be replaced with a key, a certificate entry must not receive a key, a
            // certificate is required, and it must be an X509Certificate.
            if (true == engineIsKeyEntry(alias)  && null == key) {
                // Case 1: We're replacing an existing key entry, but they don't have a key now.
                KeyStoreException kse = new KeyStoreException(STRINGS[67] + s + STRINGS[62] + STRINGS[73]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], kse);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                }
                throw kse;

            } else if (true == engineIsCertificateEntry(alias)  && null != key) {
                // Case 2: This alias already corresponds to a certificate entry, but the user is attempting to assign a private key to it.
                KeyStoreException kse = new KeyStoreException(STRINGS[67] + s + STRINGS[62] + STRINGS[64]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], kse);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                }
                throw kse;


            } else if (null == cert) {
                // Case 3: a certificate is required, even for key entries.
                KeyStoreException kse = new KeyStoreException(STRINGS[67] + s + STRINGS[62] + STRINGS[60]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], kse);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                }
                throw kse;


            } else if ( false == (cert instanceof X509Certificate ) ) {
                // Case 4: the certificate must be an X509Certificate.
                KeyStoreException kse = new KeyStoreException(STRINGS[70] + s + STRINGS[62] + STRINGS[66]);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], kse);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                }
                throw kse;
            }

            // The new certificate is checked against the current time: expiry gives a
            // KeyStoreException, while any other failure, such as a certificate not yet valid, is
            // rethrown as an unchecked RuntimeException.
            try {
                ((X509Certificate)cert).checkValidity();
            } catch (Exception e2) {
                if (e2 instanceof CertificateExpiredException) {
                    KeyStoreException kse = new KeyStoreException(STRINGS[67] + s + STRINGS[62] + STRINGS[61]);
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, STRINGS[71], kse);
                        debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                    }
                    throw kse;
                }

                RuntimeException rte = new RuntimeException(STRINGS[72] + s + "", e2);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], rte);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[63]);
                }
                throw rte;
            }

            // The existing entry's certificate must also be current. A key entry without a chain
            // gives null here, so checkValidity throws NullPointerException, and a non-X509
            // certificate gives ClassCastException; both end in the RuntimeException branch.
            try {
                ((X509Certificate) engineGetCertificate(alias)).checkValidity();
            } catch ( Exception e2) {
                if (e2 instanceof CertificateExpiredException) {
                    KeyStoreException kse = new KeyStoreException(STRINGS[67] + s + STRINGS[62] + STRINGS[74]);
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, STRINGS[71], kse);
                        debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                    }
                    throw kse;
                }

                RuntimeException rte = new RuntimeException(STRINGS[69] + s + "", e2);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, STRINGS[71], rte);
                    debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[68]);
                }
                throw rte;
            }

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[71], STRINGS[65]);
        }
        return;
    }


    /**
     * Builds a key entry from a hardware key of type TYPE_TOKEN: the token is protected with the
     * password, the chain is copied, and the key's type and usage are kept; no external token or
     * encoded private key is stored, so engineGetKey rebuilds the key from the token alone.
     */
    private HWKeyEntryRACF createHWEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			Object[] dargs = {alias, key, password, chain};
			debug.entry(16384L, debugClassName, STRINGS[8], dargs);
		}

		KeyProtector protector = new KeyProtector(password);

		// set up the entry
		HWKeyEntryRACF hwE = new HWKeyEntryRACF();
		hwE.date = new Date();
		hwE.alias = new String(alias);
		hwE.certOwner = null;
		hwE.keyType = 2;
		hwE.chain = (Certificate[]) chain.clone(); // Make sure they can't change anything by sharing it
		hwE.externalKeyToken = null;
		hwE.encodedPrivateKey = null;

		try {
			// A failure to protect the token is wrapped in a KeyStoreException with its cause
			// kept, and nothing reaches the keystore because hwE is never returned.
			hwE.encToken = protector.protect(((RSAPrivateHWKey)key).getToken());
		} catch (Exception e) {
			KeyStoreException kse = new KeyStoreException(STRINGS[10], e);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[9], e);
				debug.exception(16384L, debugClassName,
								STRINGS[9], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[9]);
			}
			throw kse;
		}

		// Type and usage are kept as RSAKeyHWAttributes because engineGetKey casts keyAttribs to
		// that class when rebuilding the key.
		hwE.keyAttribs = new RSAKeyHWAttributes(
											((RSAPrivateHWKey)key).getType(),
										    ((RSAPrivateHWKey)key).getUsage());
		if (debug != null) {
			debug.exit(16384L, debugClassName, STRINGS[8], hwE);
		}

		return hwE;
    }

    /**
     * Builds a key entry for a hardware key that also carries an external token; the main token,
     * the external token and the encoding of a private CRT key rebuilt from that external token
     * are each stored in protected form.
     */
    private HWKeyEntryRACF createExternalEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			Object[] dargs = {alias, key, password, chain};
			debug.entry(16384L, debugClassName, STRINGS[32], dargs);
		}

		KeyProtector protector = new KeyProtector(password);

		//set up the entry
		HWKeyEntryRACF hwE = new HWKeyEntryRACF();
		hwE.date = new Date();
		hwE.alias = new String(alias);
		hwE.certOwner = null;
		hwE.keyType = 1;
		hwE.chain = (Certificate[]) chain.clone(); // Make sure they can't change anything by sharing it

		try {
			// The main token is protected first; any later failure still throws, so the partly
			// filled entry is discarded.
			hwE.encToken = protector.protect(((RSAPrivateHWKey)key).getToken());
		} catch (Exception e) {
			KeyStoreException kse = new KeyStoreException(STRINGS[34], e);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], e);
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}

		hwE.keyAttribs = new RSAKeyHWAttributes(
											((RSAPrivateHWKey)key).getType(),
											((RSAPrivateHWKey)key).getUsage());
		// The external token is required here because the private CRT key below is rebuilt from
		// it.
		byte externalKeyToken[] = ((RSAPrivateHWKey)key).getExternalKeyToken();
		if (externalKeyToken == null) {
			KeyStoreException kse = new KeyStoreException(STRINGS[36]);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}
		// The length test comes first so reading byte 8 cannot run past the end; a token of 9 or
		// more bytes passes only when that byte equals 8.
		if (externalKeyToken.length < 9 || externalKeyToken[8] != 8) {
			// Not a private CRT token
			KeyStoreException kse = new KeyStoreException(STRINGS[33]);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}
		// Rebuilds a software private CRT key from the external token; an exception and a null
		// result both end as a KeyStoreException.
		CrtToken ct = new CrtToken(externalKeyToken, null);
		PrivateKey privateKey = null;
		try {
			privateKey = ct.generatePrivateCrtkey();
		} catch (Exception e) {
			KeyStoreException kse = new KeyStoreException(STRINGS[35], e);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], e);
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}
		if (privateKey == null) {
			KeyStoreException kse = new KeyStoreException(STRINGS[31]);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}
		try {
			// Both the external token and the rebuilt key's encoding are stored only after
			// protection with the password.
			hwE.externalKeyToken = protector.protect(externalKeyToken);
			hwE.encodedPrivateKey = protector.protect(privateKey.getEncoded());
		} catch (Exception e) {
			KeyStoreException kse = new KeyStoreException(STRINGS[34], e);
			if (debug != null) {
				debug.exception(16384L, debugClassName,
								STRINGS[32], e);
				debug.exception(16384L, debugClassName,
								STRINGS[32], kse);
				debug.exit(16384L, debugClassName,
						   STRINGS[32]);
			}
			throw kse;
		}
		if (debug != null) {
			debug.exit(16384L, debugClassName, STRINGS[32], hwE);
		}

		return hwE;
    }


	/**
	 * Turns a software RSA private key into a hardware key through KeyPairUtils and builds the
	 * matching entry; the attributes used come from pendingAttribs when a WrapperKey supplied
	 * them.
	 */
	private HWKeyEntryRACF generateEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			Object[] dargs = {alias, key, password, chain};
			debug.entry(16384L, debugClassName, STRINGS[39], dargs);
		}

		KeyProtector protector = new KeyProtector(password);
		KeyPairUtils kp = new KeyPairUtils();

		// Without attributes parked by a WrapperKey, a default RSAKeyHWAttributes is built.
		if (pendingAttribs == null) {
			if (debug != null) {
                	debug.text(16384L, debugClassName, STRINGS[39], STRINGS[42]);
            }
			pendingAttribs = new RSAKeyHWAttributes((byte) 2, (byte) 4);
		}

		// The key size passed on is the modulus bit length, so a 2048-bit modulus gives 2048.
		kp.initRSA(((RSAPrivateKey)key).getModulus().bitLength(),
				   null, (RSAKeyHWAttributes)pendingAttribs, null);
		// pendingAttribs is cleared right after use so the attributes apply to this one key only.
		pendingAttribs = null;

		// The public key of the first chain certificate is paired with the private key;
		// engineSetKeyEntry has already ensured the chain is non-empty.
		RSAPrivateHWKey newHWKey = (RSAPrivateHWKey) kp.generatePrivateHWKey(chain[0].getPublicKey(), (PrivateKey) key);

		// set up the entry
		HWKeyEntryRACF hwE = null;

		// The generated key's type picks the entry form: TYPE_TOKEN reuses createHWEntry,
		// TYPE_EXTERNAL is refused, and any other type stores the original key's encoding together
		// with the new key's encoding and external token.
		switch (newHWKey.getType()) {
		case TYPE_TOKEN:
			hwE = createHWEntry(alias, newHWKey, password, chain);
			break;
		case TYPE_EXTERNAL:
        	KeyStoreException kse = new KeyStoreException(STRINGS[41]);
            if (debug != null) {
                debug.exception(16384L, debugClassName,
                            STRINGS[39], kse);
                debug.exit(16384L, debugClassName,
                           STRINGS[39]);
            }
            throw kse;
		default:
			// Built here rather than through createExternalEntry, with the same keyType value that
			// method sets.
			hwE = new HWKeyEntryRACF();
			hwE.date = new Date();
			hwE.alias = new String(alias);
			hwE.certOwner = null;
			hwE.keyType = 1;
			hwE.chain = (Certificate[]) chain.clone();
			hwE.externalKeyToken = null;

			try {
				// The original software key's encoding is protected and kept in encodedPrivateKey.
				hwE.encodedPrivateKey = protector.protect(key.getEncoded());
			} catch (Exception e2) {
				KeyStoreException kse2 = new KeyStoreException(STRINGS[38], e2);
				if (debug != null) {
					debug.exception(16384L, debugClassName,
									STRINGS[39], e2);
					debug.exception(16384L, debugClassName,
									STRINGS[39], kse2);
					debug.exit(16384L, debugClassName,
							   STRINGS[39]);
				}
				throw kse2;
			}

			try {
				// Here encToken holds the new key's getEncoded() form rather than getToken(), and
				// the external token is stored alongside it.
				hwE.encToken = protector.protect(newHWKey.getEncoded());
				hwE.externalKeyToken =
						protector.protect(newHWKey.getExternalKeyToken());
			} catch (Exception e2) {
				KeyStoreException kse2 =
				  new KeyStoreException(STRINGS[40], e2);
				if (debug != null) {
					debug.exception(16384L, debugClassName,
									STRINGS[39], e2);
					debug.exception(16384L, debugClassName,
									STRINGS[39], kse2);
					debug.exit(16384L, debugClassName,
							   STRINGS[39]);
				}
				throw kse2;
			}

			hwE.keyAttribs = new RSAKeyHWAttributes(
										       newHWKey.getType(),
										       newHWKey.getUsage());
			break;
		}

		if (debug != null) {
			debug.exit(16384L, debugClassName, STRINGS[39], hwE);
		}

		return hwE;
	}

    /**
     * Checks that an alias is non-null and between 1 and 32 characters long.
     */
    private void checkAlias(String alias) {
         if (debug != null) {
                debug.entry(16384L, debugClassName, STRINGS[77], alias);
        }

        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[6]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[77], iae);
                debug.exit(16384L, debugClassName, STRINGS[77]);
            }
            throw iae;
        }

        // An empty alias fails here and a 33-character alias fails the next test; lengths 1
        // through 32 pass.
        if (alias.length() < 1 ) {
            // Aliases must have at least one character
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[75]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[77], iae);
                debug.exit(16384L, debugClassName, STRINGS[77]);
            }
            throw iae;
        }

        if (alias.length() > 32) {
            // Aliases must not be over 32 characters long
            IllegalArgumentException iae = new IllegalArgumentException(STRINGS[76]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, STRINGS[77], iae);
                debug.exit(16384L, debugClassName, STRINGS[77]);
            }
            throw iae;
        }
        if (debug != null) {
                debug.exit(16384L, debugClassName, STRINGS[77]);
        }
    }


    /**
     * Validates the new entry against an existing one, then hands it to the default KeyStoreSpi
     * logic, which calls engineSetCertificateEntry or engineSetKeyEntry; those setters run their
     * own checks again.
     */
    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry,
            		                 KeyStore.ProtectionParameter pp)
        throws KeyStoreException
    {
        if (debug != null) {
            Object[] dargs = new Object[3];
            dargs[0] = alias;
            dargs[1] = entry;
            dargs[2] = pp;
            debug.entry(16384L, debugClassName, STRINGS[25], dargs);
        }
        Certificate cert = null;
        PrivateKey key = null;

        checkAlias(alias);
        // Only trusted-certificate and private-key entries supply a key or certificate; other
        // entry types leave both null, which validateEntry always rejects when the alias exists.
        if (entry instanceof KeyStore.TrustedCertificateEntry){
            cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
        } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            key  = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
            // For a private-key entry this is the first certificate of its chain.
            cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
        }


        if (engineContainsAlias(alias)) {
            validateEntry(alias, key, cert, STRINGS[26]);
        }
        super.engineSetEntry(alias, entry, pp);

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[25]);
        }
        return;
     }

    /**
     * Looks up an entry by alias, falling back to a case-insensitive match.
     * @param name the alias to look up
     * @return The matched entry as a Trusted Cert Entry or a regular key entry, or null.
     */
    private Object findEntry(String name) {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[55], name);
        }
        // Hashtable.get throws on a null key, so every caller checks the alias first.
        Object potentialEntry = entries.get(name);

        if (potentialEntry == null) {
            // Case insensitive behavior
            Enumeration e = entries.keys();
            // The fallback scan visits keys in Hashtable order and returns the first that matches
            // ignoring case, so 'Key1' finds 'KEY1'; an exact match found above always wins over
            // this scan.
            while (e.hasMoreElements()) {
                String someelse = (String)e.nextElement();
                if (debug != null) {
                    debug.text(16384L, debugClassName, STRINGS[52],someelse);
                }
                if (name.compareToIgnoreCase(someelse) == 0) {
                    // Return the first match in the Enumeration
                    potentialEntry = entries.get(someelse);
                    if (debug!=null) {
                        debug.exit(16384L, debugClassName, STRINGS[54],potentialEntry);
                    }
                     return potentialEntry;
                }
            }
            if (debug != null) {
                debug.exit(16384L, debugClassName, STRINGS[53], (Object)null);
            }
            return null;
        }
        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[56],potentialEntry);
        }
        return potentialEntry;
    }


    /**
     * Builds the message digest used for the keystore integrity check,
     * seeded with the bytes of the given password.
     * @param password the user's password for accessing the keystore.
     * @return the message digest to feed the keystore data into.
     */
    private MessageDigest createIntegrityDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, STRINGS[2], password);
        }
        MessageDigest md = null;
        try {
            // The algorithm name is fixed; provider STRINGS[0] is tried first, then STRINGS[3],
            // then any installed provider. Only a missing algorithm escapes, as
            // NoSuchAlgorithmException.
            md = MessageDigest.getInstance(STRINGS[4], STRINGS[0]);
        } catch (NoSuchProviderException nspe) {
            try {
                md = MessageDigest.getInstance(STRINGS[4], STRINGS[3]);
            } catch (NoSuchProviderException nspe2) {
                md = MessageDigest.getInstance(STRINGS[4]);
            }
        }

        // Digest the password chars.
        byte[] passwdBytes = new byte[password.length * 2];
        // Each char becomes two bytes, high byte first, so 'A' (0x0041) gives 0x00 0x41 and an
        // n-char password gives 2n bytes.
        int k = 0;

        for (int i = 0; i < password.length; i++) {
            passwdBytes[k++] = (byte)(password[i] >> 8);
            passwdBytes[k++] = (byte)password[i];
        }

        md.update(passwdBytes);
        // The temporary byte copy of the password is zeroed once digested; the caller's char array
        // is left as it is.
        for (int i = 0; i < passwdBytes.length; i++) {
            passwdBytes[i] = 0;
        }
        // A fixed string in the charset named by STRINGS[1] follows the password; engineLoad and
        // engineStore both depend on this exact seeding, so any change here makes stored digests
        // stop matching.
        md.update(STRINGS[5].getBytes(STRINGS[1]));

        if (debug != null) {
            debug.exit(16384L, debugClassName, STRINGS[2], md);
        }
        return md;
    }

    /**
     * Accepts only the classes that make up stored keystore entries.
     */
    private static void checkEntryClass(String name) throws InvalidClassException {
        String base = name;
        // Array descriptors lose their '[' prefixes: '[[I' leaves 'I', a one-letter primitive code
        // that is accepted, while '[Ljava.util.Date;' is reduced to 'java.util.Date' and checked
        // like a plain class name.
        if (base.startsWith("[")) {
            while (base.startsWith("[")) {
                base = base.substring(1);
            }
            if (base.length() == 1) {
                return;
            }
            if (base.startsWith("L") && base.endsWith(";")) {
                base = base.substring(1, base.length() - 1);
            }
        }
        // The prefix is this class's package name plus a trailing dot, so only classes directly in
        // that package pass, not those in its subpackages.
        String own = JceRACFKeyStore.class.getName();
        own = own.substring(0, own.lastIndexOf('.') + 1);
        // 'java.lang.' is ten characters long, so requiring no dot from index 10 on admits
        // java.lang.String or java.lang.Integer but not java.lang.reflect classes; anything under
        // java.security.cert, subpackages included, passes.
        if ((base.startsWith("java.lang.") && base.indexOf('.', 10) < 0)
            || base.equals("java.util.Date")
            || base.startsWith("java.security.cert.")
            || (base.startsWith(own) && base.indexOf('.', own.length()) < 0)) {
            return;
        }
        throw new InvalidClassException(name, "unexpected class in keystore data");
    }

    /**
     * First step of decoding an obfuscated string literal.
     */
    private static char[] maskFirstChar(String s) {
        // Only a one-character array is changed, its char XORed with 0x2d; arrays of any other
        // length, empty ones included, come back untouched.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2d;
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string literal.
     */
    private static String unmask(char[] chars) {
        // Each char is XORed with one of five values picked by its index modulo 5, so the pattern
        // repeats every five chars; the result is interned so equal strings share one instance.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

   static {
        // Runs once at class load: storeType and the 79-entry STRINGS table are filled before any
        // method can use them, and indices 0 through 78 are the ones this class refers to.
        storeType = unmask(maskFirstChar(""));

        String[] strings = new String[79];
        strings[0] = unmask(maskFirstChar(""));
        strings[1] = unmask(maskFirstChar(""));
        strings[2] = unmask(maskFirstChar(""));
        strings[3] = unmask(maskFirstChar(""));
        strings[4] = unmask(maskFirstChar(""));
        strings[5] = unmask(maskFirstChar(""));
        strings[6] = unmask(maskFirstChar(""));
        strings[7] = unmask(maskFirstChar(""));
        strings[8] = unmask(maskFirstChar(""));
        strings[9] = unmask(maskFirstChar(""));
        strings[10] = unmask(maskFirstChar(""));
        strings[11] = unmask(maskFirstChar(""));
        strings[12] = unmask(maskFirstChar(""));
        strings[13] = unmask(maskFirstChar(""));
        strings[14] = unmask(maskFirstChar(""));
        strings[15] = unmask(maskFirstChar(""));
        strings[16] = unmask(maskFirstChar(""));
        strings[17] = unmask(maskFirstChar(""));
        strings[18] = unmask(maskFirstChar(""));
        strings[19] = unmask(maskFirstChar(""));
        strings[20] = unmask(maskFirstChar(""));
        strings[21] = unmask(maskFirstChar(""));
        strings[22] = unmask(maskFirstChar(""));
        strings[23] = unmask(maskFirstChar(""));
        strings[24] = unmask(maskFirstChar(""));
        strings[25] = unmask(maskFirstChar(""));
        strings[26] = unmask(maskFirstChar(""));
        strings[27] = unmask(maskFirstChar(""));
        strings[28] = unmask(maskFirstChar(""));
        strings[29] = unmask(maskFirstChar(""));
        strings[30] = unmask(maskFirstChar(""));
        strings[31] = unmask(maskFirstChar(""));
        strings[32] = unmask(maskFirstChar(""));
        strings[33] = unmask(maskFirstChar(""));
        strings[34] = unmask(maskFirstChar(""));
        strings[35] = unmask(maskFirstChar(""));
        strings[36] = unmask(maskFirstChar(""));
        strings[37] = unmask(maskFirstChar(""));
        strings[38] = unmask(maskFirstChar(""));
        strings[39] = unmask(maskFirstChar(""));
        strings[40] = unmask(maskFirstChar(""));
        strings[41] = unmask(maskFirstChar(""));
        strings[42] = unmask(maskFirstChar(""));
        strings[43] = unmask(maskFirstChar(""));
        strings[44] = unmask(maskFirstChar(""));
        strings[45] = unmask(maskFirstChar(""));
        strings[46] = unmask(maskFirstChar(""));
        strings[47] = unmask(maskFirstChar(""));
        strings[48] = unmask(maskFirstChar(""));
        strings[49] = unmask(maskFirstChar(""));
        strings[50] = unmask(maskFirstChar(""));
        strings[51] = unmask(maskFirstChar(""));
        strings[52] = unmask(maskFirstChar(""));
        strings[53] = unmask(maskFirstChar(""));
        strings[54] = unmask(maskFirstChar(""));
        strings[55] = unmask(maskFirstChar(""));
        strings[56] = unmask(maskFirstChar(""));
        strings[57] = unmask(maskFirstChar(""));
        strings[58] = unmask(maskFirstChar(""));
        strings[59] = unmask(maskFirstChar(""));
        strings[60] = unmask(maskFirstChar(""));
        strings[61] = unmask(maskFirstChar(""));
        strings[62] = unmask(maskFirstChar(""));
        strings[63] = unmask(maskFirstChar(""));
        strings[64] = unmask(maskFirstChar(""));
        strings[65] = unmask(maskFirstChar(""));
        strings[66] = unmask(maskFirstChar(""));
        strings[67] = unmask(maskFirstChar(""));
        strings[68] = unmask(maskFirstChar(""));
        strings[69] = unmask(maskFirstChar(""));
        strings[70] = unmask(maskFirstChar(""));
        strings[71] = unmask(maskFirstChar(""));
        strings[72] = unmask(maskFirstChar(""));
        strings[73] = unmask(maskFirstChar(""));
        strings[74] = unmask(maskFirstChar(""));
        strings[75] = unmask(maskFirstChar(""));
        strings[76] = unmask(maskFirstChar(""));
        strings[77] = unmask(maskFirstChar(""));
        strings[78] = unmask(maskFirstChar(""));
        STRINGS = strings;

        // The debug instance is looked up last; when it is null every trace call in the class is
        // skipped.
        debug = Debug.getInstance(unmask(maskFirstChar("")));
        debugClassName = unmask(maskFirstChar(""));
    }

}

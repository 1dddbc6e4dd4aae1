/*
 * Implements a KeyStoreSpi that keeps hardware-token private key entries and trusted certificate
 * entries in an in-memory Hashtable keyed by lowercased alias. A key entry keeps the key token
 * encrypted by a JcaKeyProtector built from the entry password, along with key attributes and the
 * encoded certificate chain; engineGetKey reverses this to rebuild an RSA or DSA hardware key
 * object. engineStore writes a header string, magic number, version and entry count, then each
 * entry's serializable record, through a digest seeded from the store password, and appends that
 * digest. engineLoad reads the same layout, accepts both the older and the V2KS record classes,
 * converts each into an in-memory wrapper, and checks the trailing digest when a password is
 * given. Constant strings come from unmask at class initialization, and every trace call is
 * skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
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
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Methods that change the table, and the whole-store engineStore and engineLoad, synchronize on
 * entries; single lookups rely on Hashtable's own per-call locking.
 */
final public class Jca4758KeyStore
	extends KeyStoreSpi
{
	// Header string written at the start of a stored keystore
	private static final String	storeType;

	// The hashtable holding all of our "entries"
	private Hashtable		entries		= new Hashtable();

	// Stream format and key type constants
	private static final int	magic				= 591220723;
	/**
	 * Accepted by engineLoad but never written, since engineStore always writes VERSION_2;
	 * engineLoad does not tie the record classes it accepts to the version it reads.
	 */
	private static final int	VERSION_1			= 1;
	private static final int	VERSION_2			= 2;	
	/**
	 * Kept in each key record's keyType; engineSetKeyEntry picks RSA for RSAPrivateHWKey and DSA
	 * for any other private key, and engineGetKey builds no key for any other value and returns
	 * null.
	 */
	private static final int	KEY_TYPE_DSA		= 0;
	private static final int	KEY_TYPE_RSA		= 1;

	// debug variables
	static private Debug	debug				= null;
	/**
	 * Source name passed with every trace call; it is set once in the static initializer.
	 */
	static private String	debugSource;

	// Messages and method names used by this class
	private static final String[]	strings;


	/**
	 * Runs once per class load and fills storeType, the strings table and the debug fields before
	 * any instance method can use them.
	 */
	static
	{
		// The same value is written first by engineStore and compared by engineLoad, so changing
		// it makes previously stored keystores fail the header check.
		storeType	=	unmask(unmaskChars(""));

		// Indices 0 to 42 are filled here, and the methods refer to messages and names only by
		// index, so reordering these lines changes which text each method uses.
		String[]	strs	= new String[43];
		strs[0]		=	unmask(unmaskChars(""));
		strs[1]		=	unmask(unmaskChars(""));
		strs[2]		=	unmask(unmaskChars(""));
		strs[3]		=	unmask(unmaskChars(""));
		strs[4]		=	unmask(unmaskChars(""));
		strs[5]		=	unmask(unmaskChars(""));
		strs[6]		=	unmask(unmaskChars(""));
		strs[7]		=	unmask(unmaskChars(""));
		strs[8]		=	unmask(unmaskChars(""));
		strs[9]		=	unmask(unmaskChars(""));
		strs[10]	=	unmask(unmaskChars(""));
		strs[11]	=	unmask(unmaskChars(""));
		strs[12]	=	unmask(unmaskChars(""));
		strs[13]	=	unmask(unmaskChars(""));
		strs[14]	=	unmask(unmaskChars(""));
		strs[15]	=	unmask(unmaskChars(""));
		strs[16]	=	unmask(unmaskChars(""));
		strs[17]	=	unmask(unmaskChars(""));
		strs[18]	=	unmask(unmaskChars(""));
		strs[19]	=	unmask(unmaskChars(""));
		strs[20]	=	unmask(unmaskChars(""));
		strs[21]	=	unmask(unmaskChars(""));
		strs[22]	=	unmask(unmaskChars(""));
		strs[23]	=	unmask(unmaskChars(""));
		strs[24]	=	unmask(unmaskChars(""));
		strs[25]	=	unmask(unmaskChars(""));
		strs[26]	=	unmask(unmaskChars(""));
		strs[27]	=	unmask(unmaskChars(""));
		strs[28]	=	unmask(unmaskChars(""));
		strs[29]	=	unmask(unmaskChars(""));
		strs[30]	=	unmask(unmaskChars(""));
		strs[31]	=	unmask(unmaskChars(""));
		strs[32]	=	unmask(unmaskChars(""));
		strs[33]	=	unmask(unmaskChars(""));
		strs[34]	=	unmask(unmaskChars(""));
		strs[35]	=	unmask(unmaskChars(""));
		strs[36]	=	unmask(unmaskChars(""));
		strs[37]	=	unmask(unmaskChars(""));
		strs[38]	=	unmask(unmaskChars(""));
		strs[39]	=	unmask(unmaskChars(""));
		strs[40]	=	unmask(unmaskChars(""));
		strs[41]	=	unmask(unmaskChars(""));
		strs[42]	=	unmask(unmaskChars(""));
		strings		=	strs;

		// Initialize the debug stuff
		debug		= Debug.getInstance(unmask(unmaskChars("")));
		debugSource	= unmask(unmaskChars(""));

	}

	
	// Implementation of extracting a key from the keystore
	public Key engineGetKey(
		String alias,
		char[] password)
		throws	NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Object					entry;
		JcaKeyProtector			protector;
		// Stays null when the stored keyType matches neither constant, so such an entry yields
		// null rather than an exception.
		PrivateKeyInfo			returnKey = null;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[12], alias, password);
		}
		
		// Null and empty aliases are rejected before the try block, so this
		// IllegalArgumentException reaches the caller unwrapped.
		if ((alias == null) || "".equals(alias))
		{
			IllegalArgumentException	iae
								= new IllegalArgumentException(strings[11]);

			if (debug != null)
			{
				debug.exception(16384L, debugSource, strings[12], iae);
				debug.exit(16384L, debugSource, strings[12]);
			}
			
			throw iae;
		}
		else
		{
			// Any failure while recovering the key is reported as an
			// UnrecoverableKeyException.
			try
			{
				// Aliases are stored lowercased, so lookups ignore case: "MyKey" and "mykey" find
				// the same entry.
				entry = entries.get(alias.toLowerCase());
				if (entry == null)
				{
					return null;
				}

				// A trusted certificate entry holds no key, so it gets the same null result as a
				// missing alias.
				if ( entry instanceof
									TrustedCertEntryV2W )
				{
					return null;
				}

				// The protector built from this password decrypts the token stored by
				// engineSetKeyEntry; any exception it raises is converted to
				// UnrecoverableKeyException by the catch below.
				protector = new JcaKeyProtector(password);
				if (entry instanceof
									JcaHWKeyEntryV2W)
				{
					byte[]	key_token;
					JcaHWKeyEntryV2W	cast_entry
						=	(JcaHWKeyEntryV2W) entry;

					key_token = protector.recover(cast_entry.storeEntry.encToken);

					if (cast_entry.storeEntry.keyType == KEY_TYPE_RSA)
					{
						returnKey = new RSAPrivateHWKey(key_token,
							(RSAKeyHWAttributes) cast_entry.storeEntry.keyAttribs);
					}
					else if (cast_entry.storeEntry.keyType == KEY_TYPE_DSA)
					{
						// DSA domain parameters are not part of the key record; they come from the
						// public key of the first certificate in the chain, so a DSA entry needs a
						// stored chain, and without one the exception raised here becomes
						// UnrecoverableKeyException.
						DSAParams params = ((DSAPublicKey) 
							cast_entry.chain[0].getPublicKey()).getParams();

						returnKey =	new DSAPrivateHWKey(key_token,
													params.getP(),
													params.getQ(),
													params.getG(),
													(DSAKeyHWAttributes)
														cast_entry.storeEntry.keyAttribs);
					}
				}
			}
			catch (Exception e)
			{
				if (debug != null)
				{
					debug.exception(16384L, debugSource, strings[12], e);
				}
				
				// Only the message is carried over; the original exception's type and stack are
				// not attached.
				throw new UnrecoverableKeyException(e.getMessage());
			}
			
			if (debug != null)
			{
				debug.exit(16384L, debugSource, strings[12], returnKey);
			}
			
			return returnKey;
		}
	}


	// Implementation of extracting a cert chain from the keystore
	public java.security.cert.Certificate[] engineGetCertificateChain(
		String alias)
	{
		Certificate[] returnChain = null;

		Object	entry;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[37], alias);
		}
		
		if ((alias == null) || "".equals(alias))
		{
			IllegalArgumentException	iae
								= new IllegalArgumentException(strings[38]);

			if (debug != null)
			{
				debug.exception(16384L, debugSource, strings[37], iae);
				debug.exit(16384L, debugSource, strings[37]);
			}
			
			throw iae;
		}
		else
		{
			entry = entries.get(alias.toLowerCase());
			
			// Trusted certificate entries and key entries stored without a chain both give null.
			if ((entry != null) &&
				(entry instanceof JcaHWKeyEntryV2W) &&
				(((JcaHWKeyEntryV2W) entry).chain != null))
			{
				// The array is cloned so a caller reordering or replacing elements cannot alter
				// the stored chain; the Certificate objects themselves are shared.
				returnChain = (Certificate[])
					((JcaHWKeyEntryV2W) entry).chain.clone();
			}
		}

			
		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[37], returnChain);
			}
		
		return returnChain;
	}


	// Implementation of extracting a certificate from the keystore
	public java.security.cert.Certificate engineGetCertificate(
		String alias)
	{
	Certificate returnCert = null;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[6], alias);
		}

		if ((alias == null) || "".equals(alias))
		{
			IllegalArgumentException	iae
								= new IllegalArgumentException(strings[7]);

			if (debug != null)
			{
				debug.exception(16384L, debugSource, strings[6], iae);
				debug.exit(16384L, debugSource, strings[6]);
			}
			
			throw iae;
		}
		else
		{
			Object	entry = entries.get(alias.toLowerCase());
			if (entry != null)
			{
				if (entry instanceof
									TrustedCertEntryV2W)
				{
					returnCert =  ((TrustedCertEntryV2W) entry).cert;
				}
				else if (entry instanceof
										JcaHWKeyEntryV2W)
				{
					if (((JcaHWKeyEntryV2W) entry).chain != null)
					{
						// For a key entry the first chain element, the certificate of the key
						// itself by KeyStore convention, is returned; a key entry stored without
						// chain gives null.
						returnCert =  ((JcaHWKeyEntryV2W) entry).chain[0];
					}
				}
			}
		}
		
		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[6], returnCert);
		}
		
		return returnCert;
	}


	public java.util.Date engineGetCreationDate(
		String alias)
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[40], alias);
		}

		java.util.Date returnDate = null;
		
		Object		entry;
		
		entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof
				TrustedCertEntryV2W)
			{
				// A new Date is built from the stored time so a caller changing the returned
				// object does not change the stored creation date.
				returnDate = new java.util.Date(((TrustedCertEntryV2W)
							entry).storeEntry.date.getTime());
			}
			else if (entry instanceof
				JcaHWKeyEntryV2W)
			{
				returnDate = new java.util.Date(((JcaHWKeyEntryV2W)
							entry).storeEntry.date.getTime());
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[40], returnDate);
		}
		
		return returnDate;
	}


	// Implementation of setting a key entry in the keystore
	public void engineSetKeyEntry(
		String alias,
		java.security.Key key,
		char[] password,
		java.security.cert.Certificate[] chain)
		throws	KeyStoreException
	{
		JcaKeyProtector			protector;

		if (debug != null)
		{
			Object[]	dIn	= new Object[4];
			dIn[0] = alias;
			dIn[1] = key;
			dIn[2] = password;
			dIn[3] = chain;

			debug.entry(16384L, debugSource, strings[14], dIn);
		}

		if ((alias == null) || "".equals(alias))
		{
			IllegalArgumentException	iae
								= new IllegalArgumentException(
									strings[15]);

			if (debug != null)
			{
				debug.exception(16384L, debugSource, strings[14], iae);
				debug.exit(16384L, debugSource, strings[14]);
			}
			
			// Argument errors are wrapped in KeyStoreException, the checked type this method
			// declares, unlike the getters, which throw IllegalArgumentException directly.
			throw new KeyStoreException(iae);
		}
		else
		{
			if (key == null)
			{
				IllegalArgumentException	iae
					= new IllegalArgumentException(strings[13]);

				if (debug != null)
				{
					debug.exception(16384L, debugSource, strings[14], iae);
					debug.exit(16384L, debugSource, strings[14]);
				}
				
				throw new KeyStoreException(iae);
			}
			else
			{
				// Any failure while storing the key is reported as a
				// KeyStoreException.
				synchronized (entries)
				{
					// Holding the table lock orders this insert against engineStore and
					// engineLoad, which hold the same lock while walking or rebuilding the table.
					try
					{
						protector = new JcaKeyProtector(password);

						// A key that is not a PrivateKey falls through without being stored and
						// without an exception.
						if (key instanceof PrivateKey)
						{
							JcaHWKeyEntryV2W	entry
												= new JcaHWKeyEntryV2W();

							// The V2KS record is the part engineStore serializes; the wrapper adds
							// the decoded chain, which exists only in memory.
							entry.storeEntry = new JcaHWKeyEntryV2KS();
							entry.storeEntry.date = new Date();
							// The lowercased alias is also recorded inside the record, because
							// engineLoad uses that recorded alias as the table key.
							entry.storeEntry.alias = new String(alias.toLowerCase());

							if (key instanceof RSAPrivateHWKey)
							{
								entry.storeEntry.keyType = KEY_TYPE_RSA;

								// Only the hardware key token is kept, encrypted by the protector;
								// type and usage go into RSAKeyHWAttributes so engineGetKey can
								// rebuild the same key class.
								entry.storeEntry.encToken = protector.protect(((RSAPrivateHWKey)
									key).getToken());
								entry.storeEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)
									key).getType(), ((RSAPrivateHWKey)key).getUsage());
							}
							else
							{
								// Any PrivateKey that is not an RSAPrivateHWKey is handled as DSA;
								// the cast below throws ClassCastException for any other class,
								// which the catch turns into KeyStoreException.
								entry.storeEntry.keyType = KEY_TYPE_DSA;

								entry.storeEntry.encToken = protector.protect(((DSAPrivateHWKey)
									key).getToken());
								// The usage byte is fixed at 3 for DSA keys rather than read from
								// the key.
								entry.storeEntry.keyAttribs = new DSAKeyHWAttributes(((DSAPrivateHWKey)
									key).getType(), (byte) 3);
							}

							if (chain != null)
							{
								// The chain is both cloned and encoded, since only the encoded
								// form in certChainEncoding is serialized by engineStore.
								entry.chain = (Certificate[]) chain.clone();
								entry.storeEntry.certChainEncoding
									= certificateChainToBytes(entry.chain);
							}

							// put replaces any earlier entry under this alias, whether it was a
							// key entry or a trusted certificate entry.
							entries.put(alias.toLowerCase(), entry);
						}
					}
					catch (Exception e)
					{
						if (debug != null)
						{
							debug.exception(16384L, debugSource, strings[14], e);
						}
						
						throw new KeyStoreException(e.getMessage());
					}
				}	// end synchronized (entries)
			}
		}
		
		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[14]);
		}
		
		return;
	}


	public void engineSetKeyEntry(
		String alias,
		byte[] key,
		java.security.cert.Certificate[] chain)
		throws	KeyStoreException
	{
		if (debug != null)
		{
			debug.text(16384L, debugSource, strings[14], strings[41]);
		}

		// Raw protected key bytes are never accepted; this overload traces and then always throws.
		throw new KeyStoreException(
								strings[42]);
	}


	// Implementation of setting a trusted certificate entry in the keystore
	public void engineSetCertificateEntry(
		String alias,
		java.security.cert.Certificate cert)
		throws	KeyStoreException
	{
		TrustedCertEntryV2W		entry;
		Object										oldEntry;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[25], alias, cert);
		}

		if ((alias == null) || "".equals(alias))
		{
			IllegalArgumentException	iae
								= new IllegalArgumentException(
									strings[27]);

			if (debug != null)
			{
				debug.exception(16384L, debugSource, strings[23], iae);
				debug.exit(16384L, debugSource, strings[23]);
			}
			
			throw new KeyStoreException(iae);
		}
		else
		{
			if (cert == null)
			{
				IllegalArgumentException	iae
					= new IllegalArgumentException(strings[26]);

				if (debug != null)
				{
					debug.exception(16384L, debugSource, strings[23], iae);
					debug.exit(16384L, debugSource, strings[23]);
				}
				
				throw new KeyStoreException(iae);
			}
			else
			{
				synchronized (entries)
				{
					// A key entry under the same alias is never overwritten by a certificate,
					// while an existing trusted certificate entry is replaced by the put below.
					oldEntry = entries.get(alias.toLowerCase());
					if ((oldEntry != null) && (oldEntry instanceof JcaHWKeyEntryV2W))
					{
						KeyStoreException	kse
							= new KeyStoreException(strings[24]);

						if (debug != null)
						{
							debug.text(16384L, debugSource, strings[25], strings[28]);
						}

						throw kse;
					}

					entry = new TrustedCertEntryV2W();
					entry.storeEntry = new TrustedCertEntryV2KS();
					// The live Certificate serves the getters, while certEncoding is what
					// engineStore serializes and engineLoad decodes back.
					entry.cert = cert;
					try
					{
						// An encoding failure becomes KeyStoreException before anything is put, so
						// the table is left unchanged.
						entry.storeEntry.certEncoding = cert.getEncoded();
					}
					catch (Exception e)
					{
						throw new KeyStoreException(e.getMessage());
					}
					entry.storeEntry.date = new Date();
					entry.storeEntry.alias = new String(alias.toLowerCase());

					entries.put(alias.toLowerCase(), entry);
				}
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[25]);
		}
		
		return;
	}


	public void engineDeleteEntry(
		String alias)
		throws	KeyStoreException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[5], alias);
		}
		
		synchronized (entries)
		{
			// Removing an alias that is absent does nothing and raises no error.
			entries.remove(alias.toLowerCase());
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[5]);
		}
		return;
	}


	public java.util.Enumeration engineAliases()
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[39]);
			debug.exit(16384L, debugSource, strings[39],
				entries.keys());
		}
			
		// The enumeration comes straight from the live Hashtable, and its keys are the lowercased
		// aliases the set methods and the loaded records supplied.
		return entries.keys();
	}


	public boolean engineContainsAlias(
		String alias)
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[29], alias);
			debug.exit(16384L, debugSource, strings[29],
				new Boolean(entries.containsKey(alias.toLowerCase())));
		}

		// The alias is lowercased first, the same case rule every lookup uses.
		return entries.containsKey(alias.toLowerCase());
	}


	public int engineSize()
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[0]);
			debug.exit(16384L, debugSource, strings[0],
				entries.size());
		}

		return entries.size();
	}


	public boolean engineIsKeyEntry(
		String alias)
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[30], alias);
		}
		
		boolean		retValue = false;
		Object		entry;
		
		entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			// Only key entries count here; trusted certificates give false here and true from
			// engineIsCertificateEntry.
			if (entry instanceof JcaHWKeyEntryV2W)
			{
				retValue = true;
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[30],
				new Boolean(retValue));
		}

		return retValue;
	}


	public boolean engineIsCertificateEntry(
		String alias)
	{
		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[33], alias);
		}
		
		boolean		retValue = false;
		Object			entry;
		
		entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof
				TrustedCertEntryV2W)
			{
				retValue = true;
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[33],
				new Boolean(retValue));
		}

		return retValue;
	}


	public String engineGetCertificateAlias(
		java.security.cert.Certificate cert)
	{
		Object				entry;
		java.security.cert.Certificate		tempCert;
		Enumeration			enu;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[31], cert);
		}

		// Entries are scanned in Hashtable order, which is unspecified, so when the same
		// certificate sits under several aliases any one of them may be returned.
		enu = entries.keys();
		while(enu.hasMoreElements())
		{
			String alias = (String) enu.nextElement();

			entry = entries.get(alias.toLowerCase());
			if (entry instanceof
				TrustedCertEntryV2W)
			{
				tempCert = ((TrustedCertEntryV2W) entry).cert;
				// Certificate.equals compares encoded forms, so a distinct but equal certificate
				// object still matches.
				if (tempCert.equals(cert))
				{
					if (debug != null)
					{
						debug.exit(16384L, debugSource,
							strings[31], alias);
					}

					return alias;
				}
			}
			else if (entry instanceof
										JcaHWKeyEntryV2W)
			{
				// Only the first certificate of a key entry's chain is compared, so a match on a
				// later chain element is not reported.
				if ( ((JcaHWKeyEntryV2W) entry).chain != null )
				{
					tempCert =
						((JcaHWKeyEntryV2W) entry).chain[0];
					if (tempCert.equals(cert))
					{
						if (debug != null)
						{
							debug.exit(16384L, debugSource,
								strings[31], alias);
						}

						return alias;
					}
				}
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[31], null);
		}

		return null;
	}


	public void engineStore(
		OutputStream stream,
		char[] password)
		throws IOException, NoSuchAlgorithmException,
				CertificateException
	{
		MessageDigest				digest;
		ObjectOutputStream			oostream;
		Object							entry;
		Enumeration 				enu;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[9],
				stream, password);
		}

		// Lock the keystore and make it data consistant for the entire
		//	time this method of the store method executes. As long as
		//	no other method that changes the keystore is called, the
		//	data cannot be changed via the public APIs.
		synchronized (entries)
		{
			// A password is required here because the trailing digest is seeded from it;
			// engineLoad, by contrast, accepts null and then skips verification.
			if (password == null)
			{
				throw new IllegalArgumentException(strings[10]);
			}
			else
			{
				// Create a MessageDigest to handle the secure hash
				digest = passwordDigest(password);

				// Create (high level) ObjectOutputStream, using message digest
				//  (which uses DigestOutputStream underneath to write the keystore
				oostream =	new ObjectOutputStream(new DigestOutputStream(stream,
														digest));

				// Write out the store type
				oostream.writeObject(storeType);

				// Write out the proprietary magic number and version
				oostream.writeInt(magic);
				// Always the newest version; engineLoad accepts this and VERSION_1.
				oostream.writeInt(VERSION_2);

				// Write out the number of entries in the
				//  hash table, then write the entries themselves
				oostream.writeInt(entries.size());
				// Every value in the table is one of the two wrapper types, so the number of
				// records that follow equals the count written just before the loop.
				enu = entries.keys();
				while (enu.hasMoreElements())
				{
					String alias = (String) enu.nextElement();
					// Keys are used as they stand, without lowercasing, since they are the table's
					// own keys.
					entry = entries.get(alias);

					if (entry instanceof
											JcaHWKeyEntryV2W)
					{
						// Only the serializable record is written; the wrapper's Certificate
						// objects are rebuilt from the encodings on load.
						oostream.writeObject(
							((JcaHWKeyEntryV2W) entry).storeEntry);
					}
					else if (entry instanceof
										TrustedCertEntryV2W)
					{
						oostream.writeObject(
							((TrustedCertEntryV2W) entry).storeEntry);
					}
				}

				// Write the digest
				oostream.write(digest.digest());

				// Flush
				oostream.flush();
			}
		}	// end synchronized (entries)

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[9]);
		}

		return;
	}


	public void engineLoad(
		InputStream stream,
		char[] password)
		throws	IOException, NoSuchAlgorithmException,
				CertificateException
	{
		MessageDigest				digest = null;
		ObjectInputStream			oistream;
		int							magicValue;
		int							versionValue;
		String						type;
		int							entryCount;
		int							count;
		JcaHWKeyEntry				hwKey = null;
		JcaHWKeyEntryV2KS			hwKeyV2 = null;
		TrustedCertEntry			cert = null;
		TrustedCertEntryV2KS		certV2 = null;
		Object						entry = null;
		String						alias = null;
		boolean						rejectKey;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[2], stream,
				password);
		}

		// Lock the keystore and make it data consistant for the entire
		//	time this method of the store method executes. As long as
		//	no other method that changes the keystore is called, the
		//	data cannot be changed via the public APIs.
		synchronized (entries)
		{
			// A null stream returns with the table untouched, which is how KeyStore.load(null,
			// password) starts an empty keystore.
			if (stream == null)
			{
				// Nothing to load from a null stream
				return;
			}
			else
			{
				// Without a password the stream is read undigested, and the integrity check at the
				// end is skipped.
				if (password != null)
				{
					// Create the MessageDigest to handle the secure hash
					digest = passwordDigest(password);

					// Create (high level) ObjectInputStream, using message digest
					//  (which uses DigestInputStream underneath to read the keystore)
					oistream = new ObjectInputStream(
								new DigestInputStream(stream, digest));
				}
				else
				{
					oistream = new ObjectInputStream(stream);
				}

				// Read the keystore entry type
				try
				{
					// Any failure reading the header object, including ClassCastException when it
					// is not a String, is rethrown as IOException.
					type = (String) oistream.readObject();
				}
				catch (Exception e)
				{
					if (debug != null)
					{
						debug.exception(16384L, debugSource, strings[2], e);
					}

					throw new IOException(e.getMessage());
				}

				// Read the PRIVATE 4758 magic number and version
				magicValue = oistream.readInt();
				// The magic number, version and header string are all checked before the table is
				// cleared, so a stream in the wrong format leaves the current entries in place.
				versionValue = oistream.readInt();

				// If the stream we're loading from isn't
				//  a 4758 keystore, this test will almost
				//  certainly fail and hopefully catch it
				if ((magicValue != magic)		||
					((versionValue != VERSION_1) && (versionValue != VERSION_2))	||
					(!type.equals(storeType)))
				{
					IOException	ioe
						= new IOException(strings[4]);

					if (debug != null)
					{
						debug.text(16384L, debugSource, strings[2],
							strings[4]);
					}

					throw ioe;
				}

				// Make sure the Hashtable is empty so that it ends up only
				//  having what is in the keystore and we don't accidentally
				//  end up with data left over from the previous state,
				//  or with mixed data from 2 different keystores
				entries.clear();


				// Read the number of entries in the Hashtable
				entryCount = oistream.readInt();

				// Read the entries themselves
				for (count = 0; count < entryCount; count++)
				{
					// Re-set flag
					rejectKey = false;

					// Read the next object in the stream
					try
					{
						// A failure here aborts with IOException after the table was cleared,
						// leaving only the entries read so far.
						entry =	oistream.readObject();
					}
					catch (Exception e)
					{
						if (debug != null)
						{
							debug.exception(16384L, debugSource, strings[2], e);
						}

						throw new IOException(e.getMessage());
					}

					// Convert entry (JcaHWKeyEntry(V2KS) or
					//  TrustedCertEntry(V2KS)) to JcaHWKeyEntryV2W
					//  or TrustedCertEntryV2W
					if (entry instanceof JcaHWKeyEntry)
					{
						// An older key record is copied field by field into a V2KS record, so the
						// next engineStore writes it in the new form.
						JcaHWKeyEntryV2W	newEntry
							= new JcaHWKeyEntryV2W();
						newEntry.storeEntry = new JcaHWKeyEntryV2KS();

						alias = ((JcaHWKeyEntry) entry).alias;

						newEntry.storeEntry.alias = ((JcaHWKeyEntry) entry).alias;
						newEntry.storeEntry.date = ((JcaHWKeyEntry) entry).date;
						newEntry.storeEntry.keyType = ((JcaHWKeyEntry) entry).keyType;
						newEntry.storeEntry.encToken = ((JcaHWKeyEntry) entry).encToken;
						newEntry.storeEntry.keyAttribs = ((JcaHWKeyEntry) entry).keyAttribs;

						// Old key entries may carry a certificate chain
						if (((JcaHWKeyEntry) entry).chain != null)
						{
							// The old record's chain is encoded and then decoded again, so the
							// in-memory chain is rebuilt by the certificate factory just as for a
							// V2KS record.
							newEntry.storeEntry.certChainEncoding
								= certificateChainToBytes(((JcaHWKeyEntry) entry).chain);
							newEntry.chain
								= certificateChainFromBytes(newEntry.storeEntry.certChainEncoding);
						}

						entry = newEntry;
					}
					else if (entry instanceof
									JcaHWKeyEntryV2KS)
					{
						JcaHWKeyEntryV2W	newEntry
							= new JcaHWKeyEntryV2W();

						// A V2KS record is kept as it is; only its chain is decoded from
						// certChainEncoding.
						newEntry.storeEntry = (JcaHWKeyEntryV2KS) entry;

						alias = newEntry.storeEntry.alias;

						if (newEntry.storeEntry.certChainEncoding != null)
						{
							newEntry.chain
								= certificateChainFromBytes(newEntry.storeEntry.certChainEncoding);
						}

						entry = newEntry;
					}
					else if (entry instanceof
									TrustedCertEntry)
					{
						TrustedCertEntryV2W	newEntry
							= new TrustedCertEntryV2W();
						newEntry.storeEntry = new TrustedCertEntryV2KS();

						alias = ((TrustedCertEntry) entry).alias;

						newEntry.storeEntry.alias = ((TrustedCertEntry) entry).alias;
						newEntry.storeEntry.date = ((TrustedCertEntry) entry).date;
						// The old record held a Certificate object; it is encoded for the V2KS
						// record and then decoded again through certificateFromBytes.
						newEntry.storeEntry.certEncoding = ((TrustedCertEntry) entry).cert.getEncoded();
						newEntry.cert = certificateFromBytes(newEntry.storeEntry.certEncoding);

						entry = newEntry;
					}
					else if (entry instanceof
											TrustedCertEntryV2KS)
					{
						TrustedCertEntryV2W	newEntry
							= new TrustedCertEntryV2W();

						newEntry.storeEntry = (TrustedCertEntryV2KS) entry;

						alias = newEntry.storeEntry.alias;

						newEntry.cert = certificateFromBytes(newEntry.storeEntry.certEncoding);

						entry = newEntry;
					}
					else
					{
						// Objects of any other class are skipped, yet they still count toward
						// entryCount and still pass through the digest.
						rejectKey = true;
					}

					// Now, insert the new entry into the Hashtable
					if (!rejectKey)
					{
						// The alias comes from the record and is not lowercased again; a later
						// record with the same alias replaces an earlier one.
						entries.put(alias, entry);
					}
				}

					   
				// With zero entries the trailing digest is neither read nor checked, even when a
				// password was given.
				if ((password != null) && (entryCount != 0))
				{
					// Read signature and verify
					byte[] hash = digest.digest();
					// digest() is taken before the stored hash is read, so the hash bytes are not
					// folded in, matching engineStore, which computes its digest before writing
					// it.
					byte[] streamHash = new byte[hash.length];

					oistream.readFully(streamHash);
					// Bytes are compared in order, and the first mismatch throws IOException.
					for (int i = 0; i < hash.length; i++)
					{
						if (hash[i] != streamHash[i])
						{
							IOException	ioe
								= new IOException(strings[3]);

							if (debug != null)
							{
								debug.text(16384L, debugSource, strings[2],
									strings[1]);
							}

							throw ioe;
						}
					}
				}
			}
		}	// end synchronized (entries)

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[2]);
		}

		return;
	}


	/**
	 * Builds a fresh digest already seeded with the password and a fixed string; engineStore and
	 * engineLoad each need their own, because the state carries on into the stream bytes.
	 */
	private MessageDigest passwordDigest(
		char[] password)
		throws NoSuchAlgorithmException,
			UnsupportedEncodingException
	{
		MessageDigest		digest;
		byte[]				temp;
		int 				i, offset;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[22], password);
		}

		// Pick the first available provider, falling back to the
		//  default provider if the last choice is not installed.
		try
		{
			// Provider order is strings[18] if installed, else strings[20] if installed, else
			// strings[19]; a NoSuchProviderException falls back to the default provider search.
			if (Security.getProvider(strings[18]) == null)
			{
				if (Security.getProvider(strings[20]) == null)
				{
					digest = MessageDigest.getInstance(strings[16], strings[19]);
				}
				else
				{
					digest = MessageDigest.getInstance(strings[16], strings[20]);
				}
			}
			else
			{
				digest = MessageDigest.getInstance(strings[16], strings[18]);
			}
		}
		catch (NoSuchProviderException ignore)
		{
			digest = MessageDigest.getInstance(strings[16]);
		}

		// Convert char[] to byte[]
		temp = new byte[password.length * 2];
		offset = 0;
		for (i = 0; i < password.length; i++)
		{
			temp[offset++] = (byte)(password[i] >> 8);
			temp[offset++] = (byte)(password[i]);
		}

		// Stuff the password data into the digest object
		digest.update(temp);

		// Lose the password (converted) bytes
		for (i = 0; i < temp.length; i++)
		{
			// The converted bytes are zeroed once they are digested; the caller's char array is
			// left as it was.
			temp[i] = 0;
		}

		// Mix in a constant string
		temp = strings[21].getBytes(strings[17]);
		digest.update(temp);

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[22], digest);
		}

		// The digest is returned unfinished; the caller keeps updating it with stream bytes before
		// calling digest().
		return digest;
	}


	private java.security.cert.Certificate[] certificateChainFromBytes(
		byte[][] certData)
		throws CertificateException
	{
		int							i;
		java.security.cert.Certificate[]		retChain = null;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[8], certData);
		}

		// A null array gives null, so a key entry without chain stays chainless; element order is
		// kept, index 0 first.
		if (certData != null)
		{
			retChain = new java.security.cert.Certificate[certData.length];

			for (i = 0; i < certData.length; i++)
			{
				retChain[i]
					= certificateFromBytes(certData[i]);
			}
	
			if (debug != null)
			{
				debug.exit(16384L, debugSource, strings[8], certData);
			}
		}

		return retChain;
	}


	private byte[][] certificateChainToBytes(
		java.security.cert.Certificate[] chain)
		throws CertificateException
	{
		int			i;
		byte[][]	retChainData = null;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[32], chain);
		}

		// chain must be non-null, as its length is read here; both callers check this first. An
		// empty chain gives an empty array.
		retChainData = new byte[chain.length][];

		try
		{
			for (i = 0; i < chain.length; i++)
			{
				retChainData[i] = chain[i].getEncoded();
			}
	
			if (debug != null)
			{
				debug.exit(16384L, debugSource, strings[32], chain);
			}
		}
		catch (Exception e)
		{
			if (debug != null)
			{
				debug.text(16384L, debugSource, strings[32],
					e.getMessage());
			}

			// Any failure, not only CertificateException, is reported as CertificateException
			// carrying only the message.
			throw new CertificateException(e.getMessage());
		}

		return retChainData;
	}


	private java.security.cert.Certificate certificateFromBytes(
		byte[] certData)
		throws CertificateException
	{
		java.security.cert.Certificate	retCert = null;
		CertificateFactory		factory;

		if (debug != null)
		{
			debug.entry(16384L, debugSource, strings[35], certData);
		}

		// Null data gives a null certificate without touching any factory.
		if (certData != null)
		{
			try
			{
				// Same provider order as passwordDigest, so certificates are parsed by the same
				// provider family that digests the store.
				if (Security.getProvider(strings[18]) == null)
				{
					if (Security.getProvider(strings[20]) == null)
					{
						factory = CertificateFactory.getInstance(strings[36],
							strings[19]);
					}
					else
					{
						factory = CertificateFactory.getInstance(strings[36],
							strings[20]);
					}
				}
				else
				{
					factory = CertificateFactory.getInstance(strings[36],
						strings[18]);
				}
		
				retCert = factory.generateCertificate(new ByteArrayInputStream(certData));
			}
			catch (NoSuchProviderException ignore)
			{
				// A missing provider is only traced and null is returned; other
				// CertificateExceptions from parsing reach the caller.
				if (debug != null)
				{
					debug.text(16384L, debugSource, strings[35], strings[34]);
				}
			}
		}

		if (debug != null)
		{
			debug.exit(16384L, debugSource, strings[35], certData);
		}

		return retCert;
	}


	// First step of restoring a masked string constant: a one-character
	//  constant gets its character flipped
	private static char[] unmaskChars(
		String masked)
	{
		char[]	chars = masked.toCharArray();
		int		length;

		do
		{
			length = chars.length;
			// Any length other than one is returned unchanged; the loop never makes a second pass,
			// because a zero length has already returned.
			if (length != 1)
			{
				return chars;
			}
		}
		while (length == 0);

		// A single character is XORed with 0x23; for example 'a' (0x61) becomes 0x42, before
		// unmask applies its own key as well.
		chars[0] ^= 0x23;

		return chars;
	}


	// Second step of restoring a masked string constant: XOR every
	//  character with a repeating five-value key
	private static String unmask(
		char[] chars)
	{
		// An empty array gives the empty string without entering the loop, which would otherwise
		// index position 0.
		if (chars.length == 0) return "";
		int		index = 0;

		do
		{
			int		key;

			// The key repeats every five characters: index 7 uses 7 % 5 = 2, key 83, so 0x41
			// becomes 0x41 ^ 0x53 = 0x12.
			switch (index % 5)
			{
				case 0:
					key = 61;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 35;
					break;
			}

			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		// Interned so that equal constants share one String instance.
		return new String(chars).intern();
	}

}

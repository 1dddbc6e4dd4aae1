package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class encapsulates the process of creating and validating an
 * X509 certificate chain, anchored where possible by a certificate
 * from a trusted key store.
 */

class CertChainBuilder {
	/**
	 * Debug
	 */
	private static Debug debug;
	/**
	 * Class name to use for debug
	 */
	private static String className;
	/**
	 * Whether the trusted key store is consulted
	 */
	private boolean trustKeyStore = true;
	/**
	 * Trusted key store
	 */
	private KeyStore keyStore = null;
	private String storeName = null; 
	/** 
	 * The validated chain, without its trust anchor
	 */
	private ArrayList chain = null;
	/**
	 * The root/trust anchor certificate 
	 */
	private Certificate trustAnchor;
	private static final String[] decoded = {
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars(""))
	};
	static {
		debug = Debug.getInstance(unmask(maskedChars("")));
		className = unmask(maskedChars(""));
	}
	
	/**
	 * Constructs a <code>CertChainBuilder</code> object.
	 * @exception IOException
	 *                Could not load the key store.
	 */
	CertChainBuilder() throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, decoded[18]);
		}

		chain = new ArrayList();
			
		try {
			keyStore = loadKeyStore();
		} catch (Exception ex) {
			if (debug != null) {
				debug.exception(16384L, className, decoded[18], ex);
			}
			throw new IOException(ex.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, decoded[18]);
		}
	}

	
	/**
	 * Recursively builds up the chain of issuers.
	 * 
	 * @param cert
	 *            The current certificate.
	 * @param chain
	 *            The list of chain elements.
	 * @param certs
	 *            The certificates, hashed by subject name.
	 * @return true If the chain buildup was successful.
	 */
	private boolean collectIssuerChain(X509Certificate cert,
						Vector chain, Hashtable certs) {
		if (debug != null) {
			Object args[] = {cert, chain, certs};
			debug.entry(16384L, className, decoded[16], args);
		}

		Principal subject = cert.getSubjectDN();
		Principal issuer  = cert.getIssuerDN(); 
		if (subject.equals(issuer)) {
			chain.addElement(cert);
			if (debug != null) {
				debug.exit(16384L, className, decoded[16]);
			}
			return true;
		}

		// Find the issuer's certificates in the chain.
		Vector issuers = (Vector) certs.get(issuer);
		if (issuers == null) {
			return false;
		}

		// find the next signer
		Enumeration e = issuers.elements();
		X509Certificate nextIssuer;
		while (e.hasMoreElements()) {
			nextIssuer = (X509Certificate) e.nextElement();
			PublicKey key = nextIssuer.getPublicKey();

			// Make sure that the current certificate was signed by the
			// next issuer.
			try {
				cert.verify(key);
			} catch (Exception ex) {
				continue;
			}

			// Continue the chain recursion.
			if (collectIssuerChain(nextIssuer, chain, certs)) {
				chain.addElement(cert);
				if (debug != null) {
					debug.exit(16384L, className, decoded[16]);
				}
				return true;
			}
		}

		if (debug != null) {
			debug.exit(16384L, className, decoded[16]);
		}
		return false;
	}

	/**
	 * Initializes the certificate chain.
	 * 
	 * @param endEntity
	 *            The end entity certificate.
	 * @param chainIn
	 *            The certificate chain presented by the cert provider.
	 * @exception Exception
	 *                The chain is empty or could not be validated.
	 */
	protected void initChain(X509Certificate endEntity, ArrayList chainIn)
		throws Exception {
		
		if (debug != null) {
			Object args[] = {endEntity, chainIn};
			debug.entry(16384L, className, decoded[3], args);
		}
		// This class keeps a copy of the chain list.
		chain.clear();
		
		// Trim down the list.
		chainIn.trimToSize();

		Certificate[] certChain = new Certificate[chainIn.size()];
		for (int i = 0; i < chainIn.size(); ++i) {
			certChain[i] = (Certificate) chainIn.get(i);
		}

		if (chainIn.isEmpty()) {
			throw new InvalidAlgorithmParameterException(decoded[4]);
		} else if (chainIn.size() == 1 && certChain[0].equals(endEntity)
					&& !isSelfSigned(endEntity)) {
			throw new InvalidAlgorithmParameterException(decoded[4]);
		}

		validateChain(endEntity, certChain);
		if (debug != null) {
			debug.exit(16384L, className, decoded[3]);
		}
	}

	/**
	 * Verify that the chain is valid.
	 * 
	 * @param endEntity
	 *            The end entity certificate.
	 * @param certChain
	 *            The certificate chain presented by the cert provider.
	 * @exception Exception
	 *                Failed to validate the chain.
	 */
	private void validateChain(X509Certificate endEntity, Certificate[] certChain)
		throws Exception {
		if (debug != null) {
			Object args[] = {endEntity, certChain};
			debug.entry(16384L, className, decoded[3], args);
		}

		// Hash the list of certificates by their subject name.
		Hashtable certs = new Hashtable();
		Vector certVector;
		for (int i = 0; i < certChain.length; ++i) {
			Principal subj = ((X509Certificate) certChain[i]).getSubjectDN();
			certVector = (Vector)certs.get(subj);
			if (certVector == null) {
				// New subject name for the current map.
				certVector = new Vector();
				certVector.addElement(certChain[i]);
			} 
			else if (!certVector.contains(certChain[i])) {
				// Add the current cert to the list of certificates for the
				// current subject name.
				certVector.addElement(certChain[i]);
			}
			certs.put(subj, certVector);
		}

		// Generate the certificate chains.
		Vector chain = new Vector();
		Certificate[] newChain = null;

		Principal auth = endEntity.getSubjectDN();
		boolean validChain = collectIssuerChain(endEntity, chain, certs);

		if (validChain) {
			// Create a new chain array.
			newChain = new Certificate[chain.size()];

			// Reverse the elements in the chain to begin from root.
			int cnt = 0;
			for (int i = chain.size() - 1; i >= 0; --i) {
				newChain[cnt] = (Certificate) chain.elementAt(i);
				if (debug != null) {
					debug.text(16384L, className, decoded[3], decoded[5]
							+ cnt	+ decoded[7]
							+ ((X509Certificate)newChain[cnt]).getSubjectDN());
				}
				cnt++;
			}
				
			// Verify the chain.
			for (int i = 0; i < newChain.length - 1; ++i) {
				PublicKey key = newChain[i + 1].getPublicKey();
				try {
					newChain[i].verify(key);
				} catch (Exception ex) {
					if (debug != null) {
						debug.exception(16384L, className, decoded[3], ex);
					}
					throw new CertificateException
						(decoded[6] + ex.getMessage());
				}
			}

			// Add the root of the cert chain, if necessary.
			Certificate nxtCert = newChain[newChain.length - 1];
			if (!isTrustedCertificate(nxtCert)) {
				boolean addRoot = false;
				Certificate rootCert = null;

				if (trustKeyStore && keyStore != null) {
					// Check if the current chain can be extended by any
					// of the certificates in the key store. Add the last
					// element in the chain if we find a match
					for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); ) {
						String name = (String) e.nextElement();
						rootCert = keyStore.getCertificate(name);
						if (rootCert != null) {
							try {
								newChain[newChain.length - 1].verify(rootCert.getPublicKey());
								addRoot = true;
								break;
							} catch (Exception ex) {
							}
						}
					}
				}

				if (addRoot) {
					Certificate[] rootChain = new Certificate[newChain.length + 1];
					cnt = 0;
					for (int i = 0; i < rootChain.length - 1; ++i) {
						rootChain[cnt++] = newChain[i];
					}
					rootChain[rootChain.length - 1] = rootCert;
					
					newChain = rootChain;
					trustAnchor = rootChain[rootChain.length -1];
				}
	
				// Add the self signed certificate as the root. 
				if (!addRoot && isSelfSigned((X509Certificate) nxtCert)) {
					trustAnchor = newChain[newChain.length - 1];
				}
				
				if (!addRoot && !isSelfSigned((X509Certificate) nxtCert)) {
					throw new CertificateException(decoded[8]);
				}
			} else {
				trustAnchor = newChain[newChain.length - 1];
			}
	
			this.chain = new ArrayList();
			for (int i = 0; i < newChain.length -1; i++) {
				this.chain.add(newChain[i]);
			}
			if (debug != null) {
				debug.exit(16384L, className, decoded[3]);
			}
			return;
		}

		throw new CertificateException(decoded[9]);
	}
	
    /**
     * Returns the certificate chain
     *
     * @return the certificate chain
     */
    protected List getChain() {
        if (debug != null) {
            debug.entry(16384L, className, decoded[2]);
        }
		if (chain != null) {
            if (debug != null) {
                debug.exit(16384L, className, decoded[2]);
            }
            return chain;

        }
        if (debug != null) {
            debug.exit(16384L, className, decoded[2]);
        }
        return null;
    }

	/**
	  * Get trust anchor corresponding to this certification path
	  */
	protected Certificate getTrustAnchor() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[0]);
		}

		X509Certificate tmp = (X509Certificate)trustAnchor;
		
		if (debug != null) {
			debug.exit(16384L, className, decoded[0]);
		}

		return trustAnchor;
	}

	/*
	 * Returns true if cert is in the trusted key store
	 */	
	private boolean isTrustedCertificate(Certificate cert)
		throws Exception {
		if (debug != null) {
			debug.entry(16384L, className, decoded[17], cert);
		}
        if ((trustKeyStore) && (keyStore != null)
            && (keyStore.getCertificateAlias(cert) != null)) {
            if (debug != null) {
            	debug.exit(16384L, className, decoded[17]);
            }
            return true;
        }
		if (debug != null) {
			debug.exit(16384L, className, decoded[17]);
		}
        return false;
	}


	/*
	 * Returns true if cert has the same issuer/subject names
	 */
	private boolean isSelfSigned(X509Certificate cert) {
		if (debug != null) {
			debug.entry(16384L, className, decoded[1], cert);
			debug.exit(16384L, className, decoded[1]);
		}

		return (cert.getSubjectDN().equals(cert.getIssuerDN()));
	}
	
	/**
	 * Loads the trusted certificates in the keystore.
	 * @exception Exception A problem occurred loading the keystore.
	 */
	private KeyStore loadKeyStore() throws Exception {
		if (debug != null) {
			debug.entry(16384L, className, decoded[13]);
	    }
		
		String slash = File.separator;
		File keyStoreFile;
		keyStoreFile = new File(System.getProperty(decoded[15]) + slash + decoded[11]
				+ slash + decoded[14] + slash + decoded[10]);
		
		if (!keyStoreFile.exists()) {
			return null;
		}

		FileInputStream fin;
	
		fin = new FileInputStream(keyStoreFile);

		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(decoded[12]);
		} catch (KeyStoreException kse) {
			if (debug != null) {
				debug.exception(16384L, className, decoded[13], kse);
			}
			keyStore = KeyStore.getInstance(decoded[12]);
		}

		keyStore.load(fin, null);
    	fin.close();

		if (debug != null) {
			debug.exit(16384L, className, decoded[13]);
		}
		return keyStore;
	}

	/**
	 * First step of unmasking a literal: a one-character literal gets
	 * its character masked once more.
	 */
	private static char[] maskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length != 1) {
			return chars;
		}
		while (chars.length == 0) {
		}
		chars[0] ^= 0x46;
		return chars;
	}

	/**
	 * Second step of unmasking a literal: each character is XORed with
	 * a repeating five-value key.
	 */
	private static String unmask(char[] chars) {
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}

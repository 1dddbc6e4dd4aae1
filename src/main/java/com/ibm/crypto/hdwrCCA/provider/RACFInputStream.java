/*
 * Builds, at construction, one in-memory byte array holding the serialized key ring entries, then
 * serves that array byte by byte through the InputStream read methods. The constructor writes the
 * stream through an ObjectOutputStream wrapped around a DigestOutputStream. It writes a header
 * object, the magic and version ints, the entry count, each entry object, and then the digest
 * bytes. collectEntries pulls records through the RACF class and turns each alias into an entry
 * with getEntry. It then extends each key entry's certificate chain using the top certificates of
 * all entries. Reading only moves the shared index current through ba.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
An InputStream that serves the entries of a RACF key ring, serialized into a byte array.
*/
public class RACFInputStream extends InputStream {

    /**
     * Written right after the header object so a reader of the stream can check the format before
     * the version and count.
     */
    private static final int JCERACFKS_MAGIC = 306006735;
    private static final String EYE_CATCHER;
    private static final int VERSION_1 = 0x00000001;

    
    /**
     * Final list of entries, after chain completion, in the order they are serialized.
     */
    Vector entries = null;
    ByteArrayOutputStream baos = null;
    ObjectOutputStream oos = null;
    byte[] ba = null;                  // byte array containing entire keyring
    int current = 0;                   // the index into the array
    /**
     * Built in the constructor before collectEntries runs, because getEntry parses every
     * certificate with it.
     */
    CertificateFactory cf = null; 
  
    
    /**
     * Every use of debug in this class is guarded by a null check, so all tracing is skipped when
     * it is null.
     */
    private static Debug debug;
    private static String className;
    // masked string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // The header string, the string table, the debug instance and the class name are all
        // produced once, at class load, by passing each literal through toXorChars and then
        // decodeString.
        EYE_CATCHER = decodeString(toXorChars(""));
        String[] masked = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[masked.length];
        // Each table entry is decoded on its own, so the position-based XOR in decodeString
        // restarts at index 0 for every string.
        for (int i = 0; i < masked.length; i++) {
            decoded[i] = decodeString(toXorChars(masked[i]));
        }
        STRINGS = decoded;
        debug = Debug.getInstance(decodeString(toXorChars("")));
        className = decodeString(toXorChars(""));
    }
    
    /**
    Constructor. Initialize the ObjectOutputStream,  collect the entries and write them out.
    @param racfUserid The userid to collect or null.
    @param racfDatabase The RACF database to use or null.
    @param password password to use as the key to protect RSA private keys
    @exception IOException 
    */
    public RACFInputStream(String racfUserid, String racfDatabase, char[] password) throws IOException {
     
        // The password itself is never traced; only a placeholder appears when one was given.
        if (debug != null) {
            Object[] parm4 = {racfUserid, racfDatabase, (password == null) ? null : "********"};
    
            debug.entry(16384L,
                        className,STRINGS[2],parm4);
        }

		MessageDigest d = null;
		char[] tempPass = null;

		String racfUser = null;

        // With no password a built-in default is used, so the digest and the key protection always
        // have a password to work with.
        if (password == null) {
            tempPass = STRINGS[3].toCharArray();
        } else {
            // The caller's array is cloned, so nothing done here touches it.
            tempPass = (char[])password.clone();
        }
		if ( racfUserid != null ) {
            // The user id is upper-cased before it is handed to the record lookup.
            racfUser = racfUserid.toUpperCase();
        }	

		// With no database name nothing is built, ba stays null, and the check after this block
		// throws an IOException.
		if (racfDatabase != null) { 
  

    	    baos = new ByteArrayOutputStream();

			if (tempPass != null) {
	    		// The digest is created before the streams so it can be wrapped around baos; any
	    		// failure here becomes an IOException carrying the cause's message.
	    		try{ d = createDigest(tempPass); } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L,
                                        className,STRINGS[2],e);
                    }
                    throw new IOException(e.getMessage());
                }
	    	}
	    
			try {
	    	    // The factory must exist before collectEntries, since getEntry uses cf for every
	    	    // record that has a certificate.
	    	    cf = CertificateFactory.getInstance(STRINGS[1]);
			} catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L,
                                        className,STRINGS[2],e);
                    }
                    throw new IOException(e.getMessage());
			}

			if (tempPass != null) {
				// The ObjectOutputStream constructor writes its stream header at once, so those
				// bytes also pass through the DigestOutputStream into d.
				oos = new ObjectOutputStream(new DigestOutputStream(baos, d));
			}
			else {
	    		oos = new ObjectOutputStream(baos);
			}

			// Entries are collected only after the streams exist; collecting them writes nothing,
			// so the header below is still the first object in the stream.
			entries = collectEntries(racfUser, racfDatabase, tempPass);

	 		// The layout is a header object, then the magic, the version and the entry count as
	 		// ints, then one serialized object per entry.
	 		oos.writeObject(EYE_CATCHER);
	  		oos.writeInt(JCERACFKS_MAGIC);
	  		oos.writeInt(VERSION_1);
	  		oos.writeInt(entries.size());

	  		for (int i = 0; i < entries.size(); i++) {
        		oos.writeObject(entries.elementAt(i));
            }

			if (tempPass != null) {
				// digest() finishes the hash over the bytes that have reached the
				// DigestOutputStream and resets d. The result is then written through oos as raw
				// bytes after the entries.
				byte out[] = d.digest();		
				oos.write(out);
			}

	  		oos.flush();
	  		// The flush comes first so that data still buffered in oos is in baos when the array
	  		// is copied out; closing afterwards does not change ba.
	  		ba = baos.toByteArray();
    		oos.close();
            
		}

		// Reached with ba null only when racfDatabase was null.
		if (ba == null) {	
	    	if (debug != null) {
                debug.text(16384L,
                           className,STRINGS[2],STRINGS[0]);
            }
	    	throw new IOException(STRINGS[0]); 
        }

        if (debug != null) {
            debug.exit(16384L,
                       className,STRINGS[2]);
        }

    }

    // method inherited from InputStream
    public int read(byte[] b) throws IOException {
        if (debug != null) {
            Object[] parm1 = {b};
            
            debug.entry(16384L,
                        className,STRINGS[4],parm1);
        }

    	// Delegates to the three-argument form, so the same end-of-data and clamping rules apply.
    	return read(b, 0, b.length);
    }

    // method inherited from InputStream
    public int read(byte b[], int off, int len) throws IOException { 

        if (debug != null) {
            Object[] parm2 = {b, new Integer(off), new Integer(len)};
            
            debug.entry(16384L,
                        className,STRINGS[4],parm2);
        }


		// The size check compares len with the whole array and does not take off into account.
		if (b.length < len) 
	    	return -1; 

		// never copy past the end of the data
		if (len > ba.length - current) {
			// Example: ba.length 100, current 90, len 20 gives len 10; ten bytes are copied and
			// current becomes 100, so the next call returns -1.
			if (current >= ba.length)
				return -1;
			len = ba.length - current;
		}

 		// When no bytes remain and len is 0, the clamp is skipped, nothing is copied and 0 is
 		// returned.
 		System.arraycopy(ba, current, b, off, len);
		current += len;

    	if (debug != null) {
            debug.exit(16384L,
                        className,STRINGS[4],len);
        }


		return len;
    }

    // method inherited from InputStream
    public int read() throws IOException {

        if (debug != null) {
            debug.entry(16384L,
                        className,STRINGS[4]);
        }

		int temp = 0; 

		if (current >= ba.length) {
	    	return -1;
		}

		// The mask keeps a stored byte 0xFF as 255, so it cannot be mistaken for the -1
		// end-of-data value.
		temp = ((int)ba[current++]) & 0xFF;

        if (debug != null) {
            debug.exit(16384L,
                        className,STRINGS[4],temp);
        }


		return temp;
    }

    public int available() {
		// This is exactly the number of bytes not yet read, because the whole stream is already
		// held in ba.
		return (ba.length - current);
    }

    public boolean markSupported() {
		// There is no mark support; reset always fails, so data once read cannot be reread.
		return false;
    }

    public void close() throws IOException { 
		// Only baos is closed; ba and current stay usable, so reads after close still return data.
		baos.close();
    }

    /**
     * Ignored on purpose, consistent with markSupported returning false.
     */
    public synchronized void mark(int readAheadLimit)  { }

    public synchronized void reset() throws IOException {
		throw new IOException(STRINGS[55]);
    }

  
/**
 * Reads the records, turns each alias into an entry with getEntry, and then tries to extend every
 * key entry's chain. Aliases for which getEntry returns null are left out. A key entry whose chain
 * cannot be built is still kept. Trusted certificate entries pass through unchanged. Any other
 * failure is rethrown as an IOException.
 */
private Vector collectEntries(String racfUser, String racfDatabase, char[] password) throws IOException {

    Hashtable h = null;
    Enumeration e;
	// We maintain two vectors -- one containing all the entries read
	// from the RACF database, and another containing those entries
	// after their certificate chains have been completed.
	Vector origEntries = new Vector();
    Vector newEntries = new Vector();
	RACF r = null;
	int records;

    if (debug != null) {
        Object[] parm2 = {racfUser, racfDatabase};
            
        debug.entry(16384L,
                    className,STRINGS[46],parm2);
    }
		// setDebug is called only when this class's own tracing is active.
		r = new RACF();

        if (debug != null) {
            r.setDebug(true);
        }
                                    
		try {
        	// A failure during lookup is rethrown as an IOException carrying only the message.
        	records = r.getRecords(racfUser, STRINGS[42], racfDatabase);
		}
		catch (Exception ee) {
            if (debug != null) {
                debug.exception(16384L,
                                className,STRINGS[46],ee);
           }
           throw new IOException(ee.getMessage());
        }

		// Entries are read only when getRecords returns 8 or less; otherwise origEntries stays
		// empty and an empty vector is returned.
		if (records <= 8) {
			h   = r.getRACFHashtable();
        	e = h.keys();
            

        	while(e.hasMoreElements()) {
                
				String alias = (String)e.nextElement();

                if (debug != null) {
                    debug.text(16384L,
                                className,STRINGS[46],
                                STRINGS[50]+alias);
                }

				// Aliases come from the hashtable's key enumeration, so their order follows the
				// hashtable and not the database.
				Object entry = getEntry(h, alias, password);
		    	if (entry != null) {
					origEntries.addElement(entry);
                }				
		    	else {
                    if (debug != null) {
                        debug.text(16384L,
                                    className,STRINGS[46],
                                    STRINGS[18] + alias
                                     + STRINGS[44]);
                    }
                }
        	}
        }


		// Now resolve the chains. We do this by using a list of
		// the top certificates taken from each entry in the keyring.
		
		try {
		    
   			// Hold all the top certs from all the chains from each
    		// entry in the keyring

    		ArrayList allTopCerts = new ArrayList();
		    TrustAnchor anchor = null;
		    HashSet anchors = new HashSet();

			// The first pass only gathers candidates: every entry adds its leaf or trusted
			// certificate to allTopCerts, so each chain can be built from certificates of the
			// whole ring.
			e = origEntries.elements();

	    	while(e.hasMoreElements()) {
				Object o = e.nextElement();			

                if (o instanceof HWKeyEntryRACF) {
                    if (debug != null) {
                        debug.text(16384L,
                                    className,STRINGS[46],
                                    STRINGS[51]
                                     + ((HWKeyEntryRACF)o).chain[0].getClass().getName());
                        debug.text(16384L,
                                    className,STRINGS[46],
                                    STRINGS[48]
                                     + ((HWKeyEntryRACF)o).alias);
                    }
    			    // A key entry still holds a one-element chain at this point, so chain[0] is
    			    // its own certificate and is added to the candidates as well.
    			    allTopCerts.add(((HWKeyEntryRACF)o).chain[0]);
    		    }
                else {
                    if (o instanceof TrustedCertEntryRACF) {
                        if (debug != null) {
                            debug.text(16384L,
                                       className,STRINGS[46],
                                       STRINGS[51]
                                       + ((TrustedCertEntryRACF)o).cert.getClass().getName());
                            debug.text(16384L,
                                       className,STRINGS[46],
                                       STRINGS[48]
                                       + ((TrustedCertEntryRACF)o).alias);
                        }
                    	// Each trusted certificate becomes a TrustAnchor with no name constraints
                    	// and is also added to the candidate list.
                    	anchor = new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)o).cert, null);
                    	anchors.add(anchor);
            	        allTopCerts.add(((TrustedCertEntryRACF)o).cert);
                    }
                }
            }
             
	    	// The second pass builds the output vector, keeping the order of origEntries.
	    	e = origEntries.elements();

	    	while(e.hasMoreElements()) {
				
				Object o = e.nextElement();

                if (o instanceof HWKeyEntryRACF) {
                    if (debug != null) {
                        debug.text(16384L,
                                    className,STRINGS[46],
                                    STRINGS[45] + ((HWKeyEntryRACF)o).alias);
                    }
                	try {	
					    X509Certificate cert = ((X509Certificate)((HWKeyEntryRACF)o).chain[0]);
    		            CertChainBuilder builder = new CertChainBuilder();
                        // initChain searches allTopCerts for certificates that link the entry's
                        // leaf certificate upward and may throw CertificateException when no chain
                        // is found.
                        builder.initChain(cert, allTopCerts);
 			            if (builder != null){
				            // Create and fill in the chain
                            if (o instanceof HWKeyEntryRACF) {
			    	            // The new array is one longer than the built list so the trust
			    	            // anchor fits at the end. For example, two certificates from
			    	            // getChain give a chain of length 3, with the anchor at index 2.
			    	            List chainList = builder.getChain();
				                int ndx = 0;
				                ((HWKeyEntryRACF)o).chain = new X509Certificate[chainList.size()+1];
				                Iterator iter = chainList.iterator();
				                while (iter.hasNext()) {
				                    ((HWKeyEntryRACF)o).chain[ndx++] = (X509Certificate)iter.next();
				                }
				                // Get the trust anchor appropriate for this chain and add this to
				                // the chain as well.
	    			            ((HWKeyEntryRACF)o).chain[ndx] = builder.getTrustAnchor();
			                }

                            if (debug != null) {
                                debug.text(16384L,
                                            className,STRINGS[46],
                                            STRINGS[41] + ((HWKeyEntryRACF)o).alias);
                            }
				            // A key entry whose chain was rebuilt is kept, now carrying the longer
				            // chain.
				            newEntries.addElement(o);
			            } 
			            else {
                            if (debug != null) {
                                debug.text(16384L,
                                            className,STRINGS[46],
                                            STRINGS[41] + ((HWKeyEntryRACF)o).alias);
                            }
					         newEntries.addElement(o);
			            }
			        }
                    catch (CertificateException ex){
                        if (debug != null) {
                            debug.exception(16384L,
                                            className,STRINGS[46],ex);
                            debug.text(16384L,
                                        className,STRINGS[46],
                                        STRINGS[49] + ex.getMessage());
                            debug.text(16384L,
                                        className,STRINGS[46],
                                        STRINGS[41] + ((HWKeyEntryRACF)o).alias);
                        }
                        // Couldn't find a chain, nothing to do but include the entry anyway
                        newEntries.addElement(o);
                    }
                }
                else if (o instanceof TrustedCertEntryRACF) {
                    if (debug != null) {
                        debug.text(16384L,
                                    className,STRINGS[46],
                                    STRINGS[47]
                                     + ((TrustedCertEntryRACF)o).alias);
                    }
                    // Trusted certificate entries need no chain work and are copied as they are.
                    newEntries.addElement(o);
			    }
		    }

       	} catch (InvalidAlgorithmParameterException ex) {
			if (debug != null) {
                debug.exception(16384L,
                                className,STRINGS[46],ex);
                debug.text(16384L,
                            className,STRINGS[46],
                            STRINGS[43]);
            }
			
			// A parameter failure in chain building gets its own fixed message rather than the
			// cause's message.
			throw new IOException(STRINGS[43]);
	    }
		catch (Exception ex) {
            if (debug != null) {
         		debug.exception(16384L,
                                className,STRINGS[46],ex);
			    debug.text(16384L,
                            className,STRINGS[46],ex.getMessage());
            }    
			// The catch for Exception also covers runtime exceptions such as a failed cast while
			// building chains.
			throw new IOException(ex.getMessage());
   		}

                                   
        if (debug != null) {                                  
            debug.exit(16384L,
                        className,STRINGS[46],newEntries);
        }


    // The vector may be empty, for example when records exceeded 8 or every alias returned null.
    return newEntries;
}

    /**
     * Formats in as hex digits, sixteen bytes per line with a space after each group of four.
     * After each full line, and after the last partial one, the same bytes follow as text decoded
     * with the charset named by STRINGS[34].
     */
    String hexDump(byte in[]) {

        StringBuffer buffer = new StringBuffer(in.length + 100);
        String nulls = STRINGS[38];

        buffer.append(STRINGS[35]+in.length+STRINGS[36]+STRINGS[40]);


        for (int i = 0; i<in.length; i++) {

            // The 0xff mask turns negative bytes into 128 through 255 before they are written as
            // hex.
            int x = new Byte(in[i]).intValue() & 0xff;

            if (x < 16) {
                buffer.append("");
            }

            buffer.append(Integer.toHexString(x));

            try {
                if (i % 16 == 15) {         // characters of the line after every 16 bytes
                    buffer.append(STRINGS[37]+new String(in, i-15, 16, STRINGS[34])+STRINGS[40]);
                } else { 
                    if (i+1 == in.length) {
                        // pad the final line according to the
                        // number of bytes on it
                        buffer.append(nulls.substring((i%16)*2+(i%16)/4));
                        // The last partial line's text covers only its own bytes: i%16 + 1 bytes
                        // starting from the line's first index.
                        buffer.append(new String(in, i-(i%16), (i%16)+1,STRINGS[34])+STRINGS[40]);
                    } else {

                        if  (i%4 == 3) { // put a space between 4 byte sets
                            buffer.append(" ");
                        }
                    } 
                }
                                                               
            } catch (Exception e) { 
                // A failure to decode the text is traced and swallowed, so the dump continues and
                // the hex digits are still returned.
                if (debug != null) {
                    debug.exception(16384L,
                                    className,STRINGS[39],e);
                }
            }

        }
                                        
        return buffer.toString();
    }

    /*
     * The password protects the key tokens and the private key
     * encodings that are stored in the returned entry.
     */
    public Object getEntry(Hashtable h, String alias, 
						   char[] password) throws IOException {
	
        char[] rx = null;                 // the password, or the default one when none is given

        if (debug != null) {
            debug.entry(16384L,
                        className,
                        STRINGS[11], h, alias);
        }

		X509Certificate cert = null; // certificate to use
		KeyProtector k = null;     // key protector (init w/ the password)

        // Same fallback as the constructor: with no password the built-in default protects the
        // stored key material.
        if (password == null) {
            rx = STRINGS[3].toCharArray();
        }
        else {
            rx = password;
        }


		// A missing alias or a record without a certificate yields null, and collectEntries then
		// skips that alias.
		RACFObject ro = (RACFObject)h.get(alias);

		if (ro == null ) {	
            if (debug != null) {
                debug.text(16384L,
                            className,STRINGS[11],
                            STRINGS[30] + alias);
                debug.exit(16384L,
                            className,
                            STRINGS[23], null);
            }

			return null;
		}
		
		if (ro.getCert() == null) { 

            if (debug != null) {
                debug.text(16384L,
                        className,
                        STRINGS[11],STRINGS[15]+ alias);
                debug.exit(16384L,
                        className,STRINGS[7],null);
            }

            return null;
        }

        try {
	   		// The record's certificate bytes are parsed with cf, so the constructor must have
	   		// created cf before this is reached.
	   		cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(ro.getCert()));
		} catch (Exception e) {
            if (debug != null) {
                debug.text(16384L,
                            className,STRINGS[11],
                            STRINGS[26] + e.toString() + STRINGS[19]);
                debug.exception(16384L,
                                className,STRINGS[11],e);
            }
	    	throw new IOException(e.getMessage());
		}

        if (debug != null) {
            debug.text(16384L,
                        className,STRINGS[11],
                        STRINGS[18] + alias + STRINGS[10]);
            debug.text(16384L,
                        className,STRINGS[11],
                        STRINGS[18] + alias + STRINGS[29]+ ro.getUsage());
        }                        

		

		// Usage 2 yields a certificate-only entry; only usage 8 leads to a private key entry, and
		// any other usage falls through to the final IOException.
		if (ro.getUsage() == 2) {
            if (debug != null) {
                debug.text(16384L,
                            className,STRINGS[11],
                            STRINGS[18] + alias + STRINGS[22]);
            }

	    	// Entries are stamped with the time of collection, not a time taken from the record.
	    	TrustedCertEntryRACF ks = new TrustedCertEntryRACF();
	    	ks.alias = new String(alias);
	    	ks.certOwner = ro.getCertOwner();
	    	ks.date = new Date();
	    	ks.cert = cert;

            if (debug != null) {
                debug.exit(16384L,
                            className,STRINGS[14],ks);
            }

	    	return ks;
		}
		
		if (ro.getUsage() == 8) {


			// A usage 8 record whose key length is 0 is rejected with an IOException and not
			// skipped, so it stops the whole collection.
			if (ro.getKeyLength() == 0) {

                if (debug != null) {
                    debug.text(16384L,
                                className,STRINGS[11],
                                STRINGS[33] + alias
                                                + STRINGS[25]);
                }
                throw new IOException(STRINGS[33] + alias
                                                + STRINGS[25]);
			}

            if (debug != null) {
                debug.text(16384L,
                            className,STRINGS[11],
                            STRINGS[18]+ alias + STRINGS[17]);
            }

			// Key types 2 and 3 carry a hardware key token, key type 1
			// carries a PKCS#8 private key encoding.

			if (ro.getKeyType() == 2 || ro.getKeyType() == 3) {

                if (debug != null) {
                    debug.text(16384L,className,STRINGS[11],
                                STRINGS[18]+alias+STRINGS[9]+ro.getKeyType()+STRINGS[28]);
                }

               	// The chain starts with only the entry's own certificate; collectEntries may later
               	// replace it with a full chain.
               	HWKeyEntryRACF ks = new HWKeyEntryRACF();
				ks.date = new Date();
				ks.alias = new String(alias);
				ks.certOwner = ro.getCertOwner();
               	ks.chain = new X509Certificate[1];
				ks.chain[0] = cert;
               	ks.keyType = ro.getKeyType();


               	try {

					KeyFactory kF = null;
	
					// The key factory comes from the provider named by STRINGS[21] when it is
					// installed, otherwise from the one named by STRINGS[32].
					if (Security.getProvider(STRINGS[21]) == null)
						kF = KeyFactory.getInstance(STRINGS[13],STRINGS[32]);
					else	
						kF = KeyFactory.getInstance(STRINGS[13],STRINGS[21]);
						
		    		// The record's key bytes are passed unchanged as the hardware key token, with
		    		// 0 as the second spec argument.
		    		RSAPrivateHWKeySpec rsaKeySpec = new RSAPrivateHWKeySpec(ro.getKey(), (byte) 0);

					PrivateKey pk = kF.generatePrivate(rsaKeySpec);

				 	// Only the token protected with rx is stored, not the plain token.
				 	k = new KeyProtector(rx);
					ks.encToken =
	    				k.protect(((RSAPrivateHWKey)pk).getToken());
					ks.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)pk).getType() ,
								((RSAPrivateHWKey)pk).getUsage());
					// This branch keeps neither an external token nor a private key encoding,
					// unlike key type 1.
					ks.externalKeyToken = null;
					ks.encodedPrivateKey = null;
        	   	} catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L,
                                            className,
                                            STRINGS[11],e);
                    }

		    		throw new IOException(e.getMessage());
                }					
                                                                                                


                if (debug != null) {
                    debug.exit(16384L,
                                className,
                                STRINGS[11], ks);
                }

				return ks;
			}
            


			// Key type 1 holds a PKCS#8 encoding; it is turned into a hardware key and the
			// encoding is also kept, protected.
			if (ro.getKeyType() == 1) {               

                if (debug != null) {
                    debug.text(16384L,
                                className,STRINGS[11],
                                STRINGS[18]+ alias + STRINGS[24]);
                }
				try {
                    HWKeyEntryRACF ks = new HWKeyEntryRACF();
                	ks.date = new Date();
                	ks.alias = new String(alias);
                	ks.certOwner = ro.getCertOwner();
                	ks.chain = new X509Certificate[1];
                	ks.chain[0] = cert;
                	ks.keyType = ro.getKeyType();
										
		    		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(ro.getKey());

					// The PKCS#8 bytes are parsed with the provider named by STRINGS[16], not the
					// hardware provider chosen above.
					KeyFactory kF = KeyFactory.getInstance(STRINGS[13],STRINGS[16]);
					
					PrivateKey pk  = kF.generatePrivate(spec);
					
                    // Build a hardware key from the private key and the
                    // public key of the certificate.
                    KeyPairUtils kpu = new KeyPairUtils();
                    // The key size passed to initRSA is the bit length of the parsed modulus; for
                    // a 2048-bit modulus it is 2048. Attributes type 2 and usage 4 are requested.
                    kpu.initRSA(((RSAPrivateKey)pk).getModulus().bitLength(),null,
                        new RSAKeyHWAttributes((byte)2,
                                               (byte)4),null);
                    // The certificate supplies the public half, so the stored certificate and the
                    // parsed private key must belong to the same key pair.
                    RSAPrivateHWKey ukey = (RSAPrivateHWKey)kpu.generatePrivateHWKey(cert.getPublicKey(), (PrivateKey)pk);
                    ks.keyAttribs = new RSAKeyHWAttributes(ukey.getType(), ukey.getUsage());

				    k = new KeyProtector(rx); 
				    ks.encToken =  k.protect(ukey.getToken());
                    // See if we were given an external key token as well
                    byte[] extTok = ukey.getExternalKeyToken();
                    // The external token is optional; when present it is protected with the same
                    // KeyProtector.
                    if (extTok != null) {
                        if (debug != null) {
                            debug.text(16384L,className,
                                STRINGS[11], STRINGS[8]);
                        }
                        ks.externalKeyToken = k.protect(extTok);
                    }
                    else {
                        if (debug != null) {
                            debug.text(16384L,className,
                                STRINGS[11], STRINGS[27]);
                        }
				        ks.externalKeyToken = null;
                    }
				    // The original PKCS#8 bytes from the record are protected and stored as well,
				    // not just the derived token.
				    ks.encodedPrivateKey  = k.protect(ro.getKey());

                	if (debug != null) {
                    	debug.exit(16384L,className,STRINGS[11],ks);
                	}

               		return ks;
				}
				catch (Exception e) {

                    if (debug != null) {
                        debug.text(16384L,className,STRINGS[11],
									STRINGS[26] + e.toString() + STRINGS[19]);
                        debug.exception(16384L,
										className,	STRINGS[11],e);
                    }

                    throw new IOException(e.getMessage());

        	    }

			}
			else {
				if (debug != null) {
                    debug.text(16384L,
									className,STRINGS[11],
									STRINGS[33] + alias + STRINGS[20]);
                }
				// Key types other than 1, 2 and 3 are rejected with an IOException.
				throw new IOException(STRINGS[33] + alias + STRINGS[20]);
			}
        }

        if (debug != null) {
            debug.text(16384L,
                            className,
                            STRINGS[11], STRINGS[12] + alias + STRINGS[31]);
        }

		// Reached for any usage other than 2 or 8.
		throw new IOException(STRINGS[12] + alias + STRINGS[31]);
	}
    
    /**
     * Returns a digest already fed with the password and a fixed string, so later stream bytes are
     * hashed after that prefix. NoSuchAlgorithmException still propagates, because only a missing
     * provider triggers the fallback below.
     */
    private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
         
 		MessageDigest d = null;
    	
        try {
	    	// The provider named by STRINGS[21] is preferred when installed; otherwise the one
	    	// named by STRINGS[32] is asked, and a NoSuchProviderException falls back to the
	    	// default lookup.
	    	if (Security.getProvider(STRINGS[21]) == null)
				d = MessageDigest.getInstance(STRINGS[53],STRINGS[32]);
			else
             	d = MessageDigest.getInstance(STRINGS[53],STRINGS[21]);
        }
        catch(NoSuchProviderException ex) { 
             // provider not installed -- use the default one
             d = MessageDigest.getInstance(STRINGS[53]);
        }
	
        /*
        * Format the password bytes by converting each character
        * into bytes in big endian order.
        */
        byte[] digestPass = new byte[password.length * 2];
        // Each char becomes two bytes, high byte first; for example the chars 'a' and 'b' become
        // 00 61 00 62.
        for (int i=0,j=0; i<password.length; i++) {
            digestPass[j++] = (byte) (password[i] >> 8);
            digestPass[j++] = (byte) password[i];
        }
   
        d.update(digestPass);

         // The byte copy of the password is zeroed once it has been hashed, so it does not stay in
         // this array.
         for (int i=0; i<digestPass.length; i++) {
               digestPass[i] = 0;
        }

        // A fixed string, encoded with the charset named by STRINGS[52], follows the password in
        // the hash.
        byte keyIntegrity[] = STRINGS[54].getBytes(STRINGS[52]);

        d.update(keyIntegrity);

        return d;
    }

	/**
	 * Builds a hex dump with bmod bytes per row. When hdr is false, each row is prefixed by its
	 * 4-digit offset and followed by a text column.
	 */
	static String formatHex(byte[] inp, int bmod, boolean hdr) {

		int ns = 4;
		String rStr = new String();
		boolean foo = false;

		for(int i=0; i<inp.length; i++) {

			if ( (i % bmod == 0) && (!hdr) ) {
            	// Setting bit 16 and dropping the first digit forces four digits; offset 32 gives
            	// 0x10020, "10020", then "0020". Offsets wrap above 0xffff.
            	rStr = rStr.concat((Integer.toHexString((i & 0xffff)|0x10000)).substring(1,5)+STRINGS[5]);
			}

			// The same trick gives two digits per byte; 0x0a becomes 0x10a, "10a", then "0a".
			rStr = rStr.concat(Integer.toHexString((inp[i]&0xff)|0x100).substring(1,3));

			foo = (i > 1);
			// A space follows every fourth byte of the data, at i = 3, 7, 11 and so on.
			if ((foo) && ((i+1)%4 == 0))
				rStr = rStr.concat(" ");

			// A row ends after a full bmod bytes or at the last byte of the data, whichever comes
			// first.
			if ( (i%bmod == bmod-1) || (i == inp.length - 1)) {

				/* if we don't have full row */
				for (int j = (bmod - i%bmod) ; j > 1; j--) {
					// Padding runs for bmod - i%bmod - 1 positions; with bmod 16 and the last byte
					// at i = 20, j runs from 12 down to 2, giving 11 pads. A full row gets none.
					rStr = rStr.concat(STRINGS[6]);
					if (j % (ns) == 0)
						rStr = rStr.concat(" ");
				}

				if (!hdr) { /* header */
					rStr = rStr.concat(STRINGS[5]);
					// mx is the first index of the current row; ub is one past the current byte,
					// so the text column covers exactly that row.
					int mx = i/bmod*bmod;
					int ub = (i < inp.length)?i+1:inp.length;
					for(int rh = mx; (rh < ub) && (!hdr); rh++) {
						if ((inp[rh]<32)||(inp[rh]>126)) {
							rStr = rStr.concat("");
						} else {
							rStr = rStr.concat(String.valueOf((char)inp[rh]));
						}
					}
				}
				// Every row, including a short last one, ends with a newline; one more newline is
				// appended at the very end.
				rStr = rStr.concat("\n");
			}
		}
		return rStr.concat("\n");
	}


	/**
	 * toCharArray returns a fresh array, so decodeString can change it in place without touching
	 * the literal.
	 */
	private static char[] toXorChars(final String rs) {
		char[] xc = rs.toCharArray();

		// a single character gets an extra mask
		if (xc.length == 1) {
			// Only a one-character input gets this extra XOR with 0x29, on top of the
			// position-based XOR applied later.
			xc[0] ^= (char)0x29;
		}
		return xc;
	}

	/**
	 * XORs each char in place with a value picked by its position modulo 5, so the values 64, 19,
	 * 109, 1, 41 repeat every five chars; index 5 uses 64 again.
	 */
	private static String decodeString(final char[] xcArr) {
		// xor each char with one of five values, chosen by its position
		for (int lh = 0; lh < xcArr.length; lh++) {
			int xorN;
			switch (lh % 5) {
				case 0: xorN = 64; break;
				case 1: xorN = 19; break;
				case 2: xorN = 109; break;
				case 3: xorN = 1; break;
				default: xorN = 41; break;
			}
			xcArr[lh] ^= (char)xorN;
		}
		// The result is interned, so equal strings produced here share one instance.
		return new String(xcArr).intern();
	}
}

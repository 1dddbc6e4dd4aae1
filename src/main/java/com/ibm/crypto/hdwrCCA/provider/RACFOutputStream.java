/*
 * Buffers serialized entry data written to it and, on flush, converts that data into a flat record
 * stream handed to RACF.putRecords. Writes only append to an in-memory buffer while the stream is
 * open. Flush checks the stream header and digest trailer, turns the first numCc1 entries into
 * owner/alias header records and the rest into certificate or key records, then adds chain
 * certificates not already written. The owner, alias and password fixed by the constructor are
 * shared by every flush, and close stops further writes and flushes without sending buffered bytes
 * anywhere.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * Class to write entries to the RACF file.
 */

public class RACFOutputStream extends OutputStream {

	/**
	 * Magic number, version and format tag that flush requires in the stream header; a mismatch in
	 * any one of the three fails the flush with R(0).
	 */
	private static final int FILE_MAGIC = 306006735;
	private static final String FORMAT_TAG;
	private static final int FORMAT_VERSION = 1;

	/**
	 * Holds every byte written since the last flush that got past parsing; flush resets it, and
	 * close closes it without converting its contents.
	 */
	ByteArrayOutputStream buffer = null;

	/**
	 * Charset used for owner, alias and key text in the record stream; keyCharsetName is the
	 * charset a recovered key token is decoded from before being re-encoded in this one.
	 */
	private static String charsetName;
	private static String keyCharsetName;
	/**
	 * Null when tracing is off; every trace call in the class checks it first, so a null here
	 * turns all tracing off.
	 */
	private static Debug debug;
	private static String debugSource;

	/**
	 * True from the end of a successful constructor until close; write and flush throw IOException
	 * with message R(6) once it is false.
	 */
	private boolean open = false;
	private String owner = null;
	private String alias = null;
	/**
	 * Owner and alias encoded with charsetName in the constructor and passed unchanged to every
	 * putRecords call.
	 */
	private byte[] ownerBytes = null;
	private byte[] aliasBytes = null;
	/**
	 * Private copy of the caller's password, or the default one, used both to key the integrity
	 * digest and to recover hardware key material.
	 */
	private char[] password = null;

	private static final int DEFAULT_FLAG = 1;
	/**
	 * Alias limit is checked in characters, not encoded bytes; the owner limit applies after the
	 * owner has been upper-cased.
	 */
	private static final int MAX_ALIAS_LENGTH = 237;
	private static final int MAX_OWNER_LENGTH = 8;

	/**
	 * Message and name table read through R; valid indexes are 0 to 48.
	 */
	private static final String[] strings;

	static {
		// Each constant goes through unmaskChars and then unmaskString; strings is assigned only
		// after all 49 slots are filled, so R can be used only once this block has completed.
		String[] populate = new String[49];
		FORMAT_TAG = unmaskString(unmaskChars(""));
		populate[0] = unmaskString(unmaskChars(""));
		populate[1] = unmaskString(unmaskChars(""));
		populate[2] = unmaskString(unmaskChars(""));
		populate[3] = unmaskString(unmaskChars(""));
		populate[4] = unmaskString(unmaskChars(""));
		populate[5] = unmaskString(unmaskChars(""));
		populate[6] = unmaskString(unmaskChars(""));
		populate[7] = unmaskString(unmaskChars(""));
		populate[8] = unmaskString(unmaskChars(""));
		populate[9] = unmaskString(unmaskChars(""));
		populate[10] = unmaskString(unmaskChars(""));
		populate[11] = unmaskString(unmaskChars(""));
		populate[12] = unmaskString(unmaskChars(""));
		populate[13] = unmaskString(unmaskChars(""));
		populate[14] = unmaskString(unmaskChars(""));
		populate[15] = unmaskString(unmaskChars(""));
		populate[16] = unmaskString(unmaskChars(""));
		populate[17] = unmaskString(unmaskChars(""));
		populate[18] = unmaskString(unmaskChars(""));
		populate[19] = unmaskString(unmaskChars(""));
		populate[20] = unmaskString(unmaskChars(""));
		populate[21] = unmaskString(unmaskChars(""));
		populate[22] = unmaskString(unmaskChars(""));
		populate[23] = unmaskString(unmaskChars(""));
		populate[24] = unmaskString(unmaskChars(""));
		populate[25] = unmaskString(unmaskChars(""));
		populate[26] = unmaskString(unmaskChars(""));
		populate[27] = unmaskString(unmaskChars(""));
		populate[28] = unmaskString(unmaskChars(""));
		populate[29] = unmaskString(unmaskChars(""));
		populate[30] = unmaskString(unmaskChars(""));
		populate[31] = unmaskString(unmaskChars(""));
		populate[32] = unmaskString(unmaskChars(""));
		populate[33] = unmaskString(unmaskChars(""));
		populate[34] = unmaskString(unmaskChars(""));
		populate[35] = unmaskString(unmaskChars(""));
		populate[36] = unmaskString(unmaskChars(""));
		populate[37] = unmaskString(unmaskChars(""));
		populate[38] = unmaskString(unmaskChars(""));
		populate[39] = unmaskString(unmaskChars(""));
		populate[40] = unmaskString(unmaskChars(""));
		populate[41] = unmaskString(unmaskChars(""));
		populate[42] = unmaskString(unmaskChars(""));
		populate[43] = unmaskString(unmaskChars(""));
		populate[44] = unmaskString(unmaskChars(""));
		populate[45] = unmaskString(unmaskChars(""));
		populate[46] = unmaskString(unmaskChars(""));
		populate[47] = unmaskString(unmaskChars(""));
		populate[48] = unmaskString(unmaskChars(""));
		strings = populate;
		charsetName = unmaskString(unmaskChars(""));
		keyCharsetName = unmaskString(unmaskChars(""));
		debug = Debug.getInstance(unmaskString(unmaskChars("")));
		debugSource = unmaskString(unmaskChars(""));
	}

	/**
	 * Create a new output stream for writing entries.  The new
	 * RACF file will have a single owner and password.
	 */

	public RACFOutputStream(String owner, String alias, char[] password)
			throws IOException {
		// Checks run in a fixed order: alias null, alias empty, alias over 237 characters, then
		// owner length after defaulting and upper-casing, then encoding; any failure is traced and
		// thrown before the buffer exists, so open stays false.
		if (debug != null) {
			Object params[] = { owner, alias, password };
			debug.entry(0x4000, debugSource, R(29), params);
		}
		if (null == alias) {
			IllegalArgumentException iae = new IllegalArgumentException(
					R(32));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(29), iae);
				debug.exit(0x4000, debugSource, R(29));
			}
			throw iae;
		}
		if (alias.length() < 1) {
			IllegalArgumentException iae = new IllegalArgumentException(
					R(28));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(29), iae);
				debug.exit(0x4000, debugSource, R(29));
			}
			throw iae;
		}
		if (alias.length() > MAX_ALIAS_LENGTH) {
			IllegalArgumentException iae = new IllegalArgumentException(
					R(30));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(29), iae);
				debug.exit(0x4000, debugSource, R(29));
			}
			throw iae;
		}
		// The password array is cloned, so a caller clearing its own array afterwards does not
		// change the digest key or key recovery here.
		this.alias = new String(alias);

		if (null == password)
			this.password = R(26).toCharArray(); // default password
		else
			this.password = (char[]) password.clone();

		// A null owner becomes the empty string, giving zero-length owner bytes; otherwise "abc"
		// is stored as "ABC", and a nine-character owner such as "user12345" is rejected with
		// R(31).
		if (null == owner)
			this.owner = new String(""); // default owner
		else
			this.owner = new String(owner.toUpperCase());
		if (this.owner.length() > MAX_OWNER_LENGTH) {
			IllegalArgumentException iae = new IllegalArgumentException(
					R(31));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(29), iae);
				debug.exit(0x4000, debugSource, R(29));
			}
			throw iae;
		}
		// Both names are encoded once here; an unsupported charset name surfaces as IOException
		// R(27) carrying the original message.
		try {
			this.ownerBytes = this.owner.getBytes(charsetName);
			this.aliasBytes = this.alias.getBytes(charsetName);
		} catch (java.io.UnsupportedEncodingException uee) {
			IOException ioe = new IOException(R(27)
					+ uee.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(29), uee);
				debug.exception(0x4000, debugSource, R(29), ioe);
				debug.exit(0x4000, debugSource, R(29));
			}
			throw ioe;
		}
		// The buffer is created last, so the stream counts as open only if every check above
		// passed.
		this.buffer = new ByteArrayOutputStream();
		this.open = true;

		if (debug != null) {
			debug.exit(0x4000, debugSource, R(29));
		}
	}

	/**
	 * Write a byte to the stream.  Used to write entries to the file.
	 */

	@Override
	public void write(int b) throws IOException {
		// Appends one byte to the buffer; nothing reaches RACF until flush.
		if (debug != null) {
			Object params[] = { b };
			debug.entry(0x4000, debugSource, R(11), params);
		}
		if (!open) {
			IOException ioe = new IOException(R(6));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(11), ioe);
				debug.exit(0x4000, debugSource, R(11));
			}
			throw ioe;
		}
		buffer.write(b);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(11));
		}
	}

	/**
	 * Write bytes to an entry.  Used to write entries to the file.
	 */

	@Override
	public void write(byte[] b) throws IOException {
		// When tracing, the whole array is hex-dumped before the open check.
		if (debug != null) {
			HexDumpEncoder hex = new HexDumpEncoder();
			String dargs = null;
			dargs = (null == b) ? "" : hex.encodeBuffer(b);
			Object params[] = { dargs };
			debug.entry(0x4000, debugSource, R(11), params);
		}
		if (!open) {
			IOException ioe = new IOException(R(6));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(11), ioe);
				debug.exit(0x4000, debugSource, R(11));
			}
			throw ioe;
		}
		buffer.write(b);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(11));
		}
	}

	/**
	 * Write len bytes of b, starting at offset, to an entry.
	 */

	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		// Bounds of offset and len are enforced by ByteArrayOutputStream.write; the trace dump
		// covers all of b regardless of them.
		if (debug != null) {
			HexDumpEncoder hex = new HexDumpEncoder();
			String dargs = null;
			dargs = (null == b) ? "" : hex.encodeBuffer(b);
			Object params[] = { dargs, offset, len };
			debug.entry(0x4000, debugSource, R(11), params);
		}
		if (!open) {
			IOException ioe = new IOException(R(6));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(11), ioe);
				debug.exit(0x4000, debugSource, R(11));
			}
			throw ioe;
		}
		buffer.write(b, offset, len);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(11));
		}
	}

	/**
	 * Close the stream.
	 */

	@Override
	public void close() throws IOException {
		// Repeated calls only trace; close does not call flush, so bytes written since the last
		// flush are never converted.
		if (debug != null) {
			debug.entry(0x4000, debugSource, R(19));
		}
		if (open) {
			open = false;
			if (null != buffer) {
				buffer.close();
			}
		}
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(19));
		}
	}

	/**
	 * Flush data to the stream.
	 */

	@Override
	public void flush() throws IOException {
		// Steps run in order: open and buffer checks, empty-buffer return, digest set-up, header
		// read and check, per-entry conversion, trailer check, buffer reset, chain certificates,
		// then the RACF call.
		if (debug != null) {
			debug.entry(0x4000, debugSource, R(1));
		}
		// make sure the stream is still open
		if (!open) {
			IOException ioe = new IOException(R(6));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), ioe);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ioe;
		}
		// make sure we have something to flush
		if (null == buffer) {
			IOException ioe = new IOException(R(8));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), ioe);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ioe;
		}
		// make sure the buffer is not empty
		if (0 == buffer.size()) {
			// An empty buffer ends the flush with only a trace; RACF is not called and no header
			// is required.
			if (debug != null) {
				debug.text(0x4000, debugSource, R(1), R(4));
				debug.exit(0x4000, debugSource, R(1));
			}
			return;
		}

		// create an input stream to read the contents of the buffer
		ByteArrayInputStream in = new ByteArrayInputStream(buffer
				.toByteArray());
		byte inencoding[] = null;
		MessageDigest digest = null;
		try {
			// The digest is keyed with the password before any data is read, so every byte read
			// afterwards is hashed after the key bytes.
			digest = createDigest(password);
		} catch (java.security.NoSuchAlgorithmException nsae) {
			IOException ioe = new IOException(R(3)
					+ nsae.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), nsae);
				debug.exception(0x4000, debugSource, R(1), ioe);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ioe;
		}
		ObjectInputStream ois = null;
		try {
			// DigestInputStream passes each byte the ObjectInputStream consumes into the digest;
			// the ObjectInputStream constructor already reads the serialization header, so a
			// malformed start fails here with R(10).
			ois = new ObjectInputStream(
					new DigestInputStream(in, digest));
		} catch (java.lang.Exception e) {
			IOException ioe = new IOException(R(10)
					+ e.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), e);
				debug.exception(0x4000, debugSource, R(1), ioe);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ioe;
		}
		String formatTag;
		int fileMarker, formatVersion;
		int numCc1, numCc2, totalEntries;

		try {
			// Header read order is fixed: tag object, magic int, version int, then the
			// header-entry count and the entry count; any read or cast failure becomes IOException
			// R(5).
			formatTag = (String) ois.readObject();
			fileMarker = ois.readInt();
			formatVersion = ois.readInt();
			numCc1 = ois.readInt();
			numCc2 = ois.readInt();
		} catch (Exception e) {
			IOException ee = new IOException(R(5)
					+ e.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), e);
				debug.exception(0x4000, debugSource, R(1), ee);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ee;
		}

		// Example: numCc1 = 2 and numCc2 = 3 give 5 objects to read; i = 0 and 1 produce header
		// records, i = 2 to 4 produce certificate or key records.
		totalEntries = numCc1 + numCc2;

		if ((fileMarker != FILE_MAGIC)
				|| (formatVersion != FORMAT_VERSION)
				|| !formatTag.equals(FORMAT_TAG)) {
			IOException ioe = new IOException(R(0));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(1), ioe);
				debug.exit(0x4000, debugSource, R(1));
			}
			throw ioe;
		}

		// READ INPUT DATA
		ByteArrayOutputStream obao = new ByteArrayOutputStream();
		// obao collects all records; certs holds leaf certificates already written, encodedCerts
		// holds further chain certificates for writeChain.
		DataOutputStream outstream = new DataOutputStream(obao);
		Object entry;
		Vector certs = new Vector();
		Vector encodedCerts = new Vector();

		for (int i = 0; i < totalEntries; i++) {
			if (debug != null)
				debug.text(0x4000, debugSource, R(1), R(7) + i + "");
			try {
				// An object that cannot be read ends the flush with R(2) and leaves the buffer
				// unchanged.
				entry = ois.readObject();
			} catch (Exception e) {
				IOException ee = new IOException(R(2)
						+ e.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(1), e);
					debug.exception(0x4000, debugSource, R(1), ee);
					debug.exit(0x4000, debugSource, R(1));
				}
				throw ee;
			}

			if (i < numCc1) {
				writeEntryHeader(entry, outstream);
			} else {
				writeEntry(entry, outstream, certs, encodedCerts);
			}
		}

		// The trailer is read and compared only when there is at least one entry; with zero
		// entries the stream ends after the header.
		if ((password != null) && (totalEntries != 0)) {
			// validate hash code
			byte[] expectedDigest = digest.digest();
			// digest() finishes the hash over the bytes passed through the DigestInputStream so
			// far; readFully throws EOFException if fewer trailer bytes remain.
			byte[] readDigest = new byte[expectedDigest.length];
			ois.readFully(readDigest);
			// Stops at the first differing byte and fails with R(9); no records are sent to RACF
			// in that case.
			for (int i = 0; i < expectedDigest.length; i++) {
				if (expectedDigest[i] != readDigest[i]) {
					IOException ioe = new IOException(R(9));
					if (debug != null) {
						debug.exception(0x4000, debugSource, R(1), ioe);
						debug.exit(0x4000, debugSource, R(1));
					}
					throw ioe;
				}
			}
		}
		// The buffer is cleared before the RACF call, so a RACF failure also discards the data,
		// while any earlier failure leaves it buffered; writeChain runs as an argument, appending
		// its records to obao before writeRacfRecords copies it.
		buffer.reset();
		// write things out to RACF
		writeRacfRecords(obao, numCc1, writeChain(outstream, certs,
				encodedCerts) + numCc2);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(1));
		}
	}

	/**
	 * Write the header record of a trusted certificate or hardware key entry
	 */

	private void writeEntryHeader(Object entry, DataOutputStream outstream)
			throws IOException {
		// Emits a type 0 record carrying only the entry's owner and alias; example: owner "ID1"
		// and alias "k" give 20 + 3 + 1 = 24 bytes.
		String owner, alias;
		if (debug != null) {
			Object[] params = { entry, outstream };
			debug.entry(0x4000, debugSource, R(12), params);
		}
		byte[] encoding = null;
		byte[] encodedKey = null;

		// Only the two entry classes are accepted; any other object fails with R(13).
		if (entry instanceof TrustedCertEntryRACF) {
			TrustedCertEntryRACF trustedCertEntry = (TrustedCertEntryRACF) entry;
			owner = trustedCertEntry.certOwner;
			alias = trustedCertEntry.alias;
		} else if (entry instanceof HWKeyEntryRACF) {
			HWKeyEntryRACF hWEntry = (HWKeyEntryRACF) entry;
			owner = hWEntry.certOwner;
			alias = hWEntry.alias;
		} else {
			IOException ioe = new IOException(R(13));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(12), ioe);
				debug.exit(0x4000, debugSource, R(12));
			}
			throw ioe;
		}
		writeRecord(outstream, 0, owner, alias, null, null);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(12));
		}
	}

	/**
	 * Write a trusted certificate or hardware key entry
	 */

	private void writeEntry(Object entry, DataOutputStream outstream,
			Vector certs, Vector encodedCerts) throws IOException {
		// Emits a type 2 record for a trusted certificate or a type 8 record for a hardware key,
		// each with a certificate encoding and no owner.
		String owner, alias;
		if (debug != null) {
			Object[] params = { entry, outstream, certs, encodedCerts };
			debug.entry(0x4000, debugSource, R(16), params);
		}
		int recordType;
		int certCount = 1;
		byte[] encoding = null;
		Certificate[] chain = null;
		Certificate cert = null;
		byte[] encodedKey = null;

		if (entry instanceof TrustedCertEntryRACF) {
			TrustedCertEntryRACF trustedCertEntry = (TrustedCertEntryRACF) entry;
			// A trusted certificate entry has no key, so encodedKey stays null and keyLen is
			// written as 0.
			recordType = 2;
			alias = trustedCertEntry.alias;
			cert = trustedCertEntry.cert;
		} else if (entry instanceof HWKeyEntryRACF) {
			HWKeyEntryRACF hWEntry = (HWKeyEntryRACF) entry;
			recordType = 8;
			alias = hWEntry.alias;
			// The chain must hold at least one certificate, since chain[0] is read without a
			// check; it is the certificate stored in the record.
			certCount = hWEntry.chain.length;
			cert = hWEntry.chain[0];
			chain = hWEntry.chain;
			// Key bytes are recovered with the stream password before the record is written; a
			// recovery failure aborts the whole flush.
			encodedKey = protectKey((HWKeyEntryRACF) entry);
		} else {
			IOException ioe = new IOException(R(13));
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(16), ioe);
				debug.exit(0x4000, debugSource, R(16));
			}
			throw ioe;
		}

		try {
			encoding = cert.getEncoded();
		} catch (CertificateEncodingException cee) {
			IOException ioe = new IOException(R(17)
					+ cee.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(16), cee);
				debug.exception(0x4000, debugSource, R(16), ioe);
				debug.exit(0x4000, debugSource, R(16));
			}
			throw ioe;
		}
		// Recording the leaf stops writeChain from writing it again when another chain lists it.
		certs.add(cert);

		// Starting at 1 skips the leaf; a chain of length 3 adds chain[1] and chain[2].
		for (int j = 1; j < certCount; j++) {
			encodedCerts.add(chain[j]);
		}
		writeRecord(outstream, recordType, null, alias, encoding,
				encodedKey);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(16));
		}
	}

	/**
	 * Recover the key bytes of a hardware key entry with the password
	 */

	private byte[] protectKey(HWKeyEntryRACF entry) throws IOException {
		if (debug != null) {
			debug.entry(0x4000, debugSource, R(48), entry);
		}
		byte[] encoding = null;
		// Recovers key material with the stream password; key types 2 and 3 take the token, which
		// is transcoded from keyCharsetName text into charsetName bytes, while other types return
		// the recovered private-key bytes unchanged.
		KeyProtector keyProtector = new KeyProtector(password);
		if (entry.keyType == 2 || entry.keyType == 3) {
			if (debug != null)
				debug.text(0x4000, debugSource, R(48), R(45)
						+ entry.keyType);
			byte[] unprotectedKey = null;
			try {
				unprotectedKey = keyProtector
						.recover(entry.encToken);
			} catch (UnrecoverableKeyException uke) {
				IOException ioe = new IOException(R(47)
						+ uke.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(48), uke);
					debug.exception(0x4000, debugSource, R(48), ioe);
					debug.exit(0x4000, debugSource, R(48));
				}
				throw ioe;
			} catch (NoSuchAlgorithmException nsae) {
				IOException ioe = new IOException(R(44)
						+ nsae.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(48), nsae);
					debug.exception(0x4000, debugSource, R(48), ioe);
					debug.exit(0x4000, debugSource, R(48));
				}
				throw ioe;
			}
			try {
				encoding = new String(unprotectedKey, keyCharsetName)
						.getBytes(charsetName);
			} catch (java.io.UnsupportedEncodingException uee) {
				IOException ioe = new IOException(R(46)
						+ uee.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(48), uee);
					debug.exception(0x4000, debugSource, R(48), ioe);
					debug.exit(0x4000, debugSource, R(48));
				}
				throw ioe;
			}
		} else {
			try {
				encoding = keyProtector.recover(entry.encodedPrivateKey);
			} catch (UnrecoverableKeyException uke) {
				IOException ioe = new IOException(R(47)
						+ uke.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(48), uke);
					debug.exception(0x4000, debugSource, R(48), ioe);
					debug.exit(0x4000, debugSource, R(48));
				}
				throw ioe;
			} catch (NoSuchAlgorithmException nsae) {
				IOException ioe = new IOException(R(44)
						+ nsae.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(48), nsae);
					debug.exception(0x4000, debugSource, R(48), ioe);
					debug.exit(0x4000, debugSource, R(48));
				}
				throw ioe;
			}
		}
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(48), encoding);
		}
		return encoding;
	}

	/**
	 * Write any remaining certificates to the RACF file
	 */

	private int writeChain(DataOutputStream outstream, Vector certs,
			Vector encodedCerts) throws IOException {
		if (debug != null) {
			Object params[] = { outstream, certs, encodedCerts };
			debug.entry(0x4000, debugSource, R(18), params);
		}

		byte[] encoding = null;
		// Counts only certificates written here; flush adds this count to numCc2.
		int numCc2 = 0;

		for (int i = 0; i < encodedCerts.size(); i++) {
			// Vector.contains compares with equals, so duplicates across chains are written once;
			// example: chains [A,B,C] and [D,B,C] queue B,C,B,C, write B and C, skip the repeats,
			// and return 2.
			if (!certs.contains(encodedCerts.elementAt(i))) {
				numCc2++;
				certs.add(encodedCerts.elementAt(i));
				encoding = null;
				try {
					encoding = ((Certificate) encodedCerts
							.elementAt(i)).getEncoded();
				} catch (CertificateEncodingException cee) {
					IOException ioe = new IOException(R(17)
							+ cee.getMessage());
					if (debug != null) {
						debug.exception(0x4000, debugSource, R(18), cee);
						debug.exception(0x4000, debugSource, R(18), ioe);
						debug.exit(0x4000, debugSource, R(18));
					}
					throw ioe;
				}
				// Chain certificates are type 2 records with no owner, alias or key.
				writeRecord(outstream, 2, null, null, encoding, null);
			}
		}
		if (debug != null)
			debug.exit(0x4000, debugSource, R(18), numCc2);
		return numCc2;
	}

	/**
	 * write an entry to the RACF file
	 */

	private void writeRecord(DataOutputStream outstream, int recordType,
			String owner, String alias, byte[] encoding, byte[] encodedKey)
			throws IOException {
		if (debug != null) {
			Object params[] = { outstream, recordType, alias, owner,
					alias, encoding, encodedKey };
			debug.entry(0x4000, debugSource, R(39), params);
		}
		// Owner and alias lengths are character counts, and the same counts bound how many encoded
		// bytes are written below.
		int ownerLen = (owner == null) ? 0 : owner.length();
		// certOwnerLen
		int aliasLen = (alias == null) ? 0 : alias.length(); // aliasLen
		int entryLen = (encoding == null) ? 0 : encoding.length; // cert
																// length
		int keyLen = (encodedKey == null) ? 0 : encodedKey.length; // key
																	// length

		if (debug != null)
			debug.text(0x4000, debugSource, R(39),
					R(36) + alias + R(33) + recordType + R(41) + owner + R(37) + ownerLen
							+ R(34) + aliasLen + R(42) + entryLen + R(38)
							+ keyLen + "");
		// DataOutputStream writes each int as four big-endian bytes, so every record starts with a
		// 20-byte header: type, owner, alias, certificate and key lengths.
		outstream.writeInt(recordType);
		outstream.writeInt(ownerLen);
		outstream.writeInt(aliasLen);
		outstream.writeInt(entryLen);
		outstream.writeInt(keyLen);

		// Owner bytes follow the header, then alias, certificate encoding and key bytes, each only
		// when its length is non-zero.
		if (ownerLen > 0) {
			try {
				outstream.write(owner
						.getBytes(charsetName), 0,
						owner.length());
			} catch (java.io.UnsupportedEncodingException uee) {
				IOException ioe = new IOException(R(35)
						+ owner + R(43) + uee.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(39), uee);
					debug.exception(0x4000, debugSource, R(39), ioe);
					debug.exit(0x4000, debugSource, R(39));
				}
				throw ioe;
			}
		}
		if (aliasLen > 0) {
			try {
				outstream.write(alias
						.getBytes(charsetName), 0, alias
						.length());
			} catch (java.io.UnsupportedEncodingException uee) {
				IOException ioe = new IOException(R(40)
						+ alias + R(43) + uee.getMessage());
				if (debug != null) {
					debug.exception(0x4000, debugSource, R(39), uee);
					debug.exception(0x4000, debugSource, R(39), ioe);
					debug.exit(0x4000, debugSource, R(39));
				}
				throw ioe;
			}
		}
		if (entryLen > 0) {
			outstream.write(encoding, 0, encoding.length);
		}
		if (keyLen > 0) {
			outstream.write(encodedKey, 0, keyLen);
		}
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(39));
		}
	}

	/**
	 * write the records to the RACF file
	 */

	private void writeRacfRecords(ByteArrayOutputStream obao, int numCc1,
			int numCc2) throws IOException {
		if (debug != null) {
			Object params[] = { obao, numCc1, numCc2 };
			debug.entry(0x4000, debugSource, R(14), params);
		}
		// Sends all records in one putRecords call together with the stream's owner and alias
		// bytes and the two counts.
		RACFResults results = new RACFResults();
		RACF r = new RACF();
		if (debug != null)
			r.setDebug(true);
		int retVal = 0;
		try {
			// Any exception from the call, checked or not, becomes IOException R(15).
			r.putRecords(results, ownerBytes, aliasBytes,
					numCc1, numCc2, obao.toByteArray());
		} catch (Exception e) {
			IOException ie = new IOException(R(15)
					+ e.getMessage());
			if (debug != null) {
				debug.exception(0x4000, debugSource, R(14), e);
				debug.exception(0x4000, debugSource, R(14), ie);
				debug.exit(0x4000, debugSource, R(14));
			}
			throw ie;
		}
		// Runs only when putRecords returned without throwing.
		results.checkResults();
		if (debug != null)
			debug.exit(0x4000, debugSource, R(14));
	}

	/**
	 * Builds the integrity digest: the algorithm named R(23) from provider R(25), then provider
	 * R(22), then any provider, fed with the password bytes and a fixed suffix; flush then feeds
	 * it the stream bytes.
	 */
	private MessageDigest createDigest(char[] password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debug != null) {
			debug.entry(0x4000, debugSource, R(21), password);
		}
		byte[] pw = null;

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(R(23),
					R(25));
		} catch (java.security.NoSuchProviderException e) {
			try {
				digest = MessageDigest.getInstance(R(23),
						R(22));
			} catch (java.security.NoSuchProviderException ee) {
				digest = MessageDigest.getInstance(R(23));
			}
		}
		// Each char becomes two bytes, high byte first; example: 'A' (0x0041) gives 0x00, 0x41, so
		// n characters give 2n bytes.
		pw = new byte[password.length * 2];
		int j = 0;
		for (int i = 0; i < password.length; i++) {
			pw[j++] = (byte) (password[i] >> 8);
			pw[j++] = (byte) password[i];
		}
		digest.update(pw);
		// clear password bytes
		for (int i = 0; i < pw.length; i++)
			pw[i] = 0;
		// The fixed suffix is added after the password bytes, so both must be fed in this order
		// for the trailer to match.
		byte[] digestByte = R(24).getBytes(R(20));
		digest.update(digestByte);
		if (debug != null) {
			debug.exit(0x4000, debugSource, R(21), digest);
		}
		return digest;
	}

	// first decoding step: flips the first char of a one-char string
	private static char[] unmaskChars(String masked) {
		// Only a one-character array is changed, its char XORed with 0x35; the loop body always
		// breaks, so it runs at most once, and other lengths pass through unchanged.
		char[] decr = masked.toCharArray();
		while (1 == decr.length) {
			if (0 < decr.length) {
				decr[0] = (char)(decr[0] ^ 0x35);
				break;
			}
		}
		return decr;
	}

	// second decoding step: XORs every char with a five-value key cycle
	private static String unmaskString(char[] masked) {
		char[] decr = masked;
		// XORs in place with a key chosen by index modulo 5; example: index 7 gives 7 % 5 = 2 and
		// key 0x61, and index 9 falls to the default key 0x35.
		for (int idx = 0; idx < decr.length; idx++) {
			char valMasked = decr[idx];
			int maskKey;
			switch (idx % 5) {
			case 0:
				maskKey = 0x7F;
				break;
			case 1:
				maskKey = 0x4A;
				break;
			case 2:
				maskKey = 0x61;
				break;
			case 3:
				maskKey = 0x59;
				break;
			default:
				maskKey = 0x35;
				break;
			}
			decr[idx] = (char)(valMasked ^ maskKey);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(decr).intern();
	}

	/* shortcut method to reference messages */
	private static String R(int key) {
		// A key outside 0 to 48 throws ArrayIndexOutOfBoundsException.
		return strings[key];
	}
}

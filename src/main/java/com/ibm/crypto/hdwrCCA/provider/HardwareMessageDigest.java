/*
 * Computes SHA-family message digests by passing the data to the HIKM interface class instead of
 * hashing it in this class. engineUpdate collects input in a 2048-byte buffer and sends each full
 * buffer through processBlocks as an intermediate chunk. engineDigest sends whatever is left as
 * the final chunk, copies the result out and resets the object. processBlocks dispatches on
 * algorithmId to one of four routines that differ mainly in the control values, the capability
 * flag and the entry point they use. The 128-byte state array and the digest arrays are kept
 * between calls and carry the running hash from one chunk to the next. Every literal text,
 * including algorithm names, comes from the strings table that the static initializer fills before
 * any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * Hardware SHA message digest algorithm.
 *
 * <p> This class implements the SHA message-digest algorithms on the crypto
 * hardware by extending the java.security.MessageDigestSpi class.
 *
 * @see java.security.MessageDigestSpi
 */

class HardwareMessageDigest extends MessageDigestSpi implements Cloneable
{

/**
 * Set once by the constructor. It sizes the digest array, each hashvalue array, the hash_length
 * passed to CSNBOWHJ for the SHA1, SHA256 and SHA512 paths, and the byte count that engineDigest
 * copies and returns.
 */
private int      digestLength = 0;

/**
 * Kept only for copying in clone; dispatch uses algorithmId, not this name.
 */
private String   algorithm    = null;

/**
 * Chosen by the constructor from the algorithm name. processBlocks switches on it, and init,
 * engineReset and clone test it for SHA384 to decide whether wideDigest exists.
 */
private int      algorithmId  = 0;
/**
 * These ids are only compared for equality with algorithmId, so their numeric values carry no
 * meaning beyond being distinct.
 */
private static final int     SHA1      = 1;
private static final int     SHA256    = 2;
private static final int     SHA384    = 3;
private static final int     SHA512    = 5;

/**
 * Size of the input buffer. engineUpdate hands data to processBlocks only in chunks of exactly
 * this many bytes, except for the final call from engineDigest.
 */
private static final int     BLOCK_SIZE = 2048;
private byte[]   buffer;
/**
 * After every engineUpdate returns, bufferUsed + bufferSpace == BLOCK_SIZE, and bufferUsed is
 * always below BLOCK_SIZE because a full buffer is processed at once.
 */
private int      bufferUsed;  // bytes used in buffer
private int      bufferSpace; // bytes free in buffer
/**
 * True until the first intermediate chunk is sent. The SHA routines read it to pick one of four
 * control values: first, middle, only or last chunk.
 */
private boolean  firstBlock = true; // first block flag for Update

/**
 * Chain vector passed by reference to every hardware call, which updates it in place. Its 128
 * bytes match the chain_vector_length of 128 that each routine reports.
 */
private byte[] state;      // intermediate digest state variables
/**
 * The SHA1, SHA256 and SHA512 routines have the hardware call write into this array and copy from
 * it on the final call. The SHA384 routine writes into wideDigest instead and copies the result
 * here afterwards.
 */
private byte[] digest;     // intermediate and final digest value

/**
 * Allocated only when algorithmId is SHA384 and left null otherwise, which is why every access is
 * guarded by that test.
 */
private byte[] wideDigest; // variable to keep wide digest for SHA-384
/**
 * A single static value shared by all instances. It is both the size of wideDigest and the
 * hash_length passed to CSNBOWHJ on the SHA384 path, so changing one means changing the other.
 */
private static int wideLength = 64;

// debug
private static Debug debug;

/**
 * Filled in by the static initializer and passed as the class name in every debug trace call.
 */
private static String className;


/**
  * Creates a HardwareMessageDigest object.
  */

public HardwareMessageDigest(String algorithm, int digestLength)
{
  // Each trace call is guarded because debug is whatever Debug.getInstance returned during static
  // initialization, and all tracing is skipped when that is null.
  if (debug != null)
  {
      // The int is boxed so it can travel in the Object[] given to the entry trace.
      Object[] args = {algorithm, new Integer(digestLength)};
      debug.entry(16384L, className, strings[56], args);
  }
  this.algorithm = algorithm;
  this.digestLength = digestLength;

  // Matches the name against four entries of the strings table. For example, a name equal to
  // strings[52] gives SHA384, and any name that matches none of the four throws before init runs,
  // so no instance exists with an unknown id.
  if (strings[56].equals(algorithm))
    algorithmId = SHA1;
  else if (strings[54].equals(algorithm))
    algorithmId = SHA256;
  else if (strings[52].equals(algorithm))
    algorithmId = SHA384;
  else if (strings[53].equals(algorithm))
    algorithmId = SHA512;
  else
  {
    RuntimeException re = new RuntimeException(strings[55]);
    throw re;
  }

  // init must run after algorithmId is known, because it allocates wideDigest only when the id is
  // SHA384.
  init();
  if (debug != null)
  {
      debug.exit(16384L, className, strings[56]);
  }
}

/**
  * Clone the message digest
  */

protected HardwareMessageDigest (String algorithm,
                                 int digestLength,
                                 HardwareMessageDigest md)
{
  // The delegated constructor already sets the fields, picks the id and calls init. Everything it
  // allocated for buffer, state and digest is then replaced by copies of md's arrays below.
  this(algorithm, digestLength);
  if (debug != null)
  {
      Object[] args = {algorithm, new Integer(digestLength), md};
      debug.entry(16384L, className, strings[56], args);
  }
  this.algorithm = algorithm;
  this.digestLength = digestLength;

  // Repeats the selection that the delegated constructor already made, so an unknown name would
  // have thrown there first.
  if (strings[56].equals(algorithm))
    algorithmId = SHA1;
  else if (strings[54].equals(algorithm))
    algorithmId = SHA256;
  else if (strings[52].equals(algorithm))
    algorithmId = SHA384;
  else if (strings[53].equals(algorithm))
    algorithmId = SHA512;
  else
  {
    RuntimeException re = new RuntimeException(strings[55]);
    throw re;
  }

  // Each array is cloned, so this object and md keep separate running hashes from here on and
  // updates to one never change the other.
  buffer = (byte[])md.buffer.clone();
  bufferUsed = md.bufferUsed;
  bufferSpace = md.bufferSpace;
  state = (byte[])md.state.clone();
  digest = (byte[])md.digest.clone();
  // Depends on md having been built for an algorithm whose wideDigest exists. md.wideDigest is
  // non-null only when md's own algorithmId is SHA384, and here the test uses this object's id.
  if (this.algorithmId == SHA384)
      wideDigest = (byte[])md.wideDigest.clone();
  // Copying the flag keeps the copy in the same chunk position, so its next call sends a middle or
  // last control value instead of restarting.
  firstBlock = md.firstBlock;
  if (debug != null)
  {
      debug.exit(8192L, className, strings[56]);
  }
}


 /**
   * Initializes the object to prepare for message digesting.
   */

public void init()
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[31]);
  }
  // Allocates fresh arrays, unlike engineReset, which zeroes the existing ones. Calling this on a
  // live object drops any buffered input and any chaining state.
  buffer = new byte[BLOCK_SIZE];
  bufferUsed = 0;
  bufferSpace = BLOCK_SIZE;
  // Fixed at 128 bytes for every algorithm, matching the chain_vector_length of 128 passed to
  // CSNBOWHJ.
  state = new byte[128];
  digest = new byte[digestLength];
  if (this.algorithmId == SHA384)
       wideDigest = new byte[wideLength];
  // A new computation always starts with the first-chunk or only-chunk control value.
  firstBlock = true;
  if (debug != null)
  {
      debug.exit(16384L, className, strings[31]);
  }
}


/**
  * Reset the digest to its initial value.
  */

protected void engineReset()
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[68]);
  }
  // The buffer is not cleared. Setting bufferUsed to 0 is enough because engineUpdate writes from
  // index bufferUsed and engineDigest reads only the first bufferUsed bytes.
  bufferUsed = 0;
  bufferSpace = BLOCK_SIZE;
  // The chain vector and digest are zeroed in place, so the next hardware call starts from zeroed
  // arrays of the same size and the references held by clones stay separate.
  Arrays.fill(state, (byte)0);
  Arrays.fill(digest, (byte)0);
  if (this.algorithmId == SHA384)
      Arrays.fill(wideDigest, (byte)0);
  // Without this, the next message would be sent with a middle or last control value and would
  // chain onto a finished hash.
  firstBlock = true;
  if (debug != null)
  {
      debug.exit(16384L, className, strings[68]);
  }
}


 /**
   * Returns a the size of the digest in bytes.
   *
   * @return a <code>int</code> the digest size
   */

protected int engineGetDigestLength()
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[57]);
      debug.exit(16384L, className, strings[57], digestLength);
  }
  // A fixed value, independent of how much data has been hashed.
  return digestLength;
}


 /**
   * Update the digest with the specified byte.
   */


protected synchronized void engineUpdate(byte b)
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[32],
        new Byte(b));
  }

  // The single byte goes through the array path, so buffering and chunk handling live in one
  // place. Both methods synchronize on this object, and the lock is reentrant, so the nested call
  // does not block.
  byte[] oneByteArray = new byte[1];
  oneByteArray[0] = b;
  engineUpdate(oneByteArray, 0, 1);

  if (debug != null)
  {
      debug.exit(16384L, className, strings[32]);
  }
}

 /**
   * Updates the digest with the specified array of bytes. This
   * method is synchronized to prevent concurrent updates.
   */


protected synchronized void engineUpdate(byte[] input, int offset, int length)
{
  if (debug != null)
  {
      Object[] args = {input, new Integer(offset), new Integer(length)};
      debug.entry(16384L, className, strings[32], args);
  }

  // Counts bytes of input already moved into the buffer during this call.
  int bytesProcessed = 0;
  // Recomputed from bufferUsed on entry rather than trusted from the last call. After engineReset
  // or a copy, the two fields still agree through this line.
  bufferSpace = BLOCK_SIZE - bufferUsed;

  // Example: with bufferUsed 2000 and length 100, bufferSpace is 48, so the first pass fills and
  // processes the buffer. The second pass stores the remaining 52 bytes, leaving bufferUsed 52 and
  // bufferSpace 1996. A length of 0 skips the loop entirely.
  while (bytesProcessed < length)
  {
    // Uses <= so an input that exactly fills the buffer is processed now as an intermediate chunk.
    // For example, 2048 bytes into an empty buffer are sent at once, and the later engineDigest
    // then sends a final chunk of 0 bytes with the last-chunk control value.
    if (bufferSpace <= length - bytesProcessed)
    {
      // Copies only enough bytes to fill the buffer; the rest of the input is handled on later
      // passes.
      System.arraycopy(input, offset+bytesProcessed,
                       buffer, bufferUsed, bufferSpace);

      // now process buffer
      processBlocks(buffer, 0, buffer.length, null);
      // After the full buffer has been sent, the buffer is empty again and later input starts at
      // index 0.
      bytesProcessed += bufferSpace;
      bufferUsed = 0;
      bufferSpace = BLOCK_SIZE;
    }
    else // remaining data to process is less than free buffer space
    {
      // Everything left fits without filling the buffer, so it is only stored. It is hashed later
      // when the buffer fills or when engineDigest runs.
      System.arraycopy(input, offset+bytesProcessed,
                       buffer, bufferUsed, length-bytesProcessed);
      // Here bufferUsed stays below BLOCK_SIZE, because this branch runs only when the remaining
      // bytes are fewer than bufferSpace.
      bufferUsed += length-bytesProcessed;
      bufferSpace = BLOCK_SIZE - bufferUsed;
      bytesProcessed = length;
    }
  }

  if (debug != null)
  {
      debug.exit(16384L, className, strings[32]);
  }
}

 /**
   * Completes the hash computation by performing final operations
   * such as padding.
   * The digest is reset after this call is made.
   *
   * @return the array of bytes for the resulting hash value.
   */

protected byte[] engineDigest()
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[47]);
  }
  // A new array for each result, so the caller owns the returned bytes; the object's digest array
  // is zeroed by the reset that follows.
  byte[] hashvalue = new byte[digestLength];
  // Sends the buffered remainder, possibly 0 bytes, as the final chunk with hashvalue as output.
  // That selects the only-chunk or last-chunk control value and copies the result in, and
  // engineReset then makes the object ready for a new message.
  processBlocks(buffer, 0, bufferUsed, hashvalue);

  if (debug != null)
  {
      // Only the first two bytes of the result are traced, so the whole digest does not appear in
      // the trace.
      debug.text(16384L, className, strings[47],
                 strings[45] + hashvalue[0]);
      debug.text(16384L, className, strings[47],
                 strings[46] + hashvalue[1]);
  }

  // do a final reset of the digest
  engineReset();

  if (debug != null)
  {
      debug.exit(16384L, className, strings[47], hashvalue);
  }
  // The result has exactly digestLength bytes, because processBlocks copies output.length bytes
  // into it.
  return hashvalue;
}

 /**
   * Completes the hash computation by performing final operations
   * such as padding.  Once the digest is complete, the object
   * is reset, and available for calculation of another hash value.
   * This is the internal implementation, which is specified in the
   * engineDigest() of the MessageDigestSpi class. The public
   * implementation is in the parent class.
   *
   * @param buf buffer for the digest output
   * @param offset the offset into the output buffer to put
   *               the digest value
   * @param len the number of bytes within buffer that is
   *            allocated for the output
   *
   * @return the number of bytes placed into buf
   *
   * @exception DigestException if the output buffer is too small
   */


protected int engineDigest(byte[] buf, int offset, int len)
          throws DigestException
{
  if (debug != null)
  {
      Object[] args = {buf, new Integer(offset), new Integer(len)};
      debug.entry(16384L, className, strings[47], args);
  }
  // The digest is computed into a temporary array first and only copied into buf once both size
  // checks pass.
  byte[] hashvalue = new byte[digestLength];
  // Hashing happens before the size checks. When a DigestException is thrown, the final chunk has
  // already been sent and the reset below never runs, so the object is not returned to a fresh
  // state.
  processBlocks(buffer, 0, bufferUsed, hashvalue);

  // Both the declared len and the real space after offset must hold digestLength bytes. For
  // example, with digestLength 32, a buf of length 40 and offset 10, len may pass, but 40 - 10 =
  // 30 < 32 fails the second check.
  if (len < digestLength) // not enough space in buf
  {
    if (debug != null)
    {
        debug.text(16384L, className, strings[47],
                   strings[51]);
    }
    DigestException de = new DigestException(strings[49]);
    throw de;
  }
  else if (buf.length-offset < digestLength)
  {
    if (debug != null)
    {
        debug.text(16384L, className, strings[47],
                   strings[50]);
    }
    DigestException de = new DigestException(strings[48]);

    throw de;
  }
  else // buf is big enough
  {
      // Writes exactly digestLength bytes starting at offset; bytes of buf outside that range are
      // left unchanged.
      System.arraycopy(hashvalue, 0, buf, offset, digestLength);

      // get a final reset
      engineReset();

      if (debug != null)
      {
          debug.exit(16384L, className, strings[47],
                     digestLength);
      }
      // Returns digestLength whatever len was, since only that many bytes are written.
      return digestLength;
  }
}


  /**
   * Clone the message digest implementation.
   */

public Object clone()
{
  if (debug != null)
  {
      debug.entry(16384L, className, strings[44]);
  }
  // Stays null unless super.clone succeeds, which matters for the catch path below.
  HardwareMessageDigest md = null;
  try {
    // super.clone copies every field, but the arrays would still be shared with this object, so
    // each one is replaced below.
    md = (HardwareMessageDigest)(super.clone());
    // Separate copies of the buffer, chain vector and digest let the original and the copy keep
    // hashing independently.
    md.buffer = (byte[])buffer.clone();
    md.bufferUsed = bufferUsed;
    md.bufferSpace = bufferSpace;
    md.state = (byte[])state.clone();
    md.digest = (byte[])digest.clone();
    // Only SHA384 has a wideDigest. For the other ids the field copied by super.clone is already
    // null.
    if (this.algorithmId == SHA384)
        md.wideDigest = (byte[])wideDigest.clone();
    // super.clone already copied these values. Setting them again does not change the result.
    md.digestLength = digestLength;
    md.algorithm = algorithm;
    md.algorithmId = algorithmId;
    return md;
  }
  catch (CloneNotSupportedException e) {
      // not expected, this class implements Cloneable
        if (debug != null)
        {
            // Only super.clone can throw here, so md is still null on this path.
            debug.exception(16384L, className, strings[44], e);
        }
        if (debug != null)
        {
            debug.exit(16384L, className, strings[44], md);
        }
        // On this path the method returns null rather than a copy.
        return md;
  }
}


 /**
   * Passes the data to the hashing routine of the selected algorithm.
   * @param input buffer of input data
   * @param offset offset into buffer to begin reading data
   * @param length amount of data to process
   * @param output buffer for the final digest, or null for an intermediate block
   */

private void processBlocks(byte[] input, int offset, int length, byte[] output)
        throws RuntimeException
{
  if (debug != null)
  {
      Object[] args = {input, new Integer(offset), new Integer(length), output};
      debug.entry(16384L, className, strings[43], args);
  }
  // The constructors throw for any unmatched name, so every constructed object, and every copy
  // made by clone, reaches one of the four named cases. The default case does nothing and leaves
  // any output array as it was.
  switch (algorithmId)
  {
    case SHA1:
    {
      processBlocksSha1 (input, offset, length, output);
      break;
    }
    case SHA256:
    {
      processBlocksSha256 (input, offset, length, output);
      break;
    }
    case SHA384:
    {
      processBlocksSha384 (input, offset, length, output);
      break;
    }
    case SHA512:
    {
      processBlocksSha512 (input, offset, length, output);
      break;
    }
    default:
      break;
  }
  if (debug != null)
  {
      debug.exit(16384L, className, strings[43]);
  }
}

 /**
   * Hashes the data with SHA-1 on the crypto hardware.
   * @param input buffer of input data
   * @param offset offset into buffer to begin reading data
   * @param length amount of data to process
   * @param output buffer for the final digest, or null for an intermediate block
   */

private void processBlocksSha1(byte[] input, int offset, int length, byte[] output)
        throws RuntimeException
{
  if (debug != null)
  {
      Object[] args = {input, new Integer(offset), new Integer(length), output};
      debug.entry(16384L, className, strings[61], args);
  }
  // A new HIKM instance is created for each chunk; no interface object is kept between calls.
  HIKM intf = new HIKM();

  // These holder objects carry values in both directions. return_code and exit_data_length are
  // read after the call to decide success.
  hikmNativeInteger return_code = new hikmNativeInteger(0);
  hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
  byte[] exit_data = new byte[4];
  hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
  // Both hardware entry points are given a control length of 2, whatever the byte length of the
  // encoded control string.
  hikmNativeInteger control_information_length = new hikmNativeInteger(2);
  byte[] control_information = null;
  // Matches text_parm exactly, so the hardware sees length bytes and nothing from the unused part
  // of the buffer.
  hikmNativeInteger text_length = new hikmNativeInteger(length);
  // A private copy sized to length is passed instead of the input array, so data past offset +
  // length is never handed over.
  byte[] text_parm = new byte[length];
  hikmNativeInteger chain_vector_length = new hikmNativeInteger(128);
  // Given only to the CSNBOWHJ path, which writes the digest into the digest array of this size.
  hikmNativeInteger hash_length = new hikmNativeInteger(digestLength);

  // Set just before the chosen call, so the exception messages below can name the path that
  // failed.
  String usingAlgorithm = null;
  try {
  // no output buffer means an intermediate block
  if (output == null)
  {
    // firstBlock is cleared before the hardware call. If that call then throws, the flag is
    // already false and the next call uses the middle-chunk control value.
    if (firstBlock)
    {
      firstBlock = false;
      // The control value is encoded with the charset named by strings[24]. An unsupported charset
      // ends in a RuntimeException here, before any data is sent.
      control_information = new String(strings[59]).getBytes(strings[24]);
    }
    else // not first block
    {
      control_information = new String(strings[62]).getBytes(strings[24]);
    }
  }
  else // final call
  {
    // With output present this is the final chunk. If no intermediate chunk was ever sent, the
    // whole message goes out in one only-chunk call; otherwise a last-chunk call completes the
    // chain.
    if (firstBlock) // only block
    {
      control_information = new String(strings[60]).getBytes(strings[24]);
    }
    else // last block
    {
      control_information = new String(strings[66]).getBytes(strings[24]);
    }
  }
  } catch (UnsupportedEncodingException e)
  {
    // Wraps the checked encoding exception in a RuntimeException, because MessageDigestSpi update
    // and digest methods do not declare it.
    if (debug != null)
      debug.text(16384L, className,
                 strings[61], strings[19]);

    RuntimeException re = new RuntimeException(strings[8]);
    throw re;
  }

  // Copies the chunk from the caller's array at offset into the private text_parm.
  System.arraycopy(input, offset, text_parm, 0, length);
  
  try {
  // check for RSF and SHA  crypto assist support, if not then use CSNBOWH
  if (CryptoCapabilities.getIsCryptoAssistPresent()&& CryptoCapabilities.getIsSHACryptoAssistPresent())
  {
      // Both capability flags must be true to use KXMDSHA. If either is false, the call goes to
      // CSNBOWHJ with the same control value, data and state.
      usingAlgorithm = strings[58];
      if (debug != null)
      {
         // The hex dumps are built only when debugging, and they include the input text and the
         // chain vector.
         HexDumpEncoder enc = new HexDumpEncoder();
         String tmp = enc.encodeBuffer(control_information);
         String ttext_parm = enc.encodeBuffer(text_parm);
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[61],
                 strings[64] + control_information_length.getValue() +
                 strings[13] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[26] + tchain_vector +
                 strings[17] + text_length.getValue() +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // KXMDSHA takes state and digest directly and updates them in place. It gets no chain-vector
      // or hash length, and no rule array or exit data.
      intf.KXMDSHA(return_code, exit_data_length, control_information_length,
      control_information, text_length, text_parm, state, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[61],
                    strings[63] + return_code.getValue() + strings[11] +
                    exit_data_length.getValue() + strings[2] +
                    chain_vector_length.getValue() + strings[26] + tchain_vector +
                    strings[29] + thash);
      }
  }
  else // no hardware SHA assist, so use CSNBOWH
  {
      // The fallback entry point also takes a rule-array count of 0, the 4-byte exit_data area and
      // explicit chain and hash lengths.
      usingAlgorithm = strings[1];

      if (debug != null)
      {
          HexDumpEncoder enc = new HexDumpEncoder();
          String tmp = enc.encodeBuffer(control_information);
          String ttext_parm = enc.encodeBuffer(text_parm);
          String tchain_vector = enc.encodeBuffer(state);
          String thash = enc.encodeBuffer(digest);
          debug.text(16384L, className, strings[61],
                 strings[65] + control_information_length.getValue() +
                 strings[16] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[5] + tchain_vector +
                 strings[17] + text_length +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // The same state and digest arrays are passed as for the assist path, so a message keeps one
      // chain vector whichever path each chunk takes.
      intf.CSNBOWHJ(return_code, exit_data_length, rule_array_count,
                    exit_data, control_information_length,
                    control_information, text_length, text_parm,
                    chain_vector_length, state, hash_length, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[61],
             strings[67] + return_code.getValue() + strings[11] +
             exit_data_length.getValue() + strings[2] + chain_vector_length.getValue() +
             strings[26] + tchain_vector + strings[21] + hash_length.getValue() +
             strings[29] + thash);
      }
  }
  } catch (IllegalArgumentException iae) {
      if(debug != null) {
        debug.entry(16384L, className, strings[61], iae);
      }
      // An IllegalArgumentException from either entry point becomes a RuntimeException whose
      // message names the path in use.
      RuntimeException re = 
        new RuntimeException(strings[10] + usingAlgorithm + " " + iae);
      throw re;
  }
  
  if (debug != null)
  {
      debug.text(16384L, className, strings[61],
        usingAlgorithm + strings[25] + return_code.getValue() +
        strings[15] + exit_data_length.getValue());
  }
  // A nonzero return code fails the digest with a RuntimeException carrying the return code and
  // the exit data length. No bytes are copied to output in that case.
  if (return_code.getValue() != 0)
  {
      if (debug != null)
      {
          debug.text(16384L, className, strings[61],
                 strings[10] + usingAlgorithm +
                 strings[25] + return_code.getValue() +
                 strings[4] + exit_data_length.getValue());
      }
      RuntimeException re =
        new RuntimeException
    (strings[10] + usingAlgorithm + " " + strings[28] + return_code.getValue() +
     strings[20] + exit_data_length.getValue());

      throw re;
  }
  else
  {
    // Copies output.length bytes, which is digestLength, from digest. Intermediate chunks copy
    // nothing and leave the running values in state and digest.
    if (output != null)
      System.arraycopy(digest, 0, output, 0, output.length);
    else {
      if (debug != null)
      {
          debug.text(16384L, className, strings[61],
                 strings[9]);
      }
    }
  }

  if (debug != null)
  {
     debug.exit(16384L, className, strings[61]);
  }
}

 /**
   * Hashes the data with SHA-256 on the crypto hardware.
   * @param input buffer of input data
   * @param offset offset into buffer to begin reading data
   * @param length amount of data to process
   * @param output buffer for the final digest, or null for an intermediate block
   */

private void processBlocksSha256(byte[] input, int offset, int length, byte[] output)
{
  if (debug != null) {
      Object[] args = {input, new Integer(offset), new Integer(length), output};
      debug.entry(16384L, className, strings[0], args);
  }
  // Same flow as the SHA1 routine, using strings[23], [14], [3] and [27] as the first, middle,
  // only and last control values.
  HIKM intf = new HIKM();

  hikmNativeInteger return_code = new hikmNativeInteger(0);
  hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
  byte[] exit_data = new byte[4];
  hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
  hikmNativeInteger control_information_length = new hikmNativeInteger(2);
  byte[] control_information = null;
  hikmNativeInteger text_length = new hikmNativeInteger(length);
  byte[] text_parm = new byte[length];
  hikmNativeInteger chain_vector_length = new hikmNativeInteger(128);
  // As on the SHA1 path, only CSNBOWHJ receives this length, and it matches the digest array.
  hikmNativeInteger hash_length = new hikmNativeInteger(digestLength);

  String usingAlgorithm = null;
  try {
  // no output buffer means an intermediate block
  if (output == null)
  {
    // Cleared before the hardware call, exactly as on the SHA1 path.
    if (firstBlock)
    {
      firstBlock = false;
      control_information = new String(strings[23]).getBytes(strings[24]);
    }
    else // not first block
    {
      control_information = new String(strings[14]).getBytes(strings[24]);
    }
  }
  else // final call
  {
    if (firstBlock) // only block
    {
      control_information = new String(strings[3]).getBytes(strings[24]);
    }
    else // last block
    {
      control_information = new String(strings[27]).getBytes(strings[24]);
    }
  }
  } catch (UnsupportedEncodingException e)
  {
    if (debug != null)
      debug.text(16384L, className,
                 strings[0], strings[19]);

    RuntimeException re = new RuntimeException(strings[8]);
    throw re;
  }

  // The chunk is copied into a private array of exactly length bytes before either call.
  System.arraycopy(input, offset, text_parm, 0, length);

  try {
  // check for RSF and SHA256 crypto assist support, if not then use CSNBOWH
  if (CryptoCapabilities.getIsCryptoAssistPresent()
                             && CryptoCapabilities.getIsSHA256CryptoAssistPresent())
  {
      // This path needs both the general assist flag and the SHA256 assist flag; otherwise
      // CSNBOWHJ is used.
      usingAlgorithm = strings[18];
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tmp = enc.encodeBuffer(control_information);
         String ttext_parm = enc.encodeBuffer(text_parm);
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[0],
                 strings[7] + control_information_length.getValue() +
                 strings[13] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[26] + tchain_vector +
                 strings[17] + text_length.getValue() +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // KXMDSHA256 updates state and digest in place, like KXMDSHA.
      intf.KXMDSHA256(return_code, exit_data_length, control_information_length,
      control_information, text_length, text_parm, state, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[0],
                    strings[30] + return_code.getValue() + strings[11] +
                    exit_data_length.getValue() + strings[2] +
                    chain_vector_length.getValue() + strings[26] + tchain_vector +
                    strings[29] + thash);
      }
  }
  else // not hardware RSF SHA assist support, so use CSNBOWH
  {
      usingAlgorithm = strings[1];

      if (debug != null)
      {
          HexDumpEncoder enc = new HexDumpEncoder();
          String tmp = enc.encodeBuffer(control_information);
          String ttext_parm = enc.encodeBuffer(text_parm);
          String tchain_vector = enc.encodeBuffer(state);
          String thash = enc.encodeBuffer(digest);
          debug.text(16384L, className, strings[0],
                 strings[22] + control_information_length.getValue() +
                 strings[16] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[5] + tchain_vector +
                 strings[17] + text_length +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // CSNBOWHJ is the same fallback the SHA1 routine uses; the control value passed to it
      // decides the algorithm.
      intf.CSNBOWHJ(return_code, exit_data_length, rule_array_count,
                    exit_data, control_information_length,
                    control_information, text_length, text_parm,
                    chain_vector_length, state, hash_length, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[0],
             strings[12] + return_code.getValue() + strings[11] +
             exit_data_length.getValue() + strings[2] + chain_vector_length.getValue() +
             strings[26] + tchain_vector + strings[21] + hash_length.getValue() +
             strings[29] + thash);
      }
  }
  } catch (IllegalArgumentException iae) {
   if(debug != null) {
     debug.entry(16384L, className, strings[0], iae);
   }
   // As on the SHA1 path, an IllegalArgumentException from either call is rethrown with
   // usingAlgorithm in the message.
   RuntimeException re = 
     new RuntimeException(strings[10] + usingAlgorithm + " " + iae);
  throw re;
  }
  
  if (debug != null)
  {
      debug.text(16384L, className, strings[0],
        usingAlgorithm + strings[25] + return_code.getValue() +
        strings[15] + exit_data_length.getValue());
  }
  // A nonzero return code throws before any output is written.
  if (return_code.getValue() != 0)
  {
      if (debug != null)
      {
          debug.text(16384L, className, strings[0],
                 strings[10] + usingAlgorithm +
                 strings[25] + return_code.getValue() +
                 strings[4] + exit_data_length.getValue());
      }
      RuntimeException re =
        new RuntimeException
    (strings[10] + usingAlgorithm + " " + strings[28] + return_code.getValue() +
     strings[20] + exit_data_length.getValue());

      throw re;
  }
  else
  {
    // Copies digestLength bytes from digest into the caller's array only on the final chunk.
    if (output != null)
      System.arraycopy(digest, 0, output, 0, output.length);
    else {
      if (debug != null)
      {
          debug.text(16384L, className, strings[0],
                 strings[9]);
      }
    }
  }
  if (debug != null)
  {
     debug.exit(16384L, className, strings[0]);
  }
}

 /**
   * Hashes the data with SHA-384 on the crypto hardware, using the
   * wide digest buffer.
   * @param input buffer of input data
   * @param offset offset into buffer to begin reading data
   * @param length amount of data to process
   * @param output buffer for the final digest, or null for an intermediate block
   */

private void processBlocksSha384(byte[] input, int offset, int length, byte[] output)
{
  if (debug != null)
  {
      Object[] args = {input, new Integer(offset), new Integer(length), output};
      debug.entry(16384L, className, strings[34], args);
  }
  // Same flow as the other routines, except that every hardware call writes into the 64-byte
  // wideDigest instead of digest.
  HIKM intf = new HIKM();

  hikmNativeInteger return_code = new hikmNativeInteger(0);
  hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
  byte[] exit_data = new byte[4];
  hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
  hikmNativeInteger control_information_length = new hikmNativeInteger(2);
  byte[] control_information = null;
  hikmNativeInteger text_length = new hikmNativeInteger(length);
  byte[] text_parm = new byte[length];
  hikmNativeInteger chain_vector_length = new hikmNativeInteger(128);
  // Uses wideLength rather than digestLength, so CSNBOWHJ is told the size of wideDigest, the
  // array it actually writes into.
  hikmNativeInteger hash_length = new hikmNativeInteger(wideLength);

  String usingAlgorithm = null;
  try {
  // no output buffer means an intermediate block
  if (output == null)
  {
    // firstBlock is shared with the other routines but only this routine runs for a SHA384 object,
    // so the flag tracks this message alone.
    if (firstBlock)
    {
      firstBlock = false;
      control_information = new String(strings[41]).getBytes(strings[24]);
    }
    else // not first block
    {
      control_information = new String(strings[38]).getBytes(strings[24]);
    }
  }
  else // final call
  {
    if (firstBlock) // only block
    {
      control_information = new String(strings[35]).getBytes(strings[24]);
    }
    else // last block
    {
      control_information = new String(strings[42]).getBytes(strings[24]);
    }
  }
  } catch (UnsupportedEncodingException e)
  {
    if (debug != null)
      debug.text(16384L, className,
                 strings[34], strings[19]);

    RuntimeException re = new RuntimeException(strings[8]);
    throw re;
  }

  // The data copy is the same as in the other routines.
  System.arraycopy(input, offset, text_parm, 0, length);

  try {
  // check for RSF and SHA512 crypto assist support, if not then use CSNBOWH
  if (CryptoCapabilities.getIsCryptoAssistPresent()
                             && CryptoCapabilities.getIsSHA512CryptoAssistPresent())
  {
      // This hardware path depends on the general assist flag and on the same SHA-512 assist flag
      // that processBlocksSha512 checks.
      usingAlgorithm = strings[39];
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tmp = enc.encodeBuffer(control_information);
         String ttext_parm = enc.encodeBuffer(text_parm);
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(wideDigest);
         debug.text(16384L, className, strings[34],
                 strings[36] + control_information_length.getValue() +
                 strings[13] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[26] + tchain_vector +
                 strings[17] + text_length.getValue() +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // KXMDSHA384 receives wideDigest, and the chain vector state is shared with nothing else.
      intf.KXMDSHA384(return_code, exit_data_length, control_information_length,
      control_information, text_length, text_parm, state, wideDigest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(wideDigest);
         debug.text(16384L, className, strings[34],
                    strings[33] + return_code.getValue() + strings[11] +
                    exit_data_length.getValue() + strings[2] +
                    chain_vector_length.getValue() + strings[26] + tchain_vector +
                    strings[29] + thash);
      }
  }
  else // use CSNBOWH
  {
      usingAlgorithm = strings[1];

      if (debug != null)
      {
          HexDumpEncoder enc = new HexDumpEncoder();
          String tmp = enc.encodeBuffer(control_information);
          String ttext_parm = enc.encodeBuffer(text_parm);
          String tchain_vector = enc.encodeBuffer(state);
          String thash = enc.encodeBuffer(wideDigest);
          debug.text(16384L, className, strings[34],
                 strings[40] + control_information_length.getValue() +
                 strings[16] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[5] + tchain_vector +
                 strings[17] + text_length +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // The wideDigest passed here matches the wideLength hash_length given above.
      intf.CSNBOWHJ(return_code, exit_data_length, rule_array_count,
                    exit_data, control_information_length,
                    control_information, text_length, text_parm,
                    chain_vector_length, state, hash_length, wideDigest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(wideDigest);
         debug.text(16384L, className, strings[34],
             strings[37] + return_code.getValue() + strings[11] +
             exit_data_length.getValue() + strings[2] + chain_vector_length.getValue() +
             strings[26] + tchain_vector + strings[21] + hash_length.getValue() +
             strings[29] + thash);
      }
  }
  } catch (IllegalArgumentException iae) {
   if(debug != null) {
     debug.entry(16384L, className, strings[34], iae);
   }
   RuntimeException re = 
     new RuntimeException(strings[10] + usingAlgorithm + " " + iae);
  throw re;
  }
  
  if (debug != null)
  {
      debug.text(16384L, className, strings[34],
        usingAlgorithm + strings[25] + return_code.getValue() +
        strings[15] + exit_data_length.getValue());
  }
  // As in the other routines, a nonzero return code throws and nothing is copied.
  if (return_code.getValue() != 0)
  {
      if (debug != null)
      {
          debug.text(16384L, className, strings[34],
                 strings[10] + usingAlgorithm +
                 strings[25] + return_code.getValue() +
                 strings[4] + exit_data_length.getValue());
      }
      RuntimeException re =
        new RuntimeException
    (strings[10] + usingAlgorithm + " " + strings[28] + return_code.getValue() +
     strings[20] + exit_data_length.getValue());

      throw re;
  }
  else
  {
    if (output != null) {
      // Only the first output.length bytes of the 64-byte wideDigest are copied. For example, with
      // digestLength 48, bytes 0 to 47 are copied and bytes 48 to 63 are dropped.
      System.arraycopy(wideDigest, 0, output, 0, output.length);
      // digest is also filled with the same leading bytes, although engineDigest resets it right
      // after this call.
      System.arraycopy(wideDigest, 0, digest, 0, digest.length);
    } else {
      if (debug != null)
      {
          debug.text(16384L, className, strings[34],
                 strings[9]);
      }
    }
  }
  if (debug != null)
  {
     debug.exit(16384L, className, strings[34]);
  }
}

 /**
   * Hashes the data with SHA-512 on the crypto hardware.
   * @param input buffer of input data
   * @param offset offset into buffer to begin reading data
   * @param length amount of data to process
   * @param output buffer for the final digest, or null for an intermediate block
   */

private void processBlocksSha512(byte[] input, int offset, int length, byte[] output)
{
  if (debug != null)
  {
      Object[] args = {input, new Integer(offset), new Integer(length), output};
      debug.entry(16384L, className, strings[71], args);
  }
  // Same flow as the SHA1 and SHA256 routines, using strings[78], [75], [72] and [69] as the
  // first, middle, only and last control values.
  HIKM intf = new HIKM();

  hikmNativeInteger return_code = new hikmNativeInteger(0);
  hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
  byte[] exit_data = new byte[4];
  hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
  hikmNativeInteger control_information_length = new hikmNativeInteger(2);
  byte[] control_information = null;
  hikmNativeInteger text_length = new hikmNativeInteger(length);
  byte[] text_parm = new byte[length];
  hikmNativeInteger chain_vector_length = new hikmNativeInteger(128);
  // Matches the digest array, which is what both hardware calls on this path write into.
  hikmNativeInteger hash_length = new hikmNativeInteger(digestLength);

  String usingAlgorithm = null;
  try {
      // no output buffer means an intermediate block
  if (output == null)
  {
    // Cleared before the hardware call, as in the other routines.
    if (firstBlock)
    {
      firstBlock = false;
      control_information = new String(strings[78]).getBytes(strings[24]);
    }
    else // not first block
    {
      control_information = new String(strings[75]).getBytes(strings[24]);
    }
  }
  else // final call
  {
    if (firstBlock) // only block
    {
      control_information = new String(strings[72]).getBytes(strings[24]);
    }
    else // last block
    {
      control_information = new String(strings[69]).getBytes(strings[24]);
    }
  }
  } catch (UnsupportedEncodingException e)
  {
    if (debug != null)
      debug.text(16384L, className,
                 strings[71], strings[19]);

    RuntimeException re = new RuntimeException(strings[8]);
    throw re;
  }

  // The data copy is the same as in the other routines.
  System.arraycopy(input, offset, text_parm, 0, length);

  try {
  // check for RSF and SHA512 crypto assist support, if not then use CSNBOWH
  if (CryptoCapabilities.getIsCryptoAssistPresent()
                             && CryptoCapabilities.getIsSHA512CryptoAssistPresent())
  {
      // Used only when both the general assist flag and the SHA-512 assist flag are true.
      usingAlgorithm = strings[76];
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tmp = enc.encodeBuffer(control_information);
         String ttext_parm = enc.encodeBuffer(text_parm);
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[71],
                 strings[73] + control_information_length.getValue() +
                 strings[13] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[26] + tchain_vector +
                 strings[17] + text_length.getValue() +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // KXMDSHA512 updates state and digest in place, as the other assist calls do.
      intf.KXMDSHA512(return_code, exit_data_length, control_information_length,
      control_information, text_length, text_parm, state, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[71],
                    strings[70] + return_code.getValue() + strings[11] +
                    exit_data_length.getValue() + strings[2] +
                    chain_vector_length.getValue() + strings[26] + tchain_vector +
                    strings[29] + thash);
      }
  }
  else // use CSNBOWH
  {
      usingAlgorithm = strings[1];

      if (debug != null)
      {
          HexDumpEncoder enc = new HexDumpEncoder();
          String tmp = enc.encodeBuffer(control_information);
          String ttext_parm = enc.encodeBuffer(text_parm);
          String tchain_vector = enc.encodeBuffer(state);
          String thash = enc.encodeBuffer(digest);
          debug.text(16384L, className, strings[71],
                 strings[77] + control_information_length.getValue() +
                 strings[16] + tmp + strings[2] + chain_vector_length.getValue() +
                 strings[5] + tchain_vector +
                 strings[17] + text_length +
                 strings[6] + ttext_parm + strings[29] + thash);
      }
      // CSNBOWHJ is the shared fallback, called with this routine's control value.
      intf.CSNBOWHJ(return_code, exit_data_length, rule_array_count,
                    exit_data, control_information_length,
                    control_information, text_length, text_parm,
                    chain_vector_length, state, hash_length, digest);
      if (debug != null)
      {
         HexDumpEncoder enc = new HexDumpEncoder();
         String tchain_vector = enc.encodeBuffer(state);
         String thash = enc.encodeBuffer(digest);
         debug.text(16384L, className, strings[71],
             strings[74] + return_code.getValue() + strings[11] +
             exit_data_length.getValue() + strings[2] + chain_vector_length.getValue() +
             strings[26] + tchain_vector + strings[21] + hash_length.getValue() +
             strings[29] + thash);
      }
  }
  } catch (IllegalArgumentException iae) {
   if(debug != null) {
     debug.entry(16384L, className, strings[71], iae);
   }
   RuntimeException re = 
     new RuntimeException(strings[10] + usingAlgorithm + " " + iae);
  throw re;
  }
  
  if (debug != null)
  {
      debug.text(16384L, className, strings[71],
        usingAlgorithm + strings[25] + return_code.getValue() +
        strings[15] + exit_data_length.getValue());
  }
  // As in the other routines, a nonzero return code throws and nothing is copied.
  if (return_code.getValue() != 0)
  {
      if (debug != null)
      {
          debug.text(16384L, className, strings[71],
                 strings[10] + usingAlgorithm +
                 strings[25] + return_code.getValue() +
                 strings[4] + exit_data_length.getValue());
      }
      RuntimeException re =
        new RuntimeException
    (strings[10] + usingAlgorithm + " " + strings[28] + return_code.getValue() +
     strings[20] + exit_data_length.getValue());

      throw re;
  }
  else
  {
    // On the final chunk, digestLength bytes are copied from digest into the caller's array.
    if (output != null)
      System.arraycopy(digest, 0, output, 0, output.length);
    else {
        if (debug != null)
        {
            debug.text(16384L, className, strings[71],
                   strings[9]);
        }
    }
  }
  if (debug != null)
  {
     debug.exit(16384L, className, strings[71]);
  }
}

    /**
     * First decoding step: a string of fewer than two characters gets its
     * first character XORed with a fixed key.
     *
     * @param s String containing characters to unscramble
     * @return char array of the characters
     */
    private static char[] unscrambleChars(String s) {
        // The string is turned into a new char array, so the XOR below never touches the String
        // itself.
        char[] charArray = s.toCharArray();

        // Only an input of exactly one character is changed; any other length passes through as a
        // plain character copy.
        if(charArray.length == 1) {
            charArray[0] ^= 0x34;
        }

        return(charArray);
    }

    /**
     * Second decoding step: XORs every character with a five-value key
     * cycle and interns the resulting String.
     * @return the new String constant
     */
    private static String decodeString(char[] in) {
        // Changes the array it is given in place and builds the String from it afterwards.
        for(int i = 0; i < in.length; i++) {
            int key;
            // The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2 and
            // key 0x26, and index 9 falls to the default key 0x34.
            switch(i%5) {
                case 0:  key = (int)0x31; break;
                case 1:  key = (int)0x6F; break;
                case 2:  key = (int)0x26; break;
                case 3:  key = (int)0x0C; break;
                default: key = (int)0x34; break;
            }

            in[i] ^= key;
        }
        // Interning makes equal decoded results share one String instance.
        return(new String(in).intern());
    }

/**
 * Holds 79 entries that the code refers to by fixed index. By use, these are algorithm names,
 * debug method labels, message fragments, control values and a charset name, so adding or moving
 * an entry changes the meaning of every index after it.
 */
private static final String[] strings;
// decodes the string table, then sets up debugging and the native interface
static {
  // Sized to 79, which is index 78, the last slot the loop fills, plus one.
  String[] tmp = new String[79];
  // i is the slot written on the current pass and s selects the case to run; each case sets both
  // for the next pass.
  int i = 0;
  int s = -1;
  // k holds the input for the next decode and is set again by each case before it continues.
  String k = "";
  // The label lets the final case leave the whole loop with break l1; a plain break would only
  // leave the switch.
  l1:
  while (true)
  {
    String fnane = k;
     // Each pass decodes the current k through both steps before the switch stores the result.
     String aa = decodeString(unscrambleChars(fnane));
     // s starts at -1, so the first pass takes the default case. After that, case n stores slot n
     // + 1 and moves to case n + 1.
     switch (s) {
     // Example: entering with s 0 and i 1, this stores tmp[1] and sets i to 2 and s to 1, so the
     // next pass runs case 1 and fills tmp[2].
     case 0:
       tmp[i] = aa;
       i = 2;
       k = "";
       s = 1;
       continue;
     case 1:
       tmp[i] = aa;
       i = 3;
       k = "";
       s = 2;
       continue;
     case 2:
       tmp[i] = aa;
       i = 4;
       k = "";
       s = 3;
       continue;
     case 3:
       tmp[i] = aa;
       i = 5;
       k = "";
       s = 4;
       continue;
     case 4:
       tmp[i] = aa;
       i = 6;
       k = "";
       s = 5;
       continue;
     case 5:
       tmp[i] = aa;
       i = 7;
       k = "";
       s = 6;
       continue;
     case 6:
       tmp[i] = aa;
       i = 8;
       k = "";
       s = 7;
       continue;
     case 7:
       tmp[i] = aa;
       i = 9;
       k = "";
       s = 8;
       continue;
     case 8:
       tmp[i] = aa;
       i = 10;
       k = "";
       s = 9;
       continue;
     case 9:
       tmp[i] = aa;
       i = 11;
       k = "";
       s = 10;
       continue;
     case 10:
       tmp[i] = aa;
       i = 12;
       k = "";
       s = 11;
       continue;
     case 11:
       tmp[i] = aa;
       i = 13;
       k = "";
       s = 12;
       continue;
     case 12:
       tmp[i] = aa;
       i = 14;
       k = "";
       s = 13;
       continue;
     case 13:
       tmp[i] = aa;
       i = 15;
       k = "";
       s = 14;
       continue;
     case 14:
       tmp[i] = aa;
       i = 16;
       k = "";
       s = 15;
       continue;
     case 15:
       tmp[i] = aa;
       i = 17;
       k = "";
       s = 16;
       continue;
     case 16:
       tmp[i] = aa;
       i = 18;
       k = "";
       s = 17;
       continue;
     case 17:
       tmp[i] = aa;
       i = 19;
       k = "";
       s = 18;
       continue;
     case 18:
       tmp[i] = aa;
       i = 20;
       k = "";
       s = 19;
       continue;
     case 19:
       tmp[i] = aa;
       i = 21;
       k = "";
       s = 20;
       continue;
     case 20:
       tmp[i] = aa;
       i = 22;
       k = "";
       s = 21;
       continue;
     case 21:
       tmp[i] = aa;
       i = 23;
       k = "";
       s = 22;
       continue;
     case 22:
       tmp[i] = aa;
       i = 24;
       k = "";
       s = 23;
       continue;
     case 23:
       tmp[i] = aa;
       i = 25;
       k = "";
       s = 24;
       continue;
     case 24:
       tmp[i] = aa;
       i = 26;
       k = "";
       s = 25;
       continue;
     case 25:
       tmp[i] = aa;
       i = 27;
       k = "";
       s = 26;
       continue;
     case 26:
       tmp[i] = aa;
       i = 28;
       k = "";
       s = 27;
       continue;
     case 27:
       tmp[i] = aa;
       i = 29;
       k = "";
       s = 28;
       continue;
     case 28:
       tmp[i] = aa;
       i = 30;
       k = "";
       s = 29;
       continue;
     case 29:
       tmp[i] = aa;
       i = 31;
       k = "";
       s = 30;
       continue;
     case 30:
       tmp[i] = aa;
       i = 32;
       k = "";
       s = 31;
       continue;
     case 31:
       tmp[i] = aa;
       i = 33;
       k = "";
       s = 32;
       continue;
     case 32:
       tmp[i] = aa;
       i = 34;
       k = "";
       s = 33;
       continue;
     case 33:
       tmp[i] = aa;
       i = 35;
       k = "";
       s = 34;
       continue;
     case 34:
       tmp[i] = aa;
       i = 36;
       k = "";
       s = 35;
       continue;
     case 35:
       tmp[i] = aa;
       i = 37;
       k = "";
       s = 36;
       continue;
     case 36:
       tmp[i] = aa;
       i = 38;
       k = "";
       s = 37;
       continue;
     case 37:
       tmp[i] = aa;
       i = 39;
       k = "";
       s = 38;
       continue;
     case 38:
       tmp[i] = aa;
       i = 40;
       k = "";
       s = 39;
       continue;
     case 39:
       tmp[i] = aa;
       i = 41;
       k = "";
       s = 40;
       continue;
     case 40:
       tmp[i] = aa;
       i = 42;
       k = "";
       s = 41;
       continue;
     case 41:
       tmp[i] = aa;
       i = 43;
       k = "";
       s = 42;
       continue;
     case 42:
       tmp[i] = aa;
       i = 44;
       k = "";
       s = 43;
       continue;
     case 43:
       tmp[i] = aa;
       i = 45;
       k = "";
       s = 44;
       continue;
     case 44:
       tmp[i] = aa;
       i = 46;
       k = "";
       s = 45;
       continue;
     case 45:
       tmp[i] = aa;
       i = 47;
       k = "";
       s = 46;
       continue;
     case 46:
       tmp[i] = aa;
       i = 48;
       k = "";
       s = 47;
       continue;
     case 47:
       tmp[i] = aa;
       i = 49;
       k = "";
       s = 48;
       continue;
     case 48:
       tmp[i] = aa;
       i = 50;
       k = "";
       s = 49;
       continue;
     case 49:
       tmp[i] = aa;
       i = 51;
       k = "";
       s = 50;
       continue;
     case 50:
       tmp[i] = aa;
       i = 52;
       k = "";
       s = 51;
       continue;
     case 51:
       tmp[i] = aa;
       i = 53;
       k = "";
       s = 52;
       continue;
     case 52:
       tmp[i] = aa;
       i = 54;
       k = "";
       s = 53;
       continue;
     case 53:
       tmp[i] = aa;
       i = 55;
       k = "";
       s = 54;
       continue;
     case 54:
       tmp[i] = aa;
       i = 56;
       k = "";
       s = 55;
       continue;
     case 55:
       tmp[i] = aa;
       i = 57;
       k = "";
       s = 56;
       continue;
     case 56:
       tmp[i] = aa;
       i = 58;
       k = "";
       s = 57;
       continue;
     case 57:
       tmp[i] = aa;
       i = 59;
       k = "";
       s = 58;
       continue;
     case 58:
       tmp[i] = aa;
       i = 60;
       k = "";
       s = 59;
       continue;
     case 59:
       tmp[i] = aa;
       i = 61;
       k = "";
       s = 60;
       continue;
     case 60:
       tmp[i] = aa;
       i = 62;
       k = "";
       s = 61;
       continue;
     case 61:
       tmp[i] = aa;
       i = 63;
       k = "";
       s = 62;
       continue;
     case 62:
       tmp[i] = aa;
       i = 64;
       k = "";
       s = 63;
       continue;
     case 63:
       tmp[i] = aa;
       i = 65;
       k = "";
       s = 64;
       continue;
     case 64:
       tmp[i] = aa;
       i = 66;
       k = "";
       s = 65;
       continue;
     case 65:
       tmp[i] = aa;
       i = 67;
       k = "";
       s = 66;
       continue;
     case 66:
       tmp[i] = aa;
       i = 68;
       k = "";
       s = 67;
       continue;
     case 67:
       tmp[i] = aa;
       i = 69;
       k = "";
       s = 68;
       continue;
     case 68:
       tmp[i] = aa;
       i = 70;
       k = "";
       s = 69;
       continue;
     case 69:
       tmp[i] = aa;
       i = 71;
       k = "";
       s = 70;
       continue;
     case 70:
       tmp[i] = aa;
       i = 72;
       k = "";
       s = 71;
       continue;
     case 71:
       tmp[i] = aa;
       i = 73;
       k = "";
       s = 72;
       continue;
     case 72:
       tmp[i] = aa;
       i = 74;
       k = "";
       s = 73;
       continue;
     case 73:
       tmp[i] = aa;
       i = 75;
       k = "";
       s = 74;
       continue;
     case 74:
       tmp[i] = aa;
       i = 76;
       k = "";
       s = 75;
       continue;
     case 75:
       tmp[i] = aa;
       i = 77;
       k = "";
       s = 76;
       continue;
     case 76:
       tmp[i] = aa;
       i = 78;
       k = "";
       s = 77;
       continue;
     // The only exit. It fills tmp[78], so with the default case's tmp[0], slots 0 through 78 are
     // each written once.
     case 77:
       tmp[i] = aa;
       break l1;
     // Reached only on the first pass, with s -1. It fills tmp[0] and starts the case sequence at
     // case 0 with i 1.
     default:
       tmp[i] = aa;
       i = 1;
       k = "";
       s = 0;
       continue;
     }
  }
  // strings is assigned only after every slot is filled, and static initialization finishes before
  // any constructor can read the table.
  strings = tmp;
  // Debug.getInstance receives a name built with the same two decode steps; a null result turns
  // off all tracing in this class.
  debug = Debug.getInstance(decodeString(unscrambleChars("")));
  // className is decoded the same way as the table entries and is used only as the class argument
  // to debug calls.
  className = decodeString(unscrambleChars(""));
  // Creating and discarding one instance of each interface class makes the JVM load and initialize
  // those classes while this class initializes, before any hashing runs.
  new HIKM ();
  new hikmNativeInteger(0);
  }

}

/*
 * Collects every byte passed to the update methods into one growing buffer, then hands the whole
 * buffer, together with a key token taken from the key at init time, to Crypto for signing or
 * verification. An init call must come first: it sets the state, stores the token and discards any
 * buffered data. Sign and verify each reset the buffer length on return, so the same object can
 * process another message with the same key without a new init. Tracing goes through a shared
 * Debug instance and a table of message strings filled once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DatawithDSA extends SignatureSpi {
   private static final int STATE_NONE = 0;
   private static final int STATE_SIGN = 1;
   private static final int STATE_VERIFY = 2;
   /**
    * Holds 0, 1 or 2, matching the STATE_ constants; it is read only by toString, where it indexes
    * stateNames.
    */
   private int state;
   private MessageDigest digest;
   private static final String[] stateNames;
   private byte[] signKeyToken;
   private byte[] verifyKeyToken;
   private static final int INITIAL_BUFFER_SIZE = 256;
   /**
    * Count of valid bytes at the start of buffer; the array itself is usually longer.
    */
   private int dataLength;
   private byte[] buffer;
   /**
    * May be null, which is why every trace call is guarded.
    */
   private static Debug debug;
   private static String debugClassName;
   /**
    * Message table used by trace calls and exception texts at fixed indexes.
    */
   private static final String[] strings;

   /**
    * Starts in state 0 with an empty 256-byte buffer; no key is set until an init method runs.
    */
   public DatawithDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
      this.state = 0;
      this.dataLength = 0;
      this.buffer = new byte[256];
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[6]);
      }

      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[6]);
      }

   }

   protected Object engineGetParameter(String param) throws UnsupportedOperationException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[13], param);
         debug.text(16384L, debugClassName, strings[13], strings[12]);
      }

      // Parameters are not supported, so this always throws after tracing.
      throw new UnsupportedOperationException();
   }

   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[1], key);
      }

      // Only the provider's hardware private key carries the token Crypto needs; any other key is
      // rejected and leaves state and the earlier token unchanged.
      if (!(key instanceof DSAPrivateHWKey)) {
         if (debug != null) {
            debug.text(16384L, debugClassName, strings[1], strings[3] + key + strings[0]);
         }

         throw new InvalidKeyException(strings[2] + key);
      } else {
         this.state = 1;
         this.signKeyToken = ((DSAPrivateHWKey)key).getToken();
         // Drops data buffered for an earlier, unfinished operation.
         this.dataLength = 0;
         if (debug != null) {
            debug.exit(16384L, debugClassName, strings[1]);
         }

      }
   }

   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[16], key);
      }

      // The provider's own key class is checked first, so its token is used directly without
      // re-encoding.
      if (key instanceof DSAPublicKey) {
         this.state = 2;
         this.verifyKeyToken = ((DSAPublicKey)key).getToken();
         this.dataLength = 0;
      } else if (key instanceof java.security.interfaces.DSAPublicKey) {
         // Any other standard DSA public key is converted by rebuilding the provider key from its
         // encoded form.
         DSAPublicKey newpk = new DSAPublicKey(key.getEncoded());
         this.state = 2;
         this.verifyKeyToken = newpk.getToken();
         this.dataLength = 0;
      } else {
         if (debug != null) {
            debug.text(16384L, debugClassName, strings[16], strings[3] + key + strings[14]);
         }

         if (debug != null) {
            debug.exit(16384L, debugClassName, strings[16]);
         }

         // Rejected keys leave the previous state, token and buffered data untouched.
         throw new InvalidKeyException(strings[15] + key);
      }

      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[16]);
      }

   }

   protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[4], param, value);
         debug.text(16384L, debugClassName, strings[4], strings[5]);
      }

      throw new UnsupportedOperationException();
   }

   protected byte[] engineSign() throws SignatureException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[11]);
      }

      // Only the first dataLength bytes of buffer are signed. If sign throws, the reset below is
      // skipped and the buffered data is kept.
      byte[] signature = (new Crypto()).sign(this.signKeyToken, this.buffer, 0, this.dataLength, false, new String());
      this.dataLength = 0;
      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[11], signature);
      }

      return signature;
   }

   protected void engineUpdate(byte b) throws SignatureException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[7], new Byte(b));
      }

      // Grows one step early: with a 256-byte buffer and dataLength 255, the array becomes 255 +
      // 256 = 511 bytes before byte 255 is written, so at least one slot always stays free.
      if (this.buffer.length == this.dataLength + 1) {
         byte[] tempBuf = new byte[this.dataLength + 256];
         System.arraycopy(this.buffer, 0, tempBuf, 0, this.dataLength);
         this.buffer = tempBuf;
      }

      this.buffer[this.dataLength] = b;
      ++this.dataLength;
      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[7]);
      }

   }

   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      if (debug != null) {
         Object[] args = new Object[]{b, new Integer(off), new Integer(len)};
         debug.entry(16384L, debugClassName, strings[7], args);
      }

      // Same rule for bulk data: dataLength 100 plus len 200 on a 256-byte buffer gives 256 <=
      // 300, so the new array is 100 + 200 + 256 = 556 bytes and the existing 100 bytes are copied
      // over.
      if (this.buffer.length <= this.dataLength + len) {
         byte[] tempBuf = new byte[this.dataLength + len + 256];
         System.arraycopy(this.buffer, 0, tempBuf, 0, this.dataLength);
         this.buffer = tempBuf;
      }

      // A negative len or an off/len pair outside b makes arraycopy throw, and dataLength is then
      // left unchanged.
      System.arraycopy(b, off, this.buffer, this.dataLength, len);
      this.dataLength += len;
      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[7]);
      }

   }

   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[10], sigBytes);
      }

      // sigBytes must be non-null because its length is read here. The whole signature array is
      // passed from offset 0.
      boolean returnValue = (new Crypto()).verify(this.verifyKeyToken, this.buffer, 0, this.dataLength, sigBytes, 0, sigBytes.length, true, false, new String());
      this.dataLength = 0;
      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[10], new Boolean(returnValue));
      }

      return returnValue;
   }

   public String toString() {
      if (debug != null) {
         debug.entry(16384L, debugClassName, strings[8]);
      }

      StringBuffer result = new StringBuffer(128);
      result.append(strings[9]);
      result.append(stateNames[this.state]).append(')');
      // State 0 returns early without the trailing newline and without the exit trace.
      if (this.state == 0) {
         return result.toString();
      }

      result.append("\n");
      if (debug != null) {
         debug.exit(16384L, debugClassName, strings[8], result.toString());
      }

      return result.toString();
   }

   // Single-character strings get their only character XORed with 0x63.
   private static char[] scrambleChars(String encryptedString) {
      // Strings whose length is not 1 are returned unchanged by the loop; only a one-character
      // string reaches the XOR below.
      char[] chars = encryptedString.toCharArray();
      int length;

      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while(length == 0);

      chars[0] = (char)(chars[0] ^ 0x63);
      return chars;
   }

   // XORs every character with a repeating five-value key.
   private static String unscrambleString(char[] encryptedChars) {
      // An empty array gives an empty string without entering the loop.
      if (encryptedChars.length == 0) return "";
      int length = encryptedChars.length;
      int index = 0;

      do {
         int key;
         // The key repeats every five characters, so characters 0 and 5 use the same key.
         switch(index % 5) {
         case 0:
            key = 74;
            break;
         case 1:
            key = 22;
            break;
         case 2:
            key = 33;
            break;
         case 3:
            key = 112;
            break;
         default:
            key = 99;
         }

         encryptedChars[index] = (char)(encryptedChars[index] ^ key);
         ++index;
      } while(index < length);

      // Interning makes equal results share one String instance.
      return new String(encryptedChars).intern();
   }

   static {
      // Seventeen entries, matching the highest index, 16, used by the trace calls.
      String[] tempStrings = new String[17];
      tempStrings[0] = unscrambleString(scrambleChars(""));
      tempStrings[1] = unscrambleString(scrambleChars(""));
      tempStrings[2] = unscrambleString(scrambleChars(""));
      tempStrings[3] = unscrambleString(scrambleChars(""));
      tempStrings[4] = unscrambleString(scrambleChars(""));
      tempStrings[5] = unscrambleString(scrambleChars(""));
      tempStrings[6] = unscrambleString(scrambleChars(""));
      tempStrings[7] = unscrambleString(scrambleChars(""));
      tempStrings[8] = unscrambleString(scrambleChars(""));
      tempStrings[9] = unscrambleString(scrambleChars(""));
      tempStrings[10] = unscrambleString(scrambleChars(""));
      tempStrings[11] = unscrambleString(scrambleChars(""));
      tempStrings[12] = unscrambleString(scrambleChars(""));
      tempStrings[13] = unscrambleString(scrambleChars(""));
      tempStrings[14] = unscrambleString(scrambleChars(""));
      tempStrings[15] = unscrambleString(scrambleChars(""));
      tempStrings[16] = unscrambleString(scrambleChars(""));
      strings = tempStrings;
      // Three state names, one for each value of state, so toString can index by state directly.
      tempStrings = new String[3];
      tempStrings[0] = unscrambleString(scrambleChars(""));
      tempStrings[1] = unscrambleString(scrambleChars(""));
      tempStrings[2] = unscrambleString(scrambleChars(""));
      stateNames = tempStrings;
      // Done last, so the trace calls made afterwards by instances see the message table already
      // filled.
      debug = Debug.getInstance(unscrambleString(scrambleChars("")));
      debugClassName = unscrambleString(scrambleChars(""));
   }
}

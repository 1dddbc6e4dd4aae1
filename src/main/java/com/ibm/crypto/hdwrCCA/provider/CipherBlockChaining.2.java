/*
 * Runs cipher block chaining over another block cipher that is set as the embedded cipher.
 * Encryption XORs each plaintext block with a register and then encrypts it. Decryption decrypts
 * each block and XORs it with the register. setEmbeddedCipher must come first, because it fixes
 * blockSize and allocates buffer and register. Either init method then keys the embedded cipher
 * and loads the IV into the register. encrypt and decrypt carry the register across calls, so
 * consecutive calls continue one chain until reset reloads the IV.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Is itself a SymmetricCipher, so it can stand wherever a plain block cipher is used while adding
 * the chaining step around each block.
 */
class CipherBlockChaining extends SymmetricCipher implements FeedbackCipher
{
   /**
    * Kept apart from the register so that reset can restart the chain from the same starting
    * value.
    */
   private byte[] iv;
   /**
    * Chaining value: the IV before the first block, then always the most recent ciphertext block.
    */
   private byte[] register;
   /**
    * Scratch block that holds the XORed plaintext before encryption, or the raw decryption result
    * before the XOR.
    */
   private byte[] buffer;
   private SymmetricCipher embeddedCipher;
   private int blockSize;
   private static Debug debug;
   private static String className;
   private static final String FEEDBACK;
   private static final String[] STRINGS;

   /**
    * Leaves blockSize at -1 and no embedded cipher, so setEmbeddedCipher must run before init,
    * encrypt or decrypt.
    */
   CipherBlockChaining()
   {
     this.iv = null;
     this.blockSize = -1;
   }

   @Override
   public String getFeedback()
   {
     // Every method traces only when debug is non-null, so with no Debug instance these branches
     // cost a single check.
     if (debug != null)
     {
       debug.entry(16384L, className, STRINGS[4]);
       debug.exit(16384L, className, STRINGS[4], FEEDBACK);
     }
     return FEEDBACK;
   }

   void setEmbeddedCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException
   {
     if (debug != null)
       debug.entry(16384L, className, STRINGS[5], cipher);
     // blockSize is assigned inside the condition. A null cipher leaves it unchanged, while a
     // cipher reporting 0 stores 0 and is still rejected.
     if ((cipher == null) || (
       (this.blockSize = cipher.getBlockSize()) <= 0))
     {
       if (debug != null)
         debug.text(16384L, className, STRINGS[5], STRINGS[6]);
       throw new NoSuchAlgorithmException(STRINGS[6]);
     }
     this.embeddedCipher = cipher;
     // Fresh arrays each time, so any earlier chaining state is dropped along with the previous
     // cipher.
     this.buffer = new byte[this.blockSize];
     this.register = new byte[this.blockSize];
     if (debug != null)
       debug.exit(16384L, className, STRINGS[5]);
   }

   @Override
   int getBlockSize()
   {
     if (debug != null)
     {
       debug.entry(16384L, className, STRINGS[12]);
       debug.exit(16384L, className, STRINGS[12], new Integer(this.blockSize));
     }
     return this.blockSize;
   }

   @Override
   public byte[] getIV()
   {
     if (debug != null)
     {
       debug.entry(16384L, className, STRINGS[14]);
       debug.exit(16384L, className, STRINGS[14], this.iv);
     }
     return this.iv;
   }

   @Override
   void init(Key key) throws InvalidKeyException
   {
     if (debug != null) {
       debug.entry(16384L, className, STRINGS[1], key);
     }
     // Keys the embedded cipher before touching the IV, so a rejected key propagates before iv or
     // register change.
     this.embeddedCipher.init(key);

     SecureRandom random = null;
     try
     {
       // Asks for a named SecureRandom algorithm and falls back to the platform default when that
       // algorithm is unavailable.
       random = SecureRandom.getInstance(STRINGS[2]);
     }
     catch (NoSuchAlgorithmException ex)
     {
       if (debug != null) {
         debug.exception(16384L, className, STRINGS[1], ex);
       }
       random = new SecureRandom();
     }

     // Generates one random block as the IV and seeds the register with it; the caller must read
     // it through getIV to decrypt later.
     this.iv = new byte[this.blockSize];
     random.nextBytes(this.iv);
     System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
     if (debug != null)
       debug.exit(16384L, className, STRINGS[1]);
   }

   @Override
   void init(Key key, AlgorithmParameterSpec params)
     throws InvalidKeyException, InvalidAlgorithmParameterException
   {
     if (debug != null)
       debug.entry(16384L, className, STRINGS[1], key, params);
     // An IvParameterSpec supplies only the IV, so the embedded cipher gets just the key. The RC5
     // and RC2 specs also carry cipher settings, so those branches pass params on.
     if ((params != null) && ((params instanceof IvParameterSpec)))
     {
       this.iv = ((IvParameterSpec)params).getIV();
       if ((this.iv == null) || ((this.iv.length != 8) && (this.iv.length != 16)))
       {
         if (debug != null)
           debug.text(16384L, className, STRINGS[1], STRINGS[11]);
         throw new InvalidAlgorithmParameterException(STRINGS[11]);
       }
       // Only blockSize bytes go into the register, whatever the accepted IV length.
       System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
       this.embeddedCipher.init(key);
     }
     else if ((params != null) && ((params instanceof RC5ParameterSpec)))
     {
       this.iv = ((RC5ParameterSpec)params).getIV();
       if ((this.iv == null) || (this.iv.length != 8))
       {
         if (debug != null)
           debug.text(16384L, className, STRINGS[1], STRINGS[8]);
         throw new InvalidAlgorithmParameterException(STRINGS[10]);
       }
       System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
       this.embeddedCipher.init(key, params);
     }
     else if ((params != null) && ((params instanceof RC2ParameterSpec)))
     {
       this.iv = ((RC2ParameterSpec)params).getIV();
       if ((this.iv == null) || (this.iv.length != 8))
       {
         if (debug != null)
           debug.text(16384L, className, STRINGS[1], STRINGS[7]);
         throw new InvalidAlgorithmParameterException(STRINGS[10]);
       }
       System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
       this.embeddedCipher.init(key, params);
     }
     else
     {
       if (debug != null)
         debug.text(16384L, className, STRINGS[1], STRINGS[9]);
       throw new InvalidAlgorithmParameterException(STRINGS[9]);
     }
     if (debug != null)
       debug.exit(16384L, className, STRINGS[1]);
   }

   @Override
   public void reset()
   {
     if (debug != null)
       debug.entry(16384L, className, STRINGS[3]);
     // Needs an earlier init, since iv is null until then.
     System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
     if (debug != null)
       debug.exit(16384L, className, STRINGS[3]);
   }

   @Override
   void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
     throws IllegalBlockSizeException
   {
     // Steps through whole blocks, so inputLength is expected to be a multiple of blockSize; for
     // example, length 16 with block size 8 gives two passes.
     int end = inputOffset + inputLength;
     if (debug != null)
     {
       Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
       debug.entry(16384L, className, STRINGS[0], args);
     }
     while (inputOffset < end)
     {
       for (int j = 0; j < this.blockSize; j++) {
         this.buffer[j] = ((byte)(input[(j + inputOffset)] ^ this.register[j]));
       }
       // The embedded cipher writes the ciphertext straight into output, and that ciphertext
       // becomes the chaining value below.
       this.embeddedCipher.encrypt(this.buffer, 0, this.blockSize, output, outputOffset);
       // The register is read back from output, so the next block and the next call chain on this
       // ciphertext.
       System.arraycopy(output, outputOffset, this.register, 0, this.blockSize);

       inputOffset += this.blockSize;
       outputOffset += this.blockSize;
     }
     if (debug != null)
       debug.exit(16384L, className, STRINGS[0]);
   }

   @Override
   void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
     throws IllegalBlockSizeException
   {
     byte[] inputCopy = null;
     int end = inputOffset + inputLength;
     if (debug != null)
     {
       Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
       debug.entry(16384L, className, STRINGS[13], args);
     }
     // in-place decryption would overwrite ciphertext still needed for chaining
     if ((input == output) && (inputOffset >= outputOffset) && (inputOffset - outputOffset < this.blockSize)) {
       // With offsets equal, for example, writing plaintext block i would overwrite ciphertext
       // block i before it reaches the register; the clone keeps the original ciphertext.
       inputCopy = (byte[])input.clone();
     }

     while (inputOffset < end) {
       // Decrypts into buffer rather than output, so the XOR below can read the previous
       // ciphertext still held in the register.
       this.embeddedCipher.decrypt(input, inputOffset, this.blockSize, this.buffer, 0);

       for (int j = 0; j < this.blockSize; j++) {
         output[(j + outputOffset)] = ((byte)(this.buffer[j] ^ this.register[j]));
       }

       // The register takes the ciphertext block just used, read from the clone when in-place
       // output may have overwritten it.
       if (inputCopy == null)
         System.arraycopy(input, inputOffset, this.register, 0, this.blockSize);
       else {
         System.arraycopy(inputCopy, inputOffset, this.register, 0, this.blockSize);
       }
       inputOffset += this.blockSize;
       outputOffset += this.blockSize;
     }
     if (debug != null)
       debug.exit(16384L, className, STRINGS[13]);
   }

   // First stage of decoding the masked string constants: a single character is xored with 0x2C.
   private static char[] toXoredChars(String s)
   {
     char[] chars = s.toCharArray();
     if (chars.length != 1)
     {
       // Strings of any length other than one are returned without change.
       return chars;
     }
     while (chars.length == 0)
     {
     }
     chars[0] = ((char)(chars[0] ^ 0x2C));
     return chars;
   }

   // Second stage: every character is xored with a key that cycles over five values.
   private static String decodeChars(char[] chars)
   {
     // The early return keeps the do-while below from indexing chars[0] on an empty array.
     if (chars.length == 0) return "";
     int i = 0;
     do
     {
       int k;
       // The key cycles with the index: position 7 gives 7 % 5 = 2, so that character is XORed
       // with 98.
       switch (i % 5) {
       case 0:
         k = 76;
         break;
       case 1:
         k = 48;
         break;
       case 2:
         k = 98;
         break;
       case 3:
         k = 34;
         break;
       default:
         k = 44;
       }
       chars[i] = ((char)(chars[i] ^ k));
       i++;
     } while (i < chars.length);
     // Interning returns the pooled instance, so equal decoded strings share one object.
     return new String(chars).intern();
   }

   static
   {
     // Runs once at class load; each constant passes through both stages before any method can use
     // it.
     FEEDBACK = decodeChars(toXoredChars(""));
     STRINGS = new String[] {
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars("")),
       decodeChars(toXoredChars(""))
     };
     // Debug.getInstance may yield null, and that is what the debug checks throughout the class
     // guard against.
     debug = Debug.getInstance(decodeChars(toXoredChars("")));
     className = decodeChars(toXoredChars(""));
   }
}

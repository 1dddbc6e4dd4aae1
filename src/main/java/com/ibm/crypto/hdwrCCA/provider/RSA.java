/*
 * Implements an RSA cipher whose operations run on CCA cryptographic hardware through an HIKM
 * hardware manager. engineInit checks the key against the direction and keeps the key's hardware
 * token and, where present, its external token. engineUpdate only buffers input, and engineDoFinal
 * passes all buffered bytes to processBlock, which picks a hardware call from the padding mode and
 * the direction. engineWrap exports CCA symmetric tokens or labels on the hardware through
 * buildKeyToken and encrypts other keys with a software RSA cipher. engineUnwrap either decrypts
 * in software or imports on the hardware through buildWrappedToken, depending on flags set by a
 * parameter spec. The instances share status holders, one output buffer and an aesFallback flag,
 * and padding must be set before init, which must come before update, doFinal, wrap or unwrap.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
This class implements the RSA encryption algorithm implementation for
the CCA hardware
*/
public final class RSA extends CipherSpi {

  /**
   * Snapshot of all buffered input, taken in doFinal just before processing. It is set back to
   * null after a successful doFinal and on every init.
   */
  private byte[] buffered = null;
  /**
   * Collects input from update and doFinal. engineInit creates it, so init must run before any
   * update or doFinal. After each successful doFinal it is replaced with a fresh stream.
   */
  private ByteArrayOutputStream buffer;
  private Cipher helperCipher = null;
  /**
   * True for DECRYPT_MODE and UNWRAP_MODE and false for every other mode. engineInit uses it to
   * reject a key of the wrong kind, and processBlock uses it to choose the hardware call.
   */
  private boolean decrypting = false;

  private BigInteger modulus = BigInteger.ZERO;
  /**
   * Hardware key token of the current RSA key, taken from the key in engineInit. Each hardware
   * call receives a clone, so the call never writes into this array.
   */
  private byte[] token = null;
  /**
   * External key token of a private hardware key. processBlock prefers it over token when it is
   * non-empty, while buildWrappedToken prefers token and uses this only when token is null or
   * empty.
   */
  private byte[] externalToken = null;
  /**
   * Output holder for the return code of each hardware call, read right after the call; any
   * non-zero value leads to an exception or a checked special case. buildKeyToken, encryptKeyBits
   * and buildWrappedToken replace it with a fresh zeroed instance first, while processBlock reuses
   * whatever instance is current.
   */
  private hikmNativeInteger status = new hikmNativeInteger(0);
  /**
   * Reason code filled by each hardware call next to status; callers put it into exception
   * messages and use specific values to choose special handling.
   */
  private hikmNativeInteger reason = new hikmNativeInteger(0);
  private HIKM hardwareManager = null;
  /**
   * Empty array passed as the iv argument of every hardware call; the export and import paths
   * reset it to a new empty array before their calls.
   */
  private byte[] iv = new byte[0];
  /**
   * Shared output area of blockLength bytes for processBlock and encryptKeyBits. Each result is
   * copied into a fresh array of outputLength bytes, so no caller keeps a reference to this
   * buffer.
   */
  private byte[] outputBuffer;
  /**
   * Only engineSetPadding writes this, to 0 or 1. processBlock uses it to choose the rule string
   * and hardware call, and engineInit uses value 1 to apply a key usage check.
   */
  private int paddingMode = 0;
  private hikmNativeInteger lengthValue;
  /**
   * Extra status output of each hardware call, traced in debug text only.
   */
  private hikmNativeInteger extraStatus = new hikmNativeInteger(0);
  private hikmNativeInteger remainderLength = new hikmNativeInteger(0);
  /**
   * Set to outputBuffer.length * 8 before a call, so 256 bytes gives 2048 and 512 bytes gives
   * 4096; only the CSNDDSGJ call receives it.
   */
  private hikmNativeInteger bitLength = new hikmNativeInteger(0);
  /**
   * Set to the capacity of outputBuffer before each call and read back afterwards as the count of
   * result bytes to copy out.
   */
  private hikmNativeInteger outputLength = new hikmNativeInteger(0);
  /**
   * Read once in the constructor from CryptoCapabilities; when true, blockLength grows to 512.
   */
  private boolean rng4096Supported = false;
  /**
   * Size in bytes of outputBuffer and of the export output buffer in buildKeyToken, and the value
   * engineGetOutputSize reports.
   */
  private int blockLength = 256;

  // debug
  private static Debug debug;
  private static String debugSource;

  // keys
  private PublicKey publicKey = null;
  /**
   * Private key kept for the software helper cipher in engineUnwrap, just as publicKey serves the
   * software paths of engineWrap.
   */
  private PrivateKey privateKey = null;
  /**
   * Every engineInit clears this and desEnabled, and only the parameter-spec overload sets them.
   * When false, engineUnwrap decrypts in software and returns a raw key. When true, it imports the
   * key on the hardware.
   */
  private boolean aesEnabled = false;
  private boolean desEnabled = false;
  private boolean specEnabled = false;
  /**
   * buildWrappedToken sets this to false on status 8 with reason 2093. Only the AES branch of
   * engineUnwrap reads it and then sets it back to true.
   */
  private boolean aesFallback = true;
  /**
   * When true, engineUnwrap converts the imported token into a label-format key under label
   * through SymmetricKeyUtils.
   */
  private boolean labelled = false;
  private String label = null;

  /**
   * Table of error texts, debug texts, algorithm, format and provider names and encoding names,
   * addressed by index everywhere in the class.
   */
  private static final String[] MESSAGES;

  static {
    // The table has 195 slots. Every index used in the class, the highest being 194, must stay
    // below that size.
    String[] strings = new String[195];
    for (int index = 0; index < strings.length; index++) {
      // Each entry passes through prepare and then decode when the class loads, so all later
      // lookups are plain array reads.
      strings[index] = decode(prepare(""));
    }
    MESSAGES = strings;
    // The code treats a null debug as tracing turned off; every trace call below is guarded by a
    // null check, so no trace text is built when tracing is off.
    debug = Debug.getInstance(decode(prepare("")));
    debugSource = decode(prepare(""));
  }

  /**
   * Constructor for implementation of RSA algorithm support
   */
  public RSA() {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[97]);
    }

    // Provider initialisation runs before the class check. An unverified class gets a
    // SecurityException before a hardware manager is created or any buffer is sized.
    IBMJCECCA.ensureInitialized();
    // check if this is a valid method
    if (!IBMJCECCA.isVerified(getClass())) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[97], MESSAGES[172]);
        debug.exit(16384L, debugSource, MESSAGES[97]);
      }
      throw new SecurityException(MESSAGES[172]);
    }

    // One hardware manager per cipher instance, used by every hardware call of this object.
    hardwareManager = new HIKM();
    // Check if the current version of ICSF supports 4096 bit keys using RNGL
    this.rng4096Supported = CryptoCapabilities.getIs4096RNGLSupported();
    // Example: with 4096-bit RNGL support, blockLength becomes 512 bytes, which is 4096 bits;
    // otherwise it stays 256 bytes, which is 2048 bits, and outputBuffer gets the same size.
    if (true == this.rng4096Supported) {
      blockLength = 512;
    }
    outputBuffer = new byte[blockLength];
    if (debug != null) {
      // The debug exit text joins the ICSF level, a separator from the table and the support flag.
      String exitInfo = new String(CryptoCapabilities.getICSFlevel() + MESSAGES[173] + this.rng4096Supported);
      debug.exit(16384L, debugSource, MESSAGES[97], exitInfo);
    }
  }

  // Only a blank or null mode is accepted
  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[140], mode);
    }

    // Blank here means exactly one space character. Nothing is trimmed, so an empty string or two
    // spaces fall through to the rejection below.
    if (mode != null && mode.equals(" ")) {
      if (debug != null) {
        debug.exit(16384L, debugSource, MESSAGES[140]);
      }
      return;
    }

    // Any other non-null mode, including the empty string, raises NoSuchAlgorithmException with
    // the mode inside the message.
    if (mode != null) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[140], MESSAGES[139] + mode + MESSAGES[135]);
        debug.exit(16384L, debugSource, MESSAGES[140]);
      }
      throw new NoSuchAlgorithmException(MESSAGES[139] + mode + MESSAGES[135]);
    }

    // only if a null mode is presented, nothing is done
    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[140]);
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[138], padding);
    }

    // Padding names are compared ignoring case: the first table name selects mode 0 and the second
    // selects mode 1. Call this before engineInit, because engineInit checks the key usage against
    // the current mode.
    if (padding.equalsIgnoreCase(MESSAGES[133])) {
      if (debug != null) {
        debug.exit(16384L, debugSource, MESSAGES[136]);
      }
      paddingMode = 0;
      return;
    }

    if (padding.equalsIgnoreCase(MESSAGES[131])) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[138], MESSAGES[134]);
        debug.exit(16384L, debugSource, MESSAGES[137]);
      }
      paddingMode = 1;
      return;
    }

    if (padding == null) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[138], MESSAGES[134]);
        debug.exit(16384L, debugSource, MESSAGES[138]);
      }
      throw new NoSuchPaddingException(MESSAGES[134]);
    }

    // otherwise this is not a supported padding mode
    if (debug != null) {
      debug.text(16384L, debugSource, MESSAGES[138], MESSAGES[132] + padding + MESSAGES[135]);
      debug.exit(16384L, debugSource, MESSAGES[138]);
    }
    // Any padding name other than the two accepted ones is rejected, with the name placed inside
    // the message.
    throw new NoSuchPaddingException(MESSAGES[132] + padding + MESSAGES[135]);
  }

  /**
   * This method will return the block size for the cipher algorithm used.
   * RSA is used without any block chaining or tweaks so this routine will
   * always return 0.
   * @return 0
   */
  @Override
  protected int engineGetBlockSize() {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[130]);
      debug.exit(16384L, debugSource, MESSAGES[130], 0);
    }
    // A block size of 0 tells the Cipher framework that there is no block structure by which to
    // split input.
    return 0;
  }

  /**
   * The size is the block length: 512 where 4096-bit keys are supported, else 256.
   * @param inputLength ignored
   * @return the block length
   */
  @Override
  protected int engineGetOutputSize(int inputLength) {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[103]);
      debug.exit(16384L, debugSource, MESSAGES[103], blockLength);
    }
    // The result ignores inputLength. The two-array engineDoFinal compares the space left in the
    // output with the actual result length, not with this value.
    return blockLength;
  }

  // NOT USED
  @Override
  protected byte[] engineGetIV() {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[174]);
      debug.exit(16384L, debugSource, MESSAGES[174], null);
    }
    return null;
  }

  // NOT USED
  @Override
  protected AlgorithmParameters engineGetParameters() {
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[194]);
      debug.exit(16384L, debugSource, MESSAGES[194], null);
    }
    return null;
  }

  /**
   * A public RSA key can only be used for encryption, a private RSA key
   * only for decryption or unwrapping.
   * <p>If an invalid key is passed in, an InvalidKeyException is thrown.
   * @param opmode Encryption or decryption
   * @param key valid RSA key
   * @param random Secure random object - it's ignored.
   */
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // Every init first clears buffered data, tokens and hardware flags so that nothing carries
    // over from an earlier key or spec. The parameter-spec overload relies on this reset before it
    // sets its own flags.
    buffered = null;
    buffer = new ByteArrayOutputStream();
    helperCipher = null;

    externalToken = null;
    token = null;
    aesEnabled = desEnabled = specEnabled = labelled = false;
    label = null;
    if (debug != null) {
      Object[] inputArgs = new Object[3];
      inputArgs[0] = new Integer(opmode);
      inputArgs[1] = key;
      inputArgs[2] = random;
      debug.entry(16384L, debugSource, MESSAGES[87], inputArgs);
    }

    // Encrypt and wrap modes both count as not decrypting, so both need a public key, and decrypt
    // and unwrap need a private key.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }

    // A null key is rejected before its algorithm is read.
    if (key == null) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[101]);
        debug.exit(16384L, debugSource, MESSAGES[87]);
      }
      throw new InvalidKeyException(MESSAGES[101]);
    }

    String algorithm = key.getAlgorithm();
    // The algorithm name must equal the table entry exactly, with case counting; the same entry is
    // passed to getMaxAllowedKeyLength in engineGetKeySize.
    if (!algorithm.equals(MESSAGES[97])) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[98] + algorithm + "");
        debug.exit(16384L, debugSource, MESSAGES[87]);
      }
      throw new InvalidKeyException(MESSAGES[98] + algorithm + "");
    }

    // Public keys are accepted only for encrypt and wrap, and a public key in decrypt or unwrap
    // mode throws here.
    if (key instanceof PublicKey) {
      if (decrypting) {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[92]);
          debug.exit(16384L, debugSource, MESSAGES[87]);
        }
        throw new InvalidKeyException(MESSAGES[92]);
      }

      // A CCA public key already carries its token, while a generic RSA public key is rebuilt from
      // its encoding into a CCA key to obtain one.
      if (key instanceof com.ibm.crypto.hdwrCCA.provider.RSAPublicKey) {
        // This is a CCA specific RSA Public key
        this.publicKey = (PublicKey) key;

        // extract the token for later use in encryption and the modulus
        try {
          this.modulus = ((com.ibm.crypto.hdwrCCA.provider.RSAPublicKey) key).getModulus();
          this.token = ((com.ibm.crypto.hdwrCCA.provider.RSAPublicKey) key).getToken();
        } catch (Exception ex) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[87], ex);
            debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[99]);
            debug.exit(16384L, debugSource, MESSAGES[87]);
          }
          // Any failure reading modulus or token becomes InvalidKeyException, and the original
          // exception appears only in the debug trace.
          throw new InvalidKeyException(MESSAGES[99]);
        }
      } else if (key instanceof java.security.interfaces.RSAPublicKey) {
        this.publicKey = (PublicKey) key;
        // No catch surrounds this conversion, so whatever the CCA key constructor throws for an
        // unusable encoding passes out of engineInit unchanged.
        com.ibm.crypto.hdwrCCA.provider.RSAPublicKey tempKey =
            new com.ibm.crypto.hdwrCCA.provider.RSAPublicKey(key.getEncoded());
        this.modulus = tempKey.getModulus();
        this.token = tempKey.getToken();
      } else {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[99]);
          debug.exit(16384L, debugSource, MESSAGES[87]);
        }
        // Public keys of any other class are rejected.
        throw new InvalidKeyException(MESSAGES[95]);
      }
    } else {
      if (key instanceof PrivateKey) {
        // Private keys are accepted only for decrypt and unwrap.
        if (!decrypting) {
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[93]);
            debug.exit(16384L, debugSource, MESSAGES[87]);
          }
          throw new InvalidKeyException(MESSAGES[93]);
        }

        // A hardware private key supplies both its token and its external token directly.
        if (key instanceof RSAPrivateHWKey) {
          this.privateKey = (PrivateKey) key;
          try {
            RSAPrivateHWKey hwKey = (RSAPrivateHWKey) key;
            this.token = hwKey.getToken();
            this.externalToken = hwKey.getExternalKeyToken();
          } catch (Exception ex) {
            if (debug != null) {
              debug.exception(16384L, debugSource, MESSAGES[87], ex);
              debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[99]);
              debug.exit(16384L, debugSource, MESSAGES[87]);
            }
            throw new InvalidKeyException(MESSAGES[99]);
          }
        } else if (key instanceof RSAPrivateKey) {
          this.privateKey = (PrivateKey) key;
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[100]);
          }
          try {
            // A generic RSAPrivateKey is converted through its encoding, and a failure is reported
            // with the underlying exception's message.
            RSAPrivateHWKey tempKey = new RSAPrivateHWKey(key.getEncoded());
            this.token = tempKey.getToken();
            this.externalToken = tempKey.getExternalKeyToken();
          } catch (Exception e) {
            if (debug != null) {
              debug.exception(16384L, debugSource, MESSAGES[87], e);
              debug.text(16384L, debugSource, MESSAGES[87], e.getMessage());
              debug.exit(16384L, debugSource, MESSAGES[87]);
            }
            throw new InvalidKeyException(e.getMessage());
          }
        } else {
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[96]);
            debug.exit(16384L, debugSource, MESSAGES[87]);
          }
          // Private keys that do not implement RSAPrivateKey are rejected.
          throw new InvalidKeyException(MESSAGES[96]);
        }
      } else {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[94]);
          debug.exit(16384L, debugSource, MESSAGES[87]);
        }
        // A key that is neither public nor private is rejected.
        throw new InvalidKeyException(MESSAGES[94]);
      }
    }

    // PKCS 1.5 padding requires a key with usage 3
    if (key instanceof RSAPrivateHWKey && ((RSAPrivateHWKey) key).getUsage() != 3 && paddingMode == 1) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[102]);
        debug.exit(16384L, debugSource, MESSAGES[87]);
      }
      throw new InvalidParameterException(MESSAGES[102]);
    }
    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[87]);
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // The base init runs first and clears the flags, so a spec that is not a
    // CCAAlgorithmParameterSpec, or a null spec, leaves hardware unwrapping off.
    this.engineInit(opmode, key, random);
    if (spec instanceof CCAAlgorithmParameterSpec) {
      byte hwType = ((CCAAlgorithmParameterSpec) spec).getHwType();
      // hwType 1 turns on hardware import without a label.
      if (hwType == 1) {
        aesEnabled = true;
        desEnabled = true;
        specEnabled = true;
        labelled = false;
        label = null;
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[90]);
        }
      } else if (hwType == 0) {
        aesEnabled = true;
        desEnabled = true;
        specEnabled = true;
        labelled = true;
        label = ((CCAAlgorithmParameterSpec) spec).getLabel();
        if (debug != null) {
          String labelText = MESSAGES[86];
          if (null != label && !"".equals(label)) {
            labelText = MESSAGES[91] + label;
          }
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[88] + labelText);
        }
      } else {
        aesEnabled = false;
        desEnabled = false;
        specEnabled = false;
        labelled = false;
        label = null;
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[87], MESSAGES[89]);
        }
      }
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // The AlgorithmParameters argument is ignored, so this overload behaves like the plain init.
    this.engineInit(opmode, key, random);
  }

  /**
   * Accumulates data in a buffer. No processing is done until doFinal is called.
   */
  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
    if (debug != null) {
      Object[] inputArgs = new Object[3];
      inputArgs[0] = input;
      inputArgs[1] = new Integer(inputOffset);
      inputArgs[2] = new Integer(inputLength);
      debug.entry(16384L, debugSource, MESSAGES[85], inputArgs);
    }

    // Null input adds nothing. ByteArrayOutputStream.write throws IndexOutOfBoundsException for an
    // offset and length outside the array. The result is empty because RSA output is produced only
    // at doFinal.
    if (input != null) {
      buffer.write(input, inputOffset, inputLength);
    }

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[85], new byte[0]);
    }

    return new byte[0];
  }

  /**
   * Accumulates data in a buffer. No processing is done until doFinal is called.
   */
  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
      throws ShortBufferException {
    if (debug != null) {
      Object[] inputArgs = new Object[5];
      inputArgs[0] = input;
      inputArgs[1] = new Integer(inputOffset);
      inputArgs[2] = new Integer(inputLength);
      inputArgs[3] = output;
      inputArgs[4] = new Integer(outputOffset);
      debug.entry(16384L, debugSource, MESSAGES[85], inputArgs);
    }

    // Same buffering as the other update; nothing is written to output.
    if (input != null) {
      buffer.write(input, inputOffset, inputLength);
    }

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[85], 0);
    }

    // Reports zero bytes written to output.
    return 0;
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
      throws IllegalBlockSizeException, BadPaddingException {
    if (debug != null) {
      Object[] inputArgs = new Object[3];
      inputArgs[0] = input;
      inputArgs[1] = new Integer(inputOffset);
      inputArgs[2] = new Integer(inputLength);
      debug.entry(16384L, debugSource, MESSAGES[81], inputArgs);
    }

    if (input != null) {
      // Final input is appended to earlier update data, and the whole is processed as a single RSA
      // block.
      buffer.write(input, inputOffset, inputLength);
    }

    buffered = buffer.toByteArray();

    // Exceptions from processBlock pass out as RuntimeException and leave buffer as it is. A later
    // doFinal without a new init would therefore include the old input again.
    byte[] doFinalBuffer = processBlock(this.buffered, this.buffered.length);

    if (doFinalBuffer == null) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[81], MESSAGES[83]);
        debug.exit(16384L, debugSource, MESSAGES[81]);
      }
      throw new BadPaddingException(MESSAGES[83]);
    }
    // The buffered state is reset only after a successful operation.
    this.buffered = null;
    this.buffer = new ByteArrayOutputStream();

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[81], doFinalBuffer);
    }
    return doFinalBuffer;
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
      throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    if (debug != null) {
      Object[] inputArgs = new Object[5];
      inputArgs[0] = input;
      inputArgs[1] = new Integer(inputOffset);
      inputArgs[2] = new Integer(inputLength);
      inputArgs[3] = output;
      inputArgs[4] = new Integer(outputOffset);
      debug.entry(16384L, debugSource, MESSAGES[81], inputArgs);
    }

    if (input != null) {
      // Buffering and processing match the single-array doFinal; only the copy into the caller's
      // array differs.
      buffer.write(input, inputOffset, inputLength);
    }

    buffered = buffer.toByteArray();

    byte[] doFinalBuffer = processBlock(buffered, buffered.length);

    if (doFinalBuffer == null) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[81], MESSAGES[83]);
        debug.exit(16384L, debugSource, MESSAGES[81]);
      }
      throw new BadPaddingException(MESSAGES[83]);
    }

    // The space check comes after the hardware call, so a small output array still costs the RSA
    // operation and leaves the input buffered. Example: an output of length 300 with offset 100
    // leaves 200 bytes, so a 256-byte result throws ShortBufferException.
    if (doFinalBuffer.length > output.length - outputOffset) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[81],
            MESSAGES[80] + (output.length - outputOffset) + MESSAGES[82] + doFinalBuffer.length + MESSAGES[84]);
        debug.exit(16384L, debugSource, MESSAGES[81]);
      }
      throw new ShortBufferException(
          MESSAGES[80] + (output.length - outputOffset) + MESSAGES[82] + doFinalBuffer.length + MESSAGES[84]);
    }

    // The result is copied at outputOffset, and the count of bytes written is returned.
    System.arraycopy(doFinalBuffer, 0, output, outputOffset, doFinalBuffer.length);
    this.buffered = null;
    this.buffer = new ByteArrayOutputStream();

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[81], doFinalBuffer.length);
    }

    return doFinalBuffer.length;
  }

  // Performs the RSA operation on the hardware for the current padding mode and direction.
  private byte[] processBlock(byte[] data, int dataLength) throws RuntimeException {
    // processBlock always passes a rule count of one; the single rule comes from the padding mode.
    hikmNativeInteger ruleCount = new hikmNativeInteger(1);
    hikmNativeInteger dataLen = new hikmNativeInteger(dataLength);
    // Padding length zero and an empty pad array are passed to both CSNDPKEJ and CSNDPKDJ.
    hikmNativeInteger padLength = new hikmNativeInteger(0);
    // Position of the first non-zero output byte, used only on the mode 1 decrypt path to drop
    // leading zeros.
    int firstNonZero = -1;
    byte[] padCharacter = new byte[0];
    HexDumpEncoder encoder = null;
    hikmNativeInteger keyTokenLength;
    byte[] keyToken;

    // the external key token is used when one is present
    if (externalToken != null && externalToken.length > 0) {
      keyTokenLength = new hikmNativeInteger(externalToken.length);
      keyToken = (byte[]) externalToken.clone();
    } else {
      keyTokenLength = new hikmNativeInteger(token.length);
      keyToken = (byte[]) token.clone();
    }

    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[166], data, new Integer(dataLength));
      encoder = new HexDumpEncoder();
    }

    bitLength.setValue(0);

    String modeString;
    // Mode 0 uses the rule string at table index 6 and mode 1 the one at index 146.
    // engineSetPadding only ever stores 0 or 1, but any other value is rejected here anyway.
    if (paddingMode == 0) {
      modeString = new String(MESSAGES[6]);
    } else {
      if (paddingMode != 1) {
        if (debug != null) {
          debug.text(8192L, debugSource, MESSAGES[166], MESSAGES[151] + paddingMode + "");
          debug.exit(16384L, debugSource, MESSAGES[156]);
        }
        throw new RuntimeException(MESSAGES[151] + paddingMode + "");
      }
      modeString = new String(MESSAGES[146]);
    }

    byte[] ruleArray;
    try {
      // The rule string is encoded with the charset named in the table. If that charset is
      // unsupported, the failure becomes a RuntimeException.
      ruleArray = modeString.getBytes(MESSAGES[34]);
    } catch (UnsupportedEncodingException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[166], e);
        debug.text(16384L, debugSource, MESSAGES[166], MESSAGES[25]);
        debug.exit(16384L, debugSource, MESSAGES[167]);
      }
      throw new RuntimeException(MESSAGES[25]);
    }

    // The capacity is reset on every call because the code later reads outputLength back as the
    // length of the previous result.
    outputLength.setValue(outputBuffer.length);
    bitLength.setValue(outputBuffer.length * 8);

    // In mode 0, encryption uses CSNDPKEJ and decryption uses CSNDPKDJ, with the same argument
    // list in the same order.
    if (paddingMode == 0) {
      if (!decrypting) {
        if (debug != null) {
          // The trace before the call records status codes, iv, rules, lengths, padding and key
          // token as text.
          String ivText = encoder.encodeBuffer(iv);
          String ruleText = encoder.encodeBuffer(ruleArray);
          encoder.encodeBuffer(data);
          String padText = encoder.encodeBuffer(padCharacter);
          String keyText = encoder.encodeBuffer(keyToken);
          encoder.encodeBuffer(outputBuffer);
          String debugStr = MESSAGES[105] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
              + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
              + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
              + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
              + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
          debug.text(16384L, debugSource, MESSAGES[166], debugStr);
        }
        try {
          // An IllegalArgumentException from the hardware manager is wrapped in a RuntimeException
          // that keeps its text.
          hardwareManager.CSNDPKEJ(status, reason, extraStatus, iv, ruleCount, ruleArray, dataLen, data,
              padLength, padCharacter, keyTokenLength, keyToken, outputLength, outputBuffer);
        } catch (IllegalArgumentException e) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[166], e);
            debug.text(16384L, debugSource, MESSAGES[166], MESSAGES[123] + e);
            debug.exit(16384L, debugSource, MESSAGES[152]);
          }
          throw new RuntimeException(MESSAGES[123] + e);
        }
        if (debug != null) {
          debug.text(8192L, debugSource, MESSAGES[166],
              MESSAGES[107] + status.getValue() + MESSAGES[127] + reason.getValue());
          String ivText = encoder.encodeBuffer(iv);
          String ruleText = encoder.encodeBuffer(ruleArray);
          encoder.encodeBuffer(data);
          String padText = encoder.encodeBuffer(padCharacter);
          String keyText = encoder.encodeBuffer(keyToken);
          encoder.encodeBuffer(outputBuffer);
          String debugStr = MESSAGES[118] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
              + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
              + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
              + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
              + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
          debug.text(16384L, debugSource, MESSAGES[166], debugStr);
        }
        // Any non-zero status ends the operation with both codes in the message.
        if (status.getValue() != 0) {
          if (debug != null) {
            debug.text(8192L, debugSource, MESSAGES[166],
                MESSAGES[111] + status.getValue() + MESSAGES[0] + reason.getValue());
            debug.exit(16384L, debugSource, MESSAGES[147]);
          }
          throw new RuntimeException(MESSAGES[111] + status.getValue() + MESSAGES[0] + reason.getValue());
        }
        // Only the reported bytes are returned. Example: outputLength 256 from a 512-byte buffer
        // gives a 256-byte array.
        byte[] outToReturn = new byte[outputLength.getValue()];
        System.arraycopy(outputBuffer, 0, outToReturn, 0, outputLength.getValue());
        if (debug != null) {
          debug.exit(8192L, debugSource, MESSAGES[153], outToReturn);
        }
        return outToReturn;
      }

      if (debug != null) {
        String ivText = encoder.encodeBuffer(iv);
        String ruleText = encoder.encodeBuffer(ruleArray);
        encoder.encodeBuffer(data);
        String padText = encoder.encodeBuffer(padCharacter);
        String keyText = encoder.encodeBuffer(keyToken);
        encoder.encodeBuffer(outputBuffer);
        String debugStr = MESSAGES[157] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
            + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
            + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
            + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
            + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
        debug.text(16384L, debugSource, MESSAGES[166], debugStr);
      }
      // Mode 0 decryption follows the same pattern as encryption but calls CSNDPKDJ and uses its
      // own message entries.
      try {
        hardwareManager.CSNDPKDJ(status, reason, extraStatus, iv, ruleCount, ruleArray, dataLen, data,
            padLength, padCharacter, keyTokenLength, keyToken, outputLength, outputBuffer);
      } catch (IllegalArgumentException e) {
        if (debug != null) {
          debug.exception(16384L, debugSource, MESSAGES[166], e);
          debug.text(16384L, debugSource, MESSAGES[166], MESSAGES[160] + e);
          debug.exit(16384L, debugSource, MESSAGES[163]);
        }
        throw new RuntimeException(MESSAGES[160] + e);
      }
      if (debug != null) {
        debug.text(8192L, debugSource, MESSAGES[166],
            MESSAGES[169] + status.getValue() + MESSAGES[127] + reason.getValue());
        String ivText = encoder.encodeBuffer(iv);
        String ruleText = encoder.encodeBuffer(ruleArray);
        encoder.encodeBuffer(data);
        String padText = encoder.encodeBuffer(padCharacter);
        String keyText = encoder.encodeBuffer(keyToken);
        encoder.encodeBuffer(outputBuffer);
        String debugStr = MESSAGES[143] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
            + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
            + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
            + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
            + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
        debug.text(16384L, debugSource, MESSAGES[166], debugStr);
      }
      // Any non-zero status after decryption throws, carrying both codes.
      if (status.getValue() != 0) {
        if (debug != null) {
          debug.text(8192L, debugSource, MESSAGES[166],
              MESSAGES[148] + status.getValue() + MESSAGES[0] + reason.getValue());
          debug.exit(16384L, debugSource, MESSAGES[154]);
        }
        throw new RuntimeException(MESSAGES[148] + status.getValue() + MESSAGES[0] + reason.getValue());
      }
      byte[] outToReturn = new byte[outputLength.getValue()];
      System.arraycopy(outputBuffer, 0, outToReturn, 0, outputLength.getValue());
      if (debug != null) {
        debug.exit(8192L, debugSource, MESSAGES[158], outToReturn);
      }
      return outToReturn;
    }

    if (paddingMode == 1) {
      // Mode 1 encryption also uses CSNDPKEJ, here with the mode 1 rule string.
      if (!decrypting) {
        if (debug != null) {
          String ivText = encoder.encodeBuffer(iv);
          String ruleText = encoder.encodeBuffer(ruleArray);
          encoder.encodeBuffer(data);
          String padText = encoder.encodeBuffer(padCharacter);
          String keyText = encoder.encodeBuffer(keyToken);
          encoder.encodeBuffer(outputBuffer);
          String debugStr = MESSAGES[105] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
              + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
              + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
              + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
              + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
          debug.text(16384L, debugSource, MESSAGES[166], debugStr);
        }
        try {
          hardwareManager.CSNDPKEJ(status, reason, extraStatus, iv, ruleCount, ruleArray, dataLen, data,
              padLength, padCharacter, keyTokenLength, keyToken, outputLength, outputBuffer);
        } catch (IllegalArgumentException e) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[166], e);
            debug.text(16384L, debugSource, MESSAGES[166], MESSAGES[123] + e);
            debug.exit(16384L, debugSource, MESSAGES[161]);
          }
          throw new RuntimeException(MESSAGES[123] + e);
        }
        if (debug != null) {
          debug.text(8192L, debugSource, MESSAGES[166],
              MESSAGES[107] + status.getValue() + MESSAGES[127] + reason.getValue());
          String ivText = encoder.encodeBuffer(iv);
          String ruleText = encoder.encodeBuffer(ruleArray);
          encoder.encodeBuffer(data);
          String padText = encoder.encodeBuffer(padCharacter);
          String keyText = encoder.encodeBuffer(keyToken);
          encoder.encodeBuffer(outputBuffer);
          String debugStr = MESSAGES[118] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
              + extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
              + MESSAGES[121] + ruleText + MESSAGES[168] + dataLen.getValue() + MESSAGES[142] + MESSAGES[124]
              + padLength.getValue() + MESSAGES[115] + padText + MESSAGES[108] + keyTokenLength.getValue()
              + MESSAGES[128] + keyText + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
          debug.text(16384L, debugSource, MESSAGES[166], debugStr);
        }
        // Status 8 together with reason 11008 gets its own message, separate from the general
        // failure below.
        if (status.getValue() == 8 && reason.getValue() == 11008) {
          if (debug != null) {
            debug.exit(16384L, debugSource, MESSAGES[164]);
          }
          throw new RuntimeException(MESSAGES[170]);
        }
        if (status.getValue() != 0) {
          if (debug != null) {
            debug.exit(16384L, debugSource, MESSAGES[144]);
          }
          throw new RuntimeException(MESSAGES[111] + status.getValue() + MESSAGES[0] + reason.getValue());
        }
        byte[] outToReturn = new byte[outputLength.getValue()];
        System.arraycopy(outputBuffer, 0, outToReturn, 0, outputLength.getValue());
        if (debug != null) {
          debug.exit(8192L, debugSource, MESSAGES[149], outToReturn);
        }
        return outToReturn;
      }

      // Mode 1 decryption calls CSNDDSGJ, which takes the key token before the data and also takes
      // bitLength, in a different order from the other calls. No argument trace is written for it.
      try {
        hardwareManager.CSNDDSGJ(status, reason, extraStatus, iv, ruleCount, ruleArray, keyTokenLength, keyToken,
            dataLen, data, outputLength, bitLength, outputBuffer);
      } catch (IllegalArgumentException e) {
        if (debug != null) {
          debug.exception(16384L, debugSource, MESSAGES[166], e);
          debug.text(16384L, debugSource, MESSAGES[166], MESSAGES[155] + e);
          debug.exit(16384L, debugSource, MESSAGES[159]);
        }
        throw new RuntimeException(MESSAGES[155] + e);
      }
      if (debug != null) {
        debug.text(8192L, debugSource, MESSAGES[166],
            MESSAGES[162] + status.getValue() + MESSAGES[127] + reason.getValue());
      }
      // A failing status produces a message from a separate table entry, with status and reason
      // appended.
      if (status.getValue() != 0) {
        if (debug != null) {
          debug.exit(16384L, debugSource, MESSAGES[165]);
        }
        throw new RuntimeException(MESSAGES[171] + status.getValue() + MESSAGES[0] + reason.getValue());
      }
      // skip the leading zero bytes of the signature
      for (int index = 0; index < outputLength.getValue() && firstNonZero == -1; index++) {
        if (outputBuffer[index] != 0) {
          firstNonZero = index;
        }
      }
      byte[] outToReturn = new byte[outputLength.getValue() - firstNonZero];
      System.arraycopy(outputBuffer, firstNonZero, outToReturn, 0, outputLength.getValue() - firstNonZero);
      if (debug != null) {
        debug.exit(8192L, debugSource, MESSAGES[145], outToReturn);
      }
      return outToReturn;
    }

    if (debug != null) {
      debug.text(8192L, debugSource, MESSAGES[166], MESSAGES[151] + paddingMode + "");
      debug.exit(16384L, debugSource, MESSAGES[150]);
    }
    throw new RuntimeException(MESSAGES[151] + paddingMode + "");
  }

  @Override
  protected int engineGetKeySize(Key key) {
    // 1024 is returned when the lookup fails. The key argument is never read, so the result is a
    // policy limit for the algorithm and not the size of this key.
    int storageSize = 1024;

    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[141], key);
    }

    try {
      // Cipher.getMaxAllowedKeyLength gives the JCE policy maximum for the algorithm name, which
      // is Integer.MAX_VALUE under an unlimited policy.
      storageSize = Cipher.getMaxAllowedKeyLength(MESSAGES[97]);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[141], e);
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[141], storageSize);
    }
    return storageSize;
  }

  /**
   * This method wraps a key in peer to peer mode. CCA tokens and labels of
   * DES/TripleDES/AES keys are wrapped on the hardware, raw keys and other
   * keys are encrypted with an RSA cipher under the public key.
   * @param  key key to wrap
   * @return wrapped key
   */
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] keyToBeWrapped = null;
    // keyType stays empty on the generic path, which returns before buildKeyToken is reached.
    String keyType = "";

    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[35], key);
    }

    // For the three CCA symmetric key classes, the format decides the path: token format exports
    // the token on the hardware, label format exports the label bytes, and raw format encrypts in
    // software under publicKey. Any other format leaves keyToBeWrapped null and fails below.
    if (key instanceof DESKey) {
      String keyFormat = ((DESKey) key).getFormat();
      keyType = new String(MESSAGES[28]);

      if (MESSAGES[46].equals(keyFormat)) {
        keyToBeWrapped = ((DESKey) key).getToken();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[39]);
        }
      } else if (MESSAGES[56].equals(keyFormat)) {
        keyToBeWrapped = ((DESKey) key).getLabel();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[49]);
        }
      } else if (MESSAGES[42].equals(keyFormat)) {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[60]);
        }
        try {
          String providerName;
          // The software cipher comes from the provider at table index 52 if it is installed, and
          // otherwise from the one at index 45. Every software path in wrap and unwrap repeats
          // this choice.
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher helper = Cipher.getInstance(MESSAGES[38], providerName);
          helper.init(Cipher.ENCRYPT_MODE, this.publicKey);
          byte[] rawKeyBytes = key.getEncoded();
          // A null or empty encoding is rejected, but the exception thrown here is caught below
          // and wrapped with its cause.
          if (rawKeyBytes == null || rawKeyBytes.length == 0) {
            throw new InvalidKeyException(MESSAGES[55]);
          }
          helper.update(rawKeyBytes);
          // The software cipher's output is returned directly and does not pass through
          // buildKeyToken.
          return helper.doFinal();
        } catch (Exception e) {
          // Any failure, from a missing provider to a bad encoding, becomes InvalidKeyException
          // with the original exception as its cause.
          throw new InvalidKeyException(MESSAGES[48], e);
        }
      }
    } else if (key instanceof DESedeKey) {
      String keyFormat = ((DESedeKey) key).getFormat();
      // The DESede name is passed on so that buildKeyToken chooses the single-rule form for it.
      keyType = new String(MESSAGES[10]);

      if (MESSAGES[46].equals(keyFormat)) {
        keyToBeWrapped = ((DESedeKey) key).getToken();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[59]);
        }
      } else if (MESSAGES[56].equals(keyFormat)) {
        keyToBeWrapped = ((DESedeKey) key).getLabel();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[51]);
        }
      } else if (MESSAGES[42].equals(keyFormat)) {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[44]);
        }
        try {
          String providerName;
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher helper = Cipher.getInstance(MESSAGES[38], providerName);
          helper.init(Cipher.ENCRYPT_MODE, this.publicKey);
          byte[] rawKeyBytes = key.getEncoded();
          if (rawKeyBytes == null || rawKeyBytes.length == 0) {
            throw new InvalidKeyException(MESSAGES[37]);
          }
          helper.update(rawKeyBytes);
          return helper.doFinal();
        } catch (Exception e) {
          throw new InvalidKeyException(MESSAGES[54], e);
        }
      }
    } else if (key instanceof AESKey) {
      String keyFormat = ((AESKey) key).getFormat();
      // The AES name makes buildKeyToken choose the two-rule form and check the AES assist
      // capabilities.
      keyType = new String(MESSAGES[18]);

      if (MESSAGES[46].equals(keyFormat)) {
        keyToBeWrapped = ((AESKey) key).getToken();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[41]);
        }
      } else if (MESSAGES[56].equals(keyFormat)) {
        keyToBeWrapped = ((AESKey) key).getLabel();
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[58]);
        }
      } else if (MESSAGES[42].equals(keyFormat)) {
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[50]);
        }
        try {
          String providerName;
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher helper = Cipher.getInstance(MESSAGES[38], providerName);
          helper.init(Cipher.ENCRYPT_MODE, this.publicKey);
          byte[] rawKeyBytes = key.getEncoded();
          if (rawKeyBytes == null || rawKeyBytes.length == 0) {
            throw new InvalidKeyException(MESSAGES[43]);
          }
          helper.update(rawKeyBytes);
          return helper.doFinal();
        } catch (Exception e) {
          throw new InvalidKeyException(MESSAGES[36], e);
        }
      }
    } else if (key instanceof Key) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[53]);
      }
      try {
        String providerName;
        if (null == Security.getProvider(MESSAGES[52])) {
          providerName = MESSAGES[45];
        } else {
          providerName = MESSAGES[52];
        }
        Cipher helper = Cipher.getInstance(MESSAGES[38], providerName);
        helper.init(Cipher.ENCRYPT_MODE, this.publicKey);
        byte[] encodedKey = key.getEncoded();
        if (encodedKey == null || encodedKey.length == 0) {
          throw new InvalidKeyException(MESSAGES[47]);
        }
        helper.update(encodedKey);
        return helper.doFinal();
      } catch (Exception e) {
        throw new InvalidKeyException(MESSAGES[40], e);
      }
    }

    // This point is reached with nothing to wrap only for a null key or for a CCA key whose format
    // matched none of the three checks.
    if (null == keyToBeWrapped) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[35], MESSAGES[57]);
        debug.exit(16384L, debugSource, MESSAGES[35]);
      }
      throw new InvalidKeyException(MESSAGES[57]);
    }

    // The token or label is exported on the hardware, with the algorithm name steering the choice
    // of rules and error messages.
    byte[] returnToken = this.buildKeyToken(keyToBeWrapped, keyType);

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[35], returnToken);
    }

    return returnToken;
  }

  /**
   * Exports a symmetric key token under the RSA key on the hardware.
   * @param keyBits token or label of the key to export
   * @param type key algorithm
   * @return exported key token
   */
  private byte[] buildKeyToken(byte[] keyBits, String type) {
    HexDumpEncoder encoder = null;
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[21]);
      encoder = new HexDumpEncoder();
    }

    // aesAssist is 1 only for the AES type with all three AES assist capabilities present. It only
    // decides which message a status 12, reason 0 failure carries.
    int aesAssist = 0;
    if (MESSAGES[18].equalsIgnoreCase(type) && true == CryptoCapabilities.getIsAES128CryptoAssistPresent()
        && true == CryptoCapabilities.getIsAES192CryptoAssistPresent()
        && true == CryptoCapabilities.getIsAES256CryptoAssistPresent()) {
      aesAssist = 1;
    }

    // Fresh status holders keep codes from earlier calls out of the switch below.
    status = new hikmNativeInteger(0);
    reason = new hikmNativeInteger(0);
    extraStatus = new hikmNativeInteger(0);
    iv = new byte[0];

    hikmNativeInteger ruleCount;
    byte[] header;
    try {
      String headerStr;
      // DES and DESede use the single rule at table index 6. Every other type, AES included, uses
      // the rules at index 12 with a rule count of 2.
      if (!MESSAGES[28].equals(type) && !MESSAGES[10].equals(type)) {
        headerStr = new String(MESSAGES[12]);
        ruleCount = new hikmNativeInteger(2);
      } else {
        headerStr = new String(MESSAGES[6]);
        ruleCount = new hikmNativeInteger(1);
      }
      header = headerStr.getBytes(MESSAGES[34]);
    } catch (UnsupportedEncodingException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[21], e);
        debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[25]);
        debug.exit(16384L, debugSource, MESSAGES[21]);
      }
      throw new RuntimeException(MESSAGES[25]);
    }

    // The key length passed is fixed at 64 whatever the actual length of keyBits.
    hikmNativeInteger keyLength = new hikmNativeInteger(64);
    byte[] keyInterestedIn = (byte[]) keyBits.clone();
    // The export runs under the RSA key's token; the external token plays no part here.
    byte[] masterKey = (byte[]) token.clone();
    hikmNativeInteger masterKeyLength = new hikmNativeInteger(masterKey.length);
    // Output capacity is blockLength, so the hardware may return up to 256 or 512 bytes.
    hikmNativeInteger tokenToReturnLength = new hikmNativeInteger(blockLength);
    byte[] keyToken = new byte[blockLength];
    for (int index = 0; index < keyToken.length; index++) {
      keyToken[index] = 0;
    }

    // Exactly one flag ends up as 1, so the test below reduces to a 64-bit system lacking the
    // HCR7770 capability.
    int flag1 = 0;
    int flag2 = 0;
    if (CryptoCapabilities.getIs64Bit()) {
      flag2 = 1;
    } else {
      flag1 = 1;
    }

    if (debug != null) {
      String debugStr = MESSAGES[2] + CryptoCapabilities.getIs64Bit() + MESSAGES[26]
          + CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";
      debug.text(16384L, debugSource, MESSAGES[21], debugStr);
    }

    // a 64 bit system requires HCR7770 or later
    if (flag1 == 0 && (flag2 == 0 || !CryptoCapabilities.getIsHCR7770OrLaterPresent())) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[178]);
      }
      // This is an unchecked exception, so it passes out of engineWrap instead of becoming an
      // InvalidKeyException.
      throw new IllegalArgumentException(MESSAGES[192]);
    }

    if (debug != null) {
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(header);
      encoder.encodeBuffer(keyInterestedIn);
      encoder.encodeBuffer(masterKey);
      String returnKey = encoder.encodeBuffer(keyToken);
      if (returnKey == null) {
        returnKey = "";
      }
      String debugStr = MESSAGES[182] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
          + extraStatus.getValue() + MESSAGES[177] + ivText + MESSAGES[129] + ruleCount.getValue() + MESSAGES[190]
          + ruleText + MESSAGES[185] + keyLength.getValue() + MESSAGES[179] + MESSAGES[193]
          + masterKeyLength.getValue() + MESSAGES[187] + MESSAGES[181] + tokenToReturnLength.getValue()
          + MESSAGES[176] + returnKey + "\n";
      debug.text(16384L, debugSource, MESSAGES[21], debugStr);
    }

    try {
      // CSNDSYXJ writes the exported token into keyToken and its length into tokenToReturnLength,
      // which the switch and the copy below rely on.
      hardwareManager.CSNDSYXJ(status, reason, extraStatus, iv, ruleCount, header, keyLength, keyInterestedIn,
          masterKeyLength, masterKey, tokenToReturnLength, keyToken);
    } catch (IllegalArgumentException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[21], e);
        debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[189] + e);
        debug.exit(16384L, debugSource, MESSAGES[21]);
      }
      throw new RuntimeException(MESSAGES[189] + e);
    }

    if (debug != null) {
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(header);
      encoder.encodeBuffer(keyInterestedIn);
      encoder.encodeBuffer(masterKey);
      String returnKey = encoder.encodeBuffer(keyToken);
      if (returnKey == null) {
        returnKey = "";
      }
      String debugStr = MESSAGES[184] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
          + extraStatus.getValue() + MESSAGES[177] + ivText + MESSAGES[129] + ruleCount.getValue() + MESSAGES[190]
          + ruleText + MESSAGES[185] + keyLength.getValue() + MESSAGES[179] + MESSAGES[193]
          + masterKeyLength.getValue() + MESSAGES[187] + MESSAGES[181] + tokenToReturnLength.getValue()
          + MESSAGES[176] + returnKey + "\n";
      debug.text(16384L, debugSource, MESSAGES[21], debugStr);
    }

    switch (status.getValue()) {
      case 0:
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[186]);
        }
        break;
      case 8:
        // Status 8 with reason 2093 is accepted when HCR7770 is absent, and the hardware output is
        // used as returned.
        if (reason.getValue() == 2093 && !CryptoCapabilities.getIsHCR7770OrLaterPresent()) {
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[180]);
          }
          break;
        }
        // When HCR7770 is present, reasons 3052 and 10068 switch to encrypting the key bits. Any
        // other reason, or either of those reasons without HCR7770, throws.
        if (reason.getValue() != 3052 && reason.getValue() != 10068
            || !CryptoCapabilities.getIsHCR7770OrLaterPresent()) {
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[178]);
          }
          throw new RuntimeException(MESSAGES[188] + status.getValue() + MESSAGES[0] + reason.getValue());
        }
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[175]);
        }
        // fall back to encrypting the key bits with the RSA key
        keyToken = encryptKeyBits(keyBits);
        tokenToReturnLength.setValue(keyToken.length);
        break;
      case 12: {
        // For AES without full assist support, status 12 with reason 0 gets an extended message;
        // any other status 12 case gets the general one.
        if (reason.getValue() == 0 && MESSAGES[18].equalsIgnoreCase(type) && 0 == aesAssist) {
          String message = MESSAGES[183] + status.getValue() + MESSAGES[8] + reason.getValue() + "" + MESSAGES[191];
          RuntimeException e = new RuntimeException(message);
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[21], e);
            debug.exit(16384L, debugSource, MESSAGES[21]);
          }
          throw e;
        }
        RuntimeException e = new RuntimeException(MESSAGES[188] + status.getValue() + MESSAGES[0] + reason.getValue());
        if (debug != null) {
          debug.exception(16384L, debugSource, MESSAGES[21], e);
          debug.exit(16384L, debugSource, MESSAGES[21]);
        }
        throw e;
      }
      default: {
        // Any unlisted status throws. The detailed message is only traced, and a shorter form is
        // thrown.
        String message = MESSAGES[183] + status.getValue() + MESSAGES[8] + reason.getValue() + "";
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[21], message);
        }
        throw new RuntimeException(MESSAGES[183] + status.getValue() + MESSAGES[0] + reason.getValue());
      }
    }

    // Only the reported length is returned. Example: a 300-byte result in the 512-byte buffer
    // gives a 300-byte array.
    byte[] keyTokenToReturn = new byte[tokenToReturnLength.getValue()];
    System.arraycopy(keyToken, 0, keyTokenToReturn, 0, tokenToReturnLength.getValue());

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[21], keyTokenToReturn);
    }
    return keyTokenToReturn;
  }

  // Encrypts the key bits with the RSA key on the hardware.
  private byte[] encryptKeyBits(byte[] keyBits) {
    // Two rules from the table entry at index 119, unlike the single rule that processBlock uses.
    hikmNativeInteger ruleCount = new hikmNativeInteger(2);
    HexDumpEncoder encoder = null;
    // Fresh holders make sure the status test below reflects only this call.
    status = new hikmNativeInteger(0);
    reason = new hikmNativeInteger(0);
    this.extraStatus = new hikmNativeInteger(0);
    iv = new byte[0];
    byte[] ruleArray;
    try {
      ruleArray = new String(MESSAGES[119]).getBytes(MESSAGES[34]);
    } catch (UnsupportedEncodingException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[112], e);
        debug.text(16384L, debugSource, MESSAGES[112], MESSAGES[25]);
        debug.exit(16384L, debugSource, MESSAGES[104]);
      }
      throw new RuntimeException(MESSAGES[25]);
    }
    hikmNativeInteger dataLen = new hikmNativeInteger(keyBits.length);
    byte[] data = (byte[]) keyBits.clone();
    // The key token is the RSA key's token; the external token is not used here.
    byte[] keyToken = (byte[]) token.clone();
    hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);
    hikmNativeInteger padLength = new hikmNativeInteger(0);
    byte[] padCharacter = new byte[0];
    // Output capacity comes from the shared outputBuffer, as in processBlock.
    outputLength.setValue(outputBuffer.length);
    bitLength.setValue(0);
    bitLength.setValue(outputBuffer.length * 8);
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[112]);
      encoder = new HexDumpEncoder();
    }
    if (debug != null) {
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(ruleArray);
      encoder.encodeBuffer(data);
      encoder.encodeBuffer(padCharacter);
      encoder.encodeBuffer(keyToken);
      encoder.encodeBuffer(outputBuffer);
      String debugStr = MESSAGES[105] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
          + this.extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
          + MESSAGES[121] + ruleText + MESSAGES[122] + dataLen.getValue() + MESSAGES[114] + MESSAGES[124]
          + padLength.getValue() + MESSAGES[115] + MESSAGES[108] + keyTokenLength.getValue() + MESSAGES[128]
          + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + "\n";
      debug.text(16384L, debugSource, MESSAGES[112], debugStr);
    }
    try {
      hardwareManager.CSNDPKEJ(status, reason, this.extraStatus, iv, ruleCount, ruleArray, dataLen, data,
          padLength, padCharacter, keyTokenLength, keyToken, outputLength, outputBuffer);
    } catch (IllegalArgumentException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[112], e);
        debug.text(16384L, debugSource, MESSAGES[112], MESSAGES[123] + e);
        debug.exit(16384L, debugSource, MESSAGES[106]);
      }
      throw new RuntimeException(MESSAGES[123] + e);
    }
    if (debug != null) {
      debug.text(8192L, debugSource, MESSAGES[112],
          MESSAGES[107] + status.getValue() + MESSAGES[127] + reason.getValue());
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(ruleArray);
      encoder.encodeBuffer(data);
      encoder.encodeBuffer(padCharacter);
      encoder.encodeBuffer(keyToken);
      String outbufStr = encoder.encodeBuffer(outputBuffer);
      if (outbufStr == null) {
        outbufStr = "";
      }
      String debugStr = MESSAGES[118] + status.getValue() + MESSAGES[125] + reason.getValue() + MESSAGES[116]
          + this.extraStatus.getValue() + MESSAGES[109] + ivText + MESSAGES[129] + ruleCount.getValue()
          + MESSAGES[121] + ruleText + MESSAGES[122] + dataLen.getValue() + MESSAGES[114] + MESSAGES[124]
          + padLength.getValue() + MESSAGES[115] + MESSAGES[108] + keyTokenLength.getValue() + MESSAGES[128]
          + MESSAGES[120] + outputLength.getValue() + MESSAGES[113] + outbufStr + "\n";
      debug.text(16384L, debugSource, MESSAGES[112], debugStr);
    }
    // A failure here has no further fallback and ends the wrap with a RuntimeException.
    if (status.getValue() != 0) {
      if (debug != null) {
        debug.text(8192L, debugSource, MESSAGES[112],
            MESSAGES[111] + status.getValue() + MESSAGES[126] + reason.getValue());
        debug.exit(16384L, debugSource, MESSAGES[117]);
      }
      throw new RuntimeException(MESSAGES[111] + status.getValue() + MESSAGES[0] + reason.getValue());
    }
    // Copies only the bytes that outputLength reports as the result out of the shared buffer.
    byte[] outToReturn = new byte[outputLength.getValue()];
    System.arraycopy(outputBuffer, 0, outToReturn, 0, outputLength.getValue());
    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[110], outToReturn);
    }
    return outToReturn;
  }

  /**
   * This method unwraps a key in peer to peer mode
   * @param wrappedKey wrapped key
   * @param wrappedKeyAlgorithm algorithm of wrapped key
   * @param wrappedKeyType must be a secret key type
   * @return unwrapped key
   */
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    String jceNameSpecifiedKeyType;
    byte[] rawKeyReturned;

    if (debug != null) {
      Object[] inputArgs = new Object[3];
      inputArgs[0] = wrappedKey;
      inputArgs[1] = wrappedKeyAlgorithm;
      inputArgs[2] = new Integer(wrappedKeyType);
      debug.entry(16384L, debugSource, MESSAGES[79], inputArgs);
    }

    // Only Cipher.SECRET_KEY is accepted; public and private key types are rejected at once.
    if (Cipher.SECRET_KEY != wrappedKeyType) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[73]);
        debug.exit(16384L, debugSource, MESSAGES[79]);
      }
      throw new InvalidKeyException(MESSAGES[73]);
    }

    // Two names lead to DESede, and both become the same type for hardware import. DES and DESede
    // both depend on desEnabled, and AES depends on aesEnabled.
    if (MESSAGES[10].equalsIgnoreCase(wrappedKeyAlgorithm) || MESSAGES[68].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      // Without hardware import, the wrapped bytes are decrypted in software under privateKey and
      // returned as a raw-format DESede key.
      if (desEnabled != true) {
        try {
          String providerName;
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher unwrapCipher = Cipher.getInstance(MESSAGES[38], providerName);
          unwrapCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
          rawKeyReturned = unwrapCipher.doFinal(wrappedKey);
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[76]);
          }
          return new DESedeKey(MESSAGES[42], rawKeyReturned);
        } catch (Exception e) {
          throw new InvalidKeyException(MESSAGES[70], e);
        }
      }
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[63]);
      }
      // With hardware import enabled, the method falls through to buildWrappedToken below.
      jceNameSpecifiedKeyType = new String(MESSAGES[10]);
    } else if (MESSAGES[28].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      if (desEnabled != true) {
        try {
          String providerName;
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher unwrapCipher = Cipher.getInstance(MESSAGES[38], providerName);
          unwrapCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
          rawKeyReturned = unwrapCipher.doFinal(wrappedKey);
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[78]);
          }
          // The software path returns a raw-format DES key built from the decrypted bytes.
          return new DESKey(MESSAGES[42], rawKeyReturned);
        } catch (Exception e) {
          throw new InvalidKeyException(MESSAGES[72], e);
        }
      }
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[65]);
      }
      jceNameSpecifiedKeyType = new String(MESSAGES[28]);
    } else if (MESSAGES[18].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      if (aesEnabled != true) {
        try {
          String providerName;
          if (null == Security.getProvider(MESSAGES[52])) {
            providerName = MESSAGES[45];
          } else {
            providerName = MESSAGES[52];
          }
          Cipher unwrapCipher = Cipher.getInstance(MESSAGES[38], providerName);
          unwrapCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
          rawKeyReturned = unwrapCipher.doFinal(wrappedKey);
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[62]);
          }
          // The software path builds the AES key from the bytes alone, without a format name.
          return new AESKey(rawKeyReturned);
        } catch (Exception e) {
          throw new InvalidKeyException(MESSAGES[75], e);
        }
      }
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[67]);
      }
      jceNameSpecifiedKeyType = new String(MESSAGES[18]);
    } else if (MESSAGES[69].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      try {
        String providerName;
        if (null == Security.getProvider(MESSAGES[52])) {
          providerName = MESSAGES[45];
        } else {
          providerName = MESSAGES[52];
        }
        Cipher unwrapCipher = Cipher.getInstance(MESSAGES[38], providerName);
        unwrapCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
        rawKeyReturned = unwrapCipher.doFinal(wrappedKey);
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[64]);
        }
        return new SecretKeySpec(rawKeyReturned, MESSAGES[69]);
      } catch (Exception e) {
        throw new InvalidKeyException(MESSAGES[77], e);
      }
    } else {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[79], MESSAGES[71]);
        debug.exit(16384L, debugSource, MESSAGES[79]);
      }
      // Any other algorithm name is rejected before any decryption is attempted.
      throw new InvalidKeyException(MESSAGES[71]);
    }

    // The wrapped bytes are imported on the hardware, and the result becomes a token-format key.
    byte[] keyToBeReturned = buildWrappedToken(wrappedKey, jceNameSpecifiedKeyType);
    Key keyReturned;

    if (MESSAGES[28].equals(jceNameSpecifiedKeyType)) {
      keyReturned = new DESKey(MESSAGES[46], keyToBeReturned);

      // With a label, the token is stored under the label through SymmetricKeyUtils and a
      // label-format key is returned. A failure becomes a RuntimeException, not an
      // InvalidKeyException.
      if (true == labelled) {
        try {
          SymmetricKeyUtils tempKeyUtil = new SymmetricKeyUtils();
          byte[] tempToken = keyReturned.getEncoded();
          byte[] labelToken = tempKeyUtil.wrapKey(label, tempToken);
          keyReturned = new DESKey(MESSAGES[56], labelToken);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[79], e);
            debug.exit(16384L, debugSource, MESSAGES[79]);
          }
          throw new RuntimeException(MESSAGES[66] + e.getMessage());
        }
      }
    } else if (MESSAGES[10].equals(jceNameSpecifiedKeyType)) {
      keyReturned = new DESedeKey(MESSAGES[46], keyToBeReturned);

      if (true == labelled) {
        try {
          SymmetricKeyUtils tempKeyUtil = new SymmetricKeyUtils();
          byte[] tempToken = keyReturned.getEncoded();
          byte[] labelToken = tempKeyUtil.wrapKey(label, tempToken);
          keyReturned = new DESedeKey(MESSAGES[56], labelToken);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[79], e);
            debug.exit(16384L, debugSource, MESSAGES[79]);
          }
          throw new RuntimeException(MESSAGES[61] + e.getMessage());
        }
      }
    } else {
      // The AES key is token format, and its storable flag comes from aesFallback as set by the
      // buildWrappedToken call just above.
      keyReturned = new AESKey(MESSAGES[46], keyToBeReturned);
      ((AESKey) keyReturned).setCanBeStored(aesFallback);
      // The flag is set back to true so that it affects only this key.
      aesFallback = true;

      if (true == labelled) {
        try {
          SymmetricKeyUtils tempKeyUtil = new SymmetricKeyUtils();
          byte[] tempToken = keyReturned.getEncoded();
          byte[] labelToken = tempKeyUtil.wrapKey(label, tempToken);
          keyReturned = new AESKey(MESSAGES[56], labelToken);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[79], e);
            debug.exit(16384L, debugSource, MESSAGES[79]);
          }
          throw new RuntimeException(MESSAGES[74] + e.getMessage());
        }
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[79], keyReturned);
    }
    return keyReturned;
  }

  // Imports a wrapped symmetric key under the RSA key on the hardware.
  private byte[] buildWrappedToken(byte[] keyBits, String type) {
    HexDumpEncoder encoder = null;
    if (debug != null) {
      debug.entry(16384L, debugSource, MESSAGES[17], keyBits);
      encoder = new HexDumpEncoder();
    }

    // As in buildKeyToken, aesAssist only decides the message for a status 12, reason 0 failure.
    int aesAssist = 0;
    if (MESSAGES[18].equalsIgnoreCase(type) && true == CryptoCapabilities.getIsAES128CryptoAssistPresent()
        && true == CryptoCapabilities.getIsAES192CryptoAssistPresent()
        && true == CryptoCapabilities.getIsAES256CryptoAssistPresent()) {
      aesAssist = 1;
    }

    // Fresh status holders keep codes from earlier calls out of the switch below.
    status = new hikmNativeInteger(0);
    reason = new hikmNativeInteger(0);
    extraStatus = new hikmNativeInteger(0);
    iv = new byte[0];

    hikmNativeInteger ruleCount;
    byte[] header;
    try {
      String headerStr;
      // Same rule selection as the export: one rule for DES and DESede, two rules for every other
      // type.
      if (!MESSAGES[28].equals(type) && !MESSAGES[10].equals(type)) {
        headerStr = new String(MESSAGES[12]);
        ruleCount = new hikmNativeInteger(2);
      } else {
        headerStr = new String(MESSAGES[6]);
        ruleCount = new hikmNativeInteger(1);
      }
      header = headerStr.getBytes(MESSAGES[34]);
    } catch (UnsupportedEncodingException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[17], e);
        debug.text(16384L, debugSource, MESSAGES[17], MESSAGES[25]);
        debug.exit(16384L, debugSource, MESSAGES[17]);
      }
      throw new RuntimeException(MESSAGES[25]);
    }

    // Here the key length is the true length of the wrapped bytes, unlike the fixed 64 used for
    // export.
    hikmNativeInteger keyLength = new hikmNativeInteger(keyBits.length);
    byte[] keyInterestedIn = (byte[]) keyBits.clone();
    hikmNativeInteger masterKeyLength;
    byte[] masterKey;
    // token is used first, and externalToken only when token is null or empty.
    if (null != token && 0 < token.length) {
      masterKeyLength = new hikmNativeInteger(token.length);
      masterKey = (byte[]) token.clone();
    } else {
      masterKeyLength = new hikmNativeInteger(externalToken.length);
      masterKey = (byte[]) externalToken.clone();
    }
    // The import output has a fixed capacity of 64 bytes.
    hikmNativeInteger tokenToReturnLength = new hikmNativeInteger(64);
    byte[] keyToken = new byte[64];
    for (int index = 0; index < keyToken.length; index++) {
      keyToken[index] = 0;
    }

    int flag1 = 0;
    int flag2 = 0;
    // Exactly one flag ends up as 1, so the test below reduces to a 64-bit system lacking the
    // HCR7770 capability.
    if (CryptoCapabilities.getIs64Bit()) {
      flag2 = 1;
    } else {
      flag1 = 1;
    }

    if (debug != null) {
      String debugStr = MESSAGES[2] + CryptoCapabilities.getIs64Bit() + MESSAGES[26]
          + CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";
      debug.text(16384L, debugSource, MESSAGES[17], debugStr);
    }

    // a 64 bit system requires HCR7770 or later
    if (flag1 == 0 && (flag2 == 0 || !CryptoCapabilities.getIsHCR7770OrLaterPresent())) {
      if (debug != null) {
        debug.text(16384L, debugSource, MESSAGES[21], MESSAGES[4]);
      }
      throw new IllegalArgumentException(MESSAGES[29]);
    }

    if (debug != null) {
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(header);
      String textLengthStr = encoder.encodeBuffer(keyInterestedIn);
      if (textLengthStr == null) {
        textLengthStr = "";
      }
      encoder.encodeBuffer(masterKey);
      encoder.encodeBuffer(keyToken);
      String debugStr = MESSAGES[7] + status.getValue() + MESSAGES[31] + reason.getValue() + MESSAGES[22]
          + extraStatus.getValue() + MESSAGES[13] + ivText + MESSAGES[1] + ruleCount.getValue() + MESSAGES[27]
          + ruleText + MESSAGES[16] + keyLength.getValue() + MESSAGES[5] + textLengthStr + MESSAGES[30]
          + masterKeyLength.getValue() + MESSAGES[20] + MESSAGES[11] + tokenToReturnLength.getValue()
          + MESSAGES[33] + "\n";
      debug.text(16384L, debugSource, MESSAGES[17], debugStr);
    }

    try {
      // CSNDSYIJ writes the imported token into keyToken.
      hardwareManager.CSNDSYIJ(status, reason, extraStatus, iv, ruleCount, header, keyLength, keyInterestedIn,
          masterKeyLength, masterKey, tokenToReturnLength, keyToken);
    } catch (IllegalArgumentException e) {
      if (debug != null) {
        debug.exception(16384L, debugSource, MESSAGES[17], e);
        debug.text(16384L, debugSource, MESSAGES[17], MESSAGES[24] + e);
        debug.exit(16384L, debugSource, MESSAGES[17]);
      }
      throw new RuntimeException(MESSAGES[24] + e);
    }

    if (debug != null) {
      String ivText = encoder.encodeBuffer(iv);
      String ruleText = encoder.encodeBuffer(header);
      String textLengthStr = encoder.encodeBuffer(keyInterestedIn);
      encoder.encodeBuffer(masterKey);
      encoder.encodeBuffer(keyToken);
      String debugStr = MESSAGES[15] + status.getValue() + MESSAGES[31] + reason.getValue() + MESSAGES[22]
          + extraStatus.getValue() + MESSAGES[13] + ivText + MESSAGES[1] + ruleCount.getValue() + MESSAGES[27]
          + ruleText + MESSAGES[16] + keyLength.getValue() + MESSAGES[5] + textLengthStr + MESSAGES[30]
          + masterKeyLength.getValue() + MESSAGES[20] + MESSAGES[11] + tokenToReturnLength.getValue()
          + MESSAGES[33] + "\n";
      debug.text(16384L, debugSource, MESSAGES[17], debugStr);
    }

    switch (status.getValue()) {
      case 0:
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[17], MESSAGES[19]);
        }
        break;
      case 8:
        // Status 8 with reason 2093 is accepted and clears aesFallback for the caller.
        if (reason.getValue() == 2093) {
          if (debug != null) {
            debug.text(16384L, debugSource, MESSAGES[17],
                MESSAGES[9] + status.getValue() + MESSAGES[8] + reason.getValue());
          }
          aesFallback = false;
          break;
        }
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[17], MESSAGES[4]);
        }
        // Any other status 8 reason throws, with both codes in the message.
        throw new RuntimeException(MESSAGES[32] + status.getValue() + MESSAGES[0] + reason.getValue());
      case 12: {
        // For AES without full assist support, status 12 with reason 0 gets an extended message;
        // any other status 12 case gets the general one.
        if (reason.getValue() == 0 && MESSAGES[18].equalsIgnoreCase(type) && 0 == aesAssist) {
          String message = MESSAGES[23] + status.getValue() + MESSAGES[8] + reason.getValue() + "" + MESSAGES[14];
          RuntimeException e = new RuntimeException(message);
          if (debug != null) {
            debug.exception(16384L, debugSource, MESSAGES[17], e);
            debug.exit(16384L, debugSource, MESSAGES[17]);
          }
          throw e;
        }
        RuntimeException e = new RuntimeException(MESSAGES[32] + status.getValue() + MESSAGES[0] + reason.getValue());
        if (debug != null) {
          debug.exception(16384L, debugSource, MESSAGES[17], e);
          debug.exit(16384L, debugSource, MESSAGES[17]);
        }
        throw e;
      }
      default: {
        String message = MESSAGES[23] + status.getValue() + MESSAGES[8] + reason.getValue() + "";
        if (debug != null) {
          debug.text(16384L, debugSource, MESSAGES[21], message);
        }
        // The thrown message uses a different table entry than the traced text, with status and
        // reason appended.
        throw new RuntimeException(MESSAGES[3] + status.getValue() + MESSAGES[0] + reason.getValue());
      }
    }

    if (debug != null) {
      debug.exit(16384L, debugSource, MESSAGES[17], keyToken);
    }
    // The whole 64-byte buffer is returned, with no trimming to tokenToReturnLength.
    return keyToken;
  }

  // First stage of the string table decoding.
  private static char[] prepare(String value) {
    // A string whose length is not one is returned as its character array unchanged. A single
    // character is first XORed with a fixed constant.
    char[] chars = value.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x19;
    return chars;
  }

  // Second stage of the string table decoding.
  private static String decode(char[] chars) {
    // An empty array gives "". Otherwise each character is XORed in place with one of five fixed
    // keys chosen by its position modulo 5, so the sixth character reuses the first key.
    if (chars.length == 0) return "";
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 113;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 74;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 25;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    // The result is interned, so equal entries share one String instance.
    return new String(chars).intern();
  }
}

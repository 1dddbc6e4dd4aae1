package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class DESedeKeyFactory extends SecretKeyFactorySpi
{

  /**
   * Debugging variable.
   */
  private static Debug debug;

  /**
   * For use in debug methods.
   */
  private static String className;

  /**
   * Decoded message and name strings.
   */
  private static final String[] strings;

  /**
   * Construct a secret-key factory for DESede keys.
   */
  public DESedeKeyFactory()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[12]);
    }
    IBMJCECCA.ensureInitialized();

    if (debug != null)
    {
      debug.exit(16384L, className, strings[12]);
    }
  }

  /**
   * Generate a secret key from the specified key spec. The supported key specs
   * are DESedeKeySpec, javax.crypto.spec.DESedeKeySpec, KeyLabelKeySpec, and
   * SecretKeySpec. The SecretKeySpec must be a DESede key.
   * 
   * @param keySpec
   *            The secret-key specifications associated with the key to be
   *            generated.
   * 
   * @return The secret key that is generated from the specified key spec, or
   *         null if the key material is invalid.
   * 
   * @exception InvalidKeySpecException
   *                The specified key spec does not correspond to a known DESede
   *                key specification.
   */
  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {

    if (debug != null)
    {
      debug.entry(16384L, className, strings[2], keySpec);
    }

    DESedeKey deSedeKey = null;

    // If the key spec is not supported then throw an exception.
    if (keySpec == null
      || (!(keySpec instanceof DESedeKeySpec)
        && !(keySpec instanceof javax.crypto.spec.DESedeKeySpec)
        && !(keySpec instanceof javax.crypto.spec.SecretKeySpec) && !(keySpec instanceof KeyLabelKeySpec)))
    {

      if (debug != null)
      {
        debug.text(16384L, className, strings[2], strings[0]);
        debug.exit(16384L, className, strings[2]);
      }
      throw new InvalidKeySpecException(strings[0]);
    }

    try
    {
      if (keySpec instanceof SecretKeySpec)
      {

        // Retrieve the key from the key spec.
        byte[] keyValue = ((SecretKeySpec) keySpec).getEncoded();

        // Wrap the key bytes in a DESede key spec.
        javax.crypto.spec.DESedeKeySpec desedeKeySpec = new javax.crypto.spec.DESedeKeySpec(
          keyValue);

        deSedeKey = new DESedeKey(desedeKeySpec.getKey());

      }
      // If the key spec is a key Label Key Spec.
      else if (keySpec instanceof KeyLabelKeySpec)
      {
        KeyLabelKeySpec keyLabelKeySpec = (KeyLabelKeySpec) keySpec;
        byte[] keyLabel = keyLabelKeySpec.getLabelBytes();

        deSedeKey = new DESedeKey(strings[1], keyLabel);
      }
      // If the key spec is this provider's DESedeKeySpec.
      else if (keySpec instanceof DESedeKeySpec)
      {
        DESedeKeySpec deSedeKeySpec = (DESedeKeySpec) keySpec;
        deSedeKey = new DESedeKey(deSedeKeySpec.getType(), deSedeKeySpec
          .getKey());
      }
      // If the key spec is a javax.crypto.spec.DESedeKeySpec.
      else
      {
        javax.crypto.spec.DESedeKeySpec desedeKeySpec = (javax.crypto.spec.DESedeKeySpec) keySpec;
        deSedeKey = new DESedeKey(desedeKeySpec.getKey());
      }
    }
    catch (InvalidKeyException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, strings[2], e);
      }
      throw new InvalidKeySpecException(e.getMessage());
    }

    if (debug != null)
    {
      debug.exit(16384L, className, strings[2], deSedeKey);
    }

    return deSedeKey;

  }

  /**
   * Get a specification (key material) for a given SecretKey object.
   * 
   * @param secretKey
   *            The secret-key object from which the key specification will be
   *            obtained.
   * @param keySpec
   *            The key specification class to return the secret key as.
   * 
   * @return The requested key specification for the specified secret key.
   * 
   * @exception InvalidKeySpecException
   *                Either: The SecretKey does not correspond to a known DESede
   *                key. OR - The requested key specfication is not compatible
   *                or not recognized.
   */
  @Override
  protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpec)
    throws InvalidKeySpecException
  {

    if (debug != null)
    {
      debug.entry(16384L, className, strings[3], secretKey, keySpec);
    }

    try
    {
      // The secret key must not be null and must have the expected algorithm.
      if (secretKey == null
        || !(secretKey instanceof SecretKey)
        || !secretKey.getAlgorithm().equalsIgnoreCase(strings[9]))
      {
        if (debug != null)
        {
          debug.text(16384L, className, strings[3], strings[5]);
        }
        throw new InvalidKeySpecException(strings[5]);
      }

      Class clazz = Class.forName(strings[6]);
      // Retrieve the format of the key.
      String keyFormat = secretKey.getFormat();

      // The key spec must be supported.
      if (keySpec == null || !clazz.isAssignableFrom(keySpec))
      {
        if (debug != null)
        {
          debug.text(16384L, className, strings[3], strings[0]);
        }
        throw new InvalidKeySpecException(strings[0]);
      }

      // The key format must be supported.
      if (!strings[4].equals(keyFormat) && !strings[10].equals(keyFormat)
        && !strings[1].equals(keyFormat))
      {
        if (debug != null)
        {
          debug.text(16384L, className, strings[3], strings[7]);
        }
        throw new InvalidKeySpecException(strings[7]);
      }

      if (debug != null)
      {
        debug.exit(16384L, className, strings[3]);
      }
      return new DESedeKeySpec(secretKey.getEncoded(), keyFormat);

    }
    catch (InvalidKeyException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, strings[3], e);
      }
      throw new InvalidKeySpecException(strings[11]);

    }
    catch (ClassNotFoundException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, strings[3], e);
      }
      throw new InvalidKeySpecException(strings[8] + e.getMessage());
    }
  }

  /**
   * Generate a secret key object from the provided key.
   * 
   * @param key
   *            The key from which a secret key object will be generated.
   * 
   * @return The secret key constructed from the specified key.
   * 
   * @exception InvalidKeyException
   *                Either: The key does not correspond to a known DESede key.
   *                OR - A key specification could not be obtained from the key.
   */
  @Override
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[14], key);
    }

    try
    {
      // Input key cannot be null.
      if (key == null
        || !key.getAlgorithm().equalsIgnoreCase(strings[9])
        || !key.getFormat().equalsIgnoreCase(strings[4]))
      {
        if (debug != null)
        {
          debug.text(16384L, className, strings[14], strings[5]);
        }
        throw new InvalidKeyException(strings[5]);
      }

      if (key instanceof DESedeKey)
      {
        if (debug != null)
        {
          debug.exit(16384L, className, strings[16], key);
        }
        return key;
      }
      else
      {
        // Retrieve a key spec from the key.
        javax.crypto.spec.DESedeKeySpec keySpec = (javax.crypto.spec.DESedeKeySpec) engineGetKeySpec(key,
          javax.crypto.spec.DESedeKeySpec.class);

        // Construct a secret key from that key specification.
        SecretKey secretKey = engineGenerateSecret(keySpec);

        if (debug != null)
        {
          debug.exit(16384L, className, strings[13], secretKey);
        }
        return secretKey;

      }
    }
    catch (InvalidKeySpecException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, strings[14], e);
      }
      throw new InvalidKeyException(strings[15]);

    }
  }

  static
  {
    String[] initStrings = new String[17];
    int stringIndex = 0;
    String encodedString = "";
    int switchParam = -1;
    decode:
    while (true)
    {
      String unObfuscatedString = decodeString(unmaskChars(encodedString));
      switch (switchParam)
      {
      case 0:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 2;
        encodedString = "";
        switchParam = 1;
        break;
      case 1:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 3;
        encodedString = "";
        switchParam = 2;
        break;
      case 2:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 4;
        encodedString = "";
        switchParam = 3;
        break;
      case 3:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 5;
        encodedString = "";
        switchParam = 4;
        break;
      case 4:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 6;
        encodedString = "";
        switchParam = 5;
        break;
      case 5:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 7;
        encodedString = "";
        switchParam = 6;
        break;
      case 6:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 8;
        encodedString = "";
        switchParam = 7;
        break;
      case 7:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 9;
        encodedString = "";
        switchParam = 8;
        break;
      case 8:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 10;
        encodedString = "";
        switchParam = 9;
        break;
      case 9:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 11;
        encodedString = "";
        switchParam = 10;
        break;
      case 10:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 12;
        encodedString = "";
        switchParam = 11;
        break;
      case 11:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 13;
        encodedString = "";
        switchParam = 12;
        break;
      case 12:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 14;
        encodedString = "";
        switchParam = 13;
        break;
      case 13:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 15;
        encodedString = "";
        switchParam = 14;
        break;
      case 14:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 16;
        encodedString = "";
        switchParam = 15;
        break;
      case 15:
        initStrings[stringIndex] = unObfuscatedString;
        strings = initStrings;

        encodedString = "";
        switchParam = -1;
        while (true)
        {
          unObfuscatedString = decodeString(unmaskChars(encodedString));
          switch (switchParam)
          {
          case 0:
            className = unObfuscatedString;
            break decode;
          case -1:
          default:
            debug = Debug.getInstance(unObfuscatedString);
            encodedString = "";
            switchParam = 0;
          }
        }
      case -1:
      default:
        initStrings[stringIndex] = unObfuscatedString;
        stringIndex = 1;
        encodedString = "";
        switchParam = 0;
      }
    }
  }

  private static char[] unmaskChars(String maskedString)
  {
    char[] unmaskedString = maskedString.toCharArray();
    int stringLength;
    do
    {
      stringLength = unmaskedString.length;
      if (stringLength != 1) return unmaskedString;
    }
    while (stringLength == 0);
    unmaskedString[0] = (char) (unmaskedString[0] ^ 0x24);
    return unmaskedString;
  }

  private static String decodeString(char[] obstringArray)
  {
    if (obstringArray.length == 0) return "";
    int length = obstringArray.length;
    int index = 0;
    // The first character is always decoded, then the rest in turn.
    do
    {
      char current = obstringArray[index];
      int mask = 36;
      switch (index % 5)
      {
      case 0:
        mask = 30;
        break;
      case 1:
        mask = 121;
        break;
      case 2:
        mask = 78;
        break;
      case 3:
        mask = 13;
        break;
      case 4:
      default:
        break;
      }
      obstringArray[index] = (char) (current ^ mask);
      ++index;
    }
    while (index < length);

    return new String(obstringArray).intern();
  }
}

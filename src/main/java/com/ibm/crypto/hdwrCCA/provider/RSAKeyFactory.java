/*
 * An RSA KeyFactorySpi that turns key specs into keys, key objects back into specs, and foreign
 * public keys into this package's RSAPublicKey. Public specs become RSAPublicKey objects directly.
 * Private specs with key material are parsed by a second KeyFactory and then handed, with a
 * matching public key, to KeyPairUtils.generatePrivateHWKey, which yields an RSAPrivateHWKey.
 * Label specs instead fetch a whole KeyPair via KeyPairUtils.keyPairFromToken and return one half.
 * engineTranslateKey reuses engineGetKeySpec and engineGeneratePublic in that order. All names,
 * messages and encodings come from lookupStrings, and every trace call goes through debug only
 * when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi
{
  /**
   * Table of 29 strings filled once by the static initializer and read by index everywhere below:
   * as debug method names, exception messages, charset names, algorithm and provider names for
   * KeyFactory.getInstance, and class names for Class.forName.
   */
  private static final String[] lookupStrings;
  /**
   * Trace sink obtained from Debug.getInstance in the static initializer; every use below is
   * guarded by a null check, so tracing costs nothing when it is null.
   */
  private static Debug debug;
  /**
   * Class name passed to each debug entry, exit, text and exception call; set on the final pass of
   * the static initializer.
   */
  private static String debugClassName;

/**
 * Fills lookupStrings, then debug, then debugClassName, in that order, within one labelled loop.
 * Each pass unmasks temp1 and hands the result to a state machine keyed on stringId, which decides
 * where it is stored and which value comes next.
 */
static
{
  final String[] tempStrings = new String[29];

  String temp1 = "";

  int pos = 0;
  int stringId = -1;

  // the strings are stored masked and are unmasked one by one here
  decodeLoop:
  while(true)
  {
    char[] temp = temp1.toCharArray();
    // A one-character value is XORed with 25 first, and then again with the positional mask in the
    // loop below.
    if (temp.length == 1)
      temp[0] = (char)(temp[0]^25);
    for (int i = 0; i < temp.length; i++)
    {
      int mask;
      // Mask cycles by position modulo 5 through 113, 50, 111, 70 and 25; for example, the
      // character at index 7 takes 7 % 5 = 2 and is XORed with 111.
      switch (i % 5)
      {
        case 0:
          mask = 113;
          break;
        case 1:
          mask = 50;
          break;
        case 2:
          mask = 111;
          break;
        case 3:
          mask = 70;
          break;
        default:
          mask = 25;
          break;
      }
      temp[i] = (char)(temp[i]^mask);
    }
    // Interning makes equal unmasked values share one String instance.
    String temp2 = new String(temp).intern();

    // The first pass runs with stringId -1 and stores slot 0. After that, case k stores slot k + 1
    // and moves on to stringId k + 1, so slots 0 to 28 are filled in order.
    switch(stringId)
    {
      case 0:
        tempStrings[pos] = temp2;
        pos = 2;
        temp1 = "";
        stringId = 1;
        break;
      case -1:
        tempStrings[pos] = temp2;
        pos = 1;
        temp1 = "";
        stringId = 0;
        break;
      case 1:
        tempStrings[pos] = temp2;
        pos = 3;
        temp1 = "";
        stringId = 2;
        break;
      case 2:
        tempStrings[pos] = temp2;
        pos = 4;
        temp1 = "";
        stringId = 3;
        break;
      case 3:
        tempStrings[pos] = temp2;
        pos = 5;
        temp1 = "";
        stringId = 4;
        break;
      case 4:
        tempStrings[pos] = temp2;
        pos = 6;
        temp1 = "";
        stringId = 5;
        break;
      case 5:
        tempStrings[pos] = temp2;
        pos = 7;
        temp1 = "";
        stringId = 6;
        break;
      case 6:
        tempStrings[pos] = temp2;
        pos = 8;
        temp1 = "";
        stringId = 7;
        break;
      case 7:
        tempStrings[pos] = temp2;
        pos = 9;
        temp1 = "";
        stringId = 8;
        break;
      case 8:
        tempStrings[pos] = temp2;
        pos = 10;
        temp1 = "";
        stringId = 9;
        break;
      case 9:
        tempStrings[pos] = temp2;
        pos = 11;
        temp1 = "";
        stringId = 10;
        break;
      case 10:
        tempStrings[pos] = temp2;
        pos = 12;
        temp1 = "";
        stringId = 11;
        break;
      case 11:
        tempStrings[pos] = temp2;
        pos = 13;
        temp1 = "";
        stringId = 12;
        break;
      case 12:
        tempStrings[pos] = temp2;
        pos = 14;
        temp1 = "";
        stringId = 13;
        break;
      case 13:
        tempStrings[pos] = temp2;
        pos = 15;
        temp1 = "";
        stringId = 14;
        break;
      case 14:
        tempStrings[pos] = temp2;
        pos = 16;
        temp1 = "";
        stringId = 15;
        break;
      case 15:
        tempStrings[pos] = temp2;
        pos = 17;
        temp1 = "";
        stringId = 16;
        break;
      case 16:
        tempStrings[pos] = temp2;
        pos = 18;
        temp1 = "";
        stringId = 17;
        break;
      case 17:
        tempStrings[pos] = temp2;
        pos = 19;
        temp1 = "";
        stringId = 18;
        break;
      case 18:
        tempStrings[pos] = temp2;
        pos = 20;
        temp1 = "";
        stringId = 19;
        break;
      case 19:
        tempStrings[pos] = temp2;
        pos = 21;
        temp1 = "";
        stringId = 20;
        break;
      case 20:
        tempStrings[pos] = temp2;
        pos = 22;
        temp1 = "";
        stringId = 21;
        break;
      case 21:
        tempStrings[pos] = temp2;
        pos = 23;
        temp1 = "";
        stringId = 22;
        break;
      case 22:
        tempStrings[pos] = temp2;
        pos = 24;
        temp1 = "";
        stringId = 23;
        break;
      case 23:
        tempStrings[pos] = temp2;
        pos = 25;
        temp1 = "";
        stringId = 24;
        break;
      case 24:
        tempStrings[pos] = temp2;
        pos = 26;
        temp1 = "";
        stringId = 25;
        break;
      case 25:
        tempStrings[pos] = temp2;
        pos = 27;
        temp1 = "";
        stringId = 26;
        break;
      case 26:
        tempStrings[pos] = temp2;
        pos = 28;
        temp1 = "";
        stringId = 27;
        break;
      case 27:
        tempStrings[pos] = temp2;
        // The table is published only after its last slot, index 28, has been written, so
        // lookupStrings is never assigned a partly filled array.
        lookupStrings = tempStrings;


        temp1 = "";
        stringId = -1;
        // Second phase: on its first pass stringId is -1, which matches no case, so the value goes
        // to Debug.getInstance. The second pass, with stringId 0, stores debugClassName and breaks
        // out of both loops.
        while(true)
        {
          temp = temp1.toCharArray();
          if (temp.length == 1)
            temp[0] = (char)(temp[0]^25);
          for (int i = 0; i < temp.length; i++)
          {
            int mask;
            switch (i % 5)
            {
              case 0:
                mask = 113;
                break;
              case 1:
                mask = 50;
                break;
              case 2:
                mask = 111;
                break;
              case 3:
                mask = 70;
                break;
              default:
                mask = 25;
                break;
            }
            temp[i] = (char)(temp[i]^mask);
          }
          temp2 = new String(temp).intern();

          switch(stringId)
          {
            case 0:
              debugClassName = temp2;
              break decodeLoop;
          }
          debug = Debug.getInstance(temp2);

          temp1 = "";
          stringId = 0;
        }
    }
  }
}

  /**
   * Builds a public key from one of three spec kinds, checked in order: modulus and exponent, a
   * key label, or an X.509 encoding. Any other spec is rejected.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (debug != null)
      debug.entry(16384L,
        debugClassName,
        lookupStrings[22],
        keySpec);
    // The RSAPublicKey constructors and the label path can throw InvalidKeyException; the catch
    // below turns it into InvalidKeySpecException, which is the only checked exception this method
    // may declare.
    try
    {
      if (keySpec instanceof RSAPublicKeySpec)
      {
        RSAPublicKeySpec pks = (RSAPublicKeySpec)keySpec;
        PublicKey publicKey = new RSAPublicKey
          (pks.getModulus(),pks.getPublicExponent());
        if (debug != null)
          debug.exit(16384L,
            debugClassName,
            lookupStrings[22],
            publicKey);
        return(publicKey);
      }
      else if (keySpec instanceof KeyLabelKeySpec)
      {
        KeyPairUtils kpu = new KeyPairUtils();
        // Same attribute values as the private-key label branch, and different from the (2, 4)
        // used when importing private key material.
        RSAKeyHWAttributes keyAttribs = new RSAKeyHWAttributes((byte)0,(byte)4);
        byte[] privLabelByte = null;
        byte[] privLabel = ((KeyLabelKeySpec)keySpec).getLabelBytes();
        // The label is decoded with the charset named by lookupStrings[17] and re-encoded with
        // lookupStrings[12]. If either charset is unsupported, the exception is swallowed and
        // privLabelByte stays null, and that null is then passed to initRSA and keyPairFromToken.
        try
        {
          String privLabelInternal = new String(privLabel,lookupStrings[17]);
          privLabelByte = privLabelInternal.getBytes(lookupStrings[12]);
        }
        catch (UnsupportedEncodingException uee) { }
        kpu.initRSA(0,null,
                       keyAttribs,
                       privLabelByte);
        if (debug != null)
        {
          try
          {
            debug.text(16384L,
              debugClassName,
              lookupStrings[22],
              lookupStrings[24]
              + new String(privLabelByte,lookupStrings[12]));
          } catch (UnsupportedEncodingException uee) { }
        }
        // The whole pair is fetched by label, but only its public half is returned here.
        KeyPair kp =  (KeyPair)kpu.keyPairFromToken(privLabelByte);
        if (debug != null)
          debug.exit(16384L,
            debugClassName,
            lookupStrings[22],
            kp.getPublic());
        return(( PublicKey)kp.getPublic());
      }
      else if (keySpec instanceof X509EncodedKeySpec)
      {
        PublicKey publicKey = new RSAPublicKey
          (((X509EncodedKeySpec)keySpec).getEncoded());
        if (debug != null)
          debug.exit(16384L,
            debugClassName,
            lookupStrings[22],
            publicKey);
        return(publicKey);
      }
      else
      {
        if (debug != null)
        {
          debug.text(16384L,
            debugClassName,
            lookupStrings[22],
            lookupStrings[28]);
          debug.exit(16384L,
            debugClassName,
            lookupStrings[22]);
        }
        // Reached for any spec other than the three handled above, including private-key specs.
        throw new InvalidKeySpecException(lookupStrings[2]);
      }
    }
    catch (InvalidKeyException e)
    {
      if (debug != null)
      {
        debug.exception(16384L,
          debugClassName,
          lookupStrings[22],
          e);
        debug.exit(16384L,
          debugClassName,
          lookupStrings[22]);
      }
      // The message is a fixed prefix followed by the cause's message; the cause object itself is
      // not chained.
      throw new InvalidKeySpecException(
        lookupStrings[27]
        + e.getMessage());
    }
  }

  /**
   * Builds a private key from one of five spec kinds. RSA key material, from CRT, plain or PKCS#8
   * specs, is parsed by a second KeyFactory and converted by KeyPairUtils. A private-key spec
   * built from a token and attributes is wrapped directly. A label spec is looked up through
   * keyPairFromToken. Anything else is rejected.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (debug != null)
      debug.entry(16384L,
        debugClassName,
        lookupStrings[20],
        keySpec);

    BigInteger modulus;
    BigInteger pubExponent;
    PublicKey publicKey;
    PrivateKey privateKey;
    // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so the CRT test inside must come first;
    // otherwise CRT specs would lose their real public exponent.
    if (keySpec instanceof RSAPrivateCrtKeySpec
      || keySpec instanceof RSAPrivateKeySpec)
    {
      try
      {
        if (keySpec instanceof RSAPrivateCrtKeySpec)
        {
          if (debug != null)
            debug.text(16384L,
              debugClassName,
              lookupStrings[20],
              lookupStrings[15]);
          modulus = ((RSAPrivateCrtKeySpec)keySpec).getModulus();
          // Algorithm and provider names come from lookupStrings[11] and [23]; that factory parses
          // the spec into plain key objects before they are converted.
          KeyFactory kf =
            KeyFactory.getInstance(lookupStrings[11],lookupStrings[23]);
          publicKey = (PublicKey)kf.generatePublic(
            new RSAPublicKeySpec(((RSAPrivateCrtKeySpec)keySpec).getModulus(),
            ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent()));
          privateKey = (PrivateKey)kf.generatePrivate(keySpec);
        }
        else
        {
          if (debug != null)
            debug.text(16384L,
              debugClassName,
              lookupStrings[20],
              lookupStrings[18]);
          modulus = ((RSAPrivateKeySpec)keySpec).getModulus();
          // A plain RSAPrivateKeySpec carries no public exponent, so the public key is built with
          // the fixed exponent 65537 whatever exponent the key pair really used.
          pubExponent = BigInteger.valueOf(65537); // equiv of 2^16 + 1
          KeyFactory kf =
            KeyFactory.getInstance(lookupStrings[11],
              lookupStrings[23]);
          publicKey = (PublicKey)kf.generatePublic(
            new RSAPublicKeySpec(((RSAPrivateKeySpec)keySpec).getModulus(),
              pubExponent));
          privateKey = (PrivateKey)kf.generatePrivate(keySpec);
        }
        KeyPairUtils kpu = new KeyPairUtils();
        RSAKeyHWAttributes keyAttribs = new RSAKeyHWAttributes((byte)2,(byte)4);
        // Key size is taken from the modulus; for example, a 2048-bit modulus gives 2048 here,
        // which initRSA receives below.
        int keysize = modulus.bitLength();
        // if the most significant byte is above 127 use the full byte length as keysize
        byte[] temp = modulus.toByteArray();
        if (temp[0] > 127)
        {
          keysize = temp.length * 8;
        }
        // Size and attributes are set on KeyPairUtils before generatePrivateHWKey combines the
        // matching public and private keys into the returned RSAPrivateHWKey.
        kpu.initRSA(keysize,null,keyAttribs,null);
        return(( RSAPrivateHWKey)kpu.generatePrivateHWKey(publicKey,privateKey));
      }
      catch (NoSuchAlgorithmException nsae)
      {
        if (debug != null)
          debug.exception(16384L,
            debugClassName,
            lookupStrings[20],
            nsae);
        // Both lookup failures share the lookupStrings[13] prefix followed by the cause's message.
        throw new InvalidKeySpecException(lookupStrings[13] + nsae.getMessage());
      }
      catch (NoSuchProviderException nspe)
      {
        if (debug != null)
          debug.exception(16384L,
            debugClassName,
            lookupStrings[20],
            nspe);
        throw new InvalidKeySpecException(lookupStrings[13] + nspe.getMessage());
      }
    }
    else if (keySpec instanceof RSAPrivateHWKeySpec)
    {
      if (debug != null)
        debug.text(16384L,
          debugClassName,
          lookupStrings[20],
          lookupStrings[25]);
      try
      {
        // No KeyPairUtils call on this path: the token and attributes carried by the spec are
        // wrapped as they are.
        return(new RSAPrivateHWKey(
          ((RSAPrivateHWKeySpec)keySpec).getToken(),
          ((RSAPrivateHWKeySpec)keySpec).getAttributes()));
      }
      catch (InvalidKeyException e)
      {
        if (debug != null)
          debug.exception(16384L,
            debugClassName,
            lookupStrings[20],
            e);
        // InvalidKeyException from the RSAPrivateHWKey constructor is rethrown as
        // InvalidKeySpecException with the shared prefix.
        throw new InvalidKeySpecException(lookupStrings[13] + e.getMessage());
      }
    }
    else if (keySpec instanceof KeyLabelKeySpec)
    {
      if (debug != null)
        debug.text(16384L,
          debugClassName,
          lookupStrings[20],
          lookupStrings[19]);
      // Mirrors the label branch of engineGeneratePublic, including the charset round trip and the
      // null label when a charset is unsupported, but returns the private half of the pair.
      KeyPairUtils kpu = new KeyPairUtils();
      RSAKeyHWAttributes keyAttribs = new RSAKeyHWAttributes((byte)0,(byte)4);
      byte[] privLabelByte = null;
      byte[] privLabel = ((KeyLabelKeySpec)keySpec).getLabelBytes();
      try
      {
        String privLabelInternal = new String(privLabel,lookupStrings[17]);
        privLabelByte = privLabelInternal.getBytes(lookupStrings[12]);
      } catch (UnsupportedEncodingException uee) { }
      kpu.initRSA(0,null,keyAttribs, privLabelByte);
      if (debug != null)
      {
        try
        {
          debug.text(16384L,
            debugClassName,
            lookupStrings[22],
            lookupStrings[24] + new String(privLabelByte,lookupStrings[12]));
        } catch (UnsupportedEncodingException uee) { }
      }
      KeyPair kp = (KeyPair)kpu.keyPairFromToken(privLabelByte);
      if (debug != null)
        debug.exit(16384L,
          debugClassName,
          lookupStrings[20],
          kp.getPrivate());
      return(( PrivateKey)kp.getPrivate());
    }
    else if (keySpec instanceof PKCS8EncodedKeySpec)
    {
      try
      {
        // The PKCS#8 bytes are decoded by the same second provider. The public key is then rebuilt
        // from the decoded modulus and the fixed exponent 65537.
        KeyFactory kf = KeyFactory.getInstance(lookupStrings[11], lookupStrings[23]);
        PrivateKey privKey = kf.generatePrivate(keySpec);
        modulus = ((RSAPrivateKey)privKey).getModulus();
        pubExponent = BigInteger.valueOf(65537);
        // Lets get the corresponding RSA Public Key
        PublicKey pubKey = kf.generatePublic(new RSAPublicKeySpec(modulus,pubExponent));
        KeyPairUtils kpu = new KeyPairUtils();
        RSAKeyHWAttributes keyAttribs = new RSAKeyHWAttributes((byte)2,(byte)4);
        // Unlike the CRT and plain branches, the key size here is always the modulus bitLength.
        kpu.initRSA(((RSAPrivateKey)privKey).getModulus().bitLength(),null,keyAttribs,null);
        RSAPrivateHWKey hwKey = (RSAPrivateHWKey)kpu.generatePrivateHWKey(pubKey,privKey);
        return((PrivateKey)hwKey);
      }
      catch (NoSuchAlgorithmException nsae)
      {
        if (debug != null)
        {
          debug.text(16384L,
            debugClassName,
            lookupStrings[20],
            lookupStrings[14]);
          debug.exit(16384L,
            debugClassName,
            lookupStrings[20]);
        }
        // These two catches throw fixed messages, lookupStrings[26] and [16], without the cause's
        // message.
        throw new InvalidKeySpecException(lookupStrings[26]);
      }
      catch (NoSuchProviderException nspe)
      {
        if (debug != null)
        {
          debug.text(16384L,
            debugClassName,
            lookupStrings[20],
            lookupStrings[21]);
          debug.exit(16384L,
            debugClassName,
            lookupStrings[20]);
        }
        throw new InvalidKeySpecException(lookupStrings[16]);
      }
    }
    else
    {
      if (debug != null)
      {
        debug.text(16384L,
          debugClassName,
          lookupStrings[20],
          lookupStrings[5]);
        debug.exit(16384L,
          debugClassName,
          lookupStrings[20]);
      }
      // Any other spec kind ends here.
      throw new InvalidKeySpecException(lookupStrings[0]);
    }
  }

  /**
   * Maps a public RSA key to either an RSAPublicKeySpec or an X509EncodedKeySpec, tested in that
   * order. It maps an RSAPrivateHWKey to an RSAPrivateHWKeySpec. Each spec class is resolved by
   * name through Class.forName, and the requested class must be that class or a subclass of it.
   * Any other key or spec class pair throws InvalidKeySpecException.
   */
  protected KeySpec engineGetKeySpec(Key key,Class keySpecClass)
    throws InvalidKeySpecException
  {
    try
    {
      if (debug != null)
      {
        Object args[] = { key, keySpecClass };
        debug.entry(16384L,
          debugClassName,
          lookupStrings[3],
          args);
      }
      // Matches any implementation of the interface, not just this package's RSAPublicKey, so keys
      // from other providers can be read as specs.
      if (key instanceof java.security.interfaces.RSAPublicKey)
      {
        Class rpks = Class.forName(lookupStrings[6]);
        Class x509ks = Class.forName(lookupStrings[1]);
        if (rpks.isAssignableFrom(keySpecClass))
        {
          java.security.interfaces.RSAPublicKey rsaPublicKey =  (java.security.interfaces.RSAPublicKey)key;
          RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
            rsaPublicKey.getModulus(),rsaPublicKey.getPublicExponent());
          if (debug != null)
            debug.exit(16384L,
              debugClassName,
              lookupStrings[3],
              keySpec);
          return(( KeySpec)keySpec);
        }
        else if (x509ks.isAssignableFrom(keySpecClass))
        {
          // Carries the key's own encoding; no re-encoding is done here.
          X509EncodedKeySpec keySpec =
            new X509EncodedKeySpec(key.getEncoded());
          if (debug != null)
            debug.exit(16384L,
              debugClassName,
              lookupStrings[3],
              keySpec);
          return( (KeySpec)keySpec);
        }
        else
        {
          if (debug != null)
            debug.text(16384L,
              debugClassName,
              lookupStrings[3],
              lookupStrings[2]);
          throw new InvalidKeySpecException(lookupStrings[2]);
        }
      }
      else if (key instanceof RSAPrivateHWKey)
      {
        Class rphwks = Class.forName(lookupStrings[4]);
        if (rphwks.isAssignableFrom(keySpecClass))
        {
          // The spec records the token, type and usage of the key object, and nothing else.
          RSAPrivateHWKeySpec keySpec =
            new RSAPrivateHWKeySpec(((RSAPrivateHWKey)key).getToken(),
              ((RSAPrivateHWKey)key).getType(),
              ((RSAPrivateHWKey)key).getUsage());
          if (debug != null)
            debug.exit(16384L,
              debugClassName,
              lookupStrings[3],
              keySpec);
          return(( KeySpec)keySpec);
        }
        else
        {
          if (debug != null)
            debug.text(16384L,
              debugClassName,
              lookupStrings[3],
              lookupStrings[2]);
          throw new InvalidKeySpecException(lookupStrings[2]);
        }
      }
      else
      {
        if (debug != null)
          debug.text(16384L,
            debugClassName,
            lookupStrings[3],
            lookupStrings[5]);
        // Private keys that are not RSAPrivateHWKey objects, and all other keys, end here.
        throw new InvalidKeySpecException(lookupStrings[0]);
      }
    }
    catch (ClassNotFoundException e)
    {
      if (debug != null)
        debug.exception(16384L,
          debugClassName,
          lookupStrings[3],
          e);
      // ClassNotFoundException from either Class.forName lookup is rethrown as
      // InvalidKeySpecException, with a prefix followed by the cause's message.
      throw new InvalidKeySpecException(
        lookupStrings[7] + e.getMessage());
    }
  }

  /**
   * Accepts only public RSA keys. A key that is already this package's RSAPublicKey is returned as
   * it is. Any other implementation is round-tripped through engineGetKeySpec and
   * engineGeneratePublic into a new RSAPublicKey.
   */
  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    try
    {
      if (debug != null)
        debug.entry(16384L,
          debugClassName,
          lookupStrings[9],
          key);
      // The fully qualified name is the standard interface. The bare RSAPublicKey in the next test
      // is this package's class, because the interface is not imported.
      if (!(key instanceof java.security.interfaces.RSAPublicKey))
      {
        if (debug != null)
          debug.text(16384L,
            debugClassName,
            lookupStrings[9],
            lookupStrings[10]);
        // Thrown inside the try so that the catch below rewraps it as InvalidKeyException, the
        // same as failures from the two helper calls.
        throw new InvalidKeySpecException(lookupStrings[0]);
      }
      else if (key instanceof RSAPublicKey)
      {
        if (debug != null)
          debug.exit(16384L,
            debugClassName,
            lookupStrings[9],
            key);
        return( key);
      }
      else
      {
        // Modulus and exponent are copied out of the foreign key; engineGeneratePublic then builds
        // a new key of this package's type from them.
        RSAPublicKeySpec keySpec =
          (RSAPublicKeySpec)engineGetKeySpec(key,RSAPublicKeySpec.class);
        PublicKey publicKey = engineGeneratePublic(keySpec);
        if (debug != null)
          debug.entry(16384L,
            debugClassName,
            lookupStrings[9],
            publicKey);
        return( (Key)publicKey);
      }
    }
    catch (InvalidKeySpecException e)
    {
      if (debug != null)
        debug.exception(16384L,
          debugClassName,
          lookupStrings[9],
          e);
      // Every failure in this method reaches the caller as InvalidKeyException with the
      // lookupStrings[8] prefix followed by the original message.
      throw new InvalidKeyException(
        lookupStrings[8] + e.getMessage());
    }
  }
}

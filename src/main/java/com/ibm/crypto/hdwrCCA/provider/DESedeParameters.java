/*
 * Stores an 8-byte IV for DESede as an AlgorithmParametersSpi, filled either from an
 * IvParameterSpec or from a DER OCTET STRING. The IV is handed back as a new IvParameterSpec, as
 * DER bytes or as a hex-dump string. Each init path checks the 8-byte length before setting iv, so
 * the getters assume an init call came first. Messages and names come from the string table built
 * in the static block, and every trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi
{
  /**
   * Set only by an engineInit call, and always 8 bytes once set.
   */
  private byte[] iv;
  private static Debug debug;
  private static String debugTag;
  private static final String[] strings;

  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[0], spec);
    }
    if (spec instanceof IvParameterSpec) {
      byte[] ivBytes = ((IvParameterSpec)spec).getIV();

      if (ivBytes.length != 8) {
        if (debug != null) {
          debug.text(16384L, debugTag, strings[0], strings[9]);
        }
        throw new InvalidParameterSpecException(strings[9]);
      }

      // Cloned so that later changes to the caller's spec array cannot alter the stored IV.
      this.iv = ((byte[])ivBytes.clone());

      if (debug != null)
        debug.exit(16384L, debugTag, strings[0]);
    }
    else {
      if (debug != null) {
        debug.text(16384L, debugTag, strings[0], strings[2]);
      }
      throw new InvalidParameterSpecException(strings[2]);
    }
  }

  protected void engineInit(byte[] encoded)
    throws IOException
  {
    DerInputStream derIn = null;
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[0], encoded);
    }
    try
    {
      derIn = new DerInputStream(encoded);
    } catch (ArrayIndexOutOfBoundsException e) {
      if (debug != null) {
        debug.exception(16384L, debugTag, strings[0], e);
      }
      // An out-of-range index while reading the DER input is rethrown as IOException, the only
      // checked type this method declares.
      throw new IOException(e.getMessage());
    }

    byte[] octets = derIn.getOctetString();

    // Rejects trailing bytes after the OCTET STRING, so the input must be exactly one DER value.
    if (derIn.available() != 0) {
      throw new IOException(strings[10]);
    }

    if (octets.length != 8) {
      if (debug != null) {
        debug.text(16384L, debugTag, strings[0], strings[9]);
      }
      throw new IOException(strings[9]);
    }

    this.iv = octets;
    if (debug != null)
      debug.exit(16384L, debugTag, strings[0]);
  }

  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[0], encoded, format);
    }
    // The format argument is only traced, and parsing is the same as in the one-argument form.
    engineInit(encoded);
    if (debug != null)
      debug.exit(16384L, debugTag, strings[0]);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[3], specClass);
    }
    try
    {
      // The target class is looked up by name from the string table, and specClass is accepted
      // when it is that class or extends it. Each call returns a new spec.
      if (Class.forName(strings[4]).isAssignableFrom(specClass)) {
        if (debug != null) {
          debug.exit(16384L, debugTag, strings[3], new IvParameterSpec(this.iv));
        }

        return new IvParameterSpec(this.iv);
      }

      if (debug != null) {
        debug.text(16384L, debugTag, strings[3], strings[2]);
      }
      throw new InvalidParameterSpecException(strings[2]);
    } catch (ClassNotFoundException e) {
      if (debug != null) {
        debug.exception(16384L, debugTag, strings[3], e);
      }
      // A failed class lookup is reported as an InvalidParameterSpecException with the lookup's
      // message appended.
      throw new InvalidParameterSpecException(strings[1] + e.getMessage());
    }
  }

  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[5]);
    }
    DerOutputStream derOut = new DerOutputStream();
    // Encodes the IV as a single DER OCTET STRING, the same form engineInit(byte[]) accepts, so
    // encoding and then initialising round-trips.
    derOut.putOctetString(this.iv);

    if (debug != null) {
      debug.exit(16384L, debugTag, strings[5], derOut.toByteArray());
    }
    return derOut.toByteArray();
  }

  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[5], format);
    }
    byte[] encoded = engineGetEncoded();

    if (debug != null) {
      debug.exit(16384L, debugTag, strings[5], encoded);
    }
    return encoded;
  }

  protected String engineToString() {
    String str = strings[8];
    if (debug != null) {
      debug.entry(16384L, debugTag, strings[6]);
    }
    HexDumpEncoder encoder = new HexDumpEncoder();
    // Places a hex dump of the IV between the table's prefix strings[8] and suffix strings[7].
    str = str + encoder.encodeBuffer(this.iv);
    str = str + strings[7];

    if (debug != null) {
      debug.exit(16384L, debugTag, strings[6], str);
    }
    return str;
  }

  static
  {
    // Decodes the string table, then the debug component name and tag
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] local = new String[11];
    for (int k = 0; k < encoded.length; k++) {
      local[k] = decodeString(decodeChars(encoded[k]));
    }
    strings = local;

    debug = Debug.getInstance(decodeString(decodeChars("")));
    debugTag = decodeString(decodeChars(""));
  }

    /**
     * Only a one-character input is changed, by XOR with 5. Any other length, including empty, is
     * returned as is, because the loop returns on its first pass.
     */
    private static char[] decodeChars(String paramString)
    {
      char[] chars = paramString.toCharArray();
      int length;
      do {
        length = chars.length;
        if (length != 1) {
          return chars;
        }
      } while (length == 0);
      chars[0] ^= 5;
      return chars;
    }

    /**
     * XORs each character with a mask picked by its position modulo 5 from 27, 126, 60, 106 and 5,
     * so position 7 uses 60. The result is interned, so equal decoded strings share one instance.
     */
    private static String decodeString(char[] chars)
    {
      if (chars.length == 0) return "";
      int k = 0;
      do
      {
        char c = chars[k];
        int i = 0;
        switch (k % 5)
        {
        case 0:
          i = 27; break;
        case 1:
          i = 126; break;
        case 2:
          i = 60; break;
        case 3:
          i = 106; break;
        default:
          i = 5; }
        chars[k] = (char)(c ^ i);
        k++; } while (k < chars.length);

      return new String(chars).intern();
    }
}

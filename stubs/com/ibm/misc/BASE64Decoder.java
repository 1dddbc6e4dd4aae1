/*
 * Stand-in for the platform's com.ibm.misc.BASE64Decoder, which does not come
 * from Maven Central; hands the work on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public BASE64Decoder() {
    }

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

/*
 * Wraps a caller-supplied key into a key record that is created and filled through an HIKM key
 * manager, with optional tracing. wrapKey first calls buildKeyBlock, which builds a label token
 * from a template and passes it to CSNBKRCJ, retrying when the label was generated. It then calls
 * applyKeyBlock, which passes the caller's key and that token to CSNBKRWJ. If that step throws,
 * parseStatus passes the same token to CSNBKRDJ before the failure is rethrown. checkReturnCode
 * uses parseStatus on its own and turns a non-zero return code into an exception. All instances
 * share the static debug handle, the component name and the message table built once at class
 * load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.MessageFormat;

public final class SymmetricKeyUtils extends Object {

    /**
     * Created in the constructor and used for all three native calls, so each instance talks to
     * the native layer through its own HIKM object.
     */
    private HIKM keyManager;
    private SecureRandom random;

    /**
     * Stays null when tracing is off; every method checks it before tracing, so nothing here needs
     * a debug handle to work.
     */
    private static Debug debug;
    private static String componentName;
    /**
     * Indexed by fixed positions throughout the class: index 11 is always used as a charset name
     * and 13 as the placeholder for absent buffers. Reordering entries would silently change
     * messages or break encoding calls.
     */
    private static final String[] strings;


    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        // The loop runs to pool.length, so the encoded array must hold at least 42 entries, or
        // class initialization fails with ArrayIndexOutOfBoundsException.
        String[] pool = new String[42];

        for (int i = 0; i < pool.length; i++) {
            // decodeChars runs first and copies the text into a fresh char array. decodeString
            // then rewrites that array in place and interns the result.
            pool[i] = decodeString(decodeChars(encoded[i]));
        }

        // The static field is assigned only once the whole pool is filled, so no method sees a
        // partly built table.
        strings = pool;
        // Tracing is enabled only if getInstance returns a non-null handle for this name.
        debug = Debug.getInstance(decodeString(decodeChars("")));
        componentName = decodeString(decodeChars(""));
    }

    public SymmetricKeyUtils() {
        super();

        keyManager = new HIKM();
        random = new SecureRandom();
    }

    /**
     * Returns the token buffer from buildKeyBlock after CSNBKRWJ has been given it together with
     * publicKey. A failure inside buildKeyBlock propagates directly, without any CSNBKRDJ call,
     * because it happens before the try block.
     */
    protected byte[] wrapKey(String privateKeyLabel, byte[] publicKey) {

        byte[] cipherText = null;

        if (debug != null) debug.entry(8192L,
                                       componentName, strings[29],
                                       privateKeyLabel+"" );

        // Create the key record and get its label buffer.
        byte[] privateWrappingKey =
                                buildKeyBlock( privateKeyLabel );

        // Only a RuntimeException triggers the CSNBKRDJ call on the new token. Errors must keep
        // that type, which every failure path in applyKeyBlock does.
        try {

            // Write the caller's key into the record.
            applyKeyBlock( privateWrappingKey, publicKey );

        } catch (RuntimeException e) {
            // Any exception from this call is swallowed so that it cannot hide the exception being
            // handled.
            try {
                // Clean up the record; errors here are ignored.
                parseStatus( privateWrappingKey );

            } catch (Exception ex) {
                // The original failure is rethrown below.
            }

            // The caller receives the original exception object, not a wrapper, and no exit trace
            // is written on this path.
            throw e;
        }

        if (debug != null) debug.exit(8192L,
                                       componentName, strings[29] );

        // The returned array is the same object passed to applyKeyBlock, not a copy.
        cipherText = privateWrappingKey;
        return cipherText;

    }

    /**
     * Queries the status of the record named by cliperText and returns normally only when the
     * return code is 0. The exception thrown for a non-zero code is raised inside the try, so the
     * catch below catches it and wraps it again. Callers therefore see a message built from
     * strings[38] plus the inner exception, and the exit trace is written twice.
     */
    protected void checkReturnCode(byte[] cliperText) {

        if (debug != null) debug.entry(8192L,
                                    componentName, strings[41]);

        Object[] nativeCallArray;
        int return_code;
        int reason_code;

        try {
            nativeCallArray =
                        parseStatus(cliperText);
            // parseStatus always fills both slots with Integer values before returning, so these
            // casts hold.
            return_code =
                        ((Integer)nativeCallArray[0]).intValue();
            reason_code =
                        ((Integer)nativeCallArray[1]).intValue();
              if ( 0 != return_code ) {
                // The pattern in strings[39] is formatted with the two-element array, so its {0}
                // and {1} arguments are the return code and the reason code.
                MessageFormat messageFormat =
                        new MessageFormat(strings[39]);

                RuntimeException e = new RuntimeException(strings[40] +
                        messageFormat.format(nativeCallArray));

                if (debug != null) {
                    debug.exception(16384L,
                                    componentName, strings[41],
                                    e);
                    debug.exit(16384L,
                            componentName, strings[41]);
                }

                throw e;
            }
        } catch ( Exception e ) {
            // The catch wraps every failure here, including a RuntimeException from parseStatus.
            RuntimeException excep =
               new RuntimeException(strings[38] + e);

            if (debug != null) {
                debug.exception(16384L,
                        componentName, strings[41], excep);
                debug.exit(16384L,
                        componentName, strings[41]);
            }

            throw excep;
        }
    }

    /**
     * Creates a record through CSNBKRCJ and returns the token whose leading bytes are the label. A
     * caller label gets exactly one attempt. A null or empty label gets a fresh generated label on
     * each attempt, up to tryLimit + 1 attempts. Every non-zero return code on the last attempt
     * throws.
     */
    private byte[] buildKeyBlock( String privateKeyLabel) {

        HexDumpEncoder encoder = null;
        // This 64-byte array is replaced on each attempt at the template assignment below, so its
        // size does not limit the token.
        byte[] keyToken = new byte[ 64 ];
        hikmNativeInteger return_code;
        hikmNativeInteger reason_code;
        byte[] exit_data;
        hikmNativeInteger exit_data_length;
        // These holders are read back after the native call as its return code, reason code and
        // exit data length. They are shared across attempts, so later trace lines show the
        // previous attempt's values before each call.
        return_code = new hikmNativeInteger(0);
        reason_code = new hikmNativeInteger(0);
        exit_data = new byte[0];
        exit_data_length = new hikmNativeInteger(0);
        byte[] privateKeyLabelBytes;

        // With i running from 0 to tryLimit inclusive, a value of 2 allows three attempts, for
        // example on generated labels i = 0, 1 and 2.
        int tryLimit = 2;

        if (debug != null) {
            debug.entry(8192L,
                        componentName, strings[17],
                        privateKeyLabel+"" );

            encoder = new HexDumpEncoder();
        }

        for (int i = 0; i <= tryLimit; i++) {

            // A null or empty label both select generation, so the caller cannot ask for an empty
            // label.
            if( (null == privateKeyLabel)
                || ("".equals(privateKeyLabel)) ) {

                // No label given: use a generated one.
                privateKeyLabelBytes = LabelUtils.generateLabel();


            } else {

                try {

                    // The label is upper-cased and then encoded with the charset named in
                    // strings[11]. Setting i to tryLimit below makes this the last iteration, so
                    // any non-zero result throws instead of retrying.
                    privateKeyLabelBytes =
                        privateKeyLabel.toUpperCase().getBytes(strings[11]);

                    // A caller-supplied label is not retried.
                    i = tryLimit;

                } catch (UnsupportedEncodingException e) {

                    if (debug != null) debug.exception(16384L,
                                            componentName, strings[17], e );

                    throw new InternalError(strings[5]);

                }
            }

            try {

                // The token is rebuilt from the template on every attempt, so bytes from an
                // earlier label never remain. The label bytes must fit within this template, or
                // the arraycopy below throws IndexOutOfBoundsException.
                keyToken = strings[18].getBytes(strings[11]);

            } catch (UnsupportedEncodingException e) {

                if (debug != null) debug.exception( 16384L,
                                            componentName, strings[17], e );

                throw new InternalError(strings[5]);

            }


            // Copy the label into the start of the token buffer.
            System.arraycopy( privateKeyLabelBytes, 0, keyToken, 0,
                    privateKeyLabelBytes.length );


            // Traces the inputs before the call, as a hex dump of exit_data and the token.
            if(null != debug) {

                String exit_data_str = strings[13];
                if (null != exit_data)
                    exit_data_str = encoder.encodeBuffer(exit_data);

                String keyToken_str =
                    encoder.encodeBuffer(keyToken);

                String debugMsg = strings[7] +
                    return_code.getValue() + strings[1] +
                    reason_code.getValue() + strings[15] +
                    exit_data_length.getValue() + strings[9] +
                    exit_data_str + strings[3] +
                    keyToken_str + "\n";

                debug.text(16384L,
                           componentName, strings[17],
                           debugMsg);
            }

            try {
               // An IllegalArgumentException from the native layer is rethrown as a
               // RuntimeException, which wrapKey's cleanup path expects.
               keyManager.CSNBKRCJ(return_code, reason_code,
                    exit_data_length, exit_data, keyToken);

            } catch (IllegalArgumentException e) {
                if (debug != null) {
                  debug.exception(16384L,
                               componentName, strings[17], e);
                 }

                throw new RuntimeException(strings[12] + e);
            }


            if(null != debug) {

                String exit_data_str = strings[13];
                if (null != exit_data)
                    exit_data_str = encoder.encodeBuffer(exit_data);

                String keyToken_str =
                    encoder.encodeBuffer(keyToken);

                String debugMsg = strings[6] +
                    return_code.getValue() + strings[1] +
                    reason_code.getValue() + strings[15] +
                    exit_data_length.getValue() + strings[9] +
                    exit_data_str + strings[3] +
                    keyToken_str + "\n";

                debug.text(16384L,
                           componentName, strings[17],
                           debugMsg);
            }


		    if(debug != null)
		        debug.text( 16384L,
		                componentName, strings[17],
		                strings[0] + return_code.getValue() +
		                strings[14] + reason_code.getValue() );

            // Return code 8 with reason 16036 has its own messages; all other non-zero codes use
            // strings[4]. With a generated label, a result of 8/16036 at i = 0 traces and loops, i
            // = 1 does the same, and at i = 2 a RuntimeException is thrown.
            if( (return_code.getValue() == 8) &&
                (reason_code.getValue() == 16036 ) ){
              if( i < tryLimit ) { // retry
                  if( debug != null )
                      debug.text( 16384L,
                                componentName, strings[17],
                                  strings[8] +
                                  return_code.getValue()+ strings[2] +
                            reason_code.getValue() + strings[16]);

              } else { // retries used up
                RuntimeException ruEx =
                          new RuntimeException(strings[8] +
                        return_code.getValue() + strings[2] +
                        reason_code.getValue() + strings[10]);

                if( debug != null )
                    debug.exception( 16384L,
                                         componentName, strings[17],
                                   ruEx);
                throw ruEx;
              }
            }  else if (return_code.getValue() != 0) {

                // Same limit rule for any other non-zero code: trace and retry while i < tryLimit,
                // otherwise throw with both codes in the message.
                if (i >= tryLimit) { // retries used up
                       RuntimeException ruEx =
                             new RuntimeException(strings[4] +
                               return_code.getValue() + strings[2] + reason_code.getValue());
                       if( debug != null )
                           debug.exception( 16384L,
                                                componentName, strings[17],
                               ruEx);
                       throw ruEx;

                }  else {
                       if( debug != null )
                           debug.text( 16384L,
                                   componentName, strings[17],
                                   strings[4] + return_code.getValue() +
                                   strings[2] + reason_code.getValue() );
                }
            } else {
                // A return code of 0 ends the loop at once with the token that succeeded.
                return keyToken;
            }
        }

        return keyToken;
    }

     /**
      * Makes one CSNBKRWJ call with the caller's key and the token. A non-zero return code, or an
      * IllegalArgumentException from the call, becomes a RuntimeException, which wrapKey relies on
      * to run its CSNBKRDJ call.
      */
     private void applyKeyBlock( byte[] privateWrappingKey,
                                byte[] publicKey) {

        HexDumpEncoder encoder = null;

        hikmNativeInteger return_code;
        hikmNativeInteger reason_code;
        byte[] exit_data;
        hikmNativeInteger exit_data_length;
        return_code = new hikmNativeInteger(0);
        reason_code = new hikmNativeInteger(0);
        exit_data = new byte[0];
        exit_data_length = new hikmNativeInteger(0);

        if(debug != null) {
            debug.entry( 8192L,
                    componentName, strings[37]);

            encoder = new HexDumpEncoder();
        }

        if(null != debug) {

            String exit_data_str = strings[13];
            if (null != exit_data)
                exit_data_str = encoder.encodeBuffer(exit_data);

            // publicKey is dumped unconditionally when tracing, so it must not be null while debug
            // is active.
            String publicKey_str = encoder.encodeBuffer(publicKey);

            String keyToken_str =
                encoder.encodeBuffer(privateWrappingKey);

            String debugMsg = strings[34] +
                return_code.getValue() + strings[1] +
                reason_code.getValue() + strings[15] +
                exit_data_length.getValue() + strings[9] +
                exit_data_str + strings[32] +
                publicKey_str + strings[3] +
                keyToken_str + "\n";

            debug.text(16384L,
                       componentName, strings[17],
                       debugMsg);
        }

      try {
            keyManager.CSNBKRWJ(return_code, reason_code,
                    exit_data_length, exit_data, publicKey, privateWrappingKey);
            } catch (IllegalArgumentException e) {
                if (debug != null) {
                  debug.exception(16384L,
                               componentName, strings[37], e);
                 }

                throw new RuntimeException(strings[30] + e);
            }


      if(null != debug) {

          String exit_data_str = strings[13];
          if (null != exit_data)
              exit_data_str = encoder.encodeBuffer(exit_data);

          String publicKey_str = encoder.encodeBuffer(publicKey);

          String keyToken_str =
              encoder.encodeBuffer(privateWrappingKey);

          String debugMsg = strings[35] +
              return_code.getValue() + strings[1] +
              reason_code.getValue() + strings[15] +
              exit_data_length.getValue() + strings[9] +
              exit_data_str + strings[32] +
              publicKey_str + strings[33] +
              keyToken_str + "\n";

          debug.text(16384L,
                     componentName, strings[17],
                     debugMsg);
      }

      // Any non-zero return code fails at once; unlike buildKeyBlock, this step has no retry.
      if(return_code.getValue() != 0) {

        RuntimeException ruEx =
                new RuntimeException(
            strings[31] +
              return_code.getValue() + strings[2] +
              reason_code.getValue() );

        if( debug != null )
          debug.exception( 16384L,
                               componentName,
                       strings[37], ruEx);
        throw ruEx;
    }

    if( debug != null )
        debug.text( 16384L,
                        componentName, strings[37],
                strings[36] + return_code.getValue() +
                strings[14] + reason_code.getValue() );
  }

   /**
   * Calls CSNBKRDJ for the record named by the given label buffer.
   *
   * @param tag the label buffer.
   * @return Object[] of length 2 holding the <code>java.lang.Integer</code>
   * return code and reason code.
   * @exception RuntimeException if the encoding is not supported or the
   * native call rejects its arguments.
   */

    private Object[] parseStatus(byte[] tag) {

        // The -1 placeholders are overwritten right after the native call. Any failure before that
        // point leaves by exception, so callers never receive them.
        Object[] result = { new Integer(-1),
                            new Integer(-1) };

        HexDumpEncoder encoder = null;

        hikmNativeInteger tag_count;
        hikmNativeInteger return_code;
        hikmNativeInteger reason_code;
        byte[] exit_data;
        hikmNativeInteger exit_data_length;
        // A count of 1 is passed along with the two tag buffers.
        tag_count = new hikmNativeInteger(1);
        return_code = new hikmNativeInteger(0);
        reason_code = new hikmNativeInteger(0);
        exit_data = new byte[0];
        exit_data_length = new hikmNativeInteger(0);

        byte[] tag1 = null;
    byte[] tag2 = null;

        if(debug != null) {
            debug.entry( 8192L,
                    componentName, strings[24]);

            encoder = new HexDumpEncoder();
        }

    try {
      // tag1 is a fixed value from the table, encoded with the same charset as the labels.
      tag1 = (new String(strings[21]))
                    .getBytes(strings[11]);

      // tag2 re-encodes the caller's label bytes: it decodes them with the charset in strings[28],
      // then encodes them with the one in strings[11].
      tag2 = (new String(tag, strings[28]))
                    .getBytes(strings[11]);

    } catch (UnsupportedEncodingException e) {

                throw new RuntimeException(e);

    }

        try {
            if(debug != null) {

                String exit_data_str = strings[13];
                if (null != exit_data)
                    exit_data_str = encoder.encodeBuffer(exit_data);

                String tag2_str = strings[13];
                if (null != tag2)
                    tag2_str= encoder.encodeBuffer(tag2);

                String tag1_str = strings[13];
                if (null != tag1)
                    tag1_str = encoder.encodeBuffer(tag1);

                String debugMsg = strings[25] +
                    return_code.getValue() +
                    strings[1] + reason_code.getValue() +
                    strings[15] + exit_data_length.getValue() +
                    strings[9] +
                    exit_data_str + strings[22] +
                    tag_count.getValue() + strings[19] +
                    tag1_str + strings[3] +
                    tag2_str + "\n";

                debug.text(16384L,
                           componentName, strings[24],
                           debugMsg);
            }
              // Unlike the other two native calls, a non-zero return code here does not throw; it
              // is only reported through result for the caller to judge.
              keyManager.CSNBKRDJ(return_code, reason_code,
                                               exit_data_length, exit_data,
                                               tag_count, tag1, tag2);
            result[0] = new Integer(return_code.getValue());
            result[1] = new Integer(reason_code.getValue());

            if(debug != null) {

                String exit_data_str = strings[13];
                if (null != exit_data)
                    exit_data_str = encoder.encodeBuffer(exit_data);

                String tag2_str = strings[13];
               if (null != tag2)
                   tag2_str= encoder.encodeBuffer(tag2);

                String tag1_str = strings[13];
                if (null != tag1)
                    tag1_str = encoder.encodeBuffer(tag1);

                String debugMsg = strings[26] +
                    return_code.getValue() +
                    strings[1] + reason_code.getValue() +
                    strings[15] + exit_data_length.getValue() +
                    strings[9] +
                    exit_data_str + strings[22] +
                    tag_count.getValue() + strings[23] +
                    tag1_str + strings[20] +
                    tag2_str + "\n";

                debug.text(16384L,
                           componentName, strings[24],
                           debugMsg);
            }
        } catch (IllegalArgumentException e) {

              // Wrapped without a message prefix, unlike the other native-call failures in this
              // class.
              throw new RuntimeException(e);
            }


        if( debug != null )
            debug.text( 16384L,
                        componentName, strings[24],
                strings[27] + return_code.getValue() +
                strings[14] + reason_code.getValue() );

        return result;
    }

    // Decoder: a string of one character has its first character flipped.
    private static char[] decodeChars(String s) {

       // toCharArray returns a new array, so the in-place changes here and in decodeString never
       // touch the source string. Only a one-character input is changed here; it is then XORed
       // again by decodeString with key 90 at index 0.
       char[] ca = s.toCharArray();
       if (ca.length == 1) {
           ca[0] ^= 0x007F;
       }
       return ca;
    }

    // Decoder: each character is XORed with a key that repeats every five positions.
    private static String decodeString(char[] ca) {

        // The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2, so that
        // character is XORed with 55; index 10 wraps back to 90.
        for (int i = 0; i < ca.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 127;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }

        // Interning makes equal entries share one String instance.
        return new String(ca).intern();

    }
}

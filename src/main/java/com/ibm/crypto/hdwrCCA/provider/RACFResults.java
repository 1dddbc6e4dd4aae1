/*
 * Turns a binary results area into either a normal return or an IOException whose message
 * describes the failure. The static initializer first fills a 55-entry string table, then sets the
 * trace object, the class name and the code-page name, and every method reads those. checkResults
 * reads four big-endian ints from resultsBytes (function code, return code, error code, reason).
 * It returns when the area is absent or all three codes are zero; otherwise it picks a category
 * string from the codes, adds the alias, the user ID and the codes, and throws. zByteArrayToString
 * decodes the user ID and alias bytes with the stored code page.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Instances hold the raw results area and the identity bytes that checkResults reports, while the
 * class-wide table, trace object and code page come from the static initializer.
 */
public class RACFResults { 
    // Results data area: function code, RACF return code, RACF error code, reason code
    private byte[]  resultsBytes = null;
    /**
     * User ID bytes in the stored code page; when null, the user ID part is left out of the
     * failure message.
     */
    private byte[]	useridBytes = null;
    /**
     * Alias bytes, decoded the same way as the user ID; null leaves the alias part out of the
     * message.
     */
    private byte[]	aliasBytes = null;

    /**
     * Function codes compared with the first int of the results area to choose function-specific
     * categories; any other function code gets only the general categories or the fallback.
     */
    private final static int   functionNewRing     = 7;
    private final static int   functionDataPut     = 8;
    private final static int   functionDataRemove  = 9;
    private final static int   functionDataRefresh = 11;

    /**
     * Set once by the static initializer and possibly null, which turns every trace call in the
     * class into a no-op because each call is guarded.
     */
    private static Debug debug;
    /**
     * Class name passed to every trace call, set by the static initializer.
     */
    private static String className;
    /**
     * Charset name handed to new String(byte[], String); if the runtime does not support it,
     * zByteArrayToString throws IOException.
     */
    private static String CodePage_Cp1047;
    /**
     * Table of message parts and trace labels, read at fixed indexes by the methods; the
     * initializer fills all 55 entries, 0 through 54, before assigning it.
     */
    private final static String[] strings;
    // Decodes the string table, then the debug name, class name and code page
    static {
        // Holds one entry per decoding state from -1 through 53; index i always runs one ahead of
        // the state number, so state 53 fills the last index, 54.
        String[] temp = new String[55];
        String[] tempvar = temp;
        {
            // State -1 is handled by the default branch, which stores the first decoded string at
            // index 0 and moves to state 0.
            int state = -1;
            String s = "";
            // Labelled so the innermost code can leave the whole decoding loop at once; the outer
            // for has no condition, so that labelled break is its only exit.
            decode:
            for (int i = 0;;) {
                // Each pass transforms the current source string: a one-character string is first
                // XORed with 47, then every character is XORed with one of five values chosen by
                // its position modulo 5.
                char[] chars = s.toCharArray();
                if (chars.length == 1)
                    chars[0] ^= 47;
                for (int j = 0; j < chars.length; j++)
                    switch (j % 5) {
                    case 0:
                        chars[j] ^= 0x24;
                        break;
                    case 1:
                        chars[j] ^= 0x2e;
                        break;
                    case 2:
                        chars[j] ^= 0x56;
                        break;
                    case 3:
                        chars[j] ^= 0x61;
                        break;
                    default:
                        chars[j] ^= 0x2f;
                        break;
                    }
                // Interning makes equal decoded strings share one instance.
                String string = new String(chars).intern();
                // Each case stores the decoded string at index i, then sets the next index, the
                // next source string and the next state, so entries are filled strictly in order,
                // one per pass.
                switch (state) {
                default:
                    temp[i] = string;
                    tempvar = temp;
                    i = 1;
                    s = "";
                    state = 0;
                    break;
                case 0:
                    temp[i] = string;
                    tempvar = temp;
                    i = 2;
                    s = "";
                    state = 1;
                    break;
                case 1:
                    temp[i] = string;
                    tempvar = temp;
                    i = 3;
                    s = "";
                    state = 2;
                    break;
                case 2:
                    temp[i] = string;
                    tempvar = temp;
                    i = 4;
                    s = "";
                    state = 3;
                    break;
                case 3:
                    temp[i] = string;
                    tempvar = temp;
                    i = 5;
                    s = "";
                    state = 4;
                    break;
                case 4:
                    temp[i] = string;
                    tempvar = temp;
                    i = 6;
                    s = "";
                    state = 5;
                    break;
                case 5:
                    temp[i] = string;
                    tempvar = temp;
                    i = 7;
                    s = "";
                    state = 6;
                    break;
                case 6:
                    temp[i] = string;
                    tempvar = temp;
                    i = 8;
                    s = "";
                    state = 7;
                    break;
                case 7:
                    temp[i] = string;
                    tempvar = temp;
                    i = 9;
                    s = "";
                    state = 8;
                    break;
                case 8:
                    temp[i] = string;
                    tempvar = temp;
                    i = 10;
                    s = "";
                    state = 9;
                    break;
                case 9:
                    temp[i] = string;
                    tempvar = temp;
                    i = 11;
                    s = "";
                    state = 10;
                    break;
                case 10:
                    temp[i] = string;
                    tempvar = temp;
                    i = 12;
                    s = "";
                    state = 11;
                    break;
                case 11:
                    temp[i] = string;
                    tempvar = temp;
                    i = 13;
                    s = "";
                    state = 12;
                    break;
                case 12:
                    temp[i] = string;
                    tempvar = temp;
                    i = 14;
                    s = "";
                    state = 13;
                    break;
                case 13:
                    temp[i] = string;
                    tempvar = temp;
                    i = 15;
                    s = "";
                    state = 14;
                    break;
                case 14:
                    temp[i] = string;
                    tempvar = temp;
                    i = 16;
                    s = "";
                    state = 15;
                    break;
                case 15:
                    temp[i] = string;
                    tempvar = temp;
                    i = 17;
                    s = "";
                    state = 16;
                    break;
                case 16:
                    temp[i] = string;
                    tempvar = temp;
                    i = 18;
                    s = "";
                    state = 17;
                    break;
                case 17:
                    temp[i] = string;
                    tempvar = temp;
                    i = 19;
                    s = "";
                    state = 18;
                    break;
                case 18:
                    temp[i] = string;
                    tempvar = temp;
                    i = 20;
                    s = "";
                    state = 19;
                    break;
                case 19:
                    temp[i] = string;
                    tempvar = temp;
                    i = 21;
                    s = "";
                    state = 20;
                    break;
                case 20:
                    temp[i] = string;
                    tempvar = temp;
                    i = 22;
                    s = "";
                    state = 21;
                    break;
                case 21:
                    temp[i] = string;
                    tempvar = temp;
                    i = 23;
                    s = "";
                    state = 22;
                    break;
                case 22:
                    temp[i] = string;
                    tempvar = temp;
                    i = 24;
                    s = "";
                    state = 23;
                    break;
                case 23:
                    temp[i] = string;
                    tempvar = temp;
                    i = 25;
                    s = "";
                    state = 24;
                    break;
                case 24:
                    temp[i] = string;
                    tempvar = temp;
                    i = 26;
                    s = "";
                    state = 25;
                    break;
                case 25:
                    temp[i] = string;
                    tempvar = temp;
                    i = 27;
                    s = "";
                    state = 26;
                    break;
                case 26:
                    temp[i] = string;
                    tempvar = temp;
                    i = 28;
                    s = "";
                    state = 27;
                    break;
                case 27:
                    temp[i] = string;
                    tempvar = temp;
                    i = 29;
                    s = "";
                    state = 28;
                    break;
                case 28:
                    temp[i] = string;
                    tempvar = temp;
                    i = 30;
                    s = "";
                    state = 29;
                    break;
                case 29:
                    temp[i] = string;
                    tempvar = temp;
                    i = 31;
                    s = "";
                    state = 30;
                    break;
                case 30:
                    temp[i] = string;
                    tempvar = temp;
                    i = 32;
                    s = "";
                    state = 31;
                    break;
                case 31:
                    temp[i] = string;
                    tempvar = temp;
                    i = 33;
                    s = "";
                    state = 32;
                    break;
                case 32:
                    temp[i] = string;
                    tempvar = temp;
                    i = 34;
                    s = "";
                    state = 33;
                    break;
                case 33:
                    temp[i] = string;
                    tempvar = temp;
                    i = 35;
                    s = "";
                    state = 34;
                    break;
                case 34:
                    temp[i] = string;
                    tempvar = temp;
                    i = 36;
                    s = "";
                    state = 35;
                    break;
                case 35:
                    temp[i] = string;
                    tempvar = temp;
                    i = 37;
                    s = "";
                    state = 36;
                    break;
                case 36:
                    temp[i] = string;
                    tempvar = temp;
                    i = 38;
                    s = "";
                    state = 37;
                    break;
                case 37:
                    temp[i] = string;
                    tempvar = temp;
                    i = 39;
                    s = "";
                    state = 38;
                    break;
                case 38:
                    temp[i] = string;
                    tempvar = temp;
                    i = 40;
                    s = "";
                    state = 39;
                    break;
                case 39:
                    temp[i] = string;
                    tempvar = temp;
                    i = 41;
                    s = "";
                    state = 40;
                    break;
                case 40:
                    temp[i] = string;
                    tempvar = temp;
                    i = 42;
                    s = "";
                    state = 41;
                    break;
                case 41:
                    temp[i] = string;
                    tempvar = temp;
                    i = 43;
                    s = "";
                    state = 42;
                    break;
                case 42:
                    temp[i] = string;
                    tempvar = temp;
                    i = 44;
                    s = "";
                    state = 43;
                    break;
                case 43:
                    temp[i] = string;
                    tempvar = temp;
                    i = 45;
                    s = "";
                    state = 44;
                    break;
                case 44:
                    temp[i] = string;
                    tempvar = temp;
                    i = 46;
                    s = "";
                    state = 45;
                    break;
                case 45:
                    temp[i] = string;
                    tempvar = temp;
                    i = 47;
                    s = "";
                    state = 46;
                    break;
                case 46:
                    temp[i] = string;
                    tempvar = temp;
                    i = 48;
                    s = "";
                    state = 47;
                    break;
                case 47:
                    temp[i] = string;
                    tempvar = temp;
                    i = 49;
                    s = "";
                    state = 48;
                    break;
                case 48:
                    temp[i] = string;
                    tempvar = temp;
                    i = 50;
                    s = "";
                    state = 49;
                    break;
                case 49:
                    temp[i] = string;
                    tempvar = temp;
                    i = 51;
                    s = "";
                    state = 50;
                    break;
                case 50:
                    temp[i] = string;
                    tempvar = temp;
                    i = 52;
                    s = "";
                    state = 51;
                    break;
                case 51:
                    temp[i] = string;
                    tempvar = temp;
                    i = 53;
                    s = "";
                    state = 52;
                    break;
                case 52:
                    temp[i] = string;
                    tempvar = temp;
                    i = 54;
                    s = "";
                    state = 53;
                    break;
                case 53:
                    temp[i] = string;
                    tempvar = temp;
                    // strings is final, and this is its single assignment, made only after all 55
                    // entries are in place.
                    strings = temp;
                    String s1 = "";
                    // A second loop with the same character transform sets three fields in order:
                    // k of -1 gives the trace instance, 0 the class name, 1 the code-page name.
                    for (int k = -1;;) {
                        char[] chars1 = s1.toCharArray();
                        // Same one-character and modulo-5 transform as the first loop, applied to
                        // each field's source string.
                        if (chars1.length == 1)
                            chars1[0] ^= 47;
                        for (int l = 0; l < chars1.length; l++)
                            switch (l % 5) {
                            case 0:
                                chars1[l] ^= 0x24;
                                break;
                            case 1:
                                chars1[l] ^= 0x2e;
                                break;
                            case 2:
                                chars1[l] ^= 0x56;
                                break;
                            case 3:
                                chars1[l] ^= 0x61;
                                break;
                            default:
                                chars1[l] ^= 0x2f;
                                break;
                            }
						
                        String s2 = new String(chars1).intern();
                        switch (k) {
                        default:
                            // Gets the trace object from the decoded name; every method checks it
                            // for null before tracing.
                            debug = Debug.getInstance(s2);
                            k = 0;
                            s1 = "";
                            break;
                        case 0:
                            className = s2;
                            k = 1;
                            s1 = "";
                            break;
                        case 1:
                            CodePage_Cp1047 = s2;
                            // Leaves both loops and ends static initialization; the code-page name
                            // is set last, and the class is ready before any method runs.
                            break decode;
                        }
                    }

                }
            }
        }
    }

    /**
     * Only traces entry and exit; the three byte arrays stay null, so checkResults on a new
     * instance returns at once.
     */
    public RACFResults(){
        if(debug != null)
            debug.entry(0x4000L, className, strings[0]);
        if(debug != null)
            debug.exit(0x4000L, className, strings[0]);
    }
	
    /**
     * Returns normally only when resultsBytes is null or the three codes are all zero. Every other
     * input ends in an IOException, either because the area is too short to read or carrying the
     * failure message built below. The trace label entry 40 is used for every trace call here, so
     * entries and exits pair up.
     */
    public void checkResults() throws IOException {
	
        if(debug != null)
            debug.entry(0x4000L, className, strings[40]);
	
        // A missing area is treated as nothing to check, not as a failure.
        if (resultsBytes == null) {
            if(debug != null)
                debug.text(0x4000L, className, strings[40], strings[47]);
	
            if(debug != null)
                debug.exit(0x4000L, className, strings[40]);
            return;
        }
	
        // DataInputStream.readInt reads four bytes big-endian, so the area needs at least 16
        // bytes; any bytes after the first 16 are ignored.
        ByteArrayInputStream str = new ByteArrayInputStream(resultsBytes);
        DataInputStream dstr = new DataInputStream(str);
	
        String targetString = null; 
	
        int racfRC = 0;
        int racerfRC = 0; 
        int racfReason = 0; 
        int functionCode = 0;
	
        // Fields are read in layout order; an area shorter than 16 bytes makes readInt throw
        // EOFException, which is caught and rethrown below.
        try {
            functionCode = dstr.readInt();
            racfRC = dstr.readInt();
            racerfRC = dstr.readInt();
            racfReason  = dstr.readInt();
            dstr.close();
        } catch (IOException e) {
            if(debug != null)
                debug.exception(0x4000L, className, strings[40], e);
            // Only the original exception's message is kept, behind a table prefix, and the
            // exception is not chained as a cause.
            throw new IOException( strings[4] + e.getMessage() );
        }
	
        // The success test ignores functionCode, so all-zero codes return normally whatever the
        // function code is.
        if  ( racfRC == 0 &&
            racerfRC == 0 &&
            racfReason == 0 ) {
            if(debug != null)
                debug.text(0x4000L, className, strings[40], strings[12]);
	
            if(debug != null)
                debug.exit(0x4000L, className, strings[40]);
            return;
        }
	
        // Builds the three codes as decimal text joined by the same separator entry; for codes 8,
        // 8 and 0x30 the numbers read 8, 8 and 48.
        String strReturnCodes = String.valueOf(racfRC) + strings[27] +
            String.valueOf(racerfRC) + strings[27] +
            String.valueOf(racfReason) + "";
	
        // convert User ID from EBCDIC codepage to Native
        String strUserId = zByteArrayToString(useridBytes);
        String strAlias = zByteArrayToString(aliasBytes);
	
        // A null from zByteArrayToString, meaning no bytes were supplied, becomes an empty string
        // so the concatenation below adds nothing; otherwise a label entry is put in front.
        strUserId = strUserId == null ? "" : strings[48] + strUserId + "";
        strAlias =	strAlias == null ? "" : strings[5] + strAlias + "";
	
        // Categorize the failure from the return and reason codes, first generally,
        // then by the function that was called.
        String ringCategory = null;
        // Leading category part of the message; only the refresh function replaces it.
        String newCategory = new String( strings[13] );

        // General categories come first: return code 4 with zero error and reason, or return and
        // error code both 8 with one of eight reason values. Any other combination leaves
        // ringCategory null at this point.
        if ( racfRC == 4 && racerfRC == 0 && racfReason == 0 ) {
            ringCategory = new String(strings[20]);
        } else if ( racfRC == 8 && racerfRC == 8 ) {
            switch( racfReason ) {
                case 0x00000004:
                    ringCategory = new String(strings[28]);
                    break;
                case 0x00000008:
                    ringCategory = new String(strings[34]);
                    break;
                case 0x0000000C:
                    ringCategory = new String(strings[41]);
                    break;
                case 0x00000010:
                    ringCategory = new String(strings[49]);
                    break;
                case 0x00000014:
                    ringCategory = new String(strings[6]);
                    break;
                case 0x00000018:
                    ringCategory = new String(strings[14]);
                    break;
                case 0x0000001C:
                    ringCategory = new String(strings[21]);
                    break;
                case 0x00000048:
                    ringCategory = new String(strings[29]);
                    break;
            }
        }
	
        // The reason values tested in this switch never match those in the general step above, so
        // a category set there is not overwritten for any shown combination. Function codes other
        // than 7, 8, 9 and 11 skip this step.
        switch (functionCode) {
	
            case functionNewRing:
	
                // New-ring failures get a specific category only for return and error code 8 with
                // reasons 0x20, 0x24, 0x28 or 0x2C.
                if (racfRC       == 8 &&
                    racerfRC     == 8) {
                    switch (racfReason) {
                        case 0x00000020:
                            ringCategory = new String(strings[35]);
                            break;
                        case 0x00000024:
                            ringCategory = new String(strings[42]);
                            break;
                        case 0x00000028:
                            ringCategory = new String(strings[50]);
                            break;
                        case 0x0000002C:
                            ringCategory = new String(strings[7]);
                            break;
                    }
                }
                break;
	
            case functionDataPut:
	
                // Put has two groups: code pair 4/4 with reasons 0 to 0x10 in steps of 4, and pair
                // 8/8 with reasons 0x20 to 0x5C, skipping 0x48 and 0x58. For example, codes 8, 8,
                // 0x30 miss the general switch and get entry 31 here.
                if ((racfRC    == 4 &&
                    racerfRC     == 4)) {
                    switch (racfReason) {
                        case 0x00000000:
                            ringCategory = new String(strings[15]);
                            break;
                        case 0x00000004:
                            ringCategory = new String(strings[22]);
                            break;
                        case 0x00000008:
                            ringCategory = new String(strings[30]);
                            break;
                        case 0x0000000C:
                            ringCategory = new String(strings[36]);
                            break;
                        case 0x00000010:
                            ringCategory = new String(strings[43]);
                            break;
                    }
                } else if ( (racfRC    == 8 &&
                    racerfRC     == 8) ) {
                    switch (racfReason) {
                        case 0x00000020:
                            ringCategory = new String(strings[51]);
                            break;
                        case 0x00000024:
                            ringCategory = new String(strings[8]);
                            break;
                        case 0x00000028:
                            ringCategory = new String(strings[16]);
                            break;
                        case 0x0000002C:
                            ringCategory = new String(strings[23]);
                            break;
                        case 0x00000030:
                            ringCategory = new String(strings[31]);
                            break;
                        case 0x00000034:
                            ringCategory = new String(strings[37]);
                            break;
                        case 0x00000038:
                            ringCategory = new String(strings[44]);
                            break;
                        case 0x0000003C:
                            ringCategory = new String(strings[52]);
                            break;
                        case 0x00000040:
                            ringCategory = new String(strings[9]);
                            break;
                        case 0x00000044:
                            ringCategory = new String(strings[17]);
                            break;
                        case 0x0000004C:
                            ringCategory = new String(strings[24]);
                            break;
                        case 0x00000050:
                            ringCategory = new String(strings[32]);
                            break;
                        case 0x00000054:
                            ringCategory = new String(strings[38]);
                            break;
                        case 0x0000005C:
                            ringCategory = new String(strings[45]);
                            break;
                    }
                }
                break;
	
            // Remove shares two entries with put: reason 0x20 maps to entry 51 in both, and entry
            // 38 serves remove's reason 0x28 as well as put's 0x54.
            case functionDataRemove:
	
                if (racfRC    == 4 &&
                    racerfRC     == 4) {
                    switch (racfReason) {
                        case 0x00000000:
                            ringCategory = new String(strings[18]);
                            break;
                        case 0x00000004:
                            ringCategory = new String(strings[25]);
                            break;
                        case 0x00000008:
                            ringCategory = new String(strings[33]);
                            break;
                        case 0x0000000C:
                            ringCategory = new String(strings[39]);
                            break;
                    }
                } else if (racfRC    == 8 &&
                    racerfRC     == 8) {
                    switch (racfReason) {
                        case 0x00000020:
                            ringCategory = new String(strings[51]);
                            break;
                        case 0x00000024:
                            ringCategory = new String(strings[46]);
                            break;
                        case 0x00000028:
                            ringCategory = new String(strings[38]);
                            break;
                    }
                }
                break;
	
            case functionDataRefresh:
                // Refresh is the only function that swaps the leading category. Its only specific
                // case is codes 4, 4 and 0; other refresh failures keep a general category or
                // reach the fallback.
                newCategory = new String(strings[53]);
                if (racfRC    == 4 &&
                    racerfRC     == 4 &&
                    racfReason    == 0) {
                    ringCategory = new String(strings[10]);
                }
                break;
        }
	
        // Fall back to a generic category when none matched.
        if (ringCategory == null) {
            // Reached, for example, by codes 12, 0, 0 under any function, since every earlier test
            // needs a return code of 4 or 8.
            ringCategory = new String(strings[54]);
        }
	
        // Message order: prefix entry, leading category, ring category, a label with the decimal
        // function code, the alias and user ID parts (possibly empty), then a label and the return
        // codes. For function 8 with codes 8, 8, 0x30 it carries 8, then 8, 8 and 48.
        StringBuffer sStrBuffer = new StringBuffer( strings[11] + newCategory + ringCategory +
                                                        strings[19] + String.valueOf( functionCode ) +
                                                        strAlias + strUserId +
                                                        strings[26] + strReturnCodes);
	
        targetString = sStrBuffer.toString();
        if (debug != null)
            debug.text(0x4000L, className, strings[40], targetString);
	
        if (debug != null)
            debug.exit(0x4000L, className, strings[40]);
	
        // Always thrown once this point is reached; the trace exit is written first because
        // nothing after the throw runs.
        throw (new IOException( targetString ));
	
    }
	
    /**
     * Returns null, not an empty string, for a null array, which checkResults uses to drop the
     * matching message part; an empty array gives an empty string. An unsupported charset surfaces
     * as IOException.
     */
    public static String zByteArrayToString (byte[] byteArray) throws IOException {
        if(debug != null)
            debug.entry(0x4000L, className, strings[2]);
	
        String targetString = null; 
	
        if (byteArray == null) {
            if(debug != null)
                debug.text(0x4000L, className, strings[2], strings[3]);
	
            if(debug != null)
                debug.exit(0x4000L, className, strings[2]);
            return targetString;
        }
	
        try {
            // Decodes with the charset named by CodePage_Cp1047, which the static initializer sets
            // before any call can happen.
            targetString = new String( byteArray, CodePage_Cp1047 );
        } catch (UnsupportedEncodingException e) {
            if(debug != null)
                debug.exception(0x4000L, className, strings[2], e);
            // The cause is appended as text through its toString, not chained to the new
            // exception.
            throw new IOException(strings[1] + e);
        }
        if(debug != null)
            debug.exit(0x4000L, className, strings[2], targetString);

        return targetString;
    }
}

/*
 * Holds which crypto hardware features and ICSF level the system reports, in static fields shared
 * by every instance. A static initializer builds a 77-entry string table through two
 * character-mixing helpers and resets every flag to false and the level to an empty string. The
 * constructor then has a probe object fill this instance and an eight-byte level buffer, turns the
 * buffer into the level string and derives three level flags from it. Each getter returns one
 * static field and traces the exit when tracing is on. Until a constructor runs, every getter
 * returns only the static initializer's defaults.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;

/**
 * This class represents the state of the crypto card, including cards
 * present, ICSF level and any installed patches.
 *
 */

final class CryptoCapabilities {

   /**
    * Tracing channel created in the static initializer; every use in this class tests it for null
    * first, so a null value silently turns all tracing off.
    */
   private static Debug debug;
   /**
    * Source name passed as the class argument of every trace call below.
    */
   private static String className;
   /**
    * Appended to the first traced line and to the first printed line of the capability table.
    */
   private static String extractTime;
   /**
    * Capability flags are static, so every instance reads and overwrites the same values; the
    * static initializer sets each one to false before any constructor runs.
    */
   private static boolean IsPCICAPresent;
   private static boolean IsPCIXCCPresent;
   private static boolean IsPCICCPresent;
   private static boolean IsCryptoAssistPresent;
   private static boolean IsDESCryptoAssistPresent;
   private static boolean Is3DESCryptoAssistPresent;
   private static boolean IsICSFPresent;
   private static boolean IsSHACryptoAssistPresent;
   private static boolean Is4096RNGLSupported;
   /**
    * Level text built from the probe's eight bytes; isLevelAtLeast reads its characters 3 to 6, so
    * it must be set before that helper is called.
    */
   private static String ICSFlevel;
   private static boolean IsSHA256CryptoAssistPresent;
   private static boolean IsSHA512CryptoAssistPresent;
   private static boolean IsAES128CryptoAssistPresent;
   private static boolean IsAES192CryptoAssistPresent;
   private static boolean IsAES256CryptoAssistPresent;
   private static boolean IsHCR7780OrLaterPresent;
   private static boolean IsHCR7770OrLaterPresent;
   private static boolean IsHCR7751OrLaterPresent;
   private static boolean Is64Bit;
   /**
    * Message and method-name table, filled once by the static initializer and read by fixed index
    * throughout the class; its size must match the 77 initializer steps.
    */
   private static final String[] strings = new String[77];
   static {int state = -1;
	   // Every table entry and the three fields set after the loop are produced from this same
	   // source value.
	   String x = "";
	   // Starts at -1 because each step pre-increments it, so the first step writes index 0.
	   int string = -1;
	   // Runs the states from -1 through 75, 77 steps in all, each storing the next entry and
	   // moving to the next state; continue skips the break after the switch until the last state.
	   for (;;) {
	      switch (state) {
	      case -1: strings[++string] = fromXorChars(toXorChars(x)); state = 0; continue;
	      case 0: strings[++string] = fromXorChars(toXorChars(x)); state = 1; continue;
	      case 1: strings[++string] = fromXorChars(toXorChars(x)); state = 2; continue;
	      case 2: strings[++string] = fromXorChars(toXorChars(x)); state = 3; continue;
	      case 3: strings[++string] = fromXorChars(toXorChars(x)); state = 4; continue;
	      case 4: strings[++string] = fromXorChars(toXorChars(x)); state = 5; continue;
	      case 5: strings[++string] = fromXorChars(toXorChars(x)); state = 6; continue;
	      case 6: strings[++string] = fromXorChars(toXorChars(x)); state = 7; continue;
	      case 7: strings[++string] = fromXorChars(toXorChars(x)); state = 8; continue;
	      case 8: strings[++string] = fromXorChars(toXorChars(x)); state = 9; continue;
	      case 9: strings[++string] = fromXorChars(toXorChars(x)); state = 10; continue;
	      case 10: strings[++string] = fromXorChars(toXorChars(x)); state = 11; continue;
	      case 11: strings[++string] = fromXorChars(toXorChars(x)); state = 12; continue;
	      case 12: strings[++string] = fromXorChars(toXorChars(x)); state = 13; continue;
	      case 13: strings[++string] = fromXorChars(toXorChars(x)); state = 14; continue;
	      case 14: strings[++string] = fromXorChars(toXorChars(x)); state = 15; continue;
	      case 15: strings[++string] = fromXorChars(toXorChars(x)); state = 16; continue;
	      case 16: strings[++string] = fromXorChars(toXorChars(x)); state = 17; continue;
	      case 17: strings[++string] = fromXorChars(toXorChars(x)); state = 18; continue;
	      case 18: strings[++string] = fromXorChars(toXorChars(x)); state = 19; continue;
	      case 19: strings[++string] = fromXorChars(toXorChars(x)); state = 20; continue;
	      case 20: strings[++string] = fromXorChars(toXorChars(x)); state = 21; continue;
	      case 21: strings[++string] = fromXorChars(toXorChars(x)); state = 22; continue;
	      case 22: strings[++string] = fromXorChars(toXorChars(x)); state = 23; continue;
	      case 23: strings[++string] = fromXorChars(toXorChars(x)); state = 24; continue;
	      case 24: strings[++string] = fromXorChars(toXorChars(x)); state = 25; continue;
	      case 25: strings[++string] = fromXorChars(toXorChars(x)); state = 26; continue;
	      case 26: strings[++string] = fromXorChars(toXorChars(x)); state = 27; continue;
	      case 27: strings[++string] = fromXorChars(toXorChars(x)); state = 28; continue;
	      case 28: strings[++string] = fromXorChars(toXorChars(x)); state = 29; continue;
	      case 29: strings[++string] = fromXorChars(toXorChars(x)); state = 30; continue;
	      case 30: strings[++string] = fromXorChars(toXorChars(x)); state = 31; continue;
	      case 31: strings[++string] = fromXorChars(toXorChars(x)); state = 32; continue;
	      case 32: strings[++string] = fromXorChars(toXorChars(x)); state = 33; continue;
	      case 33: strings[++string] = fromXorChars(toXorChars(x)); state = 34; continue;
	      case 34: strings[++string] = fromXorChars(toXorChars(x)); state = 35; continue;
	      case 35: strings[++string] = fromXorChars(toXorChars(x)); state = 36; continue;
	      case 36: strings[++string] = fromXorChars(toXorChars(x)); state = 37; continue;
	      case 37: strings[++string] = fromXorChars(toXorChars(x)); state = 38; continue;
	      case 38: strings[++string] = fromXorChars(toXorChars(x)); state = 39; continue;
	      case 39: strings[++string] = fromXorChars(toXorChars(x)); state = 40; continue;
	      case 40: strings[++string] = fromXorChars(toXorChars(x)); state = 41; continue;
	      case 41: strings[++string] = fromXorChars(toXorChars(x)); state = 42; continue;
	      case 42: strings[++string] = fromXorChars(toXorChars(x)); state = 43; continue;
	      case 43: strings[++string] = fromXorChars(toXorChars(x)); state = 44; continue;
	      case 44: strings[++string] = fromXorChars(toXorChars(x)); state = 45; continue;
	      case 45: strings[++string] = fromXorChars(toXorChars(x)); state = 46; continue;
	      case 46: strings[++string] = fromXorChars(toXorChars(x)); state = 47; continue;
	      case 47: strings[++string] = fromXorChars(toXorChars(x)); state = 48; continue;
	      case 48: strings[++string] = fromXorChars(toXorChars(x)); state = 49; continue;
	      case 49: strings[++string] = fromXorChars(toXorChars(x)); state = 50; continue;
	      case 50: strings[++string] = fromXorChars(toXorChars(x)); state = 51; continue;
	      case 51: strings[++string] = fromXorChars(toXorChars(x)); state = 52; continue;
	      case 52: strings[++string] = fromXorChars(toXorChars(x)); state = 53; continue;
	      case 53: strings[++string] = fromXorChars(toXorChars(x)); state = 54; continue;
	      case 54: strings[++string] = fromXorChars(toXorChars(x)); state = 55; continue;
	      case 55: strings[++string] = fromXorChars(toXorChars(x)); state = 56; continue;
	      case 56: strings[++string] = fromXorChars(toXorChars(x)); state = 57; continue;
	      case 57: strings[++string] = fromXorChars(toXorChars(x)); state = 58; continue;
	      case 58: strings[++string] = fromXorChars(toXorChars(x)); state = 59; continue;
	      case 59: strings[++string] = fromXorChars(toXorChars(x)); state = 60; continue;
	      case 60: strings[++string] = fromXorChars(toXorChars(x)); state = 61; continue;
	      case 61: strings[++string] = fromXorChars(toXorChars(x)); state = 62; continue;
	      case 62: strings[++string] = fromXorChars(toXorChars(x)); state = 63; continue;
	      case 63: strings[++string] = fromXorChars(toXorChars(x)); state = 64; continue;
	      case 64: strings[++string] = fromXorChars(toXorChars(x)); state = 65; continue;
	      case 65: strings[++string] = fromXorChars(toXorChars(x)); state = 66; continue;
	      case 66: strings[++string] = fromXorChars(toXorChars(x)); state = 67; continue;
	      case 67: strings[++string] = fromXorChars(toXorChars(x)); state = 68; continue;
	      case 68: strings[++string] = fromXorChars(toXorChars(x)); state = 69; continue;
	      case 69: strings[++string] = fromXorChars(toXorChars(x)); state = 70; continue;
	      case 70: strings[++string] = fromXorChars(toXorChars(x)); state = 71; continue;
	      case 71: strings[++string] = fromXorChars(toXorChars(x)); state = 72; continue;
	      case 72: strings[++string] = fromXorChars(toXorChars(x)); state = 73; continue;
	      case 73: strings[++string] = fromXorChars(toXorChars(x)); state = 74; continue;
	      case 74: strings[++string] = fromXorChars(toXorChars(x)); state = 75; continue;
	      // Final state writes index 76, the last slot; breaking out of the switch falls through
	      // to the outer break, which ends the loop.
	      case 75: strings[++string] = fromXorChars(toXorChars(x)); break;
	      }break;
	   }
	         // The three fields below each take a fresh result of the same two-stage conversion
	         // used for the table.
	         debug = Debug.getInstance(fromXorChars(toXorChars(x)));
	         className = fromXorChars(toXorChars(x));
	         extractTime = fromXorChars(toXorChars(x));
	         IsPCICAPresent = false;
	         IsPCIXCCPresent = false;
	         IsPCICCPresent = false;
	         IsCryptoAssistPresent = false;
	         IsDESCryptoAssistPresent = false;
	         Is3DESCryptoAssistPresent = false;
	         IsICSFPresent = false;
	         IsSHACryptoAssistPresent = false;
	         Is4096RNGLSupported = false;
	         ICSFlevel = "";
	         IsSHA256CryptoAssistPresent = false;
	         IsSHA512CryptoAssistPresent = false;
	         IsAES128CryptoAssistPresent = false;
	         IsAES192CryptoAssistPresent = false;
	         IsAES256CryptoAssistPresent = false;
	         IsHCR7780OrLaterPresent = false;
	         IsHCR7770OrLaterPresent = false;
	         IsHCR7751OrLaterPresent = false;
	         Is64Bit = false;
   }

   /**
    * Each construction re-probes and overwrites the shared static state, so the most recently
    * built instance decides what every getter returns.
    */
   public CryptoCapabilities() {
       // Eight-byte buffer the probe fills; it becomes the level string, which must be at least
       // seven characters long for the level comparison below.
       byte[] slotInfo = new byte[8];
       HIKM probe = new HIKM();

       // fills in the card information for this class and the level bytes
       probe.SetupCardInformation(this, slotInfo);
       // this call may throw an exception
       try {
           // Decodes the bytes with the charset named by table entry 48; an unsupported charset
           // name makes this constructor throw UnsupportedEncodingException.
           ICSFlevel = new String(slotInfo, strings[48]);
       } catch (UnsupportedEncodingException e) {
           // Traces that the named charset was unavailable before falling back.
           if (debug != null) {
               debug.text(49152L,
                       className,strings[56],strings[12]);
           }
           // Fallback decodes with the platform default charset, so the level text can differ from
           // the named-charset result on some platforms.
           ICSFlevel = new String(slotInfo);
       }
       // These comparisons must follow the ICSFlevel assignment above, because isLevelAtLeast
       // reads the level through getICSFlevel.
       IsHCR7751OrLaterPresent = isLevelAtLeast(strings[20]);
       IsHCR7770OrLaterPresent = isLevelAtLeast(strings[27]);
       IsHCR7780OrLaterPresent = isLevelAtLeast(strings[34]);

       // Dumps the extract time and every capability through the tracing channel; each getter call
       // here also emits its own exit trace.
       if (debug != null) {
           debug.text(49152L,className,strings[56],strings[41] + extractTime);
           debug.text(49152L,className,strings[56],strings[49]);
           debug.text(49152L,className,strings[56],strings[57] + getIsICSFPresent());
           debug.text(49152L,className,strings[56],strings[13] + getICSFlevel());
           debug.text(49152L,className,strings[56],strings[21] + getIsCryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[28] + getIsDESCryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[35] + getIs3DESCryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[42] + getIsSHACryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[50] + getIs4096RNGLSupported());
           debug.text(49152L,className,strings[56],strings[58] + getIsPCICAPresent());
           debug.text(49152L,className,strings[56],strings[14] + getIsPCICCPresent());
           debug.text(49152L,className,strings[56],strings[22] + getIsPCIXCCPresent());
           debug.text(49152L,className,strings[56],strings[29] + getIsSHA256CryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[36] + getIsSHA512CryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[43] + getIsAES128CryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[51] + getIsAES192CryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[59] + getIsAES256CryptoAssistPresent());
           debug.text(49152L,className,strings[56],strings[15] + getIsHCR7780OrLaterPresent());
           debug.text(49152L,className,strings[56],strings[23] + getIsHCR7770OrLaterPresent());
           debug.text(49152L,className,strings[56],strings[30] + getIsHCR7751OrLaterPresent());
           debug.text(49152L,className,strings[56],strings[37] + getIs64Bit());
       }
       // print the capabilities table when the system property asks for it

       String propKey = strings[44];
       // Value used when the system property is not set.
       String def = strings[52];
       String isImport =
          System.getProperty(propKey, def);
       // compareToIgnoreCase returning 0 means the property equals either table entry 60 or entry
       // 16 regardless of letter case; any other value skips printing.
       if (isImport.compareToIgnoreCase(strings[60]) == 0 ||
           isImport.compareToIgnoreCase(strings[16]) == 0) {
           // Prints the same fields as the trace dump, in the same order, to standard output.
           System.out.println(strings[24] + extractTime);
           System.out.println(strings[31]);
           System.out.println(strings[38] + getIsICSFPresent());
           System.out.println(strings[45] + getICSFlevel());
           System.out.println(strings[53] + getIsCryptoAssistPresent());
           System.out.println(strings[61] + getIsDESCryptoAssistPresent());
           System.out.println(strings[17] + getIs3DESCryptoAssistPresent());
           System.out.println(strings[25] + getIsSHACryptoAssistPresent());
           System.out.println(strings[32] + getIs4096RNGLSupported());
           System.out.println(strings[39] + getIsPCICAPresent());
           System.out.println(strings[46] + getIsPCICCPresent());
           System.out.println(strings[54] + getIsPCIXCCPresent());
           System.out.println(strings[62] + getIsSHA256CryptoAssistPresent());
           System.out.println(strings[18] + getIsSHA512CryptoAssistPresent());
           System.out.println(strings[26] + getIsAES128CryptoAssistPresent());
           System.out.println(strings[33] + getIsAES192CryptoAssistPresent());
           System.out.println(strings[40] + getIsAES256CryptoAssistPresent());
           System.out.println(strings[47] + getIsHCR7780OrLaterPresent());
           System.out.println(strings[55] + getIsHCR7770OrLaterPresent());
           System.out.println(strings[63] + getIsHCR7751OrLaterPresent());
           System.out.println(strings[19] + getIs64Bit());
       }
   }



   /**
    *@return does this system have a PCICA Card installed?
    */
   public static boolean getIsPCICAPresent() {

      // Returns whatever the most recent constructor left; before any construction this is the
      // false set in the static initializer.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[10], IsPCICAPresent);
      }

      return IsPCICAPresent;

   }

   /**
    *@return does this system have a PCIXCC Card installed?
    */

   public static boolean getIsPCIXCCPresent() {

      // Same pattern as the other getters: trace the returned value as a method exit, then return
      // the shared static field.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[75], IsPCIXCCPresent);
      }

      return IsPCIXCCPresent;

   }
   /**
    *@return does this system have a PCICC Card installed?
    */
   public static boolean getIsPCICCPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[2], IsPCICCPresent);
      }

      return IsPCICCPresent;
   }

   /**
    *@return does this system have crypto assist present?
    */
   public static boolean getIsCryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[8], IsCryptoAssistPresent);
      }

      return IsCryptoAssistPresent;
   }

   /**
    *@return is ICSF present?
    */
   public static boolean getIsICSFPresent() {

      // Traced with its own method-name entry so trace output can tell the getters apart.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[76], IsICSFPresent);
      }

      return IsICSFPresent;
   }

   /**
    *@return does this system have DES crypto assist present?
    */
   public static boolean getIsDESCryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[71], IsDESCryptoAssistPresent);
      }

      return IsDESCryptoAssistPresent;
   }

   /**
    *@return does this system have 3DES crypto assist present?
    */
   public static boolean getIs3DESCryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[4], Is3DESCryptoAssistPresent);
      }

      return Is3DESCryptoAssistPresent;
   }


   /**
    *@return does this system have the Crypto Assist SHA1 Support installed?
    */
   public static boolean getIsSHACryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[72], IsSHACryptoAssistPresent);
      }

      return IsSHACryptoAssistPresent;
   }

   /**
    *@return is 4096 RNGL supported?
    */
   public static boolean getIs4096RNGLSupported() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[5], Is4096RNGLSupported);
      }

      return Is4096RNGLSupported;
   }

   /**
    * @return returns a string representing the installed ICSF level
    */
   public static String getICSFlevel() {

      // Also called by isLevelAtLeast, so each level comparison adds an extra exit trace for this
      // getter.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[70], ICSFlevel);
      }

      // Empty until a constructor has decoded the probe's bytes.
      return ICSFlevel;
   }


   /**
    * @return whether SHA256 crypto assist is available
    */
   public static boolean getIsSHA256CryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[6], IsSHA256CryptoAssistPresent);
      }

      return IsSHA256CryptoAssistPresent;
   }


   /**
    * @return whether SHA512 crypto assist is available
    */
   public static boolean getIsSHA512CryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[9], IsSHA512CryptoAssistPresent);
      }

      return IsSHA512CryptoAssistPresent;
   }

   /**
    * @return whether AES128 crypto assist is available
    */
   public static boolean getIsAES128CryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[3], IsAES128CryptoAssistPresent);
      }

      return IsAES128CryptoAssistPresent;
   }

   /**
    * @return whether AES192 crypto assist is available
    */
   public static boolean getIsAES192CryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[74], IsAES192CryptoAssistPresent);
      }

      return IsAES192CryptoAssistPresent;
   }

   /**
    * @return whether AES256 crypto assist is available
    */
   public static boolean getIsAES256CryptoAssistPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[7], IsAES256CryptoAssistPresent);
      }

      return IsAES256CryptoAssistPresent;
   }

   /**
    * @return whether level HCR7751 or above is available
    */
   public static boolean getIsHCR7751OrLaterPresent() {

      // Fixed when the constructor runs; later changes to ICSFlevel would not update it, because
      // nothing recomputes it.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[0], IsHCR7751OrLaterPresent);
      }

      return IsHCR7751OrLaterPresent;
   }

   /**
    * @return whether level HCR7770 or above is available
    */
   public static boolean getIsHCR7770OrLaterPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[11], IsHCR7770OrLaterPresent);
      }

      return IsHCR7770OrLaterPresent;
   }

   /**
    * @return whether level HCR7780 or above is available
    */
   public static boolean getIsHCR7780OrLaterPresent() {

      if (debug != null) {
         debug.exit(40960L,
            className, strings[1], IsHCR7780OrLaterPresent);
      }

      return IsHCR7780OrLaterPresent;
   }

   /**
    * @return does this level of ICSF satisfy the given level
    */

   private static boolean isLevelAtLeast(String otherLevel) {
      // Stays false unless parsing succeeds and the comparison holds, so the error path returns
      // false.
      boolean result = false;

      // Entry trace records the requested level string before any parsing.
      if (debug != null) {
         debug.entry(16384L,
            className, strings[67], otherLevel);
      }
      // check to see if current ICSF level >= otherLevel
      String level = getICSFlevel().substring(3, 7);
      int currentLevel = 0;
      int desiredLevel = 0;
      try {
         if (debug != null) {
            debug.text(16384L,
                  className,strings[67],strings[69] + level);
            debug.text(16384L,
                  className,strings[67],strings[65] + otherLevel);
         }
         // Parses the four characters at positions 3 to 6 taken above as hexadecimal; a level
         // shorter than seven characters makes that substring throw
         // StringIndexOutOfBoundsException, which the catch here does not handle.
         currentLevel = Integer.parseInt(level,16);
         // The requested level is parsed the same way, so both sides are compared as hex numbers,
         // not as text.
         desiredLevel = Integer.parseInt(otherLevel,16);
         if (debug != null) {
            debug.text(16384L,
                  className,strings[67],strings[68] + currentLevel);
            debug.text(16384L,
                  className,strings[67],strings[64] + desiredLevel);
         }
         // Example: slice "1234" gives 4660 and a request "1200" gives 4608, so 4660 >= 4608
         // returns true; a request "1235" gives 4661 and returns false.
         result = (currentLevel >= desiredLevel);
      } catch (NumberFormatException e) {
         // Either value not being valid hex, such as a slice "12G4", lands here and the method
         // reports that the level is not met.
         if (debug != null) {
            debug.text(16384L,
                  className,strings[67],strings[66]);
            debug.exit(40960L,
                  className, strings[67], result);
         }
         // Returns before the shared exit trace below, so this path traces its own exit first.
         return false;  // if we can't parse we can't support.
      }

      if (debug != null) {
         debug.exit(40960L,
               className, strings[67], result);
      }

      // Reached only after both values parsed and were compared.
      return result;
   }

   /**
    * @return true if running in 64-bit mode
    */
   public static boolean getIs64Bit() {

      // Set only by the static initializer in the shown code, so it stays false unless the probe
      // changes it.
      if (debug != null) {
         debug.exit(40960L,
            className, strings[73], Is64Bit);
      }

      return Is64Bit;
   }

   // first stage of the string decoding: short strings get their single char flipped
   private static char[] toXorChars(String cleartext) {
	   // toCharArray returns a new array, so the in-place changes below never touch the argument
	   // string.
	   char[] cleartextChars = cleartext.toCharArray();
	   int length;
	   do {
		   length = cleartextChars.length;
		   // Any length other than one, including zero, returns the array unchanged; the loop body
		   // therefore runs once and never repeats.
		   if (length != 1) {
			   return cleartextChars;
		   }
	   } while (length == 0);
	   // Only a one-character array reaches here; for example 'b' (98) XOR 'a' (97) gives 3.
	   cleartextChars[0] ^= 'a';
	   return cleartextChars;
   }

   // second stage of the string decoding: xor each char with a five-char key
   private static String fromXorChars(char[] xorChars) {
       // An empty array returns at once, because the do-while below would otherwise index element
       // 0 of an empty array.
       if (xorChars.length == 0) return "";
       // Works in place on the caller's array, which the table-building code discards after this
       // call.
       char[] clearChars = xorChars;
       int n = clearChars.length;
       int i = 0;
       do {
	       char keyChar;
	       // The key repeats every five positions, so indexes 0, 5 and 10 all use 21; for example
	       // 'A' (65) at index 0 becomes 65 XOR 21 = 84, which is 'T'.
	       switch (i % 5) {
	       case 0: keyChar = 21; break;
	       case 1: keyChar = '^'; break;
	       case 2: keyChar = '~'; break;
	       case 3: keyChar = 'C'; break;
	       default: keyChar = 'a'; break;
	       }
	       // XOR with the same key char is its own inverse, so applying this pass twice restores
	       // the input.
	       clearChars[i] ^= keyChar;
	       i++;
       } while (i < n);
       // Interning makes equal results share one String instance, so repeated table entries with
       // the same text are stored once.
       return new String(clearChars).intern();
   }

}

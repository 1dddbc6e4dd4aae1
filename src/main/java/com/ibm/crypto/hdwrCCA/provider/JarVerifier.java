package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier {

  private static final String[] messages = {
    // 0-2
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 3-5
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 6-8
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 9-11
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 12-14
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 15-19
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 20-24
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 25-29
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    // 30-35
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars("")),
    unscramble(unscrambleChars(""))};

  private static Debug debug = Debug.getInstance(unscramble(unscrambleChars("")));
  private static String debugName = unscramble(unscrambleChars(""));

  private URL codeBase;
  private JarFile jarFile;
  private boolean jarFileRequested = false;

  // package private
  JarVerifier(URL sourceJAR) {
    if (debug != null) {
      debug.entry(16384L, debugName,
                  messages[0], sourceJAR);
      debug.exit(16384L, debugName,
                 messages[0]);
    }
    codeBase = sourceJAR;
  }

  public void verify(X509Certificate[] certs)
      throws JarException, IOException {
    if (debug != null) {
      debug.entry(16384L, debugName,
                  messages[30], certs);
    }
    try {
      verifyJarChain(codeBase, null, certs);
    } catch (NoSuchProviderException ex) {
      if (debug != null)
        debug.exception(16384L,
                        debugName, messages[30], ex);
      throw new JarException(messages[29] + codeBase.toString());
    } catch (CertificateException ex) {
      if (debug != null)
        debug.exception(16384L,
                        debugName, messages[30], ex);
      throw new JarException(messages[29] + codeBase.toString());
    }
    if (debug != null)
      debug.exit(16384L, debugName,
                  messages[30]);
  }

  public JarFile getJarFile() {
    if (debug != null) {
      debug.entry(16384L, debugName,
                  messages[11]);
      debug.exit(16384L, debugName,
                  messages[11], jarFile);
    }
    jarFileRequested = true;
    return jarFile;
  }

  /* Private method to verify the URL jar (and those referenced in
   * its Class-Path) based on the input trusted certificates.
   * Recursive calls to this method are used to handle jars
   * referenced in the Class-Path attribute of a jar.
   *
   * An active list is kept of jars that are currently being loaded
   * to prevent infinite recursion due to a Class-Path that contains
   * a loop.
   */
  private void verifyJarChain(URL jar, Vector active,
                              X509Certificate[] trustedCerts )
      throws NoSuchProviderException, CertificateException, IOException {
    String jarString = jar.toString();
    if (debug != null) {
      debug.entry(8192L, debugName,
                  messages[19], active, trustedCerts);
    }
    if ((active == null) || !active.contains(jarString)) {
      // Verify this jar
      String classPath = verifyJarEntries(jar, trustedCerts);

      // Add this jar to the active list
      if (active != null)
        active.addElement(jarString);

      // Verify all jars in its classPath
      if (classPath != null) {
        if (active == null) {
          active = new Vector();
          active.addElement(jarString);
        }
        verifyClassPath(jar, classPath, active, trustedCerts);
      }
      // Note: No purging of the active list.
    }
    // Note: Silently ignore active jars again.

    if (debug != null) {
      debug.exit(8192L, debugName, messages[19]);
    }
  }

  /* Private method to verify a CLASS-PATH listed in the Attributes
   * contained in a JAR Manifest.  The active jar list is also
   * required to prevent recursion with circular CLASS-PATH entries.
   */
  private void verifyClassPath(URL base, String classPath, Vector active,
                               X509Certificate[] trustedCerts)
      throws NoSuchProviderException, CertificateException, IOException {
    if (debug != null) {
      Object[] eArr = new Object[4];
      eArr[0] = base;
      eArr[1] = classPath;
      eArr[2] = active;
      eArr[3] = trustedCerts;
      debug.entry(8192L, debugName,
                  messages[15], eArr);
    }
    String[] path = parseClassPath(classPath);
    try {
      for (int i = 0; i < path.length; i++) {
        URL url = new URL(base, path[i]);
        verifyJarChain(url, active, trustedCerts);
      }
    } catch (MalformedURLException ex) {
      if (debug != null) {
        debug.exception(8192L, debugName,
                        messages[15], ex);
      }
      throw new MalformedURLException(messages[17] +
                                      base.toString() + messages[18] +
                                      messages[16] + ex);
    }
    if (debug != null) {
      debug.exit(8192L, debugName, messages[15]);
    }
  }

  /* Verify every entry in the JAR for this URL is signed and signed correctly
   * by a chain leading to any of the input trusted certificates, and return
   * the Class-Path attribute of its manifest.
   */
  private String verifyJarEntries(URL jar,
                                        X509Certificate[] trustedCerts)
      throws NoSuchProviderException, CertificateException, IOException {
    if (debug != null) {
      debug.entry(8192L, debugName,
                  messages[6], jar, trustedCerts);
    }
    String protocol = jar.getProtocol();
    boolean isFile = false;
    if (protocol.equalsIgnoreCase(messages[3]))
      isFile = true;
    URL url;
    if (isFile) {
      url = jar;
    } else {
      url = new URL(messages[10] + jar.toString() +
                                        messages[7]);
    }
    JarFile jt = null;
    try {
      jt = (JarFile) AccessController.doPrivileged(
            new JarFileOpener(this, url));
    } catch (PrivilegedActionException ex) {
      if (debug != null) {
        debug.exception(8192L, debugName,
                        messages[6], ex);
      }
      throw new SecurityException(messages[4]
                                       + url.toString() + ex);
    }

    // Read each entry in the JarFile.

    byte[] buf = new byte[8192];
    Vector entryVec = new Vector();
    Enumeration e = jt.entries();
    while (e.hasMoreElements()) {
      JarEntry je = (JarEntry) e.nextElement();
      // Save everything until signature verification is complete
      entryVec.addElement(je);
      // Read all the bytes to make sure everything's fine with the jar file.
      InputStream s = jt.getInputStream(je);
      for (;;) {
        int num = s.read(buf, 0, buf.length);
        if (num == -1) break;
      }
      s.close();
    }
    // Remember the jar file opened for the code base itself.
    if (jar.equals(codeBase)) {
      jarFile = jt;
    }
     // Verify signatures.
    String classPath;
    Manifest man = jt.getManifest();
    if (man == null) {
      if (debug != null) {
        debug.text(8192L, debugName,
                   messages[6], jar.toString() + messages[1]);
      }
      throw new JarException(jar.toString() + messages[1]);
    }
    Vector verifiedSigners = new Vector(2);
    Enumeration enum_ = entryVec.elements();
    while (enum_.hasMoreElements()) {
      JarEntry je = (JarEntry) enum_.nextElement();
      if (je.isDirectory()) {
        continue;
      }
      // Every unsigned file must lie under the exempt name prefix.
      Certificate[] signers = je.getCertificates();
      if ((signers == null) || (signers.length == 0)) {
        if (!je.getName().startsWith(messages[8])) {
          if (debug != null) {
            debug.text(8192L, debugName,
                       messages[6], jar.toString() +
                                    messages[5]);
          }
          throw new JarException(jar.toString() +
                                 messages[5]);
        }
      } else {
        // The entry is accepted once any one of its signer chains is trusted.
        X509Certificate chain[];
        int n = 0;
        boolean trusted = false;
        while ((chain = getCertChain(signers, n)) != null) {
          for (int j=0; j < chain.length; j++) {
            if (verifiedSigners.contains(chain[0])) {
              trusted = true;
              break;
            } else if (isChainTrusted(chain, trustedCerts)) {
              trusted = true;
              // chain[0] is the one not verified yet.
              verifiedSigners.addElement(chain[0]);
              break;
            }
          }
          n += chain.length;
          if (trusted) {
            break;
          }
        }
        if (!trusted) {
          throw new JarException(
            jar.toString() + messages[2] +
            messages[9]);
        }
      }
    }

    classPath = man.getMainAttributes().getValue(
                         java.util.jar.Attributes.Name.CLASS_PATH);

    return classPath;
  }

  // Private method to parse a CLASS-PATH entry into individual URL
  // strings.
  private String[] parseClassPath(String val) throws JarException {
    if (debug != null) {
      debug.entry(8192L, debugName,
                  messages[13], val);
    }
    val = val.trim();
    int i = val.indexOf(' ');
    String str = null;
    Vector vec = new Vector();
    boolean last = false;
    while (true) {
      if (i > 0) {
        // Not the last entry, pull it off.
        str = val.substring(0,i);
        // But there may be more entries, chop off the top and continue.
        val = val.substring(i+1);
        val = val.trim();
        i = val.indexOf(' ');
      } else {
        // OK, so it's the last entry.
        str = val;
        last = true;
      }
      if (str.endsWith(messages[14])) {
        vec.addElement(str);
        if (last) {
          String[] strArr = new String[vec.size()];
          vec.copyInto(strArr);
          if (debug != null) {
            debug.exit(8192L, debugName,
                       messages[13], strArr);
          }
          return strArr;
        }
      } else {
        break;
      }
      // Otherwise, continue parsing.
    }
    if (debug != null) {
      debug.text(8192L, debugName,
                  messages[13], messages[12]);
    }
    throw new JarException(messages[12]);
  }

  /* Method to determine whether a certificate chain passes the extension
   * checks and ends in, or is issued by, one of the trusted certificates.
   */
  private boolean isChainTrusted(X509Certificate[] x509, X509Certificate certs[]) {
    if (debug != null) {
      debug.entry(8192L, debugName,
                  messages[34], x509, certs);
    }

    // check the basic constraints of every certificate in the chain
    for (int i = 0; i < x509.length; i++) {
        try {
            checkCriticalExtensions(x509[i], i);
        } catch (Exception ex) {
            if (debug != null) {
                debug.exception(8192L, debugName,
                                messages[34], ex);
                debug.exit(8192L, debugName,
                            messages[31], false);
            }
            return false;
       }
     }


    X509Certificate rootCert = x509[x509.length-1];

    for (int i=0; i < certs.length; i++) {
      // Now make sure the root Name matches the trusted certificate's Name
      if (rootCert.getSubjectDN().equals(certs[i].getSubjectDN())
          && rootCert.equals(certs[i])) {
        if (debug != null) {
          debug.exit(8192L, debugName,
                     messages[33], true);

        }
        return true;
      }
    }
    for (int i=0; i < certs.length; i++) {
      // The user didn't supply the root certificate, so ensure that
      // the issuer and principal names match
      // and that the issuer's public key verifies the root.
      if (!rootCert.getIssuerDN().equals(certs[i].getSubjectDN())) {
        continue;
      }
      try {
        rootCert.verify(certs[i].getPublicKey());
        if (debug != null) {
          debug.exit(8192L, debugName,
                     messages[35], true);
        }
        return true;
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(8192L, debugName,
                          messages[34], e);
        }
      }
    }
    if (debug != null) {
        debug.exit(8192L, debugName,
                   messages[32], false);
    }
      return false;
  }

  /* Method to check the basic constraints of a certificate that has
   * critical extensions.
   */
  private void checkCriticalExtensions(X509Certificate x509, int idx)
      throws Exception {
      if (debug != null) {
          debug.entry(8192L, debugName,
                      messages[28], x509, new Integer(idx));
      }
      Set criticalExts = x509.getCriticalExtensionOIDs();
      if ((criticalExts == null) || (criticalExts.size() == 0)) {
          // pass check
          if (debug != null) {
              debug.exit(8192L, debugName,
                          messages[26]);
          }
          return;
      } else {
          checkBasicConstraints(x509, criticalExts, idx);
          if (debug != null) {
              debug.exit(8192L, debugName,
                          messages[27]);
          }
          return;
      }
  }

  /* Method to verify that a basic constraints extension in a cert is not violated.
   */
  private void checkBasicConstraints (X509Certificate x509, Set criticalExts, int idx)
      throws Exception {
       if (debug != null) {
           Object[] eArr = new Object[3];
           eArr[0] = x509;
           eArr[1] = criticalExts;
           eArr[2] = new Integer(idx);
           debug.entry(8192L, debugName,
                       messages[22], eArr);
       }
       if ((criticalExts == null) || (criticalExts.isEmpty())) {
           // pass check
           if (debug != null) {
               debug.exit(8192L, debugName,
                           messages[22]);
           }
           return;
       }
       if (criticalExts.contains(new String(messages[20]))) {
           //extract value
           int bc = x509.getBasicConstraints();
           if ((bc >= 0) && (idx > 0)) {
               if ( (idx - 1) > bc) {
                   if (debug != null) {
                       debug.exit(8192L, debugName,
                           messages[22], messages[21]);
                   }
                   throw new Exception(messages[21]);
               }
           }
       }

       if (debug != null) {
           debug.exit(8192L, debugName, messages[22]);
       }
       return;
   }

  private X509Certificate[] getCertChain(Certificate[] chainHand, int idx) {
    Vector chainVec = new Vector(3);
    if (debug != null) {
      debug.entry(8192L, debugName,
                  messages[25], chainHand, new Integer(idx));
    }

    if (idx > (chainHand.length -1 )) {
      if (debug != null) {
        debug.exit(8192L, debugName,
                   messages[23], null);
      }

      return null;
    }
    int i;
    for (i = idx; i < chainHand.length -1 ; i++) {
      if (((X509Certificate)chainHand[i+1]).getSubjectDN()
          .equals((((X509Certificate)chainHand[i]).getIssuerDN()))) {
        chainVec.addElement(chainHand[i]);
        continue;
      } else {
        break;
      }
    }

    chainVec.addElement(chainHand[i]);

    X509Certificate[] chainArr= new X509Certificate[chainVec.size()];
    chainVec.copyInto(chainArr);

    if (debug != null) {
      debug.exit(8192L, debugName,
                 messages[24], chainArr);
    }

    return chainArr;
  }

  static Debug getDebug() {
    return debug;
  }

  static String getDebugName() {
    return debugName;
  }

  private static char[] unscrambleChars(String str) {
      char[] cArr = str.toCharArray();
      // short strings get an extra mask on their first character
      if (cArr.length == 1) {
          cArr[0] ^= 0x56;
      }
      return cArr;
  }

  private static String unscramble(char[] cArr) {
      for (int i = 0; i < cArr.length; ++i) {
          switch (i % 5) {
              case 0: cArr[i] ^= '8'; break;
              case 1: cArr[i] ^= '\026'; break;
              case 2: cArr[i] ^= '['; break;
              case 3: cArr[i] ^= '~'; break;
              case 4: cArr[i] ^= 'V'; break;
          }
      }
      return new String(cArr).intern();
  }

}

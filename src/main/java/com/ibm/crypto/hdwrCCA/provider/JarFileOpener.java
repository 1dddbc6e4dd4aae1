/*
 * Opens a jar file from a URL as a privileged action, which JarVerifier runs through
 * AccessController.doPrivileged before reading the jar's entries. When JarVerifier's shared debug
 * handle is set, it traces entry and exit.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

class JarFileOpener implements PrivilegedExceptionAction {
    /**
     * Computed once at class load and used as the method label in both trace calls.
     */
    private static final String debugLabel = unscrambleJFO();

    final JarVerifier owner;
    final URL url;

    JarFileOpener(JarVerifier owner, URL url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public Object run() throws Exception {
        if (JarVerifier.getDebug() != null) {
            JarVerifier.getDebug().entry(16384L, JarVerifier.getDebugName(),
                                         debugLabel);
        }
        // The cast needs a URL whose connection is a JarURLConnection; checked failures reach
        // doPrivileged's caller wrapped in PrivilegedActionException.
        JarFile rc = ((JarURLConnection) url.openConnection()).getJarFile();
        if (JarVerifier.getDebug() != null) {
            JarVerifier.getDebug().exit(16384L, JarVerifier.getDebugName(),
                                        debugLabel, rc);
        }
        return rc;
    }

    /**
     * XORs each character with a key that repeats every five positions, then interns the result.
     */
    private static String unscrambleJFO() {
        char[] cArr = "".toCharArray();
        for (int i = 0; i < cArr.length; ++i) {
           switch (i % 5) {
              case 0: cArr[i] ^= 'm'; break;
              case 1: cArr[i] ^= 'a'; break;
              case 2: cArr[i] ^= 'q'; break;
              case 3: cArr[i] ^= ']'; break;
              case 4: cArr[i] ^= 'j'; break;
           }
        }
        return new String(cArr).intern();
    }
}

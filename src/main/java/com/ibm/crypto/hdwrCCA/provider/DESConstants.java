package com.ibm.crypto.hdwrCCA.provider;

/**
 * Marker for the DES ciphers.
 */
interface DESConstants {
}

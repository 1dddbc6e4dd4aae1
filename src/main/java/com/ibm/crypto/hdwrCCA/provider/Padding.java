/*
 * Pads and unpads a region of a byte buffer for block ciphers, and reports how much padding a
 * given length needs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme for block ciphers.
 */
interface Padding {

    int pad(byte[] in, int offset, int len) throws ShortBufferException;

    void padWithLen(byte[] in, int offset, int len) throws ShortBufferException;

    int unpad(byte[] in, int offset, int len);

    int padLength(int len);
}

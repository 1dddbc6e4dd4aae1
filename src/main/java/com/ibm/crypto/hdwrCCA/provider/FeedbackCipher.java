package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mode of operation that keeps a register: the IV in use, a reset of the
 * register to that IV, and the mode's name.
 */
interface FeedbackCipher {

    byte[] getIV();

    void reset();

    String getFeedback();
}

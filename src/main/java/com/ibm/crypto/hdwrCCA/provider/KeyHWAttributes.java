package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The hardware attributes of a key held by the coprocessor: its key type and
 * its key usage.
 */
public interface KeyHWAttributes extends Serializable {

	byte getKeyType();

	byte getKeyUsage();
}

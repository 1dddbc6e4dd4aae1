package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

import javax.crypto.SealedObject;

/**
 * A secret key entry of the JCE key stores: the key sealed with the password.
 */
final class SecretKeyEntry {

	String alias;

	Date date;

	SealedObject sealedKey;
}

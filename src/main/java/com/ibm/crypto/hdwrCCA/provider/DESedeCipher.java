/*
 * Triple-DES cipher that keeps all of DESCipher's mode and padding handling and changes only the
 * block core it works over.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * The DESede cipher: DESCipher over a triple-DES core.
 */
public final class DESedeCipher
	extends DESCipher
{
	public DESedeCipher()
	{
		super();
	}

	public DESedeCipher(String mode, String padding)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super(mode, padding);
	}

	/**
	 * Puts a DESedeCipher2 into desCore in place of the single-DES core.
	 */
	@Override
	protected void initCore()
	{
		this.desCore = new DESedeCipher2();
	}
}

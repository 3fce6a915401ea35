/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto), which can't be had
 * here. Written for this project from its callers; it is not the maker's code.
 */
package com.norbevia.accman.jcam.crypto;

/**
 * A key or cipher could not be set up.
 */
public class CAMCryptoException extends Exception
{
	public CAMCryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

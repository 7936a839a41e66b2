package com.belrilor.mdp.security;

/**
 * Thrown when a serial number, unlock code or other scrambled string holds
 * characters or values that its encoding does not allow.
 */
public class IllegalEncodingException extends Exception
{
	/**
	 * Without a message; getMessage() returns null.
	 */
	public IllegalEncodingException()
	{
		super();
	}

	public IllegalEncodingException(String message)
	{
		super(message);
	}
}

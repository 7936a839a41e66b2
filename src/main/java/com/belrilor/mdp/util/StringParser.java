package com.belrilor.mdp.util;

import java.util.Vector;

/**
 * Splits a string into tokens at any of a set of delimiter characters.
 * Unlike java.util.StringTokenizer, two delimiters in a row give an empty
 * token between them (and a delimiter at either end gives an empty token
 * there), unless the parser is made with returnEmptyTokens false.
 * An empty string has no tokens.
 * <p>
 * countTokens() is the total number of tokens, whatever has been read;
 * nextToken() returns null once all tokens have been read.
 */
public class StringParser
{
	/** The delimiters used when none are given: white space. */
	public static final String DEFAULT_DELIMITERS = " \t\n\r\f";

	private String[] tokens;
	private int position;

	public StringParser(String str)
	{
		this(str, DEFAULT_DELIMITERS, true);
	}

	public StringParser(String str, String delimiters)
	{
		this(str, delimiters, true);
	}

	/**
	 * @param str the string to split.
	 * @param delimiters every character of this string is a delimiter.
	 * @param returnEmptyTokens whether the empty tokens between two
	 *        delimiters are returned.
	 */
	public StringParser(String str, String delimiters, boolean returnEmptyTokens)
	{
		Vector v = new Vector();
		int length = str.length();
		// An empty string skips the loop, so it has no tokens even with returnEmptyTokens, rather
		// than one empty token.
		if (length > 0)
		{
			int start = 0;
			// The loop runs to i == length to close the last token, so a trailing delimiter yields
			// a final empty token: "a,,b," gives "a", "", "b", "".
			for (int i = 0; i <= length; i++)
			{
				if (i == length || delimiters.indexOf(str.charAt(i)) != -1)
				{
					// i > start is false only for an empty token, which is kept only when
					// returnEmptyTokens is set.
					if (returnEmptyTokens || i > start)
						v.addElement(str.substring(start, i));
					start = i + 1;
				}
			}
		}
		tokens = new String[v.size()];
		v.copyInto(tokens);
		position = 0;
	}

	public boolean hasMoreTokens()
	{
		return position < tokens.length;
	}

	public String nextToken()
	{
		return position < tokens.length ? tokens[position++] : null;
	}

	public int countTokens()
	{
		return tokens.length;
	}

	/**
	 * @return all the tokens, read or not.
	 */
	public String[] tokens()
	{
		// A copy, so callers cannot change the parser's tokens.
		String[] result = new String[tokens.length];
		System.arraycopy(tokens, 0, result, 0, tokens.length);
		return result;
	}

	/**
	 * @return the tokens of str, empty ones included; no tokens for a null
	 *         or empty string.
	 */
	public static String[] split(String str, String delimiters)
	{
		// null gives no tokens; the constructor would throw NullPointerException on str.length().
		if (str == null)
			return new String[0];
		return new StringParser(str, delimiters).tokens();
	}

	/**
	 * Like split, but in a Vector of Strings.
	 */
	public static Vector splitIntoVector(String str, String delimiters)
	{
		String[] tokens = split(str, delimiters);
		Vector v = new Vector(tokens.length);
		for (int i = 0; i < tokens.length; i++)
			v.addElement(tokens[i]);
		return v;
	}
}

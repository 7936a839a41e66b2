package com.belrilor.mdp.util;

import java.util.regex.Pattern;

/**
 * Checks e-mail addresses typed by the user. Several addresses may be
 * separated by commas, semicolons or white space.
 */
public class EmailValidator
{
	private static final String SEPARATORS = ",; \t\r\n";

	/**
	 * Local part: runs of allowed characters joined by single dots, so no leading, trailing or
	 * double dot. Domain: labels that start and end with a letter or digit, and a last label of at
	 * least two letters.
	 */
	private static final Pattern ADDRESS = Pattern.compile(
		"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
		+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");

	/**
	 * @return true if addresses holds at least one address and every one of
	 *         them is a valid address.
	 */
	public static boolean isValidEmailAddresses(String addresses)
	{
		if (addresses == null)
			return false;
		// false drops empty tokens, so ", " between two addresses counts as one separator and not
		// as an empty address.
		StringParser parser = new StringParser(addresses, SEPARATORS, false);
		// Text made only of separators has no tokens and is invalid.
		if (!parser.hasMoreTokens())
			return false;
		while (parser.hasMoreTokens())
		{
			if (!isValidEmailAddress(parser.nextToken()))
				return false;
		}
		return true;
	}

	private static boolean isValidEmailAddress(String address)
	{
		return address != null && ADDRESS.matcher(address).matches();
	}

	/**
	 * @return the addresses joined by single commas, for example
	 *         "a@b.com,c@d.org" for "a@b.com; c@d.org"; "" when there are none.
	 */
	public static String getCommaSeparatedEmailAddresses(String addresses)
	{
		if (addresses == null)
			return "";
		StringParser parser = new StringParser(addresses, SEPARATORS, false);
		StringBuffer sb = new StringBuffer();
		while (parser.hasMoreTokens())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(parser.nextToken());
		}
		return sb.toString();
	}
}

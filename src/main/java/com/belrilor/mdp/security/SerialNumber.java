package com.belrilor.mdp.security;

/**
 * A serial number the user types (or scans) to install purchased products.
 * The licence server exchanges it, once registered, for an UnlockCode bound
 * to the device.
 * <p>
 * Its written form is scrambled as every Scramble is. Decoded, it is:
 * <pre>
 *   checksum   4 digits, Scramble.checksum of the rest of the decoded
 *              serial number (reseller, flags and bundle)
 *   reseller   2 characters naming the reseller, such as "BT"
 *   flags      1 digit: flags &amp; 1 - the products are a dynamic channel
 *   bundle     the products (see Scramble)
 * </pre>
 * A decoded serial number of odd length ends with a padding '4', which is
 * not part of it. A serial number whose checksum does not match, or whose
 * bundle is not valid, is refused. A serial number has no expiration date.
 */
public class SerialNumber extends Scramble
{
	private String encodedString;
	private String resellerString;
	private String bundleString;
	private boolean dynamicChannel;

	/**
	 * @param serialNumber the serial number as written, dashes and spaces
	 *        allowed.
	 * @throws IllegalEncodingException if it is not a valid serial number.
	 */
	public SerialNumber(String serialNumber) throws IllegalEncodingException
	{
		// A serial number never expires, so the expiration date inherited from Scramble is cleared
		// before anything else.
		expirationDate = null;

		String decodedString = decode(serialNumber);
		int length = decodedString.length();
		// An odd length can only come from the padding '4'. It is cut off before the length check,
		// so it never counts as part of the bundle.
		if (length % 2 == 1)
		{
			if (decodedString.charAt(length - 1) != '4')
				throw new IllegalEncodingException("Invalid serial number");
			decodedString = decodedString.substring(0, length - 1);
			length--;
		}
		// 4 checksum, 2 reseller and 1 flags characters take 7, so this asks for a bundle of at
		// least 3 characters.
		if (length < 10)
			throw new IllegalEncodingException("Invalid serial number");

		String checksumString = decodedString.substring(0, 4);
		String rest = decodedString.substring(4);
		// The checksum covers the bytes of reseller, flags and bundle. The padding is already
		// gone, and the checksum is compared as 4 base 32 digits.
		if (!checksumString.equals(toBase32String(checksum(rest.getBytes()), 4)))
			throw new IllegalEncodingException("Invalid serial number");

		resellerString = decodedString.substring(4, 6);
		int flags = fromBase32String(decodedString.substring(6, 7));
		dynamicChannel = ((flags & 1) == 1);
		bundleString = decodedString.substring(7);
		if (decodeBundleString(bundleString) == null)
			throw new IllegalEncodingException("Invalid serial number");

		// Stores the normalized written form, not the decoded one, so toString gives back what the
		// user entered.
		encodedString = normalize(serialNumber);
	}

	public boolean isSerialNumber()
	{
		return true;
	}

	public ProductInfo[] decodeBundleString()
	{
		return decodeBundleString(bundleString);
	}

	/**
	 * @return the 2 characters naming the reseller of this serial number.
	 */
	public String getResellerString()
	{
		return resellerString;
	}

	/**
	 * @return true if the products of this serial number are a dynamic
	 *         channel, whose content the server decides at registration.
	 */
	public boolean isDynamicChannel()
	{
		return dynamicChannel;
	}

	public String toString()
	{
		return space(encodedString, '-', 4, 2);
	}
}

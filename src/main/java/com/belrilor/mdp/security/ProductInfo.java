package com.belrilor.mdp.security;

import com.belrilor.mdp.util.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/** This class represents product and subscription information using the
 * Scramble type for content identification and extends
 * the information available in regular Scrambles.
 */

public class ProductInfo
{
	/** The specified subId prefix represents a subscription.
	 */
	public static final String TYPEID_PREFIX_CHANNEL = "DT";
	
	/** The default TypeId for a product.
	 */
	public static final String TYPEID_DEFAULT = "DATA";

	// private data
	protected Scramble code;
	protected String id;
	protected String subId;
	protected Date expirationDate;
	
	/**
	 * c1 and c2 are read in parallel by convertId: forward by index, and searched in reverse for a
	 * matching pair.
	 */
	private static int[] c1 =	{   0,   0,   1,  15,   1,  -1,  -1,  -1,  -1,  -1,  -1};
	private static int[] c2 =	{  32,  33,  32,  -2,  33,  -1,  -1,  -1,  -1,  -1,  -1};


    //-------------------------------------------------------------------------------

	/** Creates an empty ProductInfo object.  This is used by the deserialize routine and should NOT be used any other way!
	 */
	private ProductInfo()
	{
	}

	/** Creates a ProductInfo object.
	 * @param code A unique lock code that is tied to a product and one or more
	 *             subscriptions.
	 * @param id A unique product id that identifies the content associated
	 *           with the Scramble.
	 */
	ProductInfo(Scramble code, String id)
	{
		this.code = code;
		this.id = id;
	}

	/** Creates a ProductInfo object.
	 * @param code A unique lock code that is tied to a product and one or more
	 *             subscriptions.
	 * @param id A unique product id that identifies the content associated
	 *           with the Scramble.
	 * @param subId The subscriptionId owned by the user.
	 */
	ProductInfo(Scramble code, String id, String subId)
	{
		this.code = code;
		this.id = id;
		this.subId = subId;
	}

	/** Creates a ProductInfo object.
	 * @param code A unique lock code that is tied to a product and one or more
	 *             subscriptions.
	 * @param id A unique product id that identifies the content associated
	 *           with the Scramble.
	 * @param subId The subscriptionId owned by the user.
	 * @param expirationDate The expiration date of the subscription.
	 */
	ProductInfo(Scramble code, String id, String subId, Date expirationDate)
	{
		this.code = code;
		this.id = id;
		this.subId = subId;
		this.expirationDate = expirationDate;
	}

	/** Gets a unique lock code that is tied to a product and one or more
	 *  subscriptions.
	 */
	public Scramble getCode() { return code; }

	/** Gets the product id.
	 * @return The product id, followed by the subscriptionId if there is one.
	 */
	public String getId() { return subId == null ? id : id + subId; }
    
    /** Gets the subscriptionId.
	 * @return The subscriptionId as supplied to the constructor.
	 */
	public String getSubId() { return subId; }

	/** Gets an indication of whether this is a premium subscription.
	 * @return true if the lock code is removed when expired,
	 *         otherwise returns false.
	 */
	public boolean isPremiumSubscription() { return(code.removeIfExpired); }

	/** Gets an indication of whether this is a standard subscription.
	 * @return true if the lock code is not removed when expired,
	 *         otherwise returns false.
	 */
	public boolean isStandardSubscription() { return(code.removeIfExpired == false); }

	/** Gets the subscription expiration date.
	 * @return The subscription expiration date.  If no expiration date was
	 *         supplied, the expiration date of the lock code is returned.
	 */
	public Date getExpirationDate() { return(expirationDate == null ? code.expirationDate : expirationDate); }

	/** Returns true if this object carries its own expiration date.
	 */
	public boolean isChannelExpiration() { return(expirationDate != null); }

	/** Is this entry expired.
	 * @return true if today is after the
	 * expiration date, otherwise returns false.
	 */
	public boolean isSubscriptionExpired()
	{
		// Expiry is compared to the start of today, so a date earlier today still counts as not
		// expired.
		Date today = DateUtils.startOfDay(new Date());
		Date expirationDate = getExpirationDate();
		if (expirationDate.getTime() < today.getTime())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isReleaseDateEligible(Date releaseDate)
	{
		boolean releaseOK = true;
		if (releaseDate != null)
		{
			// The expiration date should be on the same date as the release date or after the release date,
			// so the dates are compared to the day.
            Date releaseDateTruncated = DateUtils.startOfDay(releaseDate);
			Date expirationDate = getExpirationDate();
			if (expirationDate.getTime() < releaseDateTruncated.getTime())
			{
				releaseOK = false;
			}
		}
		return releaseOK;
	}

	/**
	 * A release date after the expiration day always locks; otherwise only an expired premium
	 * subscription locks.
	 */
	public boolean isLocked(Date releaseDate)
	{
		boolean locked = false;
		
		if(isReleaseDateEligible(releaseDate) == false)
		{
			return true;
		}
		
		// A standard subscription stays unlocked after expiry and only a premium one is locked by
		// it.
		if(isPremiumSubscription() && isSubscriptionExpired())
		{
			locked = true;
		}
		return locked;
	}

	/** Determines if this ProductInfo object subscription is better than the specified object.
	 * @param other The object being compared to.
	 * @param releaseDate The release date being used for comparison or null.

	 * @return true if this object subscription is better than the specified object, otherwise return false.
	 */
	public boolean isBetterThan(ProductInfo other, Date releaseDate)
	{
		boolean hasBetterSub = false;

		// Is this the first subscription?
		if (other == null)
		{
			hasBetterSub = true;
		}
		else
		{
			// Is this subscription locked?
			boolean isThisSubscriptionLocked = isLocked(releaseDate);
			// Is the other subscription locked?
			boolean isOldSubscriptionLocked = other.isLocked(releaseDate);

			// Are both subscriptions locked
			if (isThisSubscriptionLocked && isOldSubscriptionLocked)
			{
				// Is this a standard subscription?
				if (isStandardSubscription())
				{
					if (other.isPremiumSubscription() || getExpirationDate().getTime() > other.getExpirationDate().getTime())
					{
						// This subscription is better
						hasBetterSub = true;
					}
				}
				else
				{
					// This subscription is a premium subscription. Is the other one also a premium with an earlier expiration date
					if (other.isPremiumSubscription() && getExpirationDate().getTime() > other.getExpirationDate().getTime())
					{
						// This subscription is better
						hasBetterSub = true;
					}
				}
			}
			else
			{
				// The other subscription is locked, so this subscription is better.
				if (isOldSubscriptionLocked)
				{
					// This subscription is better
					hasBetterSub = true;
				}
				else if (isThisSubscriptionLocked == false && getExpirationDate().getTime() > other.getExpirationDate().getTime())
				{
					// This subscription is better
					hasBetterSub = true;
				}
			}
		}
		return hasBetterSub;
	}

	/** Returns the CreatorId corresponding to a code (id).
	 */
	public String getCreatorId()
	{
		return convertId(id);
	}

	/** Returns the DocType corresponding to the subId.
	 */
	public String getTypeId()
	{
		return subId == null ? TYPEID_DEFAULT : convertSubId(subId);
	}

	/** Returns a string that can be used as a unique document identifier,
	 * made of the CreatorId followed by the TypeId.
	 */
	public String getDocumentId()
	{
		return getCreatorId() + getTypeId();
	}

	//------------------------------------------------------------------------------

	/**
	 * Saves the state of all data members into the specified DataOutputStream.  
     * This state can be restored via the deserialize() call.
	 * @param dos the DOS to write to.
	 */
	public void serialize(DataOutputStream dos) throws IOException
	{
		// version
		dos.writeByte(1);

		// serialize the lock code
		dos.writeBoolean(code.isSerialNumber());
		// The flag written before this tells deserialize whether to rebuild a SerialNumber or an
		// UnlockCode.
		dos.writeUTF(code.toString());
		
        // write the id
		dos.writeUTF(id);
		
        // write subId (if there is one)
		if (writeBooleanHasObject(dos,subId))
		{
			dos.writeUTF(subId);
		}
		
		// write expirationDate (if there is one)
		if (writeBooleanHasObject(dos,expirationDate))
		{
			// Stored as epoch milliseconds.
			dos.writeLong(expirationDate.getTime());
		}
	}

	//------------------------------------------------------------------------------

	/** Returns a ProductInfo object previously written to the specified
	 *  DataOutputStream via the serialize() call.
	 */
	public static final ProductInfo deserialize(DataInputStream dis)  throws IOException
	{
		ProductInfo productInfo = new ProductInfo();
		// readFromDataStream always returns true, so null is never returned here; stream errors
		// surface as IOException.
		if (productInfo.readFromDataStream(dis) == false)
		{
			productInfo = null;
		}
		return productInfo;
	}

	//------------------------------------------------------------------------------

	/** Helper function to read data members from a DataStream.
	 */
	private boolean readFromDataStream(DataInputStream dis) throws IOException
	{
		boolean productInfoNotExpired = true;

		// version
		dis.readByte();

		// check if this is a serial number
		if(dis.readBoolean() == true)
		{
			try
			{
				code = new SerialNumber(dis.readUTF());
			}
			catch(IllegalEncodingException iee)
			{
				// Encoding errors in the serial number are rethrown as IOException so callers
				// handle one failure type.
				throw new IOException(iee.toString());
			}
		}
		else
        {
            code = new UnlockCode(dis.readUTF());
        }
		
        // read the id
		id = dis.readUTF();
		
		// read subId
		if (dis.readBoolean() == true)
		{
			subId = dis.readUTF();
		}

		// read expirationTime
		if (dis.readBoolean() == true)
		{
			long expirationTime = dis.readLong();
			expirationDate = new Date(expirationTime);
		}

		return productInfoNotExpired;
	}

	//------------------------------------------------------------------------------

	/**
	 * Helper function to write a boolean to the stream telling if an object follows in the stream.
	 * Returns true if the object is not null else false.
	 */
	private boolean writeBooleanHasObject(DataOutputStream dos, Object obj) throws IOException
	{
		boolean hasObj = (obj != null);
		dos.writeBoolean(hasObj);
		return hasObj;
	}
	//------------------------------------------------------------------------------

	/** Helper functions to convert fields.
	 */
	private int from4(char c)
	{
		// Maps '4'-'9' to 0-5 and 'A'-'Z' to 6-31, skipping the characters between '9' and 'A'.
		// Example: 'A' is 65 - 52 = 13, minus 7 gives 6.
		int n = ((int) c) - 52;
		if(n > 5) n -= 7;
		return n;
	}
	private char to4(int n)
	{
		// Inverse of from4: 5 gives '9' and 6 gives 52 + 6 = 58, which becomes 65 'A'.
		n += 52;
		if(n > 57) n += 7;
		return (char) n;
	}
	private int from2(char c)
	{
		int n = ((int) c) - 50;
		if(n > 7) n -= 7;
		return n;
	}
	private char to2(int n)
	{
		n += 50;
		if(n > 57) n += 7;
		return (char) n;
	}
	protected static int from0(char c)
	{
		// Hex-style digits: '0'-'9' give 0-9 and 'A' onward gives 10 and up.
		int n = ((int) c) - 48;
		if(n > 9) n -= 7;
		return n;
	}
	protected static char to0(int n)
	{
		// Inverse of from0: 10 gives 58, which becomes 'A'; 31 gives 'V'.
		n += 48;
		if(n > 57) n += 7;
		return (char) n;
	}

	/** Takes a string containing a 2 or 3 character ID and returns the 4 character
	 * "K" prefixed creator ID, or takes a 4 character "K" prefixed ID and returns
	 * the corresponding 2 or 3 character ID.
	 */
	private final String convertId(String _code)
	{
		int e, n, n2;
		char c;
		String id = "";

		// Characters are mapped before the range check, so out-of-range input still builds id
		// before the exception is thrown.
		if(_code.length() == 2)
		{
			n = from4(_code.charAt(0));
			n2 = from4(_code.charAt(1));
			if(n > 1) n--;
			else if(n == 1)
            {
                n = c1[n2];
                n2 = c2[n2];
            }

			id = "K2";
			c = (n >= 16 ? (char) (n + 49) : (char) (n + 75));
			id = id + c;
			id = id + to2(n2);

			// The check follows the table lookup, so a -1 entry from c1 or c2 is rejected here.
			if(n < 0  || n > 25 || n2 < 0  || n2 > 34) throw(new IllegalArgumentException("Invalid argument: " + _code));
		}
		else if(_code.length() == 3)
		{
			n = from4(_code.charAt(0));
			n2 = from4(_code.charAt(1));
			e = from4(_code.charAt(2));

			id = "K";
			c = to2(n);
			id = id + c;
			if(n2 >= 22) c = (char) (n2+43);
			else if(n2 >= 16) c = (char) (n2+36);
			else c = (char) (n2 + 75);
			id = id + c;
			c = to2(e);
			id = id + c;

			// Each of the three characters must decode to 0-31 under from4.
			if(n < 0  || n >= 32 || n2 < 0  || n2 >= 32 || e < 0 || e >= 32)
				throw(new IllegalArgumentException("Invalid argument: " + _code));
		}
		else if(_code.length() == 4)
		{
			if(_code.startsWith("K") == true)
			{
				// 4 character id
				// ids starting with K2 map back to 2 character ids; values out of range
				// are looked up in the c1/c2 tables
				if(_code.startsWith("K2") == true)
				{
					n = ((int) _code.charAt(2));
					if(n >= 0x4B) n -= 75;
					else if(n >= 0x41) n -= 49;
					n2 = from2(_code.charAt(3));

					// A second value outside 0-31 can only come from the c1/c2 tables, so the pair
					// is searched for there.
					if(n2 < 0 || n2 > 31)
					{
						int len = c1.length;
						for(int i=0; i<len; i++)
						{
							if(c1[i] == n && c2[i] == n2)
							{
								n = 1;
								n2 = i;
								break;
							}
						}
					}
					else
					{
						// Reverses the decrement applied when encoding a 2-character id with a
						// first value above 1.
						if(n > 0) n++;
					}

					// An unmatched table search leaves the values out of range and is rejected
					// here.
					if(n < 0  || n > 31 || n2 < 0  || n2 > 31)
						throw(new IllegalArgumentException("Invalid argument: " + _code));
					id = "";
					id += to4(n);
					id += to4(n2);
				}
				else
				{
					n = from2(_code.charAt(1));
					e = from2(_code.charAt(3));
					n2 = ((int)_code.charAt(2));
					if(n2 >= 0x4B) n2 -= 75;
					else if(n2 >= 0x41) n2 -= 43;
					else if(n2 >= 0x34) n2 -= 36;
	
					if(n < 0  || n > 31 || n2 < 0  || n2 > 31 || e < 0 || e > 31)
						throw(new IllegalArgumentException("Invalid argument: " + _code));
	
					id = "";
					id += to4(n);
					id += to4(n2);
					id += to4(e);
				}
			}
			else
				throw(new IllegalArgumentException("Invalid argument: " + _code));
		}
		else
			throw(new IllegalArgumentException("Invalid argument: " + _code));

		return(id);
	}

	/** Takes a 2 character sub ID and returns a string containing the
	 * typeId (docType) for the channel.
	 */
	private String convertSubId(String subId)
	{
		// Only 2-character subIds are valid, and each character carries 5 bits, giving values
		// 0-1023.
		if (subId.length() != 2)
		{
			throw new IllegalArgumentException("subId must be 2 characters long");
		}

		// Start with first two characters
		char c1 = subId.charAt(0);
		char c2 = subId.charAt(1);

		// Ensure chars are in the range 4-9A-Z
		if (!((c1 >= '4' && c1 <= '9') || (c1 >= 'A' && c1 <= 'Z'))
		||  !((c2 >= '4' && c2 <= '9') || (c2 >= 'A' && c2 <= 'Z')))
		{
			throw new IllegalArgumentException("subId characters must be in the range 4-9A-Z");
		}

		// Decode the two characters, and then subtract that value from 1023 (i.e. complement the value)
		int value = from4(c1) * 32 + from4(c2);
		// Example: "44" decodes to 0 and complements to 1023, which is 31 and 31, so the result is
		// "DTVV".
		value = 1023 - value;

		// Convert back to characters starting at '0'
		c1 = to0(value / 32);
		c2 = to0(value % 32);

		return(TYPEID_PREFIX_CHANNEL + c1 + c2);
	}
}

/*
 * Parses an unlock code into a checksum, an expiration part and a bundle part, then answers
 * whether the code fits a device and which releases it unlocks. The constructor decodes the text,
 * splits it in initialize, and keeps the normalized form only when a bundle string survived
 * parsing; isValid depends on nothing else. The date checks defer to a product's own channel
 * expiration when the bundle decodes to exactly one such product, and otherwise use the code-wide
 * expiration date. isBetterUnlockCode ranks two codes by lock state, subscription kind and
 * expiration.
 */
package com.belrilor.mdp.security;

import com.belrilor.mdp.util.DateUtils;

import java.util.Date;

public class UnlockCode
    extends Scramble
{
    private String bundleString;
    private String checksumString;
    private String expirationString;
    private String encodedString;

    public UnlockCode(String encodedString)
    {
        String decodedString;
        if ((decodedString = decodeUnlockString(encodedString)) != null) {
            initialize(decodedString);
            if (isValid())
                this.encodedString = normalize(encodedString);
        }
    }

    /**
     * Yields null for null input, for any exception while decoding, or for fewer than 10 decoded
     * characters. An odd length passes only when the last character is '4', which is dropped, so
     * 11 characters ending in '4' become 10.
     */
    private String decodeUnlockString(String encodedString)
    {
        if (encodedString == null) return null;
        try {
            String decodedString = decode(encodedString);
            int length = decodedString.length();
            if (length < 10) return null;
            if (length % 2 == 1) {
                if (decodedString.charAt(length - 1) != '4')
                    return null;
                return decodedString.substring(0, length - 1);
            }
            else
                return decodedString;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Characters 0-3 are the checksum; when 4-5 read "44", 4-9 are the expiration text, 6-8 the
     * encoded date, 9 an attribute digit and the rest the bundle; otherwise 4-7 hold the
     * expiration and the rest is the bundle.
     */
    private void initialize(String decodedString)
    {
        try {
            checksumString = decodedString.substring(0, 4);
            if (decodedString.substring(4, 6).equals("44")) {
                expirationString = decodedString.substring(4, 10);
                if (decodeDate(decodedString.substring(6, 9), 0, 3, expirationDate) == 0)
                    throw new IllegalArgumentException();
                int attributes = fromBase32String(decodedString.substring(9, 10));
                // The bit of value 16 marks a premium subscription; the other layout leaves this
                // field untouched.
                removeIfExpired = ((attributes & 16) == 16);
                bundleString = decodedString.substring(10);
            }
            else {
                expirationString = decodedString.substring(4, 8);
                // The value splits by decimal places: 250314 gives yearAfter2000 25, month 3 and
                // day 14; month is accepted from 0 to 11.
                int expiration = fromBase32String(expirationString);
                int yearAfter2000 = (expiration / 10000);
                expiration -= (yearAfter2000 * 10000);
                int month = (expiration / 100);
                expiration -= (month * 100);
                int day = expiration;
                if (yearAfter2000 < 0 || yearAfter2000 > 38 ||
                    month < 0 || month > 11 || day < 1 || day > 31)
                    throw new IllegalArgumentException();
                expirationDate = makeDate(yearAfter2000 + 2000, month, day);
                bundleString = decodedString.substring(8);
            }
            if (decodeBundleString(bundleString) == null)
                throw new IllegalArgumentException();
        }
        catch (Exception ex) {
            // Any failure clears every parsed field, so isValid reports false afterwards.
            checksumString = null;
            expirationString = null;
            bundleString = null;
            expirationDate = null;
        }
    }

    public boolean isValid()
    {
        return (bundleString != null);
    }

    public boolean isChecksumValid(String deviceId)
    {
        if (!isValid())
            return false;
        // The device id is uppercased before hashing, so a device id's letter case does not change
        // the result.
        String input = deviceId.toUpperCase() + expirationString + bundleString;
        int checksum = checksum(input.getBytes());
        return checksumString.equals(toBase32String(checksum, 4));
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public boolean isPremiumSubscription()
    {
        return removeIfExpired;
    }

    public boolean isStandardSubscription()
    {
        return !(removeIfExpired);
    }
    
    public boolean isSubscriptionExpired()
    {
        Date today = DateUtils.startOfDay(new Date());
        ProductInfo[] productInfos = decodeBundleString();
        // Expired only when the expiration falls strictly before the start of today.
        if (productInfos != null && productInfos.length == 1 && productInfos[0].isChannelExpiration())
            return productInfos[0].isSubscriptionExpired();
        else
            return (expirationDate.getTime() < today.getTime());
    }

    public boolean isReleaseDateEligible(Date releaseDate)
    {
        Date date = DateUtils.startOfDay(releaseDate);
        Date expiration = getExpirationDate();
        ProductInfo[] productInfos = decodeBundleString();
        if (productInfos != null && productInfos.length == 1 && productInfos[0].isChannelExpiration())
            return productInfos[0].isReleaseDateEligible(date);
        else
            return (expiration.getTime() >= date.getTime());
    }

    public boolean isLocked(Date releaseDate)
    {
        // A standard code stays unlocked for eligible releases after it lapses; a premium one
        // locks everything once expired.
        return (!(isReleaseDateEligible(releaseDate))) || (isPremiumSubscription() && isSubscriptionExpired());
    }

    public String getNormalizedString()
    {
        return encodedString;
    }

    public String getBundleString()
    {
        return bundleString;
    }

    public boolean isSerialNumber()
    {
        return false;
    }

    public ProductInfo[] decodeBundleString()
    {
        return decodeBundleString(bundleString);
    }

    public String toString()
    {
        return space(encodedString, '-', 4, 2);
    }

    public boolean isBetterUnlockCode(UnlockCode other, Date releaseDate)
    {
        // Null loses to this. When both codes are locked, a standard code wins if the other is
        // premium or this expires later, and a premium code wins only against a premium code that
        // expires earlier. When only the other is locked, this wins. When the other is unlocked,
        // this wins only if it is unlocked and expires later.
        if (other == null)
            return true;
        boolean locked = this.isLocked(releaseDate);
        boolean otherLocked = other.isLocked(releaseDate);
        if (locked && otherLocked) {
            if (this.isStandardSubscription())
                return (other.isPremiumSubscription() || this.getExpirationDate().getTime() > other.getExpirationDate().getTime());
            else
                return (other.isPremiumSubscription() && this.getExpirationDate().getTime() > other.getExpirationDate().getTime());
        }
        else if (otherLocked)
            return true;
        else
            return (!locked && this.getExpirationDate().getTime() > other.getExpirationDate().getTime());
    }
}

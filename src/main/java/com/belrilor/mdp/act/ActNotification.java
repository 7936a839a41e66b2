/*
 * Builds a notification from two binary pieces: a record descriptor with the content record's
 * offset, size, attributes and version, and a content record with fixed header fields followed by
 * zero-terminated strings found by offset. readContent reads the whole header, including the
 * search-term flag and offset pairs, before it resolves any string, because each string read
 * rewinds the stream. The expiration value becomes a date and also sets the expired flag against
 * the current time.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.NotificationSearchTerm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * Notification read from an Actuate title.
 */
public class
	ActNotification
	extends Notification
{
	private final static int PALM_YEAR_OFFSET	= 1904;

	private int				attr;
	private int 			version;
	private int 			recSize;
	private int				contentRecOffset;

    void
    readRecordDescriptor( ActDataInputStream is )
         throws IOException
    {
		contentRecOffset = is.readInt(); 		// contentRecOffset
		recSize			 = is.readShort(); 		// recSize
		attr = is.readShort(); 					// attr
		version			 = is.readShort(); 		// version

	    // Shifting the low byte to the top makes this true only when the low byte of attr equals
	    // 8; the higher bits are ignored.
	    isActive = ((attr & 0x000000FF)<<24 == 0x08000000);
    }

	void
	readContent( ByteArrayInputStream is)
    	throws IOException
    {
    	// parse content

		ActDataInputStream actdis = new ActDataInputStream(is);

		String targetCID 			= actdis.readWinCEString(4);
		String targetTID 			= actdis.readWinCEString(4);
		String sourceCID			= actdis.readWinCEString(4);
		String sourceTID			= actdis.readWinCEString(4);
		// The publisher id is the two source strings joined; the target pair is joined the same
		// way for every search term.
		publisherDocID    			= sourceCID + "" + sourceTID;
		int displayOffset			= actdis.readInt(); //-1 for no name
		int messageOffset			= actdis.readInt(); //-1 for no message
		int okButtoneTextOffset		= actdis.readInt(); //-1 for no ok text
		int cancelButtonTextOffset	= actdis.readInt(); //-1 for no cancel text
		int topicUrlOffset			= actdis.readInt(); //-1 for no url
		int anchorOffset			= actdis.readInt(); //-1 for no anchor
		int expirationDate			= actdis.readInt(); //-1 for never
			if(expirationDate == -1)
			{
				this.expirationDate = null;
			}
			else
			{
				this.expirationDate = convertIntToDate(expirationDate);
			}
		// Each search term adds an int flag and an int string offset, which are read as pairs in
		// this order.
		int searchTermCount			= actdis.readShort();
		int[] searchFlags 			= new int[searchTermCount];
		int[] searchOffsets			= new int[searchTermCount];

		for(int k=0;k<searchTermCount;k++)
		{
			searchFlags[k] = actdis.readInt();
			searchOffsets[k] = actdis.readInt();
		}


		//NOW CREATE OBJECTS FROM THIS DATA
		name = readFixedString(actdis, displayOffset);
		dialogMessageText = readFixedString(actdis, messageOffset);
		dialogOkButtonText = readFixedString(actdis, okButtoneTextOffset);
		dialogCancelButtonText = readFixedString(actdis, cancelButtonTextOffset);
		topicURL = readFixedString(actdis, topicUrlOffset);
		anchor = readFixedString(actdis, anchorOffset);

		searchTerms = new NotificationSearchTerm[searchTermCount];

		for(int k = 0;k<searchTermCount;k++)
		{
			String searchString = readFixedString(actdis,searchOffsets[k]);
			searchTerms[k] = new NotificationSearchTerm(this, searchString, targetCID + "" + targetTID,searchFlags[k]);
		}

	}

	private
	String readFixedString( ActDataInputStream actdis, int offset )
		throws IOException, UnsupportedEncodingException
    {
    	String s;
		if(offset == -1)
		{
			s = null;
		}
		else
		{

			// Offsets count from the point that reset returns the stream to, so the strings can be
			// read in any order once the header is done.
			actdis.reset();
			actdis.skip(offset);
			s = actdis.readZeroTerminatedString();
		}
    	return s;
    }

    // expirationDate is encoded as YYYYMMDD
    private Date convertIntToDate(int expirationDate)
    {
		// The YYYYMMDD value is split with remainders: the last two digits give the day, the next
		// two give the month, and the rest gives the year.
		int day = expirationDate % 100;
		int i = (expirationDate - day)/100;
		int month = i % 100;
		int year = (i - month)/100;

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR,year);
		// Calendar months are zero-based, hence the minus one.
		cal.set(Calendar.MONTH,month - 1);
		cal.set(Calendar.DAY_OF_MONTH,day);

		Date date = cal.getTime();

		Calendar currentDate = Calendar.getInstance();
		// Both calendars start at the current time, so only the date fields differ; a past date
		// sets isExpired and a future one clears it.
		if(currentDate.after(cal))
			isExpired = true;
		else
			isExpired = false;

		return date;
    }

    int
    getContentRecordSize()
    {
    	// This size comes from the record descriptor and stays zero until readRecordDescriptor
    	// runs.
    	return recSize;
    }

    int
    getContentRecordOffset()
    {
    	return contentRecOffset;
    }
}

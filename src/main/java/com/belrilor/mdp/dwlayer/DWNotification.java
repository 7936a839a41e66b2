package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.NotificationSearchTerm;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DWNotification extends Notification {

    /**
     * The version number of the serialization format.
     */
    private int version = 1;
    
    /**
     * A fresh, empty notification.
     */
    public DWNotification() {
    }
        
    DWNotification ( Notification noti, String pubID ) {
        
        this.isActive = noti.isActiveNotification();
        this.publisherDocID = pubID;
        this.expirationDate = noti.getExpirationDate();
        this.name = noti.getName();
        this.dialogMessageText = noti.getDialogMessageText();
        this.topicURL = noti.getTopicURL();
        this.anchor = "";
        // A null term array from the source throws NullPointerException here.
        int termCount = noti.getSearchTerms().length;
    
        this.searchTerms = new NotificationSearchTerm[termCount];
                 
        for ( int ind = 0; ind < termCount; ind++ ) {
           NotificationSearchTerm[] sTerms = noti.getSearchTerms();
           NotificationSearchTerm notiSerachTerm = sTerms[ind];
            // Terms are recreated with this notification as their owner instead of sharing the
            // source's terms.
            this.searchTerms[ind] = new NotificationSearchTerm ( this, notiSerachTerm.getSearchTermName(),
            														notiSerachTerm.getTargetDocID(), notiSerachTerm.getSearchFlag() );        
        }
    }
    
    void readContent(DWDataInputStream dwDis) throws IOException {
        this.version = dwDis.readInt();
        this.isActive = dwDis.readBoolean();
        this.publisherDocID = dwDis.readISOString();
        
        // A value of 0, as written for no date, converts back to null.
        int expirationDate = dwDis.readInt();
        this.expirationDate = convertIntToDate( expirationDate );
                
        this.name = dwDis.readISOString();
        this.dialogMessageText = dwDis.readISOString();
        this.topicURL = dwDis.readISOString();
        
        int searchTermCount = dwDis.readInt();        
        // Rejects negative counts; a large count is limited only by the stream's length.
        if (searchTermCount < 0) {
            throw new IOException("Invalid search term count");
        }
        Vector terms = new Vector();
        
        for (int k=0; k < searchTermCount; k++ ){
            
            String searchString = dwDis.readISOString();
            String targetID = dwDis.readISOString();
            int searchFlags = dwDis.readInt();
            
            NotificationSearchTerm term = new NotificationSearchTerm ( this, searchString, targetID, searchFlags );
            
            // A new object is never null, so every term is kept.
            if ( term != null ) {            
                terms.addElement(term);
            }
        }
        this.searchTerms = new NotificationSearchTerm[terms.size()];
        terms.copyInto(this.searchTerms);
    }
    
    /**
     * Takes in the date as an integer. If the date is 0 or less, the date is null.
     * Otherwise the date is in the format yyyymmdd. YYYY is the year thus the
     * format is YearMonthDay. For example, Jan 5 2003 would be 20030105.
     * @param expirationDate this integer should be in the format yyyymmdd
     * @return If expirationDate <= 0, then null is returned indicating no expiration date.
     * Otherwise the date of expiration is returned.
     */
    Date convertIntToDate( int expirationDate ) {
  	  Date date;
  	  if (expirationDate <= 0)
  	    date = null;
  	  else {//convert the int to a date
  	   // For example, 20030105 splits into day 5, month 1 and year 2003.
  	   int day = expirationDate % 100;
  	   int i = (expirationDate - day)/100;
  	   int month = i % 100;
  	   int year = (i - month)/100;
  	   // Only year, month and day are set, so the time of day stays at the current time.
  	   Calendar cal = Calendar.getInstance();
  	   cal.set(Calendar.YEAR, year);
  	   // Calendar's lenient default rolls an out-of-range month or day into the next period.
  	   cal.set(Calendar.MONTH, month-1); //Month starts indexing with 0.
  	   cal.set(Calendar.DATE, day);
  	   date = cal.getTime();
  	  }
  	  return date;
  	 }
    
    /**
     * @param expirationDate the date that should be converted. 
     * @return This integer is in the format yyyymmdd.
     * YYYY is the year thus the format is YearMonthDay. For example, Jan 5 2003 would be 20030105.
     * If date is null, then 0 is returned. 
     */
    int convertDateToInt( Date expirationDate ) {
  	   int dateAsInteger;
  	   if ( expirationDate == null ) {
  	     dateAsInteger = 0;
  	   } else {
  	     Calendar cal = Calendar.getInstance();
  	     cal.setTime(expirationDate);
  	     // Example: 5 Jan 2003 gives 20030000 + 100 + 5 = 20030105.
  	     dateAsInteger = cal.get(Calendar.YEAR) * 10000;
  	     dateAsInteger += (cal.get(Calendar.MONTH) + 1) * 100; //Month indexing starts at 0.
  	     dateAsInteger += cal.get(Calendar.DATE);
  	   }
  	   return dateAsInteger;
  	 }
    
    /**
     * Writes out the content information for the notification, starting
     * with the version number.
     */
    void writeContent(DWDataOutputStream dwDos) throws IOException {
        // This order must match readContent field for field.
        dwDos.writeInt(this.version);
        dwDos.writeBoolean( isActive );
        // A null publisher, name, message or URL fails in writeISOString.
        dwDos.writeISOString( publisherDocID );
     
        int expirationDate = convertDateToInt( this.expirationDate );
        
        dwDos.writeInt(expirationDate);
        dwDos.writeISOString( this.name );
        dwDos.writeISOString( this.dialogMessageText );
        dwDos.writeISOString( this.topicURL );
        
        int searchTermCount = searchTerms.length;
        dwDos.writeInt( searchTermCount );
        
        for ( int k = 0; k < searchTermCount; k++ ) {
            NotificationSearchTerm term = searchTerms[k]; 
            dwDos.writeISOString( term.getSearchTermName() );
            dwDos.writeISOString( term.getTargetDocID() );
            dwDos.writeInt( term.getSearchFlag() );
        }
    }

}

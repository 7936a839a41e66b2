package com.belrilor.mdp.medalerts;

import com.belrilor.mdp.dwlayer.DWDataInputStream;
import com.belrilor.mdp.dwlayer.DWDataOutputStream;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.DateUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * One alert entry. It can be a node in a circular doubly linked list and is stored through
 * serialize/deserialize.
 */
public class MedAlertItem {
	
	
	private String topicUrl;
	private boolean isRead;
	private boolean highPriority;
	private String channelName;
	private Date expiryDate;
	private Date releaseDate;
	private String version;
	private String specialities[];
	private AbstractController controller;
	private boolean sponsored;

	public static final String CHANNEL_NAME = "ChannelName";
	public static final String EXPIRY_DATE = "Expiration";
	public static final String RELEASE_DATE = "ReleaseDate";
	public static final String KEY_SPECIALTYINTERESTGROUP = "SpecialtyInterestGroup";
	
	/**
	 * Reference to next MedAlertItem in the circular doubly linked list.
	 */
	private MedAlertItem nextMedAlertItem;

	/**
	 * Reference to previous MedAlertItem in the circular doubly linked list.
	 */
	private MedAlertItem previousMedAlertItem;


	public MedAlertItem(DWDataInputStream dwDis, int version) throws IOException {
		// The version argument is passed on, but deserialize reads the same fields whatever its
		// value.
		this.deserialize(dwDis,version);
	}

	public MedAlertItem(AbstractController controller,String topicUrl, String channelName, Date expDate, Date releaseDate, String version) {
		this.topicUrl = topicUrl;
		this.channelName = channelName;
		this.expiryDate = expDate;
		this.releaseDate = releaseDate;
		this.version = version;
		// Starts with no specialties, which isOfSpecialty treats as matching every opted
		// specialty.
		this.specialities = new String[0];
		this.highPriority = false;
		this.controller = controller;
		// The alert is sponsored if its channel is in the sponsored channel list
		String sponsoredChannels[] = this.controller.getApplicationState().getGlobalStringArray("/NativeMedAlert/ChannelOrder/SponsoredList/");
		// The controller and its sponsored list must be non-null. Names are compared exactly, so a
		// case mismatch leaves the alert unsponsored.
		int size = sponsoredChannels.length;
		for(int i =0; i< size; i++){
			if(sponsoredChannels[i].equals(channelName)){
				this.sponsored = true;
			}
		}
	}

	public MedAlertItem(AbstractController controller,String topicUrl, String channelName, Date expDate, Date releaseDate) {
		// This constructor leaves version null.
		this(controller,topicUrl, channelName, expDate, releaseDate, null);
	}
	
	/**
	 * Getter for next MedAlertItem in the circular doubly linked list.
	 * 
	 * @return Next MedAlertItem in the circular doubly linked list.
	 */
	public MedAlertItem getNextMedAlertItem() {
		return nextMedAlertItem;
	}

	/**
	 * Setter for next MedAlertItem in the circular doubly linked list.
	 * 
	 * @param nextMedAlertItem
	 *           Next MedAlertItem in the circular doubly linked list.
	 */
	public void setNextMedAlertItem(MedAlertItem nextMedAlertItem) {
		this.nextMedAlertItem = nextMedAlertItem;
	}



	/**
	 * Getter for previous MedAlertItem in the circular doubly linked list.
	 * 
	 * @return Previous MedAlertItem in the circular doubly linked list.
	 */
	public MedAlertItem getPreviousMedAlertItem() {
		return previousMedAlertItem;
	}

	/**
	 * Setter for previous MedAlertItem in the circular doubly linked list.
	 * 
	 * @param previousMedAlertItem
	 *           Previous MedAlertItem in the circular doubly linked list.
	 */
	public void setPreviousMedAlertItem(MedAlertItem previousMedAlertItem) {
		this.previousMedAlertItem = previousMedAlertItem;
	}

	/**
	 * Returns if Alert is high Priority.
	 */
	public boolean isHighPriority() {
		return highPriority;
	}
	
	/**
	 * Returns if Alert is sponsored.
	 */
	public boolean isSponsored() {
		return sponsored;
	}


	/**
	 * Sets the alert as high priority.
	 */
	protected void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	/**
	 * Returns topic url of the Med alert.
	 */
	public String getTopicUrl() {
		return topicUrl;
	}

	/**
	 * Sets the topic url for the Med Alert.
	 */
	protected void setTopicUrl(String topicUrl) {
		this.topicUrl = topicUrl;
	}

	/**
	 * Returns isRead value of the Med Alert.
	 */
	public boolean isRead() {
		return isRead;
	}

	/**
	 * Sets the isRead value for Med Alert.
	 */
	protected void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	/**
	 * Returns channel name associated with the Med Alert.
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * Sets the channel name for the Med Alert.
	 */
	protected void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * Returns version of the Med Alert.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the version for the Med Alert.
	 */
	protected void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns expiration date of the Med Alert.
	 */
	public Date getExpirationDate() {
		return expiryDate;
	}

	/**
	 * Sets the expiration date for the Med alert.
	 */
	protected void setExpirationDate(Date expirationDate) {
		this.expiryDate = expirationDate;
	}
	/**
	 * Returns release date of the Med Alert.
	 */
	public Date getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Sets the release date for the Med alert.
	 */
	protected void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	/**
	 * Checks if the alert is expired.
	 * 
	 * @return true, if is expired
	 */
	public boolean isExpired(){
		Date todayDate = Calendar.getInstance().getTime() ;
		Date startOfDay = DateUtils.startOfDay(todayDate);
		long todayTime = startOfDay.getTime();
		// Compares with the start of today, so an alert whose expiry time is earlier today counts
		// as expired only from tomorrow.
		long expirationTime = this.expiryDate.getTime();		
		return  todayTime > expirationTime ;
	}
	
	/**
	 * The field order here must match deserialize exactly. Both dates must be non-null because
	 * getTime() is called on them.
	 */
	protected void serialize( DWDataOutputStream dos ) throws IOException
	{	
		dos.writeISOString( this.topicUrl );
		dos.writeBoolean( isRead );
		dos.writeBoolean( this.highPriority );
		dos.writeISOString(  this.channelName );		
		dos.writeLong( expiryDate.getTime() );
		dos.writeLong( releaseDate.getTime() );
		dos.writeISOString( this.version );
		// The count comes before the entries so deserialize can size the array.
		dos.writeInt( this.specialities.length );
		for( int i = 0; i < this.specialities.length; i++ ) {
			dos.writeISOString( this.specialities[ i ] );
		}
		dos.writeBoolean( this.sponsored );
	}
	
	protected void deserialize( DWDataInputStream dis, int sVersion ) throws IOException { 
		this.topicUrl = dis.readISOString();
		this.isRead = dis.readBoolean();
		this.highPriority = dis.readBoolean();
		this.channelName = dis.readISOString();
    	this.expiryDate = new Date(dis.readLong());
		this.releaseDate = new Date(dis.readLong());
    	this.version = dis.readISOString();
		int specialityLen = dis.readInt();
		// The count is taken from the stream unchecked, so a corrupt or negative value fails when
		// the array is allocated.
		this.specialities = new String[ specialityLen ];
		for( int i = 0; i < specialityLen; i++ ) {
			this.specialities[ i ] = dis.readISOString();
		}
		this.sponsored = dis.readBoolean();
	}
	protected void setSpecialties(String[] stringArrSpecialties){
		this.specialities = stringArrSpecialties;
	}
	protected boolean isOfSpecialityInterest(String[] optedSpecialty) {		
		boolean retVal = false;
		// A user who has opted into no specialties sees every alert.
		if( optedSpecialty.length == 0 ) {
			retVal = true;
		}
		else {
			retVal = isOfSpecialty(optedSpecialty);
		}
		return retVal;

	}
	
	private boolean isOfSpecialty(String optedSpecialty[]) {
		boolean retVal = false;
		boolean found = false;
		// An alert with no specialties matches any opted set.
		if( this.specialities == null || this.specialities.length == 0 ) {
			return true;
		}
		for( int i = 0; i < optedSpecialty.length; i++ ) {
			for( int j = 0; j < this.specialities.length; j++ ) {
				if( optedSpecialty[ i ].equals(this.specialities[ j ]) ) {
					found = true;
					retVal = true;
					break;
				}
			}
			if( found ) {
				break;
			}
		}
		return retVal;
	}
	
	public boolean isFresh(long freshPeriod)
    {
  		Date relDate = getReleaseDate();
        if (relDate != null) {
        	long relTime = relDate.getTime();
			// Fresh while release time plus freshPeriod (ms) has not passed, e.g. released 1000
			// with period 500 is fresh until time 1500. A null release date is never fresh.
			return ((relTime + freshPeriod) >= System.currentTimeMillis());
        }
        else {
            return false;
        }
    }

	public String toString() {
		return  "topicUrl=" + this.topicUrl + ", expDate=" + this.expiryDate.getTime() + ", obj=" +  super.toString();
	}
	
}

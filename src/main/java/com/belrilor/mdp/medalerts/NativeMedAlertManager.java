package com.belrilor.mdp.medalerts;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.PackageListener;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.WritableIndex;
import com.belrilor.mdp.art.WritableTitle;
import com.belrilor.mdp.art.WritableTopic;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.MedAlertUpdateClient;
import com.belrilor.mdp.install.NativeMedAlertChannelRequest;
import com.belrilor.mdp.install.NativeMedAlertInitialRequest;
import com.belrilor.mdp.install.NativeMedAlertRequest;
import com.belrilor.mdp.install.NativeMedAlertSpecialtiesRequest;
import com.belrilor.mdp.tracking.TrackMedAlert;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.TypeConversions;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton that keeps the in-memory list of text and binary MedAlert items in step with the
 * writable title and the persisted read list. It also handles download and merge of channel
 * packages.
 */
public class NativeMedAlertManager implements PackageListener
{
	public static final int FOLDER_LAST_WEEK = 0;
	public static final int FOLDER_IMPORTANT = 8;
	public static final int FOLDER_OLDER = -1;
	public static final String TOPIC_URL_ABOUT = "about/about.htm";
	private static final String KEY_READ_MEDALERT_URLS = "/Controller/ReadAlertsURLs";
	private static final String FILENAME_MEDALERTITEMS = "MedAlertsItems.bin";
	private static final String DISP_NAME_MEDALERT = "MedAlert";
	public static final String KEY_NEWLY_ARRIVED_ALERT_COUNT = "NativeMedalertManager/newlyArrivedAlertCount";
	public static final String KEY_NEEDS_SPECIALTYOPTIN = "/Controller/NeedsSpecialtyOptIn";
	public static final String BUILD_DATE_ATTRIBUTE = "BUILDDATE";
	public static final String VERSION_ATTRIBUTE = "VERSIONS";
	public static final String KEY_HIGH_PRIORITY_ALERT="HighPriorityAlert";
	public static final String DOCID_MEDALERT = "K2UFDATA";

	private static final String MESSAGE_MEDALERT_OPT_OUT = "MedAlert messages are currently not available for your account. Please contact Belrilor Support.";
	private Hashtable channelVersions;
	// singleton stuff
	private static NativeMedAlertManager instance;
	private MedAlertItem[] medAlerts;
	private MedAlertItem[] binaryTopics;
	private String[] optedSpecialities;
	private Vector updateListeners;
	private int unreadCount;
	private volatile boolean isUpdating;
	private volatile boolean updateSuccessfullForSession;
	private AbstractController controller;
	private NativeMedAlertSorter sorter;
	private int newAlerts;
	private WritableTitle medAlertTitle;
	private int initTries = 0;


	/**
	 * Not synchronized. The controller passed on the first call is the one kept.
	 */
	public static NativeMedAlertManager getInstance(AbstractController controller)
	{
		if (instance == null)
			instance = new NativeMedAlertManager(controller);
		return instance;
	}

	private NativeMedAlertManager(AbstractController controller)
	{
		this.controller = controller;
		medAlerts = new MedAlertItem[0];
		binaryTopics = new MedAlertItem[0];
		sorter = new NativeMedAlertSorter(this);
		loadChannelOrderList();
		channelVersions = new Hashtable();
		updateListeners = new Vector();
		init();
	}

	private void loadChannelOrderList()
	{
		String[] channels = controller.getApplicationState().getGlobalStringArray("/NativeMedAlert/ChannelOrder/List/");
		int channelsLength = channels.length;
		if (channelsLength > 0)
		{
			Vector channelOrderList = new Vector();
			for (int i = 0; i < channelsLength; i++)
				channelOrderList.addElement(channels[i]);
			updateChannelList(channelOrderList);
		}
	}

	public void setUpdateStatusListener(UpdateStatusListener listener)
	{
		if (!updateListeners.contains(listener))
			this.updateListeners.addElement(listener);
	}

	public void removeListener(UpdateStatusListener listener)
	{
		if (updateListeners.contains(listener))
			updateListeners.removeElement(listener);
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}

	public boolean isUpdateSuccessful()
	{
		return updateSuccessfullForSession;
	}

	public void setMedAlertUrlRead(String topicUrl)
	{
		MedAlertItem alert = getMedAlertItem(topicUrl);
		if (alert != null)
			setMedAlertItemRead(alert);
	}

	public void setMedAlertItemRead(MedAlertItem alert)
	{
		if (!alert.isRead())
		{
			Calendar cal = Calendar.getInstance();
			Date today = cal.getTime();
			long todayStartOfDay = DateUtils.startOfDay(today.getTime());
			// The counter counts only unread alerts that match the opted specialties and were
			// released today, matching calculateUnreadCount. Marking an older alert read leaves
			// the counter unchanged.
			if ((!alert.isRead()) && alert.isOfSpecialityInterest(optedSpecialities) && (DateUtils.startOfDay(alert.getReleaseDate().getTime())== todayStartOfDay))
				unreadCount--;

			ApplicationState state = controller.getApplicationState();
			String[] readUrls = state.getStringArray(DOCID_MEDALERT, KEY_READ_MEDALERT_URLS);
			// The stored list grows by one entry. URLs are appended only when the alert was not
			// yet read, which keeps duplicates out through this path.
			String[] newReadUrls = new String[readUrls.length + 1];
			System.arraycopy(readUrls, 0, newReadUrls, 0, readUrls.length);
			newReadUrls[readUrls.length] = alert.getTopicUrl();
			state.setStringArray(DOCID_MEDALERT, KEY_READ_MEDALERT_URLS, newReadUrls);
		}
		// Set after the persistence step so the isRead checks above still see the earlier state.
		alert.setRead(true);
	}

	public String getAlertName(Topic topic)
	{
		String header = topic.getAttribute("Header");
		return (header != null) ? header : topic.getDisplayName();
	}

	public String getAlertSourceName(Topic topic)
	{
		String source = topic.getAttribute("Source");
		return (source != null) ? source : "Medical Source";
	}

	public String[] getOptedSpecialities()
	{
		if (optedSpecialities == null || optedSpecialities.length == 0)
			optedSpecialities = controller.getApplicationState().getGlobalStringArray("/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList");
		return optedSpecialities;
	}

	public void saveOptedSpecialities(String[] optedSpecialities)
	{
		if (optedSpecialities != null)
		{
			this.optedSpecialities = optedSpecialities;
			controller.getApplicationState().setGlobalStringArray("/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList", optedSpecialities);
			calculateUnreadCount();
			populateNotifications();
		}
	}

	private void loadMedAlertItems()
	throws Exception
	{
		Vector medAlertsV = new Vector();
		Vector binaryMedAlertsV = new Vector();
		int count = medAlertTitle.getTopicCount();
		ApplicationState state = controller.getApplicationState();
		String[] readUrls = state.getStringArray(DOCID_MEDALERT,KEY_READ_MEDALERT_URLS);


		for (int i = 0; i < count; i++)
		{
			Topic topic = medAlertTitle.getTopic(i);
			String url = topic.getUrl();
			if (!TOPIC_URL_ABOUT.equals(url))
			{
				// parse expiry date from topic
				String strExpDate = topic.getAttribute("Expiration");
				if (strExpDate == null)
				{
					throw new Exception("Data corrupted: Expiration attribute is required");
				}
				Date expDate = getExpiryDate(strExpDate);
				// parse release date from topic
				String strReleaseDate = topic.getAttribute("ReleaseDate");
				
				// only text topics are required to carry a release date
				if ((strReleaseDate == null) && !topic.isBinaryTopic())
				{
					throw new Exception("Data corrupted: ReleaseDate is required");
				}	
				Date releaseDate = getReleaseDate(strReleaseDate);

				String speciality = topic.getAttribute("SpecialtyInterestGroup");
				String[] specialities = StringParser.split(speciality, "~");
				boolean highPriority = TypeConversions.stringToBoolean(topic.getAttribute("HighPriorityAlert")); 
				MedAlertItem medAlert = new MedAlertItem(controller, url, topic.getAttribute("ChannelName"), expDate, releaseDate);

				medAlert.setSpecialties(specialities);
				//Create NativeMedAlertItem object and set the high priority attribute from DB to the object
				if(highPriority)
					medAlert.setHighPriority(highPriority);
				// An alert is marked read when its URL appears in the persisted read list. This
				// keeps the read state across reloads.
				int m = readUrls.length;
								
				for (int j = 0; j < m; j++)
				{
					if (readUrls[j].equals(url))
					{
						medAlert.setRead(true);
						break; 
					}
				}
				// Text and binary topics are kept in separate arrays. Only the text ones count
				// toward unread totals, notifications and the SIG index.
				if(!topic.isBinaryTopic())
					medAlertsV.addElement(medAlert);
				else
					binaryMedAlertsV.addElement(medAlert);
			}
		}
		
		medAlerts = new MedAlertItem[medAlertsV.size()];
		medAlertsV.copyInto(medAlerts);	
		
		binaryTopics = new MedAlertItem[binaryMedAlertsV.size()];
		binaryMedAlertsV.copyInto(binaryTopics);
	}

	private void uninstallMedAlertTitle()
	{
		medAlerts = new MedAlertItem[0];
		binaryTopics = new MedAlertItem[0];
		// Specialties are cleared in memory and in storage, so the next makeRequest goes through
		// the initial request again.
		optedSpecialities = new String [0];
		ApplicationState state = controller.getApplicationState();

		updateStatus(10);
		state.setGlobalStringArray("/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList", optedSpecialities);
		state.removeGlobalKey("/NativeMedAlertRequest/Specialties");
		state.removeGlobalKey("/NativeMedAlertRequest/ChannelOrder");

		// Clears stored state for every title whose id starts with this prefix, not only this
		// document.
		state.removeTitlesWithPrefix("K2UE");
		updateStatus(50);
		TitleManager.getInstance().unregister(DOCID_MEDALERT);
		updateStatus(100);
	}


	public void init()
	{
		// The counter is reset only in packageRemoved. After a corrupted title, init calls itself
		// again only while the counter is below 3, which caps recursion at three attempts.
		initTries++;  // limits the retries after a corrupted title
		
		Title title = TitleManager.getInstance().getTitle(DOCID_MEDALERT);
		DataSource dataSource = DataSource.getInstance();
		isUpdating = true;

		if (title != null && title.isWritable())
		{
			medAlertTitle = (WritableTitle) title;
			// Indices are loaded here before any index lookup such as getWritableIndex.
			medAlertTitle.getIndices();
			medAlertTitle.addAttribute("Hide", "true");	
			try
			{
				loadMedAlertItems();
				deleteExpiredAlerts();
				populateNotifications();
				calculateUnreadCount();			
			}
			catch(Exception e)
			{
				System.out.println("NativeMedAlertManager.init(): e:" + e);
				//Delete the corrupted title and create again
				uninstallMedAlertTitle();	
				if (initTries < 3)
				{
					init();
				}
			}
		}
		else
		{
			try
			{
				// With zero bytes requested, this presumably only checks that storage is usable
				// before the title is created.
				dataSource.checkAvailableMemory(0, new String[0]);
				int memType = dataSource.getMemoryType();
				
				medAlertTitle = dataSource.createWriteableTitle(memType, DOCID_MEDALERT, DISP_NAME_MEDALERT);
				medAlertTitle.addAttribute("allowsNavigationLinking", "false");
				medAlertTitle.addAttribute("Hide", "true");	
			}
			catch (IOException ioe)
			{
				System.out.println("NativeManager.init() Exception: " + ioe);
			}
			catch(Exception e)
			{
				System.out.println("NativeManager.init() Exception: " + e);
			}
			
		}
		isUpdating = false;

	}

	/**
	 * Empties only the in-memory lists. The title and the persisted state are left unchanged.
	 */
	public void handelUnMountEvent()
	{
		medAlerts = new MedAlertItem[0];
		binaryTopics = new MedAlertItem[0];
		unreadCount = 0;
	}

	public void commit()
	{
		try
		{
			medAlertTitle.commit();
		}
		catch(Exception e)
		{
			System.out.println("NativeMedAlertManager.commit() e:" + e);
			// A failed commit removes the title and the stored specialty data.
			uninstallMedAlertTitle();
		}
	}

	public boolean isUpdating()
	{
		return isUpdating;
	}

	private void updateStatus(int percent)
	{
		for (int i=0; i < updateListeners.size(); i++)
		{
			UpdateStatusListener updateListener = (UpdateStatusListener)updateListeners.elementAt(i);
			if (updateListener != null)
				updateListener.statusUpdated(percent);
		}
	}

	private void calculateUnreadCount()
	{
		unreadCount = 0;
		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();
		long todayStartOfDay = DateUtils.startOfDay(today.getTime());

		for (int i = 0; i < medAlerts.length; i++)
		{
			// Counts unread alerts of interest whose release day, taken at start of day, equals
			// today. Alerts from earlier days are never counted.
			if ((!medAlerts[i].isRead()) && medAlerts[i].isOfSpecialityInterest(optedSpecialities) && DateUtils.startOfDay(medAlerts[i].getReleaseDate().getTime()) == todayStartOfDay)
				unreadCount++;
		}
	}


	public void cancelRequest()
	{
		// Clearing the flag stops the download loops before their next item and stops
		// updateRequest from finishing its follow-up steps.
		isUpdating = false; // need this to stop any downloads
	}


	public synchronized void makeRequest()
	{
		ApplicationState state = controller.getApplicationState();

		long lastMedAlertCheck = state.getGlobalLong(MedAlertUpdateClient.KEY_LAST_MEDALERT_CHECK);
		long medAlertCheckHours = state.getGlobalLong(MedAlertUpdateClient.KEY_MEDALERTHOURS);

		// Forces a fresh update once the configured interval has passed since the last check.
		// Example: with medAlertCheckHours 24, the threshold is lastMedAlertCheck plus 86,400,000
		// ms. If the hours setting is 0, every call passes this test.
		if (System.currentTimeMillis() > ((60*60*1000)*medAlertCheckHours) + lastMedAlertCheck)
			updateSuccessfullForSession = false;

		if ((!isUpdating) && (!updateSuccessfullForSession))
		{
			notifyUpdateStarted();
			updateStatus(1);
			try
			{
				isUpdating = true;
				 // handle the case where unable to load speciality list from local. 
				String[] stringSpecialty = state.getGlobalStringArray("/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList");
				// If no specialties are stored locally, the initial request runs first and the
				// update request runs only when that returns true. If specialties are already
				// stored, the initial request is skipped.
				if (stringSpecialty.length != 0 || initialRequest())
					updateRequest();
			}
			catch (Exception e)
			{
				System.out.println("NativeMedAlertManager.makeRequest: " + e);
			}
			
			finally
			{
                notifyUpdateListeners();
			}

			isUpdating = false;
		}
	}

	private void notifyUpdateListeners()
	{
		for (int i=0; i < updateListeners.size(); i++)
		{
			UpdateStatusListener updateListener = (UpdateStatusListener)updateListeners.elementAt(i);
			if (updateListener != null)
				updateListener.updateCompleted();
		}
	}



	private void notifyUpdateStarted()
	{
		for (int i=0; i < updateListeners.size(); i++)
		{
			UpdateStatusListener updateListener = (UpdateStatusListener)updateListeners.elementAt(i);
			if (updateListener != null)
				updateListener.updateStarted();
		}
	}

	private void updateRequest()
	{
	    ApplicationState state = controller.getApplicationState();
 		DataSource ds = DataSource.getInstance();

		NativeMedAlertRequest req = new NativeMedAlertRequest(controller);
		req.run();
		updateStatus(5);

		newAlerts = 0;
		// check for updates in each channel
		boolean error = req.hasError();
		DownloadItem[] dItems = req.getDownloadItems(false);

		// do while no error
		for (int i = 0; i < dItems.length && !error && isUpdating; i++)
		{
			DownloadItem downloadItem = dItems[i];
			long eligbleDateMilliSeconds = state.getGlobalLong("/Controller/EligibleMedAlertRequestDate/" +  downloadItem.getProductKey());
			long releaseDateMilliSeconds  = downloadItem.getReleaseDate().getTime();
			// An item is skipped unless it is marked included and its release date is on or after
			// the eligible date stored for its product key.
			if (!(downloadItem.isIncluded() && eligbleDateMilliSeconds <= releaseDateMilliSeconds))
				continue;
			try
			{
				downloadItem.download(false);

				error = downloadItem.hasError();
				if (!error)
				{
					if (!mergeTitle(downloadItem))
						error = true;
					else
						error = false;
				}
				// Integer division happens before the float conversion. With 3 items each step is
				// 33, so progress reads 0, 33, 66. With more than 100 items the step is 0 and
				// progress stays at 0.
				float percent = 100/dItems.length;
				updateStatus((int)(i*percent));
			}
			catch (Exception e)
			{
				System.out.println("NativeMedAlertManager.updateRequest: " + e);
				error = true;
			}
			finally {
				// The downloaded folder is removed whether the merge succeeded or failed. The
				// channel version is recorded only when there was no error, so a failed channel
				// keeps its old version for the next request.
				ds.removeDir(downloadItem.getDocumentId()); // delete zipfile and folder
				if (!error)	// only update version if download went well
					channelVersions.put(downloadItem.getDocumentId(),downloadItem.getVersion().toString());
			}
		}
		// The SIG index and the commit run even after an error or a cancel, so channels merged
		// before the failure are still saved.
		createSIGIndex();
		WritableIndex wIndex = medAlertTitle.getWritableIndex("Main Index");
		if (wIndex != null)
			wIndex.addAttribute("skipForTopicLinking", "1");	
		commit();

		// store the version of each downloaded channel
		Enumeration e = channelVersions.keys(); 
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String version = (String) channelVersions.get(key);
			state.setStringValue(key, "/NativeMedAlertRequest/Channel", version);
		}			
		
		calculateUnreadCount();
		
		// no errors and the user still wants to continue
		if (!error && this.isUpdating)
		{
			// update specialties
			if (state.getGlobalBoolean("/NativeMedAlertRequest/Specialties"))
			{
				NativeMedAlertSpecialtiesRequest specialtiesRequest = new NativeMedAlertSpecialtiesRequest(controller);
				specialtiesRequest.run();
				if (specialtiesRequest.hasError())
				{
					isUpdating = false;
					return;
				}
			}

			// do we need to register the title
			if (TitleManager.getInstance().getTitle(DOCID_MEDALERT) == null && medAlertTitle.getTopicCount()>0)
			{
				TitleManager titleManager = TitleManager.getInstance();
				titleManager.register(DOCID_MEDALERT, "0.0.1");
				medAlertTitle = (WritableTitle)titleManager.getTitle(DOCID_MEDALERT);
				medAlertTitle.getIndices();
			}
			// update channel orders
			if (state.getGlobalBoolean("/NativeMedAlertRequest/ChannelOrder"))
			{
				NativeMedAlertChannelRequest channelRequest = new NativeMedAlertChannelRequest(controller);
				channelRequest.run();
				if (channelRequest.hasError())
				{
					isUpdating= false;
					return;
				}
			}
			String[] channels = state.getGlobalStringArray("/NativeMedAlert/ChannelOrder/List/");
			Vector channelOrderList = new Vector();
			for (int i = 0; i < channels.length; i++)
				channelOrderList.addElement(channels[i]);
			// When no channel order is stored, this fixed default order is used instead.
			if (channelOrderList.size() == 0)
			{
				channelOrderList.addElement("alspecial");
				channelOrderList.addElement("albreaking");
				channelOrderList.addElement("algeneral");
				channelOrderList.addElement("altesting");

			}
			updateChannelList(channelOrderList);
			populateNotifications();
			state.setIntValue(DOCID_MEDALERT, KEY_NEWLY_ARRIVED_ALERT_COUNT, newAlerts);
			isUpdating = false;
			updateSuccessfullForSession = true;
		}
		else isUpdating = false;
	}

	private boolean initialRequest()
	{
		NativeMedAlertInitialRequest req = new NativeMedAlertInitialRequest(controller);
		req.run();
		// check for updates in each channel
		boolean error = req.hasError();
		DownloadItem[] dItems = req.getDownloadItems(true);
		// do while no error
		for (int i = 0, n = dItems.length; i < n && !error && isUpdating; i++)
		{
			DownloadItem downloadItem = dItems[i];
			try
			{
				downloadItem.download(false);

				error = downloadItem.hasError();
				if (!error && isUpdating)
				{
					if (!mergeTitle(downloadItem))
						error = true;
					else
						error = false;
				}
			}
			catch (Exception e)
			{
				System.out.println("NativeMedAlertManager.initialRequest: " + e);
				error = true;
			}
			finally 
			{
				DataSource ds = DataSource.getInstance();
				ds.removeDir(downloadItem.getDocumentId()); // delete zipfile and folder
				if (!error) // only update version if download went well
					channelVersions.put(downloadItem.getDocumentId(),downloadItem.getVersion().toString());
			}
		}		

		// On a failed initial download the stored specialty choices are cleared, so the opt-in
		// prompt appears again.
		if (error)
		{
			// we remove away the user choices made during opting
			// so that when user trys to continue to opt in again, he/she will be prompted again.
			controller.getApplicationState().removeGlobalKey("/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList");
			optedSpecialities = new String[0];
			isUpdating= false;
		}

		// Returns false after an error or after cancelRequest. That tells makeRequest to skip
		// updateRequest.
		return isUpdating;
	}

	public Title getMedAlertTitle()
	{
		return medAlertTitle;
	}

	public MedAlertItem getAlertAt(int ordinal)
	{
		return medAlerts[ordinal];
	}

	public void deleteAlert(MedAlertItem alert)
	{
		String topicUrl = alert.getTopicUrl();
		// The read URL is removed before the item is deleted, while the alert object still holds
		// its URL.
		deleteUrlFromReadUrls(topicUrl);
		deleteAlert(alert, true);

		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();
		long todayStartOfDay = DateUtils.startOfDay(today.getTime());
		// Uses the alert's own read state, which is still valid after it has been removed from the
		// array, so the counter is decremented only for an unread alert of interest released
		// today.
		if ((!alert.isRead()) && alert.isOfSpecialityInterest(optedSpecialities) && (DateUtils.startOfDay(alert.getReleaseDate().getTime()) == todayStartOfDay))
			unreadCount--;
	}

	private void deleteUrlFromReadUrls(String topicUrl)
	{
		ApplicationState state = controller.getApplicationState();
		String[] readUrls = state.getStringArray(DOCID_MEDALERT, KEY_READ_MEDALERT_URLS);
		int i = 0, m = readUrls.length;

		for (; i < m; i++)
		{
			if (readUrls[i].equals(topicUrl))
			{
				String[] newReadUrls = new String[readUrls.length - 1];
				System.arraycopy(readUrls, 0, newReadUrls, 0, i);
				// Copies the elements after the match into place. Example: a list of length 4 with
				// a match at index 1 copies elements 2 and 3 into slots 1 and 2. Only the first
				// match is removed.
				System.arraycopy(readUrls, i+1, newReadUrls, i, newReadUrls.length - i);
				state.setStringArray(DOCID_MEDALERT, KEY_READ_MEDALERT_URLS, newReadUrls);
				break;
			}
		}
	}

	private void deleteBookmarksAndHistory(String topicUrl)
	{
		controller.getHistoryManager().removeAllTopicEntries(DOCID_MEDALERT, topicUrl);
		controller.getBookMarkManager().removeAllTopicEntries(DOCID_MEDALERT, topicUrl);
	}

	private void deleteAlert(MedAlertItem alert, boolean deleteTopic)
	{
		String topicUrl = alert.getTopicUrl();
		deleteBookmarksAndHistory(topicUrl);
		medAlerts = deleteAlertFromArr(medAlerts, getMedAlertItemIndex(topicUrl), alert, deleteTopic ); 
	}

	private void deleteBinaryAlert(MedAlertItem alert, boolean deleteTopic)
	{
		binaryTopics = deleteAlertFromArr(binaryTopics, getBinaryMedAlertItemIndex(alert.getTopicUrl()), alert, deleteTopic);
	}

	/**
	 * Expects an index from 0 up to alerts.length - 1. An index of -1, when the URL is not found,
	 * makes the arraycopy throw.
	 */
	private MedAlertItem[] deleteAlertFromArr(MedAlertItem[] alerts, int index, MedAlertItem alert, boolean deleteTopic)
	{
		MedAlertItem[] tempAlerts = new MedAlertItem[alerts.length - 1];

		System.arraycopy(alerts, 0, tempAlerts, 0, index);
		System.arraycopy(alerts, index+1, tempAlerts, index, alerts.length - index - 1);

		// Passing false keeps the topic in the title. mergeTitle uses this when it replaces an
		// item whose topic was just overwritten.
		if(deleteTopic)
		{
			String topicUrl = alert.getTopicUrl();
			medAlertTitle.deleteTopic(topicUrl);
		}
		return tempAlerts;
	}

	public MedAlertItem getMedAlertItem(String topicUrl)
	{

		int index = getMedAlertItemIndex(topicUrl);
		return (index >= 0 && index < medAlerts.length) ? medAlerts[index] : null;
	}


	private int getMedAlertItemIndex(String topicUrl)
	{
		return getItemIndex(medAlerts, topicUrl);
	}

	public int getBinaryMedAlertItemIndex(String topicUrl)
	{
		return getItemIndex(binaryTopics, topicUrl);
	}
   
	// shared lookup for both text and binary MedAlert topics
	private int getItemIndex(MedAlertItem[] alerts, String topicUrl)
	{
		int i = 0, size = alerts.length;
		for (; i < size; i++)
		{
			MedAlertItem alert = alerts[i];
			if (topicUrl.equals(alert.getTopicUrl()))
				break;
		}

		// Returns -1 when no item has this URL.
		return (i == size) ? -1 : i;
	}


	public void deleteExpiredAlerts()
	{
		medAlerts = deleteExpiredAlerts(medAlerts);
		binaryTopics = deleteExpiredAlerts(binaryTopics);		
	}
	
	// removes expired items from the given array of text or binary topics
	private MedAlertItem[] deleteExpiredAlerts(MedAlertItem[] alertArr)
	{
		Vector notExpired = new Vector();
		for (int i = 0; i < alertArr.length; i++)
		{
			MedAlertItem mAlert = alertArr[i];
			if (mAlert.isExpired())
			{
				// Tracking is called before the topic is deleted, while the topic can still be
				// looked up.
				TrackMedAlert.medAlertAction(medAlertTitle.getTopic(mAlert.getTopicUrl()), TrackMedAlert.ACTIONTYPE_EXPIRED_DELETED);
				String topicUrl = mAlert.getTopicUrl();
				// Reference equality tells the text array apart from the binary one. Read URLs,
				// bookmarks and history are cleaned up only for text alerts.
				if (alertArr == medAlerts)
				{
					deleteUrlFromReadUrls(topicUrl);
					deleteBookmarksAndHistory(topicUrl);
				}
				medAlertTitle.deleteTopic(alertArr[i].getTopicUrl());
			}
			else
				notExpired.addElement(mAlert);
		}

		MedAlertItem[] items = new MedAlertItem[notExpired.size()];
		notExpired.copyInto(items);

		return items;
	}



	public void populateNotifications()
	{
		Vector topics = new Vector();
		int size = medAlerts.length;
		for (int i = 0; i < size; i++)
		{
			MedAlertItem alert = medAlerts[i];
			Topic t = medAlertTitle.getWritableTopic(alert.getTopicUrl());
			// Only text alerts that match the opted specialties and still have a topic in the
			// title receive notifications.
			if (alert.isOfSpecialityInterest(getOptedSpecialities()) && t != null)
				topics.addElement(t);
		}
		medAlertTitle.activateNotifications(topics);
	}


	public void createSIGIndex()
	{
		// The index is rebuilt from scratch on each call, so alerts outside the opted specialties
		// fall out of it.
		medAlertTitle.deleteIndex("SIG Index");
		WritableIndex wIndex  = medAlertTitle.createWritableIndex("SIG Index", 1);

		int size = medAlerts.length;
		for (int i = 0; i < size; i++)
		{
			MedAlertItem alert = medAlerts[i];
			createSIGIndex(alert);
		}
		wIndex.sortIndexEntries();
	}

	private void createSIGIndex(MedAlertItem alert)
	{
		if (medAlertTitle.getWritableIndex("SIG Index") == null)
			medAlertTitle.createWritableIndex("SIG Index", 1);
		WritableTopic t = medAlertTitle.getWritableTopic(alert.getTopicUrl());
		if (t != null && alert.isOfSpecialityInterest(getOptedSpecialities()))
		{
			t.copyIndexEntries(medAlertTitle.getWritableIndex("SIG Index"), medAlertTitle.getWritableIndex("Main Index"));
		}
	}

	public boolean mergeTitle(DownloadItem currentDownloadItem)
	{
		String documentId = currentDownloadItem.getDocumentId();

		Title title = DataSource.getInstance().loadTitle(documentId);
		if (title != null)
		{
			// Returns false when the package could not be loaded or merged no topics.
			// updateRequest treats false as an error.
			String[] mergedTopics = medAlertTitle.mergeTitle(title);
			if (mergedTopics != null && mergedTopics.length != 0)
			{
				String channelName= currentDownloadItem.getProductKey();
				String version = currentDownloadItem.getVersion().toString();

				Vector currAlerts = new Vector();
				Vector binaryAlerts = new Vector();
				// Starts at now, so binary topics never get an expiry earlier than the moment of
				// the merge.
				Date highestExpiry = new Date(System.currentTimeMillis());
				ApplicationState state = controller.getApplicationState();
				String[] readUrls = state.getStringArray(DOCID_MEDALERT, KEY_READ_MEDALERT_URLS);

				for (int i = 0; i < mergedTopics.length; i++)
				{
					WritableTopic t = medAlertTitle.getWritableTopic(mergedTopics[i]);
					String url = t.getUrl();
					try{
						t.addAttribute("ChannelName", channelName);
					}catch(Exception e){
						System.out.println("Exception in adding channel name attribute to topic: " + e.toString());
					}

					// binary topics are collected and handled after the text topics
					if(!t.isBinaryTopic())
					{			// textual topic
						String strExpDate = t.getAttribute("Expiration");
						Date expDate = getExpiryDate(strExpDate);
						// A missing expiry is written back as 30 days from now. A missing release
						// date is written back as today, so a later loadMedAlertItems finds both
						// attributes present.
						if (strExpDate == null)
							t.replaceAttribute("Expiration", DateUtils.getDateAsString(expDate));
	
						String strReleaseDate = t.getAttribute("ReleaseDate");
						Date releaseDate = getReleaseDate(strReleaseDate);
						if (strReleaseDate == null)
							t.replaceAttribute("ReleaseDate", DateUtils.getDateAsString(releaseDate));	

						if (highestExpiry.getTime() < expDate.getTime())
							highestExpiry = expDate;
						// set the build date
						t.replaceAttribute(BUILD_DATE_ATTRIBUTE, DateUtils.getDateAsString(currentDownloadItem.getReleaseDate()));
						// set the version
						t.replaceAttribute(VERSION_ATTRIBUTE, currentDownloadItem.getVersion().toString());

						if (!TOPIC_URL_ABOUT.equals(mergedTopics[i]))
						{
							MedAlertItem alert = new MedAlertItem(controller, mergedTopics[i], channelName, expDate, releaseDate, version);
														
							String specialitiesStr = t.getAttribute("SpecialtyInterestGroup");
							String[] specialities = StringParser.split(specialitiesStr, "~");
							alert.setSpecialties(specialities);
							boolean highPriority = TypeConversions.stringToBoolean(t.getAttribute("HighPriorityAlert")); 
							if(highPriority)
								alert.setHighPriority(highPriority);
							int m = readUrls.length;
							for (int j = 0; j < m; j++)
							{
								if (readUrls[j].equals(url))
								{
									alert.setRead(true);
									break; 
								}
							}
							// An existing item with the same URL is dropped from the array but its
							// topic is kept, because the merge has just replaced that topic. The
							// new item is added afterwards.
							int existIndex =  getMedAlertItemIndex(mergedTopics[i]);
							if(existIndex != -1)
							{
								deleteAlert(medAlerts[existIndex], false);
								TrackMedAlert.medAlertAction(t, TrackMedAlert.ACTIONTYPE_UPDATED);
							}
							else
								TrackMedAlert.medAlertAction(t, TrackMedAlert.ACTIONTYPE_NEWADDED);
							// if the alert is recent then increment newAlerts.
							if (alert.isOfSpecialityInterest(getOptedSpecialities()) && alert.isFresh(172800000L) && !alert.isRead())
								newAlerts++;
							currAlerts.addElement(alert); 	// Note this is only for textual topics.
						}
					}
					else
					{  		// binary topic, keep track of it for later
						binaryAlerts.addElement(mergedTopics[i]);
					}
				}      // end for loop
				addToMedAlerts(currAlerts);
				currAlerts.removeAllElements();
				
				// binary topics get the highest expiry date of the text topics in this package
				int binaryTopicSize = binaryAlerts.size();
				Date releaseDate = currentDownloadItem.getReleaseDate();
				for(int i = 0; i < binaryTopicSize; i++)
				{
					String binaryTopicUrl = (String)binaryAlerts.elementAt(i);
					WritableTopic t = medAlertTitle.getWritableTopic(binaryTopicUrl);
					// set the expiry date
					t.replaceAttribute("Expiration", DateUtils.getDateAsString(highestExpiry));

					MedAlertItem alert = new MedAlertItem(controller, binaryTopicUrl, channelName, highestExpiry, releaseDate, version);
					int existIndex =  getBinaryMedAlertItemIndex(binaryTopicUrl);
					if (existIndex != -1)
						deleteBinaryAlert(binaryTopics[existIndex], false);
					currAlerts.addElement(alert);
				}
				
				addToBinaryTopics(currAlerts);

				return true;
			}
		}
		return false;
	}


	/**
	 * An unparseable or missing date falls back to 30 days from now: 30 × 24 × 60 × 60 × 1000 =
	 * 2,592,000,000 ms. The long casts keep the product from overflowing int.
	 */
	private Date getExpiryDate(String strExpDate)
	{
		Date expDate;
		if (strExpDate != null)
		{
			Calendar expCal = DateUtils.parseSlashedDate(strExpDate);
			if (expCal != null)
			{
				expDate = expCal.getTime();
			}
			else
			{
				Date today = Calendar.getInstance().getTime();
				long todayMillis = today.getTime();
				long total = todayMillis + (long)30*(long)24*(long)60*(long)60*(long)1000;
				expDate = new Date(total);
			}
		}
		else
		{
			Date today = Calendar.getInstance().getTime();
			long todayMillis = today.getTime();
			long total = todayMillis + ((long)30*(long)24*(long)60*(long)60*(long)1000);
			expDate = new Date(total);
		}
		return expDate;
	}

	/**
	 * An unparseable or missing date falls back to midnight today.
	 */
	private Date getReleaseDate(String strReleaseDate)
	{
		Date releaseDate;
		if (strReleaseDate != null)
		{
			Calendar releaseCal = DateUtils.parseSlashedDate(strReleaseDate);
			if (releaseCal != null)
			{
				releaseDate = releaseCal.getTime();
			}
			else
			{
				Date today = Calendar.getInstance().getTime();
				Date startOfDay= DateUtils.startOfDay(today);
				releaseDate = new Date(startOfDay.getTime());
			}
		}
		else
		{
			Date today = Calendar.getInstance().getTime();
			Date startOfDay= DateUtils.startOfDay(today);
			releaseDate = new Date(startOfDay.getTime());
		}
		return releaseDate;
	}

	private void addToMedAlerts(Vector medAlertsV)
	{
		medAlerts = addToMedAlertItemArray(medAlerts, medAlertsV);
	}
	
	private void addToBinaryTopics(Vector binaryAlertsV)
	{
		binaryTopics = addToMedAlertItemArray(binaryTopics, binaryAlertsV);
	}
	
	private MedAlertItem[] addToMedAlertItemArray(MedAlertItem currItemsArr[], Vector newItemsV)
	{
		MedAlertItem[] newAlertsArr = new MedAlertItem[newItemsV.size()];
		newItemsV.copyInto(newAlertsArr);
		MedAlertItem[] allAlerts = new MedAlertItem[currItemsArr.length + newAlertsArr.length];
		System.arraycopy(currItemsArr, 0, allAlerts, 0, currItemsArr.length);
		System.arraycopy(newAlertsArr, 0, allAlerts, currItemsArr.length, newAlertsArr.length);
		return allAlerts;
	}

	public boolean isThisMedAlertTitle(Title title)
	{
		return DOCID_MEDALERT.equals(title.getDocumentId());
	}

	public Vector getAllAlertsFolder(int folderConstant, Hashtable topicUrlMap, boolean sponsoredAlertAtTop)
	{
		return sorter.getAllAlertsFolder(medAlerts, folderConstant, topicUrlMap, sponsoredAlertAtTop);
	}

	public Vector getUnreadAlertsFolder(int folderConstant, Hashtable topicUrlMap, boolean sponsoredAlertAtTop)
	{
		return sorter.getUnreadAlertsFolder(medAlerts, folderConstant, topicUrlMap, sponsoredAlertAtTop);
	}

	public Hashtable searchIndex(String searchTerm)
	{
		Title title = medAlertTitle;
		Hashtable topicUrlMap = null;
		// An empty search term returns null rather than an empty table. A null from matchingPrefix
		// also returns null.
		if (searchTerm.length() > 0)
		{
			LinkMatch[] matches =title.matchingPrefix(searchTerm);
			if (matches != null)
			{
				topicUrlMap = new Hashtable();
				for (int i=0, n=matches.length; i < n; i++)
				{
					LinkMatch linkMatch = matches[i];
					if (linkMatch == null)
						continue;
					Index index = linkMatch.getIndex();
					int ordinal = linkMatch.getOrdinal();

					IndexEntry entry = index.getEntry(ordinal);
					// Starts at the first match and walks the following entries while their
					// display names still share the prefix. Each referenced topic URL is collected
					// once as a table key.
					do
					{
						if (entry != null)
						{
							Reference[] references =  entry.getReferences();
							for (int j=0, m=references.length; j < m; j++)
							{
								Reference ref = references[j];
								String topicUrl = ref.getTopicUrl();
								topicUrlMap.put(new String(topicUrl), new String(""));
							}
						}
						ordinal++;
						entry = index.getEntry(ordinal);
					}
					while (entry != null && entry.compareDisplayName(searchTerm, searchTerm.length()) == 0);
				}
			}
		}
		return topicUrlMap;
	}


	public void updateChannelList(Vector channelOrderList)
	{
		sorter.setChannelOrderList(channelOrderList);
	}


	public void accountChanged()
	{
		// Goes through the controller's manager. This also recalculates unread counts and
		// notifications for an empty specialty list.
		controller.getNativeMedAlertManager().saveOptedSpecialities(new String[0]);
		updateSuccessfullForSession = false;
	}


	// PackageListener implementations
	public void packageAdded(String documentId) {}

	public void packageRemoved(String documentId)
	{
		if(documentId.equals(DOCID_MEDALERT))
		{
			// Clears all state and resets the retry counter, so init can create a new title.
			medAlertTitle = null;
			medAlerts = new MedAlertItem[0];
			binaryTopics =  new MedAlertItem[0];
			initTries = 0;
			unreadCount = 0;
			updateSuccessfullForSession = false;
			isUpdating = false;
			init();
		}
	}
	public void packageUpdated(String documentId) {}
	public void packageUpdated(String oldDocumentId, String newDocumentId) {}
	public void packageBeingUpdated(String documentId) {}
	public void packagesDisappeared(){}
	public void packagesAppeared(){}
}

package com.belrilor.mdp.art;

import com.belrilor.mdp.act.ActTitle;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import nanoxml.XMLElement;
import com.belrilor.mdp.ui.branding.BrandMessage;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.ElementParser;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.MenuItemElement;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.ui.branding.PersonalityElement;
import com.belrilor.mdp.ui.branding.PopupElement;
import com.belrilor.mdp.ui.branding.SpecialSearchElement;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.TitleElement;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.TypeConversions;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The TitleManager is the central repository of the Title objects and gives
 * access to the services built on top of them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class TitleManager {
	public static final String CME_STAT = "CME STAT";

	private static EmailMeManager emailMeManager;
	private static EmailAttachmentManager emailAttachmentManager;
	
	// Static variables instantiate the singleton
	private static TitleManager titleManager;
	
	// Categories available in all Titles.
	public static final TitleCategory CATEGORY_GENERAL = new TitleCategory("k000", "misc"); 
	private static final TitleCategory CATEGORY_ALL = new TitleCategory("kall", "all");
	
	private Vector listeners = new Vector();
	
	private static TrackingManager trackingManager;
	
	// Groups the installed Titles together for individual content organization
	private TitleGroup[] titleGroups;
	
	// The list of installed Titles.
	private Title[] titles;
	
	private TitleGroup[] linkGroups;
	private TitleGroup[] topicLinkGroups;

	private TitleGroup[] navigationLinkGroups;
	
	// The list of Categories.
	private TitleCategory[] categories = { 
		CATEGORY_ALL,
		new TitleCategory("kfct", "clinical"),
		new TitleCategory("kdrg", "drugs"),
		CATEGORY_GENERAL,
		new TitleCategory("kcmp", "tools"),
		new TitleCategory("kprc", "coding"),
		new TitleCategory("kdir", "411"),
		new TitleCategory("kcal", "tools"),
		new TitleCategory("klab", "lab"),
		new TitleCategory("kclc", "tools"),
		new TitleCategory("kicd", "coding"),
		new TitleCategory("kdic", "dictionary")
	};

	// This list represents only the Categories that have content.
	private TitleCategory[] installedCategories;

	// Notification manager, registered as a package listener.
	private NotificationManager notificationManager;

	private ElementFactory elementFactory;

	private Hashtable brandingMessages;

	private Vector hiddenTitleDocIds;

	private String[] acceptedDocumentIdList;
	
	/**
	 * Singleton class that instantiates the appropriate subclass of the 
	 * TitleManager and ensures that only one instance of the given Title exists and
	 * it is fully initialized with its index and article list.
	 * @return TitleManager
	 */
	public static TitleManager getInstance() {
		return getInstance(true);
	}
	
	/**
	 * Singleton class that instantiates the appropriate subclass of the TitleManager and ensures
	 * that only one instance exists.
	 * @param if true the Titles will be opened and read, otherwise it will not read the files.
	 * @return TitleManager
	 */
	protected static TitleManager getInstance(boolean initialize) {
		// Lazily creates the single instance by loading the concrete subclass by name. The field
		// is assigned before initializeTitles runs, so a nested getInstance call made during
		// initialization gets this partly built instance rather than creating a second one. Any
		// failure while loading or initializing is rethrown as a RuntimeException.
		if (titleManager == null)
		try {
			Class ds = Class.forName("com.belrilor.mdp.act.ActTitleManager");
			titleManager = (TitleManager) ds.newInstance();
		
			// Titles have to be loaded before the notification manager is attached. With
			// initialize false, titles stays null until a later titleListChanged(true, ...), and
			// every lookup that walks titles would fail until then.
			if (initialize) titleManager.initializeTitles();
			
			titleManager.notificationManager = NotificationManager.getInstance();
			
			titleManager.addPackageListener(titleManager.notificationManager);
			
		} catch (Exception err) {
			System.out.println("TitleManager.getInstance: " + err);
			throw new RuntimeException("Internal error: Cannot instantiate TitleManager: " + err);
		}
		return titleManager;
	}
	
	// Each construction replaces the static tracking and email managers, so they belong to
	// whichever instance was created last.
	protected TitleManager() {
		trackingManager = new TrackingManager();
		emailMeManager = new EmailMeManager();
		emailAttachmentManager = new EmailAttachmentManager();
		elementFactory = new ElementFactory();
		
		brandingMessages = new Hashtable();
		
		hiddenTitleDocIds = new Vector();
	}
	
	/**
	 * Initializes the titles within the manager
	 */
	private void initializeTitles() {
		System.out.println("INITIALIZING TITLES");
		
		DataSource ds = DataSource.getInstance();
		
		// Load all available Titles
		titles = ds.listTitles();
		sort(titles);
		
		// Initialize the Groups
		initializeLinks();
		
		System.out.println("DONE INITIALIZING TITLES");
	}

	/**
	 * Initializes the Title Group structures
	 */
	public void initializeLinks() {
		Vector acceptedDocumentIds = null;

		// A closed personality limits the groups to the listed document ids. A null list means no
		// filter. An empty list means no title is accepted, so every group list except the CME
		// group ends up empty. Only listed titles that allow topic or navigation linking are
		// accepted; any other listed title is dropped.
		if (acceptedDocumentIdList != null) {
			acceptedDocumentIds = new Vector(acceptedDocumentIdList.length);
			for (int i=0;i<acceptedDocumentIdList.length;i++) {
				Title title = getTitle(acceptedDocumentIdList[i]);
				if (title == null) continue;
				if (title.allowsTopicLinking()) {
					acceptedDocumentIds.addElement(title.getDocumentId());
				} else {
					if (title.allowsNavigationLinking()) {
						acceptedDocumentIds.addElement(title.getDocumentId());
					}
				}
			}
		}
		
		Vector groupVector = new Vector();
		Vector topicLinkgroupVector = new Vector();

		Vector navigationLinkgroupVector = new Vector();
		Vector categoryVector = new Vector();
		
		// Add the CME group, so that all CME interaction is collected together
		groupVector.addElement(new CMETitleGroup());
		
		for (int i=0, n=titles.length; i<n; i++) {
			Title title = titles[i];
            if ((acceptedDocumentIds != null)&& !acceptedDocumentIds.contains(title.getDocumentId())) continue;

			String groupName = getGroupName(title);
			
			TitleGroup titleGroup;
			TitleCategory groupCategory;
			if (groupName == null){ 
				titleGroup = new TitleGroup(title);
				if (title.allowsTopicLinking()) {
					topicLinkgroupVector.addElement(titleGroup);
				}
				if (title.allowsNavigationLinking()) {
					navigationLinkgroupVector.addElement(titleGroup);
				}
				groupVector.addElement(titleGroup);
				groupCategory = title.getCategory();
			} else {
				titleGroup = null;
				boolean allowsTopicLinking = title.allowsTopicLinking();
				boolean allowsNavigationLinking = title.allowsNavigationLinking();
				int m = groupVector.size();
				for (int j=0; j<m && titleGroup == null; j++) {
					TitleGroup temp = (TitleGroup) groupVector.elementAt(j);
					if (groupName.equals(temp.getDisplayName())) {
						titleGroup = temp;
						// The CME group did not go through the creation branch below, so it is
						// added to a link list the first time a member allows that kind of
						// linking. The scan keeps it from appearing twice. For other named groups,
						// link-list membership is decided once, from the first title that created
						// the group.
						if (titleGroup instanceof CMETitleGroup) {
							boolean found = false;
							if (allowsTopicLinking) {
								int y = topicLinkgroupVector.size();
								for (int k=0; k<y && !found; k++) {
									if (topicLinkgroupVector.elementAt(k) == titleGroup) {
										found = true;
									}
									else found = false;
								}
								if (!found) {
									topicLinkgroupVector.addElement(titleGroup);
								}
							}
							
							if (allowsNavigationLinking) {
								found = false;
								int z = navigationLinkgroupVector.size();
								for (int k=0; k<z && !found; k++) {
									if (navigationLinkgroupVector.elementAt(k) == titleGroup) {
										found = true;
									}
									else found = false;
								}
								if (!found) {
									navigationLinkgroupVector.addElement(titleGroup);
								}
							}
						}
					}
				}
				if (titleGroup == null) {
					titleGroup = new TitleGroup(groupName);
					groupVector.addElement(titleGroup);
					if (allowsTopicLinking) {
						topicLinkgroupVector.addElement(titleGroup);
					}

					if (allowsNavigationLinking) {
						navigationLinkgroupVector.addElement(titleGroup);
					}
				}
				// A title that the group refuses is dropped without notice. Its group's category
				// is still recorded below.
				try {titleGroup.addTitle(title); } catch (Exception e){}
				groupCategory = titleGroup.getCategory();
			}
			// Each category appears once in installedCategories, however many groups share it.
			if (!categoryVector.contains(groupCategory)) {
				categoryVector.addElement(groupCategory);
			}
			

			addBrandingMessage(title);
		}
		
		// The filter vector is only needed for this pass and is emptied once it is done.
		if (acceptedDocumentIds != null) {
			acceptedDocumentIds.removeAllElements();
		}
		
		// titleGroups keeps every group, installed or not. Only the link lists below are limited
		// to installed groups.
		titleGroups = new TitleGroup[groupVector.size()];
		groupVector.copyInto(titleGroups);
		sort(titleGroups);
		
		// Remove the non-installed groups
		for (int i=groupVector.size()-1; i>=0; i--) {
			if (!((TitleGroup) groupVector.elementAt(i)).isInstalled()) {
				groupVector.removeElementAt(i);
			}
		}
		
		linkGroups = new TitleGroup[groupVector.size()];
		groupVector.copyInto(linkGroups);
		sort(linkGroups);
		
		for (int i=topicLinkgroupVector.size()-1; i>=0; i--) {
			if (!((TitleGroup) topicLinkgroupVector.elementAt(i)).isInstalled()) {
				topicLinkgroupVector.removeElementAt(i);
			}
		}
		
		topicLinkGroups = new TitleGroup[topicLinkgroupVector.size()];
		topicLinkgroupVector.copyInto(topicLinkGroups);
		sort(topicLinkGroups);

		for (int i=navigationLinkgroupVector.size()-1; i>=0; i--) {
			if (!((TitleGroup) navigationLinkgroupVector.elementAt(i)).isInstalled()) {
				navigationLinkgroupVector.removeElementAt(i);
			}
		}
		
		navigationLinkGroups = new TitleGroup[navigationLinkgroupVector.size()];
		navigationLinkgroupVector.copyInto(navigationLinkGroups);
		sort(navigationLinkGroups);
		
		// Create the installed Categories array
		installedCategories = new TitleCategory[categoryVector.size()];
		categoryVector.copyInto(installedCategories);
		sort(installedCategories);
	}
    
    /**
     * Sorts a array of Data objects alphabetically
     * @param array
     */
    private void sort(Object[] array) {
        ArraysImpl.sort(array, new ComparatorImpl() {
            public int compare(Object o1, Object o2) {
                // The sort ignores case, so "abc" comes before "Bcd". Every element has to be a
                // Data object with a non-null display name.
                String s1 = ((Data) o1).getDisplayName().toLowerCase();
                return s1.compareTo(((Data) o2).getDisplayName().toLowerCase());
            }
        });
    }
	
	public TrackingManager getTrackingManager() {
		return trackingManager;
	}
	
	public  NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	public abstract CMEManager getCmeManager();
	
	public  EmailMeManager getEmailMeManager() {
		return emailMeManager;
	}
	
	public  EmailAttachmentManager getEmailAttachmentManager() {
		return emailAttachmentManager;
	}
	
	/**
	 * Registers a TitleListListener
	 */
	public void addTitleListListener(TitleListListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}
	
	/**
	 * Removes a TitleListListener
	 */
	public void removeTitleListListener(TitleListListener l) {
		listeners.removeElement(l);
	}
	
	/**
	 * Notifies TitleListListeners that the Title list has changed
	 */
	protected void titleListChanged(boolean updateListeners) {
		titleListChanged(false, updateListeners);
	}
	
	/**
	 * Notifies TitleListListeners that the Title list has changed
	 */
	protected void titleListChanged(boolean initializeTitles, boolean updateListeners) {
		// Reset the Title Groups
		if (initializeTitles) {
			initializeTitles();	
		} else {
			initializeLinks();
		}
		
		
		if (updateListeners) {
    		// Notify all listeners
    		for (int i=0, n=listeners.size(); i<n; i++) {
    			// listeners holds both TitleListListener and PackageListener objects, so each
    			// entry is checked by type before it is called.
    			if (listeners.elementAt(i) instanceof TitleListListener)
    				((TitleListListener) listeners.elementAt(i)).titleListChanged();
    		}
		}
	}
	
	/**
	 * Returns the complete array of available Titles
	 * @return Title[]
	 */
	public Title[] getTitles() {
		return titles;
	}
	
	/**
	 * Gets the Title by its Document Id
	 * @param documentId
	 * @return Title
	 */
	public Title getTitle(String documentId) {
		Title title = null;
		for (int i=0; i < titles.length; i++) {
			title = (Title) titles[i];
			// Returns null when no installed title has this id. documentId may be null, because
			// equals is called on the title's id.
			if (title.getDocumentId().equals(documentId)) break;
			else title = null;
		}
		return title;
	}
	
	/**
	 * Gets an array of Titles from a list of document Ids.  If the title cannot be found
	 * it will not be added to the return array.
	 * @param documentIds String[]
	 * @return Title[]
	 */
	public Title[] getTitles(String[] documentIds) {
		Vector titlesVector = new Vector();
		for (int i=0; i<documentIds.length; i++) {
			Title title = getTitle(documentIds[i]);
			if (title != null) {
				titlesVector.addElement(title);
			}
		}
		
		Title[] titles = new Title[titlesVector.size()];
		titlesVector.copyInto(titles);
		
		return titles;
	}
	
	/**
	 * Returns true if the title is installed on the device
	 * @param title Title
	 * @return boolean
	 */
	public boolean containsTitle(Title title) {
		boolean contains = false;
		for (int i=0; i<titles.length; i++) {
			if (titles[i].getDocumentId().equals(title.getDocumentId())) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Returns the complete list of available Categories for any possible 
	 * Title on the device.
	 * @return TitleCategory[]
	 */
	public TitleCategory[] getCategories() {
		return categories;
	}
	
	/**
	 * Returns the list of installed Categories.  Only the Categories for
	 * the installed Titles will be represented.
	 * @return TitleCategory[]
	 */
	public TitleCategory[] getInstalledCategories() {
		return installedCategories;
	}
	
	/**
	 * Gets the Category based on its Id.
	 * @return TitleCategory
	 */
	public TitleCategory getCategory(String categoryId) {
		TitleCategory category = null;
		for (int i=0; i < categories.length; i++) {
			if (categories[i].getId().equals(categoryId)) {
				category = categories[i];
				break;
			}
		}
		return category;
	}
	
	/**
	 * Gets a list of Titles that area assigned to a list of Group Ids
	 * @param creatorIds String[]
	 * @return Title[]
	 */
	public Title[] getTitlesByGroupIds(String[] creatorIds) {
		Vector titleVector = new Vector();
		for (int i=0; i<creatorIds.length; i++) {
			copyArrayToVector(getTitlesByGroupId(creatorIds[i]), titleVector);
		}
		
		Title[] titleArray = new Title[titleVector.size()];
		titleVector.copyInto(titleArray);
		titleVector.removeAllElements();
		return titleArray;
	}
	
	/**
	 * Gets the Titles for a given Group Id.  Valid Ids are either a valid
	 * Group Creator Id, or a valid Category Id.  If a Category is used, then
	 * all Titles within that category will be added.
	 * @param creatorId
	 * @return Title[]
	 */
	public Title[] getTitlesByGroupId(String creatorId) {
		Vector titleVector = new Vector();
		TitleCategory category = getCategory(creatorId);
		if (category != null) {
			TitleGroup[] titleGroups = getTitleGroupsByCategory(category);
			for (int j=0; j < titleGroups.length; j++) {
				copyArrayToVector(titleGroups[j].getTitles(), titleVector);
			}
		} else {
			TitleGroup titleGroup = getTitleGroupByCreatorId(creatorId);
			if (titleGroup != null) {
				copyArrayToVector(titleGroup.getTitles(), titleVector);
			}
		}
		Title[] titleArray = new Title[titleVector.size()];
		titleVector.copyInto(titleArray);
		titleVector.removeAllElements();
		return titleArray;
	}
	
	/**
	 * Gets a list of TitleGroups that area assigned to a list of Group Ids
	 * @param creatorIds String[]
	 * @return TitleGroup[]
	 */
	public TitleGroup[] getTitleGroupsByGroupIds(String[] creatorIds) {
		Vector titleVector = new Vector();
		for (int i=0; i<creatorIds.length; i++) {
			copyArrayToVector(getTitleGroupsByGroupId(creatorIds[i]), titleVector);
		}
		
		TitleGroup[] titleGroupArray = new TitleGroup[titleVector.size()];
		titleVector.copyInto(titleGroupArray);
		titleVector.removeAllElements();
		return titleGroupArray;
	}
	
	/**
	 * Gets the TitleGroups for a given Group Id.  Valid Ids are either a valid
	 * Group Creator Id, or a valid Category Id.  If a Category is used, then
	 * all TitleGroups within that category will be added.
	 * @param creatorId
	 * @return TitleGroup[]
	 */
	public TitleGroup[] getTitleGroupsByGroupId(String creatorId) {
		Vector titleVector = new Vector();
		TitleCategory category = getCategory(creatorId);
		if (category != null) {
			copyArrayToVector(getTitleGroupsByCategory(category), titleVector);
		} else {
			TitleGroup titleGroup = getTitleGroupByCreatorId(creatorId);
			if (titleGroup != null) {
				titleVector.addElement(titleGroup);
			}
		}
		
		TitleGroup[] titleGroupArray = new TitleGroup[titleVector.size()];
		titleVector.copyInto(titleGroupArray);
		titleVector.removeAllElements();
		return titleGroupArray;
	}
	
	/**
	 * Returns an array of Titles that are assigned to a given category
	 * @param category TitleCategory
	 * @return Title[]
	 */
	public Title[] getTitlesByCategory(TitleCategory category) {
		Title[] titleArray;
		// Compared by identity, so only the CATEGORY_ALL constant itself selects every title. In
		// that case the live titles array is returned, not a copy.
		if (category == CATEGORY_ALL) {
			titleArray = getTitles();
		} else {
			Vector titleVector = new Vector();
			for (int i=0; i < titles.length; i++) {
				Title title = titles[i];
				if (title.getCategory() == category) {
					titleVector.addElement(title);
				}
			}
			titleArray = new Title[titleVector.size()];
			titleVector.copyInto(titleArray);
		}
		return titleArray;
	}
	
	/**
	 * Returns an array of Titles that are assigned to a given linkable category
	 * @param category TitleCategory
	 * @return Title[]
	 */
	public Title[] getTopicLinkTitlesByCategory(TitleCategory category) {
		Vector titleVector = new Vector();
		for (int i=0; i < titles.length; i++) {
			Title title = titles[i];
			if (title.allowsTopicLinking() && title.getCategory() == category) {
				titleVector.addElement(title);
			}
		}
		Title[] titleArray = new Title[titleVector.size()];
		titleVector.copyInto(titleArray);
		return titleArray;
	}	
	
	/**
	 * Gets the complete list of installed Groups
	 * @return TitleGroup[]
	 */
	public TitleGroup[] getTitleGroups() {
		return titleGroups;
	}
	
	/**
	 * Returns true if more than one installed link Group exists
	 * @return boolean
	 */
	public boolean canLink() {
		// Linking needs at least two installed groups. An installed CME group counts as one of
		// them.
		return (linkGroups.length > 1);
	}		
	public TitleGroup[] getLinkGroups() {
		return linkGroups;
	}
	
	public TitleGroup[] getTopicLinkGroups() {
		return topicLinkGroups;
	}

	public TitleGroup[] getNavigationLinkGroups() {
		return navigationLinkGroups;
	}
		
	/**
	 * Gets the TitleGroup by group name.
	 * @param groupName String
	 * @return TitleGroup
	 */
	public TitleGroup getTitleGroup(String groupName) {
		TitleGroup group = null;
		for (int i=0; i<titleGroups.length; i++) {
			if (titleGroups[i].getDisplayName().equals(groupName)) {
				group = titleGroups[i];
				break;
			}
		}
		return group;
	}
	
	/**
	 * Get a TitleGroup by creator id.  This creator id is unique to the TitleGroup.
	 * @param creatorId String
	 * @return TitleGroup
	 */
	public TitleGroup getTitleGroupByCreatorId(String creatorId) {
		TitleGroup group = null;
		for (int i=0; i<titleGroups.length; i++) {
			// Calling equals on creatorId means groups with a null creator id simply never match,
			// but a null creatorId argument throws.
			if (creatorId.equals(titleGroups[i].getGroupCreatorId())) {
				group = titleGroups[i];
				break;
			}
		}
		return group;
	}
	
	/**
	 * Returns the name of the group for the given title.  If a group 
	 * cannot be found for the given title, null is returned
	 * @param title Title
	 * @return String
	 */
	public String getGroupName(Title title) {
		// A GroupName configuration attribute overrides the title's own group. Only in the
		// fallback path are some built-in group names mapped to their display names. Any CME title
		// without a GroupName joins the CME_STAT group.
		String groupName = title.getConfigurationAttribute("GroupName");
		if (groupName == null) {
			groupName = title.getGroup();
			if ("ARTbeat".equalsIgnoreCase(groupName)) {
				groupName = "MedStream";
			} else if ("smARTalerts".equals(groupName)) {
				groupName = "MedAlert";
			} else if ("RxPlan".equals(groupName)) {
				groupName = "My Plans";
			} else if ("CME360".equals(groupName) || title.isCmeTitle()) {
				groupName = TitleManager.CME_STAT;
			}
		}
		return groupName;
	}
	
	/**
	 * Gets a list of TitleGroups that belong to the given category
	 * @param category TitleCategory
	 * @return TitleGroup[]
	 */
	public TitleGroup[] getTitleGroupsByCategory(TitleCategory category) {
		TitleGroup[] titleGroupArray;
		// As with titles, CATEGORY_ALL returns the shared titleGroups array. Other categories are
		// matched by identity.
		if (category == CATEGORY_ALL) {
			titleGroupArray = getTitleGroups();
		} else {
			Vector titleGroupVector = new Vector();
			for (int i=0; i < titleGroups.length; i++) {
				TitleGroup titleGroup = titleGroups[i];
				if (titleGroup.getCategory() == category) {
					titleGroupVector.addElement(titleGroup);
				}
			}
			titleGroupArray = new TitleGroup[titleGroupVector.size()];
			titleGroupVector.copyInto(titleGroupArray);
		}
		return titleGroupArray;
	}
	
	/**
	 * Gets a list of TitleGroups that belong to the given category
	 * @param category TitleCategory
	 * @return TitleGroup[]
	 */
	public TitleGroup[] getTopicLinkGroupsByCategory(TitleCategory category) {
		TitleGroup[] titleGroupArray;
		if (category == CATEGORY_ALL) {
			titleGroupArray = getTopicLinkGroups();
		} else {
			Vector titleGroupVector = new Vector();
			int titleGroupLength = topicLinkGroups.length;
			for (int i=0; i < titleGroupLength; i++) {
				TitleGroup titleGroup = topicLinkGroups[i];
				// The isInstalled check repeats the filter that initializeLinks already applied to
				// topicLinkGroups.
				if (titleGroup.getCategory() == category && titleGroup.isInstalled()) {
					titleGroupVector.addElement(titleGroup);
				}
			}
			titleGroupArray = new TitleGroup[titleGroupVector.size()];
			titleGroupVector.copyInto(titleGroupArray);
		}
		return titleGroupArray;
	}
	
	 
	/**
	 * Releases the given Title by unloading it.
	 * @param title
	 */
	public void releaseTitle(Title title) {
		if (title != null) {
			title.unload();
		}
	}
	
	/**
	 * Releases all Titles.
	 */
	public void releaseAllTitles() {
		for (int i=0; i < titles.length; i++) {
			releaseTitle(titles[i]);
		}
	}
	
	// Attribute 14 of the index holds a topic url. The special search exists only when that topic
	// is found in the index's own title.
	public boolean hasSpecialSearch(Index index) {
		Title title = index.getTitle();
		return (title != null && 
				index != null &&				 
				index.getAttribute(14) != null &&
				title.getTopic(index.getAttribute(14)) != null);
	}
	
	public SpecialSearchElement getSpecialSearchElement(Index index) {
		Title title = index.getTitle();
		
		SpecialSearchElement specialSearchElement = null;
		if (hasSpecialSearch(index)) {
			specialSearchElement  = createSpecialSearchElement(title, 
						index.getAttribute(14),
						elementFactory);
		}
		return specialSearchElement;
	}
	
	/**
	 * Creates a special search element from a title
	 */
	private SpecialSearchElement createSpecialSearchElement(Title title, String topicUrl, ElementFactory elementFactory) {
		SpecialSearchElement specialSearchElement = null;
		try {
			ElementParser parser = new ElementParser(title.getDocumentId(), topicUrl, elementFactory);
			Topic topic = title.getTopic(topicUrl);
			if (topic != null) {
				// The special search XML is read from section 0 of the topic.
				specialSearchElement = parser.parseSpecialSearchElement(topic.getSection(0));
			}
		} catch (Exception err) {
			System.out.println("TitleManager.createSpecialSearchElement: " + err);
		}
		return specialSearchElement;
	}
	
	public void setElementFactory(ElementFactory elementFactory) {
		this.elementFactory = elementFactory;
	}
	
	/**
	 * Gets the default home panel element based on the titles that are
	 * installed on the given device
	 * @param ElementFactory
	 * @return PanelElement
	 */
	public PanelElement getHomePanelElement(ElementFactory elementFactory) {
		// Create the home panel from the template
		PanelElement activePanelElement = elementFactory.getTemplatePanelElement();
		TabElement tabElement = getTabElement("Home", activePanelElement, elementFactory);
		
		Vector groupVector = new Vector();
		
		// iterate through each title and add those that are not part of a group
		for (int i=0; i<titles.length; i++) {
			Title title = (Title) titles[i];
			
			TitleGroup titleGroup;
			// A temporary group is built for each title only to ask whether it counts as
			// installed. It is not the group that gets shown.
			if (getGroupName(title) != null) {
				titleGroup = new TitleGroup(getGroupName(title));
				titleGroup.addTitle(title);
			} else {
				titleGroup = new TitleGroup(title);
			}
			
			if (titleGroup.isInstalled()) {
				if (title.getConfigurationAttribute("HomePanel") != null) {
					String homePanelUrl = title.getConfigurationAttribute("HomePanel");
					if (title.getTopic(homePanelUrl) != null) {
						addHomePanel(title, homePanelUrl, activePanelElement, elementFactory);
					}
				} else if (title.getDocumentId().equals("K3RPDATA") && title.getAttribute(23) != null) {
					// K3RPDATA doesn't have the configuration attribute home panel
					String homePanelUrl = title.getAttribute(23);
					if (title.getTopic(homePanelUrl) != null) {
						addHomePanel(title, homePanelUrl, activePanelElement, elementFactory);
					}
				}
				
				String docId = title.getDocumentId();
				// A title is left off the home panel if its Hide attribute is true. For K3RPDATA,
				// attribute 22 decides. Any other id is hidden if it starts with K2UE, equals
				// K2UFDATA, or has been added through addHiddenTitle.
				if (!TypeConversions.stringToBoolean(title.getConfigurationAttribute("Hide")) && 
						!(docId.equals("K3RPDATA")? 
						TypeConversions.stringToBoolean(title.getAttribute(22)): 
						(docId.startsWith("K2UE") || "K2UFDATA".equals(docId) || isTitleHidden(docId)))) {
					String groupName = getGroupName(title);
					if (groupName == null){ 
						TitleElement titleElement = getTitleElement(title, elementFactory);
						titleElement.setDescription(title.getConfigurationAttribute("TagLine"));
						try {
							tabElement.addItemElement(titleElement);
						} catch (Exception err) {
							System.out.println("TitleManager.getHomePanelElement: " + err);
						}
					} else {
						// Titles in the CME_STAT group are never listed on the Home tab.
						if (!groupName.equals(CME_STAT)){
							titleGroup = null;
							for (int j=0; j<groupVector.size() && titleGroup == null; j++) {
								TitleGroup temp = (TitleGroup) groupVector.elementAt(j);
								if (groupName.equals(temp.getDisplayName())) {
									titleGroup = temp;
								}
							}
							if (titleGroup == null) {
								titleGroup = new TitleGroup(groupName);
								groupVector.addElement(titleGroup);
							}
							titleGroup.addTitle(title);
						}
					}
				}
			}
		}
		
		// Iterate through the list of group elements and create a group of title elements for each 
		Enumeration elements = groupVector.elements();
		while (elements.hasMoreElements()) {
			TitleGroup titleGroup = (TitleGroup) elements.nextElement();
			TitleElement titleElement = getTitleElement(titleGroup, elementFactory);
			
			// A tag line is only set when the group resolves to a single title.
			if (titleGroup.getSingleTitle() != null) {
				titleElement.setDescription(
						titleGroup.getSingleTitle().getConfigurationAttribute("TagLine"));
			}
			
			try {
				tabElement.addItemElement(titleElement);
			} catch (Exception err) {
				System.out.println("TitleManager.getHomePanelElement: " + err);
			}
		}
		return activePanelElement;
	}

	/**
	 * Sets a closed personality.  This will limit the content that is 
	 * available to the application.  It can be accessed by maintenance
	 * release managers for specific applications only.
	 * @param elemenet
	 */
	public void setClosedPersonality(PersonalityElement elemenet) {
		// This only takes effect for a closed personality. A null id list is turned into an empty
		// one, which accepts no titles at all.
		if (elemenet.hasClosedPersonality()) {
			acceptedDocumentIdList = elemenet.getDocIds();
			if (acceptedDocumentIdList == null) {
				acceptedDocumentIdList = new String[]{};
			}
			initializeLinks();
		}
	}

	/**
	 * Removes a closed personality and restores all content.
	 */
	public void noMoreClosedPersonality() {
		// The links are rebuilt only if a personality was actually in force.
		if (acceptedDocumentIdList != null) {
		acceptedDocumentIdList = null;
		initializeLinks();
		}
	}

	/**
	 * Gets the panel element of the title with a matching document id.
	 * @param documentId String
	 * @param topicUrl String
	 * @return PanelElement
	 */
	public PanelElement getPanelElement(String documentId, String topicUrl, ElementFactory elementFactory) {
		Title title = null;
		for (int i=0, n=titles.length; i<n; i++) {
			if (titles[i].getDocumentId().equals(documentId)) {
				title = (Title) titles[i];
				break;
			}
		}
		
		// The topic is looked up twice, and it must be flagged as a panel topic before parsing is
		// attempted. This returns null when the title or topic is missing, or when the topic is
		// the wrong kind.
		return (title != null && title.getTopic(topicUrl) != null && title.getTopic(topicUrl).isPanelElementTopic())? createPanelElement(title, topicUrl, elementFactory): null;
	}

	/**
	 * Gets the popup element of the title with a matching document id.
	 * @param documentId String
	 * @param topicUrl String
	 * @return PopupElement
	 */
	public PopupElement getPopupElement(String documentId, String topicUrl, ElementFactory elementFactory) {
		Title title = null;
		for (int i=0, n=titles.length; i<n; i++) {
			if (titles[i].getDocumentId().equals(documentId)) {
				title = (Title) titles[i];
				break;
			}
		}
		
		return (title != null && title.getTopic(topicUrl) != null && title.getTopic(topicUrl).isPopupElementTopic())? createPopupElement(title, topicUrl, elementFactory): null;
	}

	
	
	private void addHomePanel(Title title, String topicUrl, PanelElement panelElement, ElementFactory elementFactory) {
		PanelElement element = createPanelElement(title, topicUrl, elementFactory);
		
		if (element != null) {
			try {
				MenuItemElement[] menuItemElements = element.getMenuItemElements();
				TabElement[] tabElements = element.getTabElements();
				
				int i;
				
				// Tabs from the title's panel are merged into the template by name. A tab that
				// does not exist yet is added whole. For an existing tab, items and menu items are
				// added only when no item with the same name is present. Items that are added are
				// marked so they cannot be deleted.
				for (i=0; i<tabElements.length; i++) {
					if (panelElement.getTabElement(tabElements[i].getName()) != null) {
						ItemElement[] itemElements = tabElements[i].getItemElements();
						MenuItemElement[] tabMenuItemElements = tabElements[i].getMenuItemElements();
						String tabName = tabElements[i].getName();
						
						TabElement panelTabElement = panelElement.getTabElement(tabName);
						
						if (itemElements != null) {
							// Add the items
							for (int j=0; j<itemElements.length; j++) {
								if(panelTabElement.getItemElement(itemElements[j].getName()) == null) {
									panelTabElement.addItemElement(itemElements[j]);
									itemElements[j].setCanDelete(false);
								}
							}
						} else if (tabElements[i].hasWebElement()) {
							// Add the web element if there is no item element
							panelTabElement.setWebElement(tabElements[i].getWebElement());
						}
						
						if (tabElements[i].hasMessageElement()) {
							// Add the message element
							panelTabElement.setMessageElement(tabElements[i].getMessageElement());
						}
						
						if (tabMenuItemElements != null) {
							for (int j=0; j < tabMenuItemElements.length; j++) {
								if (panelTabElement.getMenuItemElement(tabMenuItemElements[j].getName()) == null) {
									panelTabElement.addMenuItemElement(tabMenuItemElements[j]);
								}
							}
						}	
					} else {
						panelElement.addTabElement(tabElements[i]);
					}
				}

				if (menuItemElements != null) {
					// Add the menu item elements
					for (i=0; i<menuItemElements.length; i++) {
						// Panel-level menu items already present by name are kept, so the first
						// title to supply a name wins.
						if (panelElement.getMenuItemElement(menuItemElements[i].getName()) == null) {
							panelElement.addMenuItemElement(menuItemElements[i]);
						}
					}
				}
			} catch (Exception err) {
				System.out.println("TitleManager.addHomePanel: documentId: " + title.getDocumentId() + " topicUrl: " + topicUrl + " :" + err);
			}
		}
	}
	
	/**
	 * Creates a panel element from a title
	 */
	private PanelElement createPanelElement(Title title, String topicUrl, ElementFactory elementFactory) {
		PanelElement panelElement = null;
		try {
			// Parse errors are printed and turned into a null result, so callers must handle null.
			ElementParser parser = new ElementParser(title.getDocumentId(), topicUrl, elementFactory);
			panelElement = parser.parsePanelElement(title.getTopic(topicUrl).getSection(0));
		} catch (Exception err) {
			System.out.println("TitleManager.createPanelElement: " + err);
		}
		return panelElement;
	}

	/**
	 * Creates a popup element from a title
	 */
	private PopupElement createPopupElement(Title title, String topicUrl, ElementFactory elementFactory) {
		PopupElement popupElement = null;
		try {
			ElementParser parser = new ElementParser(title.getDocumentId(), topicUrl, elementFactory);
			popupElement = parser.parsePopupElement(title.getTopic(topicUrl).getSection(0));
		} catch (Exception err) {
			System.out.println("TitleManager.createPanelElement: " + err);
		}
		return popupElement;
	}
	
	/**
	 * Gets the tab element from the panel with a matching name.  If it does not already exist
	 * it is created
	 * @param name String
	 * @param panelElement PanelElement
	 * @return TabElement
	 */
	private TabElement getTabElement(String name, PanelElement panelElement, ElementFactory elementFactory) {
		TabElement element = panelElement.getTabElement(name);
		if (element == null) {
			element = elementFactory.createTabElement(name, null, null, null);
			try {
				panelElement.addTabElement(element);
			} catch (Exception err) {
				System.out.println("TitleManager.getTabElement: " + err);
			}
		}
		return element;
	}
	
	/**
	 * Gets a TitleElement for a given title
	 * @param title Title
	 * @param elementFactory ElementFactory
	 * @return TitleElement
	 */
	private TitleElement getTitleElement(Title title, ElementFactory elementFactory) {
		return elementFactory.createTitleElement(
			title.getDisplayName(),
			null,
			null,
			true,
			new String[] { title.getDocumentId() },
			"hide", "Resource Missing");
	}
	
	/**
	 * Gets TitleElements for a give title group
	 * @param titleGroup TitleGroup
	 * @param elementFactory ElementFactory
	 * @return TitleElement
	 */
	private TitleElement getTitleElement(TitleGroup titleGroup, ElementFactory elementFactory) {
		// The array is sized by getCount, which must equal the number of titles getTitles returns.
		String[] titleDocumentIds = new String[titleGroup.getCount()];
		Title[] titles = titleGroup.getTitles(); 
		for (int i = 0; i < titles.length; i++) {
			titleDocumentIds[i] = titles[i].getDocumentId();
		}
		TitleElement element = 
			elementFactory.createTitleElement(
					titleGroup.getDisplayName(), 
					null, 
					null, 
					true, 
					titleDocumentIds, 
					"hide", 
					"Resource Missing");
		// Marks the element as standing for a group rather than a single title.
		element.setGroup(true);
		return element;
	}
	
	public void removeBrandingMessage(String brandId) {
		Enumeration keys = brandingMessages.keys();
		while (keys.hasMoreElements()) {
			String docId = (String) keys.nextElement();
			BrandMessage bm = (BrandMessage) brandingMessages.get(docId);
			if (bm != null && bm.getBrandingGroup().equals(brandId)) {
				brandingMessages.remove(docId);
			}
		}
	}
	
	public String getEnteringMessage(String enteringDocId, String leavingDocId) {
		BrandMessage entering = (enteringDocId == null)? (BrandMessage) null: (BrandMessage) brandingMessages.get(enteringDocId);
		BrandMessage leaving = (leavingDocId == null)? (BrandMessage) null: (BrandMessage) brandingMessages.get(leavingDocId);
		if (entering != null && leaving != null) {
			// No entering message is shown when both documents map to equal BrandMessage objects,
			// which means the user has not crossed a brand boundary.
			if (!entering.equals(leaving)) {
				return entering.getEnterMessage();
			}
		} else if (entering != null){
			return entering.getEnterMessage();
		}
		return null;
	}
	
	public String getLeavingMessage(String enteringDocId, String leavingDocId) {
		BrandMessage entering = (enteringDocId == null)? (BrandMessage) null: (BrandMessage) brandingMessages.get(enteringDocId);
		BrandMessage leaving = (leavingDocId == null)? (BrandMessage) null: (BrandMessage) brandingMessages.get(leavingDocId);
		if (entering != null && leaving != null) {
			// The leaving message follows the same rule as the entering message: it is suppressed
			// when both documents map to equal messages.
			if (!entering.equals(leaving)) {
				return leaving.getLeaveMessage();
			}
		} else if (leaving != null){
			return leaving.getLeaveMessage();
		}
		return null;
	}
	
	private void addBrandingMessage(Title title) {
		// Branding messages are keyed by document id, and their brand id is the id of the title
		// that defined them. Removing by this title's id first drops whatever it set up on an
		// earlier pass, before it is parsed again.
		removeBrandingMessage(title.getDocumentId());
		
		String docId = title.getDocumentId();
		// Configuration attribute 30 holds the url of a topic whose first section is the branding
		// XML.
		String topicUrl = title.getConfigurationAttribute(30);
		
		if (topicUrl != null) {
			Topic topic = title.getTopic(topicUrl);
			if (topic != null) {
				parseBrandMessage(new String(topic.getSection(0)), docId);
		}
	}
	}
	
	/**
	 * Parses a topic url for the branding messages
	 * @param xmlString String
	 * @param documentId String
	 */
	private void parseBrandMessage(String xmlString, String documentId) {
		XMLElement xmlTopicElement = new XMLElement(new Hashtable(), true, true);		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			xmlTopicElement.parseFromReader(new InputStreamReader(bais, "UTF-8"));
			
			for (int i=0; i<xmlTopicElement.countChildren(); i++) {
				XMLElement childElement = (XMLElement) xmlTopicElement.getChildren().elementAt(i);
				String tagName = childElement.getName();
				
				if ("branding_group".equals(tagName)) {
					parseBrandGroup(childElement, documentId);
				}
			}
		} catch (Exception err) {
			System.out.println("BrandMessage.parseBrandMessage: " + err);
		}
	}
	
	private void parseBrandGroup(XMLElement groupElement, String documentId) {
		for (int i=0, n=groupElement.countChildren(); i<n; i++) {
			XMLElement childElement = (XMLElement) groupElement.getChildren().elementAt(i);
			String tagName = childElement.getName();
			
			if ("branding_message".equals(tagName)) {
				parseBrandMessage(childElement, documentId);
			}
		}		
	}
	
	/**
	 * Parse the branding message element to get a list of 
	 * document ids, an enter message, and a leave message
	 * @param brandMessageElement XMLElement
	 */
	private void parseBrandMessage(XMLElement brandMessageElement, String documentId) {
		Vector docIds = new Vector();
		String enterMessage = null;
		String leaveMessage = null;
		
		for (int i=0; i<brandMessageElement.countChildren(); i++) {
			XMLElement childElement = (XMLElement) brandMessageElement.getChildren().elementAt(i);
			String tagName = childElement.getName();
			
			if ("doc_id".equals(tagName)) {
				String docId = childElement.getContent();
				if (docId != null) {
					docIds.addElement(docId);
				}
			} else if ("enter_message".equals(tagName)) {
				enterMessage = childElement.getContent();
			} else if ("leave_message".equals(tagName)) {
				leaveMessage = childElement.getContent();
			}
		}
		
		addBrandingMessages(documentId, docIds, enterMessage, leaveMessage);
	}
	
	/**
	 * Creates branding messages from list of document Ids and messages
	 * @param docIds Vector, a Vetor of Strings
	 * @param enterMessage String
	 * @param leaveMessage String
	 */
	private void addBrandingMessages(String brandId, Vector docIds, String enterMessage, String leaveMessage) {
		for (int i=0; i<docIds.size(); i++) {
			String docId = (String) docIds.elementAt(i);
			if (docId != null) {
				BrandMessage brandMessage = new BrandMessage(brandId, enterMessage, leaveMessage);
				// Each listed document id is mapped to its own BrandMessage. If several branding
				// groups list the same id, the one parsed last wins.
				brandingMessages.put(docId, brandMessage);
			}
		}
	}
	
	/**
	 * Gets a list of document Ids to hide.
	 * @param documentId String
	 * @return Vector
	 */
	public Vector getHideTitleList(String documentId) {
		Title title = getTitle(documentId);
		Vector documentIds = new Vector();
		
		if (title != null) {
			String hideTitles = title.getConfigurationAttribute("HideTitles");
			
			if (hideTitles != null) {
				Vector values = StringParser.splitIntoVector(hideTitles, ",");
				for (int i=0, n=values.size(); i<n; i++) {
					String docId = ((String) values.elementAt(i)).trim();
					// Only ids of titles that are currently installed are returned, each one once.
					// Entries are trimmed, so "A, B" gives A and B.
					if (getTitle(docId) != null) {
						if (!documentIds.contains(docId)) {
							documentIds.addElement(docId);
						}
					}
				}
			}
		}
		return documentIds;
	}
	
	/**
	 * Returns a Vector of document ids of content that is being hidden
	 * by the given document id.
	 * @param documentId
	 * @return Vector
	 */
	public Vector getHidingTitleList(String documentId) {
		Vector documentIds = new Vector();
		
		Title[] titles = getTitles();
		
		for (int i=0; i<titles.length; i++) {
			Title title = titles[i];
			if (title != null){
				String titleDocId = title.getDocumentId();
				// Every title's HideTitles list is parsed again on each call, so the cost grows
				// with the number of titles times the size of their lists.
				Vector hidingDocIds = getHideTitleList(titleDocId);
				if (hidingDocIds.contains(documentId)) {
					documentIds.addElement(titleDocId);
				}
			}
		}
		return documentIds;
	}
	
	public boolean isTitleHidden(String documentId) {
		return hiddenTitleDocIds.contains(documentId);
	}
	
	public void clearHiddenTitles() {
		hiddenTitleDocIds.removeAllElements();
	}

	public void addHiddenTitle(String documentId) {
		hiddenTitleDocIds.addElement(documentId);
	}
    
    /**
     * Utility method for copying the elements of an array into a vector
     * @param array Object[]
     * @param vector Vector
     */
    public void copyArrayToVector(Object[] array, Vector vector) {
    	for (int i=0; i < array.length; i++) {
    		vector.addElement(array[i]);
    	}
    }
    
	/**
	 * Registers a new Package Listener
	 * @param listener PackageListener
	 */
	public void addPackageListener(PackageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}
	
	/**
	 * Removes a Package Listener
	 * @param listener PackageListener
	 */
	public void removePackageListener(PackageListener listener) {
		listeners.removeElement(listener);
	}
	
	/**
	 * Notifies package listeners that a package is about to be updated
	 */
	public void prepareUpdate(String documentId) {
		for (int i=0, n=listeners.size(); i<n; i++) {
			// Only listeners that implement PackageListener get package events. The size is read
			// once, before the loop starts.
			if (listeners.elementAt(i) instanceof PackageListener) {
				PackageListener packageListener = (PackageListener) listeners.elementAt(i);
				packageListener.packageBeingUpdated(documentId);
			}
		}
	}

	/**
	 * Notifies package listeners that a package has been updated
	 */
	public void registerUpdate(String documentId, String version) {
		for (int i=0, n=listeners.size(); i<n; i++) {
			if (listeners.elementAt(i) instanceof PackageListener) {
				PackageListener packageListener = (PackageListener) listeners.elementAt(i);
				// The version argument is not passed on to the listeners.
				packageListener.packageUpdated(documentId);
			}
		}
	}

	/**
	 * Notifies package listeners that a package has been replaced by another one
	 */
	public void registerUpdate(String oldDocumentId, String newDocumentId, String version) {
		for (int i=0, n=listeners.size(); i<n; i++) {
			if (listeners.elementAt(i) instanceof PackageListener) {
				PackageListener packageListener = (PackageListener) listeners.elementAt(i);
				packageListener.packageUpdated(oldDocumentId, newDocumentId);
			}
		}
	}
	
	/**
	 * Notifies package listeners that a package has been added
	 */
	public void registerPackage(String documentId, String version) {
		for (int i=0, n=listeners.size(); i<n; i++) {
			if (listeners.elementAt(i) instanceof PackageListener) {
				PackageListener packageListener = (PackageListener) listeners.elementAt(i);
				packageListener.packageAdded(documentId);
			}
		}
	}
	
	/**
	 * Notifies package listeners that a package has been removed
	 */
	public void unregisterPackage(String documentId) {
		for (int i=0, n=listeners.size(); i<n; i++) {
			if (listeners.elementAt(i) instanceof PackageListener) {
				PackageListener packageListener = (PackageListener) listeners.elementAt(i);
				packageListener.packageRemoved(documentId);
			}
		}
	}
	

	/**
	 * Registers a title with the data source and reloads it into the title list
	 */
	public void register(String documentId, String version) {
		DataSource ds = DataSource.getInstance();
	    try {
	    	ds.register(documentId, version);
			Title title = ds.loadTitle(documentId);
			if (title != null) {
				// Only titles that are not writable get the version passed in here. The cast
				// assumes the loaded title is an ActTitle.
				if (!title.isWritable()) {
					((ActTitle) title).setVersion(version);
				}
				// Deleting first and then adding replaces any existing entry with the same
				// document id, so the list never holds duplicates.
				deleteTitleFromList(documentId);
				addTitleToList(title);
		      	titleListChanged();
			}
	    } catch (Exception err) {
	      	System.out.println("AndroidDataSource.register: " + err);
      	}
	}
	
	/**
	 * Removes a title from the data source and from the title list
	 */
	public void unregister(String docId) {
		// The title's directory is removed before the list is updated. The listeners are then told
		// of the change through a full reload.
		DataSource.getInstance().removeDir(docId);
		deleteTitleFromList(docId);
		titleListChanged();
	}

	// Any change to the title list reloads every title from the DataSource and then notifies the
	// listeners.
	protected void titleListChanged() {
		titleListChanged(true);
	}
	
	private void deleteTitleFromList(String docId) {
		Title[] currTitleList = titles;
		Vector vecNewTitleList = new Vector();
		for (int i=0, n = currTitleList.length; i < n; i++) {
	        Title title = currTitleList[i];
	        if (!title.getDocumentId().equals(docId)) {
	        	vecNewTitleList.addElement(title);
	        }
		}
		Title[] newTitleList = new Title[vecNewTitleList.size()];
		vecNewTitleList.copyInto(newTitleList);
		titles = newTitleList;
		sort(titles);
	}

	private void addTitleToList(Title title) {
		Title[] newTitleList = new Title[titles.length + 1];
		// Copies every old title into the new array, whose last slot is kept for the added title.
		// Example: 3 titles give a 4-slot array, with the new title at index 3 before sorting.
		System.arraycopy(titles, 0, newTitleList, 0, newTitleList.length -1);
		newTitleList[newTitleList.length-1] = title;
		titles = newTitleList;
		sort(titles);
	}

	
	public ElementFactory getElementFactory() {
		return elementFactory;
	}
}

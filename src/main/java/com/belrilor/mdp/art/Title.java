package com.belrilor.mdp.art;

import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.NavigationItem;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A title (resource, book) installed on the device: a container of topics with its indices, its
 * table of contents, its section tags, its notifications and its attributes.
 * <p>
 * The fields are loaded lazily by the subclasses through the <code>Data</code> init units:
 * 1 the configuration (display name, category, group, configuration attributes), 2 the header,
 * 4 the attributes, 8 the topic count, 2048 the release date, 4096 the indices, 8192 the table
 * of contents, 16777216 the section tags and 1073741824 the notifications.
 * <p>
 * Attributes are <code>key=value</code> pairs read with the title's configuration (install.cfg
 * for ACT titles, dwtitle.cfg for writable titles). <code>getConfigurationAttribute</code> reads
 * them under the configuration unit, which stays loaded while the title is listed;
 * <code>getAttribute</code> under the attribute unit. The numbers of <code>getAttribute(int)</code>
 * and <code>getConfigurationAttribute(int)</code> stand for the keys in PREDEF_ATTR_KEYS.
 */
public abstract class Title extends Container {

	/** Attribute numbers, positions in PREDEF_ATTR_KEYS. */
	public static final int
		ATTR_INITIAL_INDEX          = 0,
		ATTR_SPLASH_IMAGE           = 14,
		ATTR_HIDE_ON_HOME           = 22,
		ATTR_HOME_PANEL_TOPIC       = 23,
		ATTR_NAVIGATION_TOPIC       = 24,
		ATTR_HIDE_SECTIONS          = 25,
		ATTR_BRANDING_MESSAGE_TOPIC = 30,
		ATTR_EXIT_SCREEN_TOPIC      = 33,
		ATTR_SPLASH_SEQUENCE_TOPIC  = 34,
		ATTR_LEVELS_AS_HEADERS      = 35,
		ATTR_HIDDEN_LABELS          = 36,
		ATTR_TOPIC_ICON             = 43,
		ATTR_FLOWCHART_ICON         = 44,
		ATTR_PDF_TOPIC              = 47,
		ATTR_SELF_TOPIC_ICON        = 49,
		ATTR_TOC_LEVEL_ICON         = 50;

	/**
	 * Attribute keys by number. A null slot is a number the reader does not use; its attribute
	 * reads as null.
	 */
	protected static final String[] PREDEF_ATTR_KEYS = new String[ATTR_TOC_LEVEL_ICON + 1];

	static {
		// position or name of the index shown first, -1 for the table of contents
		PREDEF_ATTR_KEYS[ATTR_INITIAL_INDEX] = "InitialIndex";
		// image topic shown while the title opens
		PREDEF_ATTR_KEYS[ATTR_SPLASH_IMAGE] = "SplashImage";
		// true keeps the title off the home panel
		PREDEF_ATTR_KEYS[ATTR_HIDE_ON_HOME] = "HideOnHome";
		// panel topic merged into the home panel
		PREDEF_ATTR_KEYS[ATTR_HOME_PANEL_TOPIC] = "HomePanelTopic";
		// navigation_definition topic
		PREDEF_ATTR_KEYS[ATTR_NAVIGATION_TOPIC] = "NavigationTopic";
		// true hides the section bar of the topic view
		PREDEF_ATTR_KEYS[ATTR_HIDE_SECTIONS] = "HideSections";
		// branding_group topic holding the enter and leave messages
		PREDEF_ATTR_KEYS[ATTR_BRANDING_MESSAGE_TOPIC] = "BrandingMessageTopic";
		// topic shown when leaving the title
		PREDEF_ATTR_KEYS[ATTR_EXIT_SCREEN_TOPIC] = "ExitScreenTopic";
		// splash_sequence topic
		PREDEF_ATTR_KEYS[ATTR_SPLASH_SEQUENCE_TOPIC] = "SplashSequenceTopic";
		// true shows the table of contents levels as headers
		PREDEF_ATTR_KEYS[ATTR_LEVELS_AS_HEADERS] = "LevelsAsHeaders";
		// table of contents labels hidden in header mode
		PREDEF_ATTR_KEYS[ATTR_HIDDEN_LABELS] = "HiddenLabels";
		// icons of the entries in header mode
		PREDEF_ATTR_KEYS[ATTR_TOPIC_ICON] = "TopicIcon";
		PREDEF_ATTR_KEYS[ATTR_FLOWCHART_ICON] = "FlowchartIcon";
		PREDEF_ATTR_KEYS[ATTR_SELF_TOPIC_ICON] = "SelfTopicIcon";
		// The array has ATTR_TOC_LEVEL_ICON + 1 = 51 slots; a new attribute number above 50 needs
		// a larger array, or its assignment here throws during class initialization.
		PREDEF_ATTR_KEYS[ATTR_TOC_LEVEL_ICON] = "TocLevelIcon";
		// PDF opened from the table of contents menu
		PREDEF_ATTR_KEYS[ATTR_PDF_TOPIC] = "PDFTopic";
	}

	/** Attribute holding the URL of the color scheme topic. */
	protected static final String ATTR_KEY_COLOR_SCHEME = "ColorScheme";

	/** Attribute holding the screen orientation: portrait, landscape or all. */
	protected static final String ATTR_KEY_ORIENTATION_LOCK = "OrientationLock";

	/** Attribute set to false to keep the title out of topic linking. */
	protected static final String ATTR_KEY_TOPIC_LINKING = "allowsTopicLinking";

	/** Attribute set to false to keep the title out of navigation linking. */
	protected static final String ATTR_KEY_NAVIGATION_LINKING = "allowsNavigationLinking";

	/** Name of the section holding formulary content. */
	protected static final String FORMULARY_SECTION_NAME = "Formulary";

	/** The 8-character document id: 4 characters creator id and 4 characters type id. */
	protected String documentId;

	/** The visible indices, in title order. */
	protected Index[] indices;

	/** The indices used to match keywords, built from indices on first use. */
	protected Index[] indicesForTopicLinking;

	protected Toc toc;
	protected Notification[] notifications;

	/** The attribute table, key to value. */
	protected Hashtable attributes;

	/** The section names and abbreviations of the title's tags. */
	protected String[] sectionNames;
	protected String[] sectionAbbreviations;

	protected TitleCategory category;
	protected String group;
	protected String version;
	protected Date releaseDate;
	protected Date releaseTime;

	/**
	 * A separate flag, so a missing scheme, which stays null, is not looked up again on every
	 * call; unload resets both.
	 */
	private ColorScheme colorScheme;
	private boolean colorSchemeLoaded;

	// ------------------------------------------------------------------
	// Implemented by the kinds of titles
	// ------------------------------------------------------------------

	/**
	 * Returns the memory (store) the title is kept in.
	 */
	public abstract int getMemoryLocation();

	/**
	 * Returns the data source the title reads its files from.
	 */
	public abstract DataSource getDataSource();

	/**
	 * Unlocks the title with the given code.
	 * @return the product of the code that matches this title, or null
	 */
	public abstract ProductInfo unlock(UnlockCode unlockCode);

	public abstract boolean isUnlocked();

	public abstract void lock();

	public abstract boolean isOTAHidden();

	public abstract boolean areNotificationsHidden();

	public abstract boolean isPasswordProtected();

	public abstract boolean isDRMProtected();

	public abstract boolean hasDailyTopic();

	/**
	 * Returns the topic with exactly this URL, or null.
	 */
	public abstract Topic getTopic(String topicUrl);

	/**
	 * Returns the topic with this ordinal, or null.
	 */
	public abstract Topic getTopic(int ordinal);

	public abstract String[] getTopicNames(int[] ordinals);

	/**
	 * Returns the topics whose URL starts with the given prefix.
	 */
	public abstract Topic[] getTopics(String topicUrlPrefix);

	/**
	 * Returns the topics having the attribute key=value.
	 */
	public abstract Topic[] getTopics(String key, String value);

	public abstract NavigationItem[] getNavigationItems(ElementFactory factory);

	public abstract String getTempUrl();

	public abstract Reference createReference(String url, String baseUrl);

	public abstract int getTopicCount();

	// ------------------------------------------------------------------
	// Identity
	// ------------------------------------------------------------------

	public Title getTitle() {
		return this;
	}

	public String getDocumentId() {
		return documentId;
	}

	/**
	 * The first four characters of the document id.
	 */
	public String getCreatorId() {
		// Throws when documentId is null or shorter than four characters; for "ABCDWXYZ" this
		// gives "ABCD".
		return documentId.substring(0, 4);
	}

	/**
	 * The last four characters of the document id.
	 */
	public String getTypeId() {
		// Takes everything after the fourth character, so "ABCDWXYZ" gives "WXYZ" and a longer id
		// gives more than four.
		return documentId.substring(4);
	}

	public TitleCategory getCategory() {
		checkInit(INIT_DISPLAYNAME);
		return category;
	}

	/**
	 * The group named in the configuration, or null.
	 */
	public String getGroup() {
		checkInit(INIT_DISPLAYNAME);
		return group;
	}

	/**
	 * Unlike the neighbouring getters this loads no init unit, so it returns only what was set
	 * before the call.
	 */
	public String getVersion() {
		return version;
	}

	public Date getReleaseDate() {
		checkInit(INIT_RELEASEDATE);
		return releaseDate;
	}

	/**
	 * The release date with the time of day.
	 */
	public Date getReleaseTime() {
		checkInit(INIT_RELEASEDATE);
		return releaseTime;
	}

	public boolean isWritable() {
		return false;
	}

	public boolean isCompressed() {
		return false;
	}

	public Formulary getFormulary() {
		return null;
	}

	/**
	 * A title takes part in CME when it holds CME control topics.
	 */
	public boolean isCmeTitle() {
		// Not cached: every call runs the topic query again. A null or empty result means not a
		// CME title.
		Topic[] controls = getTopics(CMEUnit.KEY_TOPIC_TYPE, "Control");
		return controls != null && controls.length > 0;
	}

	// ------------------------------------------------------------------
	// Attributes
	// ------------------------------------------------------------------

	public Hashtable getAttributes() {
		checkInit(INIT_ATTRIBUTES);
		return attributes;
	}

	/**
	 * Returns the value of the given attribute, or defValue when the title does not set it.
	 */
	public String getAttribute(String key, String defValue) {
		checkInit(INIT_ATTRIBUTES);
		return lookup(key, defValue);
	}

	/**
	 * Returns the value of a numbered attribute, or null.
	 */
	public String getAttribute(final int ATTR) {
		// The range and null-slot checks let unused or out-of-range numbers through without an
		// indexing error: getAttribute(1) and getAttribute(99) both return null.
		return 0 <= ATTR && ATTR < PREDEF_ATTR_KEYS.length && PREDEF_ATTR_KEYS[ATTR] != null
			? getAttribute(PREDEF_ATTR_KEYS[ATTR], null)
			: null;
	}

	/**
	 * Returns the value of an attribute of the title's configuration, which is read when the
	 * title is listed, or null.
	 */
	public String getConfigurationAttribute(String key) {
		return getConfigurationAttribute(key, null);
	}

	public String getConfigurationAttribute(String key, String defValue) {
		// Both lookups read the one attributes table and differ only in the unit they load; keys
		// that only the attribute unit adds are seen here only once that unit has loaded.
		checkInit(INIT_DISPLAYNAME);
		return lookup(key, defValue);
	}

	public String getConfigurationAttribute(final int ATTR) {
		return 0 <= ATTR && ATTR < PREDEF_ATTR_KEYS.length && PREDEF_ATTR_KEYS[ATTR] != null
			? getConfigurationAttribute(PREDEF_ATTR_KEYS[ATTR])
			: null;
	}

	private String lookup(String key, String defValue) {
		String val;
		// A null key is screened out first because Hashtable.get throws on null. A missing table
		// or key gives defValue; a value that is not a String throws ClassCastException.
		return attributes != null && key != null
			&& (val = (String) attributes.get(key)) != null
			? val
			: defValue;
	}

	/**
	 * The color scheme of the topic named by the ColorScheme attribute, or null.
	 */
	public ColorScheme getColorScheme() {
		// The flag is set even when there is no attribute, no topic or no section, so a null
		// result is kept until unload clears it.
		if (!colorSchemeLoaded) {
			String url = getAttribute(ATTR_KEY_COLOR_SCHEME, null);
			if (url != null) {
				Topic topic = getTopic(url);
				byte[] section = topic != null ? topic.getSection(0) : null;
				if (section != null) {
					colorScheme = ColorScheme.parseColorScheme(new String(section));
				}
			}
			colorSchemeLoaded = true;
		}
		return colorScheme;
	}

	/**
	 * The screen orientation the title asks for: portrait, landscape or all.
	 */
	public String getOrientationLock() {
		return getAttribute(ATTR_KEY_ORIENTATION_LOCK, "all");
	}

	public boolean allowsTopicLinking() {
		// Only "false", in any case, turns linking off; a missing attribute, an empty value or
		// "no" all leave it on.
		return !"false".equalsIgnoreCase(getAttribute(ATTR_KEY_TOPIC_LINKING, "true"));
	}

	public boolean allowsNavigationLinking() {
		return !"false".equalsIgnoreCase(getAttribute(ATTR_KEY_NAVIGATION_LINKING, "true"));
	}

	// ------------------------------------------------------------------
	// Sections
	// ------------------------------------------------------------------

	public String[] getSectionNames() {
		checkInit(INIT_TAGS);
		return sectionNames;
	}

	public String[] getSectionAbbreviations() {
		checkInit(INIT_TAGS);
		return sectionAbbreviations;
	}

	public int getSectionCount() {
		checkInit(INIT_TAGS);
		return sectionNames != null ? sectionNames.length : 0;
	}

	/**
	 * Returns the ordinal of the section with the given name or abbreviation, or -1.
	 */
	public int getSectionOrdinal(String name) {
		checkInit(INIT_TAGS);
		// Names are searched before abbreviations, so a full name wins over an equal abbreviation;
		// abbreviation i is taken to stand for section i.
		if (name != null && sectionNames != null) {
			for (int i = 0; i < sectionNames.length; i++) {
				if (name.equals(sectionNames[i])) {
					return i;
				}
			}
			if (sectionAbbreviations != null) {
				for (int i = 0; i < sectionAbbreviations.length; i++) {
					if (name.equals(sectionAbbreviations[i])) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the preferred section if the title has it, section 0 otherwise.
	 */
	public int getPreferredSection(int preferredOrd) {
		// With three sections, 2 stays 2 while 5 or -1 become 0; with no sections the result is
		// still 0.
		return preferredOrd >= 0 && preferredOrd < getSectionCount() ? preferredOrd : 0;
	}

	/**
	 * The ordinal of the formulary section, or -1.
	 */
	public int getFormularySectionOrdinal() {
		return getSectionOrdinal(FORMULARY_SECTION_NAME);
	}

	// ------------------------------------------------------------------
	// Indices and table of contents
	// ------------------------------------------------------------------

	public Index[] getIndices() {
		checkInit(INIT_INDICES);
		return indices;
	}

	public int getIndexCount() {
		checkInit(INIT_INDICES);
		return indices != null ? indices.length : 0;
	}

	/**
	 * Returns the index at the given position, or null.
	 */
	public Index getIndex(int position) {
		checkInit(INIT_INDICES);
		return indices != null && position >= 0 && position < indices.length
			? indices[position]
			: null;
	}

	/**
	 * Returns the index with the given display name, or null.
	 */
	public Index getIndex(String displayName) {
		checkInit(INIT_INDICES);
		if (indices != null && displayName != null) {
			for (int i = 0; i < indices.length; i++) {
				// The first index with that name wins; null slots are skipped.
				if (indices[i] != null && displayName.equals(indices[i].getDisplayName())) {
					return indices[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the position of the index in this title, or -1.
	 */
	public int getIndexPosition(Index index) {
		checkInit(INIT_INDICES);
		if (indices != null) {
			for (int i = 0; i < indices.length; i++) {
				// Compares by identity, so an equal but distinct Index object is not found.
				if (indices[i] == index) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The indices whose entries are matched against keywords: those not marked
	 * skipForTopicLinking.
	 */
	public Index[] getIndicesForTopicLinking() {
		// Built once and cached; later changes to the indices show only after unload clears it.
		// Never null: no qualifying index gives an empty array.
		if (indicesForTopicLinking == null) {
			Index[] all = getIndices();
			Vector v = new Vector();
			for (int i = 0; all != null && i < all.length; i++) {
				if (all[i] != null && all[i].isEnabledForTopicLinking()) {
					v.addElement(all[i]);
				}
			}
			Index[] linking = new Index[v.size()];
			v.copyInto(linking);
			indicesForTopicLinking = linking;
		}
		return indicesForTopicLinking;
	}

	public Toc getToc() {
		checkInit(INIT_TOC);
		return toc;
	}

	public boolean hasToc() {
		return getToc() != null;
	}

	public Notification[] getNotifications() {
		checkInit(INIT_NOTIFICATIONS);
		return notifications;
	}

	/**
	 * Topics are the items of a title and are named by their URL: returns the ordinal of the
	 * topic with this URL, or the topic count when there is none.
	 */
	public int ordinalOf(String itemText) {
		Topic topic = itemText != null && itemText.length() > 0 ? getTopic(itemText) : null;
		// A missing topic, or a null or empty URL, gives the topic count instead of -1, so callers
		// test against getTopicCount.
		return topic != null ? topic.getOrdinal() : getTopicCount();
	}

	// ------------------------------------------------------------------
	// Keyword matching
	// ------------------------------------------------------------------

	/**
	 * Matches the keywords that the topic holds for this title's category.
	 */
	public LinkMatch[] matchingKeywords(Topic inputTopic) {
		Vector linkMatches = new Vector();
		matchingKeywords(inputTopic, linkMatches, null);
		return toArray(linkMatches);
	}

	/**
	 * Adds a match for each keyword of the topic, for this title's category, found in this
	 * title, and the keywords not found to missingKeywords.
	 */
	public void matchingKeywords(Topic inputTopic, Vector linkMatches, Vector missingKeywords) {
		// A title without a category matches nothing and never reads inputTopic; the call below
		// still clears missingKeywords.
		String[] keywords = getCategory() != null ? inputTopic.getKeywords(getCategory()) : null;
		if (keywords == null) {
			keywords = new String[0];
		}
		matchingKeywords(keywords, linkMatches, missingKeywords, false);
	}

	public LinkMatch[] matchingKeywords(String[] keywords) {
		Vector linkMatches = new Vector();
		matchingKeywords(keywords, linkMatches, null, false);
		return toArray(linkMatches);
	}

	/**
	 * Looks each keyword up in the indices used for topic linking. Each keyword found adds a
	 * LinkMatch for the first index holding it; the keywords found nowhere replace the contents
	 * of missingKeywords, when given.
	 * @param partial true to match index entries that start with the keyword
	 */
	public void matchingKeywords(String[] keywords, Vector linkMatches, Vector missingKeywords,
		boolean partial) {
		Index[] linking = getIndicesForTopicLinking();
		if (missingKeywords != null) {
			// missingKeywords is replaced and holds only this call's misses, while linkMatches is
			// appended to and keeps what the caller put there. keywords must not be null.
			missingKeywords.removeAllElements();
		}
		for (int k = 0; k < keywords.length; k++) {
			String keyword = keywords[k];
			// Null or empty keywords count as neither found nor missing.
			if (keyword == null || keyword.length() == 0) {
				continue;
			}
			LinkMatch match = null;
			// Stops at the first index that holds the keyword, so the order of the indices decides
			// which one a keyword links to.
			for (int i = 0; i < linking.length && match == null; i++) {
				match = match(linking[i], keyword, partial);
			}
			if (match != null) {
				linkMatches.addElement(match);
			} else if (missingKeywords != null) {
				missingKeywords.addElement(keyword);
			}
		}
	}

	/**
	 * Returns a match for each index holding an entry that starts with the prefix, or null.
	 */
	public LinkMatch[] matchingPrefix(String prefix) {
		return matchingPrefix(prefix, null);
	}

	/**
	 * Returns a match in the named index (all indices when indexName is null) for the first
	 * entry that starts with the prefix, or null.
	 */
	public LinkMatch[] matchingPrefix(String prefix, String indexName) {
		Index[] all = getIndices();
		Vector linkMatches = new Vector();
		for (int i = 0; all != null && i < all.length; i++) {
			Index index = all[i];
			if (index != null && (indexName == null || indexName.equals(index.getDisplayName()))) {
				LinkMatch match = match(index, prefix, true);
				if (match != null) {
					linkMatches.addElement(match);
				}
			}
		}
		// Gives null, not an empty array, when nothing matches, unlike matchingKeywords.
		return linkMatches.isEmpty() ? null : toArray(linkMatches);
	}

	/**
	 * Narrows a match to the entry spelled exactly like the keyword, among the entries that the
	 * weighted compare finds equal to it; the match itself when there is none.
	 */
	public LinkMatch refineMatch(LinkMatch match) {
		Index index = match.getIndex();
		String keyword = match.getKeyword();
		// Walks forward from the match while entries compare equal to the keyword, stopping at the
		// first null or unequal entry. With entries 5 "ASPIRIN" and 6 "Aspirin" both comparing
		// equal to "Aspirin", a new match at 6 is returned; the same match object comes back when
		// its own entry is already exact.
		for (int ordinal = match.getOrdinal(); ; ordinal++) {
			IndexEntry entry = index.getEntry(ordinal);
			if (entry == null || entry.compareDisplayName(keyword) != 0) {
				break;
			}
			if (keyword.equals(entry.getDisplayName())) {
				return ordinal == match.getOrdinal() ? match : new LinkMatch(keyword, index, ordinal);
			}
		}
		return match;
	}

	private LinkMatch match(Index index, String keyword, boolean partial) {
		// An empty or null index gives no match before any lookup is made.
		if (index == null || index.getCount() == 0) {
			return null;
		}
		int ordinal = partial ? index.ordinalOfPartial(keyword) : index.ordinalOf(keyword);
		IndexEntry entry = ordinal >= 0 ? index.getEntry(ordinal) : null;
		// A non-negative ordinal alone is not a hit; the entry there must also compare equal, or
		// start with the keyword when partial.
		if (entry != null
			&& (partial ? entry.compareDisplayNamePartial(keyword) : entry.compareDisplayName(keyword)) == 0) {
			return new LinkMatch(keyword, index, ordinal);
		}
		return null;
	}

	private static LinkMatch[] toArray(Vector linkMatches) {
		LinkMatch[] matches = new LinkMatch[linkMatches.size()];
		linkMatches.copyInto(matches);
		return matches;
	}

	// ------------------------------------------------------------------
	// Loading
	// ------------------------------------------------------------------

	/**
	 * Releases what was loaded: indices, table of contents, tags and notifications. The identity,
	 * configuration and attributes stay.
	 */
	protected void unload() {
		// Each index unloads its own data before the array is dropped. indicesForTopicLinking and
		// the color scheme are reset so both are rebuilt from reloaded data; attributes, category
		// and group stay.
		if (indices != null) {
			for (int i = 0; i < indices.length; i++) {
				if (indices[i] != null) {
					indices[i].unload();
				}
			}
		}
		indices = null;
		indicesForTopicLinking = null;
		if (toc != null) {
			toc.unload();
			toc = null;
		}
		notifications = null;
		sectionNames = null;
		sectionAbbreviations = null;
		colorScheme = null;
		colorSchemeLoaded = false;
		super.unload();
	}
}

package com.belrilor.mdp.art;

import com.belrilor.mdp.util.TypeConversions;

import java.util.Hashtable;

/**
 * <p><!-- BEGIN_PUBLIC_COM_HTML -->
 * An <CODE>Index</CODE> represents an index in a publication. In the
 * publication, an index contains its name and {@link IndexEntry} instances,
 * each of which contains the name of the index key for which an index entry is
 * created and the associated {@link Topic} instances.
 * <p>
 * An index can be a check index, a map index, a special search index or a
 * regular index, which is neither a check index nor a map index.
 * <p>
 * An index may have a set of name/value attribute pairs associated with it.
 * For the predefined attributes, if a specific attribute is not included,
 * then the default value from <CODE>PREDEF_ATTR_VALUES</CODE> is assumed
 * by the <CODE>getAttribute(int)</CODE> method.
 * <p>
 * The <CODE>getEntries</CODE> method can be used to access the index entries
 * of an index.
 * <p><!-- END_PUBLIC_COM_HTML -->
 * @see IndexEntry
 */
public abstract class Index extends Container
{
  /**
   * Each constant is a position in PREDEF_ATTR_KEYS and PREDEF_ATTR_VALUES; all three must keep
   * the same order and length.
   */
  public static final int
    ATTR_CBALL                  = 0,
    ATTR_CBALLFF                = 1,
    ATTR_CBANY                  = 2,
    ATTR_CBANYFF                = 3,
    ATTR_CBRESULT               = 4,
    ATTR_CBSELECTED             = 5,
    ATTR_IMMAPFILE              = 6,
    ATTR_IMUITYPE               = 7,
    ATTR_IMINTERACTIONS         = 8,
    ATTR_IMDRUGS                = 9,
    ATTR_IMTOPIC                = 10,
    ATTR_IMSELECTED             = 11,
    ATTR_IMDETAILS              = 12,
    ATTR_IMSUMMARY              = 13,
    ATTR_BRANDING_SPECIAL_SEARCH_FORM = 14,
    ATTR_HIDE_INDEX             = 15,
	ATTR_SKIP_FOR_TOPIC_LINKING = 16;


  protected static final String []
    PREDEF_ATTR_KEYS = {
      "CBall",
      "CBallfullform",
      "CBany",
      "CBanyfullform",
      "CBresult",
      "CBselected",
      "IMmapfile",
      "IMuitype",
      "IMcalculate",
      "IMdrugs",
      "IMtopic",
      "IMselected",
      "IMdetails",
      "IMsummary",
      "SpecialSearchForm",
	  "hideIndex",
      "skipForTopicLinking"
    };

  /**
   * Defaults by position; a null here means getAttribute(int) returns null when the index does not
   * set the key.
   */
  protected static String []
	PREDEF_ATTR_VALUES = {
      "View All",
      "Match All Selected Items",
      "View Any",
      "Match Any Selected Item",
      "Matching Items",
      "Selected Items",
      null,
      null,
      "Check for Interactions",
      "View Interacting Drugs",
      "View Details",
      "Selected Items",
      "Details",
      "Summary",
      null, // SpecialSearchForm
	  "false",
	  "false"
    };

  protected Hashtable attributes;

  protected int ordinal;

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the index's ordinal. The index ordinal is an internal
   * number used in the data store to identify the index under consideration.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an <code>int</code> containing the index ordinal.
   */
  public int getOrdinal()
  {
    // Makes sure the ordinal is loaded before it is read.
    checkInit(1048576);
    return ordinal;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the set of attribute name/value pairs
   * associated with this index.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>Hashtable</CODE> containing the set
   * of attribute name/value pairs associated with this index.
   */
  public Hashtable getAttributes()
  {
    checkInit(4);
    return attributes;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the value of the specified attribute, or the given default
   * value if a value for the specified attribute is not available.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return the value of the specified attribute.
   * @param key the key identifying the attribute.
   * @param defValue the value returned if a value specific for the index
   * is not available.
   */
  public String getAttribute(String key, String defValue)
  {
    checkInit(4);
    String val;
    // A missing table or missing key gives defValue; a non-String value stored under the key
    // throws ClassCastException.
    return
        attributes != null
          && (val = (String) attributes.get(key)) != null
        ? val
        : defValue;
  }

  public String getAttribute(final int ATTR)
  {
    // An out-of-range constant returns null instead of throwing.
    return 0 <= ATTR && ATTR < PREDEF_ATTR_KEYS.length?
            getAttribute(PREDEF_ATTR_KEYS[ATTR], PREDEF_ATTR_VALUES[ATTR]):
            null;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns <CODE>true</CODE> if the index is a regular index.
   * Returns <CODE>false</CODE> if index is a check index or
   * a map index.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return <CODE>true</CODE> if the index is a regular index.
   */
    public boolean isRegularIndex() {
        return !(isCheckIndex() || isMapIndex());
    }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns a collection of <CODE>IndexEntry</CODE> instances
   * each of which possesses an index key at the specified range of entries.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param offset the offset of the range from where the search is to begin.
   * @param count the count of entries in the range.
   * @return a array with <CODE>IndexEntry</CODE> instances.
   */
  public abstract IndexEntry [] getEntries(int offset, int count);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns a collection of <CODE>IndexEntry</CODE> instances
   * each of which corresponds to the specified ordinals of the index entries.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param ordinals the ordinals of the index entries to be retrived.
   * @return a array with <CODE>IndexEntry</CODE> instances.
   */
  public abstract IndexEntry [] getEntries(int [] ordinals);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the entry with the given ordinal. The ordinal is a persistent
   * identifier for the entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param ordinal the ordinal of the index entry to be retrived.
   * @return the requested index entry.
   */
  public abstract IndexEntry getEntry(int ordinal);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the ordinal of the index term for full text (completion) match,
   * which starts with the given partial term.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param term the partial term string.
   * @return the ordinal of the term, if they are found.
   */
  public abstract int ordinalOfPartial(String term);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns a list of ordinals of the index terms that match the
   * given terms.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param terms the list of strings to be looked up.
   * @return the ordinals of terms, if they are found.
   */
  public abstract int [] ordinalsOf(String [] terms);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns a list of ordinals of the index terms that have a full text
   * (completion) match to the given partial terms.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @param terms the list of partial strings to be looked up.
   * @return the ordinals of terms, if they are found.
   */
  public abstract int[] ordinalsOfPartial(String [] terms);

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns whether this index is a check index.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return <CODE>true</CODE> if contained in a defined interaction map;
   * <CODE>false</CODE> if not.
   */
  public abstract boolean isCheckIndex();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns whether this index is a map index.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return <CODE>true</CODE> if the index is a an image index.
   */
  public abstract boolean isMapIndex();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns whether this index is a special search index.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return <CODE>true</CODE> if the index used for special search purpose.
   */
  public abstract boolean isSpecialSearchIndex();

  /**
   * Returns the interaction map of this index.
   * @return the interaction map containing this index; <CODE>null</CODE>
   * if this index is not contained in a defined interaction map.
   */

  public abstract InteractionMap getInteractionMap();

    protected void unload() {
        super.unload();
        // -1 marks the ordinal as no longer loaded.
        ordinal = -1;
        if(attributes != null) {
          attributes.clear();
          attributes = null;
        }
    }

    public boolean isVisible() {
      // Hidden only when hideIndex parses as true; the default "false" keeps the index visible.
      return !TypeConversions.stringToBoolean(getAttribute(ATTR_HIDE_INDEX));
    }

   public boolean isEnabledForTopicLinking() {
        return !TypeConversions.stringToBoolean(getAttribute(ATTR_SKIP_FOR_TOPIC_LINKING));
    }


    public NotificationMatcher getNotificationMatcher() {

      NotificationManager notifManager = NotificationManager.getInstance();

      Title title = getTitle();
      // Fetched on every call; IndexEntry calls this once per notification query.
      NotificationMatcher nMatcher =
        notifManager.getSearchTermMatcher(title, 65536);
      return nMatcher;
    }
}

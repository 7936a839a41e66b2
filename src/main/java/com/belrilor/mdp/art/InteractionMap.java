package com.belrilor.mdp.art;

/**
 * Base for interaction summaries. Every text, count and image is read by name through
 * getAttribute, and a built-in default is used when an attribute is absent.
 */
public abstract class InteractionMap extends Data
{
	// attributes controlling the use of the summary data and references to images
	protected static String DOCUMENTATION_COUNT = "IMdoccount";
	protected static String DOCUMENTATION_KEY = "IMdoclabel";
	/**
	 * Per-entry keys are a prefix plus the entry index, e.g. "IMdocvalue_" + 2 gives
	 * "IMdocvalue_2"; the COUNT attribute says how many indices are read.
	 */
	protected static String DOCVAL_PREFIX = "IMdocvalue_";
	protected static String DOCSHORT_PREFIX = "IMdocshort_";
	protected static String DOCLONG_PREFIX = "IMdoclong_";
	protected static String SIGNIFICANCE_COUNT = "IMsigcount";
	protected static String SIGNIFICANCE_KEY = "IMsiglabel";
	protected static String SIGVALUE_PREFIX = "IMsigvalue_";
	protected static String SIGSHORT_PREFIX = "IMsigshort_";
	protected static String SIGLONG_PREFIX = "IMsiglong_";
	protected static String SEVERITY_COUNT = "IMsevcount";
	protected static String SEVERITY_KEY = "IMsevlabel";
	protected static String SEVVALUE_PREFIX = "IMsevvalue_";
	protected static String SEVSHORT_PREFIX = "IMsevshort_";
	protected static String SEVLONG_PREFIX = "IMsevlong_";
	protected static String ONSET_COUNT = "IMonscount";
	protected static String ONSET_KEY = "IMonslabel";
	protected static String ONSVALUE_PREFIX = "IMonsvalue_";
	protected static String ONSSHORT_PREFIX = "IMonsshort_";
	protected static String ONSLONG_PREFIX = "IMonslong_";
	protected static String IMAGE_COUNT = "IMimgcount";
	protected static String IMGVALUE_PREFIX = "IMimgvalue_";
	// attributes controlling "no interacions" part of summary response
	protected static String NOIX_TITLE = "IMnontitle";
	protected static String NOIX_LONG = "IMnonlong";
	protected static String NOIX_SHORT = "IMnonshort";
	protected static String NOIX_IMG = "IMnonimg";
	// attributes controlling "additive effects" part of summary response
	protected static String ADDFX_TITLE = "IMaddtitle";
	protected static String ADDFX_LONG = "IMaddlong";
	protected static String ADDFX_SHORT = "IMaddshort";
	// attributes controlling "drug to drug interactions" part of summary response
	protected static String DDIX_LONG = "IMddlong";
	// attributes controlling interaction monograph part of summary response
	protected static String SHOW_MONO = "IMmono";
	protected static String USE_INTERACTING_MONOGRAPH_SECTION = "IMmonosection";
	// attributes controlling the "interaction descriptions" part of summary response
	protected static String IX_LONG = "IMoneresult";
	protected static String IX_SHORT = "IMallresult";
	protected static String IX_TITLE = "IMalltitle";
	protected static String IX_INTRO = "IMallintro";
	protected static String IX_LEFT = "IMallleft";
	protected static String IX_RIGHT = "IMallright";
	protected static String IX_NOMATCH = "IMnomatch";
	/**
	 * Gets the attribute as a number
	 * @param name attribute name
	 * @param defval default value if attribute is missing or invalid
	 * @return parsed value or defval
	 */
	protected int getIntAttribute(String name, int defval)
	{
		// Any failure gives defval, including a missing attribute (null reaches parseInt) and text
		// such as "3a" or a number too large for an int.
		try
		{
			return Integer.parseInt(getAttribute(name, null));
		}
		catch (Exception e) {}
		return defval;
	}
	/**
	 * Gets a child attribute
	 * @param name of the attribute
	 * @param defval default value to use if empty
	 * @return value
	 */
	protected abstract String getAttribute(String name, String defval);
	/**
	 * Gets the index
	 * @return index
	 */
	public abstract Index getIndex();
	/**
	 * Gets the interacting drug entries 
	 * @param component field for table of drug 
	 * @return interacting drug entries
	 */
	public abstract InteractingDrugEntry[] getInteractingEntries(int component);
	/**
	 * Gets the interaction entries including additive therapeutic effects.
	 * @param fields list of fields to search
	 * @return interaction entries
	 */
	public abstract InteractionEntry[] getInteractionAndAdditiveEffectEntries(int[] fields);
	/**
	 * Gets the interaction entries relevant to the list.
	 * @param fields fields to check for interactions
	 * @return interactions among the fields
	 */
	public abstract InteractionEntry[] getInteractionEntries(int[] fields);
	/**
	 * Gets the interaction or drug-to-drug interaction entries.
	 * @param fields fields to check for interactions
	 * @return interactions among the fields
	 */
	public abstract InteractionEntry[] getInteractionOrDrugToDrugEntries(int[] fields);
	/**
	 * Gets the title of the response when no interactions are found.
	 * @return text
	 */
	public String getNoInteractionsTitle()
	{
		// The default is used only when the attribute is absent, so a value stored in the title
		// replaces this text.
		return getAttribute(NOIX_TITLE, "No Interactions Found");
	}
	/**
	 * Gets the short text of the response when no interactions are found.
	 * @return text
	 */
	public String getNoInteractionsShort()
	{
		return getAttribute(NOIX_SHORT, "No interactions found");
	}
	/**
	 * Gets the long text of the response when no interactions are found.
	 * @return text
	 */
	public String getNoInteractionsLong()
	{
		// This default text holds HTML markup, so callers show it as HTML and not as plain text.
		return getAttribute(NOIX_LONG, "There were no significant interactions identified between any drugs in the list you selected.<p>&nbsp;<p>Please note that this program is not intended to, and should not be used to, substitute for the independent clinical judgement of physcians based on their medical education, training and experience and on the unique medical needs and presenting characteristics of individual patients. Use your clinical knowledge and consult current documentation for the drugs involved.");
	}
	/**
	 * Gets the image name to use when no interactions are found.
	 * @return image name or null
	 */
	public String getNoInteractionsImage()
	{
		return getAttribute(NOIX_IMG, null);
	}
	/**
	 * Gets the short interactions result message
	 * @return text or null
	 */
	public String getInteractionsShort()
	{
		return getAttribute(IX_SHORT, null);
	}
	/**
	 * Gets the long interactions result message
	 * @return text or null
	 */
	public String getInteractionsLong()
	{
		return getAttribute(IX_LONG, null);
	}
	/**
	 * Gets the title of the additive effects section.
	 * @return text or null
	 */
	public String getAdditiveEffectsTitle()
	{
		return getAttribute(ADDFX_TITLE, null);
	}
	/**
	 * Gets the long version of the additive effects warning.
	 * @return warning text
	 */
	public String getAdditiveEffectsLong()
	{
		return getAttribute(ADDFX_LONG, "Two drugs from the same group were found. There may be additive effects when using both drugs.");
	}
	/**
	 * Gets the short version of the additive effects warning.
	 * @return warning text
	 */
	public String getAdditiveEffectsShort()
	{
		return getAttribute(ADDFX_SHORT, "Beware of additive effects.");
	}
	/**
	 * Has additive effects
	 * @return true if an additive effects title is set
	 */
	public boolean hasAdditiveEffects()
	{
		// A title must be set for the section to count as present; the long and short texts always
		// have defaults, so they cannot show presence.
		return getAdditiveEffectsTitle() != null;
	}
	/**
	 * Gets the long text for drug-to-drug interactions.
	 * @return text or null
	 */
	public String getDrugToDrugInteractionsLong()
	{
		return getAttribute(DDIX_LONG, null);
	}
	/**
	 * Has drug-to-drug interactions
	 * @return true if the drug-to-drug text is set
	 */
	public boolean hasDrugToDrugInteractions()
	{
		return getDrugToDrugInteractionsLong() != null;
	}
	/**
	 * Gets the title of the interactions section.
	 * @return text
	 */
	public String getInteractionsAllTitle()
	{
		return getAttribute(IX_TITLE, "Interactions");
	}
	
	/**
	 * Gets the introduction to the interactions section.
	 * @return content shown at the start of the interactions section
	 */
	public String getInteractionsAllIntro()
	{
		return getAttribute(IX_INTRO, "<p>The following interactions were identified between the drugs you selected.</p>");
	}

	/**
	 * Gets the header for the left column.
	 * @return text
	 */
	public String getInteractionsAllLeftHeader()
	{
		return getAttribute(IX_LEFT, "Interaction Between");
	}
	/**
	 * Gets the header for the right column.
	 * @return text
	 */
	public String getInteractionsAllRightHeader()
	{
		return getAttribute(IX_RIGHT, "Summary");
	}
	/**
	 * Gets the ordinal of the section to use as the interaction monograph.
	 * -1 means no monograph; defaults to -2 when not set.
	 * @return section ordinal
	 */
	public int getMonographSectionOrdinal()
	{
		// Three cases: -2 when the attribute is unset or not a number, -1 for no monograph, and 0
		// or more for a section ordinal.
		return getIntAttribute(SHOW_MONO, -2);
	}
	/**
	 * Gets the ordinal of the monograph section of the interacting drugs.
	 * Defaults to -2 when not set.
	 * @return section ordinal
	 */
	public int getInteractingMonographSectionOrdinal()
	{
		return getIntAttribute(USE_INTERACTING_MONOGRAPH_SECTION, -2);
	}
	/**
	 * Whether to show the interaction monograph
	 * @return true if a monograph section ordinal is set
	 */
	public boolean showInteractionMonograph()
	{
		// This is false for both -1 and the unset default of -2.
		return getMonographSectionOrdinal() >= 0;
	}
	/**
	 * Whether an interaction monograph is available
	 * @return true unless the monograph section ordinal is -1
	 */
	public boolean hasInteractionMonograph()
	{
		// The unset default of -2 counts as available here, while showInteractionMonograph returns
		// false for it. The two methods differ only for values below -1.
		return getMonographSectionOrdinal() != -1;
	}
	/**
	 * Get number of entries in documentation list
	 * @return count
	 */
	public int getDocumentationCount()
	{
		return getIntAttribute(DOCUMENTATION_COUNT, 0);
	}
	/**
	 * Has Documentation?
	 * @return true if count is positive
	 */
	public boolean hasDocumentation()
	{
		return getDocumentationCount() > 0;
	}
	/**
	 * Gets the label for documentation.
	 * @return text
	 */
	public String getDocumentationLabel()
	{
		return getAttribute(DOCUMENTATION_KEY, "Documentation");
	}
	protected String getDocumentationValue(int index)
	{
		// Without a stored value, the index itself is the displayed value, e.g. index 3 gives "3".
		return getAttribute(DOCVAL_PREFIX+index, Integer.toString(index));
	}
	protected String getDocumentationShort(int index)
	{
		return getAttribute(DOCSHORT_PREFIX+index, null);
	}
	protected String getDocumentationLong(int index)
	{
		// The long text falls back to the short text, so it is null only when neither is set.
		return getAttribute(DOCLONG_PREFIX+index, getDocumentationShort(index));
	}
	/**
	 * Has the summary area?
	 * @return true if any attribute used
	 */
	public boolean hasSummary()
	{
		// Images are not counted here, so a map with only images has no summary area.
		return hasSignificance() || hasSeverity() || hasDocumentation() || hasOnset();
	}
	/**
	 * Get number of entries in significance list
	 * @return count
	 */
	public int getSignificanceCount()
	{
		return getIntAttribute(SIGNIFICANCE_COUNT, 0);
	}
	/**
	 * Has Significance?
	 * @return true if count is positive
	 */
	public boolean hasSignificance()
	{
		return getSignificanceCount() > 0;
	}

	/**
	 * Gets the label for significance.
	 * @return text
	 */
	public String getSignificanceLabel()
	{
		return getAttribute(SIGNIFICANCE_KEY, "Significance");
	}
	protected String getSignificanceValue(int index)
	{
		return getAttribute(SIGVALUE_PREFIX+index, Integer.toString(index));
	}
	protected String getSignificanceShort(int index)
	{
		return getAttribute(SIGSHORT_PREFIX+index, null);
	}
	protected String getSignificanceLong(int index)
	{
		return getAttribute(SIGLONG_PREFIX+index, getSignificanceShort(index));
	}
	/**
	 * Get number of entries in severity list
	 * @return count
	 */
	public int getSeverityCount()
	{
		return getIntAttribute(SEVERITY_COUNT, 0);
	}
	/**
	 * Has Severity?
	 * @return true if count is positive
	 */
	public boolean hasSeverity()
	{
		return getSeverityCount() > 0;
	}
	/**
	 * Gets the label for severity.
	 * @return text
	 */
	public String getSeverityLabel()
	{
		return getAttribute(SEVERITY_KEY, "Severity");
	}
	protected String getSeverityValue(int index)
	{
		return getAttribute(SEVVALUE_PREFIX+index, Integer.toString(index));
	}
	protected String getSeverityShort(int index)
	{
		return getAttribute(SEVSHORT_PREFIX+index, null);
	}
	protected String getSeverityLong(int index)
	{
		return getAttribute(SEVLONG_PREFIX+index, getSeverityShort(index));
	}
	/**
	 * Get number of entries in onset list
	 * @return count
	 */
	public int getOnsetCount()
	{
		return getIntAttribute(ONSET_COUNT, 0);
	}
	/**
	 * Has Onset?
	 * @return true if count is positive
	 */
	public boolean hasOnset()
	{
		return getOnsetCount() > 0;
	}
	/**
	 * Gets the label for onset.
	 * @return text
	 */
	public String getOnsetLabel()
	{
		return getAttribute(ONSET_KEY, "Onset");
	}
	protected String getOnsetValue(int index)
	{
		return getAttribute(ONSVALUE_PREFIX+index, Integer.toString(index));
	}
	protected String getOnsetShort(int index)
	{
		return getAttribute(ONSSHORT_PREFIX+index, null);
	}
	protected String getOnsetLong(int index)
	{
		return getAttribute(ONSLONG_PREFIX+index, getOnsetShort(index));
	}
	/**
	 * Get number of entries in image list
	 * @return count
	 */
	public int getImageCount()
	{
		return getIntAttribute(IMAGE_COUNT, 0);
	}
	/**
	 * Has Image?
	 * @return true if count is positive
	 */
	public boolean hasImages()
	{
		return getImageCount() > 0;
	}
	/**
	 * Gets an image. 
	 * @return image or null
	 */
	protected String getImage(int index)
	{
		return getAttribute(IMGVALUE_PREFIX+index,  null);
	}
	/**
	 * Whether results should include all possible drugs or not
	 * @return true if the no-match attribute is set
	 */
	public boolean includeAll()
	{
		// Only the presence of the attribute matters. Any value, even an empty one, turns this on.
		return getAttribute(IX_NOMATCH, null) != null;
	}
}

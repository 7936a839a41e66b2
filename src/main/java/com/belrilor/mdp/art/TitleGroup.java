package com.belrilor.mdp.art;

import java.util.Vector;

/**
 * Class used to group titles together based on a common name. Typically 
 * each title in a TitleGroup has the same display name but different authors,
 * although users can add more titles as needed.
 */
public class TitleGroup extends Data {
    /**
     * Holds the creator ID shared by every added title, or "" once two titles disagree; stays null
     * until the first title is added.
     */
    protected String creatorId;
    /**
     * Non-null only for a group built from one title; such a group never has a titleVector, so
     * every method branches on this field first.
     */
    protected Title singleTitle;
    protected TitleCategory category;
    protected Vector titleVector;
    
    /**
     * Single-title group: titleVector stays null, so addTitle must not be called on it.
     */
    protected TitleGroup(Title title) {
        displayName = title.getDisplayName();
        singleTitle = title;
        category = title.getCategory();
    }
    
    /**
     * Multi-title group, starting empty; category and creatorId are taken from the first title
     * added.
     */
    protected TitleGroup(String groupName) {
        displayName = groupName;
        titleVector = new Vector();
    }

    protected void init(int len) {
    }

    /**
     * Adds a title to the group. This method can be used to group titles that
     * have different display names.
     */
    public void addTitle(Title title) {
	// A single-title group has no titleVector, so adding would otherwise fail with a
	// NullPointerException.
	if (singleTitle != null)
	    throw new RuntimeException("TitleGroup.addTitle: Cannot add a title to a single title group");

	// Duplicates are ignored, so the count and the creator ID are left as they were.
	if (!titleVector.contains(title)) {
	    titleVector.addElement(title);

	    if (category == null)
		category = title.getCategory();

	    // Once set to "" the creator ID stays "", because no later title can equal "".
	    if (creatorId == null) 
		creatorId = title.getCreatorId();
	    else if (!creatorId.equals(title.getCreatorId())) 
		creatorId = "";
	}
    }

    /**
     * Returns the number of titles in this group.
     */
    public int getCount() {
	// An empty multi-title group reports 0, never 1.
	return (singleTitle == null) ? titleVector.size() : 1;
    }

    /**
     * Returns an array of the titles in this group.
     */
    public Title[] getTitles() {
	if (singleTitle == null) {
	    Title[] titles = new Title[titleVector.size()];
	    titleVector.copyInto(titles);
	    return titles;
	}
	return new Title[] { singleTitle };
    }

    /**
     * Tests if the specified document ID matches one of the 
     * titles in this group.
     *
     * @param docId The document ID to match.
     * @return True if this title group contains the specified document
     * ID, false if not.
     */
    public boolean hasDocumentId(String docId) {
	if (singleTitle == null) {
	    for (int i = 0; i < titleVector.size(); i++) {
		Title title = (Title)titleVector.elementAt(i);
		if (title.getDocumentId().equals(docId)) 
		    return true;
	    }
	    return false;
	}
	return singleTitle.getDocumentId().equals(docId);
    }

    /**
     * Always returns true.
     */
    public boolean isInstalled() {
	return true;
    }

    /**
     * Returns true if this title group has a single title belonging
     * to it.
     */
    public boolean isSingleTitle() {
	return singleTitle != null;
    }

    /**
     * Returns true if this title group has multiple titles.
     */
    public boolean isTitleGroup() {
	return singleTitle == null;
    }

    /**
     * Returns the single title in this group. Null is returned if
     * this is a title group.
     */
    public Title getSingleTitle() {
	return singleTitle;
    }

    /** 
     * Returns the category of this title group. The category is
     * the category of titles in this group. If this group has a 
     * single title this returns the category as the title.
     */
    public TitleCategory getCategory() {
	return category;
    }

    /**
     * Returns the creator ID shared by all the titles in this group, or an
     * empty string if the titles have different creator IDs.
     */
    public String getGroupCreatorId() {
	return creatorId;
    }

    /**
     * Finds link matches for the keywords on the input topic in this title.
     * Since this title group could be a group of multiple titles.
     */
    public LinkMatch[] matchingKeywords(Topic inputTopic) {
	// Each match from a group of several titles is wrapped in a LinkMatchGroup holding this group
	// and the index of the next title to try.
	LinkMatch[] linkMatches;

	if (isSingleTitle()) {
	    linkMatches = getSingleTitle().matchingKeywords(inputTopic);
	} 
	else if (titleVector.size() == 1) { // Eliminate grouping overhead if only one title
	    linkMatches = ((Title)titleVector.firstElement()).matchingKeywords(inputTopic);
	}
	else {
	    Vector linkMatchVector = new Vector();
	    Vector missingKeywordVector = new Vector();

	    int prevCount = 0;
	    int count = titleVector.size();
	    for (int i = 0; i < count; i++) {
		Title title = (Title)titleVector.elementAt(i);

		// Avoid recursively searching the title being searched against.
		if (title != inputTopic.getTitle()) { 
		    // The first title searched is matched against the full topic; each later one only
		    // against the keywords still unmatched.
		    if (linkMatchVector.isEmpty()) {
			title.matchingKeywords(inputTopic, linkMatchVector, missingKeywordVector);
                    }
		    else {
			String[] missingKeywords = new String[missingKeywordVector.size()];
			missingKeywordVector.copyInto(missingKeywords);
			title.matchingKeywords(missingKeywords, linkMatchVector, missingKeywordVector, false);
                    }
		    
		    // For all the new LinkMatch objects created ...
		    for (int match = linkMatchVector.size(); prevCount < match; prevCount++) {
			// Replace the LinkMatch with a LinkMatchGroup.
			LinkMatchGroup linkMatchGroup = new LinkMatchGroup((LinkMatch)linkMatchVector.elementAt(prevCount),
									   this, i + 1);
			linkMatchVector.setElementAt(linkMatchGroup, prevCount);
		    }
                    
		    // Every keyword has found a match, so the remaining titles are not searched.
		    if (missingKeywordVector.isEmpty())
			break;
		}
	    }

	    // The array type is LinkMatchGroup, so every element must have been wrapped above.
	    linkMatches = new LinkMatchGroup[linkMatchVector.size()];
	    linkMatchVector.copyInto(linkMatches);
	}

	return linkMatches;
    }

    /**
     * The same search as the topic overload, but for an explicit keyword list, with skipTitle left
     * out of the search; skipTitle may be null.
     */
    public LinkMatch[] matchingKeywords(String[] missingKeywords, Title skipTitle) {
	LinkMatch[] linkMatches;

	if (isSingleTitle()) {
	    linkMatches = getSingleTitle().matchingKeywords(missingKeywords);
	}
	else if (titleVector.size() == 1) {
	    linkMatches = ((Title)titleVector.firstElement()).matchingKeywords(missingKeywords);
	}
	else {
	    Vector linkMatchVector = new Vector();
	    Vector currentKeywordVector = new Vector();

	    int prevCount = 0;
	    int count = titleVector.size();
	    for (int i = 0; i < count; i++) {
		Title title = (Title)titleVector.elementAt(i);

		// A null skipTitle differs from every title anyway, so the null test does not change the
		// result.
		if (skipTitle == null || title != skipTitle) { // skipTitle could be null
		    if (currentKeywordVector.isEmpty()) {
			title.matchingKeywords(missingKeywords, linkMatchVector, currentKeywordVector, false);
		    }
		    else {
			String[] currentKeywords = new String[currentKeywordVector.size()];
			currentKeywordVector.copyInto(currentKeywords);
			title.matchingKeywords(currentKeywords, linkMatchVector, currentKeywordVector, false);
		    }

		    for (int match = linkMatchVector.size(); prevCount < match; prevCount++) {
			LinkMatchGroup linkMatchGroup = new LinkMatchGroup((LinkMatch)linkMatchVector.elementAt(prevCount), 
									   this, i + 1);
			linkMatchVector.setElementAt(linkMatchGroup, prevCount);
		    }

		    // With no keywords left over, the remaining titles are not searched
		    if (currentKeywordVector.isEmpty())
			break;
		}
	    }

	    linkMatches = new LinkMatchGroup[linkMatchVector.size()];
	    linkMatchVector.copyInto(linkMatches);
	}

	return linkMatches;
    }

    /* Returns a fully refined list of LinkMatch objects based on the information
       that has already been produced from initial call to matchingKeywords. 
     */
    public LinkMatch[] refineMatch(LinkMatchGroup matchGroup, Title skipTitle) {
	Vector linkMatchVector = new Vector();
	linkMatchVector.addElement(matchGroup);

	Title[] titles = matchGroup.getTitleGroup().getTitles();
	String[] keywords = new String[] { matchGroup.getKeyword() };
	for (int i = matchGroup.getStartIndex(), count = titles.length; i < count; i++) {
	    Title title = titles[i];
	    if (title != skipTitle) {
		// A null missing-keyword vector is passed, so unmatched keywords are not collected here.
		title.matchingKeywords(keywords, linkMatchVector, null, false);
	    }
	}

	LinkMatch[] matches = new LinkMatch[linkMatchVector.size()];
	linkMatchVector.copyInto(matches);

	return matches;
    }
}

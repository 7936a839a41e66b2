/*
 * An update record that also carries the document ids it applies to.
 */
package com.belrilor.mdp.ui.branding;

public class FreeProductUpdates extends Updates
{

	protected String[] documentIds;

	public FreeProductUpdates(String sigular, String plural, String iconTopicUrl, String[] docIds)
	{
		super(sigular, plural, iconTopicUrl);
		documentIds = docIds;
	}

	public String[] getDocIds()
	{
		return this.documentIds;
	}

	/**
	 * Compares ignoring case and stops at the first match, so "abc" matches a stored "ABC".
	 */
	public boolean hasDocId(String docId)
	{
		boolean result = false;
		for (int i=0, n=documentIds.length; i<n; i++) {
			if (docId.equalsIgnoreCase(documentIds[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

}

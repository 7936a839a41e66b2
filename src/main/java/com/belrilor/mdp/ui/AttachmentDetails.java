package com.belrilor.mdp.ui;

/**
 * One file a topic offers to send by e-mail: the name shown to the user, the
 * file name and the document id of the title the topic belongs to.
 */
public class AttachmentDetails
{
	private String displayName;
	private String fileName;
	private String docId;

	/**
	 * All three values are kept as given; none is checked for null.
	 */
	public AttachmentDetails(String displayName, String fileName, String docId)
	{
		this.displayName = displayName;
		this.fileName = fileName;
		this.docId = docId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getDocId()
	{
		return docId;
	}
}

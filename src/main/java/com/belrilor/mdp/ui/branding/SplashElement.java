package com.belrilor.mdp.ui.branding;

/**
 * A splash screen shown before a panel, a popup or an action: an image topic
 * of a title, how long it stays at least (minDuration) and at most
 * (autoCloseDuration, -1 for no limit), whether a click closes it and how
 * often it is shown (frequency: "always", "once", "launch"). The identifier
 * tells the splashes of one title apart when their display is remembered.
 */
public class SplashElement
{
	public static final String FREQUENCY_DEFAULT = "always";

	private String documentId;
	private String imageTopicUrl;
	private int minDuration;
	private int autoCloseDuration;
	private boolean clickWillClose;
	private String frequency;
	private String identifier = "";

	public SplashElement(String documentId, String imageTopicUrl, int minDuration, int autoCloseDuration, boolean clickWillClose, String frequency)
	{
		this.documentId = documentId;
		this.imageTopicUrl = imageTopicUrl;
		this.minDuration = minDuration;
		this.autoCloseDuration = autoCloseDuration;
		this.clickWillClose = clickWillClose;
		// A splash without a frequency is shown every time
		this.frequency = (frequency == null) ? FREQUENCY_DEFAULT : frequency;
	}

	public SplashElement(String documentId, String imageTopicUrl, int autoCloseDuration, String frequency)
	{
		// Shorter form: no minimum duration (0), and a click does not close the splash. A null
		// frequency still becomes "always".
		this(documentId, imageTopicUrl, 0, autoCloseDuration, false, frequency);
	}

	public String getDocumentId()
	{
		return documentId;
	}

	public String getImageTopicUrl()
	{
		return imageTopicUrl;
	}

	public int getMinDuration()
	{
		return minDuration;
	}

	public int getAutoCloseDuration()
	{
		return autoCloseDuration;
	}

	public boolean isClickWillClose()
	{
		return clickWillClose;
	}

	public String getFrequency()
	{
		return frequency;
	}

	/**
	 * Called after construction; until then the identifier is "". The value is not checked for
	 * null.
	 */
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}
}

package com.belrilor.android.ui;

/**
 * Names of the Intent extras and Bundle keys that the screens hand to each other. Each value is
 * the literal the receiving screen reads, so a name here and the string used elsewhere for the same
 * extra must stay equal.
 */
public interface ExtraKeys
{
	// TitleActivityGroup: which screen to open and where
	String EXTRA_TYPE = "type";
	/**
	 * The value is what the receiving screen reads, and some senders pass the literal itself
	 * instead of this constant. A new value therefore has to change at every such literal as well.
	 */
	String EXTRA_POSITION = "position";
	String EXTRA_OFFSET = "offset";
	String EXTRA_ORDINAL = "ordinal";
	String EXTRA_URL = "url";
	String EXTRA_PATH = "path";
	String EXTRA_CHECKEDORDINALS = "checkedordinals";
	String EXTRA_RESULTINDEX = "resultindex";

	// Values of EXTRA_TYPE
	String TYPE_INDEX = "index";
	String TYPE_MAPDRUG = "mapdrug";
	String TYPE_MAPRESULT = "mapresult";
	String TYPE_CHECKRESULT = "checkresult";
	String TYPE_TOC = "toc";
	String TYPE_TOPIC = "topic";
	String TYPE_FORM = "form";
	String TYPE_SEARCH = "search";

	// Opening a title
	String EXTRA_LAUNCH = "launch";
	String EXTRA_LAUNCHFROMHOME = "launchfromhome";
	/**
	 * Bundle keys are case-sensitive. FormActivity.apply reads "legalPolicy" with this exact
	 * capitalization.
	 */
	String EXTRA_LEGALPOLICY = "legalPolicy";
	String EXTRA_NOBRANDINGMESSAGE = "nobrandingmessage";
	String EXTRA_MULTISPLASHBACKSTACKENTRY = "multisplashbackstackentry";
	String EXTRA_MULTIPLESPLASHTOPICURL = "multiplesplashtopicurl";
	String EXTRA_DELAY = "delay";

	// Topic screen state
	String EXTRA_HIDEMENUANDHEADER = "hidemenuandheader";
	String EXTRA_EXITSCREEN = "exitscreen";
	String EXTRA_HYPERLINKID = "hyperlinkid";
	/**
	 * FormActivity.apply reads x and y with -1 as the default and restores the position only when
	 * both are present.
	 */
	String EXTRA_X = "x";
	String EXTRA_Y = "y";
	String EXTRA_INPUTVALUES = "inputvalues";
	String EXTRA_SCROLLYPOSITION = "scrollyposition";
	String EXTRA_FLOWCHARTDECISION = "flowchartdecision";
	String EXTRA_FLOWCHARTNODE = "flowchartnode";
	String EXTRA_NOTIFICATIONENTRY = "notificationentry";
	/**
	 * FormActivity.showReference reads this literal from its bundle; true keeps a topic's
	 * notifications from popping up on arrival.
	 */
	String EXTRA_SUPPRESSNOTIFICATION = "suppressnotification";

	// Search
	String EXTRA_QUERY = "query";
	String EXTRA_SEARCH_TERM = "search_term";
	String EXTRA_CREATEHISTORYENTRY = "createhistoryentry";

	// Popups, about and legal screens
	String EXTRA_NAME = "name";
	String EXTRA_DOCID = "docid";
	String EXTRA_TOPICURL = "topicurl";
	String EXTRA_ACCEPTTEXT = "accepttext";
	String EXTRA_DECLINETEXT = "declinetext";
	String EXTRA_READTOEND = "readtoend";
	String EXTRA_READDURATION = "readduration";
	/**
	 * Unlike most values here, this one is upper case; the sender and the receiver must use the
	 * same case.
	 */
	String EXTRA_HOME_ABOUT_DOCID = "HOME_ABOUT_DOCID";

	// Home screen requests
	String EXTRA_REQUESTHOME = "requesthome";
	/**
	 * HomeActivity reads this both as a boolean extra and as the action of the licence screen's
	 * result Intent.
	 */
	String EXTRA_REQUESTEXIT = "requestExit";
	String EXTRA_WALLPAPERRESID = "wallpaperResID";

	// Voucher launch from another application
	String EXTRA_SERIALNUMBER = "serialnumber";
	String EXTRA_USERNAME = "username";
	String EXTRA_USERPASSWORD = "userpassword";
	String EXTRA_VOUCHERNAME = "vouchername";
	String EXTRA_DEFAULTDOCID = "defaultdocid";
	String EXTRA_ACTIONTYPE = "actiontype";
	String EXTRA_USERSTATUS = "userstatus";

	// Bookmarks and history
	String EXTRA_TABORDINAL = "tabordinal";
	String EXTRA_DOCUMENTID = "documentid";
	String EXTRA_BOOKMARKDOCUMENTID = "bookmarkdocumentid";
	/**
	 * FormActivity.showBookmarks puts this exact literal, so sender and receiver stay matched only
	 * as long as both spellings are unchanged.
	 */
	String EXTRA_ISADDBOOKMARK = "isaddbookmak";
	String EXTRA_ISPARCELHISTORYENTRY = "isparcelhistoryentry";

	// Account and downloads
	String EXTRA_ONSUCCESS = "onSuccess";
	String EXTRA_PASSWORDFAILURE = "passwordFailure";
	String EXTRA_NEWACCOUNTCREATED = "newaccountcreated";
	String EXTRA_FORGOTPASSWORD = "forgotpassword";
	String EXTRA_USEREMAIL = "useremail";
	String EXTRA_ONLYFREESERIALNUMBER = "onlyFreeSerialNumber";
	String EXTRA_DOWNLOADDOCID = "extraDownloadDocId";
	String EXTRA_NOSERIALREQUEST = "noSerialRequest";

	// Return to the application that opened a smartlink
	String EXTRA_APPLICATIONSTATE = "applicationstate";
}

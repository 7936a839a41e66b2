/*
 * An abstract base for the application's controller: it takes the shared timer at construction and
 * leaves subclasses to supply the title, DRM, history, bookmark, application-state and
 * medical-alert managers. Most concrete methods fetch one of those managers and forward to it, so
 * they rely on the abstract getters returning non-null objects. Settings are kept as string keys
 * in the application state. Product variables are keyed as prefix/docId/varName, and document ids
 * hidden from downloads are kept as a global string array. Setting either panel element also sets
 * or resets the static suffixes on BaseManager.
 */
package com.belrilor.mdp.ui;

import com.belrilor.mdp.art.CMEManager;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.history.BaseManager;
import com.belrilor.mdp.history.BookmarkManager;
import com.belrilor.mdp.history.HistoryManager;
import com.belrilor.mdp.install.SetVarListener;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.SharedTimer;

import java.util.Timer;

public abstract class AbstractController implements SetVarListener
{
	public static final String HOME_PANEL = "Home";
	public static String KEY_WEBSERVER = "/Controller/WebServer";
	public static String KEY_STAT_SERVER = "/Controller/StatServer";
	public static String KEY_OTA_SERVER = "/Controller/OtaServer";
	public static String PREFIX_PRODVARS = "/Controller/ProductVars";
	public static String KEY_MANDATORYUPDATE_PENDING = "/UpdateManager/MandatoryUpdatePending";
	public static String KEY_ACCOUNT_SERVER = "/Controller/AccountServer";
	/**
	 * Global key whose value is the array of document ids hidden in the download list; only the
	 * hide/unhide methods below read or write it.
	 */
	private static String KEY_HIDDEN = "/ProductCheck/Hidden";
	public static String KEY_READER = "/Controller/ReaderKey";
	public static String KEY_EMAILPREFIX = "/Controller/EmailPrefix";
	
	protected PanelElement panelElement;
	protected PanelElement personalityPanelElement;
 	/**
 	 * Shared timer taken from SharedTimer in the constructor and returned as-is by getTimer.
 	 */
 	protected Timer timer;
 	
 	
 	public AbstractController()
 	{
 		this.timer = SharedTimer.getTimer();
 	}

    public Timer getTimer()
    {
        return this.timer;
    }

 	abstract public void alert(String message);

 	abstract public void unregisterProduct(String productId);
 	
 	abstract public void reInitialize();

 	abstract public TitleManager getTitleManager();

	public Title[] getTitles()
	{
		TitleManager titleManager = this.getTitleManager();
		return titleManager.getTitles();
	}
	
	public Title getTitle(String documentId)
	{
		TitleManager titleManager = this.getTitleManager();
		return titleManager.getTitle(documentId);
	}
	
	public CMEManager getCmeManager()
	{
		TitleManager titleManager = this.getTitleManager();
		return titleManager.getCmeManager();
	}
	
	abstract public AbstractDrmManager getDrmManager();
	
	public void addUnlockCode(UnlockCode unlockCode)
	{
		AbstractDrmManager drmManager = this.getDrmManager();
		drmManager.addUnlockCode(unlockCode);
	}
	
	public UnlockCode getUnlockCode(String documentId)
	{
		AbstractDrmManager drmManager = this.getDrmManager();
		return drmManager.getUnlockCode(documentId);
	}
	
	/**
	 * Returns null, not an empty string, when the DRM manager holds no unlock code for the
	 * document.
	 */
	public String getUnlockCodeString(String documentId)
	{
		String unlockCodeString  = null;
		UnlockCode unlockCode  = getUnlockCode(documentId);
		if(unlockCode != null)
			unlockCodeString = unlockCode.toString();
		return unlockCodeString;
				
	}
	
	public void removeUnlockCode(UnlockCode unlockCode)
	{
		AbstractDrmManager drmManager = this.getDrmManager();
		drmManager.removeUnlockCode(unlockCode);
	}
	
	abstract public HistoryManager getHistoryManager();
	
	abstract public BookmarkManager getBookMarkManager();
	
	abstract public ApplicationState getApplicationState();

	abstract public NativeMedAlertManager getNativeMedAlertManager();

	/**
	 * The default replaces only a null stored value, so an empty string that was stored is
	 * returned unchanged.
	 */
	public String getGlobalValue(String key, String defaultValue)
	{
		ApplicationState applicationState = getApplicationState();
		String value = applicationState.getGlobalString(key);
		return value == null ? defaultValue : value;
	}
	
	public void setGlobalValue(String key, String value)
	{
		ApplicationState applicationState = getApplicationState();
		applicationState.setGlobalString(key, value);
	}
	
	public String getApplicationValue(String docId, String key, String defaultValue)
	{
		ApplicationState applicationState = getApplicationState();
		String value = applicationState.getStringValue(docId, key);
		return value == null ? defaultValue : value;
	}
	
	public void setApplicationValue(String docId, String key, String value)
	{
		ApplicationState applicationState = getApplicationState();
		applicationState.setStringValue(docId, key, value);
	}
	
	/**
	 * Product variables live in the global store under a composite key, e.g. docId "A1" and
	 * varName "Price" read "/Controller/ProductVars/A1/Price".
	 */
	public String getProductVar(String docId, String varName, String defaultValue)
	{
		ApplicationState applicationState = getApplicationState();
		String value = applicationState.getGlobalString(PREFIX_PRODVARS + "/" + docId + "/" + varName);
		if(value == null)
			value = defaultValue; 
		return value;
	}
	
	public void setProductVar(String docId, String varName, String value)
	{
		ApplicationState applicationState = getApplicationState();
		applicationState.setGlobalString(PREFIX_PRODVARS + "/" + docId + "/" + varName, value);
	}
	
    public String getCustomerID()
    {
    	// The customer id is stored as a product variable of document "K000" and reads as "0" when
    	// it was never set.
    	return getProductVar("K000","CustomerID","0");
    }
    
    /**
     * Returns early if the id is already listed, so the array never gets the same id twice.
     * Otherwise it writes a copy one element longer with the id appended.
     */
    public void hideResourceInDownload(String documentId)
	{
		ApplicationState applicationState = getApplicationState();
		String [] hiddenDocIds = applicationState.getGlobalStringArray(KEY_HIDDEN);
		for(int i=0; i < hiddenDocIds.length; i++)
		{
			if(hiddenDocIds[i].equals(documentId))
				return;
		}
		
		String [] newHiddenDocIds = new String[hiddenDocIds.length + 1];
		System.arraycopy(hiddenDocIds, 0, newHiddenDocIds, 0, hiddenDocIds.length);
		newHiddenDocIds[hiddenDocIds.length] = documentId;
		applicationState.setGlobalStringArray(KEY_HIDDEN, newHiddenDocIds);
	}
    
    public boolean hasHiddenResourcesInDownload()
	{
		ApplicationState applicationState = getApplicationState();
		String [] hiddenDocIds = applicationState.getGlobalStringArray(KEY_HIDDEN);
		// Counts as having hidden resources only when the stored array exists and has at least one
		// entry.
		return hiddenDocIds != null && hiddenDocIds.length > 0;
	}
	
    public boolean isResourceHiddenInDownload(String documentId)
	{
		ApplicationState applicationState = getApplicationState();
		String [] hiddenDocIds = applicationState.getGlobalStringArray(KEY_HIDDEN);
		for(int i=0; i < hiddenDocIds.length; i++)
		{
			if(hiddenDocIds[i].equals(documentId))
				return true;
		}
		
		return false;
	}
	
    /**
     * Only the first matching entry is removed, and nothing is written when the id is absent. For
     * example, removing "B" from ["A","B","C"] at i=1 copies "A", then copies one element from
     * index 2 to index 1, giving ["A","C"].
     */
    public void unhideResourceInDownload(String documentId)
	{
		ApplicationState applicationState = getApplicationState();
		String [] hiddenDocIds = applicationState.getGlobalStringArray(KEY_HIDDEN);
		for(int i=0; i < hiddenDocIds.length; i++)
		{
			if(hiddenDocIds[i].equals(documentId))
			{
				String [] newHiddenDocIds = new String[hiddenDocIds.length - 1];
				System.arraycopy(hiddenDocIds, 0, newHiddenDocIds, 0, i);
				System.arraycopy(hiddenDocIds, i + 1, newHiddenDocIds, i, newHiddenDocIds.length - i);
				applicationState.setGlobalStringArray(KEY_HIDDEN, newHiddenDocIds);
				break;
			}	
		}
	}

    public void unhideAllResourcesInDownload()
	{
		ApplicationState applicationState = getApplicationState();
		
		// Drops the key entirely rather than storing an empty array; hasHiddenResourcesInDownload
		// then sees null and returns false.
		applicationState.removeGlobalKey(KEY_HIDDEN);
	}
    
    public PanelElement getPanelElement()
    {
    	return this.panelElement;
    }
    
    /**
     * The panel element must be non-null, since its personality flag is read at once. The
     * BaseManager suffixes are static, so the latest call to this setter or
     * setPersonalityPanelElement decides them.
     */
    public void setPanelElement(PanelElement panelElement)
    {
    	this.panelElement = panelElement;
        if(panelElement.hasPersonality()){
            // Example: source "D1", topic "t/x.htm", type "P" give "D1t/x.htmP", which is cleaned
            // to "D1txhtmP" and upper-cased to "D1TXHTMP". The file suffix "D1_t/x.htm_P" also
            // cleans to "D1txhtmP", because cleanFileName strips the underscores; it keeps its
            // case.
            String docIdSuffixTemp = panelElement.getSourceDocId() + panelElement.getTopicUrl() + panelElement.getPersonalityElement().getType();
            String FileNameSuffixTemp = panelElement.getSourceDocId() + "_" + panelElement.getTopicUrl() + "_" + panelElement.getPersonalityElement().getType();
	    	BaseManager.setDocumentIdSuffix(cleanFileName(docIdSuffixTemp).toUpperCase());
            BaseManager.setFileNameSuffix(cleanFileName(FileNameSuffixTemp));
        }else{
        	BaseManager.reSetDocumentIdSuffix();
        	BaseManager.reSetFileNameSuffix();
        }
    }
    
    public PanelElement getPersonalityPanelElement()
    {
    	return this.personalityPanelElement;
    }
    
    /**
     * Unlike setPanelElement, the suffixes here come from the source document id alone, with no
     * topic or personality type.
     */
    public void setPersonalityPanelElement(PanelElement panelElement)
    {
    	this.personalityPanelElement = panelElement;
        if(panelElement.hasPersonality()){
	    	String docIdSuffixTemp = panelElement.getSourceDocId();
	    	String FileNameSuffixTemp = docIdSuffixTemp;
	    	BaseManager.setDocumentIdSuffix(cleanFileName(docIdSuffixTemp).toUpperCase());
	        BaseManager.setFileNameSuffix(cleanFileName(FileNameSuffixTemp));
        }else{
        	BaseManager.reSetDocumentIdSuffix();
        	BaseManager.reSetFileNameSuffix();
        }
    }

    /**
     * Deletes every '/', '\', '_', '(', ')' and '.' by repeatedly splicing the string around the
     * first occurrence until none is left; all other characters are kept. For example, "a_(b).c"
     * becomes "abc". A null filename throws.
     */
    public String cleanFileName(String filename){
        String temp;
        // remove all characters not wanted in a file name
        while(filename.indexOf("/") > -1){
            temp = filename.substring(0, filename.indexOf("/"));
            filename = temp + filename.substring(filename.indexOf("/")+1);
        }
        while(filename.indexOf("\\") > -1){
            temp = filename.substring(0, filename.indexOf("\\"));
            filename = temp + filename.substring(filename.indexOf("\\")+1);
        }
        while(filename.indexOf("_") > -1){
            temp = filename.substring(0, filename.indexOf("_"));
            filename = temp + filename.substring(filename.indexOf("_")+1);
        }
        while(filename.indexOf("(") > -1){
            temp = filename.substring(0, filename.indexOf("("));
            filename = temp + filename.substring(filename.indexOf("(")+1);
        }
        while(filename.indexOf(")") > -1){
            temp = filename.substring(0, filename.indexOf(")"));
            filename = temp + filename.substring(filename.indexOf(")")+1);
        }
        while(filename.indexOf(".") > -1){
            temp = filename.substring(0, filename.indexOf("."));
            filename = temp + filename.substring(filename.indexOf(".")+1);
        }
        return filename;
    }

    public String getReaderKey()
    {
    	return getGlobalValue(KEY_READER, "");
    }
    public String getUserIdWithPrefix()
    {
    	String userID = getGlobalValue("/RegistrationScreen/User", "");
    	return getUserIdWithPrefix(userID);
    }

	/**
	 * The prefix is added only when the trimmed user id is non-empty and a non-blank prefix is
	 * stored. The id itself is not trimmed, so " jo" with prefix "x" becomes "x jo". A null id
	 * throws.
	 */
	public String getUserIdWithPrefix(String userID)
    {
    	// Add prefix if one is set
    	if (userID.trim().length() > 0)
    	{
    		String emailPrefix = getGlobalValue(KEY_EMAILPREFIX, "");
    		if (emailPrefix.trim().length() > 0)
    			userID = emailPrefix + userID;
    	}
    	return userID;
    }	

	/**
	 * Returns this controller, because the class itself implements SetVarListener.
	 */
	public SetVarListener getSetVarListener()
	{
		return this;
	}

	/**
	 * The listener callbacks are empty here, so variable changes have no effect unless a subclass
	 * overrides them.
	 */
	@Override
	public void varChanged(String creatorId, String key, String value) 
	{
	}

	@Override
	public void varAdded(String creatorId, String key, String value) 
	{
	}

	@Override
	public void varRemoved(String key, String value) 
	{
	}

	@Override
	public void varsChanged() 
	{
	}
}

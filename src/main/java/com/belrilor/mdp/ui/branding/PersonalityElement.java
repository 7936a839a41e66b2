/*
 * Records whether a personality is open or closed, its home text and the document ids it covers.
 * The type string is compared exactly against the two constants, so any other value is neither
 * open nor closed.
 */
package com.belrilor.mdp.ui.branding;

public class PersonalityElement {
        
	public static String TYPE_OPEN = "open";
	public static String TYPE_CLOSED = "closed";
    
    private String personalityType;
	private String homeText;
	private String[] docIds;
    
	public PersonalityElement( String type, String homeText, String[] docIds) {
		personalityType = type;
		this.homeText = homeText;
		this.docIds = docIds;
	}
	
	public String[] getDocIds() {
		return docIds;
	}
    
    /**
     * Throws NullPointerException if the type passed to the constructor was null.
     */
    public boolean hasClosedPersonality() {
        return personalityType.equals(TYPE_CLOSED);
    }
	
	public boolean isOpen() {
	    return personalityType.equals(TYPE_OPEN);
 	}
	
	/**
	 * A null id list matches nothing; otherwise ids match ignoring case, and a null docId throws
	 * when the list is not empty.
	 */
	public boolean hasDocumentId(String docId) {
		if( docIds != null ) {
	    	int n = docIds.length;
	    	for (int i = 0; i < n; i++) {
	            if (docId.equalsIgnoreCase(docIds[i])) {
	                return true;
	            }
	        }
		}
        return false;
    }
    
    public String getType() {
    	return personalityType;
    }
	
    public String getHomeText() {
    	return homeText;
    }
	
}

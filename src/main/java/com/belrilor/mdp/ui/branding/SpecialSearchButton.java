/*
 * Holds a search button's name, source document id, label and type, each set once in the
 * constructor and only read afterwards.
 */
package com.belrilor.mdp.ui.branding;

public class SpecialSearchButton {

	/**
	 * Consecutive codes: find is 1, reset is 2 and close is 3.
	 */
	public static final int TYPE_FIND = 1;
	public static final int TYPE_RESET = TYPE_FIND + 1;
	public static final int TYPE_CLOSE = TYPE_RESET + 1;
	
	String name;
	private String label;
	String sourceDocumentId;
	private int type;
	
	public SpecialSearchButton(String name, String sourceDocumentId, String label, int type) {
		this.name = name;
		this.sourceDocumentId = sourceDocumentId;
		this.label = label;
		this.type = type;
	}

	public String getLabel() {
		return label;
	}
	
	public int getType() {
		return type;
	}

	public String getName() {
	    return name;
	}
		  
	public String getSourceDocId() {
	    return sourceDocumentId;
	}
	
}

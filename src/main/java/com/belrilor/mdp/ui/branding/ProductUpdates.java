/*
 * Adds a list of document ids to the shared update message and icon.
 */
package com.belrilor.mdp.ui.branding;

public class ProductUpdates extends Updates {

    protected String[] documentIds;

	public ProductUpdates(String singular,
                          String pluralMessage,
                          String iconTopicUrl,
                          String[] docIds) {
		super(singular, pluralMessage, iconTopicUrl);
		documentIds = docIds;
	}

	public String[] getDocIds() {
		return documentIds;
	}

    /**
     * Case-insensitive scan; documentIds must not be null here, whereas
     * PersonalityElement.hasDocumentId treats a null list as no match.
     */
    public boolean hasDocId(String docId) {
      int n = documentIds.length;
      for (int i = 0; i < n; i++) {
        if (docId.equalsIgnoreCase(documentIds[i])) {
          return true;        
        }
      }
      return false;
    }

    
}

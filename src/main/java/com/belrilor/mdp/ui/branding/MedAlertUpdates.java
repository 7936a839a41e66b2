/*
 * Extends the shared update message and icon with a URL for the med alert count; the constructor
 * passes the first three values to Updates unchanged.
 */
package com.belrilor.mdp.ui.branding;

public class MedAlertUpdates extends Updates {

 protected String medAlertCountUrl;       

	public MedAlertUpdates(String singular,
						   String pluralMessage,
                           String iconTopicUrl,
                           String medAlertCountUrl                             
                           ) {
		super(singular, pluralMessage, iconTopicUrl);
        this.medAlertCountUrl = medAlertCountUrl ;
	}
    
	public String getMedAlertCountUrl() {
		return medAlertCountUrl;
	}
    
}

/*
 * Adds a rule deciding whether the splash is shown, based on its frequency string, plus a
 * click-registration flag that defaults to true.
 */
package com.belrilor.android.ui.branding;

import com.belrilor.mdp.ui.branding.SplashElement;

import java.util.HashMap;

/**
 * Android implementation of a splash element
 * 
 */
public class AndroidSplashElement extends SplashElement {

	public static final String FREQUENCY_LAUNCH = "launch";
	public static final String FREQUENCY_ALWAYS = "always";
	public static final String FREQUENCY_ONCE = "once";
	private boolean isRegisterClicks = true;

	public AndroidSplashElement(String documentId, String imageTopicUrl,
			int minDuration, int autoCloseDuration, boolean clickWillClose,
			String frequecy) {

		super(documentId, imageTopicUrl, minDuration, autoCloseDuration,
				clickWillClose, frequecy);

	}

	public AndroidSplashElement(String id, String imageTopicUrl,
			int autoCloseDuration, String frequency) {

		super(id, imageTopicUrl, autoCloseDuration, frequency);
	}

	/**
	 * @return the isRegisterClicks
	 */
	public boolean registerClicks() {
		return isRegisterClicks;
	}

	/**
	 * @param isRegisterClicks
	 *            the isRegisterClicks to set
	 */
	public void setReigsterClicks(boolean isRegisterClicks) {
		this.isRegisterClicks = isRegisterClicks;
	}

	public boolean showSplashDisplayPolicy(boolean show) {

		// With "always" the argument is ignored and the splash shows; with "launch" the caller's
		// flag decides.
		if (this.getFrequency().equals(AndroidSplashElement.FREQUENCY_ALWAYS)) {
			return true;
		} else if (this.getFrequency().equals(
				AndroidSplashElement.FREQUENCY_LAUNCH)) {

			return show;
		} else {
			boolean showSplash = true;
			HashMap<String, String> displaySplashMap = PanelController.getPanelController().getSplashDisplayKeyMap();
			// The key joins a fixed prefix, the document ID and the identifier, so the panel
			// controller's shared map tracks each splash of each document separately.
			String key = "/Title/SplashElement/" + this.getDocumentId()+ this.getIdentifier();
			
			if(displaySplashMap!=null){
			// With "once", the first call finds no key and shows, then stores the key so later
			// calls return false. Any other frequency value, or a null map, shows the splash.
			if (this.getFrequency().equals(AndroidSplashElement.FREQUENCY_ONCE)) {
				if (displaySplashMap.get(key) == null) {
					showSplash = true;
				} else {
					showSplash = false;
				}
				displaySplashMap.put(key,AndroidSplashElement.FREQUENCY_ONCE);
			}
			}
			return showSplash;
		}

	}
}

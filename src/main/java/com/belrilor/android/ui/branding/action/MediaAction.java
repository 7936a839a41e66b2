/*
 * Plays media through the panel controller, using the topic URL in preference to the web URL.
 */
package com.belrilor.android.ui.branding.action;

import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.ElementAction;

/**
 * Plays media from a topic or a web URL
 * 
 */
public class MediaAction implements ElementAction {
	private PanelController controller;
	private String topicUrl;
	private String webUrl;

	public MediaAction(PanelController controller, String topicUrl,
			String webUrl) {
		this.controller = controller;
		this.topicUrl = topicUrl;
		this.webUrl = webUrl;
	}

	public void performAction() {
		// A non-empty topic URL wins even when a web URL is also set. When both are null or empty,
		// nothing plays.
		if (topicUrl != null && topicUrl.length() > 0) {
			controller.playMediaTopic(topicUrl);
		} else if (webUrl != null && webUrl.length() > 0) {
			controller.playMediaAtURL(webUrl);
		}
	}

}

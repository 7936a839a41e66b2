/*
 * Action that asks the panel controller to show the popup element named by a document id and topic
 * URL, passing both exactly as given, nulls included.
 */
package com.belrilor.android.ui.branding.action;

import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.ElementAction;

/**
 * Shows the popup window
 * 
 */
public class PopupAction implements ElementAction {
    private PanelController controller;
    private String topicUrl;
    private String documentId;

    public PopupAction(PanelController controller, String documentId, String topicUrl) {
        this.controller = controller;
        this.documentId = documentId;
        this.topicUrl = topicUrl;
    }

    public void performAction() {
        controller.showPopupElement(documentId, topicUrl);
    }
}

/*
 * Shows a panel by document id and topic URL through the panel controller, passing along whether
 * it should replace the previous panel.
 */
package com.belrilor.android.ui.branding.action;

import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.ElementAction;

/**
 * 
 * Opening the Panel for the panel resource URI 
 */
public class PanelAction implements ElementAction {
    private PanelController panelController;
    /**
     * The false default has no effect, because the constructor always assigns this field.
     */
    private boolean replacePreviousPanel = false;
    private String topicUrl;
    private String documentId;

    public PanelAction(PanelController panelController, String documentId, String topicUrl, boolean replace) {
        this.panelController = panelController;
        this.documentId = documentId;
        this.topicUrl = topicUrl;
        this.replacePreviousPanel = replace;
    }

    public void performAction() {
        panelController
                .showPanelActionWithDocId(documentId, topicUrl, replacePreviousPanel);
    }

}

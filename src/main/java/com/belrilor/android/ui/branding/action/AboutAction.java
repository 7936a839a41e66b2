/*
 * Menu action that sends both performAction and open to the panel controller's about handler, and
 * uses the controller's no-image drawable as its default icon.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.branding.PanelController;

/**
 * Action opens the about activity
 * 
 */
public class AboutAction implements AndroidElementAction {
    private PanelController panelController;

    public AboutAction(PanelController panelController) {
        this.panelController = panelController;
    }

    public void performAction() {
        open();
    }

    public void open() {
        panelController.aboutAction();
    }

    public Drawable getDefaultDrawable() {
        return panelController.getNoImage();
    }
}

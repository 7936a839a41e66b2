/*
 * Opens the bookmark screen from whichever screen is active. On a topic screen, the panel
 * controller handles the step with false, where HistoryAction passes true. On other screens, it
 * records the current screen in the backstack when that screen can produce a history entry, then
 * starts the bookmark and history activity. open does nothing, so performAction is the entry
 * point.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.BookmarkAndHistory;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HistoryProducer;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TopicActivity;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.history.HistoryEntry;

public class BookmarkAction implements AndroidElementAction {

    private String documentId;
    private PanelController panelController;
    private Controller controller;

    public BookmarkAction(PanelController controller, String documentId) {
        this.documentId = documentId;
        this.panelController = controller;
        this.controller = panelController.getController();
    }

    public void performAction() {

        Activity activity = Controller.getController().getActiveActivity();

        // With no active activity, nothing happens.
        if (activity != null) {
            // A title activity group wraps the screen it shows. Unwrapping it lets the topic check
            // below see the real child activity.
            if (activity instanceof TitleActivityGroup) {
                activity = ((TitleActivityGroup) activity).getCurrentActivity();
            }
            if (activity instanceof TopicActivity) {
                panelController.performBookmarkHistoryAction(
                        (TopicActivity) activity, false, documentId);
            } else {
                // The history entry is pushed before the new screen starts, so going back returns
                // here. Screens that cannot produce an entry add nothing to the backstack.
                if (activity instanceof HistoryProducer) {
                    HistoryEntry entry = ((HistoryProducer) activity)
                            .createHistoryEntry();
                    controller.addBackstackEntry(entry);
                }
                Intent intent = new Intent(activity, BookmarkAndHistory.class);
                intent.putExtra("isaddbookmak", false);
                // The document id extra is added only when an id was given. A null id starts the
                // screen without it.
                if (documentId != null) {
                    intent.putExtra("bookmarkdocumentid", documentId);
                }
                activity.startActivity(intent);

            }
        }

    }

    public void open() {

    }

    public Drawable getDefaultDrawable() {
        final Resources resources = controller.getArtApplicationContext()
                .getResources();
        return resources.getDrawable(R.drawable.bookmark);
    }

    /**
     * @return the documentId
     */
    public String getDocumentId() {
        return documentId;
    }
}

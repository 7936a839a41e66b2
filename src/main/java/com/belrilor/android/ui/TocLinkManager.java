/*
 * Opens a title chosen from link groups: at its table of contents when it has one, otherwise the
 * title itself. The previous screen's history is pushed only when showing succeeds.
 */
package com.belrilor.android.ui;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.history.HistoryEntry;

public class TocLinkManager extends LinkManager {
    public TocLinkManager(ArtActivity activity, Toc toc) {
        // The toc's title is passed to LinkManager as the starting title.
        super(activity, toc.getTitle());
    }

    @Override
    public void onTitleSelected(Title title) {
        HistoryEntry historyEntry = createHistoryEntry();

        boolean titleShown;

        if (title.hasToc())
            titleShown = getController().showToc(title.getToc());
        else
            titleShown = getController().showTitle(title);

        if (titleShown)
            getController().addBackstackEntry(historyEntry);
    }

}

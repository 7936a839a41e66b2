/*
 * Represents one title as a list entry, with its display name as the text and its TagLine as the
 * description. open records the invocation, clears the back stack and shows the title. The item is
 * always deletable: delete asks for confirmation, records the uninstall and unregisters the
 * document id.
 */
package com.belrilor.android.ui.home;

import android.app.Activity;

import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackPanel;
import com.belrilor.mdp.tracking.TrackResource;

public class TitleItem extends ImageListItem
{
    private Title title;

    public TitleItem(Activity parent, Title title)
    {
        this.title = title;
        String type = title.getCategory().getDisplayName();

        // Forcing "cme" selects the cme images in ImageListItem's shared maps.
        if(title.isCmeTitle())
                type = "cme";
        
        this.setText(title.getDisplayName());
        this.setDescription(title.getConfigurationAttribute("TagLine"));
        this.setType(type);
    }

    public Title getTitle()
    {
        return this.title;
    }

    public void open()
    {
        TrackPanel.itemInvoked(null, getText(), TrackPanel.ITEMTYPE_RESOURCE, 
        	title, TrackPanel.VIEWTYPE_DEFAULT, null);
        
        Controller controller = Controller.getController();
        controller.getBackstackManager().removeAllEntries();
        controller.showTitle(title);
    }

    public boolean canDelete()
    {
        return true;
    }

    public void delete()
    {
        Controller controller = Controller.getController();
        controller.yesno("Are you sure you want to delete " + title.getDisplayName() + "?", new Runnable() {

            @Override
            public void run()
            {
                // The unlock code is read before unregisterProduct is called.
                String docId = title.getDocumentId();
                TrackResource.uninstalled(title, TrackResource.INSTALLTYPE_EXPLICIT_DELETE, 
        			controller.getUnlockCodeString(docId));
                controller.unregisterProduct(docId);
            }

        }, null);
    }
}

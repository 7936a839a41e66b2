/*
 * Full-screen dialog that lists several notifications and serves as its own list adapter and
 * item-click listener. The constructor stores the array, title and history entry, and onCreate
 * inflates the layout, binds the list to this object and wires the close button. Each row shows
 * one notification's name. Tapping a row either shows that notification or records the history
 * entry and opens its reference, then logs a tracking event and dismisses. Closing without a
 * choice logs a passive event with null fields.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackNotification;

public class MultiNotificationDialog extends Dialog
        implements ListAdapter, AdapterView.OnItemClickListener
{

    private ListView listView;

    /**
     * Backs every adapter method; it must not be null, since getCount and isEmpty read its length.
     */
    private Notification[] notifications;
    private String title;
    private TextView titleText;
    /**
     * Supplies the layout inflater for rows in getView.
     */
    private Activity parent;
    /**
     * Handed to the controller on item click so the current screen can be returned to.
     */
    private HistoryEntry historyEntry;
    /**
     * Opaque white in ARGB.
     */
    private int textColor = 0xffffffff;

    public MultiNotificationDialog(Activity parent, String title, Notification[] notes, HistoryEntry historyEntry)
    {
        super(parent);
        this.parent = parent;
        this.notifications = notes;
        this.historyEntry = historyEntry;
        this.title = title;
    }

    /**
     * Called when the dialog is first created.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views pick it up.
        getContext().setTheme(R.style.Theme_Notification);
        setContentView(R.layout.notification_dialog_list);
        // Called after setContentView so the window fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        titleText = (TextView) findViewById(R.id.header_text);
        titleText.setText(title);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        // A transparent cache hint stops scrolling from painting a solid colour over the themed
        // background.
        listView.setCacheColorHint(0);

        ImageButton close = (ImageButton) findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Null fields mark a dismissal in which no notification was chosen.
                TrackNotification.notification(null, null, null,
                        TrackNotification.ACTIONTYPE_PASSIVE);
                dismiss();
            }
        });

    }

    /**
     * Left empty because the array never changes while the dialog is open, so there is nothing to
     * report to observers.
     */
    public void registerDataSetObserver(DataSetObserver observer)
    {
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
    }

    public int getCount()
    {
        return this.notifications.length;
    }

    public Object getItem(int position)
    {
        return notifications[position];
    }

    public long getItemId(int position)
    {
        // The position is used as the id, which stays stable because the array is fixed.
        return position;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View item;
        if (convertView == null)
        {
            // New rows are inflated only when no recycled view is passed in; otherwise the
            // recycled row is refilled below.
            item = this.parent.getLayoutInflater().inflate(R.layout.list_item_with_extra, null);
        }
        else
        {
            item = convertView;
        }
        ImageView img = (ImageView) item.findViewById(R.id.list_item_image);
        TextView name = (TextView) item.findViewById(R.id.list_item_text);
        ImageView extra = (ImageView) item.findViewById(R.id.list_item_extra);

        // Density is cut to an int, so 1.5 gives 1 and an 8-pixel margin, while 2.0 gives 16
        // pixels.
        int density = (int) getContext().getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) extra.getLayoutParams();
        margin.setMargins(0, 8 * density, 0, 8 * density);
        extra.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notification_popup_item));
        extra.setFocusable(false);

        img.setVisibility(View.GONE);
        name.setTextColor(this.textColor);

        Notification ntf = notifications[position];
        name.setText(ntf.getName());
        // The tag keeps the notification's reference on the row view.
        item.setTag(ntf.getReference());
        return item;
    }

    public int getItemViewType(int position)
    {
        return 0;
    }

    /**
     * One view type, so any recycled row has the same layout that getView expects.
     */
    public int getViewTypeCount()
    {
        return 1;
    }

    public boolean isEmpty()
    {
        return notifications.length == 0;
    }

    public boolean areAllItemsEnabled()
    {
        return true;
    }

    public boolean isEnabled(int position)
    {
        return true;
    }

    public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
    {
        Controller controller = Controller.getController();
        Notification ntf = notifications[position];
        // Notifications that can be shown are opened directly; the others fall back to navigating
        // to their reference.
        if(ntf.canShow())
        {
            controller.showNotifications(getContext(), ntf, historyEntry);
        }
        else
        {
            // The history entry is added before navigating, so going back returns to the current
            // screen.
            controller.addBackstackEntry(historyEntry);
            controller.showReference(ntf.getReference());
        }
        TrackNotification.notification(ntf.getPublisherDocID(),
                ntf.getTopicURL(),ntf.getName(),TrackNotification.ACTIONTYPE_PASSIVE);
        dismiss();
    }

}

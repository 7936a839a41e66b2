/*
 * Keeps a single model that builds the launcher's shortcut list from the items of the "Home" tab
 * in the title manager's home panel and feeds them into a ShortCutListAdapter. The getters call
 * checkInit, which lazily fetches the controller, activity and context, creates the list and
 * adapter, posts the first rebuild to the UI thread and registers for title list changes. Each
 * titleListChanged saves controller state, then rebuilds the list and refreshes the unread alert
 * counts on the UI thread. unbind clears this state and unregisters, so the next getter starts
 * over.
 */
package com.belrilor.android.ui.launcher;

import android.content.Context;
import android.util.Log;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TabIndicatorDrawable;
import com.belrilor.android.ui.branding.AndroidApplicationElement;
import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.AndroidGroupElement;
import com.belrilor.android.ui.branding.AndroidTitleElement;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.home.ImageListItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleListListener;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.ui.AbstractDrmManager;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.ui.branding.TabElement;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Home launcher model
 */
public class LauncherModel implements TitleListListener {

    private static final boolean DBG = false;

    static final String LOG_TAG = "LauncherModel";

    public static final int MAX_NO_OF_FAVORITES = 9;

    private static final Collator sCollator = Collator.getInstance();
    /**
     * Orders items by their text with the default-locale Collator, so ordering follows language
     * rules rather than raw character codes.
     */
    public static class ImageListItemComparator implements Comparator<ImageListItem> {
        public final int compare(ImageListItem a, ImageListItem b) {
            return sCollator.compare(a.getText(), b.getText());
        }
    }

    private static LauncherModel sModel;

    private final Object sThreadLock = new Object();
    private boolean INIT_DONE = false;

    private Controller mController = null;
    private HomeActivity mLauncher = null;
    private Context mAppContext = null;

    private ArrayList<ItemElement> mAllShortCutListItems = null;
    private ShortCutListAdapter mAllShortCutListAdapter = null;

    private TabIndicatorDrawable medAlertListIcon;
    private TabIndicatorDrawable medAlertGridIcon;    
    private ImageListItem medAlertItem;

    /**
     * Created on first call; the private constructor stops other instances being made.
     */
    public static LauncherModel getInstance() {
        if (sModel == null) {
            sModel = new LauncherModel();
        }
        return sModel;
    }

    /**
     * Arrives only after checkInit has registered this model, so mController and mLauncher are
     * set; the rebuild runs on the UI thread because it changes the adapter.
     */
    public void titleListChanged() {
        mController.saveState();

        mLauncher.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (sThreadLock) {
                    initAllShortCutImageListItems();
                    refreshSpecialAdapterItems();
                }
            }
        });
    }

    /**
     * The adapter is returned right away, but on first use it is empty until the rebuild posted by
     * checkInit runs on the UI thread.
     */
    public ShortCutListAdapter getAllShortCutListAdapter() {
        checkInit();
        return mAllShortCutListAdapter;
    }

    public ArrayList<ItemElement> getAllShortCutImageListItems() {
        checkInit();
        return mAllShortCutListItems;
    }

    /**
     * Resetting INIT_DONE makes the next getter rebuild everything, and removing the listener
     * stops further rebuilds being posted for this model.
     */
    public void unbind() {

        INIT_DONE = false;
        mAllShortCutListAdapter = null;
        if (null != mAllShortCutListItems) {
            mAllShortCutListItems.clear();
        }
        mAllShortCutListItems = null;
        mAppContext = null;
        mLauncher = null;

        // Stop listening for title list changes.
        TitleManager titlemgr = mController.getTitleManager();
        if (null != titlemgr) {
            titlemgr.removeTitleListListener(this);
        }
        mController = null;
    }

    /**
     * Returns 0 without touching anything until checkInit has created the list and adapter.
     * allItems is the same list that initTitleListItems appends to, so clearing it first stops
     * items being duplicated across rebuilds. Notifications are turned off while the adapter is
     * cleared and refilled, so views get a single notifyDataSetChanged at the end.
     */
    private synchronized int initAllShortCutImageListItems() {
        ArrayList<ItemElement> allItems = mAllShortCutListItems;
        ShortCutListAdapter allListAdapter = mAllShortCutListAdapter;
        if (null == allItems || null == allListAdapter || null == mController) {
            return 0;
        }

        int sizeoflist = allItems.size();
        if (!allItems.isEmpty()) {
            allItems.clear();
        }

        // The returned count only covers counted titles; an empty visible group is added to the
        // list without being counted, so it can be smaller than the list size.
        sizeoflist = initTitleListItems() + 0;

        if (!allListAdapter.isEmpty()) {
            allListAdapter.setNotifyOnChange(false);
            allListAdapter.clear();
        }

        for (ItemElement item : allItems) {
            allListAdapter.setNotifyOnChange(false);
            allListAdapter.add(item);
        }
        allListAdapter.notifyDataSetChanged();

        return sizeoflist;
    }

    private synchronized int initTitleListItems() {
        TitleManager titleManager = mController.getTitleManager();
        AbstractDrmManager drmManager = mController.getDrmManager();

        int result = 0;

        Title[] titles = titleManager.getTitles();
        // Locked titles are given an unlock code by the DRM manager before the panel elements are
        // built from them.
        for (Title title : titles) {
            if (!title.isUnlocked()) {
                drmManager.assignUnlockCodeToTitle(title);
            }
        }

        AndroidElementFactory elementFactory = new AndroidElementFactory(PanelController.getPanelController());        
        PanelElement belrilorHomePanelElement = titleManager.getHomePanelElement(elementFactory);
        TabElement homeTabElement = belrilorHomePanelElement.getTabElement("Home");

        ItemElement[] titleItems = null;
        if (null != homeTabElement) {
            titleItems = homeTabElement.getItemElements();
        }

        int no_of_titles = 0;
        if (null != titleItems) {
            if (null != titleItems && 0 != titleItems.length) {
                for (ItemElement item : titleItems) {
                    // Application elements not marked for Android are skipped.
                    if (item instanceof AndroidApplicationElement)  {
                        AndroidApplicationElement app = (AndroidApplicationElement) item;
                        if (!app.isApplicationForAndroid()) {
                            continue;
                        }
                    }

                    // Hidden groups are dropped; type 1 groups go in as one item; other groups are
                    // replaced by their non-null title elements, or added whole when they have
                    // none. Example: an Android app, a type-2 group with three titles one of them
                    // null, and a hidden group give three list items and a count of 3.
                    if (item instanceof AndroidGroupElement) {
                        AndroidGroupElement group = (AndroidGroupElement) item;
                        if (!group.isHidden()) {
                            if (group.getType() == 1) {
                                no_of_titles++;
                                mAllShortCutListItems.add(item);
                            } else {
                                AndroidTitleElement[] tiltElements = group.getAndroidTitleElements();
                                if (tiltElements != null && tiltElements.length > 0) {
                                    for (AndroidTitleElement iAEl : tiltElements) {
                                        if (iAEl != null) {
                                            no_of_titles++;
                                            mAllShortCutListItems.add(iAEl);
                                        }
                                    }
                                } else {
                                    mAllShortCutListItems.add(item);
                                }
                            }
                        }
                    } else {
                        no_of_titles++;
                        mAllShortCutListItems.add(item);
                    }
                }
            }
        }
        result = no_of_titles;

        return result;
    }

    /**
     * Pushes the alert manager's unread count to whichever of the two tab icons exist; nothing
     * happens without a controller or alert manager.
     */
    private synchronized void refreshSpecialAdapterItems() {
        if (null == mController) {
            return;
        }
        NativeMedAlertManager medAlertManager = mController.getNativeMedAlertManager();
        if (medAlertManager != null) {
            int newMedAlertCount = medAlertManager.getUnreadCount();

            if (medAlertListIcon != null) {
                medAlertListIcon.setCount(newMedAlertCount);
            }
            if (medAlertGridIcon != null) {
                medAlertGridIcon.setCount(newMedAlertCount);
            }
        }
    }

    /**
     * The match is case-sensitive and by prefix, so any title beginning with one of the listed
     * words counts as hidden.
     */
    public boolean isHiddenTitle(String title){
    	return (title.startsWith("Victoza") ||  title.startsWith("Levemir") || title.startsWith("NovoLog") || 
    			title.startsWith("NovoLogMix") || title.startsWith("MedAlert"))? true:false ;
    }
    
    /**
     * mLauncher must already be set, which happens in checkInit.
     */
    public void refreshLauncherModelSpecialAdapterItems() {
        mLauncher.runOnUiThread(new Runnable() {
            public void run() {
                refreshSpecialAdapterItems();
            }
        });
    }

    /**
     * A non-positive number returns the title; otherwise the number is prefixed to the suffix, so
     * (1, t, " item", " items") gives "1 item" and (3, ...) gives "3 items".
     */
    private String getText(int resourceId, String title, String singular, String plural) {
        return resourceId <= 0 ? title : resourceId == 1 ? (resourceId + singular) : (resourceId + plural);
    }

    /**
     * Only fields still null are filled, so values kept from an earlier init are reused. INIT_DONE
     * is set last, after the first rebuild is posted and the listener is registered.
     */
    private void checkInit() {
        if (!INIT_DONE) {

            if (null == mController) {
                mController = Controller.getController();
            }
            if (null == mLauncher) {
                mLauncher = mController.getHomeActivity();
            }

            if (null == mAppContext) {
                mAppContext = mController.getArtApplicationContext();
            }

            if (null == mAllShortCutListItems) {
                mAllShortCutListItems = new ArrayList<ItemElement>();
            }

            if (null == mAllShortCutListAdapter) {
                // The adapter starts from its own empty list and is filled by
                // initAllShortCutImageListItems, separately from mAllShortCutListItems.
                mAllShortCutListAdapter = new ShortCutListAdapter(mLauncher, new ArrayList<ItemElement>());
            }

            mLauncher.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (sThreadLock) {
                        initAllShortCutImageListItems();
                    }
                }
            });

            // Start listening for title list changes.
            TitleManager titlemgr = mController.getTitleManager();
            titlemgr.addTitleListListener(this);

            INIT_DONE = true;
        }
    }

    private LauncherModel() {
        // Ensure that this instance is a singleton
    }

    private void dbgLog(String msg) {
        Log.d(LOG_TAG, msg);
    }
}

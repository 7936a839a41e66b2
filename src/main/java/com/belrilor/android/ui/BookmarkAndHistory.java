/*
 * Hosts two tabs, one for bookmarks and one for history, each backed by its own child activity
 * started from an intent that carries extras copied from the launching intent. During creation the
 * shared Controller supplies the wallpaper, the ad setup and the orientation lock. The ad host
 * view learns the current view name whenever the tab changes and again on every resume. On pause
 * the controller saves its state and, when the global "userInfo" flag is set, records the current
 * tab index as the last viewed screen.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.belrilor.android.history.BookmarkHistoryScreenEntry;
import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.elrevio.AdPlatform.RSAdHostView;

public class BookmarkAndHistory extends TabActivity implements
        TabHost.OnTabChangeListener, MenuIds {

    /**
     * Ad container from the layout; onResume and the tab listener check it for null before use.
     */
    private RSAdHostView adHostView;
    private View contentView;
    private Controller controller;
    /**
     * Tag of the current tab, sent to the ad host as the view name on resume; it starts as
     * "Bookmarks" and is updated by the tab listener set in onCreate.
     */
    private String viewName="Bookmarks";
    /**
     * Drawable wrapping the controller's wallpaper, kept so onDestroy can detach it from the
     * window and clear its callback.
     */
    protected BitmapDrawable mBackgroundBitmap;


    /**
     * Installs the controller's wallpaper bitmap, centred, as the window background; with no
     * bitmap the existing background stays, and any exception is printed and swallowed so the
     * screen still opens.
     */
    protected void setWallpaper() {
		
		
		Window wnd = getWindow();
		try {
			
			Bitmap bmp = Controller.getController().getWallPaper();
			
			if(bmp!=null) {
				
				BitmapDrawable newBitmapDraw = new BitmapDrawable(bmp);
				if (newBitmapDraw != null) {
					newBitmapDraw.setGravity(Gravity.CENTER);
				
					// Detaches the previous background from the window before the new drawable
					// replaces it.
					wnd.setBackgroundDrawable(null);
					mBackgroundBitmap = null;
					mBackgroundBitmap = newBitmapDraw;
					wnd.setBackgroundDrawable(mBackgroundBitmap);
					
				}
				
				
			}
			
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.bookmarkhistory_page);
        setTitle("Bookmark and History");
        controller = Controller.getController();
		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(android.R.id.tabhost);	
		// The ad setup needs both the ad view and the tab host, so these lookups must come after
		// setContentView.
		controller.setAdValuesOnCreate(adHostView, contentView, this);
		controller.performOrientationLock(controller.getActiveTitle(), this);
        // Create an intent to launch an Activity for the tab (to be reused)
        Bundle bundle  = getIntent().getExtras();
        boolean isLaunchFromHome = false;
        // Without extras, isLaunchFromHome stays false.
        if(bundle!=null) {
        	isLaunchFromHome = bundle.getBoolean("launchfromhome", false);
        }
        Intent bookmarkIntent = new Intent(this, BookmarkActivity.class);
        bookmarkIntent.putExtra("launchfromhome", isLaunchFromHome);
        // Forwarded straight from the launching intent, defaulting to false when absent.
        bookmarkIntent.putExtra("isaddbookmak", getIntent().getBooleanExtra("isaddbookmak", false));
        // The history entry parcel goes in a separate bundle that putExtras merges into the
        // bookmark intent below.
        TopicHistoryEntry parcelThis = (TopicHistoryEntry)bundle.getParcelable("isparcelhistoryentry");
        Bundle extras = new Bundle();
        extras.putParcelable("isparcelhistoryentry", parcelThis);
        String bookMarkDocuementId = bundle.getString("bookmarkdocumentid");
        // Only a non-blank id is forwarded; a whitespace-only id is dropped, so the bookmark tab
        // gets no id at all.
        if(bookMarkDocuementId!=null && bookMarkDocuementId.trim().length()>0) {
        	bookmarkIntent.putExtra("bookmarkdocumentid", bookMarkDocuementId);
        }
        bookmarkIntent.putExtras(extras);
        setWallpaper();        
        // The tab tag "Bookmark" differs from the label "Bookmarks"; the tag is what the change
        // listener reports and stores in viewName.
        createTab(bookmarkIntent, "Bookmarks", R.drawable.bookmark_selected_32x32,
                "Bookmark");

        Intent historyIntent = new Intent(this, HistoryActivity.class);
        historyIntent.putExtra("launchfromhome", isLaunchFromHome);
        String documentId = bundle.getString("documentid");
        if(documentId!=null && documentId.trim().length()>0) {
        	historyIntent.putExtra("documentid", documentId);
        }
        createTab(historyIntent, "History", R.drawable.history_selected_32x32,
                "History");
        
        
        // getInt yields 0 when the key is absent, so the Bookmarks tab (index 0) is the default,
        // while a value of 1 opens History.
        int tab_ordinal = bundle.getInt("tabordinal");
        if(tab_ordinal>0){
        	this.getTabHost().setCurrentTab(tab_ordinal);
        }else{
          this.getTabHost().setCurrentTab(0);
        }
       
      
        // Registered after the initial tab is chosen, so that first selection is not reported
        // through it; each later change sends the new tab tag to the ad host and remembers it for
        // onResume.
        this.getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
            	if ( adHostView != null )
        		{
            		adHostView.setValueForLocalStateKey(BookmarkAndHistory.this, tabId, Controller.VIEW_NAME);
        		}
            	viewName =  tabId;
                return;
            }
        });
    }

    @Override
	protected void onResume() {
		super.onResume();
		if ( controller != null && adHostView != null )
		{
			// The ad local state is rebuilt on each resume: cleared, then set to view type
			// "Panel", the current tab tag and an empty document id.
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, viewName, Controller.VIEW_NAME);
	        adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}		
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{   	
    	super.onConfigurationChanged(newConfig);
    	if ( controller != null )
    	{   		
    		controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
    	}
	}
    
    @Override
	protected void onDestroy() 
	{
    	// Removes the wallpaper drawable from the window and clears its callback before
    	// super.onDestroy, so the drawable stops referring back to this window.
    	if(mBackgroundBitmap!=null)
		{
			Window wnd = getWindow();
			wnd.setBackgroundDrawable(null);
			mBackgroundBitmap.setCallback(null);
			mBackgroundBitmap = null;					
			mBackgroundBitmap = null;
		}    	
		super.onDestroy();
	}
    
    
    /**
     * Tells the child activity registered under the tab tag that its window gained focus; it does
     * nothing when the local activity manager has no activity for that tag.
     */
    public void onTabChanged(String tabId) {
        Activity act = getLocalActivityManager().getActivity(tabId);
        if (act != null) {
            act.onWindowFocusChanged(true);
        }
    }

    /**
     * The tag passed as tab identifies the tab to the change listener; content is the intent of
     * the activity shown inside it.
     */
    private void createTab(Intent content, String label, int iconId,
            String tab) {
        Resources res = getResources();
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(tab).setIndicator(label,res.getDrawable(iconId)).setContent(content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The "Clear History" item uses id 9 and is added hidden; returning true still lets the
        // menu be shown.
        MenuItem mi = menu.add(0, 9, 0, "Clear History");
        mi.setIcon(R.drawable.clear_history);
        mi.setVisible(false);
        return true;
    }
    

    /**
     * Records only the index of the current tab: 0 for bookmarks, 1 for history.
     */
    private HistoryEntry createCurrentScreenHistoryEntry() {
      return new BookmarkHistoryScreenEntry(getTabHost().getCurrentTab());
    }

    protected void onPause() {
        super.onPause();
        Controller controller = Controller.getController();
        controller.saveState();
        // saveState always runs, but the last viewed screen is stored only while the global
        // boolean "userInfo" is true.
        if(Controller.getController().getApplicationState().getGlobalBoolean("userInfo")){
        HistoryEntry history = createCurrentScreenHistoryEntry();
        controller.saveLastViewedScreenHistoryEntry(history);
        }
    }


}

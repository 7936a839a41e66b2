/*
 * Builds a TabHost with one tab per tab element; each tab shows the content view the activity
 * makes for that element, and its icon carries an unread count when updates exist. The constructor
 * calls setupPanelTab, which inflates the host, reports the starting tab to the listener, adds the
 * tabs and selects tabIndex. The change listener is installed only after that, so the first
 * selection is reported once by the direct call. Later tab switches are matched back to their
 * element by name.
 */
package com.belrilor.android.ui.branding;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TabIndicatorDrawable;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.Updates;

public class PanelTabElementView {
    	
	 
	   private PanelActivity panelActivity; 
	   private PanelController panelController;
	   private TabElement[] tabElements;
	    
	   private TabHost panelTabHost;
	   private OnPanelActionListener panelActionListener;
	   
	   private int tabIndex;
	   private int listIndex;
	  
		   
		
		
		public PanelTabElementView(PanelActivity panelActivity, TabElement[] tabElements, OnPanelActionListener panelActionListener, int tabIndex, int listIndex){
	
			  this.panelActivity = panelActivity; 
		      this.tabElements = tabElements;
		      this.panelActionListener = panelActionListener;
		      this.tabIndex = tabIndex;
		      this.listIndex = listIndex;
		      this.panelController = PanelController.getPanelController();
		      setupPanelTab(); 
	  };  
	  
	  
	  public void setupPanelTab(){ 
	     //Set up Tabs;
			panelTabHost = (TabHost) panelActivity.getLayoutInflater().inflate(R.layout.panel_tabhost, null);	    
			panelTabHost.setup(); 
			// tabIndex must be a valid index into tabElements, or this access throws.
			panelActionListener.onPanelTabChanged(tabElements[tabIndex], tabIndex);
			addPanelTabs(); 
			panelTabHost.setCurrentTab(tabIndex); 
			 
			
			// Set the content for when a tab is selected
			panelTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
				public void onTabChanged(String tabName) { 
					for(int i = 0; i < tabElements.length; i++){
						// Tabs are tagged by element name, so if names repeat, every matching
						// element is reported.
						if(tabElements[i].getName().equals(tabName)){  
							panelActionListener.onPanelTabChanged(tabElements[i], i);
						}
					} 
				}});  
		} 
		
		

		public void addPanelTabs(){  
			//Initialize Panel tabs
			for(int i = 0; i < tabElements.length; i++){		    	    
			  // Create the views to display if that tab is selected  
			   ViewGroup tabElementView = getPanelView(tabElements[i]); 
			   // Only the starting tab's list gets the preselected list index.
			   if(i == tabIndex && tabElementView instanceof PanelListView){
			   		((PanelListView)tabElementView).setSelectedIndex(listIndex);
			   }    	    	 
			   
			   int unreadCount=0;
			   
			   Updates u = tabElements[i].getUpdates();
			   // Without a panel controller the count stays 0 and the plain icon is used.
			   if(panelController != null)
				   unreadCount = panelController.getUpdateCount(u);
			   
			   

			   // Each element must be an AndroidTabElement whose image is a BitmapDrawable; a
			   // missing image falls back to the controller's placeholder.
			   BitmapDrawable bm = ((BitmapDrawable) ((AndroidTabElement)tabElements[i]).getUIImage()); 

			   if (bm == null) {
			       bm = ((BitmapDrawable)PanelController.getPanelController().getNoImage());
			   } 
			   TabIndicatorDrawable drawable = null;
			   
			   // For example, three unread updates draw the icon with the label 3.
			   if(unreadCount > 0){  
			       drawable = new TabIndicatorDrawable(bm.getBitmap(), ""+unreadCount);
			   }
			   else {
			       drawable = new TabIndicatorDrawable(bm.getBitmap()); 
			   }
			   // Copied into a final local so the content factory returns this tab's own view when
			   // the tab is shown.
			   final ViewGroup v = tabElementView; 
			   TabHost.TabSpec spec = panelTabHost.newTabSpec(tabElements[i].getName())
			   
	           .setIndicator(tabElements[i].getName(), drawable)
			   
			   .setContent(  
				new TabHost.TabContentFactory(){

					/*
					 * what to do when we read tab content.
					 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
					 */
					public View createTabContent(String tag) {
						return v; 
					}});
	           
	           panelTabHost.addTab(spec); 
		     } 
	  } 
	  
		private ViewGroup getPanelView(TabElement tabElement){
			  return panelActivity.getPanelContentView(tabElement, panelActionListener,true);
		} 
		
		public TabHost getTabHost(){
		      return panelTabHost;
		}
	  
}

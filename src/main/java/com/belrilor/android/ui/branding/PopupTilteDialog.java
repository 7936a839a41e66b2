/*
 * A dialog that lists titles and, when one is tapped, runs a resource action for that title's
 * document with the stored index position, topic URL and search term. onCreate builds the list. A
 * tap records the position, wraps the title's document id in a one-element array, hands the action
 * to the panel controller and dismisses the dialog.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.action.ResourceAction;
import com.belrilor.mdp.art.Title;

public class PopupTilteDialog extends Dialog {
	private Activity activity;
	private Title[] titles;    
	/**
	 * Stays 0 until a row is tapped.
	 */
	private int selectedIndex = 0;    
	private int indexPos;
	private String topicUrl;
	private String searchTerm;
	private PanelController panelController;
	

	public PopupTilteDialog(Activity activity, Title[] titles, int indexPos, String topicUrl, String searchTerm, String displayName) {
		 super(activity);
		 setTitle(displayName);
		 this.activity = activity;
		 this.titles = titles;
		 this.indexPos = indexPos;
		 this.topicUrl = topicUrl;
		 this.searchTerm = searchTerm;
		 panelController = PanelController.getPanelController();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.list);
		 ListView titleList = (ListView) this.findViewById(android.R.id.list);
		 // A cache colour hint of 0 (transparent) keeps the list from drawing a solid background
		 // while scrolling.
		 titleList.setCacheColorHint(0);
		 titleList.setAdapter(new PopupTitleDialogadapter(this.activity, this.titles)); 
		 titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> l, View v, int position, long id) { 
		    	   selectedIndex = position;     	   
		        	if(selectedIndex >=0){
		        		Title t = titles[selectedIndex];
		        		
		        		String []titleDocIds = null;
		        		// A null entry in titles passes a null document id array to the action.
		        		if(t!= null){
		        			titleDocIds = new String[1];
		        			titleDocIds[0]=t.getDocumentId();
		        		}
		        		
		        		ResourceAction resourceAction = new ResourceAction(panelController,
				                titleDocIds, null, indexPos, topicUrl, searchTerm);
			            panelController.resourceAction(resourceAction);   	  
			            dismiss();
		        	}
		      }
		 });   
	}

	public int getSelectedIndex(){
		return selectedIndex;
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		// The search key is consumed, so it does nothing while the dialog is open.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true; 
		} else {
			return super.onKeyDown(keyCode, event);
 		}
	}

}

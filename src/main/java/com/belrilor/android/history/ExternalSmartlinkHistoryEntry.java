/*
 * History entry that hands control to another app and then ends this one. It keeps the home
 * activity, the target package and activity names, and a map of application state. View starts the
 * target explicitly with that map attached, then finishes the home activity and exits the process.
 */
package com.belrilor.android.history;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.belrilor.android.ui.HomeActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.util.HashMap;

public class ExternalSmartlinkHistoryEntry extends HistoryEntry {

	private HashMap<String, String> applicationState;
	private String packageName;
	private String activityName;
	/**
	 * Held so view can start the other app and finish the home screen; when it is null, view does
	 * nothing and returns true.
	 */
	private HomeActivity homeActivity;
	
	public ExternalSmartlinkHistoryEntry(HomeActivity activity, HashMap<String, String> appState, String packName, String actName) {
		this.applicationState = appState;
		this.packageName = packName;
		this.activityName = actName;
		this.homeActivity = activity;
	}
	
	@Override
	public boolean view(AbstractController controller) {
		
		if(homeActivity != null){
			
			if(packageName != null && activityName != null){
				
				Intent smartlinkReturnIntent= new Intent();
				
				// An explicit component starts the named activity directly. If that activity is
				// missing, startActivity throws ActivityNotFoundException, which is logged and
				// ignored.
				smartlinkReturnIntent.setComponent(new ComponentName(packageName, activityName));
				smartlinkReturnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				smartlinkReturnIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// HashMap is Serializable, so the whole map travels as one extra; a null map is
				// simply left out.
				if(applicationState != null)
					smartlinkReturnIntent.putExtra("applicationstate", applicationState);
				
				
				try{
					homeActivity.startActivity(smartlinkReturnIntent);
				}catch (ActivityNotFoundException e) {					
					 Log.w("Exception:ExitHomeActivityHistoryEntry.view()", e);
			    }catch (Exception e) {					
					Log.w("Exception:ExitHomeActivityHistoryEntry.view()", e);
				}
				
			}
			
			// Reached whether or not the launch succeeded or both names were given. System.exit
			// does not return, so the final return true is only reached when homeActivity is null.
			homeActivity.finish();
			System.exit(0);
		}
		
		return true;
		
	}

}

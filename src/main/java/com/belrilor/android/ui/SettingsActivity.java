/*
 * Builds the settings screen from a preference XML resource, copies each value held in the
 * controller's application state into its widget, and registers this activity as the listener.
 * onPreferenceChange writes edited values back under state keys, some of which differ from the
 * widget keys and one of which is stored inverted, and then saves the controller state. Clicking
 * the deregister entry asks for confirmation, stops any running update, and runs deregistration on
 * a new thread behind a busy dialog before asking HomeActivity to exit. onResume and onPause mark
 * this activity active or inactive, and the deregistration success path checks that before showing
 * its closing message.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.belrilor.android.history.SettingsHistoryScreenEntry;
import com.belrilor.android.ui.widget.PreferenceWithLongSummary;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.install.ProductCheck;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ExtraKeys 
{ 
	public static final String LOG_TAG = "SettingActivity";
    private static final boolean DBG = false;
   
    private static final String MYSKYSCAPE_READER_PREFERENCES = "myskyscape.reader.preferences";
    private ApplicationStateImpl mApplicationState;
    /**
     * Static, and reassigned from Controller.getController() on each onCreate; onPreferenceChange
     * uses it to save state after an accepted change.
     */
    private static Controller mController;
   
    /**
     * Shown in the yes/no dialog before deregistration begins.
     */
    private String deRegisterMessageConfirmation = "This choice will unregister this device from your Belrilor account and remove all the resources.  Do you want to continue?";
    /**
     * Enabled in onResume only while a registered user name is stored.
     */
    private PreferenceWithLongSummary deregisterPreference;
    
    Dialog dialog;
    /**
     * Kept in a field so onPause can dismiss the busy dialog if the screen leaves during
     * deregistration.
     */
    ProgressDialog progressbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Widgets persist their own values in this named shared-preferences file; the application
        // state read below is a separate store that this class writes itself in
        // onPreferenceChange.
        this.getPreferenceManager().setSharedPreferencesName(MYSKYSCAPE_READER_PREFERENCES);
        addPreferencesFromResource(R.xml.settings);

        mController = Controller.getController();
        mApplicationState = mController.getApplicationState();
        mController.saveState();
        
        ListPreference calcUnit = (ListPreference) findPreference("calcUnit");
        // If the stored unit matches neither FormActivity.UNIT_FPS (position 0) nor UNIT_SI
        // (position 1), the list keeps whatever value the widget already had.
        if(mApplicationState.containsGlobalKey("calcUnit"))
        {
        	String calcUnitValue = mApplicationState.getGlobalString("calcUnit");
        	if(calcUnitValue != null)
        	{
        		if(FormActivity.UNIT_FPS.equals(calcUnitValue))
        			calcUnit.setValueIndex(0);
        		else if(FormActivity.UNIT_SI.equals(calcUnitValue))
        			calcUnit.setValueIndex(1);
        	}
        }
        
        calcUnit.setOnPreferenceChangeListener(this);
        
        ListPreference calcPrecision = (ListPreference) findPreference("calcPrecision");
        
        // Stored precisions 0, 2, 4, 6 and 8 map to list positions 0 to 4; any other value, or no
        // stored value, selects position 1, so a stored 3 shows the same entry as 2.
        if(mApplicationState.containsGlobalKey("calcPrecision"))
        {
        	int calcPrecisionValue = mApplicationState.getGlobalInt("calcPrecision");
        	
        	if(calcPrecisionValue== 0)
        		calcPrecision.setValueIndex(0);
        	else if(calcPrecisionValue == 2)
        		calcPrecision.setValueIndex(1);
        	else if(calcPrecisionValue == 4)
        		calcPrecision.setValueIndex(2);
        	else if(calcPrecisionValue == 6)
        		calcPrecision.setValueIndex(3);
        	else if(calcPrecisionValue == 8)
        		calcPrecision.setValueIndex(4);
        	else
        		calcPrecision.setValueIndex(1);
        }
        else
        	calcPrecision.setValueIndex(1);
        
        calcPrecision.setOnPreferenceChangeListener(this);
        
        ListPreference fontSize = (ListPreference) findPreference("fontSize");
        // Font sizes 10, 13, 16, 19 and 22 map to positions 0 to 4; any other or missing value
        // selects position 2, the one used for 16.
        if(mApplicationState.containsGlobalKey("fontSize"))
        {
        	int fontSizeValue = mApplicationState.getGlobalInt("fontSize");
        	if(fontSizeValue== 10)
        		fontSize.setValueIndex(0);
        	else if(fontSizeValue == 13)
        		fontSize.setValueIndex(1);
        	else if(fontSizeValue == 16)
        		fontSize.setValueIndex(2);
        	else if(fontSizeValue == 19)
        		fontSize.setValueIndex(3);
        	else if(fontSizeValue == 22)
        		fontSize.setValueIndex(4);
        	else
        		fontSize.setValueIndex(2);
        }
        else
        	fontSize.setValueIndex(2);
        
        fontSize.setOnPreferenceChangeListener(this);

        CheckBoxPreference noExternalUrlConf = (CheckBoxPreference) findPreference("noExternalUrlConfirmation");
        // The checkbox shows the inverse of the stored flag, so a stored true leaves it unchecked;
        // with no stored value, false is written to state and the box starts checked.
        if (mApplicationState.containsGlobalKey("noExternalUrlConfirmation")) {
        	boolean noExternalUrlConfValue = mApplicationState.getGlobalBoolean("noExternalUrlConfirmation");
        	noExternalUrlConf.setChecked(!noExternalUrlConfValue);
        } else {
        	boolean noExternalUrlConfValue = false;
        	noExternalUrlConf.setChecked(!noExternalUrlConfValue);
        	mApplicationState.setGlobalBoolean("noExternalUrlConfirmation", noExternalUrlConfValue);
        }
        noExternalUrlConf.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference userPreference = (CheckBoxPreference) findPreference("userInfo");
        // Read without a containsGlobalKey check, so the box reflects whatever getGlobalBoolean
        // returns for a missing key.
        boolean userInfoFlag = mApplicationState.getGlobalBoolean("userInfo");
        userPreference.setChecked(userInfoFlag);
        userPreference.setOnPreferenceChangeListener(this);

        CheckBoxPreference userPreferenceShowWidget = (CheckBoxPreference) findPreference("showWidgetPreference");
        boolean showMedAlertPreviewFlag = true;
        // The widget key showWidgetPreference is stored in state as showMedAlertPreview; the box
        // defaults to checked when no value is stored.
        if (mApplicationState.containsGlobalKey("showMedAlertPreview")) {
        	showMedAlertPreviewFlag = mApplicationState.getGlobalBoolean("showMedAlertPreview");
        }
        userPreferenceShowWidget.setChecked(showMedAlertPreviewFlag);
        userPreferenceShowWidget.setOnPreferenceChangeListener(this);

        CheckBoxPreference userPreferenceScaleImagesToFit = (CheckBoxPreference) findPreference("scaleImagesToFit");
        boolean scaleImagesToFitValue = true;
        // Stored under the path-style key /Controller/ScaleImagesToFit rather than the widget key;
        // defaults to checked.
        if (mApplicationState.containsGlobalKey("/Controller/ScaleImagesToFit")) {
        	scaleImagesToFitValue = mApplicationState.getGlobalBoolean("/Controller/ScaleImagesToFit");
        }
        userPreferenceScaleImagesToFit.setChecked(scaleImagesToFitValue);
        userPreferenceScaleImagesToFit.setOnPreferenceChangeListener(this);
        
        // The cast requires the XML entry to be a PreferenceWithLongSummary; this entry reacts to
        // clicks, not value changes.
        deregisterPreference = (PreferenceWithLongSummary)findPreference("myBelrilorDeregisterAccount");        
        deregisterPreference.setOnPreferenceClickListener(this);
    }
  
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        // Returning true lets the widget persist newValue; a key not listed here returns false, so
        // the widget rejects the change and state is not saved.
        boolean bResult = false;

        if (preference.getKey().equals("noExternalUrlConfirmation")) 
        {
        	// Stored inverted to match onCreate: checking the box (true) stores false.
        	boolean noUrlConfirmation = !newValue.equals(true);
        	if (mApplicationState != null) {
        		mApplicationState.setGlobalBoolean("noExternalUrlConfirmation", noUrlConfirmation);
            }
        	bResult = true;
        } 
        else if (preference.getKey().equals("fontSize")) 
        {
        	String strNewValue = (String)newValue;
        	// A ListPreference passes its entry value as a String, which must be a decimal integer
        	// or parseInt throws NumberFormatException; for example "16" stores 16.
        	int fontSize = Integer.parseInt(strNewValue);
        	if (mApplicationState != null) {
        		mApplicationState.setGlobalInt("fontSize", fontSize);
            }
        	bResult = true;
        }
        else if (preference.getKey().equals("calcPrecision")) 
        {
        	String strNewValue = (String)newValue;
        	int calcPrecision = Integer.parseInt(strNewValue);
        	if (mApplicationState != null) {
        		mApplicationState.setGlobalInt("calcPrecision", calcPrecision);
            }
        	bResult = true;
        } 
        else if (preference.getKey().equals("calcUnit")) 
        {
        	// Stored as the raw string that onCreate later compares with UNIT_FPS and UNIT_SI.
        	String calcUnit = (String)newValue;
        	if (mApplicationState != null) {
        		mApplicationState.setGlobalString("calcUnit", calcUnit);
            }
        	bResult = true;
        } 
        else if (preference.getKey().equals("userInfo")) 
        {
      	  	boolean userInfo = (Boolean)newValue;
      	  	// Turning userInfo off deletes the saved current-screen record, and onPause only saves
      	  	// a last-viewed entry while the flag is on, so none is kept afterwards.
      	  	if(userInfo == false) {
      	  		//Clear currentscreen.cur
      	  		DataSource.getInstance().delete("CRSRDATA", "currentscreen.cur");
              }
      	  	if (mApplicationState != null) {
       		   mApplicationState.setGlobalBoolean("userInfo",userInfo);
           	}
      	  	bResult = true;
        } 
        else if (preference.getKey().equals("showWidgetPreference")) 
        {
      	  	boolean showMedAlertPreview = (Boolean)newValue;
      	  	if (mApplicationState != null) {
      		   mApplicationState.setGlobalBoolean("showMedAlertPreview",showMedAlertPreview);
          	}
      	  	bResult = true;
        } 
        else if (preference.getKey().equals("scaleImagesToFit"))
        {
      	  	boolean scaleImagesToFit = (Boolean) newValue;
      	  	if (mApplicationState != null) {
      		   mApplicationState.setGlobalBoolean("/Controller/ScaleImagesToFit", scaleImagesToFit);
          	}
      	  	bResult = true;
        }
		// Saves the controller state once per accepted change, after the state value has been
		// written.
		if (bResult == true) {
			mController.saveState();
        }
        return bResult;
    }

    
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{

		// Only the deregister entry is handled; any other click returns false.
		boolean bResult = false;

		if(preference.getKey().equals("myBelrilorDeregisterAccount"))
		{
			final Controller controller = Controller.getController();
			String loggedInUser = controller.getGlobalValue("/RegistrationScreen/User", "");
			
			// The default "" makes an absent user fail this check, which shows an alert instead of
			// the confirmation.
			if(loggedInUser.length() == 0)
			{
				controller.alert(SettingsActivity.this, "No account available on this device to deregister", null);
				bResult = true;
			}
			else
			{
				// Runs only if the user answers yes in the dialog opened below.
				Runnable goToProduct = new Runnable() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						// The update cancellation and the deregistration thread start only from
						// inside the callback given to isSafeToUpdate.
						controller.isSafeToUpdate(new Runnable() 
						{
							@Override
							public void run() 
							{
								// if an update is in progress cancel it
								controller.getUpdateManager().cancelActiveUpdate();  // cancel if needed
								controller.getUpdateManager().endUpdate();           // prevent from restarting
								 // ProductCheck is subclassed only to supply run(); the instance
								 // is started on a new Thread, and run() hands straight back to
								 // the UI thread to show the busy dialog.
								 ProductCheck m_productCheck = new ProductCheck(controller) 
								 {
									public void run()
									{
									    runOnUiThread(new Runnable() {
												@Override
												public void run() 
												{
													// showBusy returns the dialog, which is stored so
													// onPause can dismiss it; its runnable calls
													// deregisterAccount() and posts each outcome to the
													// UI thread.
													progressbar = ((Controller)controller).showBusy(SettingsActivity.this, "Unregistering please wait...", new Runnable() {
														
														@Override
														public void run() {
															if(deregisterAccount())
															{
																(((Controller)controller)).handleAppRatingDialogCriteria(true, true, false);  
															
																// reInitialize runs before the closing message is
																// posted.
																controller.reInitialize();
																runOnUiThread(new Runnable() {

																	public void run() {
																		
																		// only show the closing message while settings is still the active screen
																		Controller controller = Controller.getController();
																		final Activity activeActivity = controller.getActiveActivity();
																		// The closing message appears only if this screen is
																		// still the controller's active activity, which
																		// onResume sets and onPause clears; if the user has
																		// left, nothing is shown and no exit is requested.
																		if(activeActivity != null && activeActivity.equals(SettingsActivity.this))
																		{
																			// Stored in the dialog field; pressing OK triggers
																			// the exit request.
																			dialog = controller.message(SettingsActivity.this, 
																					"Successful unregistration  done. The Belrilor Reader will now close.", "OK", 
																					new Runnable() {
																					@SuppressWarnings("deprecation")
																					@Override
																					public void run() 
																					{
																						activeActivity.runOnUiThread(new Runnable(){
																							public void run() {
																								Activity activeCtx = controller.getActiveActivity();
																								Intent homeIntent = new Intent(activeCtx, HomeActivity.class);
																								homeIntent.putExtra("requestExit", true);
																								// HomeActivity receives requestExit=true, and
																								// FLAG_ACTIVITY_CLEAR_TOP removes the activities
																								// above an existing HomeActivity instance in the
																								// task.
																								homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																								activeActivity.startActivity(homeIntent);
																							}
																						});
																					}
																				});
																			dialog.show();
																		}
																	}
																});
															}
															else
															{
																//alert that the deregistration failed
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		// On failure the text comes from
																		// getAccountErrorMessage(), and closing the dialog
																		// does nothing further.
																		Dialog dialog = ((Controller)controller).message(SettingsActivity.this, 
																				getAccountErrorMessage(), "OK", null);
																		dialog.show();
																	}
																});
															}
														}
													});
					
												}
										    });
										}
									};
									Thread thread = new Thread(m_productCheck);
									thread.start();
								}
						    });
							}
						};
				// The "no" action is null, so declining does nothing; the click counts as handled
				// either way.
				controller.yesno(SettingsActivity.this, deRegisterMessageConfirmation, goToProduct, null);
				bResult = true;

			}
		}

		return bResult;
	}
     
    @Override
	protected void onResume() 
    {
		super.onResume();
		// Registering as active lets the deregistration success path recognize this screen.
		mController.setActiveActivity(this);
		
		Controller controller = Controller.getController();
		String loggedInUser = controller.getGlobalValue("/RegistrationScreen/User", null);
		// A null, empty or whitespace-only stored user disables the deregister entry.
		if(loggedInUser != null && loggedInUser.trim().length() > 0)
		{
			deregisterPreference.setEnabled(true);
		}
		else
		{
			deregisterPreference.setEnabled(false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// Clearing the active activity here makes a pending deregistration skip its closing
		// message.
		Controller.getController().setActiveActivity(null);
		
		if(progressbar != null)
		{
			progressbar.dismiss();
		}
		
        // While userInfo is on, this screen is saved as the last viewed history entry.
        if (Controller.getController().getApplicationState().getGlobalBoolean("userInfo")) 
        {
        	SettingsHistoryScreenEntry screen = new SettingsHistoryScreenEntry();
        	Controller.getController().saveLastViewedScreenHistoryEntry(screen);
       }   
	}
	
	private void dbgLog(String caller) {
		Log.d(LOG_TAG,caller);
	}
}

/*
 * Shows release notes in the inherited WebView, preferring a live download, then a cached copy,
 * then a bundled asset. onCreate wires up the header and the close icon and hands source selection
 * to controller.showBusy. That block calls downloadReleaseNotes when a connection is available,
 * falls back to getFileFromLocalSystem, and posts the WebView load and the dialog dismissal
 * through runOnUiThread. The download and the cache both use the RELNOTES folder and a file named
 * after the reader version, so a successful download becomes the next offline copy.
 * shouldSaveHistory is shared by the close icon, the back key and onPause to decide whether this
 * screen is saved as the last viewed one.
 */
package com.belrilor.android.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.ReleaseNotesHistoryScreenEntry;
import com.belrilor.mdp.art.DataSource;
import com.elrevio.AdPlatform.RSAdHostView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReleaseNotesActivity extends WebActivity
{
	public static final String DOCID_RELEASE_NOTES = "RELNOTES";
	private RSAdHostView adHostView;
	private View contentView;
	private ProgressDialog progressDialog;
	/**
	 * Cleared by the close icon and the back key, so that onPause, which runs as the activity
	 * leaves, skips saving this screen as the last viewed one.
	 */
	private boolean shouldSaveHistory = true;
	/**
	 * Connect and read timeout in milliseconds: 15 * 1000 = 15000, so a stalled server gives up
	 * after fifteen seconds and the local fallback is used instead.
	 */
	private final int TIMEOUT_LIMIT = 15*1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
        contentView = (View) findViewById(R.id.web_frame);
        controller.setAdValuesOnCreate(adHostView, contentView, this);
        
        TextView label = (TextView) findViewById(R.id.label);
        if (label != null)
        {
            label.setText("In This Release");
        }

        ImageView viewIcon = (ImageView) findViewById(R.id.icon);
        if(viewIcon!=null)
        {
        	viewIcon.setVisibility(View.GONE);
        	viewIcon.setImageResource(R.drawable.cart_selected_32x32);
        }        
        
        ImageView closeIcon = (ImageView) findViewById(R.id.close);
        closeIcon.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Turning history off and deleting currentscreen.cur together mean a deliberate
                // close leaves no record of this screen to return to.
                shouldSaveHistory = false;
                DataSource.getInstance().delete("CRSRDATA", "currentscreen.cur");
                finish();
            }
        });

        progressDialog = controller.showBusy(this, new Runnable()
        {

            @Override
            public void run()
            {
            	// After a successful download the page is still loaded from the web URL; the
            	// downloaded file only serves later offline visits.
            	boolean isWebURL = true;
            	String sourceInformation = controller.getReleaseNotesWebURL();
            	boolean status = false;
            	if(controller.isInternetConnectionAvailable()==true){
            		status = downloadReleaseNotes(sourceInformation);
            	}
            	// status stays false both when there is no connection and when the download fails,
            	// and either way the cached copy for the current reader version is tried next.
            	if(!status){
            		sourceInformation = getFileFromLocalSystem();
            		// A null result from a read error counts as missing, as does an empty or
            		// whitespace-only one, and either sends the view to the bundled asset.
            		if(sourceInformation == null || sourceInformation.trim().length()<=0){
            			sourceInformation = "file:///android_asset/releasenotes.html";
            			isWebURL = true;
            		}else{
            			// Cached content is an HTML string rather than an address, so it must be
            			// loaded as data below.
            			isWebURL = false;
            		}
            	}
            	
            	// Anonymous classes can only capture final locals, hence these copies of the
            	// chosen source and loading mode.
            	final boolean loadAsUrl = isWebURL;
            	final String content = sourceInformation;
            	runOnUiThread(new Runnable()
            	{

            	    @Override
            	    public void run()
            	    {
            	    	if(loadAsUrl){
            	    		webView.loadUrl(content); 
            	    	}else{
            	    		// The cached HTML is rendered as text/html in UTF-8 with no base URL.
            	    		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            	    	}
            	    }
            	});
                
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // onStop may already have dismissed the dialog and set the field to null,
                        // so both checks are needed before dismissing.
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }
	
	/**
	 * Downloads the release notes from the web server and stores them
	 * locally under the current reader version.
	 * @param fileUrl
	 * @return true if the download succeeded
	 */
	public boolean downloadReleaseNotes(String fileUrl){
		  OutputStream output = null;
		  InputStream input = null;
		  // Returns true only when the server answers 200 with a body and the whole body is copied
		  // without an exception; every other path returns false.
		  boolean status = false;
		  DataSource dataSource = DataSource.getInstance();		  
		  try {
		         URL url = new URL(fileUrl);  
		         HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		         // Starts the query
		         conn.setConnectTimeout(TIMEOUT_LIMIT);
		         conn.setReadTimeout(TIMEOUT_LIMIT);

		         int httpStatus = conn.getResponseCode(); 
		         // A non-200 answer returns before the RELNOTES folder is touched, so an existing
		         // cached copy survives.
		         if (httpStatus != HttpURLConnection.HTTP_OK) {
		                return status;
		         }else {
		        	 input = conn.getInputStream();
		         }

		         if (input != null) {
		        	 
		        	 // The folder is emptied first, so notes saved under an older reader version
		        	 // do not pile up beside the new file.
		        	 dataSource.removeDir("RELNOTES");
		        	 String version = dataSource.getReaderVersion().toString();
		        	 String release = version + ".html";
		        	 output = dataSource.openOutputStream(7, "RELNOTES", release);
		        	 byte[] buffer = new byte[8192];
		        	 int bytesRead = input.read(buffer);
		        	 // read returns -1 at end of stream, which ends the loop; each chunk of up to
		        	 // 8192 bytes is written as it is read.
		        	 while (bytesRead > 0) {
		        		 output.write(buffer, 0, bytesRead);
		        		 bytesRead = input.read(buffer);
		        	 }
		         }else {
		        	 return status;
		         }

		     } catch (Exception ex) {
		    	 Log.e("ReleaseNotes", "ReleaseNotes.downloadFile(String): unable to download file >> " + ex);
		    	 return status;
		     } finally {		    	 		    	 
		    	 // The finally block closes both streams on every exit, including the early
		    	 // returns above.
		    	 DataSource.close(input);
		    	 DataSource.close(output);
		     }
		  status = true;
		  return status;
	}
	/**
	 * Reads the cached notes for the current reader version into a String, returning null on an
	 * IOException.
	 */
	public String getFileFromLocalSystem(){
        InputStream in = null;
        final DataSource dataSource = DataSource.getInstance();
        try{
        	String version = dataSource.getReaderVersion().toString();
       	 	String release = version + ".html";
       	 	in = dataSource.openInputStream("RELNOTES", release);
       	 	StringBuffer buffer = new StringBuffer();
            byte[] data = new byte[4096];
            // If openInputStream yields null the loop never runs and an empty string is returned,
            // which onCreate treats as missing.
            while (in != null) {
            	int b = in.read(data);
                if( b == -1 )
                       break;
                    // Each chunk of up to 4096 bytes is decoded separately with the platform
                    // default charset.
                    buffer.append( new String( data, 0, b ) );
            }
            return buffer.toString();
        } catch( IOException e ){
        	Log.e("ReleaseNotes", "ReleaseNotes.getFileFromLocalSystem : unable to download file from Local System");
        } finally{
        	DataSource.close(in);
        }

		return null;
	}

	@Override
	protected void onResume(){
		// The active activity is set before super.onResume; then the ad view's local state is
		// reset and filled with this screen's panel, view name and an empty document id.
		Controller.getController().setActiveActivity(this);
		super.onResume();
		
		if(controller!=null && adHostView!=null)
	  	{
	  		controller.setAdValuesOnResume(adHostView, contentView, this);
	  		adHostView.clearLocalState();
	  		adHostView.setValueForLocalStateKey(this, "Panel", controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, controller.RELEASE_NOTES_SCREEN_VIEW_NAME, controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", controller.DOCUMENT_ID);

	  	}
	}
	@Override
	protected String getInitialUrl()
	{
		// Returns null because onCreate chooses and loads the content itself.
		return null;
	}

	@Override
	protected boolean needAccountVerification()
	{
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Controller ctrl = Controller.getController();
		// The entry is saved only when the global userInfo flag is set and the screen was not left
		// through the close icon or the back key.
		if (ctrl.getApplicationState().getGlobalBoolean("userInfo")
				&& shouldSaveHistory)
		{
			Controller.getController().saveLastViewedScreenHistoryEntry(new ReleaseNotesHistoryScreenEntry());
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			// The back key gets the same treatment as the close icon before the superclass handles
			// the key.
			shouldSaveHistory = false;
			DataSource.getInstance().delete("CRSRDATA", "currentscreen.cur");
			break;
		}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onStop()
    {
        // Dismissing here and nulling the field lets the busy block, which may finish later, skip
        // its own dismissal.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
        
    }
    
    /**
     * Left empty, so this screen does nothing when the base class asks for a tab update.
     */
    @Override
    protected void tabUpdate()
    {
	}

	/**
	 * Returns true with no items added, so this screen contributes no menu options.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		  	
	  	if(controller!=null && adHostView!=null)
	  	{
	  		controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
	  	}
	}

}

/*
 * Hosts a web page named by the intent extras "url" and "name", with an ad host view that the
 * controller configures on create, resume and configuration change. Links whose lowercased form
 * starts with a fixed prefix are intercepted. Their "u=" and "p=" tokens, split on '#' or '&',
 * either switch the stored account, store a new account and open AccountActivity, or open
 * AccountActivity in forgot-password mode, and the activity then closes. All other links go to
 * filterURL. openUrl posts the stored account and device details as form data to a given URL. On
 * pause, the current URL and name are saved as history when the "userInfo" global flag is set.
 */
package com.belrilor.android.install;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belrilor.android.history.EmbededWebHistoryScreenEntry;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.android.ui.MenuIds;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.WebActivity;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.util.ApplicationState;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.StringTokenizer;

import org.apache.http.util.EncodingUtils;

public class EmbeddedWebActivity extends WebActivity implements ExtraKeys, MenuIds
{
	private RSAdHostView adHostView;
	private View contentView;
	private String url;
	private String username;
	/**
	 * Filled only from intercepted links and kept across them; launchAccountActivity passes the
	 * username on as "useremail".
	 */
	private String password;
	private String extraname;
	
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
        contentView = findViewById(R.id.web_frame);
        controller.setAdValuesOnCreate(adHostView, contentView, this);
        
        // Get Extras
        Intent intent = getIntent();
        // Used as the window title, the history entry name and the ad view name.
        extraname = intent.getStringExtra("name");
        
        setTitle(extraname);
        
        // Set TextView
        TextView tv = (TextView) findViewById(R.id.label);
        tv.setText(intent.getStringExtra("name"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Write current page to history (if the user has agreed to allow user
        // tracking)
        if (Controller.getController().getApplicationState().getGlobalBoolean("userInfo")) {
            controller.saveLastViewedScreenHistoryEntry(createCurrentScreenHistoryEntry());
        }
    }

    private HistoryEntry createCurrentScreenHistoryEntry()
    {
        // Uses the web view's current URL, so pages reached after the initial one are what history
        // records.
        return new EmbededWebHistoryScreenEntry(webView.getUrl(), extraname);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        // Item id 14 is the one onOptionsItemSelected treats as Close.
        menu.add(0, 14, 0, "Close").setIcon(R.drawable.close);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = false;
        
        switch (item.getItemId())
        {
        // Only id 14 is handled here; every other id goes to the superclass.
        case 14:
            finish();
            rc = true;
            break;
            
        default:
            rc = super.onOptionsItemSelected(item);
            break;
        }
        
        return rc;
    }
    
    @Override
    protected String getInitialUrl()
    {
        Intent intent = getIntent();
        // Also kept in the url field.
        url = intent.getStringExtra("url");
        return url;
    }
    
    @Override
    protected boolean needAccountVerification()
    {
        return false;
    }
    
    @Override
    protected void cannotGoBack()
    {
        finish();
    }
    
    @Override
    protected WebViewClient getWebViewClient()
    {
        return new WebActivityWebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl)
            {
                // Returning true tells the WebView the host handled the URL, so it does not load
                // it itself.
                boolean rc = true;
                
                if(loadUrl.toLowerCase().startsWith("myskyscape")) {
                    Controller controller = Controller.getController();
                    String token;
                    // Example: "prefix#u=user1&p=pw1" yields tokens "prefix", "u=user1" and
                    // "p=pw1", so username becomes "user1" and password "pw1". Key matching
                    // ignores case, and the value is the text after the two-character key.
                    StringTokenizer st = new StringTokenizer(loadUrl, "#&");
                    while (st.hasMoreTokens()) {
                        token = st.nextToken();
                        if (token.toLowerCase().startsWith("u=")) {
                            username = token.substring(2);
                        } else if (token.toLowerCase().startsWith("p=")) {
                            password = token.substring(2);
                        }
                    }
                    
                    ApplicationState appState = controller.getApplicationState();
                    
                    // Both values must be non-blank after trimming; anything else falls through to
                    // forgot-password mode.
                    if( username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0 ) {
                    	// Check for an existing account.
                    	String oldusername = controller.getGlobalValue("/RegistrationScreen/User", "");
                    	// A non-blank stored user plus the valid flag counts as an existing
                    	// account, which the controller switches rather than overwriting the
                    	// stored values here.
                    	if( oldusername.trim().length() > 0 && appState.getGlobalBoolean("/RegistrationScreen/Valid") ) {
                    		// We have a valid Belrilor account in place; switch it to the new one
	                        controller.onAccountChanged(true, username, password, oldusername, controller.getAccountActivity(), null);
                    		} else {
                    			// Store the username & password as if they were entered into the RegistrationScreen
                    			controller.setGlobalValue("/RegistrationScreen/User", username);
                    			controller.setGlobalValue("/RegistrationScreen/Password", password );
                    			appState.setGlobalBoolean("/RegistrationScreen/Valid", true);
                    	    	
                    	    	// Persists the new credentials and the valid flag before the
                    	    	// account screen opens.
                    	    	appState.save();
                    			
                    			launchAccountActivity( true, false );
                    		}
                    } else {
                    	// No credentials: open the account screen in forgot-password mode
                    	launchAccountActivity( false, true );
                    }
                    
                    // Every intercepted link closes this activity after the account steps.
                    finish();
                    
                } else {
                    // Process ourself as needed
                    rc = filterURL(view, loadUrl);
                }
                
                return rc;
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
                // Hides the progress bar, if present, before the shared page-finished handling.
                onPageLoadingDone(view, url);
            }
        };
    }
    
    private void launchAccountActivity( boolean newaccountcreated, boolean forgotpassword ) {
    	
    	// An account screen that is already open is closed first, so only the newly launched one
    	// remains.
    	if (controller.getAccountActivity() != null) {
            controller.getAccountActivity().finish();
        }
    	
    	Intent intent = new Intent(EmbeddedWebActivity.this, AccountActivity.class);
        intent.putExtra("newaccountcreated", newaccountcreated);
        intent.putExtra("forgotpassword", forgotpassword);
        intent.putExtra("useremail", username );
        startActivity(intent);
    }
    
    @Override protected void tabUpdate()
    {
    }
    
    @Override
    protected void openUrl(String template)
    {
        DataSource dataSource = DataSource.getInstance();
        
        // These locals shadow the fields and come from the stored registration values, defaulting
        // to empty strings.
        String username = controller.getGlobalValue("/RegistrationScreen/User", "");
        String password = controller.getGlobalValue("/RegistrationScreen/Password", "");
        String deviceType = dataSource.getDeviceName();
        String thePaidOrLiteOS = dataSource.getOsId();
        String keyNum = controller.getReaderKey();
        String readerVersion = dataSource.getReaderVersion().toString();
        
        // Each value is passed through Uri.encode, so "a@b" is sent as "a%40b" and '&' or '='
        // inside a value cannot break the field layout.
        String postData = "u=" + Uri.encode(username) + "&" + "p=" + Uri.encode(password) + "&" + "dt=" + Uri.encode(deviceType) + "&" + "os=" + Uri.encode(thePaidOrLiteOS) + "&" + "rk=" + Uri.encode(keyNum) + "&" + "v=" + Uri.encode(readerVersion);
        // postUrl sends a POST request with this UTF-8 body to the template URL.
        webView.postUrl(template, EncodingUtils.getBytes(postData, "UTF-8"));
    }
    
    @Override
    protected void onResume()
    {
    	// The activity is marked active before the superclass resume runs.
    	Controller.getController().setActiveActivity(this);
    	super.onResume();
    	
    	if( controller != null && adHostView != null )
    	{
    		controller.setAdValuesOnResume(adHostView, contentView, this);
    		
    		// panel, view name, and document id
            adHostView.clearLocalState();
            adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
            adHostView.setValueForLocalStateKey(this, extraname, Controller.VIEW_NAME);
            adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// Both the controller and the ad view must exist before the ad layout is adjusted to the
    	// new configuration.
    	if( controller != null && adHostView != null )
    	{
    		controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
    	}
    }
}

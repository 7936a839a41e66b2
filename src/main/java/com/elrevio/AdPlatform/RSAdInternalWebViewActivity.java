/*
 * Shows a web page full-screen inside the app. It reads the "url" and "title" extras from its
 * starting intent and builds a LinearLayout holding one WebView. It then loads the URL and
 * attaches RSInternalWebView so followed links stay in this view.
 */
package com.elrevio.AdPlatform;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class RSAdInternalWebViewActivity extends Activity {
	private String url;
	private String title;
	
  @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // getExtras() is used without a null check, so the activity must be started with extras.
        Bundle bundle = getIntent().getExtras();
        url = bundle.getString("url");
        title = bundle.getString("title");
        
        if (title==null && title !="null")
        	title = "Web";
        else
        	setTitle(title);
        
        LinearLayout mainView = new LinearLayout(this);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(
                	ViewGroup.LayoutParams.FILL_PARENT,
                	ViewGroup.LayoutParams.FILL_PARENT
                ));
        setContentView(mainView);
        
        WebView rsWebView = new WebView(this);
        rsWebView.setLayoutParams(new ViewGroup.LayoutParams(
            	ViewGroup.LayoutParams.FILL_PARENT,
            	ViewGroup.LayoutParams.FILL_PARENT
        ));
    	mainView.addView(rsWebView);
    	
    	// Without a url extra the view stays blank.
    	if (url != null)
    		rsWebView.loadUrl(url);
    	
    	rsWebView.setWebViewClient(new RSInternalWebView());
    }

}

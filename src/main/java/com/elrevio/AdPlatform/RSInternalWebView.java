/*
 * Keeps navigation inside the WebView: each link is loaded in place, and returning true stops the
 * system from opening it elsewhere.
 */
package com.elrevio.AdPlatform;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RSInternalWebView extends WebViewClient{
	
	 @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        view.loadUrl(url);
	        return true;
	    }
	
}

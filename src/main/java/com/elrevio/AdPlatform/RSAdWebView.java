/*
 * A WebView subclass with only the context-and-attributes constructor used when it is inflated
 * from XML.
 */
package com.elrevio.AdPlatform;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RSAdWebView extends WebView {

	
	public RSAdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
	
}

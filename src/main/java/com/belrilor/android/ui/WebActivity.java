/*
 * Shows site pages in a full-screen WebView, with the start URL, the account check and the tab
 * refresh hook left to subclasses. onCreate sets up the layout and WebView, then either loads the
 * initial URL or shows an alert that opens AccountActivity; onActivityResult picks up after that
 * screen closes. Every link goes through filterURL: site hosts load in the same WebView, and any
 * other URL goes to the controller's external viewer. The back key walks the WebView history, and
 * landing on the first entry reloads it.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.android.install.AccountActivity;

import java.util.Locale;

public abstract class WebActivity extends Activity implements MenuIds {

	protected BitmapDrawable mBackgroundBitmap;
	protected WebView webView;
	protected ProgressBar progressBar;
	/**
	 * Set by the back key and used up by the next onPageFinished, which reloads the page only if
	 * history is then at index 0.
	 */
	private boolean needsPotentialRefresh;
	/**
	 * Set whenever the first page is loaded or reloaded; filterURL clears it after calling
	 * tabUpdate for the next site link.
	 */
	private boolean needsPotentialUpdate;
	private ApplicationStateImpl applicationState;
	protected Controller controller;
	protected String viewName = "";
	protected String docId = "";

	protected abstract boolean needAccountVerification();
	protected abstract String getInitialUrl();
	protected abstract void tabUpdate();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.universe_page);
		
		controller = Controller.getController();
		applicationState = controller.getApplicationState();
		
		this.webView = (WebView)this.findViewById(R.id.webview);
		// The client is attached before any page loads, so that the first page's callbacks and
		// links also pass through it.
		this.webView.setWebViewClient(getWebViewClient());
		this.progressBar = (ProgressBar)this.findViewById(R.id.progress);
		if (this.progressBar != null) {
			progressBar.setIndeterminate(true);
		}

		final TextView label = (TextView)this.findViewById(R.id.label);
		if (label != null) {
			label.setEnabled(true);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			label.setSelected(true);
		}

		final View closeBtn = this.findViewById(R.id.close);
		if (closeBtn != null) {
			closeBtn.setOnClickListener(closeBtnClickListener);
		}

		final WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setNeedInitialFocus(true);
		settings.setSaveFormData(true);
		settings.setLoadsImagesAutomatically(true);

		// A null result, the default passed here, means no user name has been stored.
		final String userName = controller.getGlobalValue("/RegistrationScreen/User", null);
		// Two account checks run in order: no stored user, then a stored user not marked valid.
		// Each shows an alert whose runnable starts AccountActivity with request code 0, and
		// neither loads a page here.
		if (this.needAccountVerification() && userName == null) {
			final Runnable runnable = new Runnable () {
				public void run() {
					final Intent intent = new Intent(WebActivity.this, AccountActivity.class);
					WebActivity.this.startActivityForResult(intent, 0);
				}
			};
			controller.alert(this, "You need a Northwind account to install new resources", runnable);
		} else if (this.needAccountVerification() && !applicationState.getGlobalBoolean("/RegistrationScreen/Valid")) {
			final Runnable runnable = new Runnable () {
				public void run() {
					final Intent intent = new Intent(WebActivity.this, AccountActivity.class);
					WebActivity.this.startActivityForResult(intent, 0);
				}
			};
			controller.alert(this, "Your Northwind account information could not be verified", runnable);
		} else {
			// Marks the first page, so the next site link also calls tabUpdate.
			needsPotentialUpdate = true;
			this.openUrl(getInitialUrl());
		}

		// Runs on every path, including when only the account alert is shown.
		setWallpaper();
	}

	protected class WebActivityWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// Example: history [A, B], back from B sets the flag, and A finishes at index 0, so A
			// is reloaded. The flag is cleared right after, so the reload's own finish does not
			// trigger another reload.
			if (needsPotentialRefresh) {
				// After going back to the first page, reload it so it is up to date
				WebBackForwardList backForwardList = webView.copyBackForwardList();
				if (backForwardList.getCurrentIndex() == 0) {
					needsPotentialUpdate = true;
					webView.reload();
				}
				needsPotentialRefresh = false;
			}
			onPageLoadingDone(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			errorLoading();
		}

		@Override
		public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
			// Form data is always resent without asking the user.
			resend.sendToTarget();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// filterURL always returns true, so the WebView never follows a link on its own.
			return filterURL(webView, url);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a cancel, an inline message replaces the page only if the account is still
		// invalid, and nothing loads otherwise; any other result loads the initial URL.
		if (resultCode == RESULT_CANCELED) {
			if (!applicationState.getGlobalBoolean("/RegistrationScreen/Valid")) {
				final String message = "Your Northwind account information could not be verified.";
				final String html = "<html><head></head><body><p align=\"center\">" + message + "</p></body></html>";
				webView.loadData(html, "text/html", "utf-8");
			} 
		} else { 
			needsPotentialUpdate = true;
			this.openUrl(getInitialUrl());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 13 must match the case in onOptionsItemSelected.
		menu.add(0, 13, 0, "Refresh").setIcon(R.drawable.refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case 13: 
			// The scroll position is read before refresh and applied again afterwards.
			int x = this.webView.getScrollX();
			int y = this.webView.getScrollY();
			this.refresh();
			this.webView.scrollTo(x, y);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean result;
		// Back is always consumed here: with history it goes back and flags a refresh, and without
		// history it calls cannotGoBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				this.needsPotentialRefresh = true;
				webView.goBack();
			} else { 
				this.cannotGoBack();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode,event);
		}
		return result;
	}
	
	/**
	 * If no home activity is registered, nothing happens and this activity stays open.
	 */
	protected void cannotGoBack() {
		final HomeActivity homeActivity = controller.getHomeActivity();
		if (homeActivity != null) {
			homeActivity.showHome(this);
		}
	}

	protected WebViewClient getWebViewClient() {
		return new WebActivityWebViewClient();
	}

	protected void errorLoading() {
		webView.loadData("<html><head></head><body><h3>Failed to load.</h3><p>Either the server is down or there is no network connectivity at this time.  Please try again later.</p></body></html>", "text/html", "utf-8");
	}

	//****************************************************************************
	// Provide these to your child class
	//****************************************************************************
	protected void onPageLoadingDone(WebView webview, String url) {
	}

	protected void refresh() {
		this.webView.reload();
	}
	
	protected boolean filterURL(WebView webView, String url) {
		// The current load is stopped first, and the URL is then either loaded through openUrl or
		// handed off.
		webView.stopLoading();
		if (isSiteUrl(url)) {
			this.openUrl(url);
			if (needsPotentialUpdate) {
				tabUpdate();
				needsPotentialUpdate = false;
			}
		} else {
			controller.showExternalUrl(url);
		}
		return true;
	}

	private static boolean isSiteUrl(String url) {
		final String host = Uri.parse(url).getHost();
		// A URL with no host is handled as external.
		if (host == null) {
			return false;
		}
		// Matching ignores case and accepts exact hosts or subdomains: "Shop.X" becomes "shop.x",
		// which matches listed domain "x" through the suffix ".x", while "notx" matches neither
		// test.
		final String lowerHost = host.toLowerCase(Locale.US);
		for (String domain : new String[] {"mainsite.example", "secondsite.example", "thirdsite.example"}) {
			if (lowerHost.equals(domain) || lowerHost.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	protected void openUrl(String url) {
		this.webView.loadUrl(url);
	}

	/**
	 * Sets the controller's wallpaper bitmap, centred, as the window background and keeps a
	 * reference in mBackgroundBitmap; a null bitmap leaves the background as it was, and
	 * exceptions are only printed.
	 */
	protected void setWallpaper() {
		Window wnd = getWindow();

		try {
			final Controller controller = Controller.getController();
			final Bitmap bmp = controller.getWallPaper();
			if(bmp != null) {
				BitmapDrawable newBitmapDraw = new BitmapDrawable(bmp);
				if(newBitmapDraw != null) {
					newBitmapDraw.setGravity(Gravity.CENTER);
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

	private View.OnClickListener closeBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Only the close id does anything.
			final int id = view.getId();
			switch (id) {
			case R.id.close:
				doClose(view);
				break;
			}			
		}
	};

	public void doClose(View v) {
		// RESULT_OK is set before finish so that the caller receives it.
		this.setResult(RESULT_OK);
		finish();
	}

}

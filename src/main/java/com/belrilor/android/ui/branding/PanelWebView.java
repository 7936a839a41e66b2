/*
 * Hosts a WebView that loads the web element's URL, with a progress overlay while pages load, an
 * optional close control and the same button row as the message panel. init inflates the layout,
 * wires the WebViewClient, starts loading, then sets up progress, settings and buttons. The inner
 * client keeps navigation inside this WebView, shows or hides the progress frame and swaps in a
 * fixed error page on failure. Button clicks map the button id back to the element's button array,
 * and the back key first steps back through page history.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.belrilor.android.ui.R;
import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.WebElement;

import java.util.Timer;
import java.util.TimerTask;

		public class PanelWebView extends RelativeLayout implements View.OnClickListener  {

			private OnPanelActionListener panelActionListener;
			private PanelActivity panelActivity;
			private RelativeLayout panelWebView;
			private WebView webView;
			private WebElement webElement;

			private LinearLayout buttonLayout;
			

			public PanelWebView(PanelActivity panelActivity, WebElement webElement, OnPanelActionListener panelActionListener) {
				this(panelActivity, null, webElement, panelActionListener);
			}

			private PanelWebView(PanelActivity panelActivity, AttributeSet attrs, WebElement webElement, OnPanelActionListener panelActionListener) {
				super(panelActivity, attrs);
				this.panelActivity = panelActivity;
				this.webElement = webElement;
				this.panelActionListener = panelActionListener;
				init();
			}

			private void init() {  
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li;
				li = (LayoutInflater) panelActivity.getSystemService(inflater);
				panelWebView = (RelativeLayout) li.inflate(R.layout.panel_web_view, this);
				
				webView = (WebView) panelWebView.findViewById(R.id.webview);
					
				webView.setWebViewClient(getWebViewClient());
				webView.loadUrl(webElement.getUrl());
				
				buttonLayout = (LinearLayout)panelWebView.findViewById(R.id.button_view);
							
				progressBarLayout = (RelativeLayout)panelWebView.findViewById(R.id.progress_frame);
				progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress);
				if (this.progressBar != null) {
					this.progressBar.setIndeterminate(true);
				}
				// The frame starts hidden and is shown only between onPageStarted and
				// onPageFinished.
				progressBarLayout.setVisibility(View.GONE);
				
				// The close control is optional in the layout; when present, its clicks go through
				// closeBtnClickListener.
				View closeBtnView = findViewById(R.id.close);
				if (closeBtnView != null) { 
					closeBtnView.setOnClickListener(closeBtnClickListener);
				}
				
				
				
				WebSettings settings = webView.getSettings();
				
				// JavaScript may run and may open windows by itself; form data is saved between
				// visits.
				settings.setJavaScriptEnabled(true);
				settings.setNeedInitialFocus(true);
				settings.setSaveFormData(true); 
				
				settings.setLoadsImagesAutomatically(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				
				ButtonElement[] buttonElement = webElement.getButtons();
				if(buttonElement.length > 0){
					addButton(buttonElement);
				}      
				
			}
			
				
			protected WebViewClient getWebViewClient() {
				return new WebActivityWebViewClient();
			}

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean retVal;

				// Back moves through page history while there is any; otherwise default key
				// handling applies.
				if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
					webView.goBack();
					retVal = true;
				} else {
					retVal = super.onKeyDown(keyCode, event);
				}

				return retVal;
			}


			protected ProgressBar progressBar;
			private RelativeLayout progressBarLayout;


			/*
			 * The base webview web client. All unknown event will bubble up to this.
			 */
			protected class WebActivityWebViewClient extends WebViewClient {
				@Override
				public void onPageStarted(WebView wv, String url, Bitmap favicon) {
					// The check is on the bar, but the whole frame is what gets shown or hidden.
					if (progressBar != null) {
						progressBarLayout.setVisibility(View.VISIBLE);
					}
				}

				@Override                   
				public void onPageFinished(WebView view, String url) {
					if (progressBar != null) {
						progressBarLayout.setVisibility(View.GONE);
					}
					// Hook for subclasses; it is empty here.
					onPageLoadingDone(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Any load error replaces the page with a static failure message built from a
					// string.
					errorLoading();
				}
				
				@Override
				public void onFormResubmission (WebView webView, Message dontResend, Message resend){
					// Resubmission is always allowed, so reloading a posted form resends it
					// without asking.
					resend.sendToTarget();
					return;
				}
						
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					// Loading every link here and returning true keeps navigation in this WebView
					// instead of handing it to another app.
					webView.loadUrl(url);
					return true;
				}
				

				protected void onPageLoadingDone(WebView webview, String url) {
				}

				protected void errorLoading() {
					webView.loadData("<html><head></head><body><h3>Failed to load.</h3>" +
							"<p>Either the server is down or there is no network connectivity at this time.  Please try again later.</p></body></html>", "text/html", "utf-8");
				}
			}
			
			
			/**
			 * Dispatches by view id, so only the close control calls doClose.
			 */
			private View.OnClickListener  closeBtnClickListener = new View.OnClickListener() { 
				public void onClick(View v) { 

					int id = v.getId(); 
					switch (id) { 
					case (R.id.close):
					{   
						doClose(v);
					}
					}
				} 
			};
			
			public  void doClose(View v) {
			    Toast.makeText(this.panelActivity,"Add close Action here !!!",100).show();
			 	
			} 
			
			/**
			 * Builds the same layout as the message panel: one stretchable row with the width
			 * split evenly, ids equal to array indexes, and timed buttons re-enabled on the UI
			 * thread.
			 */
			private void addButton(ButtonElement[] buttonElements) {
				   
				if(buttonElements == null || buttonElements.length == 0) 
					 return;			
				
				
				int buttonCount = buttonElements.length;
				buttonLayout.setVisibility(View.VISIBLE);

				final TableLayout tableLayout = new TableLayout(panelActivity);
				// For example, 900 pixels and two buttons give 450; before layout getWidth is 0.
				tableLayout.setLayoutParams(new TableLayout.LayoutParams(getWidth() / buttonCount, TableLayout.LayoutParams.WRAP_CONTENT));

				TableRow tableRow = new TableRow(panelActivity);
				for(int i =0; i < buttonElements.length; i++){ 
					ButtonElement buttonElement = buttonElements[i];
					  
				        tableLayout.setColumnStretchable(i, true);
					int t=0xFF000000;
					if(buttonElement.getTextColor() !=-1){  
						t= PanelController.getHexadecimalColor(buttonElement.getTextColor());
					}
					 
					final Button buttonView = new Button(panelActivity); 
					buttonView.setText(buttonElement.getName());

					buttonView.setTextColor(t);
					buttonView.setId(i);
					buttonView.setTag((ButtonElement)buttonElement);
					buttonView.setOnClickListener(this);

					// Seconds scaled to milliseconds; for example, 2 gives 2000.
					long milliseconds = buttonElement.getMinDuration(); //This is in seconds;
					if(milliseconds > 0) {
						milliseconds*=1000;
						 
						buttonView.setEnabled(false);
						TimerTask task = new TimerTask() {
							public void run() {
								panelActivity.runOnUiThread(new Runnable() {
									public void run() {
										buttonView.setEnabled(true);
									}
								});
							}
						};
					   Timer timer = new Timer();
					   timer.schedule(task,milliseconds);
					}		

					tableRow.addView(buttonView);
				}        
				tableLayout.addView(tableRow);
				buttonLayout.addView(tableLayout);
				requestLayout();
			}

			@Override
			public void onClick(View view) {

				if (view instanceof Button) {
					// The id set in addButton is the button's index, which picks the matching
					// element from a fresh getButtons call, so that call must return the buttons
					// in the same order.
					int id = view.getId();
				
					ButtonElement[] btn = null;
					btn = this.webElement.getButtons();
						panelActionListener.onButtonClick((ButtonElement)btn[id]);
					
				}	
			}


		}

/*
 * Shows the about page of one title in a BrowserView, taking the title from the intent's document
 * id or else the active title. onCreate builds the HTML from up to three sources, in order of
 * preference: a topic found in the title under one of three about paths, the about/about.htm file
 * read through DataSource with comments stripped and %s filled with the release date, and finally
 * a generated page with name and version. The chosen HTML is kept so onConfigurationChanged can
 * show it again. Link clicks go to the controller as external URLs, and a double tap opens a font
 * size dialog.
 */
package com.belrilor.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserImage;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Activity that shows the about information for a title.
 * Set the intent extra "HOME_ABOUT_DOCID" to specify the docid of the title for which the 
 * about entry should be displayed.  If not specified the active title will be used.
 */
public class TopicAboutActivity extends ActiveActivity
{
	/**
	 * Intent extra key; its value is a document id passed to Controller.getTitle.
	 */
	public static final String HOME_ABOUT_DOCID = "HOME_ABOUT_DOCID";

	private Title title;
	private BrowserView browserView;
	/**
	 * Final HTML shown; kept so onConfigurationChanged can set it again.
	 */
	private String data;
	
	/**
	 * Last font size dialog opened by a double tap; used so a second one is not opened while it is
	 * showing.
	 */
	private FontSizeSelectionDialog mFontSizeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		browserView = new BrowserView(this);
		setContentView(browserView);
		
        // Get the information we need to find the title
        Intent intent = this.getIntent();
        String documentId = intent.getStringExtra(HOME_ABOUT_DOCID);
        Controller controller = Controller.getController();
        if(documentId != null) {
            title = controller.getTitle(documentId);
        } else {
        	title = controller.getActiveTitle();
        }

        Browser browser = browserView.getBrowser();
        float fontSize = 16;
        browser.setFontSize((int)fontSize);

        // With no title (unknown id or no active title) only an error message is shown, and no
        // listener or double-tap action is installed.
        if (title == null) {
			displayContentNotAvailable(browser);
			return;
        }
        
        final ImageCache imageCache = new ImageCache(title);

    	browser.setUrlListener(new UrlListener() {
			@Override
			public void doneLoading() {
			}
			@Override
			public void refreshUrl(String url) {
			}
			@Override
			public void urlSelected(String url) {				
				controller.showExternalUrl(url);				
			}
			@Override
			public void nextSection() {
			}
			@Override
			public void previousSection() {
			}
			@Override
			public AbstractImage readImageFromURL(String url) {
				String lowerCaseUrl = url.toLowerCase();
				// Any URL starting with picts/ or ../picts/, in any case, gets the same logo from
				// getLogo, which may be null; e.g. "../PICTS/banner.gif" returns the logo.
				if (lowerCaseUrl.startsWith("picts/") || lowerCaseUrl.startsWith("../picts/"))  {
					return getLogo(title);
				}
				return imageCache.readImageFromURL(url);
			}
    	});

        browserView.setDoubleClickAction(new Runnable() {
        	@Override
        	public void run() {
                
        		// A new dialog is made only when none exists or the previous one is no longer
        		// showing, so double taps while it is open do nothing.
        		if( mFontSizeDialog != null ) {
        			if (!mFontSizeDialog.isShowing() ) {
        				mFontSizeDialog = null;
                		mFontSizeDialog = new FontSizeSelectionDialog(TopicAboutActivity.this, browserView.getBrowser());
                		mFontSizeDialog.show();
        			}
        		}
        		else { 
            		mFontSizeDialog = new FontSizeSelectionDialog(TopicAboutActivity.this, browserView.getBrowser());
            		mFontSizeDialog.show();
        		}
        	}
		});
        
		String localHtmlDataString = null;
        String version = null;
        String date = null;

		setTitle( "About " + title.getDisplayName() );
		
	    DataSource dataSource = DataSource.getInstance();
	    
		InputStream aboutHTMLStream = null;
		try {
		    // The platform instance is cast to SimpleDateFormat so the fixed yyyy.MM.dd pattern
		    // can be applied.
		    DateFormat dateFormat0 = DateFormat.getInstance();
		    SimpleDateFormat dateFormat = (SimpleDateFormat)dateFormat0;
		    dateFormat.applyPattern("yyyy.MM.dd");
		    
		    // For this document id no date or version is read, leaving both null for the fallback
		    // page.
		    if (!title.getDocumentId().equals("K2UFDATA")) 
		    {
		        String sDate = dateFormat.format(title.getReleaseDate());
		        date = new String( sDate );
		        version = title.getVersion();
		    }

			// Any exception in this block is logged and leaves localHtmlDataString as it stood,
			// null if the file was never decoded.
			aboutHTMLStream = dataSource.openInputStream(title.getDocumentId(),"about/about.htm");
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
	        byte buf[] = new byte[1024];
	        int len;
	        // Copies in 1024-byte chunks until read returns 0 or -1.
	        for (len = aboutHTMLStream.read(buf); len > 0; len = aboutHTMLStream.read(buf)) {
	        	bytesOut.write(buf, 0, len);
	        }
            byte b[] = bytesOut.toByteArray();
            // The bytes are decoded as ISO-8859-1.
            char[] str = EncodingConversions.iso8859ToUnicode(b, 0, bytesOut.size());
            localHtmlDataString = new String(str);
            // Strip HTML comments
            int index = localHtmlDataString.indexOf("<!--");
            // Each pass removes the first comment, e.g. "a<!--x-->b" becomes "ab"; an opening
            // marker with no closing one after it ends the loop and stays in the text.
            while (index >= 0) {
            	int index2 = localHtmlDataString.indexOf("-->", index);
            	if (index2 > index) {
                	localHtmlDataString = localHtmlDataString.substring(0,index) + localHtmlDataString.substring(index2+3);
            	} else {
            		break;
            	}
            	index = localHtmlDataString.indexOf("<!--");
            }
            
            // Replace every "%s" placeholder with the release date
            index = localHtmlDataString.indexOf("%s");
            // The search restarts from the beginning after each replacement, so every %s is
            // replaced; e.g. "Released %s" becomes "Released " followed by the yyyy.MM.dd date.
            while (index >= 0) {
            	localHtmlDataString = localHtmlDataString.substring(0,index) + date + localHtmlDataString.substring(index+2);
            	index = localHtmlDataString.indexOf("%s");
            }
            
        } catch (Exception e) {
			Log.w("TopicAboutActivity","onCreate()", e);
			e.printStackTrace();
        }
        finally 
        {
        	// Closed in finally so the stream is released whether reading succeeded or not.
        	if (aboutHTMLStream != null) {
        		try {
        			aboutHTMLStream.close();
        		} catch (Exception e) { }
        	}
		}
			
		try {
			Topic aboutTopic = null;
			// A topic found under any of these paths, tried in this order, replaces the text read
			// from the file above; only its first section is used.
			aboutTopic = title.getTopic("../about/about.html");
			if (aboutTopic == null) {
				aboutTopic = title.getTopic("../about/about.htm");
			}
			if (aboutTopic == null) {
				aboutTopic = title.getTopic("about/about.htm");
			}

			if (aboutTopic != null) {			
				byte[] b = aboutTopic.getSection(0);
				char[] str = EncodingConversions.iso8859ToUnicode(b, 0, b.length);
				localHtmlDataString = new String(str);				
			}
		} catch ( Exception e ) {
			// not a big deal, we just won't use it
		}			
		
		// The generated page is used only when neither the file nor a topic gave any text.
		if (localHtmlDataString == null) {
	        StringBuffer sb = new StringBuffer();
	        sb.append("<html><head></head><body>");
	
	        sb.append("<h2>About ");
	        sb.append(title.getDisplayName());
	        sb.append("</h2><p><b>Version: ");
	
	        // With version 2.1 and a date the line reads "2.1/" then the date; otherwise whichever
	        // of the two exists, or a notice when neither does.
	        if (version != null && date != null) {
	            sb.append(version);
	            sb.append('/');
	            sb.append(date);
	        } else if (date != null) {
	            sb.append(date);
	        } else if (version != null) {
	            sb.append(version);
	        } else {
	            sb.append("(no version information available)");
	        }
	
	        sb.append("</b></p><p>Powered by Acmesoft</p>");
	
	        sb.append("<p>&nbsp;</p>");
	
	        sb.append("<p><font size=\"-2\">Acmesoft is a registered trademark.</font></p>");
	
	        sb.append("<p><font size=\"-2\">\u00a9 1998-2009. All rights reserved.</font></p>");
	
	        sb.append("<p><font size=\"-2\">Protected by U.S. Patent #6,389,461 &amp; #1,251,683.</font></p>");
	
	        sb.append("<p><font size=\"-2\">Additional patents pending.</font></p>");
	
	        sb.append("<p>&nbsp;</p>");
	
	        sb.append("<p>&nbsp;</p>");
	
	        sb.append("<p>The most trusted name in Mobile Medical Information.</p>");

	        sb.append("<p><font color=\"#FFAB00\">Visit us at <a href=\"http://www.acmesoft.example\">www.acmesoft.example</a></font></p>");
	
	        data = sb.toString();
		} else {
			data = localHtmlDataString;
		}
        browser.setText(data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Browser browser = browserView.getBrowser();
        BrowserPoint p = new BrowserPoint(0.0F, 0.0F);
        // Position and selected link are captured before the superclass call and restored after
        // the text is set again, so the reader stays at the same place after the change.
        int inputPosition = browser.getInputPosition(p);
        int link = browser.getSelectedHyperlink();

        super.onConfigurationChanged(newConfig);
        
        browser.setText(data);
        browser.setInputPosition(inputPosition, p);
        browser.setSelectedHyperlink(link);
	}
	
	/**
	 * Returns null when the logo cannot be opened or decoded; the stream is closed in either case.
	 */
	private AbstractImage getLogo(Title title) {
	    DataSource dataSource = DataSource.getInstance();
	    
		InputStream logoStream = null;
		AbstractImage image = null;
		try {
			logoStream = dataSource.openInputStream(title.getDocumentId(),"picts/logo.gif");
			Drawable drawable = Drawable.createFromStream(logoStream, "picts/logo.gif");
			image = new BrowserImage(drawable);
		} catch (Exception e) {
			// not a big deal, we just won't use it
		}
        finally 
        {
        	if (logoStream != null) {
        		try {
        			logoStream.close();
        		} catch (Exception e) { }
        	}
		}
		return image;
	}
	
	/**
	 * Shown only when no title could be found.
	 */
	private void displayContentNotAvailable(Browser browser) {
		browser.setText("<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Acmesoft Support.<p>");
	}
}

/*
 * Shows a block of text from the launching intent in a custom browser view, with an ad view
 * handled through the shared Controller. onCreate reads the "browsertext", "name" and "docid"
 * extras, sets up ads, and places the browser view in a frame before loading the text. A double
 * tap opens a font size dialog. Only in-page "#" links are handled; they scroll to their anchor,
 * and the other UrlListener callbacks do nothing. Each resume, and each configuration change,
 * passes the ad values on again. On resume the ad view's local state is also reset to the view
 * type, entry name and document id.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserRect;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.elrevio.AdPlatform.RSAdHostView;

public class MapInfoActivity extends Activity implements UrlListener {
    
    // Browser View
    private Browser browser;
    private BrowserView browserView;
    /**
     * May be null from the intent; setRemedyLocalState replaces null with an empty string.
     */
    private String indexEntryName;
    private String docId;
    
    private Controller controller;
    private RSAdHostView adHostView;
    private View contentView;
    
    /**
     * Kept so that a double tap while the dialog is already showing does not open a second one.
     */
    private FontSizeSelectionDialog mFontSizeDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_info);

        controller = Controller.getController();
        
        adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
        contentView = (View)findViewById(R.id.mapinfolayout);
        // Ad values are set up against both the ad view and the content layout before the browser
        // view is built.
        controller.setAdValuesOnCreate(adHostView, contentView, this);
        
        Intent intent = getIntent();
        String text = intent.getStringExtra("browsertext");
        indexEntryName = intent.getStringExtra("name");
        docId = intent.getStringExtra("docid");
        
        // --- browser code begin ---
        browserView = new BrowserView(this);
        browserView.setId(R.id.text);
        
        browserView.setDoubleClickAction(new Runnable() {
            public void run() {
                // A dialog that exists but is no longer showing is replaced by a new one; a
                // showing dialog is left alone.
                if(mFontSizeDialog != null) {
                    if(!mFontSizeDialog.isShowing()) {
                        mFontSizeDialog = null;
                        mFontSizeDialog = new FontSizeSelectionDialog(MapInfoActivity.this, browserView.getBrowser());
                        mFontSizeDialog.show();
                    }
                } else {
                    mFontSizeDialog = new FontSizeSelectionDialog(MapInfoActivity.this, browserView.getBrowser());
                    mFontSizeDialog.show();
                }                       
            }
        });
    
        FrameLayout frame = (FrameLayout)findViewById(R.id.browser_frame);
        frame.addView(browserView);
        
        browser = browserView.getBrowser();
        browser.setAntiAliasing(true);
        // Image scaling follows the global application flag rather than anything in the intent.
        boolean scaleImages = Controller.getController().getApplicationState().getGlobalBoolean("/Controller/ScaleImagesToFit");
        browser.setImageScaling(scaleImages);
        browser.setUrlListener(this);
        browser.setText(text);
    }

    // --- UrlListener code begin ---
    public void doneLoading() {
    }

    public void urlSelected(String url) {
        // Links that don't start with "#" are ignored. For "#x", the anchor is set and the view
        // scrolls to the focus rect's top-left, with the float coordinates cut to int.
        if (url.startsWith("#")){
            browser.setAnchor(url);
            BrowserRect fr = new BrowserRect();
            browser.getFocusRect(fr);
            browserView.scrollTo((int)fr.x, (int)fr.y);
        }
        
    }

    public void refreshUrl(String url) {
    }
    
    public void nextSection() {
    }

    public void previousSection() {
    }

    public AbstractImage readImageFromURL(String url) {
        // No images are loaded from URLs on this screen.
        return null;
    }
    // --- UrlListener code end ---
    
    public void onResume() {
        super.onResume();
        // controller is checked for null here even though onCreate always assigns it.
        if(controller != null)
            controller.setAdValuesOnResume(adHostView, contentView, this);

        setRemedyLocalState();
    }
    
    protected void setRemedyLocalState() {
        if (adHostView != null) {
            // Cleared first so that only the three keys set below remain.
            adHostView.clearLocalState();
            
            // The view type reported is the map drug summary type, not a type of its own.
            adHostView.setValueForLocalStateKey(this, Controller.MAP_DRUG_SUMMARY_VIEW_TYPE, Controller.VIEW_TYPE);
            
            // The empty string is written back to the field, so later calls also see it.
            if (indexEntryName == null)
                indexEntryName = "";
            adHostView.setValueForLocalStateKey(this, indexEntryName, Controller.VIEW_NAME);
            
            if (docId == null)
                docId = "";
            adHostView.setValueForLocalStateKey(this, docId, Controller.DOCUMENT_ID);
        }
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Forwards the new configuration so the ad layout can adjust to the change.
        if(controller != null) {
            controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this); 
        }
    }

}

package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.android.ui.widget.ScrollTextView;
import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.Colors;
import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayInputStream;

public class TopicDialog extends Dialog implements ExtraKeys
{
    private Activity activity;
	private Controller controller;
    private Reference currentRef;
    private Title title;
    private BrowserView browserView;
    private Topic currentTopic;
    private int currentSection;
	private ImageCache imageCache;

	private ScrollTextView titleName;
	private ScrollTextView headerName;
	private LinearLayout titleFrame;
	
    // Create a new topic dialog        
    //
    public TopicDialog(Activity activity, Reference ref)
    {
        // Create our object
        //
        super(activity);
        
        this.activity = activity;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Save the initial reference
        //
        this.currentRef = ref;
    }

    // Get the art title being displayed
    //
    public Title getArtTitle()
    {
		return title;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Show our dialog main
        //
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_dialog);
        
        // Get the title so we can show the branding information
        //
		controller = Controller.getController();
		title = controller.getActiveTitle();
		
		// Create the browser view
		//
		browserView = new BrowserView(getContext());
		browserView.setId(R.id.text);
		
		// Create the title frame layout and name
		//
		titleFrame = (LinearLayout) findViewById(R.id.title_frame);
	    headerName = (ScrollTextView) findViewById(R.id.header_text);
		titleName = (ScrollTextView) findViewById(R.id.title_above);
		
		// Add the browser view to the topic frame
		//
		FrameLayout frame = (FrameLayout) findViewById(R.id.browser_frame);
		frame.addView(browserView);
			
		imageCache = new ImageCache(title);
		    	
		// Get our browser
		//
		Browser browser = browserView.getBrowser();
		
		// Turn on anti-aliasing
		//
		browser.setAntiAliasing(true);
		
		// See if we scale to fit
		//
		boolean scaletofit = controller.getApplicationState().getGlobalBoolean("/Controller/ScaleImagesToFit");
		browser.setImageScaling(scaletofit);
		
    	// Set our listener to watch for urls posted
		//
    	browser.setUrlListener(new UrlListener() {
			@Override
			public void doneLoading() {
				browserView.setLoading(false);
			}
			
			@Override
			public void refreshUrl(String url) {
            	// Relative URLs are resolved against the topic currently shown, so currentRef must
            	// be updated before later links are followed.
            	Reference urlref = title.createReference(url, currentRef.getTopicUrl());
            	controller.showReference(urlref);
			}
			
			@Override
			public void urlSelected(String url) {
		    	
            	Topic topic = currentRef.getTopic();
                
            	// Track the hyperlink selected
            	//
            	TrackTopic.hyperlink(topic, url);
            	
				Reference ref = title.createReference(url, currentRef.getTopicUrl());
				// Formulary art-in-art links are shown in this same dialog with no history
				// producer, and the method returns without the normal navigation or dismissal.
				if (ref.isArtInArt()) {
					ArtInArtReference arref = new ArtInArtReference(topic, url);
					if (arref.isCallReference()) {
						// Track the art in art click to call
						controller.trackClickToCall(topic, arref.getPhoneNumber());
					} else if (arref.isFormularyBrandCoverageReference() ||
							arref.isFormularyBrandReference() ||
							arref.isFormularyMonographReference()) {
			        	showReference(arref.getFormularyPlanReference(), null);
			        	return;
					}
				}
            	controller.showReference(ref, controller.getPopupHistoryProducer());
            	// The dialog closes only when the link navigates to a real topic outside a popup;
            	// popups and anchor-only links leave it open.
            	if (ref.hasTopicUrl() && ! ref.isPopup()) {
            		dismiss();
            	}
        	}

			@Override
			public void nextSection() {
			}

			@Override
			public void previousSection() {
			}

			@Override
			public AbstractImage readImageFromURL(String url)
			{
				return imageCache.readImageFromURL(url);
			}
    	});
    	
        // Display the reference
        //
        showReference(currentRef);
    }

    
    
    // Add the history entry
    //
    protected void addHistoryEntry()
    {
		Browser browser = browserView.getBrowser();
        BrowserPoint p = new BrowserPoint(0.0F, 0.0F);
        int offset = browser.getInputPosition(p);
        TopicHistoryEntry entry = new TopicHistoryEntry(currentRef, offset, p, browser.getSelectedHyperlink(), 
        		browser.getPath(), browser.getInputValues());
        controller.addBackstackEntry(entry);
    }
    
    // Show the reference in the dialog
    //
    protected void showReference(Reference ref, Bundle data)
    {
    	// Show the reference as normal
    	//
    	showReference(ref);
    	
    	// Apply the data bundle
    	//
    	apply(data);
    }
    
    // Show the reference in the dialog
    //
    protected void showReference(Reference ref)
    {
        // Get the topic based on the reference
        //
        Topic t = ref.getTopic();
        // The anchor is read from the new reference for the flowchart node lookup; after the
        // swap below it is re-read from the new reference for scrolling.
        String anchor = ref.getAnchor();
        
        if (t != null) {
        	
        	int sectionOrdinal = controller.getInitialSectionOrdinal(ref);
        	
        	// Set the header
        	//
            String displayName = ref.getDisplayName();
            if (displayName != null) {
            	headerName.setText(displayName);
            } else {
                // The section name is the fallback header when the reference has no display name;
                // sectionOrdinal must be a valid index into getSectionNames.
                headerName.setText(t.getSectionNames()[sectionOrdinal]);
            }
            titleName.setText(title.getDisplayName());
            
            // Set the color scheme
            // 
            applyColorContext();
            
            // Get our browser
            //
    		Browser browser = browserView.getBrowser();
    		
            // Only reload when showing a different article or section
            //
            if (currentTopic == null || currentSection != sectionOrdinal ||
                !currentRef.getTopicUrl().equals(ref.getTopicUrl()) ||
                currentRef.getTitle() != ref.getTitle()) {

            	imageCache.clear();
            	
            	// Track the opening of this article
            	//
            	TrackTopic.show(ref);

            	// Get the next topic
            	//
            	currentTopic = ref.getTopic();
            	
            	// Get the topic data
            	//
                byte[] bytes = currentTopic.getSection(sectionOrdinal);
                
                // Assume the data will not readily be available yet
                //
                browserView.setLoading(true);
                
                // If this is a flowchart, set the flowchart data on the browser
                //
                String text = null;
                if (currentTopic.isFlowchartTopic()) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    browser.setFlowchartData(bais);
                    
                    // Get the node text for the anchor on the flowchart
                    //
                    text = browser.getNodeTextForAnchor(anchor);
                    
                    // Set the title
                    //
                    setTitle(t.getDisplayName());	// TODO: Need to change this to reflect node title if edited
                    
                } else {
                	// Formulary content depends on the plan selected per document, so it replaces
                	// the raw section bytes for the formulary section or single-tag topics.
                	if (currentTopic.isFormularyTopic() &&
                			(sectionOrdinal == title.getFormularySectionOrdinal()
                				|| currentTopic.isSingleTagTopic())) {
                		
                		// Ask formulary to handle this topic.
                		// This would look bad if we ever displayed the LCD.
                		//
                		text = getFormularyContentForPlan(ref);
                	} else {
                		text = new String(EncodingConversions.iso8859ToUnicode(bytes, 0, bytes.length));
                	}
                }
                
            	// Set the contents into the browser
            	//
                if (text == null) {
                	browser.setPath(null);
                } else {
                	browser.setText(text);
                }
            }

            // Save the article and section
            //
            currentRef = ref;
            currentSection = sectionOrdinal;
            
            // Do any anchoring
            //
            anchor = currentRef.getAnchor();
            if (anchor != null) {
                browser.setAnchor(anchor);
            }
            
            // Layout the views
            //
            browserView.requestLayout();
        }
    }
    
    // Apply the color context to the dialog
    //
    private void applyColorContext()
    {
		ColorContext colorContext = ColorContext.getInstance();		
		ColorScheme colorscheme = colorContext.getColorScheme();
		if (colorscheme != null) {
			Colors colors = colorscheme.getPopupHeaderColors();
			if (colors == null) {
				// Without popup header colors from the scheme, white text on the app's orange is
				// used; with no scheme at all the colors are left unchanged.
				colors = new Colors(Color.WHITE, activity.getResources().getColor(R.color.skyorange));
			}
			
			titleFrame.setBackgroundColor(PanelController.getHexadecimalColor(colors.getBackgroundColor()));
			headerName.setTextColor(PanelController.getHexadecimalColor(colors.getTextColor()));
			titleName.setTextColor(PanelController.getHexadecimalColor(colors.getTextColor()));
		}    	
    }
    
    // Apply the passed bundle values
    //
    public void apply(Bundle data)
    {
    	if (data == null) {
    		return;
    	}
    	
		Browser browser = browserView.getBrowser();

		// -1 means missing. The position is restored only when both x and y are present, and
		// offset may still be -1 when that happens.
		int offset = data.getInt("offset", -1);
		int linkOrdinal = data.getInt("hyperlinkid", -1);
		int x = data.getInt("x", -1);
		int y = data.getInt("y", -1);
		String[] inputValues = data.getStringArray("inputvalues");
		
		if (x != -1 && y != -1) {
			browser.setInputPosition(offset, new BrowserPoint(x,y));
		}
		
		if (linkOrdinal != -1) {
			browser.setSelectedHyperlink(linkOrdinal);
		}
		
		if (inputValues != null) {
			browser.setInputValues(inputValues);
		}
    }
    
	// Return selected plan name for formulary
	//
    private String getFormularySelectedPlan()
    {
        String planName = controller.getApplicationState().getStringValue(title.getDocumentId(),
        		"/Formulary/SelectedPlan");
		return planName;
    }
	
	// Return content for specific plan
	//
	private String getFormularyContentForPlan(Reference ref)
	{
		// Ask formulary to handle this topic.
		// This would look bad if we ever displayed the LCD.
		//
		String text = null;
		// Uses the active title's formulary, not this dialog's title field, although both are read
		// from the same controller.
		Formulary	formulary = controller.getActiveTitle().getFormulary();
		if (formulary != null) {
        	byte[] bytes = formulary.getTopicContent(getFormularySelectedPlan(), ref);
            text = new String(EncodingConversions.iso8859ToUnicode(bytes, 0, bytes.length));
		}
		return text;
	}
	
	// Intercept keys
	//
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The search key is consumed so a search cannot start while the topic dialog is open.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows one topic of the active title in a popup window, rendered by a BrowserView. onCreate
 * builds the browser, installs a UrlListener for images and link taps, then turns the "url" and
 * "ordinal" intent extras into a Reference for showReference. showReference loads the chosen
 * section as a flowchart, as formulary plan content or as ISO-8859 text, and records it in
 * currentRef. The listener and the formulary lookup both depend on currentRef. addHistoryEntry
 * captures the browser state for the controller's backstack, and apply restores that kind of state
 * from a Bundle.
 */
package com.belrilor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayInputStream;

/**
 * Activity used to display topics in a separate window
 * 
 */
public class TopicPopupActivity extends ActiveActivity implements ExtraKeys
{
	private Controller controller;
	private ViewGroup viewGroup;
	private BrowserView browserView;
	private Title title;
	/**
	 * Set by showReference; link handling resolves urls against its topic url, so a topic must be
	 * shown before any link is handled.
	 */
	private Reference currentRef;
	private ImageCache imageCache;

	/**
	 * @return the active title
	 */
	public Title getArtTitle()
	{
		return title;
	}


	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		controller = Controller.getController();
		this.title = controller.getActiveTitle();
		setContentView(R.layout.popup_topic);
		viewGroup = (ViewGroup)findViewById(R.id.topic_view);
		browserView = new BrowserView(this);
		browserView.setId(R.id.text);
		// Serves the images the browser requests through readImageFromURL below, looked up within
		// this title.
		imageCache = new ImageCache(this.title);

		Browser browser = browserView.getBrowser();
		browser.setAntiAliasing(true);
		boolean scaleImages = controller.getApplicationState()
				.getGlobalBoolean(
						"/Controller/ScaleImagesToFit");
		browser.setImageScaling(scaleImages);
		
		browser.setUrlListener(new UrlListener()
		{
			public AbstractImage readImageFromURL(String url)
			{
				return imageCache.readImageFromURL(url);
			}

			public void refreshUrl(String url)
			{
				// Resolves the url against the current topic and passes it to the controller
				// without the popup history producer.
				Reference ref = title.createReference(url, currentRef.getTopicUrl());
				controller.showReference(ref);
			}

			public void urlSelected(String url)
			{
				Topic topic = currentRef.getTopic();
				TrackTopic.hyperlink(topic, url);
				Reference ref = title.createReference(url, currentRef.getTopicUrl());
				// Call references are tracked as click-to-call and still shown by the controller.
				// Formulary brand, coverage and monograph references are swapped for the plan
				// reference and shown in this popup instead.
				if (ref.isArtInArt())
				{
					ArtInArtReference artInArtRef = new ArtInArtReference(topic, url);
					if (artInArtRef.isCallReference())
					{
						String number = artInArtRef.getPhoneNumber();
						controller.trackClickToCall(topic, number);
					}
					else if (artInArtRef.isFormularyBrandCoverageReference() || 
							 artInArtRef.isFormularyBrandReference() ||
							 artInArtRef.isFormularyMonographReference())
					{
						ref = artInArtRef.getFormularyPlanReference();
						showReference(ref);	
						return;	
					}
				}
				
				controller.showReference(ref, controller.getPopupHistoryProducer());
			}

			public void doneLoading()
			{
				browserView.setLoading(false);
			}

			// Section navigation is ignored in the popup.
			public void nextSection() {
			}

			public void previousSection() {
			}
		});
		viewGroup.addView(browserView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// -1 means no ordinal was passed. An anchor in the url takes priority, so with no anchor
		// and ordinal 3 the reference becomes ref.adjustFor(3).
		int ordinal = intent.getIntExtra("ordinal", -1);
		
		Reference ref = title.createReference(url, null);
		if (ordinal != -1 && !ref.hasAnchor())
			ref = ref.adjustFor(ordinal);
		showReference(ref);
	}
	
	protected void addHistoryEntry()
	{
		Browser browser = browserView.getBrowser();
		BrowserPoint scroll = new BrowserPoint(0.0F, 0.0F);
		int offset = browser.getInputPosition(scroll);
		
		// Stores the offset and scroll point from getInputPosition, plus the selected hyperlink,
		// path and input values, so the backstack can rebuild this view.
		TopicHistoryEntry entry = new TopicHistoryEntry(
				currentRef,
				offset, 
				scroll, 
				browser.getSelectedHyperlink(),
				browser.getPath(), 
				browser.getInputValues());
		
		controller.addBackstackEntry(entry);
	}
	
	protected void showReference(Reference ref, Bundle extras)
	{
		showReference(ref);
		// Restoring after the text is set makes the position, hyperlink and input values apply to
		// the new content.
		apply(extras);
	}

	protected void showReference(Reference ref)
	{
		Topic topic = ref.getTopic();
		// The anchor comes from the reference being shown.
		String path = null;
		if (ref != null)
			path = ref.getAnchor();

		if (topic != null)
		{
			int ordinal = controller.getInitialSectionOrdinal(ref);
			byte[] data = topic.getSection(ordinal);
			// Tracks only when the topic url or the title instance differs, so showing another
			// anchor of the same topic is not tracked again.
			if (this.currentRef == null ||
					!this.currentRef.getTopicUrl().equals(ref.getTopicUrl()) ||
					this.currentRef.getTitle() != ref.getTitle())
			{
				controller.trackTopic( topic);
				TrackTopic.show(ref);
			}
			
			// Must be set before the content is built, because getFormularyContentForPlan reads
			// currentRef.
			this.currentRef = ref;

			browserView.setLoading(true);
			Browser browser = browserView.getBrowser();

			String data2 = null;
			if (topic.isFlowchartTopic())
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				browser.setFlowchartData(bais);
				// For flowcharts the anchor selects which node's text is shown; no anchor gives a
				// null path here.
				data2 = browser.getNodeTextForAnchor(path);
			}
			else
			{
				// Formulary topics get plan-specific content only for the title's formulary
				// section or for single-tag topics; other sections fall through to plain text.
				if (topic.isFormularyTopic()  && (ordinal == title.getFormularySectionOrdinal() || topic.isSingleTagTopic()) )
				{
					data2 = getFormularyContentForPlan();
				}
				else
				{
					data2 = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
				}
			}
			
			// With no text, for example when the title has no formulary, the browser path is
			// cleared instead.
			if (data2 == null)
				browser.setPath(null);
			else
			{
				browser.setText(data2);
				if (path != null)
					browser.setAnchor(path);
			}
			viewGroup.requestLayout();
		}
	}

	public void apply(Bundle extras)
	{
		if (extras != null)
		{
			Browser browser = browserView.getBrowser();
			// Each value defaults to -1 when absent. The position is restored only when both x and
			// y are present, even if the offset itself is -1.
			int inputOffset = extras.getInt("offset", -1);
			int hyperLinkId = extras.getInt("hyperlinkid", -1);
			int x = extras.getInt("x", -1);
			int y = extras.getInt("y", -1);
			String[] values = extras.getStringArray("inputvalues");
			
			if (x != -1 && y != -1)
				browser.setInputPosition(inputOffset, new BrowserPoint(x, y));
			
			if (hyperLinkId != -1)
				browser.setSelectedHyperlink(hyperLinkId);

			if (values != null)
				browser.setInputValues(values);
		}
	}
	
	private String getFormularySelectedPlan()
	{
		ApplicationState app = controller.getApplicationState();
		// The selected plan is kept per document id in application state.
		return app.getStringValue(title.getDocumentId(), "/Formulary/SelectedPlan");
	}
	
	private String getFormularyContentForPlan()
	{
		// Returns null when the active title has no formulary.
		Formulary formulary = controller.getActiveTitle().getFormulary();
		String content = null;
		if (formulary != null)
		{
			String selectedPlan = getFormularySelectedPlan();
			byte[] data = formulary.getTopicContent(selectedPlan, 
							currentRef);
			content = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
		}
		return content;
	}
}

package com.belrilor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.EncodingConversions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An Activity class used to display a EULA (End User License Agreement)
 *
 */
public class EulaActivity extends ActiveActivity implements View.OnClickListener, ExtraKeys {

    /**
     * An Intent extra that when true causes the bottom buttons on the EULA
     * activity to be hidden (gone).
     * 
     */
    public static final String EXTRA_NOBUTTONS = "noButtons";
    /**
     * The default EULA to display if a document is not specified.
     */
    protected static final String EULAFILE = "/com/belrilor/mdp/ui/EULA.htm";
    /**
     * The controller
     */
    protected Controller controller;
    /**
     * The browser view used to display the legal information
     */
    protected BrowserView browserView;
    /**
     * A timer task to countdown the time required to read the information
     */
    protected TimerTask timerTask;
    /**
     * The HTML text of the legal information to display
     */
    protected String text;
    /**
     * The title for the legal information
     */
    protected Title title;
    /**
     * The url of the topic to for the legal information
     */
    protected String topicUrl;
    /**
     * The topic for the legal information
     */
    protected Topic topic;
    /**
     * The accept button
     */
    protected Button acceptButton;
    /**
     * The decline button.
     */
    protected Button declineButton;
    /**
     * A flag to indicate that the text should be read-to-end before the button
     * is enable.
     */
    protected boolean readToEnd;
    /**
     * The number of seconds the text should be read before the button is
     * enabled.
     */
    protected int readDuration;
    /**
     * An image cache for this application
     */
    protected ImageCache imageCache;
    /**
     * The selection dialog for changing the font size to be used when
     * displaying text
     */
    protected FontSizeSelectionDialog mFontSizeDialog;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getController();

        Intent intent = getIntent();
        topicUrl = intent.getStringExtra("topicurl");
        String acceptText = intent.getStringExtra("accepttext");
        String declineText = intent.getStringExtra("declinetext");
        readToEnd = intent.getBooleanExtra("readtoend", false);
        readDuration = intent.getIntExtra("readduration", 0);

        setUpUI();

        browserView = new BrowserView(this);
        browserView.setId(R.id.text);
        browserView.setDoubleClickAction(new Runnable() {

            public void run() {
                if (mFontSizeDialog != null) {
                    if (! (mFontSizeDialog.isShowing())) {
                        mFontSizeDialog = null;
                        mFontSizeDialog = new FontSizeSelectionDialog(EulaActivity.this,
                                browserView.getBrowser());
                        mFontSizeDialog.show();
                    }
                } else {
                    mFontSizeDialog = new FontSizeSelectionDialog(EulaActivity.this,
                            browserView.getBrowser());
                    mFontSizeDialog.show();
                }
            }
        });


        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.browser_frame);
        frameLayout.addView(browserView);

        imageCache = new ImageCache();

        Browser browser = browserView.getBrowser();
        browser.setAntiAliasing(true);
        browser.setImageScaling(false);
        browser.setFontSize(16);
        browser.setUrlListener(new UrlListener() {

            public void doneLoading() {
                browserView.setLoading(false);
                if (readDuration > 0) {
                    // The countdown starts only after rendering finishes, so the reading time is
                    // measured from when the text is visible. For example, a readDuration of 5
                    // schedules the task at 5000 ms.
                    timerTask = new TimerTask() {

                        public void run() {
                            runOnUiThread(new Runnable() {

                                // The task also resets readDuration to 0, so a later reload
                                // enables Accept straight away instead of restarting the wait.
                                public void run() {
                                    acceptButton.setEnabled(true);
                                    readDuration = 0;
                                    timerTask = null;
                                }
                            });
                        }
                    };
                    Timer timer = controller.getTimer();
                    timer.schedule(timerTask, readDuration * 1000);
                } else {
                    acceptButton.setEnabled(true);
                }
            }

            public void urlSelected(String url) {
                TrackTopic.hyperlink(topic, url);

                Reference urlRef = title.createReference(url, topicUrl);
                controller.showReference(urlRef);
            }

            public void refreshUrl(String url) {
                Reference urlRef = title.createReference(url, topicUrl);
                controller.showReference(urlRef);
            }

            public void nextSection() {
            }

            public void previousSection() {
            }

            public AbstractImage readImageFromURL(String url) {
                return imageCache.readImageFromURL(url);
            }
        });

        acceptButton = (Button) findViewById(R.id.accept);
        acceptButton.setOnClickListener(this);
        if (acceptText != null) {
            acceptButton.setText(acceptText);
        }

        declineButton = (Button) findViewById(R.id.decline);
        declineButton.setOnClickListener(this);
        if ((declineText == null) || (declineText.trim().length() == 0)) {
            declineButton.setVisibility(View.GONE);
        } else {
            declineButton.setText(declineText);
        }

        boolean noButtons = getIntent().getBooleanExtra(EXTRA_NOBUTTONS, false);
        if (noButtons) {
            // Hide the buttons at the bottom of the screen
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
        }

        initializeText(topicUrl);
        setBrowserText(browser);
    }

    /**
     * Sets the layout of this activity
     */
    protected void setUpUI() {
        setContentView(R.layout.eula);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // get important info about the browser before changing the UI
        Browser browser = browserView.getBrowser();
        BrowserPoint pt = new BrowserPoint(0, 0);
        int iPos = browser.getInputPosition(pt);
        int nSelLink = browser.getSelectedHyperlink();

        super.onConfigurationChanged(newConfig);

        setBrowserText(browser);

        // restore the interesting info.
        browser.setInputPosition(iPos, pt);
        browser.setSelectedHyperlink(nSelLink);
    }

    /**
     * Initializes the text to be displayed
     *
     * @param topicUrl If null, a default EULA is used. Otherwise the specified
     * topic is looked up and used as the EULA
     */
    protected void initializeText(String topicUrl) {
        String doc;
        Intent intent = getIntent();
        intent.getStringExtra("name");
        doc = intent.getStringExtra("docid");
        text = "";
        // The bundled EULA is used unless both a topic URL and a document id are given.
        if ((topicUrl == null) || (doc == null)) {
            text = controller.getResource(EULAFILE);
            TrackTopic.show(EULAFILE, null);
        } else {
            TitleManager titleManager = controller.getTitleManager();
            try {
                title = titleManager.getTitle(doc);
                if (title == null) {
                    text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>";
                } else {
                    topic = title.getTopic(topicUrl);
                    // Only the first section is shown, decoded as ISO-8859-1.
                    byte[] data = topic.getSection(0);
                    text = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
                    topic.getDisplayName();
                    imageCache.setTitle(title);
                    Reference ref = title.createReference(topic.getUrl(), null);
                    TrackTopic.show(ref);
                }
            } catch (Throwable t) {
                text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Support.<p>Error: " + t.getMessage();
            }
        }
    }

    /**
     * Sets the text to display in the browser
     * 
     * @param browser The browser in which the text is displayed
     */
    protected void setBrowserText(Browser browser) {
        // Cancelling a pending countdown here avoids a stale enable. doneLoading schedules it
        // again with any readDuration still remaining.
        if (timerTask != null) {
            // a read countdown is still running; restart it after loading
            timerTask.cancel();
            timerTask = null;
        }
        browserView.setLoading(true);
        // Accept stays disabled until loading finishes, and until any read countdown has run out.
        acceptButton.setEnabled(false);
        browser.setText(text);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        if (v == acceptButton) {

            if (readToEnd) {
                int bottom = browserView.getScrollY() + browserView.getHeight();
                Browser browser = browserView.getBrowser();
                // A tap while rendering is in progress is ignored, because the preferred height is
                // not final yet.
                if (browser.isLoading()) // the rendering isn't done yet
                {
                    return;
                }
                int actualBottom = browser.getPreferredHeight();
                // Read-to-end requires the bottom of the view to reach the full rendered height.
                // For example, scrollY 1200 plus height 800 gives 2000, which is not enough for
                // content 2400 high.
                if (bottom < actualBottom) {
                    // alert the user that they need to finish reading the EULA
                    Toast alert = Toast.makeText(this, "You must read this information in its entirety before closing this window.", 3000);
                    alert.show();
                    return;
                }
            }

            ApplicationState appState = controller.getApplicationState();
            // With no title, the default EULA was accepted, and a global flag records it.
            // Otherwise the title version and the current instance are stored per document.
            if (title == null) {
                appState.setGlobalString("eula", "done");
            } else {
                appState.setStringValue(title.getDocumentId(), "legalPolicyInitial", new Version(title.getVersion()).toString());
                appState.setLongValue(title.getDocumentId(), "legalPolicyOnce", appState.getGlobalLong("instance"));
            }
            appState.save();
            setResult(Activity.RESULT_OK);
        } else {
            onDeclineButtonClick();
        }
        finish();
    }

    /**
     * This method is used to provide a hook for the main activity to exit when
     * the decline button is hit.
     */
    protected void onDeclineButtonClick() {
        // The "requestExit" action in the result lets the caller tell a decline apart from a back
        // press, which returns an empty Intent.
        setResult(Activity.RESULT_CANCELED, new Intent("requestExit"));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}

package com.belrilor.mdp.ui.browser;

/**
 * What a browser reports to the screen that shows it.
 */
public interface UrlListener {
    /**
     * The page has been laid out and can be shown.
     */
    public void doneLoading();

    /**
     * The user selected a hyperlink.
     */
    public void urlSelected(String url);

    /**
     * The page asks to be replaced by another (meta refresh).
     */
    public void refreshUrl(String url);

    /**
     * The user moved past the right end of the page.
     */
    public void nextSection();

    /**
     * The user moved past the left end of the page.
     */
    public void previousSection();

    /**
     * Returns the image an img tag refers to, or null if there is none.
     */
    public AbstractImage readImageFromURL(String url);
}

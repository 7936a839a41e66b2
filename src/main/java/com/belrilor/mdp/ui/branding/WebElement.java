/*
 * Represents a named web element with an icon topic URL, a target URL, its buttons and an
 * explanation topic URL set after construction; TabElement compares web elements by name alone.
 */
package com.belrilor.mdp.ui.branding;

public class WebElement extends BaseElement
{

    public static final String KEY_EXPLANATION_SHOWN = "/WebElement/Explanation";

    private String iconTopicUrl;
    private String url;
    private ButtonElement[] buttons;
    private String explanationTopicUrl;
    
    public WebElement(String name, String sourceDocId, String iconTopicUrl, String url, ButtonElement[] buttons)
    {
        super(name, sourceDocId);
        this.iconTopicUrl = iconTopicUrl;
        this.url = url;
        // The buttons array is stored as given, so the caller and this element share it.
        this.buttons = buttons;
    }

    public void setExplanationUrl(String url)
    {
        explanationTopicUrl = url;        
    }
    
    /**
     * Returns null until setExplanationUrl has been called.
     */
    public String getExplationUrl()
    {
        return explanationTopicUrl;
    }

    public ButtonElement[] getButtons()
    {
        return buttons;
    }

    public String getIconTopicUrl()
    {
        return iconTopicUrl;
    }

    public String getUrl()
    {
        return url;
    }
}

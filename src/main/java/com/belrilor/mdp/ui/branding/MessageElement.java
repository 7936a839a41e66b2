/*
 * Holds a message shown from a topic URL, with an icon topic, a set of buttons and an optional
 * explanation topic that is set after construction. getButtons returns the same array reference
 * that the constructor received.
 */
package com.belrilor.mdp.ui.branding;

public class MessageElement extends BaseElement {
  static final public String KEY_EXPLANATION_SHOWN = "/MessageElement/Explanation";

  private String iconTopicUrl;
  private String topicUrl;
  private ButtonElement[] buttons;
  /**
   * False until setInsideTabElement is called.
   */
  private boolean insideTabElement;
  private String explanationTopicUrl;
  
  public MessageElement(String name,
                        String sourceDocumentId,
                        String iconTopicUrl,
                        String topicUrl,
                        ButtonElement[] buttons) {
    super(name, sourceDocumentId);
    this.iconTopicUrl = iconTopicUrl;
    this.topicUrl = topicUrl;
    this.buttons = buttons;
  }

  public void setExplanationUrl(String topicUrl) {
    this.explanationTopicUrl = topicUrl;
  }
  
  public String getExplationUrl() {
    return explanationTopicUrl;
  }

  public ButtonElement[] getButtons() {
    return buttons;
  }

  public String getIconTopicUrl() {
    return iconTopicUrl;
  }
  
  public String getTopicUrl() {
    return topicUrl;
  }
  
  public boolean isInsideTabElement() {
    return insideTabElement;
  } 
  
  public void setInsideTabElement(boolean isInside) {
    insideTabElement = isInside;
  }
  
}

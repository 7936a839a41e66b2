/*
 * Section heading item with an image URL, a text colour and a background colour. The
 * three-argument constructor uses fixed default colours, and the five-argument one takes them from
 * the caller.
 */
package com.belrilor.mdp.ui.branding;

public class SectionHeaderElement extends ItemElement {
    
	public SectionHeaderElement( String name, String sourceDocId, String imageUrl ) {
		super(name, sourceDocId);
		imageNameURL = imageUrl;
		this.name = name;
		textColor = 7340032;  // Red
		backgroundColor = 16777215; // White
	}

	public SectionHeaderElement( String name, String sourceDocId, String imageUrl, int textColor, int backgroundColor) {
		super(name, sourceDocId);
		imageNameURL = imageUrl;
		this.name = name;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;		
	}
    
  public int getTextColor() {
      return textColor;
  }
  
  public int getBackgroundColor() {
      return backgroundColor;
  }	
  
  /**
   * Same value as getImageNameURL.
   */
  public String getImageUrl() {
      return imageNameURL;
 }      

  public String getName() {
    return super.getName();
  }

}

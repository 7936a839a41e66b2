package com.belrilor.mdp.ui.browser;

public class ArrowItem extends HtmlItem {
    
      	// Rectangle of the pressed recursion arrow.
    protected BrowserRect	recursionArrowRect;
    
    protected boolean 		downDirection;
  
      
    /**
      * Returns the stored recursion arrow rectangle, so callers can check whether
      * it should be highlighted.
      */
 
     BrowserRect getRecursionRect() {
     	return recursionArrowRect;
     }

    public ArrowItem(boolean downDirection) {
    		this.downDirection = downDirection;
    }
    
 /**
  * The itemPos argument is never read, and the arrow is always created pointing down.
  */
 static ArrowItem newArrowItem(float x, float y, float width, float height,  AbstractFont font, Line line, int itemPos) { 	
   	
    ArrowItem a = new ArrowItem(true);
    // The fields rect, font and line come from HtmlItem, so rect must already exist when this
    // runs.
    a.rect.set( x,  y,  width,  height) ;
    a.font = font;
    a.line = line;
    
    return a;
}

 public boolean isDownDirection() { return this.downDirection; }
}

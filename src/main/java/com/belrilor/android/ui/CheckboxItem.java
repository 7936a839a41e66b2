/*
 * Pairs a line of display text with an index ordinal for one checkbox row.
 */
package com.belrilor.android.ui;

class CheckboxItem  {
   private String text;
   private int ordinal;
   
   public CheckboxItem( int ordinal, String s ){
     this.ordinal = ordinal;
     text = s;
   }
   
   public String getText() {
     return text;
   }

   public int getOrdinal(){
      return ordinal;
   }
}

package com.belrilor.mdp.util.zip;

import java.io.IOException;

/**
 * Indicates that an error has occurred when reading a ZIP format
 * archive. 
 */

public final class ZipException extends IOException {

   /**
    * Creates the exception without a message.
    */
   public ZipException() {
      super();
   }

   public ZipException(String msg) {
      super(msg);
   }
}

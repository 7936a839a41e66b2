package com.elrevio.AdPlatformNetwork;

import android.graphics.drawable.Drawable;

/**
 * Receives an image asset decoded to a Drawable. On failure the drawable is null and error is set.
 */
public interface URLImageAssetConnectionWrapperListener {
	/**
	 * callbackContext is the context given with the request, so one listener can tell requests
	 * apart.
	 */
	public void receivedResponse(
			Drawable response,			//the Drawable
			String callbackContext,		//the command context in return
			Exception error				//errors
			);
}

package com.elrevio.AdPlatformNetwork;

/**
 * Receives an HTML asset as text. On failure the asset is null and error is set.
 */
public interface URLHTMLAssetConnectionWrapperListener {
	/**
	 * callbackContext is the context given with the request, so one listener can tell requests
	 * apart.
	 */
	public void receivedResponse(
			String response,			//the HTML asset
			String callbackContext,		//the command context in return
			Exception error				//errors
			);
}

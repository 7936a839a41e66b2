package com.elrevio.AdPlatformNetwork;

import org.json.JSONObject;

/**
 * Receives the JSON reply of a request. On failure the object is null and error is set.
 */
public interface URLConnectionWrapperListener {
	/**
	 * callbackContext is the context given with the request, so one listener can tell requests
	 * apart.
	 */
	public void receivedResponse(
			JSONObject myJSONObject,	//the server's reply
			String callbackContext,		//the command context in return
			Exception error				//errors
			);
}

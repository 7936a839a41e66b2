package com.elrevio.AdPlatformNetwork;

import java.io.InputStream;

/**
 * Receives a binary reply as a stream. On failure the stream is null and error is set.
 */
public interface URLBinConnectionWrapperListener {
	/**
	 * callbackContext is the context given with the request, so one listener can tell requests
	 * apart.
	 */
	public void receivedResponse(
			InputStream response,		//the binary reply
			String callbackContext,		//the command context in return
			Exception error				//errors
			);
}

package com.elrevio.AdPlatformNetwork;

/**
 * Told by a NetworkRunnable, on the network thread, that its request has finished. The runnable
 * holds the result (or the error) itself; the handler is expected to run it again with isLoaded
 * set, on the thread that should notify the listener.
 */
public interface NetworkRunnableHandler {
	/**
	 * response is the reply object; context identifies the request it answers.
	 */
	public void runnableReceivedResponse(NetworkRunnable runnable, Object response, String context);
}

package com.belrilor.mdp.install;

/**
 * Receives the result of an MDetailRedirectRequest. It is called on the
 * request's thread.
 */
public interface MDetailRequestListener
{
    /**
     * @param redirectUrl the url to open, or null
     * @param errorLevel "0" on success, "1" on failure
     * @param errorMessage the message sent by the server, or null
     */
    public void requestCompleted(String redirectUrl, String errorLevel, String errorMessage);
}

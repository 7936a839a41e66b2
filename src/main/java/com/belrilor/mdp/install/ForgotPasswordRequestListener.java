package com.belrilor.mdp.install;

/**
 * Receives the result of a ForgotPasswordRequest. It is called on the
 * request's thread.
 */
public interface ForgotPasswordRequestListener
{
    /**
     * @param errorLevel 0 if the password was sent, otherwise not 0
     * @param errorMessage the message to show when the errorLevel is not 0
     */
    public void requestCompleted(int errorLevel, String errorMessage);
}

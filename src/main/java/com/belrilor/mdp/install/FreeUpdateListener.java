package com.belrilor.mdp.install;

/**
 * Notified by the FreeUpdateClient when a background check of the free
 * resources has completed without an error.
 */
public interface FreeUpdateListener
{
    /**
     * Receives the finished check, from which its results can be read.
     */
    public void updateCompleted(FreeProductCheck freeProductCheck);
}

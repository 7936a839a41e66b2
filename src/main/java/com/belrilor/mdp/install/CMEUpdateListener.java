package com.belrilor.mdp.install;

/**
 * Notified by the CMEUpdateClient when the CME info has been synchronized.
 */
public interface CMEUpdateListener
{
    /**
     * Called once synchronization has finished, with the check that did it.
     */
    public void updateCompleted(CMEInfoCheck cmeInfoCheck);
}

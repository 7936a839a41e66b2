package com.belrilor.mdp.install;

/**
 * Notified by the MedAlertCountUpdateClient when the unread MedAlert count
 * has been retrieved.
 */
public interface MedAlertCountUpdateListener
{
    /**
     * Receives the finished check holding the retrieved unread count.
     */
    public void updateCompleted(MedAlertCountCheck medAlertCountCheck);
}

package com.belrilor.mdp.install;

/**
 * Notified by the MedAlertUpdateClient when a MedAlert check has completed.
 */
public interface MedAlertUpdateListner
{
    /**
     * Receives the finished check that the client ran.
     */
    public void updateCompleted(MedAlertUpdateCheck medAlertUpdateCheck);
}

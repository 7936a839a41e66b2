package com.belrilor.mdp.install;

/**
 * Notified when the device vars retrieved from the web server add, change
 * or remove a product var (see ProductCheck.parseDeviceVars).
 */
public interface SetVarListener
{
    public void varChanged(String creatorId, String varName, String value);

    public void varAdded(String creatorId, String varName, String value);

    /**
     * No value is passed, as the var no longer exists.
     */
    public void varRemoved(String creatorId, String varName);

    /**
     * Called after the vars have been updated.
     */
    public void varsChanged();
}

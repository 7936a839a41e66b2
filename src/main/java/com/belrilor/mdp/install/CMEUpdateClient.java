/*
 * CME client that never schedules routine checks: it starts a CMEInfoCheck only when the CME
 * manager has answers to submit, retries after five minutes when a start is refused or a check
 * fails, and on success passes the finished check to each live CMEUpdateListener before dropping
 * it.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.CMEManager;

import java.util.Vector;

public class CMEUpdateClient extends AbstractUpdateClient {
    
    /**
     * Set only when the manager accepts a check and cleared after a successful run's listeners are
     * told; cancelUpdate acts only while it is non-null.
     */
    private CMEInfoCheck updateResult;

    public CMEUpdateClient(AbstractUpdateManager updateManager) {
        super(updateManager);
    }

    public void addCMEUpdateListener(CMEUpdateListener listener) {
        addListener(listener);
    }

    public void removeCMEUpdateListener(CMEUpdateListener listener) {
        removeListener(listener);
    }

    public long getUpdateDelay() {
        // A negative delay tells scheduleNextUpdate not to arm a timer, so checks run only through
        // updateNow and failure retries.
        return -1; // do not schedule any routine check
    }

    public void updateTimestamp() {
        // no op
    }

    public long getFailureDelay() {
        return (5 * 60 * 1000); // 5 minutes
    }

    /**
     * With nothing to submit this returns true without starting a check, so updateNow schedules no
     * retry; a busy manager gives false, which leads to a five-minute retry.
     */
    protected boolean startUpdate() {
        boolean success = true;
        CMEManager cmeManager = controller.getCmeManager();
        if (cmeManager.needsSubmitting()) {
            CMEInfoCheck newUpdateCheck = new CMEInfoCheck(this.controller);
            success = updateManager.startUpdate(this, newUpdateCheck);
            if (success) {
                this.updateResult = newUpdateCheck;
            }
        }
        return success;
    }

    protected ProductCheck getProductCheck() {
        return this.updateResult;
    }

    protected void updateCompleted() {
        if (this.updateResult != null) {
            Vector listeners = getListeners();
            int n = listeners.size();
            for (int i = 0; i < n; i++) {
                Object tempListeners = listeners.elementAt(i);
                // Objects registered through the generic addListener that are not
                // CMEUpdateListener instances are skipped.
                if (tempListeners != null && tempListeners instanceof CMEUpdateListener) {
                    ((CMEUpdateListener) tempListeners).updateCompleted(this.updateResult);
                }
            }
            // Clearing the field makes a second completion call a no-op and lets the finished
            // check be collected.
            this.updateResult = null;
        }
    }

}

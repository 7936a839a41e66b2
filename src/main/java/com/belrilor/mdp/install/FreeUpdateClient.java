/*
 * Schedules and runs a periodic free product check. The wait is worked out from a stored
 * last-check time and a day interval kept in the application state. startUpdate gives a new
 * FreeProductCheck to the update manager and keeps it only if the manager accepts it.
 * updateCompleted hands that kept check to each FreeUpdateListener and then drops it.
 * updateTimestamp stores the current time, which moves the next computed wait forward.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.util.ApplicationState;

import java.util.Vector;

public class FreeUpdateClient extends AbstractUpdateClient {
    public static String KEY_LASTFREEUPDATECHECK = "/Controller/LastFreeUpdateDate";
    public static String KEY_FREEUPDATEDAYS = "/Controller/FreeUpdateDays";
    private FreeProductCheck updateResult;

    public FreeUpdateClient(AbstractUpdateManager updateManager) {
        super(updateManager);
    }

    public void addFreeUpdateListener(FreeUpdateListener listener) {
        addListener(listener);
    }

    public void removeFreeUpdateListener(FreeUpdateListener listener) {
        removeListener(listener);
    }

    /**
     * Returns -1 when the day interval is zero or negative. Otherwise it returns the time in
     * milliseconds until the last check plus the interval, with a floor of 10000. For example,
     * with 7 days set and a last check 8 days ago, the raw value is negative, so 10000 is
     * returned.
     */
    public long getUpdateDelay() {
        ApplicationState applicationState = controller.getApplicationState();
        long lastUpdateCheck = applicationState.getGlobalLong(KEY_LASTFREEUPDATECHECK);
        int updateCheckDays = applicationState.getGlobalInt(KEY_FREEUPDATEDAYS);

        long delay = -1;
        if (updateCheckDays > 0) {
            // The L suffix makes the product long, so a large day count does not overflow int.
            long nextUpdateCheck = lastUpdateCheck + updateCheckDays * 86400000L;
            delay = nextUpdateCheck - System.currentTimeMillis();
            if (delay < 10000) {
                delay = 10000;
            }
        }

        return delay;
    }

    public void updateTimestamp() {
        ApplicationState state = controller.getApplicationState();
        state.setGlobalLong(KEY_LASTFREEUPDATECHECK, System.currentTimeMillis());
    }

    protected boolean startUpdate() {
        FreeProductCheck newUpdateCheck = new FreeProductCheck(controller);
        boolean success = updateManager.startUpdate(this, newUpdateCheck);
        if (success) {
            // The check is kept only when the manager accepts it, so after a rejected start
            // getProductCheck returns whatever was kept before.
            updateResult = newUpdateCheck;
        }
        return success;
    }

    protected ProductCheck getProductCheck() {
        return updateResult;
    }

    protected void updateCompleted() {
        if (updateResult != null) {
            Vector listeners = getListeners();
            for (int i = 0, n = listeners.size(); i < n; i++) {
                Object tempListener = listeners.elementAt(i);
                if (tempListener instanceof FreeUpdateListener)
                    ((FreeUpdateListener) tempListener).updateCompleted(updateResult);
            }
            // Clearing the result makes any later call do nothing until another start is accepted.
            updateResult = null;
        }
    }
}

/*
 * Schedules a periodic MedAlert count check using an hour interval and a last-check time, both
 * read from the application state. Each start builds a MedAlertCountCheck with the URL given at
 * construction, which may be null, and keeps it only if the update manager accepts it.
 * updateCompleted gives that check to each MedAlertCountUpdateListener and then clears it.
 * getFailureDelay backs off by doubling up to a cap.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.util.ApplicationState;

import java.util.Vector;

public class MedAlertCountUpdateClient extends AbstractUpdateClient {
    public static String KEY_LAST_MEDALERT_CHECK = "/Controller/LastMedAlertDate";
    public static String KEY_MEDALERTHOURS = "/Controller/MedAlertHours";
    private MedAlertCountCheck updateResult;
    /**
     * Starting value for the backoff. Each call to getFailureDelay doubles it before returning, so
     * 30000 itself is never returned.
     */
    private long failureDelay = 30000;
    private String medAlertCountUrl;

    public MedAlertCountUpdateClient(AbstractUpdateManager updateManager, String medAlertCountUrl) {
        super(updateManager);
        this.medAlertCountUrl = medAlertCountUrl;
    }

    public MedAlertCountUpdateClient(AbstractUpdateManager updateManager) {
        this(updateManager, null);
    }

    public void addMedAlertCountUpdateListener(MedAlertCountUpdateListener listener) {
        addListener(listener);
    }

    public void removeMedAlertCountUpdateListener(MedAlertCountUpdateListener listener) {
        removeListener(listener);
    }

    /**
     * Returns -1 when the hour setting is zero or negative. Otherwise it returns the time until
     * the last check plus that many hours, with a floor of 1000 ms. For example, with 2 hours set
     * and a last check 30 minutes ago, it returns about 5400000.
     */
    public long getUpdateDelay() {
        ApplicationState applicationState = controller.getApplicationState();
        long lastMedAlertCheck = applicationState.getGlobalLong(KEY_LAST_MEDALERT_CHECK);
        long medAlertCheckHours = applicationState.getGlobalLong(KEY_MEDALERTHOURS);

        long delay = -1;
        if (medAlertCheckHours > 0) {
            long nextMedAlertCheck = lastMedAlertCheck + 3600000L * medAlertCheckHours;
            delay = nextMedAlertCheck - System.currentTimeMillis();
            if (delay < 1000) {
                delay = 1000;
            }
        }

        return delay;
    }

    public long getFailureDelay() {
        // Successive calls return 60000, 120000, 240000, 480000 and 960000. After that the value
        // stays at 960000, because the doubling stops once it is no longer below the cap.
        if (failureDelay < 960000) {
            failureDelay *= 2;
        }
        return failureDelay;
    }

    public void updateTimestamp() {
        ApplicationState state = controller.getApplicationState();
        state.setGlobalLong(KEY_LAST_MEDALERT_CHECK, System.currentTimeMillis());
    }

    protected boolean startUpdate() {
        MedAlertCountCheck newUpdateCheck = new MedAlertCountCheck(controller, medAlertCountUrl);
        boolean success = updateManager.startUpdate(this, newUpdateCheck);
        if (success) {
            updateResult = newUpdateCheck;
        }
        return success;
    }

    protected ProductCheck getProductCheck() {
        return updateResult;
    }

    public String getMedAlertCountUrl() {
        String url = null;
        // The URL comes from the pending check, so this is null before a start is accepted and
        // after updateCompleted clears the result.
        if (updateResult != null) {
            url = updateResult.getMedAlertUrl();
        }
        return url;
    }

    protected void updateCompleted() {
        if (updateResult != null) {
            Vector listeners = getListeners();
            for (int i = 0, n = listeners.size(); i < n; i++) {
                Object tempListeners = listeners.elementAt(i);
                if (tempListeners != null && tempListeners instanceof MedAlertCountUpdateListener)
                    ((MedAlertCountUpdateListener) tempListeners).updateCompleted(updateResult);
            }
            updateResult = null;
        }
    }

}

/*
 * Schedules periodic subscription checks, runs them through the update manager and hands each
 * finished check to the registered ProductUpdateListeners. The last-check time and the interval in
 * days live in the application state and drive getUpdateDelay. startUpdate gives a new
 * SubscriptionCheck to the manager and keeps it only if the manager accepts it. updateCompleted
 * delivers that check and then forgets it.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.util.ApplicationState;

import java.util.Vector;

/**
 * The <code>ProductUpdateClient</code> class runs a
 * <code>SubscriptionCheck</code> through the update manager and notifies
 * the registered <code>ProductUpdateListener</code>s when the update
 * has completed.
 */
public class ProductUpdateClient extends AbstractUpdateClient
{
    public static String KEY_LASTUPDATECHECK = "/Controller/LastUpdateDate";
    public static String KEY_UPDATEDAYS = "/Controller/UpdateDays";

    private SubscriptionCheck updateResult;
    
    public ProductUpdateClient(AbstractUpdateManager updateManager)
    {
        super(updateManager);
    }

    public void addProductUpdateListener(ProductUpdateListener listener)
    {
        addListener(listener);
    }

    public void removeProductUpdateListener(ProductUpdateListener listener)
    {
        removeListener(listener);
    }

    /**
     * Returns -1 when the day count is 0 or less, which disables checks. Example: 7 days gives
     * last check + 604800000 ms, minus now. A check that is overdue or due within 6 seconds is
     * clamped to a 6000 ms delay.
     */
    public long getUpdateDelay()
    {
		ApplicationState applicationState = controller.getApplicationState();
		long lastUpdateCheck = applicationState.getGlobalLong(KEY_LASTUPDATECHECK);

        // Get the update days from the settings
        int updateCheckDays = applicationState.getGlobalInt(KEY_UPDATEDAYS);

        // Compute the delay until the next check, if checks are enabled
		long delay = -1L;
		if (updateCheckDays > 0)
		{
			long nextUpdateCheck = lastUpdateCheck + updateCheckDays * 86400000L;
			delay = nextUpdateCheck - System.currentTimeMillis();
			if (delay < 6000L)
				delay = 6000L;
		}
        return delay;
    }

	public void updateTimestamp()
	{
		ApplicationState state = controller.getApplicationState();
		state.setGlobalLong(KEY_LASTUPDATECHECK, System.currentTimeMillis());
	}

	protected boolean startUpdate()
    {
        SubscriptionCheck newUpdateCheck = new SubscriptionCheck(controller);
	    boolean success = updateManager.startUpdate(this, newUpdateCheck);
	    if (success)
            updateResult = newUpdateCheck;
	    return success;
    }

    protected ProductCheck getProductCheck() { return updateResult; }

    protected void updateCompleted()
    {
        if (updateResult != null)
        {
            Vector listeners = getListeners();
            int n = listeners.size();

            for (int i = 0; i < n; i++)
            {
                Object tempListeners = listeners.elementAt(i);
		        // Entries that are not ProductUpdateListeners, including null, are skipped.
		        // Clearing updateResult afterwards makes a repeated call do nothing until
		        // startUpdate succeeds again.
		        if (tempListeners != null && tempListeners instanceof ProductUpdateListener)
            		((ProductUpdateListener)tempListeners).updateCompleted(updateResult);
            }
            updateResult = null;
        }
    }
}

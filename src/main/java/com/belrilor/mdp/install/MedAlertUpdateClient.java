package com.belrilor.mdp.install;

import com.belrilor.mdp.util.ApplicationState;

import java.util.Vector;

public class MedAlertUpdateClient extends AbstractUpdateClient {
	public static String KEY_LAST_MEDALERT_CHECK     = "/Controller/LastMedAlertDate";
	public static String KEY_MEDALERTHOURS           = "/Controller/MedAlertHours";
	private MedAlertUpdateCheck updateResult;
	private long failureDelay = 30000;
	
	public MedAlertUpdateClient(AbstractUpdateManager updateManager, String medAlertCountUrl) {
		super(updateManager);
	}

	public MedAlertUpdateClient(AbstractUpdateManager updateManager) {
		this(updateManager, null);
	}
	
	public void addMedAlertUpdateListener(MedAlertUpdateListner listener) {
		addListener(listener);
	}

	public void removeMedAlertUpdateListener(MedAlertUpdateListner listener) {
		removeListener(listener);
	}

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
		ApplicationState applicationState = controller.getApplicationState();		
		long medAlertCheckHours = applicationState.getGlobalLong(KEY_MEDALERTHOURS);

		if (failureDelay < 3600000L * medAlertCheckHours) {
			failureDelay *= 2;
		}

		return failureDelay;
	}	
	
	public void updateTimestamp() {
		ApplicationState state = controller.getApplicationState();
		state.setGlobalLong(KEY_LAST_MEDALERT_CHECK, System.currentTimeMillis());
	}

	protected boolean startUpdate() {
		MedAlertUpdateCheck newUpdateCheck = new MedAlertUpdateCheck(controller);
		boolean success = updateManager.startUpdate(this, newUpdateCheck);
		if (success) {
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
				Object tempListeners = listeners.elementAt(i);
				if(tempListeners != null && tempListeners instanceof MedAlertUpdateListner)
					((MedAlertUpdateListner) tempListeners).updateCompleted(updateResult);
			}
			updateResult = null;
		}
	}
}

/*
 * Fetches MedAlert data as a product check. It first resets state and reports progress if a
 * tracker is set. It stops early when account verification returns nonzero. Otherwise it has the
 * controller's native MedAlert manager make the request, sets error from the manager's success
 * flag or from any exception, and then calls done.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.ui.AbstractController;

public class MedAlertUpdateCheck extends ProductCheck {
   
	protected MedAlertUpdateCheck(AbstractController controller) {
		 super(controller);
	}

	public void runBackgroundMedAlertCheck() {
		run();
	}

	public void run() {
		clear();
			
		if (progressTracker != null) {
			progressTracker.start("Retrieving MedAlert Info...");
			// progressValue is incremented before it is reported, out of a total of 3.
			progressTracker.update(0, 3, ++progressValue);
		}

		// done is still called on this early exit, so completion is signalled even when
		// verification fails.
		if (verifyAccount(false) != 0) {
			done();
			return;
		}
		
		try {
			NativeMedAlertManager medAlertManager = controller.getNativeMedAlertManager();
			medAlertManager.makeRequest();
			error = !medAlertManager.isUpdateSuccessful();
		} catch (Exception e) {
			System.out.println("MedAlertUpdateCheck.run: " + e);
			error = true;
		}
		done();
	}
	
	public void cancel() {
		super.cancel();
		NativeMedAlertManager medAlertManager = controller.getNativeMedAlertManager();
		// Cancelling the base check alone would leave the native request running, so that request
		// is cancelled too.
		medAlertManager.cancelRequest();
	}	

}

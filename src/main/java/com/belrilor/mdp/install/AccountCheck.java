/*
 * Runs an account-only check: run reports one step out of two, calls verifyAccount(false) and
 * signals done. validateAccount instead runs the success callback when verifyAccount() returns 0
 * and the failure callback otherwise.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.ui.AbstractController;

public class AccountCheck extends ProductCheck {

    public AccountCheck(AbstractController controller) {
        super(controller);
    }

    public void validateAccount(Runnable actionSuccess, Runnable actionFailure) {
        if (super.verifyAccount() == 0) {
            actionSuccess.run();
        } else {
            actionFailure.run();
        }
    }

    public void run() {
        clear();      // Clear any previous error or warning flags

        if (progressTracker != null) {
            progressTracker.start("Verifying account info...");
            // The pre-increment reports the first step as 1 of 2 when progressValue starts at 0.
            progressTracker.update(0, 2, ++progressValue);
        }

        verifyAccount(false);

        done();
    }

}

/*
 * Lets only one update check run at a time across all clients: a synchronized updating flag admits
 * a single check, which then runs on its own minimum-priority thread. When the check reports done
 * through its progress tracker, the result is sent back to the owning client, and only after that
 * is the flag cleared by endUpdate. An error leads to a retry, a nonzero account code goes to the
 * subclass's accountFailure, and success updates the timestamp, schedules the next run and
 * notifies the client.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.ui.AbstractController;

public abstract class AbstractUpdateManager {

    private AbstractController controller;
    private Thread updateThread;
    private AbstractUpdateClient activeClient;
    private boolean updating;

    public AbstractUpdateManager(AbstractController controller) {
        this.controller = controller;
    }

    public AbstractController getController() {
        return this.controller;
    }

    public boolean isUpdating() {
        return this.updating;
    }

    public AbstractUpdateClient getActiveClient() {
        return this.activeClient;
    }

    public void cancelActiveUpdate() {
        AbstractUpdateClient client = this.activeClient;
        if (client != null) {
            client.cancelUpdate();
            System.out.println("AbstractUpdateManager.cancelActiveUpdate: " + client);
        }
    }

    /**
     * The flag is claimed first; if another update holds it, this returns false and leaves the
     * active client, thread and tracker untouched.
     */
    protected boolean startUpdate(final AbstractUpdateClient client, final ProductCheck productCheck) {
        if (!startUpdate()) {
            return false;
        }
        this.activeClient = client;
        // Replaces any tracker the check already had, so completion is routed only through this
        // adapter.
        productCheck.setProgressTracker(new ProgressTrackerAdapter() {
            public void done() {
                updateCompleted(client, productCheck);
                // endUpdate runs after the client handler, so isUpdating is still true during
                // updateCompleted and a retry firing then re-arms instead of starting.
                endUpdate();
            }
        });
        this.updateThread = new Thread(productCheck);
        this.updateThread.setPriority(Thread.MIN_PRIORITY);
        this.updateThread.start();
        System.out.println("AbstractUpdateManager.startUpdate: started " + productCheck + " for " + client);
        return true;
    }

    protected abstract void accountFailure(AbstractUpdateClient client, ProductCheck productCheck);

    private void updateCompleted(AbstractUpdateClient client, ProductCheck productCheck) {
        System.out.println("AbstractUpdateManager.updateCompleted: completed " + productCheck + " for " + client);
        // A check error takes precedence over an account error; the timestamp and next schedule
        // are updated only when both are clear.
        if (productCheck.hasError()) {
            client.rescheduleFailedUpdate();
        } else if (productCheck.getAccountError() != 0) {
            accountFailure(client, productCheck);
        } else {
            client.updateTimestamp();
            client.scheduleNextUpdate();
            client.updateCompleted();
        }
    }

    public synchronized boolean startUpdate() {
        // Test-and-set: only the caller that switches the flag from false to true gets true.
        boolean wasIdle = !this.updating;
        this.updating = true;
        return wasIdle;
    }

    public synchronized void endUpdate() {
        this.updating = false;
        this.updateThread = null;
        this.activeClient = null;
    }

}

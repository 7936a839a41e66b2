/*
 * Drives one kind of background update: subclasses decide whether a check can start and how long
 * to wait, and this class holds the single pending timer task, cancelling it before any new
 * scheduling. When a start is refused, a retry is scheduled after the failure delay. The shared
 * update manager supplies the controller and decides whether a start is accepted, and its
 * completion handler calls back into scheduleNextUpdate, rescheduleFailedUpdate or
 * updateCompleted. Listeners are held through weak references so registration alone does not keep
 * them alive; getListeners prunes cleared entries and returns strong references.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.SharedTimer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class AbstractUpdateClient {

    protected AbstractUpdateManager updateManager;
    protected AbstractController controller;
    /**
     * At most one timer task is pending; each scheduling method cancels the previous one before
     * replacing it, so an older timer cannot fire a second update.
     */
    private TimerTask timerTask;
    /**
     * Holds WeakReference wrappers, not the listeners themselves, so every read must go through
     * get() and allow for null.
     */
    private Vector listeners;

    public AbstractUpdateClient(AbstractUpdateManager updateManager) {
        this.updateManager = updateManager;
        this.controller = updateManager.getController();
        this.listeners = new Vector();
    }

    protected AbstractController getController() {
        return this.updateManager.getController();
    }

    /**
     * Matching is by identity through getListenerIndex, so adding the same object twice keeps a
     * single entry.
     */
    protected void addListener(Object listener) {
        if (getListenerIndex(listener) == -1) {
            this.listeners.addElement(new WeakReference(listener));
        }
    }

    protected void removeListener(Object listener) {
        int pos = getListenerIndex(listener);
        if (pos >= 0) {
            this.listeners.removeElementAt(pos);
        }
    }

    protected Vector getListeners() {
        Vector strongListeners = new Vector();
        // Collected references are dropped; the index only advances past live ones
        for (int i = 0; i < this.listeners.size();) {
            WeakReference ref = (WeakReference) this.listeners.elementAt(i);
            Object listener = ref.get();
            if (listener == null) {
                this.listeners.removeElementAt(i);
            } else {
                strongListeners.addElement(listener);
                i++;
            }
        }
        return strongListeners;
    }

    /**
     * Compares referents with ==, not equals, so two equal but distinct listeners are tracked
     * separately.
     */
    private int getListenerIndex(Object listener) {
        int n = this.listeners.size();
        for (int i = 0; i < n; i++) {
            WeakReference ref = (WeakReference) this.listeners.elementAt(i);
            if (ref.get() == listener) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; subclasses may override, as CMEUpdateClient does with five
     * minutes.
     */
    public long getFailureDelay() {
        return (30 * 60 * 1000); // 30 minutes
    }

    /**
     * The pending task is cancelled first so a scheduled run cannot start a second check right
     * after this manual one; a refused start, for example while the manager is busy, falls back to
     * a failure-delay retry.
     */
    public void updateNow() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (!startUpdate()) {
            rescheduleFailedUpdate();
        }
    }

    public void scheduleNextUpdate() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        // A negative delay turns routine scheduling off, leaving only manual and retry runs; zero
        // schedules the task at once.
        long updateDelay = getUpdateDelay();
        if (updateDelay >= 0) {
            this.timerTask = new TimerTask() {
                public void run() {
                    updateNow();
                }
            };
            Timer timer = SharedTimer.getTimer();
            timer.schedule(this.timerTask, updateDelay);
        }
    }

    /**
     * Unlike scheduleNextUpdate, this always schedules, whatever getUpdateDelay returns.
     */
    public void rescheduleFailedUpdate() {
        System.out.println("AbstractUpdateClient: rescheduleFailedUpdate for " + this);
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timerTask = new TimerTask() {
            public void run() {
                // While the manager is still busy the retry re-arms itself, so it keeps waiting
                // one failure delay at a time until the manager is idle.
                if (updateManager.isUpdating()) {
                    rescheduleFailedUpdate();
                } else {
                    updateNow();
                }
            }
        };
        Timer timer = SharedTimer.getTimer();
        timer.schedule(this.timerTask, getFailureDelay());

    }

    /**
     * Returns true only when the subclass still has a check object; the check is asked to cancel,
     * and completion is not awaited.
     */
    public boolean cancelUpdate() {
        boolean cancelled = false;
        ProductCheck productCheck = getProductCheck();
        if (productCheck != null) {
            productCheck.cancel();
            cancelled = true;
        }
        return cancelled;
    }

    protected abstract ProductCheck getProductCheck();

    public abstract long getUpdateDelay();

    public abstract void updateTimestamp();

    protected abstract void updateCompleted();

    protected abstract boolean startUpdate();

}

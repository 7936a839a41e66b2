package com.belrilor.mdp.install;

import com.belrilor.mdp.util.ProgressTracker;

/**
 * This class adapts from the ProgressTracker to whatever implementation the
 * consumer provides.  Default implementations are to do nothing.
 */
public class ProgressTrackerAdapter implements ProgressTracker {

    /**
     * Every callback is a no-op, so a consumer overrides only the events it wants to see.
     */
    public void start(String name) {
    }

    public void update(int complete, int total, int marker) {
    }

    public void update(int marker) {
    }

    public void done() {
    }
    
    public void warning(String message) {
    }
    
    public void error(String message) {
    }
}

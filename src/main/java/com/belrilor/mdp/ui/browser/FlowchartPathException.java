package com.belrilor.mdp.ui.browser;

/**
 * Thrown when a path does not fit the flowchart it is applied to.
 */
public class FlowchartPathException extends Exception {
    /**
     * Checked, so every caller that applies a path must handle a mismatch.
     */
    public FlowchartPathException(String message) {
        super(message);
    }
}

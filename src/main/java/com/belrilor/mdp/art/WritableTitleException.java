package com.belrilor.mdp.art;

/**
 * Exception thrown when read-write functionality is used in a read-only
 * form.
 */
public class WritableTitleException extends Exception {
    /** 
     * Creates a new <code>WritableTitleException</code> with the given 
     * message.
     * @param message the <code>String</code> message associated with this 
     * exception
     */
    public WritableTitleException(String message) {        
        // Only the message is kept; no cause is chained.
        super(message);
    }
}

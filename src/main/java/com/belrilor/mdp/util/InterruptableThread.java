package com.belrilor.mdp.util;

import java.util.Hashtable;

/**
 * Class for implementing interruptable threads.
 */
public class InterruptableThread extends Thread {

    // threadSpecificData is a table from thread to Boolean that indicates
    // which threads are (or have been) interrupted.
    // if the value of a key is Boolean.TRUE, then the associated
    // thread has been interrupted and it's interrupted flag has not yet been
    // cleared by isInterrupted().
    // if the value is Boolean.FALSE then the associated thread has been started
    // but not yet interrupted
    // if there is no entry for this thread, then this thread has not yet
    // been started or has already finished running
    // note that the value of the key is never null
    private final static Hashtable threadSpecificData = new Hashtable();


    /** Return the interruptable thread that we are on, null if it's not one. */
    public static InterruptableThread currentInterruptableThread() {
        Thread current = Thread.currentThread();
        if (current instanceof InterruptableThread) {
            // The cast has no effect; the cast on return is what gives the type.
            current = ((InterruptableThread)current);
        } else {
            current = null;
        }
        return (InterruptableThread) current;
    }


    public InterruptableThread() {
        super();
    }
    public InterruptableThread(Runnable runnable) {
        super(runnable);
    }
    public InterruptableThread(Runnable runnable, String name) {
        super(runnable, name);
    }
    public InterruptableThread(String name) {
        super(name);
    }


    /**
     * Starts the thread executing i.e. invoking the thread's run method.
     * The resulting thread is interruptable, i.e. its interrupt()
     * and isInterrupted() methods have slightly different behaviour
     * than standard threads
     *
     * @exception IllegalThreadStateException   if the thread has already started
     */
    public void start() {
         // The entry must exist before super.start(), or an interrupt() issued straight after
         // start could find no key and be ignored by isInterrupted().
         synchronized (threadSpecificData) {
            // A second start() still overwrites the flag with false before super.start() throws
            // IllegalThreadStateException.
            threadSpecificData.put(this, new Boolean(false));
        }
        super.start();
    }


    /**
     * Runs the thread and removes its interrupt flag from the table
     * once it has finished.
     */
    public void run() {
        try{
            super.run();
        }finally{
            // Done in finally, so the entry is dropped even when the runnable throws; after that
            // isInterrupted() always returns false.
            synchronized (threadSpecificData) {
                threadSpecificData.remove(this);
        }
        }
    }


    public String toString() {
        return "Interruptable" + super.toString();
    }


    /**
     * Interrupts this thread. This has slightly different behaviour
     * to the standard Thread interrupt method:
     * <ul>
     * <li> its effect on isInterrupted() is only defined when this thread
     *          has been started but not yet ended.
     * </ul>
     */
    public void interrupt() {
        synchronized (threadSpecificData) {
            // A flag is only recorded while the thread is started and not finished;
            // super.interrupt() runs either way.
            if (threadSpecificData.containsKey(this)) {
                threadSpecificData.put(this, new Boolean(true));
            }
        }
        super.interrupt();
    }


    /**
     * Returns true if and only if the interrupt method has been called
     * on this thread since the last call to this isInterrupted method.
     * Note: the behaviour of this method is different to Thread's isInterrupted
     * and interrupted methods
     */
    public boolean isInterrupted() {
        Boolean isInterruptedFlag = null;
        synchronized (threadSpecificData) {
            if (threadSpecificData.containsKey(this)) {
                // Reading the flag also resets it to false, so two calls in a row give true then
                // false.
                isInterruptedFlag = (Boolean) threadSpecificData.put(this, new Boolean(false));
            }
        }
        // No entry means not yet started or already finished, both reported as false.
        return (isInterruptedFlag != null) ? isInterruptedFlag.booleanValue() : false;
    }


    /**
     * simple main method for testing
     */
    public static void main(String[] args) {
        InterruptableThread t = new InterruptableThread(new Runnable() {
            public void run() {
                for(int i = 0; i < 10; i++) {
                    if (i >= 5) {
                        for (int j = 0; j < 1000000; j++) {
                            // wait
                            Thread.yield();
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            System.out.println("Interrupted!");
                        }
                    }
                    // Sleeps are interrupted for the first five passes, then the yield loop checks
                    // only the flag kept by this class.
                    System.out.println("isInterrupted: " + InterruptableThread.currentInterruptableThread().isInterrupted());
                }
            }
        }, "Test Thread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        System.out.println("Current thread: " + Thread.currentThread());
        System.out.println("interruptable thread: " + t);
        // Keeps interrupting until the thread ends; the final check prints false because the entry
        // is gone.
        while (t.isAlive()) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            System.out.println("Interrupting now");
            t.interrupt();
        }
        System.out.println("Dead; isInterrupted: " + t.isInterrupted());
        System.out.println("interruptable thread: " + t);
    }
}

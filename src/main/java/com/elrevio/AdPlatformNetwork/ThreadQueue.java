package com.elrevio.AdPlatformNetwork;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with its own looper. Runnables posted to it run one at a time, in
 * the order they were posted, off the UI thread. The thread starts when the queue is created.
 */
public class ThreadQueue extends HandlerThread {

	private Handler handler;

	public ThreadQueue(String name) {
		super(name);
		// The thread must be started first; HandlerThread.getLooper returns null for a thread that
		// isn't alive.
		start();
		// getLooper waits until the thread has prepared its looper.
		handler = new Handler(getLooper());
	}

	public boolean post(Runnable runnable) {
		// False when the looper has quit and the runnable was not queued.
		return handler.post(runnable);
	}
}

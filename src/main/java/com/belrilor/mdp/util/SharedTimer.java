package com.belrilor.mdp.util;

import java.util.Timer;

/**
 * The one Timer that the controllers and update clients share, so the
 * application runs a single timer thread. The thread is a daemon, so it
 * does not keep the process alive.
 */
public class SharedTimer
{
	private static Timer timer;

	/**
	 * Synchronized so that two first callers cannot each start a timer thread.
	 */
	public static synchronized Timer getTimer()
	{
		if (timer == null)
			timer = new Timer("SharedTimer", true);
		return timer;
	}
}

package com.elrevio.AdPlatform;

import android.os.CountDownTimer;

/**
 * Counts down a unit's display time on the thread that created it. onFinish must be given;
 * onTick does nothing unless overridden, since banner units only need to know when time is up.
 */
public abstract class RSAdCountDownTimer extends CountDownTimer {

	public RSAdCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	/**
	 * Empty so that subclasses need only onFinish. countDownInterval still sets how often it is
	 * called.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
	}

}

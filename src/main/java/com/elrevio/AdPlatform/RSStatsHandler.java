/*
 * Collects stat objects in a shared static JSONArray and sends them in batches. postStat appends a
 * stat and restarts a 10-second timer. When the timer fires, a BackgroundThread hands the array to
 * RSAdControl.postStatsData unless a post is already running, then messages the handler.
 * finishedPostingStats clears the posting flag and starts a fresh array.
 */
package com.elrevio.AdPlatform;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSStatsHandler {

	private static RSStatsHandler _statsHandler = null;

	private static JSONObject statsData = new JSONObject();

	private  static JSONArray statsArray = new JSONArray();

	BackgroundThread backgroundThread;

	private ScheduledExecutorService scheduler;

	public String statClass;

	/**
	 * Created with no Looper argument, so it runs on the thread that constructed this
	 * RSStatsHandler, which must have a Looper.
	 */
	Handler handler =new Handler() {

		@Override
		public void handleMessage(Message msg) {

			backgroundThread.setRunning(false);

		}
	};

	public static void finishedPostingStats(){
		RSAdControl.globalRSAdControl().isPostingStatsData = false;	
		statsData = null;
		statsArray = null;
		statsData = new JSONObject();
		statsArray = new JSONArray();

	}

	
	public static RSStatsHandler statsHandler(){

		if (_statsHandler == null) {
			_statsHandler =  new RSStatsHandler();

		}
		WeakReference<RSStatsHandler> statsRef = new WeakReference<RSStatsHandler>(_statsHandler);
		return statsRef.get();
	}

	/**
	 * Queues a non-empty stat and schedules sending the queue to the server.
	 */

	public void postStat(JSONObject newStat) {

		if (newStat.length() > 0) {
			statsArray.put(newStat);
			sendStatsToServer();
		}
	}
	private void cancelTimer() {
		scheduler.shutdownNow();

	}
	private void sendStatsToServer(){

		// Shutting down the previous scheduler drops its pending send, so stats posted at 0 s and
		// 4 s go out together at 14 s.
		if(scheduler != null)
			cancelTimer();

		scheduler = Executors.newScheduledThreadPool(1);

		Runnable closeBannerView = new Runnable (){

			@Override
			public void run() {
				sendStats();
			}
		};
		
		
		scheduler.schedule(closeBannerView, 10, TimeUnit.SECONDS);


	}

	public  void sendStats(){

		_sendStats();

	}

	private void _sendStats(){

		try{
			backgroundThread = new BackgroundThread();

			backgroundThread.setRunning(true);

			backgroundThread.start();

		}catch (Throwable e) {

			Log.e("Error:", "Halted due to error");
		}

	}

	public class BackgroundThread extends Thread{

		boolean running = false;

		public void setRunning(boolean b){
			running = b;
		}



		@Override
		public void run() {
			Looper.prepare();
			// When a post is already in progress nothing is sent; the stats stay in the array for
			// a later send.
			if(RSAdControl.globalRSAdControl() != null && (!RSAdControl.globalRSAdControl().isPostingStatsData)){
				RSAdControl.globalRSAdControl().postStatsData(statsArray,statClass);
				handler.sendMessage(handler.obtainMessage());

				}
		}

	}

}

/*
 * Runs a BHNHttpHandler on its own "bhn_http" thread with a Looper. startHttpHandler spawns the
 * thread, which records its looper and creates the handler before it loops. getHandler returns
 * null until that has happened. stopHttpHandler quits the recorded looper.
 */
package net.dallania.gadget.bhnlib.http;

import android.os.Handler;
import android.os.Looper;

public class HttpLooper {
	
	private BHNHttpHandler httpHandler;
	/**
	 * Per instance, so stopHttpHandler quits the looper this instance started.
	 */
	private volatile Looper thisLooper;
	private volatile boolean stopRequested;
	
	private Runnable httpRunnable = new Runnable() {
		public void run() {
			Looper.prepare();
		
			thisLooper = Looper.myLooper();
			// Covers a stop that arrives before the looper was recorded: the queue is already
			// quit, so loop() ends at once.
			if(stopRequested)
				Looper.myLooper().quit();
			Looper.myLooper().setMessageLogging(null);
			initHttpHandler();
			Looper.loop();
		}
	};
	
	public HttpLooper(){
		
	}
	
	
	public void initHttpHandler(){
		// Runs on the looper thread after Looper.prepare.
		httpHandler = new BHNHttpHandler();
	}
	
	
	public void startHttpHandler(){
		stopRequested = false;
		Thread httpThread = new Thread(httpRunnable, "bhn_http");
		httpThread.start();
	}
	
	
	public void stopHttpHandler(){
		stopRequested = true;
		Looper looper = thisLooper;
		if(looper!=null)
			looper.quit();
	}
	
	
	public Handler getHandler(){
		return httpHandler;
	}
		
}

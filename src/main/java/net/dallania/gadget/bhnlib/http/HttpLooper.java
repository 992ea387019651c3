package net.dallania.gadget.bhnlib.http;

import android.os.Handler;
import android.os.Looper;

public class HttpLooper {
	
	private BHNHttpHandler httpHandler;
	/**
	 * Static, so stopHttpHandler quits the looper of whichever instance started last.
	 */
	private static Looper thisLooper;
	
	private Runnable httpRunnable = new Runnable() {
		public void run() {
			Looper.prepare();
		
			thisLooper = Looper.myLooper();
			Looper.myLooper().setMessageLogging(null);
			initHttpHandler();
			Looper.loop();
		}
	};
	
	public HttpLooper(){
		
	}
	
	
	/**
	 * Runs on the new thread after Looper.prepare(), so getHandler returns null until then.
	 */
	public void initHttpHandler(){
		httpHandler = new BHNHttpHandler();
	}
	
	
	public void startHttpHandler(){
		Thread httpThread = new Thread(httpRunnable, "bhn_http");
		httpThread.start();
	}
	
	
	public void stopHttpHandler(){
		if(thisLooper!=null)
			thisLooper.quit();
	}
	
	
	public Handler getHandler(){
		return httpHandler;
	}
		
}

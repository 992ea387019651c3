/*
 * Reports whether the device has a usable network connection by asking the system
 * ConnectivityManager for the active network and requiring it to be both available and connected.
 */
package net.dallania.gadget.bhncontroller.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dallania.gadget.utils.BHNLog;

public class NetworkStatus {

	private final static String TAG = "NetworkStatus";
	
	/*************************************************************************************************
	 * Function to check the network connectivity is present or not
	 * @param  -  Context
	 * @return -  Boolean: if network present then TRUE otherwise FALSE
	 ************************************************************************************************/
	public static boolean isOnline(Context context) {
		// Stays false when the context is null or the lookup throws, so callers treat any failure
		// as being offline.
		boolean connectflag = false;
		try {
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
					connectflag = true;
				} else {
					connectflag = false;
				}
			}
		} catch (Exception e) {
			BHNLog.d(TAG, "Unable to Connect to Network");
		}
		return connectflag;
	}

}

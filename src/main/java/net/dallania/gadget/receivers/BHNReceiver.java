/*
 * Logs the action of every broadcast it receives and each extra as a key and value pair, and does
 * nothing else.
 */
package net.dallania.gadget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import net.dallania.gadget.utils.BHNLog;

public class BHNReceiver extends BroadcastReceiver {
	private String TAG = "BHNReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		BHNLog.d(TAG, "onReceive() -> starting");
		
		BHNLog.d(TAG, "onReceive() -> Action = " + intent.getAction());
		
		Bundle bundle = intent.getExtras();
		// getExtras returns null when the intent has no extras, so that case logs only the action.
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				BHNLog.d(TAG, "onReceive() -> Extras: [" + key + " = "
						+ bundle.get(key) + "]");
			}
		}
		
		BHNLog.d(TAG, "onReceive() -> ending");
	}
}

/*
 * Re-runs GCM registration through BHNUtil.registerForGcm whenever Google Play services reports
 * that the instance ID token was refreshed, passing this service as the context.
 */
package net.dallania.gadget.listeners;

import com.google.android.gms.iid.InstanceIDListenerService;

import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;

public class BHNInstanceIDListener extends InstanceIDListenerService {
	private static String TAG = "BHNInstanceIDListener";
	public BHNInstanceIDListener() {
		
	}
	
	@Override
	public void onTokenRefresh() {
		BHNLog.d(TAG, "onTokenRefresh -> starting");
		
		BHNLog.d(TAG, "onTokenRefresh -> calling BHNUtil.registerForGcm()");
        BHNUtil.registerForGcm(this);
        
		BHNLog.d(TAG, "onTokenRefresh -> ending");
	}
}

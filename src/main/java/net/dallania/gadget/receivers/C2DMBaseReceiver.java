package net.dallania.gadget.receivers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.PrefsHelper;

/**
 * Base of the C2DM push service: hands registration results and pushed messages to the subclass
 * callbacks. A new registration id is stored as the push token before onRegistered runs.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	private static final String TAG = "C2DMBaseReceiver";

	protected C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	public void onCreate() {
		super.onCreate();
		onCreate((Bundle) null);
	}

	/**
	 * Runs when the service is created; subclasses register here.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		BHNLog.d(TAG, "onHandleIntent() -> action = " + action);
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				onError(this, error);
			} else if (registrationId != null) {
				PrefsHelper.setPushToken(registrationId);
				onRegistered(this, registrationId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		}
	}
}

package net.dallania.gadget.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.dallania.gadget.utils.PrefsHelper;

/**
 * C2DM registration: asks the push service for an id; the id comes back to C2DMBaseReceiver,
 * which keeps it as the app's push token.
 */
public class C2DMessaging {

	/**
	 * @return the stored registration id, "" when not registered
	 */
	public static String getRegistrationId(Context context) {
		return PrefsHelper.getPushToken();
	}

	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}
}

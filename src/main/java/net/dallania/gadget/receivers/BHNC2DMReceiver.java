/*
 * Receives push messages through C2DMBaseReceiver and turns matching ones into status-bar
 * notifications. onMessage reads the type, message, subscriber and remote number from the intent
 * extras into fields. It acts only when the subscriber equals the stored LibUtils.phone, and then
 * calls showNotification. showNotification posts a notification whose tap opens
 * LibUtils.NOTIFICATION_ACTIVITY, and for messages it also starts LibUtils.NOTIFICATION_SERVICE
 * with the remote number. onCreate registers with C2DMessaging when no registration id is stored
 * yet.
 */
package net.dallania.gadget.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

public class BHNC2DMReceiver extends C2DMBaseReceiver {
	private static final String TAG = "BHNC2DMReceiver";

	public BHNC2DMReceiver() {
		// This sender string is repeated in the register call in onCreate, so both must change
		// together.
		super("push.sender@mail.example");
	}

	@Override
	public void onRegistered(Context context, String registration) {
		BHNLog.d(TAG, "onRegistered() -> registration: " + registration);
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		BHNLog.d(TAG, "onMessage() -> starting");
		Bundle extras = intent.getExtras();

		String messageType = (String) extras.get("type");
		// These fields carry state from onMessage into showNotification, which reads remoteNumber
		// from the field rather than from a parameter.
		message = (String) extras.get("message");
		subscriber = (String) extras.get("subscriber");
		remoteNumber = (String) extras.get("remote_number");

		// Nothing is shown unless both the stored phone and the subscriber are non-null and equal,
		// ignoring case.
		if (LibUtils.phone != null && subscriber != null
				&& LibUtils.phone.equalsIgnoreCase(subscriber)) {
			// Any type text containing "call" (for example "missed_call") maps to TYPE_CALL = 1,
			// and anything else, including null, maps to TYPE_MESSAGE = 2.
			int type = (messageType != null && messageType.contains("call")) ? TYPE_CALL : TYPE_MESSAGE;

			// The type is always 1 or 2 here, which lies inside the range of 1 to TYPE_END - 1, so
			// in practice only a null message stops the notification.
			if (message != null && (type > 0 && type < TYPE_END)) {
				BHNLog.d(TAG, "onMessage() -> calling showNotification()");
				showNotification(context, type, message);
			}

		}
		BHNLog.d(TAG, "onMessage() -> ending");
	}

	/**
	 * The type value also serves as the notification id and as the PendingIntent request code, so
	 * each type keeps at most one live notification.
	 */
	public static final int TYPE_CALL = 1;
	public static final int TYPE_MESSAGE = 2;
	private static int TYPE_END = 3;
	private String message;
	private String subscriber;
	private String remoteNumber;

	private void showNotification(Context context, int nType,
			final String nMessage) {
		BHNLog.d(TAG, "showNotification() -> starting");

		// A later cancel and notify with the same nType replaces any earlier notification of that
		// type.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, nMessage, when);

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = context.getApplicationInfo()
				.loadLabel(getPackageManager()).toString();

		// A null activity is only logged; the ComponentName is still built with it.
		if (LibUtils.NOTIFICATION_ACTIVITY == null) {
			BHNLog.i(TAG, "showNotification() -> "
					+ "NOTIFICATION ACTIVITY is NULL");
		}

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getApplicationContext(),
				LibUtils.NOTIFICATION_ACTIVITY));

		intent.putExtra("pushnotification", true);
		intent.putExtra("pushnotificationType", nType);
		intent.putExtra("NotificationMessage", nMessage);
		intent.putExtra("MessageRemoteNumber", remoteNumber);
		// A fresh time-based action makes each intent differ under Intent.filterEquals, so
		// PendingIntent.getActivity with flags 0 builds a new PendingIntent carrying these extras
		// instead of reusing an older one with stale extras.
		intent.setAction("" + System.currentTimeMillis());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, nType,
				intent, 0);

		notification.setLatestEventInfo(context, contentTitle, nMessage,
				contentIntent);

		// For messages only, the service is also started with push_command = 2 and the same remote
		// number the activity receives.
		if (nType == TYPE_MESSAGE) {
			intent = new Intent();
			intent.setComponent(new ComponentName(getApplicationContext(),
					LibUtils.NOTIFICATION_SERVICE));
			intent.putExtra("push_command", BHNC2DMReceiver.TYPE_MESSAGE);
			intent.putExtra("MessageRemoteNumber", remoteNumber);

			startService(intent);
		}
		
		// The notification is cancelled and then re-posted with the same id, so the newest message
		// of this type replaces the previous one.
		mNotificationManager.cancel(nType);
		mNotificationManager.notify(nType, notification);
		BHNLog.d(TAG, "showNotification() -> ending");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BHNLog.d(TAG, "onCreate() -> starting");

		super.onCreate(savedInstanceState);

		String registrationId = C2DMessaging.getRegistrationId(this);

		// A null or empty stored id triggers registration; any other value is only logged.
		if (registrationId == null || "".equals(registrationId)) {
			BHNLog.i(TAG, "onCreate() -> No existing registrationId."
					+ " Registering..");
			C2DMessaging.register(this, "push.sender@mail.example");
		} else {
			BHNLog.i(TAG, "onCreate() -> Already registered."
					+ " registrationId is " + registrationId);
		}

		BHNLog.d(TAG, "onCreate() -> starting");
	}

}

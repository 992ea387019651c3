/*
 * Handles intents passed on by the wakeful receivers, on the IntentService worker thread.
 * onHandleIntent picks a handler by action: Amazon messaging registration intents can store a push
 * token, Amazon and GCM receive intents become a status-bar notification, and the two wifi actions
 * are only logged. handleReceiveMessage copies the push payload into instance fields before it
 * calls showNotification, which reads remoteNumber from those fields, so for one intent the two
 * must run in that order. After the handler returns, including on the unknown-action path, the
 * wake lock is released through the receiver named in the "sender" extra.
 */
package net.dallania.gadget.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.receivers.BHNWakefulReceiver;
import net.dallania.gadget.receivers.WakefulAmazonReceiver;
import net.dallania.gadget.receivers.WakefulC2dmReciever;

/**
 *
 * {@link IntentService} that handles push notifications and wifi broadcasts delivered by the wakeful receivers.
 *
 */
public class BHNWakefulService extends IntentService {
	private static final String TAG = "BHNWakefulService";

	// message type for notification
	public static final int TYPE_CALL = 1;
	public static final int TYPE_MESSAGE = 2;
	/**
	 * Exclusive upper bound that handleReceiveMessage uses to pass only types 1 and 2 to
	 * showNotification.
	 */
	private static int TYPE_END = 3;

	/**
	 * Per-push payload written by handleReceiveMessage; IntentService handles one intent at a time
	 * on a single worker thread, so each push overwrites the previous values rather than racing
	 * with them.
	 */
	private int count;
	private String subscriber;
	private String message;
	private String remoteNumber;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public BHNWakefulService() {
		super("BHNWakefulService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BHNLog.d(TAG, "onHandleIntent() -> starting");

		BHNLog.d(TAG,"onHandleIntent() -> Action = " + intent.getAction());

		// The extras are checked in a fixed order, so an intent carrying both "error" and
		// "registration_id" is handled as an error and no token is stored.
		if (intent.getAction().equals("com.amazon.device.messaging.intent.REGISTRATION")) {

			// if registration error
			if (intent.hasExtra("error")) {
				handleAmazonRegistrationError(intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				// if unregister
				handleAmazonUnregister(intent);
			} else if (intent.hasExtra("registration_id")) {
				// if register id
				handleAmazonNewRegistration(intent);
			} else {
				// A registration intent with none of the three extras is handled as this error.
				handleAmazonRegistrationError(
						"SERVICE_NOT_AVAILABLE");
			}
		} else if (intent.getAction().equals("com.amazon.device.messaging.intent.RECEIVE") ||
				intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleReceiveMessage(intent);
		} else if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			handleWifiStateChange(intent);
		} else if (intent.getAction().equals("android.net.wifi.supplicant.STATE_CHANGE")) {
			handleSupplicantStateChanged(intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			BHNLog.d(TAG, "onHandleIntent() -> GCM Registration, do nothing");
		} else {
			BHNLog.d(TAG, "onHandleIntent() -> Received Unknown Intent");
		}

		// Release the WakeLock through the receiver that delivered the original Intent
		String sender = intent.getStringExtra("sender");
		BHNLog.d(TAG,"onHandleIntent() -> Sender = " + sender);

		// The class name in "sender" is compared case-insensitively, and a null or unrecognized
		// sender falls through to BHNWakefulReceiver, so each intent makes exactly one
		// completeWakefulIntent call, and only after its handler has returned.
		if ((sender != null) && sender.equalsIgnoreCase(WakefulAmazonReceiver.class.getName())) {
			// amazon wakeful receiver
			BHNLog.d(TAG, "onHandleIntent() -> calling WakefulAmazonReceiver.completeWakefulIntent()");
			WakefulAmazonReceiver.completeWakefulIntent(intent);
		} else if ((sender != null) && sender.equalsIgnoreCase(WakefulC2dmReciever.class.getName())) {
			// google wakeful receiver
			BHNLog.d(TAG,"onHandleIntent() -> calling WakefulC2dmReciever.completeWakefulIntent()");
			WakefulC2dmReciever.completeWakefulIntent(intent);
		} else {
			BHNLog.d(TAG,"onHandleIntent() -> calling BHNWakefulReceiver.completeWakefulIntent()");
			BHNWakefulReceiver.completeWakefulIntent(intent);
		}

		BHNLog.d(TAG, "onHandleIntent() -> ending");
	}

	private void handleSupplicantStateChanged(Intent intent) {
		BHNLog.d(TAG, "handleSupplicantStateChanged() -> starting");


		// The new supplicant state arrives as an extra of type SupplicantState and is only logged;
		// nothing is stored or acted on.
		SupplicantState state = (SupplicantState) intent.getExtras().get("newState");

		BHNLog.d(TAG, "handleWifiStateChange() -> wifi state: " + state.name());

		BHNLog.d(TAG, "handleSupplicantStateChanged() -> ending");
	}

	private void handleWifiStateChange(Intent intent) {
		BHNLog.d(TAG, "handleWifiStateChange() -> starting");

		// getInt returns 0 when "wifi_state" is absent, and 0 equals
		// WifiManager.WIFI_STATE_DISABLING, so a missing extra is logged as disabling; any value
		// outside the five constants keeps "UNKNOWN".
		int state = intent.getExtras().getInt("wifi_state");
		String state_text = "UNKNOWN";
		switch (state) {
			case WifiManager.WIFI_STATE_DISABLING:
				state_text = "WIFI_STATE_DISABLING";
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				state_text = "WIFI_STATE_DISABLED";
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				state_text = "WIFI_STATE_ENABLING";
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				state_text = "WIFI_STATE_ENABLED";
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				state_text = "WIFI_STATE_UNKNOWN";
				break;
		}

		BHNLog.d(TAG, "handleWifiStateChange() -> wifi state: " + state_text);

		BHNLog.d(TAG, "handleWifiStateChange() -> ending");
	}

	private void handleReceiveMessage(Intent intent) {
		BHNLog.d(TAG, "handleReceiveMessage() -> starting");

		Bundle extras = intent.getExtras();

		if (extras != null) {
			String messageType = (String) extras .get("type");
			BHNLog.d(TAG, "handleReceiveMessage() -> messageType = " + messageType);

			message = (String) extras.get("message");
			BHNLog.d(TAG, "handleReceiveMessage() -> message = " + message);
			subscriber = (String) extras.get("subscriber");
			BHNLog.d(TAG, "handleReceiveMessage() -> subscriber = " + subscriber);

			String count1 = (String) extras.get("count");
			// The count arrives as a string extra, for example "3", and is parsed before deciding
			// whether a single remote number applies.
			count = Integer.parseInt(count1);
			BHNLog.d(TAG, "handleReceiveMessage() -> count = " + count);

			// With count 1 the "remote_number" extra is kept; with count 3 remoteNumber becomes
			// null, so the notification intent and the follow-up service start carry no number.
			remoteNumber = count > 1 ? null : (String) extras.get("remote_number");
			BHNLog.d(TAG, "handleReceiveMessage() -> remoteNumber = " + remoteNumber);

			int type;
			// Matching is by substring, so a type such as "missed_call" selects TYPE_CALL; any
			// other type string selects TYPE_MESSAGE.
			if (messageType.contains("call")) {
				BHNLog.d(TAG, "handleReceiveMessage() -> incoming notification is CALL type");
				type = BHNWakefulService.TYPE_CALL;
			} else {
				BHNLog.d(TAG, "handleReceiveMessage() -> incoming notification is MESSAGE type");
				type = BHNWakefulService.TYPE_MESSAGE;
			}

			// A payload without "message" shows nothing, although the fields above have already
			// been overwritten by this push.
			if (message != null) {
				if ((type > 0) && (type < TYPE_END)) {
					BHNLog.d(TAG, "handleReceiveMessage() -> calling showNotification()");

					showNotification(this, type, message);
				}
			} else {
				BHNLog.d(TAG, "handleReceiveMessage() -> message is null");
			}
		} else {
			BHNLog.d(TAG, "handleReceiveMessage() -> extras is null!");
		}

		BHNLog.d(TAG, "handleReceiveMessage() -> ending");
	}

	private void handleAmazonNewRegistration(Intent intent) {
		BHNLog.d(TAG, "handleAmazonNewRegistration() -> starting");


		String registration_id = intent
				.getStringExtra("registration_id");

		BHNLog.i(TAG, "handleAmazonNewRegistration() -> registration_id = " + registration_id);

		BHNLog.i(TAG, "handleAmazonNewRegistration() -> storing registrationId in SharedPreferences");
		PrefsHelper.setPushToken(registration_id);

		BHNLog.d(TAG, "handleAmazonNewRegistration() -> ending");
	}

	private void handleAmazonUnregister(Intent intent) {
		BHNLog.d(TAG, "handleUnregister() -> called");
	}

	private void handleAmazonRegistrationError(String error) {
		BHNLog.d(TAG, "handleRegistrationError() -> error: " + error);
	}

	/**
	 * The type serves as both the notification id and the PendingIntent request code, so a new
	 * call push replaces the previous call notification and a new message push replaces the
	 * previous message one, while one notification of each type can be shown side by side.
	 */
	private void showNotification( Context context, int type, String message) {

		// build the notification
		BHNLog.d(TAG, "showNotification() -> starting");
		BHNLog.d(TAG, "showNotification() -> type = " + type);
		BHNLog.d(TAG, "showNotification() -> message = " + message);

		BHNLog.d(TAG, "showNotification() -> creating new Intent: notificationIntent");
		Intent notificationIntent = new Intent();

		// Set the target activity for the intent
		notificationIntent.setComponent(new ComponentName(getApplicationContext(), LibUtils.NOTIFICATION_ACTIVITY));
		notificationIntent.putExtra("pushnotification", true);
		notificationIntent.putExtra("pushnotificationType", type);
		notificationIntent.putExtra("NotificationMessage", message);
		notificationIntent.putExtra("MessageRemoteNumber", remoteNumber);
		// A PendingIntent with flags 0 is reused when an equal intent is found, and extras are
		// ignored in that comparison, so this unique time-based action makes each push get a fresh
		// PendingIntent that carries its own message and number.
		notificationIntent.setAction("" + System.currentTimeMillis());
		// setFlags replaces all flags; with CLEAR_TOP, if the target activity is already in the
		// task, the activities above it are finished.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		BHNLog.d(TAG, "showNotification() -> creating new notification builder: mBuilder");
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		// The title is the app label taken from the application info.
		mBuilder.setContentTitle(context.getApplicationInfo().loadLabel(getPackageManager()).toString());
		mBuilder.setContentText(message);
		mBuilder.setContentIntent(PendingIntent.getActivity(this, type,
				notificationIntent, 0));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setTicker(message);
		BHNLog.d(TAG, "showNotification() -> creating new NotificationManager: mNotificationManager");
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Message pushes also start the service named by LibUtils.NOTIFICATION_SERVICE with
		// push_command 2 and the remote number, which is null when count was above 1.
		if (type == TYPE_MESSAGE) {
			BHNLog.d(TAG, "showNotification() -> type == TYPE_MESSAGE");

			BHNLog.d(TAG, "showNotification() -> creating new Intent: t");
			Intent t = new Intent();
			t.setComponent(new ComponentName(getApplicationContext(), LibUtils.NOTIFICATION_SERVICE));
			t.putExtra("push_command", 2);
			t.putExtra("MessageRemoteNumber", remoteNumber);

			BHNLog.d(TAG, "showNotification() -> calling startService(t)");
			startService(t);
		}
		BHNLog.d(TAG, "showNotification() -> calling mNotificationManager.cancel(type)");
		// Cancelling first removes the earlier notification with this type's id before the new one
		// is posted under the same id.
		mNotificationManager.cancel(type);
		BHNLog.d(TAG, "showNotification() -> calling mNotificationManager.notify(type, mBuilder.build())");
		mNotificationManager.notify(type, mBuilder.build());

		BHNLog.d(TAG, "showNotification() -> ending");
	}
}

// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM (not a registry
// artifact). Only the members the app calls. startRegister makes an id, keeps it in the app's own
// preferences and, as the real service does, delivers it to the app in a REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
	private final Context context;
	private final SharedPreferences store;

	public ADM(Context context) {
		this.context = context.getApplicationContext();
		store = this.context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	public boolean isSupported() {
		return true;
	}

	/**
	 * @return the id, or null while not registered
	 */
	public String getRegistrationId() {
		return store.getString("registration_id", null);
	}

	public void startRegister() {
		String id = UUID.randomUUID().toString();
		store.edit().putString("registration_id", id).commit();
		Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", id);
		context.sendBroadcast(intent);
	}
}

/*
 * Static get, set and clear helpers over one private SharedPreferences file, opened through the
 * application context on each call. A get returns "" or false when its key is absent, and a clear
 * removes the key, so the next get returns that default again. Each set and clear uses a new
 * editor and apply, which updates the in-memory values at once and writes to disk in the
 * background, so a get made right after a set already sees the new value.
 */
package net.dallania.gadget.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.dallania.gadget.Application;

/**
 * Helper class for the app's SharedPreferences.
 */
public class PrefsHelper {
	private static String TAG = "PrefsHelper";

	private static SharedPreferences getSharedPrefs() {
		BHNLog.d(TAG, "getSharedPrefs() -> starting");
		// Android caches SharedPreferences per file name, so repeated calls return the same object
		// for this file.
		SharedPreferences sharedPreferences = Application.getAppContext().getSharedPreferences("net.dallania.gadget.prefs", Context.MODE_PRIVATE);
		BHNLog.d(TAG, "getSharedPrefs() -> returning sharedPreferences");
		return (sharedPreferences);
	}

	private static SharedPreferences.Editor getPrefsEditor() {
		BHNLog.d(TAG, "getPrefsEditor() -> starting");
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		BHNLog.d(TAG, "getPrefsEditor() -> returning editor");
		return (editor);
	}

	public static void listAllPrefs() {
		// getAll holds every stored key, so the log line reads like "[session, push_token]".
		Map<String, ?> userPreferences = getSharedPrefs().getAll();

		// only the keys are logged, values include credentials
		BHNLog.d(TAG, "Prefs: " + userPreferences.keySet().toString());
	}

	public static String getSessionId() {
		return (getSharedPrefs().getString("session", ""));
	}

	public static void setSessionId(String sessionId) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString("session", sessionId);
		// apply returns at once with no success result; the disk write happens later.
		editor.apply();
	}

	public static void clearSessionId() {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.remove("session");
		editor.apply();
	}

	public static String getPushToken() {
		// The empty-string default is what IidRegisterAsyncTask treats as no stored token.
		return (getSharedPrefs().getString("push_token", ""));
	}

	public static void setPushToken(String pushToken) {
		// The full token value goes to the debug log.
		BHNLog.d(TAG, "setPushToken() -> setting PREF_PUSH_TOKEN to: " + pushToken);
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString("push_token", pushToken);
		editor.apply();
		BHNLog.d(TAG, "setPushToken() -> PREF_PUSH_TOKEN set");
	}

	public static void clearPushToken() {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.remove("push_token");
		editor.apply();
	}

	public static String getUserName() {
		return (getSharedPrefs().getString("userName", ""));
	}

	public static void setUserName(String userName) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString("userName", userName);
		editor.apply();
	}

	public static void clearUserName() {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.remove("userName");
		editor.apply();
	}

	public static String getPassword() {
		return (getSharedPrefs().getString("password", ""));
	}

	public static void setPassword(String password) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString("password", password);
		editor.apply();
	}

	public static void clearPassword() {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.remove("password");
		editor.apply();
	}

	public static Boolean getGcmSupported() {
		// The primitive from getBoolean is autoboxed, so this getter and the other Boolean getters
		// below never return null.
		return (getSharedPrefs().getBoolean("is_gcm_supported", false));
	}

	public static void setGcmSupported(Boolean isSupported) {
		SharedPreferences.Editor editor = getPrefsEditor();

		// A null argument throws NullPointerException when it is unboxed for putBoolean; the same
		// holds for the other Boolean setters below.
		editor.putBoolean("is_gcm_supported", isSupported);
		editor.apply();
	}

	public static void clearGcmSupported() {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.remove("is_gcm_supported");
		editor.apply();
	}

	public static Boolean getUseSecureWifi() {
		return(getSharedPrefs().getBoolean("useSecureWifi", false));
	}

	public static void setUseSecureWifi(Boolean enable) {
		SharedPreferences.Editor editor = getPrefsEditor();

		editor.putBoolean("useSecureWifi", enable);
		editor.apply();
	}

	public static Boolean getUseSecureWifiDialogShown() {
		return(getSharedPrefs().getBoolean("useSecureWifiDialogShown", false));
	}

	public static void setUseSecureWifiDialogShown(Boolean shown) {
		SharedPreferences.Editor editor = getPrefsEditor();

		editor.putBoolean("useSecureWifiDialogShown", shown);
		editor.apply();
	}

}

/*
 * Static state here is shared by the whole process and this class never resets it: deviceType is
 * written only by init, and the refresh-time fields are public so the tabs can read and write
 * them. None of the forwarding methods adds logic, so their behaviour, including on null
 * arguments, is whatever the registered manager does.
 */
package net.dallania.gadget.bhncontroller.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;

import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.utils.UIUtil;

/**
 * Device type, shared refresh times, and the dialog and loading calls, which go to the UIListener
 * registered with DataController.
 */
public final class Util {

	/**
	 * Values of getDeviceType; only init chooses among them.
	 */
	public static final int PHONE_TYPE = 1;
	public static final int TABLET_TYPE = 2;
	public static final int ICONTROL_TYPE = 3;

	// PHONE_TYPE until init runs
	private static int deviceType = PHONE_TYPE;

	/**
	 * SystemClock.uptimeMillis() of the last refresh of each tab. 0 means the first resume
	 * refreshes.
	 */
	public static long timeContactsRefreshed;
	/**
	 * Same convention as timeContactsRefreshed, for the recent calls, voicemail and text message
	 * tabs.
	 */
	public static long timeRecentRefreshed;
	public static long timeVoiceRefreshed;
	public static long timeTextMessageRefreshed;

	public static int spinnerType;

	/**
	 * Same rule Application uses to pick the manager class: the tablet type only on a tablet with
	 * a deviceType that is neither "phone" nor "icontrol".
	 */
	public static void init(Context context, String argDeviceType) {
		// Tested first and through the constant, so a null argDeviceType is allowed here, and
		// "icontrol" in any letter case wins even on a tablet screen.
		if ("icontrol".equalsIgnoreCase(argDeviceType)) {
			deviceType = ICONTROL_TYPE;
		} else if (isTablet(context) && argDeviceType != null && !"phone".equalsIgnoreCase(argDeviceType)) {
			deviceType = TABLET_TYPE;
		} else {
			deviceType = PHONE_TYPE;
		}
	}

	public static int getDeviceType() {
		return deviceType;
	}

	public static boolean isTablet(Context context) {
		// Keeps only the size bits of screenLayout; since the size constants rise from small to
		// xlarge, both large and xlarge screens count as tablets.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// Looked up on every call: Application registers the instance after this class is loaded.
	private static UIListener getUIInstance() {
		return DataController.getCommonController().getUIInstance();
	}

	/**
	 * Each forwarding method below passes its arguments through in the same order, so
	 * showCustomDialog takes the message before the title while showSuccessDialog takes the title
	 * first.
	 */
	public static void showErrorDialog(Activity argActivity, String argMessage, boolean argIsCancelableOutside) {
		getUIInstance().showErrorDialog(argActivity, argMessage, argIsCancelableOutside);
	}

	public static void showErrorDialog(Activity argActivity, String argMessage, boolean argIsCancelableOutside, boolean showMultiple) {
		getUIInstance().showErrorDialog(argActivity, argMessage, argIsCancelableOutside, showMultiple);
	}

	public static void showCustomDialog(Activity argActivity, String argMessage, String argTitle, boolean argIsCancelableOutside) {
		getUIInstance().showCustomDialog(argActivity, argMessage, argTitle, argIsCancelableOutside);
	}

	public static void showSuccessDialog(Activity argActivity, String argTitle, String argMessage, boolean argIsCancelableOutside) {
		getUIInstance().showSuccessDialog(argActivity, argTitle, argMessage, argIsCancelableOutside);
	}

	public static void showProgressDialog(FragmentManager manager) {
		getUIInstance().showProgressDialog(manager);
	}

	public static void dismissProgressDialog(FragmentManager manager) {
		getUIInstance().dismissProgressDialog(manager);
	}

	public static void StartLoadingBarActivity(Activity argActivity, int argResId, boolean isCancellable) {
		getUIInstance().StartLoadingBarActivity(argActivity, argResId, isCancellable);
	}

	public static void stopLoadingBar() {
		getUIInstance().stopLoadingBar();
	}

	public static boolean isShowingTheLoadingBarActivity(int argResId) {
		return getUIInstance().isShowingTheLoadingBarActivity(argResId);
	}

	public static void displayEulaBeforeRegistration(Activity argActivity, int argType, GetSSONumHttpResponse.PhoneDetail argDetail, EULAQueryHttpResponse.EulaQuery eulaQuery) {
		getUIInstance().displayEulaBeforeRegistration(argActivity, argType, argDetail, eulaQuery);
	}

	/**
	 * Writes through UIUtil with apply(), so the value is in memory at once but reaches disk
	 * asynchronously.
	 */
	public static void setSharedPreferenceValue(Context context, String key, String value) {
		UIUtil.setSharedPreferenceValue(context, key, value);
	}

	/**
	 * Normalises a number for comparison, e.g. "555.123.4567" gives "5551234567".
	 */
	public static String ConvertFormatStringToPhNum(String number) {
		return UIUtil.ConvertFormatStringToPhNum(number);
	}
}

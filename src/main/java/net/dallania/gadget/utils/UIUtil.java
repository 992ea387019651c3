package net.dallania.gadget.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import net.dallania.gadget.BHNConstants;
import net.dallania.gadget.DisplayConstants;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.manager.PhoneUIManager;
import net.dallania.gadget.manager.ProgressDialogFragment;
import net.dallania.gadget.ui.ErrorDialog;

/**
 * UI helpers shared by the screens: custom dialogs, preferences, phone number formats, display
 * names, and statics that hand data from one screen to the next.
 */
public final class UIUtil {

	/**
	 * The dialog currently on screen. A new error, custom or success dialog dismisses it first.
	 */
	public static Dialog errorDialog;
	// Mirror of PhoneUIManager.progressDialogFragment
	public static ProgressDialogFragment progressDialogFragment;
	public static GetSSONumHttpResponse.PhoneDetail registerPhoneDetail;
	public static EULAQueryHttpResponse.EulaQuery eulaQuery;
	public static String topPanelDisplayName;

	// Name of the "more results" row the search service appends
	public static final String MORE_STARS = "*****";
	// Uptime in milliseconds before a tab refreshes again on resume
	public static long tabRefreshPeriod = 60000L;
	public static boolean isContactRefreshRequired;
	public static boolean isRecentRefreshRequired;
	public static boolean isVoiceRefreshRequired;

	private static ContactQueryHttpResponse.ContactDetail smsContactDetail;
	private static ContactQueryHttpResponse.ContactDetail editContactDetail;

	/**
	 * Called by a fragment restored from saved state. Both copies are set, since
	 * PhoneUIManager.dismissProgressDialog only looks at its own.
	 */
	public static void setProgressDialogFragment(ProgressDialogFragment fragment) {
		progressDialogFragment = fragment;
		PhoneUIManager.progressDialogFragment = fragment;
	}

	public static void showCustomDialog(Activity activity, String message, String title, String positiveText,
			String negativeText, int dialogType, DialogInterface.OnClickListener listener, boolean cancelableOutside) {
		showCustomDialog(activity, message, title, positiveText, negativeText, null, dialogType, listener, null, cancelableOutside);
	}

	public static void showCustomDialog(Activity activity, String message, String title, String positiveText,
			String negativeText, int dialogType, DialogInterface.OnClickListener listener, View customView,
			boolean cancelableOutside) {
		showCustomDialog(activity, message, title, positiveText, negativeText, null, dialogType, listener, customView, cancelableOutside);
	}

	public static void showCustomDialog(Activity activity, String message, String title, String positiveText,
			String negativeText, String neutralText, int dialogType, DialogInterface.OnClickListener listener,
			boolean cancelableOutside) {
		showCustomDialog(activity, message, title, positiveText, negativeText, neutralText, dialogType, listener, null, cancelableOutside);
	}

	/**
	 * A null or empty button text hides that button, and an empty title hides the title panel.
	 * Without a listener every button just closes the dialog.
	 */
	private static void showCustomDialog(Activity activity, String message, String title, String positiveText,
			String negativeText, String neutralText, int dialogType, DialogInterface.OnClickListener listener,
			View customView, boolean cancelableOutside) {
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		ErrorDialog dialog = new ErrorDialog.Builder(activity).create(title == null || title.length() == 0 ? null : title,
				false, message, positiveText, negativeText, neutralText, customView);
		dialog.setDialogType(listener == null ? ErrorDialog.DISMISS_FOR_ALL_BUTTONS : dialogType);
		dialog.setOnClickListener(listener);
		dialog.setCanceledOnTouchOutside(cancelableOutside);
		errorDialog = dialog;
		dialog.show();
	}

	// The same file as PrefsHelper
	private static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(BHNConstants.PREFS, Context.MODE_PRIVATE);
	}

	public static void setSharedPreferenceValue(Context context, String key, String value) {
		getSharedPrefs(context).edit().putString(key, value).apply();
	}

	public static void setSharedPreferenceValue(Context context, String key, boolean value) {
		getSharedPrefs(context).edit().putBoolean(key, value).apply();
	}

	// null when the key is absent
	public static String getSharedPreferenceValue(Context context, String key) {
		return getSharedPrefs(context).getString(key, null);
	}

	public static boolean getSharedPreferenceBooleanValue(Context context, String key) {
		return getSharedPreferenceBooleanValue(context, key, false);
	}

	public static boolean getSharedPreferenceBooleanValue(Context context, String key, boolean defValue) {
		return getSharedPrefs(context).getBoolean(key, defValue);
	}

	/**
	 * Keeps only the digits, dropping a leading country code 1 from 11 digits, so
	 * "1 (555) 123-4567" gives "5551234567". Null stays null.
	 */
	public static String ConvertFormatStringToPhNum(String number) {
		if (number == null)
			return null;
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.length() == 11 && digits.charAt(0) == '1')
			digits = digits.substring(1);
		return digits;
	}

	/**
	 * "(555) 123-4567". Input that is not a 10 digit number is returned unchanged.
	 */
	public static String ConvertPhNumtoFormatString(String number) {
		String digits = ConvertFormatStringToPhNum(number);
		if (digits == null || digits.length() != 10)
			return number;
		return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
	}

	/**
	 * "555-123-4567". Input that is not a 10 digit number is returned unchanged.
	 */
	public static String ConvertPhNumtoFormatStringForPhone(String number) {
		String digits = ConvertFormatStringToPhNum(number);
		if (digits == null || digits.length() != 10)
			return number;
		return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Nickname first, as the contact list sorts, else "first last", else the fallback; never null.
	 */
	private static String getDisplayName(String nickname, String firstName, String lastName, String fallback) {
		if (!isBlank(nickname))
			return nickname.trim();
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		if (name.length() > 0)
			return name;
		return fallback == null ? "" : fallback;
	}

	public static String getDisplayName(ContactQueryHttpResponse.ContactDetail detail) {
		String number = null;
		String[] numbers = { detail.getContact_info_home(), detail.getContact_info_office(),
				detail.getContact_info_mobile(), detail.getContact_info_other() };
		for (String n : numbers) {
			if (!isBlank(n)) {
				number = ConvertPhNumtoFormatStringForPhone(n);
				break;
			}
		}
		return getDisplayName(detail.getNickname(), detail.getFname(), detail.getLname(), number);
	}

	public static String getDisplayName(CallHistoryHttpResponse.ReceivedCall call) {
		return getDisplayName(call.getContact_nickname(), call.getFirstName(), call.getLastName(),
				isBlank(call.getFrom()) ? ConvertPhNumtoFormatStringForPhone(call.getPhNo()) : call.getFrom());
	}

	public static String getDisplayName(VMGetHttpResponse.VoiceMail voiceMail) {
		return getDisplayName(voiceMail.getNickName(), voiceMail.getFirstName(), voiceMail.getLastName(),
				isBlank(voiceMail.getFrom()) ? ConvertPhNumtoFormatStringForPhone(voiceMail.getPhone()) : voiceMail.getFrom());
	}

	/**
	 * The contact whose id equals contactId (ignoring case), or null; the same key
	 * LandingPageController's predicates match on.
	 */
	private static ContactQueryHttpResponse.ContactDetail getContactDetail(String contactId) {
		if (contactId == null)
			return null;
		LandingPageController controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
		ArrayList<ContactQueryHttpResponse.ContactDetail> contacts = controller.getContactDetails();
		for (ContactQueryHttpResponse.ContactDetail detail : contacts) {
			if (contactId.equalsIgnoreCase(detail.getContact_id()))
				return detail;
		}
		return null;
	}

	public static ContactQueryHttpResponse.ContactDetail getContactDetail(CallHistoryHttpResponse.ReceivedCall call) {
		return getContactDetail(call.getContactId());
	}

	public static ContactQueryHttpResponse.ContactDetail getContactDetail(VMGetHttpResponse.VoiceMail voiceMail) {
		return getContactDetail(voiceMail.getContactId() != null ? voiceMail.getContactId() : voiceMail.getContact_id());
	}

	public static void setSMSContactDetail(ContactQueryHttpResponse.ContactDetail detail) {
		smsContactDetail = detail;
	}

	public static ContactQueryHttpResponse.ContactDetail getSMSContactDetail() {
		return smsContactDetail;
	}

	public static void setEditContactDetail(ContactQueryHttpResponse.ContactDetail detail) {
		editContactDetail = detail;
	}

	public static ContactQueryHttpResponse.ContactDetail getEditContactDetail() {
		return editContactDetail;
	}

	/**
	 * Ordinal suffix of the day that ends the date: "Jan 1" gives "st", "Jan 12" gives "th". ""
	 * when the date does not end in a day of 1 to 31.
	 */
	public static String getDatePostFix(String date) {
		if (date == null)
			return "";
		int start = date.length();
		while (start > 0 && Character.isDigit(date.charAt(start - 1)))
			start--;
		int digits = date.length() - start;
		if (digits < 1 || digits > 2)
			return "";
		int day = Integer.parseInt(date.substring(start));
		if (day < 1 || day > 31)
			return "";
		if (day >= 11 && day <= 13)
			return "th";
		switch (day % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}

	/**
	 * Name of a DisplayConstants message code (100-145 or REFRESH_LOGIN_SCREEN), for logging.
	 */
	public static String getDisplayConstantName(int what) {
		if (what == DisplayConstants.REFRESH_LOGIN_SCREEN
				|| (what >= DisplayConstants.DISPLAY_GET_NUMBERS && what <= DisplayConstants.UPDATE_INVALID_SESSION)) {
			for (Field field : DisplayConstants.class.getFields()) {
				try {
					if (field.getType() == int.class && field.getInt(null) == what)
						return field.getName();
				} catch (IllegalAccessException e) {
					BHNLog.d("UIUtil", "getDisplayConstantName() -> caught exception: " + e.getMessage());
				}
			}
		}
		return "UNKNOWN(" + what + ")";
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * A build signed with test keys, or an su binary in one of the usual places.
	 */
	public static boolean isDeviceRooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	// -1 for null or bad input
	public static int parseInt(String s) {
		return LibUtils.parseInteger(s);
	}
}

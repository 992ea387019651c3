/*
 * Holds process-wide static state shared across the library: the application context, the current
 * login data, session ID and phone, the device and build type, and the server base URL. It also
 * holds web-service paths that each end in "?" so query parameters can be appended directly. Its
 * helpers never throw on bad input; parse or codec failures are logged and replaced by a fallback
 * value (-1 or an empty string). Callers set the context and BUILDTYPE before the getter and
 * isTesting rely on them.
 */
package net.dallania.gadget.bhnlib.utils;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;

import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse;
import net.dallania.gadget.utils.BHNLog;

public class LibUtils {
	private static final String TAG = "LibUtils";
	/**
	 * Stays null until setApplicationContext is called, so getApplicationContext returns null
	 * before then.
	 */
	private static Context appContext = null;
	
	public static LoginHttpResponse.LoginData loginData = null;
	public static String sessionId = null;
	public static String phone = null;
	
	public static String NOTIFICATION_SERVICE;
    public static String NOTIFICATION_ACTIVITY;
	
	public static DEVICETYPE DTYPE;
	public static RELEASETYPE BUILDTYPE;
	public static String SERVER_URL = "https://service.example/webservices/";
	
	/**
	 * Each path ends in "?" so it can be joined to the server URL and followed by a query string;
	 * several constants share one path.
	 */
	public static final String REGISTER_SUBSCRIBER_WEBSERVICE = "subscriber_ops_ws.php?";
	public static final String UNREGISTER_SUBSCRIBER_WEBSERVICE = "subscriber_ops_ws.php?";
	public static final String CONTACT_IMPORT_WEBSERVICE = "contact_import.php?";
	public static final String LOGIN_WEBSERVICE = "login_sso.php?";
	public static final String LOGOFF_WEBSERVICE = "logoff.php?";
	public static final String SESSION_UPDATE_WEBSERVICE = "session_update.php?";
	public static final String RINGTONE_QUERY_WEBSERVICE = "ring_query.php?";
	public static final String CONTACT_QUERY_WEBSERVICE = "contact_query.php?";
	public static final String CONTACT_DELETE_WEBSERVICE = "contact_del.php?";
	public static final String CONTACT_ADD_WEBSERVICE = "contact_add.php?";
	public static final String CONTACT_EDIT_WEBSERVICE = "contact_edit.php?";
	public static final String NEW_CALL_COUNT_WEBSERVICE = "newcallcount.php?";
	public static final String CALLHISTORY_QUERY_WEBSERVICE = "call_history.php?";
	public static final String CALLHISTORY_DELETE_WEBSERVICE = "call_history_del.php?";
	public static final String EULA_CHANGE_WEBSERVICE = "eula_change.php?";
	public static final String EULA_QUERY_WEBSERVICE = "eula_query.php?";
	public static final String CALL_FORWARD_ENABLE_WEBSERVICE = "cfwd_enable.php?";
	public static final String CALL_FORWARD_DISABLE_WEBSERVICE = "cfwd_disable.php?";
	public static final String CALL_FORWARD_STATUS_WEBSERVICE = "cfwd_status.php?";
	public static final String CLICK_TO_DIAL_WEBSERVICE = "click2dial.php?";
	public static final String GET_DSB_PHONE_NUMBERS_WEBSERVICE = "sso_getnums.php?";
	public static final String SMS_WEBSERVICE = "sms.php?";
	public static final String SMS_ACTION_WEBSERVICE = "sms_action.php?";
	public static final String SMS_ENABLE_WEBSERVICE = "sms_enable_EG3.php?";
	public static final String SMS_DISABLE_WEBSERVICE = "sms_disable.php?";
	public static final String SMS_SEND_WEBSERVICE = "sms_send.php?";
	public static final String SMS_STATECHANGE_WEBSERVICE = "sms_state_change.php?";
	public static final String SMS_STATEQUERY_WEBSERVICE = "sms_state_query.php?";
	public static final String SMS_RECENT_WEBSERVICE = "sms_recent.php?";
	public static final String SMS_RECENT_EXPORT_WEBSERVICE = "sms_recent.php?";
	public static final String SMS_RECENT_CONVERSATION_WEBSERVICE = "sms_recent_conversation.php?";
	public static final String SMS_CONTACT_EXPORT = "sms_recent_conversation.php?";
	public static final String EXPORT_CONTACT_WEBSERVICE = "export_contact.php?";
	public static final String SUBPROFILE_QUERY_WEBSERVICE = "subprofile_query_EG3.php?";
	public static final String SUBPROFILE_UPDATE_WEBSERVICE = "subprofile_update_EG3.php?";
	public static final String VM_DELETE_WEBSERVICE = "voicemail_del.php?";
	public static final String VM_AUDIO_CONVERSION_WEBSERVICE = "convert_audio.php?";
	public static final String VM_GET_WEBSERVICE = "voicemail_get.php?";
	public static final String YELLOWBOOK_WEBSERVICE = "yellowbook.php?";
	public static final String CONTACT_SMS_NOTIFYUPDATE_WEBSERVICE = "contact_sms_update.php?";
	public static final String WIFI_PRECACHE_WEBSERVICE = "wifi_precache.php?";	
	public static final String UPDATE_PUSH_TOKEN_WEBSERVICE = "update-push-token.php?";
	
	public static enum DEVICETYPE {
		PHONE,
		TABLET,
		ICONTROL
	}
	
	public static enum RELEASETYPE {
		TESTING,
		RELEASE
	}
	
	public static void setApplicationContext(Context context) {
		appContext = context;
	}
	
	public static Context getApplicationContext() {
		return appContext;
	}
	
	/**
	 * Every request ID yields the same SERVER_URL, so reassigning that field retargets all
	 * endpoints at once.
	 */
	public static String getServerURL(int requestID) {		
		return SERVER_URL;
	}
	
	/**
	 * Codes counted as success; any other value, including the -1 fallback from a failed parse, is
	 * treated as failure.
	 */
	private static int[] successCodeList = {
			0,
			9105
	};
	
	public static boolean isSuccessResponse(int code) {
		boolean success = false;
		if (successCodeList != null) {
			for (int scode : successCodeList) {
				if (code == scode) {
					success = true;
					break;
				}
			}
		}
		return success;
	}
	
	/**
	 * Trims surrounding whitespace before parsing, so " 9105 " becomes 9105 and succeeds; null or
	 * non-numeric text fails to parse, leaving -1, which is not a success code.
	 */
	public static boolean isSuccessResponse(String code) {
		if (code != null) {
			code = code.trim();
		}
		int tmpcode = -1;
		try {
			tmpcode = Integer.parseInt(code);
		} catch (Exception e) {
			BHNLog.i("LibUtils", "isSuccessResponse() -> caught exception: " + e.getMessage());
		}
		return isSuccessResponse(tmpcode);
	}
	
	/**
	 * Encodes as application/x-www-form-urlencoded UTF-8, e.g. "a b&c" becomes "a+b%26c"; null
	 * input or an encoding failure yields an empty string.
	 */
	public static String getURLEncodedString(String str) {
		String encodedString = "";
		if (str != null) {
			try {
				encodedString = URLEncoder.encode(str, "UTF-8");
			} catch (Exception e) {
				BHNLog.i("LibUtils", "getURLEncodedString() -> caught exception: " + e.getMessage());
			}
		}
		return encodedString;
	}
	
	/**
	 * Reverses the encoding, turning "a+b" into "a b"; null input or a malformed escape such as
	 * "%zz" (IllegalArgumentException, caught) yields an empty string.
	 */
	public static String getURLDecodedString(String str) {
		String decodedString = "";
		if (str != null) {
			try {
				decodedString = URLDecoder.decode(str, "UTF-8");
			} catch (Exception e) {
				BHNLog.i("LibUtils", "getURLDecodedString() -> caught exception: " + e.getMessage());
			}
		}
		return decodedString;
	}
	
	
	/**
	 * BUILDTYPE must be assigned before this is called, since equals is invoked on it directly.
	 */
	public static boolean isTesting() {
		if (BUILDTYPE.equals(RELEASETYPE.TESTING)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String buildVersion = null;
	
	/**
	 * Returns -1 for null or unparseable input, e.g. " 42 " gives 42 but "4x" gives -1, so a
	 * literal "-1" cannot be told apart from a failure.
	 */
	public static int parseInteger(String argString) {
		int ret = -1;
		if (argString != null) {
			argString = argString.trim();
			try {
				ret = Integer.parseInt(argString);
			} catch (Exception e) {
				BHNLog.i("LibUtils", "parseInteger() -> caught exception: " + e.getMessage());
			}
		}
		return ret;
	}
}

/*
 * Shared string keys for credentials and preference entries, a push-messaging project id, a secure
 * Wi-Fi default and integer codes for SMS service states.
 */
package net.dallania.gadget;

public class BHNConstants {
    public static final String PASSWORD = "password";
    public static final String USERNAME = "user_name";
    public static final String PHONE_NUMBER = "phone_number";
    public static final Boolean useSecureWifi = true;


    // Project ID for GCM
    public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";

    // User Preference Constants
    public static final String PREFS = "net.dallania.gadget.prefs";
    public static final String PREF_GCM_IS_SUPPORTED = "is_gcm_supported";
    public static final String PREF_PUSH_TOKEN = "push_token";

    public static final String PREF_REMEMBER = "rememberMe";
    /**
     * PREF_PASSWD has the same value as PASSWORD, so both name the same key in any store that uses
     * both.
     */
    public static final String PREF_PASSWD = "password";
    public static final String PREF_USER_NAME = "userName";
    public static final String PREF_SESSION = "session";
    public static final String PREF_OVERLAY = "overlayStatus";
    public static final String PREF_SECURE_WIFI = "useSecureWifi";
    public static final String PREF_SECURE_WIFI_DIALOG_SHOWN = "useSecureWifiDialogShown";

    /**
     * These are plain state codes, not independent bits: SERVICE_ACTIVATED (0x03) equals
     * AUTO_REQUEST_SUBMITTED | AUTO_TN_REGISTERED, and 0x07 and 0x08 are not assigned.
     */
    public static final int SMS_STATE_NONE = 0;
    public static final int SMS_STATE_AUTO_REQUEST_SUBMITTED = 0x01;
    public static final int SMS_STATE_AUTO_TN_REGISTERED = 0x02;
    public static final int SMS_STATE_SERVICE_ACTIVATED = 0x03;
    public static final int SMS_STATE_REGISTER_REQUESTED = 0x04;
    public static final int SMS_STATE_REQUEST_SUBMITTED = 0x05;
    public static final int SMS_STATE_INACTIVE = 0x06;
    public static final int SMS_STATE_ACTIVATED = 0x09;

}

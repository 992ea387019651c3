/*
 * Constants shared by the UI layer, collected in an interface so that implementing classes can use
 * them without qualification. They cover tab and extra keys, app-group and service indexes, and
 * integer codes for update messages. They also cover activity request codes, options-menu ids and
 * SMS extra keys. Several groups reuse the same small numbers, so each group is only meaningful
 * inside its own context.
 */
package net.dallania.gadget;

public interface DisplayConstants {

    // For Tabs
    public static final String TABSELECTOR = "tab_selector";
    public static final String CONTACTS = "Contacts";
    public static final String RECENTCALLS = "RecentCalls";
    public static final String VOICEMAIL = "VoiceMail";

    // BHN Communication Apps
    public static final int BHN_PHONE_SERVICES = 0;
    public static final int BHN_CONTACTS_SERVICES = 1;
    public static final int BHN_VOICEMAIL_SERVICES = 2;
    public static final int BHN_MESSAGE_SERVICES = 3;
    /**
     * BHN_APPS, BHN_LINKS and OTHER_APPS (0, 1, 2) act as group indexes. BHNAppsActivity passes
     * BHN_LINKS or a loop index to ServiceManager.getBHNAppsInfo and pairs BHN_LINKS with header
     * index 1. These values therefore have to match the order of the app-group resource arrays.
     */
    public static final int BHN_APPS = 0;
    public static final int BHN_LINKS = 1;
    /**
     * Negative values cannot collide with any of the non-negative group or service indexes above.
     */
    public static final int BHN_SETTINGS_SERVICES = -1;
    public static final int BHN_NETWORK_SERVICES = -2;
    // Other Apps
    public static final int OTHER_APPS = 2;






    // Message action constants
    public static final int UPDATE_CONTACT_AFTER_ADD = 101;
    /**
     * The update codes run from 101 to 145 without gaps or repeats. A new code should take the
     * next free value so that any handler switching on them still sees distinct cases.
     */
    public static final int UPDATE_CONTACT_AFTER_DELETE = 102;
    public static final int UPDATE_CONTACT_AFTER_EDIT = 103;
    public static final int UPDATE_CONTACT_QUERY = 104;
    public static final int UPDATE_ALLCONTACT_QUERY = 105;
    public static final int UPDATE_RECENTCALL_AFTER_DELETE = 106;
    public static final int UPDATE_AUDIO_CONV_URL = 107;
    public static final int UPDATE_SEARCH_RESULT = 108;
    public static final int UPDATE_VM_AFTER_DELETE = 109;
    public static final int UPDATE_AFTER_LOGOFF = 110;
    public static final int UPDATE_CALLFORWARD_STATUS = 111;
    public static final int UPDATE_CALLFORWARD_ENABLE = 112;
    public static final int UPDATE_CALLFORWARD_DISABLE = 113;
    public static final int UPDATE_CALLFORWARD_DISABLE_ERROR = 114;
    public static final int UPDATE_CALLFORWARD_ENABLE_ERROR = 115;
    public static final int UPDATE_AFTER_UNREGISTER = 116;
    public static final int UPDATE_AFTER_UNREGISTER_ERROR = 117;
    public static final int UDPATE_CALLERID_STATUS = 118;
    public static final int UDPATE_CALLERID_ENABLE_STATUS = 119;
    public static final int UDPATE_CALLERID_DISABLE_STATUS = 120;
    public static final int UPDATE_AFTER_ALL_SMS_NOTIFY = 121;
    public static final int UDPATE_RECENTCALL_DELETE_ALL = 122;
    public static final int UPDATE_RECENTCALL_MODE_CHANGED = 123;
    public static final int UPDATE_CONTACT_AFTER_EXPORT = 124;
    public static final int UPDATE_CONTACT_AFTER_SETTINGS = 125;
    public static final int UPDATE_SMS_CHAT_HISTORY = 126;
    public static final int UPDATE_SMS_SEND_MESSAGE = 127;
    public static final int UPDATE_CHAT_DELETE_MESSAGE = 128;
    public static final int UPDATE_RECENT_SMS_AFTER_DELETE = 129;
    public static final int UPDATE_SMS_CONVERSATION_MODE_CHANGED = 130;
    public static final int UPDATES_SMS_COMPOSE_SEND_ALL_MESSAGE = 131;
    public static final int UPDATE_SMS_CHAT_MODE_CHANGED = 132;
    public static final int UPDATE_RECENTCALL = 133;
    public static final int UPDATE_VOICEMAIL = 134;
    public static final int UPDATE_SPINNER_ON_FAILURE = 135;
    public static final int UPDATE_CALLERID_ENABLE_STATUS_FAILURE = 136;
    public static final int UPDATE_CALLERID_DISABLE_STATUS_FAILURE = 137;
    public static final int UPDATE_SMS_RECENT_CONVERSATION = 138;
    public static final int UPDATES_SMS_COMPOSE_SEND_ALL_MESSAGE_STATUS_FAILURE = 139;

    public static final int UPDATES_EULA_QUERY = 140;
    public static final int UPDATES_EULA_CHANGE_QUERY = 141;
    public static final int UPDATE_SMS_RECENT = 142;
    public static final int UPDATE_SMS_PROVISION = 143;
    public static final int UPDATES_EULA_CHANGE_QUERY_FAILURE = 144;
    public static final int UPDATE_INVALID_SESSION = 145;
    
    /**
     * Keys under which logout and unregister flags are passed between components.
     */
    public static final String IS_USER_LOGGED_OUT = "is_user_logged_out";
    public static final String IS_USER_LOGGED_OUT_OR_UNREGISTER = "is_user_logged_out_unregister";

    //Contacts related fields
    public static final String CALLER = "caller";
    public static final String STATE = "state";
    /**
     * Field-name keys for contact data carried in extras or maps; the values are the exact strings
     * that sender and receiver must share.
     */
    public static final String CONTACT_ID = "contact_id";
    public static final String RECEIVED_CALL_ID = "received_call_id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String ADDRESS1 = "address1";
    public static final String ADDRESS2 = "address2";
    public static final String CITY= "city";
    public static final String ZIPCODE  = "zipcode";
    public static final String WEBURL= "webUrl";
    public static final String IS_CONTACT_DELETED = "is_contact_deleted";

    //VoiceMail related fields
    public static final String LISTING_ID = "listing_id";
    /**
     * Keys identifying a voicemail and its listing in passed data.
     */
    public static final String VOICEMAIL_ID = "voicemail_id";

    //  Display screen numbers
    public static final int  DISPLAY_GET_NUMBERS = 100;

    /**
     * Each request code is a distinct four-digit value, so a returned activity result can be
     * matched to the request that started it.
     */
    public static final int EDIT_CONTACT_REQUEST_CODE = 2222;
    public static final int DELETE_CONTACT_REQUEST_CODE = 3333;
    public static final int CREATE_NEW_CONTACT_REQUEST_CODE = 1111;
    public static final int DELETE_RECENTCALL_REQUEST_CODE = 4444;
    public static final int DELETE_VOICEMAIL_REQUEST_CODE = 5555;

    //Options menu
    public static final int CUSTOM_MENU_RECENT_CALLS_ID  =1;
    /**
     * The menu ids run from 1 to 4. CUSTOM_MENU_ITEMS_PER_LINE is also 4, but it is a count of
     * items, not an id.
     */
    public static final int CUSTOM_MENU_CONTACTS_ID = 2;
    public static final int CUSTOM_MENU_VOICEMAIL_ID = 3;
    public static final int CUSTOM_MENU_TEXT_MESSAGES_ID =4;
    public static final int CUSTOM_MENU_ITEMS_PER_LINE = 4;

    // Refresh constants
    public static final int REFRESH_LOGIN_SCREEN = 10;

    // SMS related CONSTANTS
    public static final String MESSAGE_COUNT = "MessageCount";
    /**
     * SMS extra keys; TEXTMESSAGES contains a space and is used as a display or lookup string, not
     * an identifier.
     */
    public static final String MESSAGE_REMOTE_NUMBER = "MessageRemoteNumber";
    public static final String TEXTMESSAGES = "Text Messages";
}

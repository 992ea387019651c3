package net.dallania.gadget.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.SettingController;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsDisableHttpResponse.CallerIdSmsDisableStatus;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsEnableHttpResponse.CallerIDSmsEnableStatus;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.SubprofileQueryHttpResponse.SubprofileStatus;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * Implements four callbacks: view clicks, checkbox changes, the DisplayListener contract that
 * exposes its Handler, and Handler.Callback, so the Handler built in initComponent delivers
 * messages to handleMessage on the thread whose Looper it was created with.
 */
public class BHNCallerIDSettingsActivity extends MPFragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DisplayListener, Handler.Callback {

    /**
     * Set to this in onCreate and used as the Context for shared preferences and the window
     * service.
     */
    private Context mContext;
    String TAG = "BHNCallerIDSettingsActivity";
    /**
     * Created in initComponent and returned by getDisplayHandler, so it is null until
     * initComponent has run.
     */
    private Handler handler = null;
    // A saved change closes the screen once its dialog is closed.
    private final DialogInterface.OnClickListener finishOnClose = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * The two destination number fields. Their text is read and converted on save, and filled from
     * status replies or from stored preferences.
     */
    private EditText cIDNotificationToNumer1ET;
    private EditText cIDNotificationToNumer2ET;

    private Button saveCIDNotificationForContactButton;

    /**
     * Set by onFragmentConfigurationChanged. When it is already true as initComponent runs, the
     * status query is skipped and no status reply overwrites the restored checkbox states.
     */
    private boolean isDeviceOrientationChanged = false;
    /**
     * The current contact picker window. It is cleared at the start of each display, after Save,
     * and on save-state, and is checked for null and isShowing before use.
     */
    private PopupWindow popupWindow;
    private View cidNotificationForContactView;
    private EditText cIDNotificationForNumber;
    private View popupView = null;
    private View popupWindowParent;
    private CheckBox cbCidToMobile;
    private CheckBox cbCidToSelectedContacts;
    private Button backButton;
    private TextView header;

    /**
     * contactList holds every contact, and selectedCallerIdList is the picker's working selection.
     * previousSelectedCallerIdList is the baseline copy taken from the sms_notify flags; Cancel
     * restores it, and Save sends it alongside the selection.
     */
    private ArrayList<ContactDetail> contactList;
    private ArrayList<ContactDetail> previousSelectedCallerIdList;
    private ArrayList<ContactDetail> selectedCallerIdList;
    /**
     * Rebuilt over contactList on each popup display; the Select All handler refreshes it through
     * notifyDataSetChanged.
     */
    private CommonAdapter<ContactDetail> adapter;

    private SettingController settingController;
    private LandingPageController landingPageController;
    /**
     * Line number resolved in initComponent and used as the suffix of the preference keys below.
     * It stays null when no landing page controller is registered, which gives keys such as
     * callerid_phone1_null.
     */
    private String settingNum;
    /**
     * Preference key prefixes. The full key is prefix + "_" + line number, so each line keeps its
     * own pair of numbers.
     */
    public static final String CALLERID_PHONE1 = "callerid_phone1";
    public static final String CALLERID_PHONE2 = "callerid_phone2";
    /**
     * Reset to false on each popup display and set to true by the Select All/None button.
     */
    private boolean selectAllNoneActivated = false;

    ViewTreeObserver viewTreeObserver;
    /**
     * Kept so that a later display can remove the previous layout listener from the contact box
     * before adding a new one.
     */
    private View.OnLayoutChangeListener boxLayoutListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BHNLog.d(TAG, "onCreate() -> starting");
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        setContentView(R.layout.activity_bhncaller_idsettings);
        BHNLog.d(TAG, "onCreate() -> ending");
    }

    @Override
    public void initComponent() {
        BHNLog.d(TAG, "initComponent() -> starting");
        handler = new Handler(this);

        header = (TextView) findViewById(R.id.lbl_head);
        header.setText("Caller ID to Mobile");

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setText(R.string.back);
        backButton.setOnClickListener(this);

        cIDNotificationToNumer1ET = (EditText) findViewById(R.id.cid_notification_phone_number1);
        cIDNotificationToNumer2ET = (EditText) findViewById(R.id.cid_notification_phone_number2);
        cIDNotificationForNumber = (EditText) findViewById(R.id.select_contact_for_cid_notification);
        cIDNotificationForNumber.setOnClickListener(this);
        cbCidToMobile = (CheckBox) findViewById(R.id.cb_cid_to_mobile);
        cbCidToSelectedContacts = (CheckBox) findViewById(R.id.cb_cid_to_selected_contacts);

        // A missing controller skips the status request, which leaves the fields empty and the
        // checkboxes at their layout defaults.
        settingController = (SettingController) DataController.getControllerService("settingPagecontroller");
        if (settingController != null) {
            if (!isDeviceOrientationChanged) {
                settingController.checkCallerIDStatus(rootFragment);
            }
        }

        landingPageController = (LandingPageController) DataController
                .getControllerService("landingpagecontroller");
        if (landingPageController != null) {
            // Resolves the line number from the number-screen selection index.
            settingNum = DataController.getCommonController().getNumber(
                    DataController.getCommonController().getNumScreenSelectedPhoneNum());

        }

        cidNotificationForContactView = findViewById(R.id.cid_notification_for_contact);

        selectedCallerIdList = new ArrayList<ContactDetail>();
        // Without a landing page controller the list starts empty, so tapping the contact field
        // shows the empty-list dialog instead of the picker.
        contactList = (landingPageController != null) ? landingPageController.getContactDetails()
                : new ArrayList<ContactDetail>();
        // Seeds the selection with every contact whose sms_notify is set. For example, 5 contacts
        // with 2 flagged give 2 selected, and the field reads "2 Contacts".
        for (ContactDetail t : contactList) {
            if (t.isSms_notify() == true) {
                selectedCallerIdList.add(t);
            }
        }
        // A separate copy, so later edits to the selection leave this baseline for Cancel and Save
        // unchanged.
        previousSelectedCallerIdList = new ArrayList<ContactDetail>(selectedCallerIdList);

        cIDNotificationForNumber.setText("" + selectedCallerIdList.size() + " Contacts");

        popupWindowParent = findViewById(R.id.bhn_settings_callerid_page);
        BHNLog.d(TAG, "initComponent() -> ending");
    }

    /**
     * Hides the contact section only when the reply reports disabled; a reply marked enabled
     * leaves the view as it is.
     */
    private void updateCallerIDDisableStatus(CallerIdSmsDisableStatus status) {
        BHNLog.d(TAG, "updateCallerIDDisableStatus() -> starting");
        if (status.isEnabled() == false) {
            cidNotificationForContactView.setVisibility(View.GONE);
        }
        BHNLog.d(TAG, "updateCallerIDDisableStatus() -> ending");
    }

    /**
     * Applies a successful enable reply: each non-blank number is shown in formatted form, a blank
     * one gets the hint, both are stored under preference keys, and the contact section is shown.
     * A reply not marked enabled changes nothing.
     */
    private void updateCallerIDEnableStatus(CallerIDSmsEnableStatus status) {
        BHNLog.d(TAG, "updateCallerIDEnableStatus() -> starting");
        if (status.isEnabled()) {
            String phone1 = status.getPhone1();
            String phone2 = status.getPhone2();
            if (phone1 != null && phone1.trim().length() > 0) {
                phone1 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone1));
                cIDNotificationToNumer1ET.setText(phone1);
            } else {
                cIDNotificationToNumer1ET.setHint(R.string.PhoneNumber);
            }
            if (phone2 != null && phone2.trim().length() > 0) {
                phone2 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone2));
                cIDNotificationToNumer2ET.setText(phone2);
            } else {
                cIDNotificationToNumer2ET.setHint(R.string.PhoneNumber);
            }

            // This local shadows the settingNum field and is resolved from
            // getSettingSelectedPhoneNum, so these keys use that index rather than the
            // number-screen index initComponent used.
            String settingNum = DataController.getCommonController().getNumber(
                    DataController.getCommonController().getSettingSelectedPhoneNum());
            // A blank phone is passed on as received, so the stored value may be empty.
            UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE1 + "_" + settingNum, phone1);
            UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE2 + "_" + settingNum, phone2);

            cidNotificationForContactView.setVisibility(View.VISIBLE);
        }
        BHNLog.d(TAG, "updateCallerIDEnableStatus() -> ending");
    }

    /**
     * Applies the status snapshot from the initial query. An "enabled" status, in any letter case,
     * fills the fields from the reply, checks the mobile box, shows the contact section and stores
     * the numbers. A "disabled" status fills blank numbers from the stored preferences and hides
     * the section. Any other or null status leaves the fields and the mobile box untouched.
     */
    private void updateCallerIDStatus(SubprofileStatus status) {
        BHNLog.d(TAG, "updateCallerIDStatus() -> starting");
        String smsStatus = status.getSms_status();
        String phone1, phone2, smsAllCallers;
        BHNLog.d(TAG, "updateCallerIDStatus() -> smsStatus = " + smsStatus);
        phone1 = status.getSms_phone();
        BHNLog.d(TAG, "updateCallerIDStatus() -> phone1 = " + phone1);
        phone2 = status.getSms_Phone2();
        BHNLog.d(TAG, "updateCallerIDStatus() -> phone2 = " + phone2);
        smsAllCallers = status.getSms_all_callers();
        BHNLog.d(TAG, "updateCallerIDStatus() -> smsAllCallers = " + smsAllCallers);
        if (smsStatus != null && smsStatus.equalsIgnoreCase("enabled")) {
            if (phone1 != null && phone1.trim().length() > 0) {
                phone1 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone1));
                cIDNotificationToNumer1ET.setText(phone1);
            } else {
                cIDNotificationToNumer1ET.setHint(R.string.PhoneNumber);
            }
            if (phone2 != null && phone2.trim().length() > 0) {
                phone2 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone2));
                cIDNotificationToNumer2ET.setText(phone2);
            } else {
                cIDNotificationToNumer2ET.setHint(R.string.PhoneNumber);
            }
            cbCidToMobile.setChecked(true);
            cidNotificationForContactView.setVisibility(View.VISIBLE);
            // These use the settingNum field, so the keys match the ones
            // saveCIDNotificationSettings writes.
            UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE1 + "_" + settingNum, phone1);
            UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE2 + "_" + settingNum, phone2);
        } else if (smsStatus != null && smsStatus.equalsIgnoreCase("disabled")) {
            // Fall back to the last numbers stored locally for this line
            if (phone1 == null || phone1.trim().length() == 0) {
                phone1 = UIUtil.getSharedPreferenceValue(mContext, CALLERID_PHONE1 + "_"
                        + settingNum);
            }
            if (phone1 != null && phone1.trim().length() > 0) {
                phone1 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone1));
                cIDNotificationToNumer1ET.setText(phone1);
            } else {
                cIDNotificationToNumer1ET.setHint(R.string.PhoneNumber);
            }
            if (phone2 == null || phone2.trim().length() == 0) {
                phone2 = UIUtil.getSharedPreferenceValue(mContext, CALLERID_PHONE2 + "_"
                        + settingNum);
            }
            if (phone2 != null && phone2.trim().length() > 0) {
                phone2 = UIUtil.ConvertPhNumtoFormatString(UIUtil
                        .ConvertFormatStringToPhNum(phone2));
                cIDNotificationToNumer2ET.setText(phone2);
            } else {
                cIDNotificationToNumer2ET.setHint(R.string.PhoneNumber);
            }
            cbCidToMobile.setChecked(false);
            cidNotificationForContactView.setVisibility(View.GONE);

        }
        // An sms_all_callers value of "1" clears the selected-contacts box; "0", any other value
        // or null checks it. This mirrors the flag saveCIDNotificationSettings sends, so a saved
        // choice reads back the same way.
        if (smsAllCallers != null && status.getSms_all_callers().equals("1")) {
            cbCidToSelectedContacts.setChecked(false);
        } else {
            cbCidToSelectedContacts.setChecked(true);

        }
        BHNLog.d(TAG, "updateCallerIDStatus() -> ending");
    }

    @Override
    public boolean handleMessage(Message msg) {
        BHNLog.d(TAG, "handleMessage() -> starting");
        // A null status is ignored without any dialog.
        if (msg.what == 118) {
            SubprofileStatus status = (SubprofileStatus) msg.obj;
            if (status != null) {
                updateCallerIDStatus(status);
            }
        } else if (msg.what == 119) {
            CallerIDSmsEnableStatus status = (CallerIDSmsEnableStatus) msg.obj;
            if (status != null) {
                // The success dialog is given finishOnClose, so the activity finishes when that
                // listener fires.
                updateCallerIDEnableStatus(status);

                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.caller_id_enabled_success),
                        getString(R.string.info), getString(R.string.ok), null, 0, finishOnClose, true);

            }
        } else if (msg.what == 136) {
            // Failure branch: it dismisses the progress dialog, returns the mobile box to
            // unchecked and hides the contact section. It then shows obj as the error text, or a
            // generic saving error when obj is null or blank.
            Util.dismissProgressDialog(getSupportFragmentManager());
            cbCidToMobile.setChecked(false);
            cidNotificationForContactView.setVisibility(View.GONE);
            String errorMessage = (String) msg.obj;
            if (errorMessage != null && errorMessage.trim().length() != 0) {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this, errorMessage,
                        getString(R.string.error), getString(R.string.ok), null, 0, null, true);
            } else {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.caller_id_error_while_saving),
                        getString(R.string.error), getString(R.string.ok), null, 0, null, true);
            }
        } else if (msg.what == 120) {
            CallerIdSmsDisableStatus status = (CallerIdSmsDisableStatus) msg.obj;
            if (status != null) {
                updateCallerIDDisableStatus(status);

                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.caller_id_disabled_success),
                        getString(R.string.info), getString(R.string.ok), null, 0, finishOnClose, true);
            }
        } else if (msg.what == 137) {
            // Counterpart of the branch above: it restores the mobile box to checked and shows the
            // contact section before showing the same kind of error.
            Util.dismissProgressDialog(getSupportFragmentManager());
            cbCidToMobile.setChecked(true);
            cidNotificationForContactView.setVisibility(View.VISIBLE);
            String errorMessage = (String) msg.obj;
            if (errorMessage != null && errorMessage.trim().length() != 0) {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this, errorMessage,
                        getString(R.string.error), getString(R.string.ok), null, 0, null, true);
            } else {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.caller_id_error_while_saving),
                        getString(R.string.error), getString(R.string.ok), null, 0, null, true);
            }
        } else if (msg.what == 121) {
            // Requests all contacts again with the application context; this is skipped silently
            // when no contact controller is registered.
            ContactController contactController = (ContactController) DataController
                    .getControllerService("contactController");
            if (contactController != null) {

                contactController.queryAllContact(rootFragment, getApplicationContext());
            }
        } else if (msg.what == 105) {
            Util.dismissProgressDialog(getSupportFragmentManager());
            Object data = msg.obj;
            // Only an ArrayList payload is used. The cast is unchecked, so element types are not
            // verified here.
            if (data instanceof ArrayList) {
                ArrayList<ContactDetail> contactDetails = (ArrayList<ContactDetail>) (data);
                if (landingPageController != null) {
                    // Replaces the field with the new list, refills the shared observer, then
                    // rebuilds the selection and the baseline from the new sms_notify flags. With
                    // no landing page controller the list is dropped after the progress dialog
                    // closes, and no dialog appears.
                    contactList=contactDetails;
                    landingPageController.getContactDetailObserver().clearAndAddAll(contactDetails);
                    updateSMSContact();

                    UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                            getString(R.string.caller_id_caller_list_update),
                            getString(R.string.info), getString(R.string.ok), null, 0, null, true);
                }
            }

        } else if (msg.what == 145) {
            // Pressing the dialog's button clears all controller data and goes to the login
            // screen.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLoginPage();
                }
            };
            UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this, getString(R.string.error_9000),
                    "Error", null, "OK", 0, clickListener, false);

        }

        BHNLog.d(TAG, "handleMessage() -> returning false");
        return false;
    }

    /**
     * Controller data is cleared before LoginActivity starts. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing LoginActivity in the task, and this activity is also finished
     * explicitly.
     */
    private void showLoginPage() {
        BHNLog.d(TAG, "showLoginPage() -> starting");
        DataController.cleanupAllData();
        Intent intent = new Intent(BHNCallerIDSettingsActivity.this, LoginActivity.class);
        intent.putExtra("is_user_logged_out_unregister", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        BHNCallerIDSettingsActivity.this.finish();
        BHNLog.d(TAG, "showLoginPage() -> ending");
    }

    /**
     * Rebuilds the selection from the sms_notify flags of the current contactList and resets the
     * baseline to it, so a later Cancel returns to the refreshed state.
     */
    private void updateSMSContact() {
        BHNLog.d(TAG, "updateSMSContact() -> starting");
        selectedCallerIdList.clear();
        for (ContactDetail t : contactList) {
            if (t.isSms_notify() == true) {
                selectedCallerIdList.add(t);
            }
        }
        previousSelectedCallerIdList = new ArrayList<ContactDetail>(selectedCallerIdList);

        if (cIDNotificationForNumber != null) {
            cIDNotificationForNumber.setText("" + selectedCallerIdList.size() + " Contacts");
        }
        BHNLog.d(TAG, "updateSMSContact() -> ending");
    }

    @Override
    public Handler getDisplayHandler() {
        return handler;
    }

    @Override
    public void updateCommonData(int mdnIndex) {
        BHNLog.d(TAG, "updateCommonData() -> starting");
        BHNLog.d(TAG, "updateCommonData() -> ending");
    }

    /**
     * Runs from both the back button and the back key. With the mobile box checked, it needs at
     * least one converted number of exactly 10 characters; it then stores both numbers in
     * preferences and sends an enable request whose flag is "0" for selected contacts or "1" for
     * all callers. With the box unchecked, it sends a disable request without checking the
     * numbers.
     */
    private void saveCIDNotificationSettings() {
        BHNLog.d(TAG, "saveCIDNotificationSettings() -> starting");
        String callerIdnum1 = cIDNotificationToNumer1ET.getText().toString();
        String callerIdnum2 = cIDNotificationToNumer2ET.getText().toString();
        callerIdnum1 = UIUtil.ConvertFormatStringToPhNum(callerIdnum1);
        callerIdnum2 = UIUtil.ConvertFormatStringToPhNum(callerIdnum2);

        if (cbCidToMobile.isChecked()) {
            BHNLog.d(TAG, "saveCIDNotificationSettings() -> enable CID Text to Mobile");
            // For example, a first number that converts to 10 characters and an empty second field
            // pass. Two fields of 9 characters each fail, which shows the call_forward string in a
            // dialog and sends no request.
            if (callerIdnum1.length() == 10 || callerIdnum2.length() == 10) {
                // The numbers are stored before the request, so they are kept even if the reply is
                // a failure.
                UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE1 + "_" + settingNum,
                        callerIdnum1);
                UIUtil.setSharedPreferenceValue(mContext, CALLERID_PHONE2 + "_" + settingNum,
                        callerIdnum2);

                settingController.doCallerIDSmsEnable(rootFragment, callerIdnum1, callerIdnum2,
                        ((cbCidToSelectedContacts.isChecked() == true) ? "0" : "1"));
                BHNLog.d(TAG, "saveCIDNotificationSettings() -> Text notification for "
                        + ((cbCidToSelectedContacts.isChecked() == true) ? "selected contacts only"
                                : "all callers"));

                // Reformats the fields for display after sending. The converted values were
                // already sent, so this only affects the screen.
                if (callerIdnum1.trim().length() > 0) {
                    callerIdnum1 = UIUtil.ConvertPhNumtoFormatString(callerIdnum1);
                    cIDNotificationToNumer1ET.setText(callerIdnum1);
                } else {
                    cIDNotificationToNumer1ET.setHint(R.string.PhoneNumber);
                }
                if (callerIdnum2.trim().length() > 0) {
                    callerIdnum2 = UIUtil.ConvertPhNumtoFormatString(callerIdnum2);
                    cIDNotificationToNumer2ET.setText(callerIdnum2);
                } else {
                    cIDNotificationToNumer2ET.setHint(R.string.PhoneNumber);
                }
                // The screen stays until the reply: success closes it, an error is shown on it.

            } else {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.call_forward), null, getString(R.string.ok), null, 0,
                        null, true);
            }
        } else {
            BHNLog.d(TAG, "saveCIDNotificationSettings() -> disable CID Text to Mobile");
            settingController.doCallerIDSmsDisable(rootFragment);
        }
        BHNLog.d(TAG, "saveCIDNotificationSettings() -> ending");
    }

    @Override
    public void onClick(View v) {
        BHNLog.d(TAG, "onClick() -> starting");
        // getResourceEntryName throws Resources.NotFoundException for a view with no id, so every
        // view wired to this listener needs one.
        BHNLog.d(TAG, "onClick() -> View: " + getResources().getResourceEntryName(v.getId()));
        switch (v.getId()) {
        case R.id.cb_cid_to_mobile:
            // Stores the new checked state under cidNotificationContacts before toggling the
            // contact section.
            UIUtil.setSharedPreferenceValue(mContext, "cidNotificationContacts", cbCidToMobile.isChecked());
            if (cbCidToMobile.isChecked()) {
                cidNotificationForContactView.setVisibility(View.VISIBLE);
            } else {
                cidNotificationForContactView.setVisibility(View.GONE);
            }
            break;
        case R.id.select_contact_for_cid_notification:
            // The picker opens only while the mobile box is checked and at least one contact
            // exists; otherwise an informational dialog is shown instead.
            if (cbCidToMobile.isChecked()) {
                if (contactList.size() != 0) {
                    displayPopupContactList();
                } else {
                    UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                                            getString(R.string.caller_id_contact_list_empty),
                                            getString(R.string.info), getString(R.string.ok),
                                            null, 0, null, true);
                }
            } else {
                UIUtil.showCustomDialog(BHNCallerIDSettingsActivity.this,
                        getString(R.string.caller_id_received_cid_from_selected_number), getString(R.string.info),
                        getString(R.string.ok), null, 0, null, true);
            }
            break;
        case R.id.back_button:
            saveCIDNotificationSettings();
            break;
        }
        BHNLog.d(TAG, "onClick() -> ending");
    }

    /**
     * Sends the baseline and the edited selection to the controller, then drops the popup
     * reference. The baseline list is not reset here; it changes only when updateSMSContact or
     * initComponent rebuild it.
     */
    private void updateData() {
        BHNLog.d(TAG, "updateData() -> starting");
        settingController.doCallerIDSmsNotify(rootFragment, previousSelectedCallerIdList,
                selectedCallerIdList);
        popupWindow = null;
        BHNLog.d(TAG, "updateData() -> ending");
    }

    @Override
    public boolean onFragmentConfigurationChanged(Configuration config) {
        BHNLog.d(TAG, "onFragmentConfigurationChanged() -> starting");
        isDeviceOrientationChanged = true;
        BHNLog.d(TAG, "onFragmentConfigurationChanged() -> returning");
        return super.onFragmentConfigurationChanged(config);
    }

    /**
     * Builds a fresh picker on each call. It inflates the layout, wires Save, Cancel and Select
     * All/None, builds an adapter over contactList, and shows the window over the contact box with
     * a height taken from the screen height.
     */
    private void displayPopupContactList() {
        BHNLog.d(TAG, "displayPopupContactList() -> starting");
        selectAllNoneActivated = false;
        // Both references are cleared first, so the build block below always runs and nothing is
        // reused from an earlier display.
        popupWindow = null;
        popupView = null;
        popupWindowParent.invalidate();
        LayoutInflater layoutInflater;
        if (popupWindow == null || popupView == null) {
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.popup_contactlist, (ViewGroup) popupWindowParent,false);
            final ListView listview = (ListView) popupView.findViewById(R.id.ListView);

            Button saveButton = (Button) popupView.findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BHNLog.d(TAG, "displayPopupContactList().saveButton.onClick() -> starting");
                    // Dismiss comes first because updateData then sets popupWindow to null;
                    // calling them in the other order would dereference null.
                    popupWindow.dismiss();
                    updateData();
                    BHNLog.d(TAG, "displayPopupContactList().saveButton.onClick() -> ending");
                }
            });

            Button cancel = (Button) popupView.findViewById(R.id.cancel);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel restores the baseline and updates the label: a count of 0 or 1 gives
                    // "0 Contact" or "1 Contact", while 2 or more gives, for example, "3
                    // Contacts".
                    selectedCallerIdList.clear();
                    selectedCallerIdList.addAll(previousSelectedCallerIdList);
                    if (selectedCallerIdList.size() <= 1) {
                        cIDNotificationForNumber.setText("" + selectedCallerIdList.size() + " Contact");

                    } else {
                        cIDNotificationForNumber.setText("" + selectedCallerIdList.size() + " Contacts");
                    }
                    popupWindow.dismiss();
                }
            });

            // The first label reflects whether everything is selected. With 4 contacts and 4
            // selected it reads Select None, and with 0 contacts and 0 selected it also reads
            // Select None.
            final Button selectAllContactButton = (Button) popupView.findViewById(R.id.selectall);
            if (selectedCallerIdList.size() == contactList.size()) {
                selectAllContactButton.setText("Select None");
            } else {
                selectAllContactButton.setText("Select All");

            }
            selectAllContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button selectAllButton = (Button) v;
                    selectAllNoneActivated = true;
                    // The label doubles as the state: the handler reads its current text to decide
                    // what to do, so any change to these strings must match in both places.
                    if (selectAllButton.getText().toString()
                            .trim().equalsIgnoreCase("Select All")) {
                        selectAllButton.setText("Select None");
                        selectedCallerIdList.clear();
                        // Select All copies contactList into the selection, and
                        // notifyDataSetChanged redraws the rows through fillViewData.
                        selectedCallerIdList.addAll(contactList);
                        adapter.notifyDataSetChanged();
                    } else {
                        selectAllButton.setText("Select All");
                        selectedCallerIdList.clear();
                        adapter.notifyDataSetChanged();
                    }

                }
            });

            if (listview != null) {
                BHNLog.d(TAG, "displayPopupContactList() -> creating adapter");
                // The adapter uses contactList itself as its data source.
                adapter = new CommonAdapter<ContactDetail>(BHNCallerIDSettingsActivity.this, 0, contactList, "BHNCallerIDSettingActivity_ContactDetail");

                LandingPageController controller = (LandingPageController)
                        DataController.getControllerService("landingpagecontroller");
                if (controller != null) {
                    // Registers the adapter with the contact observer that the contact-list reply
                    // refills through clearAndAddAll.
                    controller.getContactDetailObserver().registerAdapter(adapter);
                }
                BHNLog.d(TAG, "displayPopupContactList() -> setting AdapterListener");
                adapter.setAdapterListener(new AdapterListener<ContactDetail>() {
                    // The inflater is fetched once, on the first row creation, and reused after
                    // that.
                    private LayoutInflater mInflater;
                    @Override
                    public int getItemViewType(ContactDetail t, int position) {
                        // One row type for all contacts.
                        return 0;
                    }

                    @Override
                    public View fillViewData(View view, ContactDetail t,
                            int position) {
                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.fillViewData() -> starting");
                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.fillViewData() -> View: " +
                                    getResources().getResourceEntryName(view.getId()));
                        // Rows that are not a CheckedTextView are returned unchanged.
                        if (view instanceof CheckedTextView) {
                            ((CheckedTextView) view).setText(UIUtil.getDisplayName(t));
                            // Before and after any Select All or None tap, a row is checked only
                            // when its contact is in the selection, which starts from the contacts
                            // already notified.
                            if (selectAllNoneActivated == false) {
                                if (selectedCallerIdList.contains(t)) {
                                    ((CheckedTextView) view).setChecked(true);

                                } else {
                                    ((CheckedTextView) view).setChecked(false);
                                }

                            } else  {
                            ((CheckedTextView) view).setChecked(selectedCallerIdList.contains(t));

                            }
                        }
                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.fillViewData() -> returning View: " +
                                    getResources().getResourceEntryName(view.getId()));
                        return view;
                    }

                    @Override
                    public View createAndFillView(ContactDetail t, int position) {
                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.createAndFillView() -> starting");
                        if (mInflater == null) {
                            mInflater = (LayoutInflater) BHNCallerIDSettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        }
                        // Inflated with the list as parent but not attached, so the list's layout
                        // params apply and the adapter adds the row itself.
                        View view = mInflater.inflate(R.layout.popup_contactlistitem, listview, false);

                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.createAndFillView() -> calling fillViewData()");
                        fillViewData(view, t, position);
                        BHNLog.d(TAG, "displayPopupContactList.AdapterListener.createAndFillView() -> returning View: " +
                                    getResources().getResourceEntryName(view.getId()));
                        return view;
                    }

                    @Override
                    public void updateViewData(
                            CommonAdapter<ContactDetail> adapter) {

                    }
                });
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The row's current checked state decides the toggle, and a null item is
                        // ignored.
                        ContactDetail selectedDetail = (ContactDetail) parent.getItemAtPosition(position);
                        if(selectedDetail!=null){

                        if (((CheckedTextView) view).isChecked() == true) {
                            ((CheckedTextView) view).setChecked(false);
                            // ArrayList.remove drops the first entry equal to the item, using the
                            // same ContactDetail.equals as the contains check below.
                            selectedCallerIdList.remove(parent.getItemAtPosition(position));
                        } else {
                            ((CheckedTextView) view).setChecked(true);
                            // The contains check keeps the selection free of duplicates when a row
                            // is checked again.
                            if (!selectedCallerIdList.contains(selectedDetail)){
                                selectedCallerIdList.add((ContactDetail)parent.getItemAtPosition(position));
                            }
                        }
                    }
                    }
                });
                listview.setAdapter(adapter);
            }
        }

        // The screen height in pixels from the default display is used for the popup height.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        final View box = findViewById(R.id.cid_notification_to_contact);
        // Keep the popup aligned with the contact box when its layout changes
        if (boxLayoutListener != null) {
            // Removing the previous listener keeps repeated displays from stacking listeners on
            // the same box.
            box.removeOnLayoutChangeListener(boxLayoutListener);
        }
        boxLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                BHNLog.d(TAG, "displayPopupContactList().box.OnLayoutChangeListener -> starting");
                // Only resizes while a popup is showing. After Save sets popupWindow to null, the
                // listener stays attached but does nothing.
                if (popupWindow != null && popupWindow.isShowing()) {
                    int location[] = new int[2];
                    box.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    int newWidth = box.getWidth();
                    int newHeight = dm.heightPixels - (y + 100);
                    BHNLog.d(TAG, "displayPopupContactList() -> popupWindow position: " + x + " x " + y);
                    BHNLog.d(TAG, "displayPopupContactList() -> popupWindow size: " + newWidth +
                                " x " + newHeight);
                    popupWindow.update(x, y, newWidth, newHeight);
                }
                BHNLog.d(TAG, "displayPopupContactList().box.OnLayoutChangeListener -> ending");
            }
        };
        box.addOnLayoutChangeListener(boxLayoutListener);

        int location[] = new int[2];
        box.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int popupWindowWidth = box.getWidth();
        // The height runs from the box top to 100 pixels above the screen bottom. A 1920-pixel
        // screen with the box at y 600 gives 1920 - 700 = 1220 pixels; the width matches the box.
        int popupWindowHeight = dm.heightPixels - (y + 100);
        BHNLog.d(TAG, "displayPopupContactList() -> popupWindow position: " + x + " x " + y);
        BHNLog.d(TAG, "displayPopupContactList() -> popupWindow size: " + popupWindowWidth +
                    " x " + popupWindowHeight);
        // The popup is focusable, so it receives key input while shown, and the back key dismisses
        // it instead of reaching onBackPressed.
        popupWindow = new PopupWindow(popupView,
                popupWindowWidth,popupWindowHeight, true);
        popupWindow.setTouchable(true);
        // A background drawable is set so that, with outside touch enabled, a tap outside
        // dismisses the window. That path runs neither the Save nor the Cancel handler.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(0);
        // Anchored to the page root with no gravity, so x and y are the box's screen coordinates.
        popupWindow.showAtLocation(popupWindowParent, Gravity.NO_GRAVITY, x, y);
        BHNLog.d(TAG, "displayPopupContactList() -> ending");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BHNLog.d(TAG, "onCheckedChanged() -> starting");
        BHNLog.d(TAG, "onCheckedChanged() -> Checkbox: " +
                    getResources().getResourceEntryName(buttonView.getId()));
        BHNLog.d(TAG, "onCheckedChanged() -> ending");
    }



    @Override
    public void onRootFragmentOnSaveInstanceState(Bundle outState) {
        BHNLog.d(TAG, "onRootFragmentOnSaveInstanceState() -> starting");
        if (outState != null) {
            outState.putBoolean("cidToMobileEnabled", cbCidToMobile.isChecked());
            outState.putBoolean("cidToContactsEnabled", cbCidToSelectedContacts.isChecked());
            if (popupWindow != null && popupWindow.isShowing()) {
                BHNLog.d(TAG, "onRootFragmentOnSaveInstanceState() -> contactPopupIsShowing");
                outState.putBoolean("contactPopupIsShowing", true);
                popupWindow.dismiss();
                popupWindow = null;
            } else {
                outState.putBoolean("contactPopupIsShowing", false);
            }
            // super is called only when the bundle is non-null.
            super.onRootFragmentOnSaveInstanceState(outState);
        }
        BHNLog.d(TAG, "onRootFragmentOnSaveInstanceState() -> ending");
    };

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        BHNLog.d(TAG, "onViewStateRestored() -> starting");
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            cbCidToMobile.setChecked(savedInstanceState.getBoolean("cidToMobileEnabled"));
            cbCidToSelectedContacts.setChecked(savedInstanceState.getBoolean("cidToContactsEnabled"));
            if (cbCidToMobile.isChecked()) {
                cidNotificationForContactView.setVisibility(View.VISIBLE);
            } else {
                cidNotificationForContactView.setVisibility(View.GONE);
            }
            if (savedInstanceState.getBoolean("contactPopupIsShowing") == true) {
                BHNLog.d(TAG, "onViewStateRestored() -> contactPopupIsShowing");
                // Calls displayPopupContactList directly, which skips the onClick checks for the
                // mobile box and for an empty contact list.
                displayPopupContactList();
            }
        }
     BHNLog.d(TAG, "onViewStateRestored() -> ending");
    }

   @Override
    public void onBackPressed() {
       BHNLog.d(TAG, "onBackPressed() -> starting");
       saveCIDNotificationSettings();
       BHNLog.d(TAG, "onBackPressed() -> ending");
    }

    @Override
    protected void onDestroy() {
        BHNLog.d(TAG, "onDestroy() -> starting");
        // The progress dialog is dismissed while the fragment manager is still reachable, before
        // super.onDestroy.
        Util.dismissProgressDialog(getSupportFragmentManager());
        super.onDestroy();
        BHNLog.d(TAG, "onDestroy() -> ending");
    }
}

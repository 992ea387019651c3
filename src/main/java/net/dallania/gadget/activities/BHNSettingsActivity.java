/*
 * Shows the settings screen for the selected phone number and lets the user change remember-login,
 * call forwarding, the new-text chime and its sound, and secure Wi-Fi use, and also log out or
 * unregister the number. User actions reach onClick and onCheckedChanged, which either write
 * shared preferences directly or ask SettingController to make a server request, passing
 * rootFragment. The controllers answer by posting numbered messages to the Handler returned by
 * getDisplayHandler, and handleMessage turns each one into checkbox state, dialogs or navigation.
 * The chime choice is saved per phone number as a '#'-joined string, which initComponent,
 * initializeRingToneData and saveChimeChanges all read or write. Checkbox states and whether the
 * ringtone popup was open are saved with the root fragment's state and restored in
 * onViewStateRestored.
 */
package net.dallania.gadget.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Arrays;

import net.dallania.gadget.BHNConstants;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.LoginPageController;
import net.dallania.gadget.bhnlib.controller.SettingController;
import net.dallania.gadget.bhnlib.http.response.CallForwardDisableHttpResponse.CallForwardDisable;
import net.dallania.gadget.bhnlib.http.response.CallForwardEnableHttpResponse.CallForwardEnable;
import net.dallania.gadget.bhnlib.http.response.CallForwardStatusHttpResponse.CallForwardStatus;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.http.response.RingtoneHttpResponse.RingtoneData;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.UIUtil;
import net.dallania.gadget.utils.WiFiUtils;

public class BHNSettingsActivity extends MPFragmentActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, DisplayListener, Handler.Callback
{

	static final String TAG = "BHNSettingsActivity";
	/**
	 * Prefix of the per-number chime key; the full key is this value, an underscore and the
	 * number, e.g. "chimevalue_" followed by the digits from getNumber.
	 */
	public final static String CHIME_VALUE = "chimevalue";
	public final static String NEW_TEXT_CHIME = "newtextchime";
	/**
	 * Reset to false every time initComponent builds the page, and set to true by updateData once
	 * the notify-sound choice is written.
	 */
	public final static String SETTING_CHANGED = "settings_changed";
	/*
	 * This is the center handler for this class. Activity/Fragments should send
	 * messages to this handler.
	 */
	private Handler handler = null;
	private Button backButton;
	private View parentView;
	/**
	 * Position of the current chime in ringtoneList. It is marked as checked when the popup list
	 * is built and falls back to 4 when nothing stored matches.
	 */
	private int selectedIdx;
	private Context mContext;
	private TextView header;

	private CheckBox cbRememberLogin;
	private CheckBox cbCallForward;
	private CheckBox cbTextNotifySound;
	private CheckBox cbUseSecureWifi;

	private TextView unregisterContact;
	private TextView secureWifiLabel;
	private TextView logoutNow;
	private TextView txtChimeValue;

	private EditText callForwardEntry;
	private TextView callerIDEntry;
	private PopupWindow ringtonePopupWindow;
	private ArrayList<RingtoneData> ringtoneList;

	private SettingController settingController;
	/**
	 * Set once the configuration changes, so that initComponent skips requesting the call forward
	 * status again.
	 */
	private boolean isDeviceOrientationChanged = false;
	private LoginPageController loginPageController;

	/**
	 * Written to the saved state; no code in this class sets it to true.
	 */
	private boolean isDisablePanels = false;
	// Currently selected chime.
	private RingtoneData ringToneData = null;
	/**
	 * Content view of the cached ringtone popup, which showAtLocation also uses as its anchor.
	 */
	View popupView = null;

	/**
	 * Sets only the window feature and content view; every view lookup and listener happens in
	 * initComponent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.bhn_settings);
	}

	@Override
	public void initComponent() {
		BHNLog.d(TAG, "initComponent() -> starting");
		// Clears the changed flag so that only edits made during this visit mark the settings as
		// changed.
		UIUtil.setSharedPreferenceValue(mContext, SETTING_CHANGED, false);
		parentView = findViewById(R.id.bhn_settings_page);
		// Bound to the Looper of the thread running initComponent, with this activity as callback,
		// so controller replies reach handleMessage.
		handler = new Handler(this);
		header = (TextView) findViewById(R.id.lbl_head);
		header.setText(R.string.settings);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setText(R.string.main);
		backButton.setOnClickListener(this);

		logoutNow = (TextView) findViewById(R.id.logout_now);
		logoutNow.setOnClickListener(this);

		unregisterContact = (TextView) findViewById(R.id.unregister);
		unregisterContact.setOnClickListener(this);
		// Also records the login-selected phone as the setting-selected phone. The chime key below
		// depends on that, so this call has to come first.
		setUnregisterContactNumber();

		cbRememberLogin = (CheckBox) findViewById(R.id.cb_remember_login);
		setRememberLogin();

		cbCallForward = (CheckBox) findViewById(R.id.cb_call_forward);

		cbTextNotifySound = (CheckBox) findViewById(R.id.cb_text_notify_sound);

		callForwardEntry = (EditText) findViewById(R.id.call_forward_entry);
		txtChimeValue = (TextView) findViewById(R.id.lulla_by);
		txtChimeValue.setOnClickListener(this);

		callerIDEntry = (TextView) findViewById(R.id.caller_id_entry);
		callerIDEntry.setOnClickListener(this);

		// The string is the registry key of the controller service; if it returns null, the status
		// request is skipped, but later clicks still call settingController directly.
		settingController = (SettingController) DataController.getControllerService("settingPagecontroller");
		if (settingController != null && isDeviceOrientationChanged == false) {
			settingController.checkCallForwardStatus(rootFragment);
		}

		loginPageController = (LoginPageController) DataController.getControllerService("loginpagecontroller");
		cbTextNotifySound.setChecked(UIUtil.getSharedPreferenceBooleanValue(mContext, NEW_TEXT_CHIME, true));

		// The SMS chime is stored per phone number.
		String settingNum = DataController.getCommonController().getNumber(
				DataController.getCommonController().getSettingSelectedPhoneNum());
		// Sets selectedIdx and ringToneData before the label is filled in. When ringtoneList is
		// still null, it needs settingController to be non-null.
		initializeRingToneData();
		String keyForChimeValue = CHIME_VALUE + "_" + settingNum;
		String storedVal = UIUtil.getSharedPreferenceValue(mContext, keyForChimeValue);
		if (storedVal != null) {
			// Stored format is index#name#url#resourceId as written by saveChimeChanges. For
			// example, "7#Harp#u#99" splits into four parts and the label shows "Harp"; a value
			// with fewer than three parts leaves the label as the layout set it.
			String[] values = storedVal.split("#");
			if (values.length >= 3) {
				updateChimeUI(values[1]);
			}
		}

		secureWifiLabel = (TextView) findViewById(R.id.wifi_label);
		cbUseSecureWifi = (CheckBox) findViewById(R.id.cb_use_secure_wifi);

		// The secure Wi-Fi row is shown and primed only when this build flag is on. The listener
		// below is attached in both cases, after setChecked, so priming does not fire it.
		if (BHNConstants.useSecureWifi) {
			secureWifiLabel.setVisibility(View.VISIBLE);
			cbUseSecureWifi.setVisibility(View.VISIBLE);
			cbUseSecureWifi.setChecked(PrefsHelper.getUseSecureWifi());
		}
		cbUseSecureWifi.setOnCheckedChangeListener(this);

		BHNLog.d(TAG, "initComponent() -> ending");
	}

	/**
	 * Fills the unregister label by formatting the number into the unregcontact template. If there
	 * is no login-selected phone, the label and the setting-selected phone stay as they were.
	 */
	private void setUnregisterContactNumber() {
		DataController dataController = DataController.getCommonController();
		PhoneDetail numberDetails = dataController.getLoginSelectedPhone();
		if (numberDetails != null) {
			dataController.setSettingSelectedPhoneNum(numberDetails);
			String phoneNumber = numberDetails.getNumber();
			phoneNumber = UIUtil.ConvertPhNumtoFormatString(phoneNumber);
			String formatStr = getString(R.string.unregcontact);
			String btnText = String.format(formatStr, phoneNumber);
			unregisterContact.setText(btnText);
		}
	}

	@Override
	public boolean onFragmentConfigurationChanged(Configuration newConfig) {
		// Only flags the change; initComponent reads the flag to avoid a second call forward
		// status request.
		isDeviceOrientationChanged = true;
		return super.onFragmentConfigurationChanged(newConfig);
	}

	/**
	 * Asks for confirmation first; the unregister request is sent only when the positive button is
	 * pressed and a controller exists, and the dialog is dismissed on any button.
	 */
	private void unregisterNumber() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE && settingController != null)
					settingController.unregisterSubscriber(rootFragment);

				dialog.dismiss();
			}
		};
		UIUtil.showCustomDialog(this,
				getString(R.string.unreg_text), getString(R.string.warning),
				getString(R.string.Unregister), getString(R.string.cancel), 0, listener, null, false);

	}

	/**
	 * Routes taps by view id; results of server requests come back later through handleMessage,
	 * not from these calls.
	 */
	@Override
	public void onClick(View v) {
		BHNLog.d(TAG, "onClick -> starting");
		BHNLog.d(TAG, "onClick -> View: " + this.getResources().getResourceEntryName(v.getId()));

		switch (v.getId()) {
			case R.id.cb_remember_login:
				saveRememberLoginState(cbRememberLogin.isChecked());
				break;

			case R.id.logout_now:
				settingController.logOff(rootFragment);
				break;

			case R.id.cb_call_forward:
				// The hint matters only if the request below clears the entry;
				// doCallForwardingEnable reads the entry text first.
				callForwardEntry.setHint(R.string.Enter);
				doCallForwardingEnable(cbCallForward.isChecked());
				break;
			case R.id.cb_text_notify_sound:
				updateData();
				break;

			case R.id.lulla_by:
				displayRingtonePopupList();
				break;

			// Caller ID settings can be opened only while forwarding is off;
			// updateCallForwardStatus also disables this view while forwarding is on.
			case R.id.caller_id_entry:
				if (cbCallForward.isChecked() == false) {
					// send to Caller ID page.
					PhoneDetail phoneDetails = DataController.getCommonController()
							.getLeftSelectedPhoneNum();
					// Falls back to the number-screen selection when no left-panel phone is
					// selected.
					if (phoneDetails == null)
						phoneDetails = DataController.getCommonController()
								.getNumScreenSelectedPhoneNum();

					LandingPageController landingPageController = (LandingPageController) DataController.getControllerService("landingpagecontroller");
					// A true result means panel data is being fetched: the loading bar is shown,
					// and message 105 later stops it and opens the caller ID page. Otherwise the
					// page opens at once.
					if (landingPageController.requestLeftPanelData(false, this, phoneDetails)) {
						Util.StartLoadingBarActivity(this, R.string.loading, false);
					} else {
						Intent actionIntent = new Intent(this, BHNCallerIDSettingsActivity.class);
						startActivity(actionIntent);

					}

				}
				break;

			case R.id.unregister:
				unregisterNumber();
				break;

			case R.id.back_button:
				finish();
				break;

			default:
				// Do nothing...
		}
		BHNLog.d(TAG, "onClick -> ending");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		BHNLog.d(TAG, "onCheckedChanged() -> buttonView: " + getResources().getResourceEntryName(buttonView.getId()));
		BHNLog.d(TAG, "onCheckedChanged() -> isChecked: " + isChecked);

		switch (buttonView.getId()) {
			case R.id.cb_remember_login:
				saveRememberLoginState(isChecked);
				break;
			case R.id.cb_text_notify_sound:
				updateData();
				break;

			case R.id.cb_use_secure_wifi:
				// Saves the preference before reconnecting, so connectBrightHouse sees the new
				// value.
				PrefsHelper.setUseSecureWifi(isChecked);
				WiFiUtils.connectBrightHouse(this);
				break;
		}
	}

	/**
	 * Writes the remember flag to the named preferences file and blanks the stored user name and
	 * password when the box is unchecked; apply() saves in the background.
	 */
	private void updateUserCredentials() {
		SharedPreferences sharedPreferences = getSharedPreferences("net.dallania.gadget.prefs", MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putBoolean("rememberMe", cbRememberLogin.isChecked());
				if (cbRememberLogin.isChecked() == false) {
					editor.putString("userName", "");
					editor.putString("password", "");
				}
				editor.apply();
			}
		}
	}

	/**
	 * Reads the remember flag through UIUtil using this activity as context.
	 */
	private void setRememberLogin() {
		cbRememberLogin.setChecked(UIUtil.getSharedPreferenceBooleanValue(this, "rememberMe"));
	}

	/**
	 * Checking copies the current login controller's user name and password into PrefsHelper;
	 * unchecking clears both, so saved credentials exist only while the flag is on.
	 */
	private void saveRememberLoginState(boolean isChecked) {
		UIUtil.setSharedPreferenceValue(mContext, "rememberMe", isChecked);
		if (isChecked == false) {
			PrefsHelper.clearUserName();
			PrefsHelper.clearPassword();
		} else {
			PrefsHelper.setUserName(loginPageController.getUserName());
			PrefsHelper.setPassword(loginPageController.getPassword());
		}
	}

	/**
	 * Enabling needs the entry to convert to exactly 10 characters; otherwise the box is unchecked
	 * again and an error dialog is shown, with no request sent. Disabling sends its request with
	 * no check.
	 */
	private void doCallForwardingEnable(boolean isEnabled) {
		if (isEnabled) {
			String phoneNumber = callForwardEntry.getText().toString().trim();
			phoneNumber = UIUtil.ConvertFormatStringToPhNum(phoneNumber);
			if (phoneNumber == null || phoneNumber.length() != 10) {
				// incorrect phone number. Uncheck the checkbox and show an
				// error
				cbCallForward.setChecked(false);
				UIUtil.showCustomDialog(this, getString(R.string.call_forward), null,
						getString(R.string.ok), null, 0, null, true);
			} else {
				settingController.doCallForwardEnable(rootFragment, phoneNumber);
				// Shows the number in display form right away; the server reply still sets the
				// final box state through message 112 or 115.
				phoneNumber = UIUtil.ConvertPhNumtoFormatString(phoneNumber);
				callForwardEntry.setText(phoneNumber);
			}

		} else {
			settingController.doCallForwardDisable(rootFragment);
		}
	}

	/*
	 * This is the Getter for the Handler. The handler captures the responses
	 * from the controller and displays the results as applicable.
	 */
	@Override
	public Handler getDisplayHandler() {
		// Created in initComponent, so this returns null if controllers ask before then.
		return handler;
	}

	/*
	 * This is the handler function for the UI. This is called when a Message is
	 * posted. 'what' indicates the message type and 'obj' is the argument if
	 * there is one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message msg) {

		// Every case returns true, so each message, including unknown codes, counts as handled
		// here.
		switch (msg.what) {
			case 110: // logout succeeded
				// Only the password is blanked on logout; the user name and remember flag stay.
				SharedPreferences settings = getSharedPreferences("net.dallania.gadget.prefs",
						MODE_PRIVATE);
				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();
					if (editor != null) {
						editor.putString("password", "");
						editor.apply();
					}
				}

				showLoginPage(1);
				break;

			case 111: // call forward status
				CallForwardStatus callForwardstatus = (CallForwardStatus) msg.obj;
				if (callForwardstatus != null) {
					updateCallForwardStatus(callForwardstatus.getStatus(),
							callForwardstatus.getPhone());
				}
				break;

			case 112: // call forward enabled
				CallForwardEnable callForwardStatusEnable = (CallForwardEnable) msg.obj;
				if (callForwardStatusEnable != null) {
					updateCallForwardStatus(callForwardStatusEnable.getStatus(),
							callForwardStatusEnable.getPhone());
					// disable Caller ID SMS while forwarding is on
					settingController.doCallerIDSmsDisable(rootFragment);
				}
				break;

			case 113: // call forward disabled
				CallForwardDisable callForwardStatusDisable = (CallForwardDisable) msg.obj;

				if (callForwardStatusDisable != null) {
					// Passing a null phone leaves the entry text as it is and sets the Enter hint.
					updateCallForwardStatus(callForwardStatusDisable.getStatus(), null);
					// show the disabled message
					UIUtil.showCustomDialog(this,
							getString(R.string.call_forward_disabled_success),
							getString(R.string.info), getString(R.string.ok), null, 0, null, true);
				}
				break;

			case 114: // call forward disable error
				// Disabling failed, so forwarding is still on and the box is checked again.
				cbCallForward.setChecked(true);
				String errorMessage = (String) msg.obj;
				// An empty or blank server message falls back to the generic saving-error text.
				if (errorMessage == null || errorMessage.trim().length() == 0) {
					UIUtil.showCustomDialog(this,
							getString(R.string.caller_forward_error_while_saving),
							getString(R.string.error), getString(R.string.ok), null, 0, null, true);
				} else {
					UIUtil.showCustomDialog(this, errorMessage,
							getString(R.string.error), getString(R.string.ok), null, 0, null, true);
				}
				break;

			case 115: // call forward enable error
				// Enabling failed, so the box goes back to unchecked.
				cbCallForward.setChecked(false);
				String errorMessageNew = (String) msg.obj;
				if (errorMessageNew == null || errorMessageNew.trim().length() == 0) {
					UIUtil.showCustomDialog(this,
							getString(R.string.caller_forward_error_while_saving),
							getString(R.string.error), getString(R.string.ok), null, 0, null, true);
				} else {
					UIUtil.showCustomDialog(this, errorMessageNew,
							getString(R.string.error), getString(R.string.ok), null, 0, null, true);
				}

				break;

			case 116: // unauthorised
				showLoginPage(1);
				break;

			// Shows the same forwarding-enabled dialog as case 137.
			case 120:
				UIUtil.showCustomDialog(this,
						getString(R.string.call_forward_enabled_success),
						getString(R.string.info), getString(R.string.ok), null, 0, null, true);
				break;

			case 145: // invalid OTP
				// The login page opens only after the user closes the dialog, and the dialog is
				// dismissed first.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showLoginPage(1);
					}
				};
				UIUtil.showCustomDialog(this, getString(R.string.error_9000), "Error", null,
						"OK", 0, clickListener, false);

				break;

			case 137:
				UIUtil.showCustomDialog(this,
						getString(R.string.call_forward_enabled_success),
						getString(R.string.info), getString(R.string.ok), null, 0, null, true);
				break;

			case 105: // left panel data received
				// Ends the loading bar started from the caller ID click before opening that page.
				Util.stopLoadingBar();
				Intent actionIntent = new Intent(this, BHNCallerIDSettingsActivity.class);
				startActivity(actionIntent);
				break;
		}

		return true;
	}

	/**
	 * Clears all controller data, opens the login screen with the given flag in the extra, and
	 * finishes this activity. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing login
	 * screen in the task.
	 */
	private void showLoginPage(int value) {
		DataController.cleanupAllData();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("is_user_logged_out_unregister", value);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * A non-blank phone is first reduced with ConvertFormatStringToPhNum and then formatted again,
	 * so server values show in one display form. Status is compared ignoring case, and any value
	 * other than enabled or disabled leaves the checkbox and caller ID entry unchanged.
	 */
	private void updateCallForwardStatus(String status, String phone) {
		if (phone != null && phone.trim().length() > 0) {

			String s = UIUtil.ConvertPhNumtoFormatString(UIUtil.ConvertFormatStringToPhNum(phone));
			callForwardEntry.setText(s);
		} else {
			callForwardEntry.setHint(R.string.Enter);
		}
		if (status.equalsIgnoreCase("enabled")) {
			cbCallForward.setChecked(true);
			callerIDEntry.setEnabled(false);
		} else if (status.equalsIgnoreCase("disabled")) {
			cbCallForward.setChecked(false);
			callerIDEntry.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the notify-sound box changes; it stores the new state and raises the changed
	 * flag that initComponent cleared.
	 */
	private void updateData() {
		UIUtil.setSharedPreferenceValue(mContext, NEW_TEXT_CHIME, cbTextNotifySound.isChecked());
		UIUtil.setSharedPreferenceValue(mContext, SETTING_CHANGED, true);
	}

	@Override
	public void updateCommonData(int argType) {
	}

	/**
	 * Builds the ringtone popup on the first call and caches it, then centers it on the screen
	 * every time. It returns without showing anything if no ringtone list can be obtained.
	 */
	private void displayRingtonePopupList() {
		BHNLog.d(TAG, "displayRingtonePopupList() -> starting");

		// Pick the popup size from the screen density
		int popupwindowDimension = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		BHNLog.d(TAG, "displayRingtonePopupList() -> getting metrics");
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, a 160 dpi screen of 720x1280 falls to the default case and gets a 360-pixel
		// square, half of the shorter side.
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH: // HDPI Density Device - value 240
												// DPI
				popupwindowDimension = 350;
				break;
			case DisplayMetrics.DENSITY_XHIGH: // XHDPI Density Device - value
												// 320 DPI
				popupwindowDimension = 450;
				break;
			default:
				// Other densities: half of the shorter screen side
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;
				if (height > width)
					popupwindowDimension = width / 2;
				else
					popupwindowDimension = height / 2;
		}

		// Create a PopupWindow for the ringtone listview
		if (ringtonePopupWindow == null) {
			// Refreshes selectedIdx and ringToneData so the checked row matches the stored chime.
			initializeRingToneData();
			if (ringtoneList == null)
				ringtoneList = settingController.getRingtoneList();

			if (ringtoneList == null)
				return;

			final ListView listview;
			BHNLog.d(TAG, "displayRingtonePopupList() -> inflating layout popup_contactlist_existingcontact");
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is used only for layout parameters; attachToRoot is false, so the popup
			// owns the view.
			popupView = layoutInflater.inflate(R.layout.popup_contactlist_existingcontact,
					(ViewGroup) parentView, false);

			if (popupView != null) {
				BHNLog.d(TAG, "displayRingtonePopupList() -> finding ListHeader in layout");
				// The header is hidden so that only the list shows.
				View notificationView = popupView.findViewById(R.id.listHeader);
				if (notificationView != null)
					notificationView.setVisibility(View.GONE);

				BHNLog.d(TAG, "displayRingtonePopupList() -> finding ListView in layout");
				listview = (ListView) popupView.findViewById(R.id.ListView);
				if (listview != null) {

					// Single choice lets setItemChecked below mark exactly one chime.
					listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					CommonAdapter<RingtoneData> adapter =
							new CommonAdapter<RingtoneData>
							(mContext, 0, ringtoneList, "BHNSettingsActivity_RingtoneData");
					adapter.setAdapterListener(new AdapterListener<RingtoneData>() {

						private LayoutInflater mInflater;

						@Override
						public int getItemViewType(RingtoneData t, int position) {
							return 0;
						}

						@Override
						public View fillViewData(View view, RingtoneData t, int position) {
							// Rows that are not CheckedTextView are returned without text.
							if (view instanceof CheckedTextView) {
								((CheckedTextView) view).setText(t.getRing_name());
							}

							return view;
						}

						@Override
						public View createAndFillView(RingtoneData t, int position) {
							// The inflater is looked up once and reused for every row.
							if (mInflater == null)
								mInflater = (LayoutInflater) mContext
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							BHNLog.d(TAG, "displayRingtonePopupList.createAndFillView() -> inflating layout popup_contactlistitem_smscompose");
							View view = mInflater.inflate(
									R.layout.popup_contactlistitem_smscompose, listview, false);
							fillViewData(view, t, position);
							return view;
						}

						@Override
						public void updateViewData(CommonAdapter<RingtoneData> adapter) {
						}
					});

					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						// Holds the preview player across taps, so a new tap can stop the previous
						// preview.
						private MediaPlayer mediaPlayer;

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							if (view instanceof CheckedTextView) {
								((CheckedTextView) view).setChecked(true);
							}
							// Saves the pick and closes the popup before playback; the preview
							// keeps playing after the popup is gone.
							ringToneData = (RingtoneData) parent.getItemAtPosition(position);
							saveChimeChanges(ringToneData);
							ringtonePopupWindow.dismiss();
							playChime(ringToneData);
						}

						private void playChime(RingtoneData data) {
							// Any running preview is stopped and released first, so at most one
							// player is held.
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}

							try {
								// MediaPlayer.create returns null when the resource cannot be
								// prepared; then nothing plays and nothing is logged.
								mediaPlayer = MediaPlayer.create(mContext,
										data.getRingtoneResourceId());
								if (mediaPlayer != null) {
									mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											// The field is cleared only if it still points to this
											// player, so a newer preview is not lost when an older
											// one finishes.
											if (mediaPlayer == mp)
												mediaPlayer = null;
											mp.release();
										}
									});
									mediaPlayer.start();
								}
							} catch (Exception e) {
								// Playback errors are only logged; the chime choice has already
								// been saved.
								BHNLog.d(TAG, "displayRingtonePopupList() -> caught Exception: " + e.getMessage());
							}
						}
					});

					listview.setAdapter(adapter);
					// Marks the stored chime, or position 4 by default, as the selected row.
					listview.setItemChecked(selectedIdx, true);
				}

				BHNLog.d(TAG, "displayRingtonePopupList() -> creating new PopupWindow ringtonePopupWindow");
				// The third argument makes the popup focusable, so it takes key and touch input
				// while open.
				ringtonePopupWindow = new PopupWindow(popupView, popupwindowDimension,
						popupwindowDimension, true);
				ringtonePopupWindow.setTouchable(true);
				// A non-null background together with outside-touchable lets a tap outside the
				// popup dismiss it.
				ringtonePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				ringtonePopupWindow.setOutsideTouchable(true);
				ringtonePopupWindow.setAnimationStyle(R.style.Animations_GrowFromBottom);
				ringtonePopupWindow.update();
				// Returning false lets every touch pass through to the popup's own views.
				ringtonePopupWindow.setTouchInterceptor(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				ringtonePopupWindow.update();
			}
		}

		WindowManager manager = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE));

		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		final int screen_width = dm.widthPixels;
		final int screen_height = dm.heightPixels;

		// Center the popup on the screen.
		int xOffset = (screen_width - popupwindowDimension) >> 1;
		int yOffset = (screen_height - popupwindowDimension) >> 1;
		// Show the PopupWindow
		BHNLog.d(TAG, "displayRingtonePopupList() -> calling ringtonePopupWindow.showAtLocation()");
		// The cached window keeps the size it was created with, while these offsets use the size
		// just computed.
		ringtonePopupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, xOffset, yOffset);

		BHNLog.d(TAG, "displayRingtonePopupList() -> ending");
	}

	/**
	 * Chooses the current chime: position 4 when no phone is selected or nothing is stored,
	 * otherwise the entry matching the stored ring index. Using position 4 needs at least five
	 * entries in the list.
	 */
	private void initializeRingToneData() {
		BHNLog.d(TAG, "initializeRingToneData() -> starting");
		/*
		 * This is the default values for the Lulla By.
		 */
		selectedIdx = 4;
		// The list is fetched from the controller once and cached for later popups.
		if (ringtoneList == null)
			ringtoneList = settingController.getRingtoneList();
		if (ringtoneList != null) {
			PhoneDetail detail = DataController.getCommonController().getSettingSelectedPhoneNum();
			if (detail == null)
				ringToneData = ringtoneList.get(4);// default.
			else {
				String settingNum = DataController.getCommonController().getNumber(detail);
				String keyForChimeValue = CHIME_VALUE + "_" + settingNum;
				String storedVal = UIUtil.getSharedPreferenceValue(mContext, keyForChimeValue);
				if (storedVal != null) {
					BHNLog.d(TAG, "initializeRingToneData() -> storedVal: " + storedVal);
					String[] values = storedVal.split("#");
					BHNLog.d(TAG, "initializeRingToneData() -> values: " + Arrays.toString(values));
					// A stored value with fewer than three parts leaves ringToneData unchanged,
					// while selectedIdx stays at 4.
					if (values.length >= 3) {
						if (ringtoneList != null) {
							/*
							 * Create a fake entry just to get the index.
							 */
							RingtoneData data = new RingtoneData();
							data.setRing_index(UIUtil.parseInt(values[0]));
							// indexOf uses RingtoneData equality against a probe that carries only
							// the parsed ring index. It gives -1 when nothing matches, and that
							// falls back to 4.
							selectedIdx = ringtoneList.indexOf(data);
							if (selectedIdx < 0)
								selectedIdx = 4;
							ringToneData = ringtoneList.get(selectedIdx);
						}
					}
				} else {
					ringToneData = ringtoneList.get(4);// default.
				}
				BHNLog.d(TAG, "initializeRingToneData() -> ending");
			}
		}
	}

	/**
	 * Writes index#name#url#resourceId under the number-specific key, e.g. "7#Harp#u#99", only
	 * when it differs from the stored value ignoring case, and then updates the label in either
	 * case.
	 */
	private void saveChimeChanges(RingtoneData data) {
		// --saving chime
		String value = data.getRing_index() + "#" + data.getRing_name() + "#" + data.getRing_url()
				+ "#" + data.getRingtoneResourceId();
		String settingNum = DataController.getCommonController().getNumber(
				DataController.getCommonController().getSettingSelectedPhoneNum());
		String keyForChimeValue = CHIME_VALUE + "_" + settingNum;
		String storedVal = UIUtil.getSharedPreferenceValue(mContext, keyForChimeValue);
		if (storedVal != null) {
			if (storedVal.equalsIgnoreCase(value) == false) {
				UIUtil.setSharedPreferenceValue(mContext, keyForChimeValue, value);
			}
		} else {
			UIUtil.setSharedPreferenceValue(mContext, keyForChimeValue, value);
		}
		updateChimeUI(data.getRing_name());
	}

	/**
	 * Skips the update when the label view has not been looked up yet.
	 */
	private void updateChimeUI(String argRing_name) {
		// Update the ChimeName.
		if (this.txtChimeValue != null)
			this.txtChimeValue.setText(argRing_name);
	}

	@Override
	protected void onRootFragmentOnSaveInstanceState(Bundle argOutState) {
		super.onRootFragmentOnSaveInstanceState(argOutState);

		if (argOutState != null) {
			PhoneDetail detail = DataController.getCommonController().getNumScreenSelectedPhoneNum();
			if (detail != null) {
				String number = detail.getNumber();
				String formatStr = getString(R.string.unregcontact);
				String btnText = String.format(formatStr, UIUtil.ConvertPhNumtoFormatString(number));
				argOutState.putString("txtUnregister", btnText);
			}

			// Saved only when the popup is on screen, so a restore reopens it only in that case.
			if (ringtonePopupWindow != null && ringtonePopupWindow.isShowing())
				argOutState.putBoolean("ringtonewindow", true);

			argOutState.putBoolean("rememberLogin", cbRememberLogin.isChecked());

			// If checked also then maintain the callforward state during
			// callforward status checking or when device rotated
			argOutState.putBoolean("callForwardEnabled", cbCallForward.isChecked());

			argOutState.putBoolean("newTextNotifySoundEnabled", cbTextNotifySound.isChecked());
			argOutState.putBoolean("DisablePanelState", isDisablePanels);

		}
	}

	@Override
	public void onDestroy() {
		// The popup is dismissed here so it does not outlive the activity's window.
		super.onDestroy();

		cleanData();
	}

	/**
	 * Dismisses and drops the cached popup so a later call would rebuild it, then drops the
	 * context.
	 */
	private void cleanData() {
		if (ringtonePopupWindow != null) {
			ringtonePopupWindow.dismiss();
			ringtonePopupWindow = null;
		}
		mContext = null;
	}

	@Override
	public void onViewStateRestored(Bundle saveBundle) {
		super.onViewStateRestored(saveBundle);
		if (saveBundle != null) {
			cbRememberLogin.setChecked(saveBundle.getBoolean("rememberLogin"));
			cbCallForward.setChecked(saveBundle.getBoolean("callForwardEnabled"));
			cbTextNotifySound.setChecked(saveBundle.getBoolean("newTextNotifySoundEnabled"));
			if (saveBundle.getBoolean("ringtonewindow")) {
				// Deferred with post so the popup is shown after the restore pass finishes and the
				// views are attached to a window.
				cbTextNotifySound.post(new Runnable() {
					@Override
					public void run() {
						BHNSettingsActivity.this.displayRingtonePopupList();
					}
				});
			}
		}
	}
}

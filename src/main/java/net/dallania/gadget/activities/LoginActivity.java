/*
 * Runs the sign-in screen. It restores remembered credentials and may log in automatically, sends
 * the login through LoginPageController, and reacts to results that arrive as messages on its own
 * Handler. A result with one phone entry continues straight on; several switch this same activity
 * to a number-selection list whose pick goes back to the controller, and doAfterRegistration then
 * sends the final login for that entry. A user-agreement query opens a separate screen for a
 * result, and acceptance resumes the flow. The fields selectNumberActivity, loginState,
 * phoneDetailList and adapter record which layout is live across re-inflation, back presses and
 * configuration changes, and the is_user_logged_out_unregister extra tells a relaunched instance
 * whether to auto-login.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LoginPageController;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.UIUtil;

public class LoginActivity extends MPFragmentActivity implements DisplayListener,
		Handler.Callback, OnClickListener {

	private static String TAG = "LoginActivity";
	private EditText etUserName;
	private EditText etPassword;
	private CheckBox ckRememberMe;
	private Button button;
	private TextView tvCreateId;
	private TextView tvForgotPassword;
	private ImageButton infoImageButton;
	private LoginPageController controller;
	private ListView numListView;

	/**
	 * Read from the is_user_logged_out_unregister extra, 0 when absent. showLoginPage relaunches
	 * with 1, which drops the remembered flag and password. onBackPressed relaunches with 2, which
	 * keeps the fields filled but skips the automatic login.
	 */
	private int logoutUnregisterValue;

	/**
	 * Created in initComponent only while the login form is shown, so getDisplayHandler returns
	 * null before that.
	 */
	private Handler handler = null;

	private final int STATE_LOGIN = 1;
	private final int STATE_NUMBER_SELECTION = 3;
	/**
	 * Only STATE_NUMBER_SELECTION changes behaviour, in onBackPressed; it is set by
	 * displayGetNumList(ArrayList) and reset to STATE_LOGIN in onCreate.
	 */
	private int loginState = STATE_LOGIN;

	/**
	 * Chooses which layout initComponent and onFragmentConfigurationChanged build: false for the
	 * login form, true for the phone-number list.
	 */
	private boolean selectNumberActivity = false;

	private CommonAdapter<GetSSONumHttpResponse.PhoneDetail> adapter;
	protected PhoneDetail selectedPhoneDetail;
	private ArrayList<PhoneDetail> phoneDetailList;
	/**
	 * Set from a type 140 message and read again in onActivityResult, where its version is sent
	 * once the agreement is accepted.
	 */
	public EULAQueryHttpResponse.EulaQuery eulaQuery = null;
	/**
	 * Set true once a number has been chosen from the list and handed to the controller.
	 */
	public boolean numberSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BHNLog.d(TAG, "onCreate() -> starting");

		super.onCreate(savedInstanceState);
		// Called before setContentView, since a window feature has to be requested before the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		loginState = STATE_LOGIN;
		// ADM is preferred; GCM is used only when ADM is not supported, and neither registration
		// happens when both checks fail.
		if (BHNUtil.isAdmSupported()) {
			BHNLog.d(TAG, "onCreate() -> ADM is supported, "
					+ "calling registerForAdm()");
			BHNUtil.registerForAdm(this);
		} else if (BHNUtil.isGcmSupported(this)) {
			BHNLog.d(TAG, "onCreate() -> Google Play Services is Availalbe, "
					+ "using GCM");
			BHNUtil.registerForGcm(this);
		}

		Intent intent = getIntent();
		if (intent != null) {
			BHNLog.d(TAG, "onCreate() -> iterating Bundle Intent");
			BHNUtil.intentIterator(intent);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Defaults to 0, so a normal launch with no extra keeps the automatic login path
				// open in retriveLastUserCredentials.
				logoutUnregisterValue = bundle.getInt(
						"is_user_logged_out_unregister", 0);
			}

			// The portrait lock sits inside the intent null check, so it applies only to phones
			// launched with an intent.
			if (Util.getDeviceType() == Util.PHONE_TYPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		setContentView(R.layout.login_page);

		// The controller is looked up by service name; doLoginRequest and onActivityResult repeat
		// the lookup before each use.
		controller = (LoginPageController) DataController
				.getControllerService("loginpagecontroller");

		BHNLog.d(TAG, "onCreate() -> ending");
	}

	@Override
	public void initComponent() {
		BHNLog.d(TAG, "initComponent() -> starting");
		BHNLog.d(TAG, "initComponent() -> selectNumberActivity = "
				+ selectNumberActivity);
		// The login branch wires every form widget. The else branch only binds the list from
		// phoneDetailList, which displayGetNumList(ArrayList) stored just before it swapped in the
		// select_number layout.
		if (selectNumberActivity == false) {
			handler = new Handler(this);
			etUserName = (EditText) findViewById(R.id.userid);
			BHNLog.d(TAG, "initComponent() ->  etUserName = "
					+ etUserName.getText().toString());
			etPassword = (EditText) findViewById(R.id.password);
			etUserName.setOnClickListener(this);
			ckRememberMe = (CheckBox) findViewById(R.id.check);
			tvCreateId = (TextView) findViewById(R.id.create_loginid);
			tvCreateId.setOnClickListener(this);
			tvForgotPassword = (TextView) findViewById(R.id.forgotpassword);
			tvForgotPassword.setOnClickListener(this);
			button = (Button) findViewById(R.id.submit);
			button.setOnClickListener(this);
			// Both restore steps call setChecked before the change listener is attached below.
			// Attaching it first would make the restore run saveRemeberLoginState, which rewrites
			// or clears the stored name and password.
			retriveLastUserCredentials();
			setRememberLogin();
			ckRememberMe.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Each toggle saves the flag at once: unchecking clears the stored name and
					// password, and checking stores whatever the fields hold at that moment.
					saveRemeberLoginState(isChecked);
				}
			});
			// Info button
			infoImageButton = (ImageButton) findViewById(R.id.info_icon);
			infoImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent infoIntent = new Intent(LoginActivity.this,
							InfoPageActivity.class);
					startActivity(infoIntent);
				}
			});
		} else {
			initSelectNumberComponent(this.phoneDetailList);
		}
		BHNLog.d(TAG, "initComponent() -> ending");
	}

	private void setRememberLogin() {
		BHNLog.d(TAG, "setRememberLogin() -> starting");
		if (UIUtil.getSharedPreferenceBooleanValue(this, "rememberMe")) {
			ckRememberMe.setChecked(true);
		} else {
			ckRememberMe.setChecked(false);
		}

		BHNLog.d(TAG, "setRememberLogin() -> ending");
	}

	private void saveRemeberLoginState(boolean isChecked) {
		BHNLog.d(TAG, "saveRemeberLoginState() -> starting");
		// Only the preference write is guarded; the PrefsHelper calls below read etUserName and
		// etPassword, so they need the login form to be inflated.
		if (ckRememberMe != null) {
			UIUtil.setSharedPreferenceValue(this, "rememberMe", isChecked);
		}
		if (isChecked == false) {
			PrefsHelper.clearUserName();
			PrefsHelper.clearPassword();
		} else {
			PrefsHelper.setUserName(etUserName.getText().toString());
			PrefsHelper.setPassword(etPassword.getText().toString());
		}
		BHNLog.d(TAG, "saveRemeberLoginState() -> ending");
	}

	@Override
	public boolean handleMessage(Message msg) {
		BHNLog.d(TAG, "handleMessage() -> starting");
		if (msg != null) {
			int displayId = msg.what;
			BHNLog.d(TAG, "handleMessage() -> what: "
					+ BHNHttpHandler.getRequestTypeName(displayId));

			if (displayId == 100) {
				// A null list is ignored. An empty list has size 0, so it takes the else branch
				// and opens the selection screen with no entries.
				ArrayList<PhoneDetail> phoneDetailList = (ArrayList<PhoneDetail>) msg.obj;
				if (phoneDetailList != null) {
					// Credentials are saved as soon as any list arrives, before a number is
					// chosen.
					this.saveUserCredentials();
					// With exactly one entry there is nothing to pick. The entry becomes the
					// selection, the progress dialog stays up and the controller continues
					// straight away. Two or more entries open the list instead.
					if (phoneDetailList.size() == 1) {
						Util.showProgressDialog(rootFragment.getFragmentManager());
						selectedPhoneDetail = phoneDetailList.get(0);
						BHNLog.d(TAG,
								"handleMessage() -> PhoneDetail: "
										+ selectedPhoneDetail);
						DataController.getCommonController()
								.setNumScreenSelectedPhoneNum(
										selectedPhoneDetail);
						// only one PhoneDetail exists in the list
						controller.doAfterNumberSelection(this,
								phoneDetailList.get(0), "loginPanel");
					} else {
						// do the number selection screen
						Util.dismissProgressDialog(rootFragment.getFragmentManager());
						displayGetNumList(phoneDetailList);
					}
				}
			} else if (displayId == 140) {
				Util.dismissProgressDialog(rootFragment.getFragmentManager());
				eulaQuery = (EULAQueryHttpResponse.EulaQuery) msg.obj;
				// The agreement address is stored under serverEulaUrl and also passed to the
				// agreement screen. Request code 100 links that screen's result back to
				// onActivityResult.
				String eulaURL = eulaQuery.getPreReleaseEulaUrl();
				UIUtil.setSharedPreferenceValue(
						getApplicationContext(),
						"serverEulaUrl",
						eulaURL);
				Intent intent = new Intent(this,
						BHNUserAgreementActivity.class);
				intent.putExtra("displayURL", eulaURL);
				startActivityForResult(
						intent, 100);
			} else if (displayId == 141) {
				BHNLog.d(TAG,
						"handleMessage() -> calling setInitialSelectedPhoneNumber(null)");
				// The initial phone number is cleared before the common controller completes the
				// main login.
				DataController.getCommonController()
						.setInitialSelectedPhoneNumber(null);
				DataController.getCommonController().doAfterMainLoginComplete(this);
			} else if (displayId == 138) {
				// This message type is only forwarded, and only when the text-message list
				// fragment currently has an instance; otherwise it is dropped.
				TextMessagesListFragment instance = TextMessagesListFragment
						.getInstance();
				if (instance != null) {
					instance.handleMessage(msg);
				}
			} else if (displayId == 144) {
				Util.dismissProgressDialog(rootFragment.getFragmentManager());
			} else if (displayId == 145) {
				Util.dismissProgressDialog(rootFragment.getFragmentManager());
				Util.stopLoadingBar();
				// After this error, the dialog's only button sends the user back to a fresh login
				// page through showLoginPage.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showLoginPage();
					}
				};
				UIUtil.showCustomDialog(this,
						getString(R.string.error_9000),
						"Error", null, "OK",
						0, clickListener, false);

			}
		}

		return false;
	}

	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.userid:
			etUserName.setCursorVisible(true);
			break;
		case R.id.submit:
			UIUtil.hideKeyboard(this);
			// The user name is trimmed but the password is not, so a password made only of spaces
			// still counts as non-empty.
			String tempuserName = etUserName.getText().toString().trim();
			String tempPassword = etPassword.getText().toString();
			if (tempuserName.length() > 0 && tempPassword.length() > 0) {
				// Clean up data held by the UI before a new login
				UIListener uiInstance = DataController.getCommonController()
												.getUIInstance();
				// Data held by the UI and by DataController is wiped before each new login, so
				// nothing from an earlier session carries over. The break inside the if skips the
				// error dialog below.
				if(uiInstance != null) {
					uiInstance.cleanData();
				}
				DataController.cleanupAllData();
				doLoginRequest();
				break;
			}
			UIUtil.showCustomDialog(this,
					getString(R.string.invalid),
					getString(R.string.error),
					getString(R.string.ok),
					null,
					0, null, true);
			break;
		case R.id.forgotpassword:
			// Check the current device type to decide between displaying all
			// of the buttons or only opening the Residential page
			if (Util.getDeviceType() == Util.ICONTROL_TYPE) {
				String launchURL = "https://account-portal.example/myservices/res/forgotpassword";
				Intent intentForWebInfoActivity = new Intent(
						getBaseContext(),
						DisplayWebContentActivity.class);
				intentForWebInfoActivity.putExtra(
					"launchURL", launchURL);
				intentForWebInfoActivity.putExtra(
					"callerHeader", "Login");
				startActivity(intentForWebInfoActivity);
				break;
			} else {
				DialogInterface.OnClickListener ForgotUNPWlistener =
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							String launchURL = "https://account-portal.example/myservices/res/forgotpassword";
							Intent intentForWebInfoActivity = new Intent(
									getBaseContext(),
									DisplayWebContentActivity.class);
							intentForWebInfoActivity.putExtra(
									"launchURL", launchURL);
							intentForWebInfoActivity.putExtra(
									"callerHeader", "Login");
							startActivity(intentForWebInfoActivity);
						} else if (which == DialogInterface.BUTTON_NEUTRAL) {
							String launchURL = "https://account-portal.example/myservices/bus/forgotpassword";
							Intent intentForWebInfoActivity = new Intent(
									getBaseContext(),
									DisplayWebContentActivity.class);
							intentForWebInfoActivity.putExtra(
									"launchURL", launchURL);
							intentForWebInfoActivity.putExtra(
									"callerHeader", "Login");
							startActivity(intentForWebInfoActivity);
						}
						dialog.dismiss();
					}
				};
				UIUtil.showCustomDialog(
						this,
						getString(R.string.accountConfirmation_text),
						getString(R.string.accountConfirmation_title),
						getString(R.string.home),
						getString(R.string.cancel),
						getString(R.string.business),
						0, ForgotUNPWlistener, true);
			}
			break;
		case R.id.create_loginid:
			// Check the current device type to decide between displaying all
			// of the buttons or only opening the Residential page
			if (Util.getDeviceType() == Util.ICONTROL_TYPE) {
				String launchURL = "https://account-portal.example/myservices/res/register";
				Intent intentForWebInfoActivity = new Intent(
						getBaseContext(),
						DisplayWebContentActivity.class);
				intentForWebInfoActivity.putExtra(
					"launchURL", launchURL);
				intentForWebInfoActivity.putExtra(
					"callerHeader", "Login");
				startActivity(intentForWebInfoActivity);
				break;
			} else {
				DialogInterface.OnClickListener createLoginIDlistener =
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							String launchURL = "https://account-portal.example/myservices/res/register";
							Intent intentForWebInfoActivity = new Intent(
									getBaseContext(),
									DisplayWebContentActivity.class);
							intentForWebInfoActivity.putExtra(
									"launchURL", launchURL);
							intentForWebInfoActivity.putExtra(
									"callerHeader", "Login");
							startActivity(intentForWebInfoActivity);
						} else if (which == DialogInterface.BUTTON_NEUTRAL) {
							String launchURL = "https://account-portal.example/myservices/bus/register";
							Intent intentForWebInfoActivity = new Intent(
									getBaseContext(),
									DisplayWebContentActivity.class);
							intentForWebInfoActivity.putExtra(
									"launchURL", launchURL);
							intentForWebInfoActivity.putExtra(
									"callerHeader", "Login");
							startActivity(intentForWebInfoActivity);
						}
						dialog.dismiss();
					}
				};
				UIUtil.showCustomDialog(
						this,
						getString(R.string.accountConfirmation_text),
						getString(R.string.accountConfirmation_title),
						getString(R.string.home),
						getString(R.string.cancel),
						getString(R.string.business),
						0, createLoginIDlistener, true);
			}
			break;
		default:
			break;
		}

	}

	protected void doLoginRequest() {
		BHNLog.d(TAG, "doLoginRequest() -> starting");
		String tempuserName = etUserName.getText().toString().trim();
		String tempPassword = etPassword.getText().toString();

		// 1. Retrieve the login controller
		controller = (LoginPageController) DataController
				.getControllerService("loginpagecontroller");

		// 2. Send the login request through the controller
		if (controller != null) {
			// The outcome comes back later as a message on this activity's handler, not as a
			// return value.
			controller.doLogin(this, tempuserName, tempPassword);
		}
		BHNLog.d(TAG, "doLoginRequest() -> ending");
	}

	/**
	 * Retrieving last successful login user credentials details for auto fill
	 * the username and password if "remember me" is ichecked
	 */
	private void retriveLastUserCredentials() {
		BHNLog.d(TAG, "retriveLastUserCredentials() -> starting");
		BHNLog.d(TAG, "retriveLastUserCredentials() -> User Name = "+ etUserName.getText().toString());
		SharedPreferences settings = getSharedPreferences("net.dallania.gadget.prefs", 0);
		if (settings != null) {
			boolean isCheckBoxSelected = UIUtil.getSharedPreferenceBooleanValue(this, "rememberMe");
			ckRememberMe.setChecked(isCheckBoxSelected);
			// Stored values are only loaded when the remember flag is set. With the flag off, the
			// fields keep whatever the layout gave them.
			if (isCheckBoxSelected) {
				String userName = settings.getString("userName", "");
				String password = settings.getString("password", "");
				// Restores preferences
				etUserName.setText(userName);
				etPassword.setText(password);
				BHNLog.d(TAG, "retriveLastUserCredentials() -> logoutUnregisterValue = "+ logoutUnregisterValue);
				// Value 1 (the relaunch from showLoginPage) turns the remember flag off and
				// empties the password field. Value 2 (the relaunch from back) fills both fields
				// but skips login. Any other value, 0 on a normal start, logs in automatically
				// when both stored strings are non-empty.
				if (logoutUnregisterValue == 1) {
					UIUtil.setSharedPreferenceValue(this, "rememberMe", false);
					etPassword.setText("");
				} else if (logoutUnregisterValue != 2
						&& userName != null && password != null
						&& userName.length() > 0 && password.length() > 0) {
					doLoginRequest();
				}
			}
		}
		BHNLog.d(TAG, "retriveLastUserCredentials() -> ending");
	}

	/**
	 * Save username and password details if remember me flag is on
	 */
	private void saveUserCredentials() {
		BHNLog.d(TAG, "saveUserCredentials() -> starting");
		if (etUserName != null && etUserName.getText() != null) {
			// The typed name is kept for the top panel even when remember-me is off.
			UIUtil.topPanelDisplayName = etUserName.getText().toString();
		}
		SharedPreferences settings = getSharedPreferences("net.dallania.gadget.prefs", 0);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				boolean isCheckBoxSelected = ckRememberMe.isChecked();
				// The flag is written both into this preferences file and through UIUtil, which is
				// where setRememberLogin and retriveLastUserCredentials read it.
				editor.putBoolean("rememberMe", isCheckBoxSelected);
				// Also save the rememberMe flag to shared preference
				UIUtil.setSharedPreferenceValue(this, "rememberMe", isCheckBoxSelected);
				// With the box unchecked nothing is removed here; credentials stored earlier are
				// cleared only by saveRemeberLoginState.
				if (isCheckBoxSelected) {
					// Save user cradentails if remember me flag on
					editor.putString("userName", 
								etUserName.getText().toString());
					editor.putString("password", 
								etPassword.getText().toString());
				}
				editor.apply();
			}
		}
		BHNLog.d(TAG, "saveUserCredentials() -> ending");
	}

	/**
	 * Used after a configuration change. It re-inflates the list layout and binds the adapter
	 * already built in the adapter field, so selectable rows survive the rotation; loginState is
	 * left unchanged.
	 */
	private void displayGetNumList(CommonAdapter<PhoneDetail> listAdapter) {
		BHNLog.d(TAG, "displayGetNumList(CommonAdapter) -> starting");
		selectNumberActivity = true;
		setContentView(R.layout.select_number);
		numListView = (ListView) findViewById(R.id.selectnumberlist);
		if (numListView != null) {
			numListView.setAdapter(this.adapter);
			setListListener();
		}
		Util.dismissProgressDialog(rootFragment.getFragmentManager());
		BHNLog.d(TAG, "displayGetNumList(CommonAdapter) -> ending");
	}

	/**
	 * Inflating select_number does not bind the list here. The list is stored so that
	 * initComponent, running with selectNumberActivity true, can build the adapter through
	 * initSelectNumberComponent.
	 */
	private void displayGetNumList(ArrayList<PhoneDetail> phoneDetailList) {
		BHNLog.d(TAG, "displayGetNumList(ArrayList) -> starting");
		loginState = STATE_NUMBER_SELECTION;
		selectNumberActivity = true;
		this.phoneDetailList = phoneDetailList;
		setContentView(R.layout.select_number);
		Util.dismissProgressDialog(rootFragment.getFragmentManager());
		BHNLog.d(TAG, "displayGetNumList(ArrayList) -> ending");
	}

	private void initSelectNumberComponent(ArrayList<PhoneDetail> phoneDetailList) {
		BHNLog.d(TAG, "initSelectNumberComponent() -> starting");
		numListView = (ListView) findViewById(R.id.selectnumberlist);
		if (numListView != null) {
			adapter = getAdapter(phoneDetailList);
			numListView.setAdapter(adapter);
			setListListener();
		}
		BHNLog.d(TAG, "initSelectNumberComponent() -> ending");
	}

	private void continueWithRegisterNumber(PhoneDetail argDetail) {
		BHNLog.d(TAG, "continueWithRegisterNumber() -> starting");
		// The choice goes to the controller first. selectedPhoneDetail is then set so that
		// doAfterRegistration can match the entry that comes back against it.
		controller.doAfterNumberSelection(this, argDetail, "loginpanel");
		Util.StartLoadingBarActivity(this, R.string.loading, true);
		selectedPhoneDetail = argDetail;
		numberSelected = true;
		BHNLog.d(TAG, "continueWithRegisterNumber() -> ending");
	}

	private void setListListener() {
		BHNLog.d(TAG, "setListListener() -> starting");
		numListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The item comes from the adapter bound at click time, so this listener works with
				// either adapter-binding path.
				PhoneDetail detail = (PhoneDetail) parent.getAdapter().
													getItem(position);
				BHNLog.d(TAG, "setListListener() -> PhoneDetail: "+ detail);
				// Set the selected phone details to the common controller
				DataController.getCommonController().setNumScreenSelectedPhoneNum(
						detail);
				continueWithRegisterNumber(detail);
			}
		});
		BHNLog.d(TAG, "setListListener() -> ending");
	}

	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		BHNLog.d(TAG, "onActivityResult() -> starting");
		BHNLog.d(TAG, "onActivityResult() -> reqCode: "+reqCode);
		BHNLog.d(TAG, "onActivityResult() -> result: "+result);
		BHNUtil.intentIterator(data);
		// Request 100 is the agreement screen started from handleMessage. A null result does
		// nothing, and a missing accepted extra counts as acceptance. This branch does not call
		// super.
		if(reqCode == 100) {
			if(data != null) {
				boolean accepted = data.getBooleanExtra("accepted", true);
				// EULA accepted, continue the login
				if(accepted) {
					controller = (LoginPageController) DataController
							.getControllerService("loginpagecontroller");
					if(controller != null && eulaQuery != null) {
						// The agreement version is sent only when a query from message 140 is
						// present. Declining clears the loading bar and relaunches the login page.
						Util.StartLoadingBarActivity(this, R.string.loading, true);
						controller.doEulaChangeQuery(this, eulaQuery.getPreReleaseEulaVersion()
								, "loginpanel");
					}
				} else { // Disagree EULA, back to the login page
					Util.stopLoadingBar();
					showLoginPage();
				}
			}
			BHNLog.d(TAG, "onActivityResult() -> returning");
		} else {
			if (reqCode == 101) {
				// Request 101 retries GCM registration; when GCM is still unavailable the user
				// only sees a toast.
				if (BHNUtil.isGcmSupported()) {
					BHNUtil.registerForGcm(this);
				} else {
					Toast.makeText(this, getString(R.string.play_svc_toast),
							Toast.LENGTH_LONG).show();
				}
			}
			super.onActivityResult(reqCode, result, data);
			BHNLog.d(TAG, "onActivityResult() -> ending");
		}
	}

	/**
	 * getAdapter() method returns the Adapter that holds the data for the Phone
	 * numbers list details.
	 * 
	 * @param detailList the phone details to list
	 * 
	 * @return the adapter for the phone number list
	 */
	private CommonAdapter<PhoneDetail> getAdapter(ArrayList<PhoneDetail> detailList) {
		BHNLog.d(TAG, "getAdapter() -> starting");
		// The list and the listener below supply the rows. Each row's layout depends on whether
		// its PhoneDetail is registered.
		CommonAdapter<PhoneDetail> adapter = new CommonAdapter<PhoneDetail>(
				this,
				0,
				detailList,
				2,
				"LoginActivity_PhoneDetail");
		adapter.setAdapterListener(new AdapterListener<PhoneDetail>() {
			// The inflater is captured once, when the listener is created, and reused for every
			// row.
			LayoutInflater inflater = getLayoutInflater();

			@Override
			public void updateViewData(
					CommonAdapter<PhoneDetail> argAdapter) {
				// Nothing needs to be done here
			}
			@Override
			public View fillViewData(
					View argView,
					PhoneDetail argT,
					int argPosition) {

				TextView numberView = (TextView) argView.findViewById(R.id.list_text);
				if (numberView != null) {
					if (argT.isRegistered()) {
						numberView.setText(UIUtil.
							ConvertPhNumtoFormatStringForPhone(argT.getNumber()));
					} else {
						numberView.setText(UIUtil.
							ConvertPhNumtoFormatStringForPhone(argT.getNumber()));
					}
				}
				return argView;
			}
			@Override
			public int getItemViewType(PhoneDetail argT, int argPosition) {
				// Every row reports view type 0, whatever layout createAndFillView inflated for
				// it.
				return 0;
			}
			@Override
			public View createAndFillView(
					PhoneDetail argT,
					int argPosition) {
				int layoutId = R.layout.selectnumber_listitem;
				// Registered entries use selectnumber_listitem; unregistered ones use the register
				// variant. Both are then filled the same way with the formatted number.
				if (!argT.isRegistered()) {
					layoutId = R.layout.selectnumber_listitem_register;
				}
				// When there is no inflater or no inflated view, the method returns null instead
				// of a row.
				if (inflater != null) {
					View view = inflater.inflate(layoutId,
						null, false);
					if (view != null) {
						fillViewData(view,
						argT, argPosition);
						return view;
					} else {
						return null;
					}
				} else {
					return null;
				}

			}

		});
		BHNLog.d(TAG, "getAdapter() -> returning adapter");
	    return adapter;
	}

	@Override
	public boolean onFragmentConfigurationChanged(
			Configuration newConfig) {
		BHNLog.d(TAG, "onFragmentConfigurationChanged() -> starting");
		// The list is detached and the adapter is bound again to a freshly inflated select_number
		// layout. Otherwise only the login layout is inflated again. Returning true reports the
		// change as handled.
		if (selectNumberActivity) {
			if (numListView != null) {
				numListView.setAdapter(null);
				numListView = null;
			}
			displayGetNumList(adapter);
		} else {
			setContentView(R.layout.login_page);
		}
		BHNLog.d(TAG, "onFragmentConfigurationChanged() -> returning true");
	    return true;
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Runs after super.onDestroy, so a progress dialog that is still open does not outlive the
	    // activity.
	    Util.dismissProgressDialog(rootFragment.getFragmentManager());
	}

	@Override
	public void updateCommonData(int argType) {
		BHNLog.d(TAG, "updateCommonData() -> starting");
		// Type 10 rebinds the list only once an adapter has already been built; any other type, or
		// a missing adapter, changes nothing.
		if (argType == 10 &&
				adapter != null) {
			selectNumberActivity = true;
			numListView = (ListView) findViewById(R.id.selectnumberlist);
			if (numListView != null) {
				numListView.setAdapter(adapter);
				setListListener();
			}
			Util.dismissProgressDialog(rootFragment.getFragmentManager());
		}
		BHNLog.d(TAG, "updateCommonData() -> ending");
	}

	@Override
	public void onBackPressed() {
		BHNLog.d(TAG, "onBackPressed() -> starting");
		BHNLog.d(TAG, "onBackPressed() -> loginState = "+loginState);
		// On the number list, back wipes the session data and the chosen phone, then relaunches
		// the login with value 2, so the form is filled but does not log in again.
		// super.onBackPressed runs in every case.
		if (loginState == STATE_NUMBER_SELECTION) {
			DataController.cleanupAllData();
			DataController.getCommonController().
					setLoginSelectedPhone(null);
			Intent intent = new Intent(this,
					LoginActivity.class);
			intent.putExtra("is_user_logged_out_unregister",
					2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		BHNLog.d(TAG, "onBackPressed() -> calling super");
		super.onBackPressed();
		BHNLog.d(TAG, "onBackPressed() -> ending");
	}

	public void doAfterRegistration(PhoneDetail argDetail) {
		BHNLog.d(TAG, "doAfterRegistration() -> starting");
		// The final login happens only when the registered entry equals the one chosen on this
		// screen; a null on either side is only logged.
		if (selectedPhoneDetail == null || argDetail == null) { 
			BHNLog.d(TAG,
					"doAfterRegistration() -> selectedPhoneDetail is null OR "
						+ "argDetail is null");
		} else if (selectedPhoneDetail.equals(argDetail)) {
			boolean requestSent = controller.doActualLogin(this,
					argDetail,
					"loginpanel");
			// The progress dialog is shown only when the request was actually sent and the
			// loading-bar screen is not already showing, so two indicators never appear at once.
			if (requestSent) {
				if (!Util.isShowingTheLoadingBarActivity(R.string.loading)) {
					Util.showProgressDialog(rootFragment.getFragmentManager());
				}
			}
		}
		BHNLog.d(TAG, "doAfterRegistration() -> ending");
	}
	
	private void showLoginPage() {
		BHNLog.d(TAG, "showLoginPage() -> starting");
		// Session data is wiped and the login is relaunched with value 1, which drops remember-me
		// and the password. finish() then closes this instance as well.
		DataController.cleanupAllData();
		Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
		intent.putExtra("is_user_logged_out_unregister",
								1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		BHNLog.d(TAG, "showLoginPage() -> ending");
	}

}

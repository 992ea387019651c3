/*
 * Drives a login sequence over asynchronous HTTP requests, and every reply comes back through
 * handleMessage on responseHandler. doLogin saves the credentials and asks for the phone numbers
 * tied to the account. The reply hands that list to the activity's display handler, and the chosen
 * number returns through doAfterNumberSelection, which either passes it to the landing page
 * controller for registration or sends the login request. A successful login stores the session in
 * LibUtils and the chosen phone in the common controller, then queries the EULA state, which
 * either shows the EULA or calls the UI listener's doAfterLogin. The remoteTag given at login
 * travels as the request id into the EULA query, and activity and displayListener are shared
 * fields that each entry point overwrites, so replies go to whichever activity called last.
 */
package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.NetworkStatus;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.EulaChangeHttpRequest;
import net.dallania.gadget.bhnlib.http.request.EulaQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.GetSSONumHttpRequest;
import net.dallania.gadget.bhnlib.http.request.GetWifiPrecacheHttpRequest;
import net.dallania.gadget.bhnlib.http.request.LoginHttpRequest;
import net.dallania.gadget.bhnlib.http.response.AbstractHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAChangeHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse.EulaQuery;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse;
import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse.LoginData;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

public class LoginPageController extends AbstractController {
	private String TAG = "LoginPageController";
	/**
	 * Set only by doLogin and read by doActualLogin, which sends no login while either value is
	 * null; the getters return the same values.
	 */
	private String userName = null;
	private String password = null;
	private NetworkInfo networkInfo;
	/**
	 * Cleared at the start of doActualLogin and set to the reply's request object when the login
	 * reply reaches handleMessage.
	 */
	public AbstractHttpRequest loginRes;
	/**
	 * Number list from the last successful number reply; the same object is sent to the display
	 * handler as message 100 and returned by getPhoneList.
	 */
	private ArrayList<PhoneDetail> phoneList;
	/**
	 * Filled by getNetworkInfo with the Wi-Fi MAC address, or a fixed placeholder when the
	 * platform returns none.
	 */
	private String mac_address;

	LoginPageController(DataController dataController)
			throws RuntimeException {
		// Handler(Callback) binds to the calling thread's Looper, so the controller must be built
		// on a thread that has one; replies from sendHttpRequest then arrive in handleMessage.
		responseHandler = new Handler(this);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * put processes which needs to be executed after number selection of
	 * landing page
	 * 
	 * @param activity
	 * @param phoneDetail
	 * @param remoteTag
	 * @return result of doActualLogin(), or false if no number was given or
	 *         the number is not registered yet.
	 */
	public boolean doAfterNumberSelection(Activity activity,
			PhoneDetail phoneDetail, String remoteTag) {
		BHNLog.d(TAG, "doAfterNumberSelection() -> starting");
		// Overwrites the shared activity and listener so later replies go to this caller; the cast
		// throws ClassCastException if the activity does not implement DisplayListener.
		this.activity = activity;
		this.displayListener = (DisplayListener) activity;

		if (phoneDetail == null) {
			return false;
		} else if (phoneDetail.isRegistered() == false) {
			// Unregistered numbers go to the landing page controller's registration flow instead,
			// and false tells the caller no login request went out.
			LandingPageController landingPageController = (LandingPageController) DataController
					.getControllerService("landingpagecontroller");
			landingPageController.doRegistration(activity, phoneDetail,
					remoteTag);
			BHNLog.d(TAG, "doAfterNumberSelection() -> returning");
			return false;
		} else {
			BHNLog.d(TAG, "doAfterNumberSelection() -> returning");
			// Only registered numbers reach the login request, so the result here is
			// doActualLogin's.
			return doActualLogin(activity, phoneDetail, remoteTag);
		}
	}

	/**
	 * sends the login request for the selected phone number
	 * 
	 * @param activity
	 * @param phoneDetail
	 * @param remoteTag
	 */
	public boolean doActualLogin(Activity activity, PhoneDetail phoneDetail,
			String remoteTag) {
		BHNLog.d(TAG, "doActualLogin() -> starting");
		// phoneDetail must be non-null because toString is called at once; doAfterNumberSelection
		// checks this before calling.
		BHNLog.d(TAG, "doActualLogin() -> PhoneDetail: "
				+ phoneDetail.toString());
		this.loginRes = null;
		LoginHttpRequest loginRequest = new LoginHttpRequest(this.responseHandler);
		if (activity != null) {
			this.activity = activity;
			TelephonyManager tManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Credentials come only from an earlier doLogin call; without one, no request is sent
			// and false is returned.
			if ((userName == null) || (password == null)) {
				BHNLog.d(TAG, "doActualLogin() -> returning false");
				return false;
			}
			String deviceId = null;
			if (tManager != null) {
				deviceId = tManager.getDeviceId();
			}
			// The telephony device id is preferred; when that service is missing or returns null,
			// the Settings.Secure ANDROID_ID is used instead.
			if (deviceId == null) {
				deviceId = (Settings.Secure.getString(activity
						.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
			// get push token and deviceOS
			String pushToken = activity.getApplicationContext()
					.getSharedPreferences("net.dallania.gadget.prefs",
							Context.MODE_PRIVATE).getString(
							"push_token", "");
			BHNLog.d(TAG, "doActualLogin() -> pushToken = " + pushToken);
			// Build.VERSION.RELEASE is the platform version string, so a device reporting "X.Y"
			// sends "android.X.Y".
			String deviceOS = "android." + Build.VERSION.RELEASE;
			BHNLog.d(TAG, "doActualLogin() -> deviceOS = " + deviceOS);
			// The push token is an empty string when none was saved under push_token.
			loginRequest.setData(userName, password, phoneDetail, false,
					deviceId, pushToken, deviceOS);
			// The id is read back from the request in handleMessage and becomes the id of the EULA
			// query, where "rightpanel" changes how the EULA is shown.
			loginRequest.setId(remoteTag);
			sendHttpRequest(loginRequest, activity);
			BHNLog.d(TAG, "doActualLogin() -> returning true");
			// True only means the request was sent; the outcome arrives later in the what == 1
			// branch of handleMessage.
			return true;
		}
		BHNLog.d(TAG, "doActualLogin() -> returning false");
		return false;
	}

	/**
	 * 
	 * @param activity
	 * @param userName
	 * @param password
	 */
	public void doLogin(Activity activity, String userName, String password) {
		BHNLog.d(TAG, "doLogin() -> starting");
		this.activity = activity;
		// Checked before the cast so that a wrong activity fails with a readable message instead
		// of a ClassCastException.
		if (!(activity instanceof DisplayListener))
			throw new RuntimeException(
					"activity should implement DisplayListener interface");

		this.displayListener = (DisplayListener) activity;

		// save userName and password
		this.userName = userName;
		this.password = password;
		// Credentials are saved before this check, so a null password still leaves userName set;
		// only a non-null password starts the number request.
		if (password != null) {
			// makeNumberRequest reads this.activity, so the assignment above must come first.
			makeNumberRequest(userName, password);
			// Network and MAC details are gathered for every device type except ICONTROL_TYPE.
			if (Util.getDeviceType() != Util.ICONTROL_TYPE) {
				getNetworkInfo();
			}
		} else {
			Util.showErrorDialog(activity, activity
					.getString(R.string.invalidUserId), true);
		}
		BHNLog.d(TAG, "doLogin() -> ending");
	}

/**
 * 
 * method to retrieve the network Status and the wifi MAC address
 */
	private void getNetworkInfo(){
		BHNLog.d(TAG, "getNetworkInfo() -> starting");
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		networkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing or disconnected network is only logged; the method still goes on to read the
		// Wi-Fi MAC.
		if (networkInfo == null || !(networkInfo.isConnected())) {
			BHNLog.d(TAG, "getNetworkInfo(): No network connection");
		}
		
		WifiManager wifi = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		mac_address = wifiInfo.getMacAddress();
		
		// After this, mac_address is never null.
		if (mac_address == null) 
			mac_address = "99:99:99:99:99:99";
		
		BHNLog.d(TAG, "getNetworkInfo() -> mac_address=" + mac_address);
		BHNLog.d(TAG, "getNetworkInfo() -> ending");
	}
	/**
	 * make a request to get the list of numbers associated to this email
	 * address
	 * 
	 * @param userName
	 * @param password
	 */
	private void makeNumberRequest(String userName, String password) {
		BHNLog.d(TAG, "makeNumberRequest() -> starting");

		boolean isNetworkStatus = NetworkStatus
				.isOnline(this.activity.getApplicationContext());

		// When online, the progress dialog is shown and the request sent; otherwise a no-network
		// dialog appears and nothing goes out.
		if (isNetworkStatus == true) {
			// activity must be a FragmentActivity for the progress dialog, or the cast throws.
			Util.showProgressDialog(((FragmentActivity)activity)
					.getSupportFragmentManager());
			GetSSONumHttpRequest gsnRequest = new GetSSONumHttpRequest(this.responseHandler);
			gsnRequest.setData(userName, password);
			// The reply is handled in the what == 21 branch of handleMessage, which expects a
			// GetSSONumHttpResponse.
			sendHttpRequest(gsnRequest, this.activity);
		} else {
			BHNLog.d(TAG, "makeNumberRequest() -> no internet connectivity!");

			Util.showCustomDialog(this.activity, activity
					.getString(R.string.nonetwork), activity
					.getString(R.string.error_title), true);
		}
		BHNLog.d(TAG, "makeNumberRequest() -> ending");
	}

	/**
	 * make a request to get the wifi precache data for the given device MAC
	 * address
	 *
	 */
	private void makeWifiPrecacheRequest(String userName, String password,
			String mac_address) {
		BHNLog.d("Robin", "makeWifiPrecacheRequest() -> starting");

		boolean isNetworkStatus = NetworkStatus
				.isOnline(this.activity.getApplicationContext());

		// Unlike makeNumberRequest, being offline here shows no dialog and simply sends nothing.
		if (isNetworkStatus == true) {
			Util.showProgressDialog(((FragmentActivity)activity)
					.getSupportFragmentManager());
			GetWifiPrecacheHttpRequest precacheRequest = new GetWifiPrecacheHttpRequest(
					this.responseHandler);
			precacheRequest.setData(userName, password, mac_address);
			BHNLog.d(TAG, "makeWifiPrecacheRequest() -> sending HTTP Request");
			sendHttpRequest(precacheRequest, this.activity);
		}
		BHNLog.d(TAG, "makeWifiPrecacheRequest() -> ending");
	}

	@Override
	public boolean handleMessage(Message msg) {
		BHNLog.d(TAG, "handleMessage() -> starting");
		int what = msg.what;
		BHNLog.d(TAG, "handleMessage() -> what: "
				+ BHNHttpHandler.getRequestTypeName(what));
		// Number-list reply. It is the only branch that returns true.
		if (what == 21) {
			if (msg.obj instanceof AbstractHttpRequest) {
				AbstractHttpRequest getnumRes = (AbstractHttpRequest) msg.obj;
				if (getnumRes != null) {
					AbstractHttpResponse response = getnumRes.getResponseData();
					if (response != null) {
						if (msg.arg1 == 101) {
							if (response instanceof GetSSONumHttpResponse) {
								GetSSONumHttpResponse getNumRes = (GetSSONumHttpResponse) response;
								// Success needs a status list with error code 0. dispatchMessage
								// runs the display handler's handling at once on this thread
								// rather than queueing the message.
								if ((getNumRes != null)
										&& (getNumRes.getGetNumStatusList() != null)
										&& (getNumRes.getGetNumStatusList()
												.getErrorcode() == 0)) {
									Handler displayHandler = displayListener
											.getDisplayHandler();
									if (displayHandler != null) {
										this.phoneList = getNumRes
												.getGetNumStatusList()
												.getPhone();
										displayHandler
												.dispatchMessage(displayHandler
														.obtainMessage(
																100,
																this.phoneList));
									}
								} else {
									// Error text is chosen in this order: a missing status list
									// gives R.string.commonError, a non-empty errordesc is shown
									// as it is, and anything else gives R.string.invalid.
									boolean showDefaultError = false;
									if (getNumRes.getGetNumStatusList() == null) {
										showDefaultError = true;
									} else if ((getNumRes
											.getGetNumStatusList()
											.getErrordesc() != null)
											&& ((getNumRes
													.getGetNumStatusList()
													.getErrordesc() == null) || (getNumRes
													.getGetNumStatusList()
													.getErrordesc().length() != 0))) {
										Util.showErrorDialog(
												this.activity,
												getNumRes.getGetNumStatusList()
														.getErrordesc(), true);
									} else {
										Util.showErrorDialog(this.activity,
												this.activity
														.getString(R.string.invalid),
												true);
									}
									if (showDefaultError) {
										Util.showErrorDialog(this.activity,
												this.activity
														.getString(R.string.commonError),
												true);
									}
								}
							}
						} else if (msg.arg1 == 102) {
							Util.showErrorDialog(this.activity, response
									.getHttpErrorMessage(), true);
						}
					}
				}
			}
			return true;
		} else if (what == 1) {
			if (msg.obj instanceof AbstractHttpRequest) {
				this.loginRes = (AbstractHttpRequest) msg.obj;
				if (this.loginRes != null) {
					// The response is cast to LoginHttpResponse and the request to
					// LoginHttpRequest, so any other type here throws ClassCastException. The
					// phone detail is read back from the request, not the response.
					LoginHttpResponse lhttpRes = (LoginHttpResponse) this.loginRes
							.getResponseData();
					PhoneDetail detail = ((LoginHttpRequest) this.loginRes)
							.getPhoneData();
					BHNLog.d(TAG, "handleMessage() -> detail: "
							+ detail.toString());
					if (msg.arg1 == 101) {
						LoginData loginData = lhttpRes.getLoginData();
						if (loginData != null) {
							BHNLog.d(TAG, "handleMessage() -> errorCode = "
									+ loginData.getErrorcode());
							if (loginData.getErrorcode() == 0) {// no error
								// The chosen phone becomes the common controller's selected phone,
								// which the EULA branches later read as detail.
								DataController.getCommonController()
										.setLoginSelectedPhone(detail);
								BHNLog.d(TAG,
										"handleMessage() -> LoginSelectedPhone: "
												+ DataController.getCommonController()
														.getLoginSelectedPhone()
														.toString());
								// Login data, session id and subscriber are kept in static
								// LibUtils fields, shared across the process.
								LibUtils.loginData = loginData;
								LibUtils.sessionId = loginData.getSession_id();
								LibUtils.phone = loginData.getSubscriber();
								// The push service picks the new-text chime of this number.
								if (activity != null) {
									Util.setSharedPreferenceValue(activity.getApplicationContext(),
											"leftPanelNumber", detail.getNumber());
								}
								BHNLog.d(TAG,
										"handleMessage() -> LibUtils.phone = "
												+ LibUtils.phone);
								// The login request's id, set from remoteTag in doActualLogin,
								// becomes the EULA query's id.
								doEulaQuery(activity, this.loginRes.getId());
							} else if ((loginData.getErrorcode() == 9000)
									|| (loginData.getErrorcode() == 103)) {
								Handler displayHandler = displayListener
										.getDisplayHandler();
								if (displayHandler != null) {
									displayHandler.dispatchMessage(displayHandler
											.obtainMessage(
													145,
													loginData));
								}
							} else {
								// A null or empty HTTP error message falls back to
								// R.string.invalid.
								String message = lhttpRes.getHttpErrorMessage();
								if ((message != null)
										&& ((message == null) || (message
												.length() != 0)))
									Util
											.showErrorDialog(this.activity,
													message, true);
								else {
									Util.showErrorDialog(this.activity,
											this.activity
													.getString(R.string.invalid),
											true);
								}
							}
						} else {
							BHNLog.d(TAG,
									"handleMessage() -> loginData is NULL");
						}

					} else if (msg.arg1 == 102) {
						// The arg1 102 case uses the same message fallback as the failed-code case
						// above.
						String message = lhttpRes.getHttpErrorMessage();
						if ((message != null)
								&& ((message == null) || (message.length() != 0)))
							Util.showErrorDialog(this.activity, message, true);
						else {
							Util.showErrorDialog(this.activity, this.activity
									.getString(R.string.invalid), true);
						}

					}
				}
			}
		} else if (what == 36) {
			// EULA query reply; msg.obj is cast straight to EulaQueryHttpRequest with no
			// instanceof check.
			EulaQueryHttpRequest eulaQueryReq = (EulaQueryHttpRequest) msg.obj;
			EULAQueryHttpResponse eulaQueryResponse = (EULAQueryHttpResponse) eulaQueryReq
					.getResponseData();
			if (eulaQueryResponse != null) {
				if (msg.arg1 == 101) {
					EulaQuery eulaQueryRes = eulaQueryResponse
							.getEulaQuery();
					if ((eulaQueryRes != null)
							&& (eulaQueryRes.getErrorcode() == 0)) {
						String preReleaseEulaVersion = eulaQueryRes
								.getPreReleaseEulaVersion();
						String acceptedEulaVersion = eulaQueryRes
								.getAcceptedEulaVersion();

						// detail is the phone saved by a successful login reply, so this branch
						// relies on that reply having been handled first.
						PhoneDetail detail = DataController
								.getCommonController().getLoginSelectedPhone();

						// Three outcomes follow. With no accepted version, the EULA is shown. With
						// a null pre-release version or one equal to the accepted one,
						// doAfterLogin runs. Otherwise, for example accepted "A" with pre-release
						// "B", the EULA is shown again.
						if ((acceptedEulaVersion == null)
								|| (acceptedEulaVersion.trim().length() == 0)) {
							// if no eula accepted
							Handler displayHandler = displayListener
									.getDisplayHandler();
							if (displayHandler != null) {
								// A request tagged "rightpanel" (ignoring case) shows the EULA
								// through Util.displayEulaBeforeRegistration, passing 2; any other
								// tag sends message 140. Both need a non-null display handler.
								if ((eulaQueryReq.getId() != null)
										&& (eulaQueryReq.getId()
												.equalsIgnoreCase(
														"rightpanel"))) {

									Util.displayEulaBeforeRegistration(
											this.activity, 2, detail,
											eulaQueryRes);

								} else {

									displayHandler
											.dispatchMessage(displayHandler
													.obtainMessage(
															140,
															eulaQueryRes));
								}
							}
						} else if ((preReleaseEulaVersion == null)
								|| ((preReleaseEulaVersion != null) && (preReleaseEulaVersion
										.equals(acceptedEulaVersion)))) {
							// case for both non updated eula version and user
							// has accepted eula
							UIListener target = DataController
									.getCommonController().getUIInstance();
							BHNLog
									.d(TAG,
											"handleMessage() -> HTTP_REQUEST_EULA_QUERY -> activity: "
													+ this.activity);
							BHNLog
									.d(TAG,
											"handleMessage() -> HTTP_REQUEST_EULA_QUERY -> msg.arg1: "
													+ msg.arg1);
							BHNLog
									.d(TAG,
											"handleMessage() -> HTTP_REQUEST_EULA_QUERY -> detail: "
													+ detail);
							// arg1 is always 101 here, since this sits inside the 101 branch.
							target.doAfterLogin(this.activity, msg.arg1, detail);
						} else {
							Handler displayHandler = displayListener
									.getDisplayHandler();
							if (displayHandler != null) {
								if ((eulaQueryReq.getId() != null)
										&& (eulaQueryReq.getId()
												.equalsIgnoreCase(
														"rightpanel"))) {
									Util.displayEulaBeforeRegistration(
											this.activity, 2, detail,
											eulaQueryRes);
								} else {
									displayHandler
											.dispatchMessage(displayHandler
													.obtainMessage(
															140,
															eulaQueryRes));
								}
							}
						}
					} else if ((eulaQueryRes != null)
							&& ((eulaQueryRes.getErrorcode() == 9000) || (eulaQueryRes
									.getErrorcode() == 103))) {
						Handler displayHandler = displayListener
								.getDisplayHandler();
						if (displayHandler != null) {
							displayHandler
									.dispatchMessage(displayHandler
											.obtainMessage(
													145,
													eulaQueryRes));
						}
					} else {
						// Other codes, and non-101 replies below, show the HTTP error message with
						// no fallback text.
						String message = eulaQueryResponse
								.getHttpErrorMessage();
						Util.showErrorDialog(this.activity, message, true);

					}
				} else {
					String message = eulaQueryResponse.getHttpErrorMessage();
					Util.showErrorDialog(this.activity, message, true);

				}
			}
		}
		// A separate if rather than else-if; since "what" holds one value, this block runs only
		// for the EULA change reply.
		if (what == 40) {
			EulaChangeHttpRequest eulaChangeReq = (EulaChangeHttpRequest) msg.obj;
			EULAChangeHttpResponse eulaChangeQueryResponse = (EULAChangeHttpResponse) eulaChangeReq
					.getResponseData();
			// The first branch takes any non-101 reply and any 101 reply with error code 0; a 101
			// reply with another code reaches the 9000/103 check below.
			if (eulaChangeQueryResponse != null
					&& (msg.arg1 != 101 || eulaChangeQueryResponse.getEulaChangeStatus()
							.getErrorcode() == 0)) {
				if (msg.arg1 == 101) {
					// A change tagged "loginpanel" is reported to the display as message 141; any
					// other tag finishes login through doAfterLogin with the selected phone.
					if ((eulaChangeReq.getId() != null)
							&& (eulaChangeReq.getId().equalsIgnoreCase(
									"loginpanel"))) {
						Handler displayHandler = displayListener
								.getDisplayHandler();
						if (displayHandler != null) {
							displayHandler
									.dispatchMessage(displayHandler
											.obtainMessage(
													141,
													eulaChangeQueryResponse));
						}

					} else {
						UIListener target = DataController
								.getCommonController().getUIInstance();
						PhoneDetail detail = DataController
								.getCommonController().getLoginSelectedPhone();
						target.doAfterLogin(this.activity, msg.arg1, detail);
					}
				} else {
					String message = eulaChangeQueryResponse
							.getHttpErrorMessage();
					Util.showErrorDialog(this.activity, message, true);

				}
			} else if ((eulaChangeQueryResponse != null)
					&& ((eulaChangeQueryResponse.getEulaChangeStatus()
							.getErrorcode() == 9000) || (eulaChangeQueryResponse
							.getEulaChangeStatus().getErrorcode() == 103))) {
				// Codes 9000 and 103 go to the display handler as message 145 carrying the change
				// status.
				Handler displayHandler = displayListener.getDisplayHandler();
				if (displayHandler != null) {
					displayHandler.dispatchMessage(displayHandler
							.obtainMessage(
									145,
									eulaChangeQueryResponse
											.getEulaChangeStatus()));
				}
			}

		}

		BHNLog.d(TAG, "handleMessage() -> returning false");
		return false;
	}

	/**
	 * Always returns true. The request is sent only when phoneActivity is non-null, yet a null is
	 * still stored as activity and listener. remoteTag becomes the request id checked for
	 * "rightpanel" in the reply.
	 */
	public boolean doEulaQuery(Activity phoneActivity, String remoteTag) {
		this.activity = phoneActivity;
		this.displayListener = (DisplayListener) phoneActivity;
		EulaQueryHttpRequest loginRequest = new EulaQueryHttpRequest(this.responseHandler);
		loginRequest.setId(remoteTag);
		if (phoneActivity != null) {
			sendHttpRequest(loginRequest, phoneActivity);
		}
		return true;
	}

	

	/**
	 * Sends the newly accepted EULA version. remoteTag as id decides whether success is reported
	 * as message 141 ("loginpanel") or finishes login, and true is returned even when nothing is
	 * sent.
	 */
	public boolean doEulaChangeQuery(Activity phoneActivity,
			String newAcceptedEULAVersion, String remoteTag) {
		this.activity = phoneActivity;
		this.displayListener = (DisplayListener) phoneActivity;
		EulaChangeHttpRequest eulaAcceptRequest = new EulaChangeHttpRequest(this.responseHandler);
		eulaAcceptRequest.setId(remoteTag);
		eulaAcceptRequest.setNewAcceptedEULAVersion(newAcceptedEULAVersion);
		if (phoneActivity != null) {
			sendHttpRequest(eulaAcceptRequest, phoneActivity);
		}
		return true;
	}

	public void onDestroy() {
		// Drops the activity reference; replies handled afterwards see a null activity.
		this.activity = null;
	}

	public ArrayList<PhoneDetail> getPhoneList() {
		// Null before the first successful number reply and after cleanData.
		return this.phoneList;
	}

	@Override
	public void cleanData() {
		if (this.phoneList != null) {
			// clear() empties the shared list object before the field is dropped, so the list sent
			// in message 100 or returned by getPhoneList is emptied too.
			this.phoneList.clear();
			this.phoneList = null;
		}
		this.activity = null;
	}

}

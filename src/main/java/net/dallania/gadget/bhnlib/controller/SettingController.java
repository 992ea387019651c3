/*
 * Issues the server calls behind a phone's settings (unregister, log off, call forwarding, caller
 * ID SMS, per-contact SMS notify flags) and turns their replies into UI messages. Each public
 * request method shows a progress dialog, builds a request bound to responseHandler, usually fills
 * the subscriber from DataController's setting-selected phone, and passes it to sendHttpRequest.
 * Replies come back through responseHandler into handleMessage, which switches on msg.what per
 * request type, then on arg1 and the reply's error code. requestData bundles several queries into
 * one BatchHttpRequest; its combined reply is replayed through handleMessage one inner response at
 * a time. The list fields and batchRequest carry state between a request and its later reply.
 */
package net.dallania.gadget.bhnlib.controller;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.List;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.DataController.PhoneNumberType;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest.BatchHttpResponse;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest.BatchRequestData;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallForwardDisableHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallForwardEnableHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallForwardStatusHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallerIDSmsDisableHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallerIDSmsEnableHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactSMSUpdateHttpRequest;
import net.dallania.gadget.bhnlib.http.request.LogOffHttpRequest;
import net.dallania.gadget.bhnlib.http.request.RingtoneHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SubprofileQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.UnregisterSubHttpRequest;
import net.dallania.gadget.bhnlib.http.response.CallForwardDisableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardDisableHttpResponse.CallForwardDisable;
import net.dallania.gadget.bhnlib.http.response.CallForwardEnableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardEnableHttpResponse.CallForwardEnable;
import net.dallania.gadget.bhnlib.http.response.CallForwardStatusHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardStatusHttpResponse.CallForwardStatus;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsDisableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsDisableHttpResponse.CallerIdSmsDisableStatus;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsEnableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsEnableHttpResponse.CallerIDSmsEnableStatus;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactQueryResponse;
import net.dallania.gadget.bhnlib.http.response.ContactSMSUpdateHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.http.response.LogOffHttpResponse;
import net.dallania.gadget.bhnlib.http.response.LogOffHttpResponse.LogOffStatus;
import net.dallania.gadget.bhnlib.http.response.RingtoneHttpResponse;
import net.dallania.gadget.bhnlib.http.response.RingtoneHttpResponse.RingtoneData;
import net.dallania.gadget.bhnlib.http.response.SubprofileQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SubprofileQueryHttpResponse.SubprofileStatus;
import net.dallania.gadget.bhnlib.http.response.UnregisterSubHttpResponse;
import net.dallania.gadget.bhnlib.http.response.UnregisterSubHttpResponse.UnRegisterStatus;
import net.dallania.gadget.utils.BHNUtil;
import net.dallania.gadget.utils.PrefsHelper;

public class SettingController extends AbstractController {
	/**
	 * Shared phone-selection store; its setting-selected phone supplies the subscriber number for
	 * single requests, and the batch reply in handleMessage overwrites that selection.
	 */
	private DataController controller;
	/**
	 * Contacts from the last contact query that returned error code 0; null until then, and
	 * cleanData empties it but never sets it back to null.
	 */
	private ArrayList<ContactDetail> contactDetailList;
	/**
	 * Ringtones copied from a successful ringtone reply, or the default list built lazily by
	 * getRingtoneList; once set, that method no longer rebuilds it.
	 */
	private ArrayList<RingtoneData> ringToneDetailList;
	/**
	 * The batch started by requestData; requestData refuses to start another while this one
	 * reports isProgress, and handleMessage nulls it after the batch reply.
	 */
	private BatchHttpRequest batchRequest;
	/**
	 * Contacts still awaiting a notify-update reply; each reply removes one, and an empty list
	 * triggers message 121.
	 */
	private ArrayList<ContactDetail> callerIdList;

	SettingController(DataController controller) {
		super();
		this.controller = controller;
		// Passing this controller as the Handler callback routes every message posted to
		// responseHandler into handleMessage below.
		this.responseHandler = new Handler(this);
	}

	public void unregisterSubscriber(Fragment frag) {
		Util.showProgressDialog(frag.getFragmentManager());
		UnregisterSubHttpRequest unregisterSubReq = new UnregisterSubHttpRequest(responseHandler);
		// The selected phone goes in as the request data, not as the subscriber, and is passed
		// even when null.
		unregisterSubReq.setData(controller.getSettingSelectedPhoneNum());
		sendHttpRequest(unregisterSubReq, frag);
	}

	public void logOff(Fragment frag) {
		Util.showProgressDialog(frag.getFragmentManager());
		LogOffHttpRequest logOffReq = new LogOffHttpRequest(responseHandler);
		// With no setting-selected phone the request goes out with no subscriber set; the same
		// null guard appears in the other single-request methods.
		if (controller.getSettingSelectedPhoneNum() != null) {
			logOffReq.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		
		sendHttpRequest(logOffReq, frag);
		
		// GCM unregistration runs right after the log-off request is handed off, without waiting
		// for its reply.
		if (PrefsHelper.getGcmSupported()) {
			BHNUtil.unregisterForGcm(Application.getAppContext());
		}
		
	}

	public void checkCallForwardStatus(Fragment frag) {
		Util.showProgressDialog(frag.getFragmentManager());
		CallForwardStatusHttpRequest callForwardStatusReq = new CallForwardStatusHttpRequest(responseHandler);
		if (controller.getSettingSelectedPhoneNum() != null) {
			callForwardStatusReq.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		sendHttpRequest(callForwardStatusReq, frag);
	}

	public void doCallForwardEnable(Fragment frag, String forwardingNumber) {
		// The user's formatted number is converted before it is placed in the request.
		String to_forward_number = Util.ConvertFormatStringToPhNum(forwardingNumber);
		Util.showProgressDialog(frag.getFragmentManager());
		CallForwardEnableHttpRequest callForwardEnableReq = new CallForwardEnableHttpRequest(responseHandler);
		if (controller.getSettingSelectedPhoneNum() != null) {
			callForwardEnableReq.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		
		callForwardEnableReq.setData(to_forward_number);
		sendHttpRequest(callForwardEnableReq, frag);
	}

	public void doCallForwardDisable(Fragment frag) {
		Util.showProgressDialog(frag.getFragmentManager());
		CallForwardDisableHttpRequest callForwardDisableReq = new CallForwardDisableHttpRequest(responseHandler);
		if (controller.getSettingSelectedPhoneNum() != null) {
			callForwardDisableReq.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		sendHttpRequest(callForwardDisableReq, frag);
	}

	public void checkCallerIDStatus(Fragment frag) {
		Util.showProgressDialog(frag.getFragmentManager());
		SubprofileQueryHttpRequest subprofileQueryReq = new SubprofileQueryHttpRequest(responseHandler);
		if (controller.getSettingSelectedPhoneNum() != null) {
			subprofileQueryReq.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		sendHttpRequest(subprofileQueryReq, frag);
	}

	public void doCallerIDSmsEnable(Fragment frag, String phoneNumber, String phoneNumber2,
			String allCaller) {
		// The dialog is shown only for a visible fragment, so this can be called with a hidden or
		// null fragment without touching a fragment manager; the request is still sent.
		if (frag != null && frag.isVisible()) {
			Util.showProgressDialog(frag.getFragmentManager());
		}
		CallerIDSmsEnableHttpRequest callerIdSmsEnable = new CallerIDSmsEnableHttpRequest(
				responseHandler);
		callerIdSmsEnable.setData(phoneNumber, phoneNumber2, allCaller);
		if (controller.getSettingSelectedPhoneNum() != null) {
			callerIdSmsEnable.setSubscriber(controller.getNumber(controller.getSettingSelectedPhoneNum()));
		}
		sendHttpRequest(callerIdSmsEnable, frag);
	}

	public void doCallerIDSmsDisable(Fragment frag) {
		if (frag != null && frag.isVisible()) {
			Util.showProgressDialog(frag.getFragmentManager());
		}
		CallerIDSmsDisableHttpRequest callerIdSmsDisable = new CallerIDSmsDisableHttpRequest(
				responseHandler);
		if (controller.getSettingSelectedPhoneNum() != null) {
			callerIdSmsDisable.setSubscriber(controller.getNumber((controller.getSettingSelectedPhoneNum())));
		}
		sendHttpRequest(callerIdSmsDisable, frag);
	}

	public void doCallerIDSmsNotify(Fragment frag, ArrayList<ContactDetail> notifyArray,
			ArrayList<ContactDetail> unNotifyArray) {

		ArrayList<ContactDetail> tempList = new ArrayList<ContactDetail>();
		// Replacing callerIdList drops tracking of any earlier notify batch, so late replies from
		// it no longer count toward message 121.
		callerIdList = new ArrayList<ContactDetail>();
		notifyArray = new ArrayList<ContactDetail>(notifyArray);
		unNotifyArray = new ArrayList<ContactDetail>(unNotifyArray);

		// A contact in both lists cancels out: it is removed from both copies, so no request is
		// sent for it. Example: notify {A, B} and unNotify {B, C} leave notify {A} and unNotify
		// {C}. The caller's own lists stay as they are.
		for (ContactDetail mark_update : notifyArray) {
			int index = unNotifyArray.indexOf(mark_update);
			if (index != -1) {
				unNotifyArray.remove(index);
				tempList.add(mark_update);
			}
		}
		for (ContactDetail mark_detail_delete : tempList) {
			notifyArray.remove(mark_detail_delete);
		}

		// callerIdList holds every contact a request is sent for. Example: notify {A} and unNotify
		// {C} give {A, C}; case 13 removes A, then C, and sends 121 once the list is empty.
		callerIdList.addAll(notifyArray);
		callerIdList.addAll(unNotifyArray);

		boolean requestAvail = false;

		// If both lists end up empty, no dialog is shown and no request is sent, so no reply ever
		// produces message 121.
		if (!(notifyArray.size() <= 0 && unNotifyArray.size() <= 0)) {
			requestAvail = true;
		}

		if (requestAvail) {
			Util.showProgressDialog(frag.getFragmentManager());
		}

		for (ContactDetail disablecontact : notifyArray) {
			ContactSMSUpdateHttpRequest smsNotifyFalse = new ContactSMSUpdateHttpRequest(
					responseHandler);
			// Contacts from notifyArray are sent with false and those from unNotifyArray with
			// true.
			smsNotifyFalse.setData(disablecontact.getContact_id(), false);
			sendHttpRequest(smsNotifyFalse, frag);
		}

		for (ContactDetail enableContact : unNotifyArray) {
			ContactSMSUpdateHttpRequest smsNotifyTrue = new ContactSMSUpdateHttpRequest(
					responseHandler);
			smsNotifyTrue.setData(enableContact.getContact_id(), true);
			sendHttpRequest(smsNotifyTrue, frag);
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		
		
		switch (msg.what) {

		// request failure message: nothing to handle
		case 100:
			break;
		default:
			initializeResponse(msg);
			switch (msg.what) {

			// batch request result
			case 45:
				if (msg.arg1 == 101) {
					if (msg.obj instanceof BatchHttpResponse) {
						BatchHttpResponse batchRes = (BatchHttpResponse) msg.obj;

						if (batchRes != null) {

							PhoneNumberType tag = (PhoneNumberType) batchRes.getTag();
							// The selected phone is switched to the batch's phone, taken from the
							// tag set in requestData, before the inner replies are replayed, so
							// their handlers run with the new selection.
							controller.setSettingSelectedPhoneNum(tag.getPhoneDetail());

							ArrayList<BatchRequestData> responseList = batchRes.getResponseList();
							if (responseList != null) {
								int messageListCount = responseList.size();

								for (int i = 0; i < messageListCount; i++) {

									BatchRequestData data = responseList.get(i);

									if (data != null) {
										Message tempMsg = data.getResponse();
										// Each inner reply re-enters handleMessage, so it goes
										// through initializeResponse and its own case; cases 9 and
										// 3 may record errors on batchRequest during this replay.
										handleMessage(tempMsg);
									}
								}
							}
						}

					}

					// Message 125 is sent whenever contactDetailList is non-null, including a list
					// from an earlier query or one emptied by cleanData.
					if (contactDetailList != null) {
						Handler handler = getSettingHandler(activity);
						if (handler != null) {
							// dispatchMessage runs the target handler synchronously on this thread
							// instead of queuing the message.
							handler.dispatchMessage(handler
									.obtainMessage(125));
						}
					}

					Util.dismissProgressDialog(((FragmentActivity) activity).getSupportFragmentManager());
					
					if (mResponseFragment != null) {
						Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
					}
					

				} else if (msg.arg1 == 102) {
					Handler handler = getSettingHandler(activity);

					if (handler != null) {
						handler.dispatchMessage(handler
								.obtainMessage(135));
					}
					Util.showErrorDialog(activity, activity.getString(R.string.retrieveError), true);
				}

				// clean batch request;
				batchRequest = null;
				break;

			// contact query
			case 9:

				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest loginRes = (AbstractHttpRequest) msg.obj;

					if (loginRes != null) {
						ContactQueryHttpResponse contactResponse = (ContactQueryHttpResponse) loginRes.getResponseData();
						if (contactResponse != null) {

							if (msg.arg1 == 101) {

								ContactQueryResponse contact = contactResponse.getContactQueryResponse();
								if (contact != null) {
									if (contact.getErrorcode() == 0) {
										// The reference from the reply is kept as is and replaces
										// any earlier list.
										contactDetailList = contact.getDetailList();
									} else if (contact.getErrorcode() == 9000
											|| contact.getErrorcode() == 103) {
										sendToUI(contact);
									} else {
										Util.showErrorDialog(activity, contactResponse.getHttpErrorMessage(), true);
									}
								} else {

									// A reply without a contact section is recorded on the batch
									// as error state for request type 9.
									batchRequest.setErrorMessageState(9,
											"networkerror");
								}
							} else if (msg.arg1 == 102) {
								batchRequest.setErrorMessageState(9,
										"networkerror");
							}
						}
					}
				}
				break;

			// log off
			case 2:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						LogOffHttpResponse logOffRes = (LogOffHttpResponse) req.getResponseData();
						if (logOffRes != null) {
							if (msg.arg1 == 101) {
								LogOffStatus status = logOffRes.getLogOffStatus();
								// Only error code 0 reports success (110) to the request's sender
								// and closes the dialog; other codes leave the dialog to the
								// error-dialog path.
								if (status.getErrorcode() == 0) {
									sendResponseMessageToUI(req, getMessage(110));
									
									if (mResponseFragment != null) {
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
									}
									
								} else if (status.getErrorcode() == 9000
										|| status.getErrorcode() == 103) {
									sendToUI(status);
								} else {
									Util.showErrorDialog(activity, status.getErrordesc(), true);
								}

							} else if (msg.arg1 == 102) {

								Util.showErrorDialog(activity, logOffRes.getHttpErrorMessage(), true);
							}

						}
					}

				}

				break;

			// call forwarding status
			case 6:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						CallForwardStatusHttpResponse callForwardStatus = (CallForwardStatusHttpResponse) req.getResponseData();
						if (callForwardStatus != null) {
							if (msg.arg1 == 101) {
								CallForwardStatus status = callForwardStatus.getCallForwardStatus();
								if (status != null) {
									if (status.getErrorcode() == 0) {
										sendResponseMessageToUI(req, getMessage(111,
												status));

										if (mResponseFragment != null) {
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										}
										
									} else if (status.getErrorcode() == 9000
											|| status.getErrorcode() == 103) {
										
										// Unlike most cases, codes 9000 and 103 here go back to
										// the request's sender as message 145 with the status, and
										// the dialog is closed.
										sendResponseMessageToUI(req, getMessage(145,
												status));
										
										if (mResponseFragment != null) {
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										}
										
									} else {
										Util.showErrorDialog(activity, status.getErrordesc(), true);
									}
								}
							} else if (msg.arg1 == 102) {
								Util.showErrorDialog(activity, callForwardStatus.getHttpErrorMessage(), true);
							}
						}
					}
				}

				break;

			// call forwarding enable
			case 7:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						CallForwardEnableHttpResponse callForwardEnable = (CallForwardEnableHttpResponse) req.getResponseData();
						if (callForwardEnable != null) {
							if (msg.arg1 == 101) {
								CallForwardEnable enableRes = callForwardEnable.getCallForwardEnable();
								if (enableRes != null) {
									// Every outcome except 9000 and 103 closes the dialog and
									// reports to the request's sender: 112 with the data on
									// success, otherwise 115 with the error description, the HTTP
									// error message or nothing.
									if (enableRes.getErrorcode() == 0) {
										sendResponseMessageToUI(req, getMessage(
												112, enableRes));
										if (mResponseFragment != null) {
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										}
										
									} else if (
											enableRes.getErrorcode() == 9000
											|| enableRes.getErrorcode() == 103) {
										
										sendToUI(enableRes);
									
									} else {
										
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										sendResponseMessageToUI(req, getMessage(
												115, enableRes.getErrordesc()));
									}
								} else {
									Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
									sendResponseMessageToUI(req, getMessage(115));
								}

							} else if (msg.arg1 == 102) {
								
								Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
								
								sendResponseMessageToUI(req, getMessage(
										115, callForwardEnable.getHttpErrorMessage()));
							}
						}
					}
				}
				break;

			// call forwarding disable
			case 8:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						CallForwardDisableHttpResponse callForwardDisable = (CallForwardDisableHttpResponse) req.getResponseData();
						if (callForwardDisable != null) {
							if (msg.arg1 == 101) {

								CallForwardDisable disableRes = callForwardDisable.getCallForwardDisable();
								if (disableRes != null) {
									// Mirrors the enable case with 113 for success and 114 for
									// every failure, carrying the error description or HTTP
									// message where one exists.
									if (disableRes.getErrorcode() == 0) {
										sendResponseMessageToUI(req, getMessage(
												113, disableRes));
										
										if (mResponseFragment != null) {
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										}
										
									} else if (
											disableRes.getErrorcode() == 9000
											|| disableRes.getErrorcode() == 103) {
									
										sendToUI(disableRes);
									
									} else {
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());	
										sendResponseMessageToUI(req, getMessage(
												114, disableRes.getErrordesc()));
									}
								} else {
									Util.dismissProgressDialog(mResponseFragment.getFragmentManager());	
									sendResponseMessageToUI(req, getMessage(114));
								}

							} else if (msg.arg1 == 102) {
								
								Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
								sendResponseMessageToUI(req, getMessage(
										114, callForwardDisable.getHttpErrorMessage()));
							}
						}
					}
				}
				break;

			// unregister subscriber
			case 23:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {
						UnregisterSubHttpResponse unregisSubRes = (UnregisterSubHttpResponse) req.getResponseData();
						if (unregisSubRes != null) {

							if (msg.arg1 == 101) {
								UnRegisterStatus status = unregisSubRes.getUnregisterStatus();
								if (status != null) {
									if (status.getErrorcode() == 0) {

										String action = status.getAction();
										// The action match trims and ignores case, so " UNREGISTER
										// " counts; the phone is read through the static common
										// controller instead of the controller field.
										if ((action != null)
												&& action.trim().equalsIgnoreCase("unregister")) {
											PhoneDetail detail = DataController.getCommonController().
													getSettingSelectedPhoneNum();
											if (detail != null) {
												detail.setRegistered(false);
											}
										}

										// Message 116 follows any error code 0, whether or not the
										// action matched; failures show a dialog and then send
										// 117.
										sendResponseMessageToUI(req, getMessage(
												116));
										if (mResponseFragment != null) {
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										}
										
									} else if (status.getErrorcode() == 9000
											|| status.getErrorcode() == 103) {
										
										sendToUI(status);
									} else {
										Util.showErrorDialog(activity, status.getErrordesc(), true);
										sendResponseMessageToUI(req, getMessage(117));
										
									}
								}

							} else if (msg.arg1 == 102) {

								Util.showErrorDialog(activity, unregisSubRes.getHttpErrorMessage(), true);
								sendResponseMessageToUI(req, getMessage(117));
							}
						}
					}
				}
				break;

			// subscriber profile (caller ID status)
			case 24:

				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						SubprofileQueryHttpResponse subqueryProfile = (SubprofileQueryHttpResponse) req.getResponseData();
						if (subqueryProfile != null) {

							if (msg.arg1 == 101) {

								SubprofileStatus subprofileStatus = subqueryProfile.getSubprofileStatus();

								if (subprofileStatus.getErrorcode() == 0) {
									// Success passes the subprofile status to the request's sender
									// as 118; other codes show the server's error description, and
									// a failed request shows the HTTP error.
									sendResponseMessageToUI(req, getMessage(118,
											subprofileStatus));
									
									if (mResponseFragment != null) {
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
									}
									
								} else if (subprofileStatus.getErrorcode() == 9000
										|| subprofileStatus.getErrorcode() == 103) {
								
									sendToUI(subprofileStatus);
								} else {
									Util.showErrorDialog(activity, subprofileStatus.getErrordesc(), true);
								}

							} else if (msg.arg1 == 102) {

								Util.showErrorDialog(activity, subqueryProfile.getHttpErrorMessage(), true);
							}
						}
					}
				}
				break;

			// caller ID SMS enable
			case 25:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						CallerIDSmsEnableHttpResponse res = (CallerIDSmsEnableHttpResponse) req.getResponseData();
						if (res != null) {
							if (msg.arg1 == 101) {
								CallerIDSmsEnableStatus status = res.getCallerIDSmsEnableStatus();
								if (status.getErrorcode() == 0) {
									sendResponseMessageToUI(req, getMessage(119,
											status));

									if (mResponseFragment != null) {
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
									}
								
								} else if (status.getErrorcode() == 9000
										|| status.getErrorcode() == 103) {
									
									sendToUI(status);
								} else {
									// A server error code other than 0, 9000 or 103 sends 136
									// without an error dialog and without closing the progress
									// dialog.
									sendResponseMessageToUI(req, getMessage(136));
								}

							} else if (msg.arg1 == 102) {
								
								Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
								
								sendResponseMessageToUI(req, getMessage(
										136, res.getHttpErrorMessage()));
							}
						}
					}

				}
				break;

			// caller ID SMS disable
			case 26:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {

						CallerIDSmsDisableHttpResponse res = (CallerIDSmsDisableHttpResponse) req.getResponseData();
						if (res != null) {
							if (msg.arg1 == 101) {

								CallerIdSmsDisableStatus status = res.getCallerIDSmsDisableStatus();

								if (status.getErrorcode() == 0) {
									// Success sends 120 with the status; a server error or failed
									// request shows a dialog and then sends 137.
									sendResponseMessageToUI(req, getMessage(120,
											status));
									if (mResponseFragment != null) {
										Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
									}
								
								} else if (status.getErrorcode() == 9000
										|| status.getErrorcode() == 103) {
										
									 sendToUI(status);
								} else {
									Util.showErrorDialog(activity, status.getErrordesc(), true);
									sendResponseMessageToUI(req, getMessage(137));
								}

							} else if (msg.arg1 == 102) {

								Util.showErrorDialog(activity, res.getHttpErrorMessage(), true);
								sendResponseMessageToUI(req, getMessage(137));
							}
						}
					}
				}

				break;

			// contact SMS notify update
			case 13:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {
						ContactSMSUpdateHttpResponse contactSmsNotifyRes = (ContactSMSUpdateHttpResponse) req.getResponseData();

						if (contactSmsNotifyRes != null) {

							// The reply is matched by contact id alone: a probe ContactDetail
							// carrying only that id is found with indexOf, which relies on
							// ContactDetail.equals.
							String contactId = ((ContactSMSUpdateHttpRequest) req).getContactId();

							ContactDetail tofind = new ContactDetail();
							tofind.setContact_id(contactId);

							if (callerIdList != null) {

								// arg1 is not checked here, so a failed update also removes its
								// contact and counts toward completion.
								int index = callerIdList.indexOf(tofind);
								if (index != -1) {
									callerIdList.remove(index);
								}

								// Message 121 fires only on the reply that empties the list; an
								// unknown id leaves the list unchanged.
								if (callerIdList.size() == 0) {
									sendResponseMessageToUI(req, getMessage(121));
								}
							}

						}

					}
				}
				break;
			// ringtone query
			case 3:
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
					if (req != null) {
						RingtoneHttpResponse res = (RingtoneHttpResponse) req.getResponseData();
						if (res != null) {
							if (msg.arg1 == 101) {
								List<RingtoneData> ringQueryData = res.getRingToneQueryList();
								if (ringQueryData != null) {
									// The list is copied, so later changes to the reply's list do
									// not reach ringToneDetailList.
									ringToneDetailList = new ArrayList<RingtoneData>(ringQueryData);
								} else {

									// A successful reply with no list is recorded on the batch as
									// an error for request type 3, using the reply's HTTP error
									// message.
									batchRequest
											.setErrorMessageState(3,
													res.getHttpErrorMessage());
								}

							} else if (msg.arg1 == 102) {
								batchRequest.setErrorMessageState(3,
										"networkerror");
							}
						}
					}
				}
				break;
			}
			break;
		}

		return true;
	}



	/**
	 * Returns true once the batch is posted, before any reply. It returns false without sending
	 * when detail is null, equals the current setting selection, or a previous batch is still in
	 * progress.
	 */
	public boolean requestData(Fragment fragment, PhoneDetail detail) {
		if (detail == null) {
			return false;
		}

		// Hyphens are stripped for the subscriber field; for example "555-123-4567" becomes
		// "5551234567".
		String number = detail.getNumber().replaceAll("\\-", "");
		if (detail.equals(controller.getSettingSelectedPhoneNum())) {

			return false;
		}

		if (batchRequest != null) {
			if (batchRequest.isProgress()) {
				return false;
			}
		}

		Util.showProgressDialog(fragment.getFragmentManager());
		
		batchRequest = new BatchHttpRequest(responseHandler);

		// The batch is posted to the application-wide HTTP handler rather than through
		// sendHttpRequest.
		Handler handler = ((Application) activity.getApplicationContext())
				.getHttpHandler();

		CallForwardStatusHttpRequest callForwardStatusReq = new CallForwardStatusHttpRequest(
				responseHandler);

		callForwardStatusReq.setSubscriber(number);

		SubprofileQueryHttpRequest subprofileQueryReq = new SubprofileQueryHttpRequest(
				responseHandler);
		subprofileQueryReq.setSubscriber(number);

		ContactQueryHttpRequest contactRequest = null;

		// In effect cond is true when detail differs from the left-panel selection or no left
		// selection exists; only if it matches the left selection does the setting selection
		// decide.
		boolean cond = false;
		if (controller.getLeftSelectedPhoneNum() != null) {
			if (controller.getLeftSelectedPhoneNum() != null) {
				if (!controller.getLeftSelectedPhoneNum().equals(detail)) {
					cond = true;
				}
			} else {
				cond = true;
			}
		} else {
			cond = true;
		}

		if (!cond) {
			if (controller.getSettingSelectedPhoneNum() != null) {
				if (controller.getSettingSelectedPhoneNum() != null) {
					if (!controller.getSettingSelectedPhoneNum().equals(detail)) {
						cond = true;
					}
				} else {
					cond = true;
				}
			} else {
				cond = true;
			}
		}

		// When detail matches both selections, the contact query is added only if no contact list
		// has been loaded yet.
		if (cond) {
			contactRequest = new ContactQueryHttpRequest();
			contactRequest.setData("0");
			contactRequest.setSubscriber(number);
		} else {
			cond = false;

			if (contactDetailList == null) {
				cond = true;
			}

			if (cond) {
				contactRequest = new ContactQueryHttpRequest();
				contactRequest.setData("0");
				contactRequest.setSubscriber(number);
			}

		}

		RingtoneHttpRequest ringReq = new RingtoneHttpRequest(responseHandler);
		ringReq.setData(true);
		ringReq.setSubscriber(number);

		batchRequest.addHttpRequest(callForwardStatusReq);
		batchRequest.addHttpRequest(subprofileQueryReq);

		if (contactRequest != null) {
			batchRequest.addHttpRequest(contactRequest);
		}

		
		// handleMessage reads this tag back to set the setting-selected phone when the batch reply
		// arrives.
		batchRequest.setTag(new PhoneNumberType("settings", detail));
		
		// The message's what is the batch's request id and obj is the batch itself, so the HTTP
		// handler receives the whole batch in one message.
		Message msg = handler.obtainMessage(
				batchRequest.getRequestId(), batchRequest);
		handler.sendMessage(msg);

		return true;
	}

	@Override
	public void cleanData() {
		activity = null;
		if (contactDetailList != null) {
			contactDetailList.clear();
		}
	}

	public ArrayList<ContactDetail> getContactDetails() {
		// Returns the field itself, so callers see later replacements only by calling again, but
		// do see cleanData clearing it.
		return contactDetailList;
	}

	/**
	 * With no server ringtone list loaded, builds and caches five defaults by pairing the three
	 * arrays position by position; for example position 0 gives name "Crimescene", index 13 and
	 * R.raw.crimescene. The three arrays must keep the same length, because the loop walks the
	 * names and indexes the other two arrays by position.
	 */
	public ArrayList<RingtoneData> getRingtoneList() {

		String ring_name_res[] = { "Crimescene", "Cuckoo", "Lullaby",
				"Strings", "Submarine" };

		int ring_resource_res[] = { R.raw.crimescene, R.raw.cookoo, R.raw.lullaby,
				R.raw.strings, R.raw.submarine };
		int ring_index[] = { 13, 12, 20, 27, 28 };

		if (ringToneDetailList == null) {
			ringToneDetailList = new ArrayList<RingtoneHttpResponse.RingtoneData>();

			int resIndex = 0;
			for (String name : ring_name_res) {
				RingtoneData data = new RingtoneData();
				data.setRing_index(ring_index[resIndex]);
				data.setRingtoneResourceId(ring_resource_res[resIndex]);
				data.setRing_name(name);

				ringToneDetailList.add(data);
				resIndex++;
			}
		}

		return ringToneDetailList;
	}
	
	private void sendToUI(Object obj) {
		// Only activities implementing DisplayListener are notified; otherwise the status is
		// dropped, and message 145 is dispatched synchronously with the status as obj.
		if (activity != null && activity instanceof DisplayListener) {
			Handler handler = (((DisplayListener) activity).getDisplayHandler());
			// session invalid / server URL changed notification
			handler.dispatchMessage(handler.obtainMessage(
					145, obj));
		}
	}
	
}

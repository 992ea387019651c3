/*
 * Sends one text message to each of several recipients as separate SMS send requests and gathers
 * their replies into one result for the screen. sendComposeTextMessage resets the tracking lists
 * and posts one request per number. Each reply arrives in handleMessage, which files the number as
 * sent, failed or invalid-session. When the three lists together reach the recipient count, it
 * dismisses the progress dialog and tells the fragment whether everything was sent, some sends
 * failed, or a session error occurred. The tracking lists are shared state, so starting a new
 * batch before the old one finishes replaces their counts.
 */
package net.dallania.gadget.bhnlib.controller;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.bean.SMSToNumber;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsSendHttpRequest;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse;

public class ComposeTextController extends AbstractController {
	/**
	 * Message body reused for every request in the current batch.
	 */
	private String textMsg = null;
	private DataController controller;
	/**
	 * deleteList is a copy of the batch, and its size is the count that the replies are measured
	 * against.
	 */
	private ArrayList<SMSToNumber> smsComposeToList, deleteList;
	/**
	 * Numbers whose replies succeeded, failed, or reported an invalid session; their combined size
	 * tracks how many replies have come in.
	 */
	private ArrayList<String> successDeleteList, errorDeleteList, invalidSessionList;

	ComposeTextController(DataController controller) {
		// Replies to the requests come back through this handler to handleMessage.
		responseHandler = new Handler(this);
		this.controller = controller;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean flag = false;
		// A message with what 100 is consumed here and returns true before any reply handling.
		if (msg.what == 100) {
			flag = true;
			return flag;
		}
		initializeResponse(msg);
		boolean updateUI;
		String errorMessage;

		// Only what 30 carrying a request is handled as an SMS send reply.
		if (msg.what == 30 && msg.obj instanceof AbstractHttpRequest) {
			AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
			if (request != null) {
				SmsSendHttpRequest temp = (SmsSendHttpRequest) request;
				SmsSendHttpResponse smsActionHttpResponse = (SmsSendHttpResponse) request.getResponseData();
				if (smsActionHttpResponse != null) {
					updateUI = false;
					SmsSendHttpResponse.SmsSendResponse smsSendResponse = smsActionHttpResponse.getSmsSendResponse();
					int position = -1;
					int response_code = 101;
					// arg1 101 marks a completed HTTP exchange; any other value is a transport
					// failure, shown with the HTTP error message and response code 102.
					if (msg.arg1 == 101) {
						if (smsSendResponse != null) {
							// Error code 0 counts as sent; 9000 and 103 go to invalidSessionList;
							// any other code is a failure shown in a dialog.
							if (smsSendResponse.getErrorcode() == 0) {
								updateUI = true;
							} else if (smsSendResponse.getErrorcode() == 9000
									|| smsSendResponse.getErrorcode() == 103) {
								invalidSessionList.add(temp.getRemoteNumber());
							} else {
								errorDeleteList.add(temp.getRemoteNumber());
								errorMessage = smsSendResponse.getErrordesc();
								Util.showErrorDialog(mResponseFragment.getActivity(), errorMessage, true, true);
							}
						} else {
							errorDeleteList.add(temp.getRemoteNumber());
							errorMessage = "networkerror";
							Util.showErrorDialog(mResponseFragment.getActivity(), errorMessage, true, true);
						}
					} else {
						response_code = 102;
						errorDeleteList.add(temp.getRemoteNumber());
						errorMessage = smsActionHttpResponse.getHttpErrorMessage();
						Util.showErrorDialog(mResponseFragment.getActivity(), errorMessage, true);
					}

					if (updateUI) {
						SmsSendHttpResponse.SmsSendResponse tempCall = new SmsSendHttpResponse.SmsSendResponse();
						tempCall.setRemote_number(temp.getRemoteNumber());

						// A send is only counted as successful if the reply's number matches one
						// of this batch's recipients, ignoring case; position serves only as a
						// found flag.
						for (SMSToNumber object : deleteList) {
							if (object.getPhoneNumber().equalsIgnoreCase(temp.getRemoteNumber())) {
								position = 0;
								break;
							}
						}

						if (position != -1) {
							// Copies the recipient's names from the request onto the reply before
							// message 127 passes it to the screen.
							smsSendResponse.setfName(temp.getFirstName());
							smsSendResponse.setlName(temp.getLastName());
							smsSendResponse.setNickName(temp.getNickName());

							successDeleteList.add(temp.getRemoteNumber());
							sendResponseMessageToUI(request, getMessage(127, response_code, -1,
									smsSendResponse));
						} else {
							errorDeleteList.add(temp.getRemoteNumber());
							errorMessage = smsSendResponse.getErrordesc();
							Util.showErrorDialog(mResponseFragment.getActivity(), errorMessage, true, true);
						}
					}

					if (successDeleteList != null && errorDeleteList != null && deleteList != null && invalidSessionList != null) {
						// Example: with 3 recipients the summary runs only after the third reply
						// arrives, for instance 2 sent plus 1 failed.
						if ((successDeleteList.size() + errorDeleteList.size() + invalidSessionList.size()) == deleteList.size()) {
							boolean responseFlag = false;
							// Any invalid-session reply takes priority: 145 is sent with this
							// reply and the method returns early.
							if (invalidSessionList.size() > 0) {
								Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
								sendResponseMessageToUI(request, getMessage(145, smsSendResponse));
								return false;
							} else {
								if (errorDeleteList.size() == 0) {
									responseFlag = true;
								}
							}

							Util.dismissProgressDialog(mResponseFragment.getFragmentManager());

							// Sends 131 when every reply succeeded and 139 when at least one
							// failed.
							if (responseFlag) {
								sendResponseMessageToUI(request, getMessage(131));
							} else {
								if (mResponseFragment != null)
									sendResponseMessageToUI(request, getMessage(139));
							}
						}

					}

				} else {
					// A null response is counted as an error, whatever arg1 holds.
					errorDeleteList.add(temp.getRemoteNumber());
					// Same completion check as above, applied to a reply that has no response
					// data.
					if ((successDeleteList.size() + errorDeleteList.size() + invalidSessionList.size()) == deleteList.size()) {
						Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
						sendResponseMessageToUI(request, getMessage(invalidSessionList.size() > 0 ? 145 : 139));
					}
				}

			}
		}

		return flag;
	}

	@Override
	public void cleanData() {
		super.cleanData();
	}

	public void sendComposeTextMessage(Fragment frag, ArrayList<SMSToNumber> list, String textMsg, String subscriber) {
		// Nothing is sent without a fragment or for an empty list.
		if (frag == null || (list != null && list.size() == 0)) {
			return;
		}
		this.textMsg = textMsg;
		smsComposeToList = list;
		sendComposeMessage(smsComposeToList, subscriber, frag);
	}

	private void sendComposeMessage(final ArrayList<SMSToNumber> list, String subscriber, Fragment frag) {

		// New lists for each batch, so counts from an earlier batch do not mix in.
		deleteList = new ArrayList<SMSToNumber>(list);
		successDeleteList = new ArrayList<String>();
		errorDeleteList = new ArrayList<String>();
		invalidSessionList = new ArrayList<String>();

		for (SMSToNumber temp : list) {
			SmsSendHttpRequest request = new SmsSendHttpRequest(responseHandler);
			request.setData(temp.getPhoneNumber(), textMsg, temp.getName(), "", "");
			// A non-empty subscriber argument is used first; otherwise the number of the
			// controller's selected phone is used, and if no phone is selected the request goes
			// without a subscriber.
			if (subscriber != null && subscriber.length() != 0) {
				request.setSubscriber(subscriber);
			} else {
				if (controller.getRightSelectedPhoneNum() != null) {
					request.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
				}
			}
			sendHttpRequest(request, frag);
		}

	}
}

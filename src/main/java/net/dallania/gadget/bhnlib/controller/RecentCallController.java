/*
 * Deletes recent-call entries on the server and reports the outcome to the fragment that asked. A
 * caller starts either a per-call batch, which sends one delete request per selected call and
 * resets four outcome lists, or a single request whose data is "All". Replies come back through
 * responseHandler into handleMessage, which sorts each per-call reply into success, server error,
 * HTTP error or invalid session. Once the four lists together reach the batch size, it dismisses
 * the progress dialog, shows a summary and sends message 123 to the UI. The tally lives in fields,
 * so starting a new batch replaces the tally of any earlier one.
 */
package net.dallania.gadget.bhnlib.controller;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallHistoryDeleteHttpRequest;
import net.dallania.gadget.bhnlib.http.response.CallHistoryDeleteHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryDeleteHttpResponse.CallHistoryDelete;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse.ReceivedCall;

/**
 * Deletes recent call entries, sending one delete request per selected call
 * (or a single "All" request), and reports the combined outcome to the UI.
 */
public class RecentCallController extends AbstractController {
	
	/**
	 * Copy of the calls in the current batch; its size is the number of replies the tally waits
	 * for, and null means no per-call batch is being counted.
	 */
	private ArrayList<ReceivedCall> deleteList;
	/**
	 * Call ids whose delete succeeded and were found in deleteList; with the three lists below
	 * they form the per-batch tally.
	 */
	private ArrayList<String> successDeleteList;
	private ArrayList<String> errorDeleteList;
	/**
	 * Call ids whose request failed at the HTTP level, reported with arg1 102.
	 */
	private ArrayList<String> httpErrorDeleteList;
	/**
	 * Call ids answered with error code 9000 or 103; any entry here makes the finished batch
	 * report an invalid session instead of a summary.
	 */
	private ArrayList<String> invalidSessionList;
	
	/**
	 * Source of the selected phone number that becomes each request's subscriber.
	 */
	private DataController controller;
	
	RecentCallController(DataController controller) {
		super();
		// The handler uses this controller as its callback, so replies to every request sent with
		// it arrive in handleMessage.
		responseHandler = new Handler(this);
		this.controller = controller;
	}
	
    /**
     * A null or empty list does nothing, not even the progress dialog.
     */
    public void deleteRecentCall(Fragment frag, ArrayList<ReceivedCall> list) {
        if (list != null && list.size() != 0) {
            Util.showProgressDialog(frag.getFragmentManager());
            
            // Copying keeps later changes to the caller's list from changing the size the
            // completion check compares against.
            deleteList = new ArrayList<ReceivedCall>(list);
            // Fresh lists reset the tally, so this batch's replies are not counted with an earlier
            // batch's.
            successDeleteList = new ArrayList<String>();
            errorDeleteList = new ArrayList<String>();
            httpErrorDeleteList = new ArrayList<String>();
            invalidSessionList = new ArrayList<String>();
            
            for (ReceivedCall callinfo : deleteList) {
                CallHistoryDeleteHttpRequest callHistoryDeleteReq = new CallHistoryDeleteHttpRequest(responseHandler);
                callHistoryDeleteReq.setData(callinfo.getCallId());
                
                // The left-selected number takes priority over the number-screen selection; with
                // neither set, setSubscriber is not called.
                if (controller.getLeftSelectedPhoneNum() != null) {
                    callHistoryDeleteReq.setSubscriber(controller.getNumber(
                            controller.getLeftSelectedPhoneNum()));
                } else if (controller.getNumScreenSelectedPhoneNum() != null) {
                    callHistoryDeleteReq.setSubscriber(controller.getNumber(
                            controller.getNumScreenSelectedPhoneNum()));
                }
                
                sendHttpRequest(callHistoryDeleteReq, frag);
            }
        }
    }
	
    /**
     * Its reply takes its own path in handleMessage and never reaches the batch summary, because
     * deleteList is null.
     */
    public void deleteAllRecentCall(Fragment frag) {
        Util.showProgressDialog(frag.getFragmentManager());
        CallHistoryDeleteHttpRequest callHistoryDeleteReq = new CallHistoryDeleteHttpRequest(
                responseHandler);
        callHistoryDeleteReq.setData("All");
        // Not a per-call batch: its reply must not complete an earlier batch's tally.
        deleteList = null;
        if (controller.getLeftSelectedPhoneNum() != null) {
            callHistoryDeleteReq
                    .setSubscriber(controller.getNumber(controller
                            .getLeftSelectedPhoneNum()));
        } else if (controller.getNumScreenSelectedPhoneNum() != null) {
            callHistoryDeleteReq
                    .setSubscriber(controller.getNumber(controller
                            .getNumScreenSelectedPhoneNum()));
        }
        sendHttpRequest(callHistoryDeleteReq, frag);
    }
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what) {
		
			// Message 100 is acknowledged without initializeResponse or any other work.
			case 100:
				result = true;
				break;
	
			default:
				initializeResponse(msg);
				switch (msg.what) {
					case 5: {
						if (msg.obj instanceof AbstractHttpRequest) {
							AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
							
							CallHistoryDeleteHttpRequest callDeleteReq = (CallHistoryDeleteHttpRequest) req;
							CallHistoryDeleteHttpResponse callHistoryDeleteRes = (CallHistoryDeleteHttpResponse) req
									.getResponseData();
							if (callHistoryDeleteRes != null) {
								CallHistoryDelete recentCallDelete = callHistoryDeleteRes
										.getCallHistoryDeleteStatus();
								
								boolean deleteAllOption = false;
								
								// The request's own data tells which kind of delete this reply
								// answers: "All", matched case-insensitively, or a single call id.
								String callId = callDeleteReq.getData();
								
								if (callId.equalsIgnoreCase("all")) {
									deleteAllOption = true;
									
									// arg1 101 means a reply body with an error code arrived; 102
									// means the HTTP exchange failed, so only its HTTP error
									// message is shown.
									if (msg.arg1 == 101) {
										if (recentCallDelete.getErrorcode() == 0) {
											sendResponseMessageToUI(req, 
													getMessage(122, 0, 0, null));
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										} else if (recentCallDelete.getErrorcode() == 9000 ||
											recentCallDelete.getErrorcode() == 103) {
											// Session or login is no longer valid
											sendResponseMessageToUI(req, 
													getMessage(145, recentCallDelete));
											Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										} else {	
											Util.showErrorDialog(activity, 
													recentCallDelete.getErrordesc(), true);
										}
									} else if (msg.arg1 == 102) {
										Util.showErrorDialog(activity, 
												callHistoryDeleteRes.getHttpErrorMessage(), true);
									}
								} else {
									boolean success = false;
									// errorCase becomes 102 for an HTTP failure; it is passed as
									// arg1 of message 106, which is sent only on success.
									int errorCase = 101;
									
									if (msg.arg1 == 101) {
										if (recentCallDelete.getErrorcode() == 0) {
											success = true;
										} else if (recentCallDelete.getErrorcode() == 9000 ||
												recentCallDelete.getErrorcode() == 103) {
											invalidSessionList.add(callId);
										} else {	
											errorDeleteList.add(callId);
										}
									} else if (msg.arg1 == 102) {
										errorCase = 102;
										
										httpErrorDeleteList.add(callId);
									}
		
									if (success) {
									    // ArrayList.indexOf matches through ReceivedCall.equals on
									    // this probe, which carries only the call id; the entry
									    // found in deleteList, not the probe, is what goes to the
									    // UI.
									    ReceivedCall tempCall = new ReceivedCall(); 
									    tempCall.setCallId(callId);
									    int idx = deleteList.indexOf(tempCall);
									        
									    if (idx != -1) {
									        tempCall = deleteList.get(idx);
		                                    
		                                    successDeleteList.add(callId);
		                                    
		                                    sendResponseMessageToUI(req, 
		                                            getMessage(106, errorCase, -1, tempCall));
									    } else {
									        // A success whose id is not in the current batch
									        // counts as an error, so the tally still grows by one
									        // for this reply.
									        errorDeleteList.add(callId);
									    }
									}
								}
								
								// All responses of the batch have arrived
								if (successDeleteList != null && errorDeleteList != null && 
										(httpErrorDeleteList != null) && 
										(deleteList != null) && (invalidSessionList != null) &&
										successDeleteList.size() + errorDeleteList.size() + httpErrorDeleteList.size()
										+ invalidSessionList.size() == deleteList.size()) {
									
									String errorMessage = null;
									boolean success = false;
									
									// An invalid session outranks every other outcome: the UI gets
									// message 145 and false is returned, so message 123 is not
									// sent.
									if (invalidSessionList.size() > 0) {
									    Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
										
										sendResponseMessageToUI(req, 
												getMessage(145));
										
										return false;
									} else if (errorDeleteList.size() == 0 && httpErrorDeleteList.size() == 0) {
										success = true;
										errorMessage = mResponseFragment.getString(R.string.deleteRecentCallSuccess);
									} else if ((errorDeleteList.size() > 0 || httpErrorDeleteList.size() > 0) && successDeleteList.size() > 0) {
										String formatStr = mResponseFragment.getString(R.string.deleteRecentCallPartialError);
										errorMessage = String.format(formatStr, errorDeleteList.size() + httpErrorDeleteList.size(), deleteList.size());
									} else if (httpErrorDeleteList.size() == deleteList.size()) {
										errorMessage = callHistoryDeleteRes.getHttpErrorMessage();
									} else if (errorDeleteList.size() + httpErrorDeleteList.size() == deleteList.size()) {
										errorMessage = mResponseFragment.getString(R.string.deleteRecentCallError);
									}
									
									Util.dismissProgressDialog(mResponseFragment
											.getFragmentManager());
									
									// deleteAllOption stays false on the per-call path, so a fully
									// successful batch shows no dialog; the UI learns of it
									// through message 106 per call and 123 at the end.
									if (success) {
										if (deleteAllOption) {
                                            Util.showSuccessDialog(mResponseFragment.getActivity(), 
                                                    mResponseFragment.getString(R.string.info),
                                                    errorMessage, true);
										}
									} else {
										Util.showErrorDialog(mResponseFragment
												.getActivity(), errorMessage, true);
									}
									
									sendResponseMessageToUI(req, 
											getMessage(123));
								}
							}
						}
						break;
					}
				}
				// Every path returns true except the invalid-session summary above.
				result = true;
				break;
		}
		return result;
	}
	
	@Override
	public void cleanData() {
		// Dropping deleteList makes the completion check fail for any late reply, so no summary
		// follows cleanup.
		if (deleteList != null) {
			deleteList.clear();
			deleteList = null;
		}
	}
}

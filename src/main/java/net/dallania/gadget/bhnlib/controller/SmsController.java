/*
 * Sends SMS-related HTTP requests for a fragment and turns the replies into UI messages or
 * dialogs. The requests fetch a conversation, send a text, mark messages read, delete chat or
 * conversation entries, and export data. Each public method builds a request bound to
 * responseHandler, tags it with a subscriber number when the DataController has a selected phone,
 * and passes it with the fragment to sendHttpRequest. Replies come back through handleMessage,
 * which switches on msg.what and then on msg.arg1 (101 or 102) to forward a result, show a dialog
 * or tally a delete. Deletes are batched: a delete call resets shared success, error and
 * invalid-session lists, and one summary message fires once those lists together account for every
 * item sent, so a new batch started before the old one finishes replaces the tallies the old
 * replies count against.
 */
package net.dallania.gadget.bhnlib.controller;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.Collections;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsActionHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsContactExportHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsRecentExportHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsRecentHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsSendHttpRequest;
import net.dallania.gadget.bhnlib.http.response.SmsActionHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsContactExportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentExportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse;
import net.dallania.gadget.bhnlib.utils.LogDump;
import net.dallania.gadget.utils.BHNLog;

/**
 * responseHandler, activity, mResponseFragment, sendHttpRequest, initializeResponse,
 * sendResponseMessageToUI and getMessage are not declared here and come from AbstractController;
 * handleMessage is the callback that responseHandler invokes.
 */
public class SmsController extends AbstractController {

    /**
     * Log tag used only by makeSmsRead; the other branches log through LogDump or not at all.
     */
    private String TAG = "SmsController";
    /**
     * Source of the selected phone; every outgoing request asks it for getRightSelectedPhoneNum
     * before choosing a subscriber.
     */
    private DataController controller;

    /********************************************
     * Contructor
     ********************************************/
    SmsController(DataController controller) {
        // Handler(this) makes handleMessage the receiver for every message posted to
        // responseHandler, and each request below is built with this handler, so all replies
        // arrive here on the constructing thread's Looper.
        responseHandler = new Handler(this);
        this.controller = controller;
    }

    /*******************************************
     * Sms Recent List
     *******************************************/
    private ArrayList<SmsRecentHttpResponse.SmsRecent> smsRecentList;
    /**
     * Copy of the items passed to deleteChatMessage; action-1 replies look up their sms id here,
     * and its size is the total the tallies must reach.
     */
    private ArrayList<SmsRecentHttpResponse.SmsRecent> deleteChatList;
    /**
     * Tally lists hold the sms id for action 1 and the remote number for action 2; one entry is
     * added per reply, so their combined size counts the replies received.
     */
    private ArrayList<String> successDeleteList;
    private ArrayList<String> errorDeleteList;
    /**
     * Filled when a delete reply carries error code 9000 or 103, the same codes the other branches
     * forward as message 145.
     */
    private ArrayList<String> invalidSessionList;
    /**
     * Copy of the items passed to deleteRecentListMessage, searched by remote number when action-2
     * replies arrive.
     */
    private ArrayList<SmsRecentConversationHttpResponse.SmsRecentConversation> deleteList;

    /**
     * Returns the cached list itself, which is null until set or until a code-28 reply with error
     * code 0 arrives, and which shrinks as action-1 deletes succeed.
     */
    public ArrayList<SmsRecentHttpResponse.SmsRecent> getSmsRecentHistoryList() {
        return smsRecentList;
    }

    /**
     * To verify the request is duplicate or not
     *
     * @param remoteNo
     * @return
     */
    private boolean isSmsRecentConversation(String remoteNo) {
        // Returns false when remoteNo or activity is null, so the caller goes on to send.
        if (remoteNo != null && activity != null) {
            Application application = (Application) activity.getApplicationContext();
            BHNHttpHandler httpHandler = (BHNHttpHandler) application.getHttpHandler();
            // Asks the shared HTTP handler for the pending request stored under code 28, the same
            // code handleMessage uses for conversation replies; for example a pending "5551234"
            // and a new "5551234" return true.
            SmsRecentHttpRequest request = (SmsRecentHttpRequest) httpHandler.getRequest(28);
            if (request != null) {
                String remoteN = request.getRemoteNo();
                if (remoteN != null) {
                    if (remoteNo.equalsIgnoreCase(remoteN)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Conversation page information
     * @param fr
     * @param remoteNo
     * @param noOfMessage
     * @param msgFrom
     */
    public void retriveSmsRecentConversation(Fragment fr, String remoteNo, int noOfMessage, int msgFrom) {
        // A request for the same number while one is already pending is dropped, so no duplicate
        // reply reaches handleMessage.
        if (isSmsRecentConversation(remoteNo) == true) {
            return;
        }
        // With a null fragment nothing is sent; the fragment is handed to sendHttpRequest along
        // with the request.
        if (fr != null) {
            SmsRecentHttpRequest smsRecentConversationRequest = new SmsRecentHttpRequest(responseHandler);
            // noOfMessage and msgFrom are passed to the request unchanged; no range check is made
            // here.
            smsRecentConversationRequest.setData(remoteNo, noOfMessage, msgFrom);
            // The subscriber is set only when a phone is selected; otherwise the request goes out
            // without one.
            if (controller.getRightSelectedPhoneNum() != null) {
                smsRecentConversationRequest.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
            }
            sendHttpRequest(smsRecentConversationRequest, fr);
        }
    }

    /**
     * Stores the given reference, not a copy, so later successful deletes remove items from the
     * caller's own list object.
     */
    public void setSmsRecentHistoryList(ArrayList<SmsRecentHttpResponse.SmsRecent> cachedList) {
        this.smsRecentList = cachedList;
    }

    /**
     * To send message
     *
     * @param fr
     * @param remoteNumber
     * @param message
     */
    public void sendTextMessage(Fragment fr, String remoteNumber, String message) {
        if (fr != null) {
            // CRLF is replaced before lone LF so each pair becomes one space: "a\r\nb" becomes "a
            // b", while the reverse order would give "a\r b"; message must not be null.
            message = message.replace("\r\n", " ");
            message = message.replace("\n", " ");
            SmsSendHttpRequest smsSendRequest = new SmsSendHttpRequest(responseHandler);
            // The last three fields are always sent as empty strings from this method.
            smsSendRequest.setData(remoteNumber, message, "", "", "");
            if (controller.getRightSelectedPhoneNum() != null) {
                smsSendRequest.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
            }
            sendHttpRequest(smsSendRequest, fr);
        }
    }

    /**
     * Delete all the list
     * @param fr
     * @param deleteAllChatList
     */
    public void deletSelectedMessage(Fragment fr, ArrayList<SmsRecentHttpResponse.SmsRecent> deleteAllChatList) {
        // deleteChatMessage itself sends without checking fr, so this wrapper is the null-guarded
        // way in.
        if (fr != null) {
            deleteChatMessage(fr, deleteAllChatList);
        }
    }

    /**
     * Send request to set message as read
     *
     * @param fr
     * @param remoteNumber
     */
    public void makeSmsRead(Fragment fr, String remoteNumber) {
        BHNLog.d(TAG, "makeSmsRead() -> starting");
        if (fr != null) {
            // A null or empty remote number sends nothing and skips the trailing log lines.
            if (remoteNumber != null) {
                if (remoteNumber.length() == 0) {
                    return;
                }
                SmsActionHttpRequest request = new SmsActionHttpRequest(responseHandler);
                // Action 3; its replies are only logged in handleMessage and produce no UI
                // message.
                request.setData(3, remoteNumber, null);
                if (controller.getRightSelectedPhoneNum() != null) {
                    request.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
                }
                BHNLog.d(TAG, "makeSmsRead() -> calling sendHttpRequest(request, frag)");
                sendHttpRequest(request, fr);
                BHNLog.d(TAG, "makeSmsRead() -> ending");
            }
        }
    }


    /**
     * Delete sms chat
     *
     * @param fr
     * @param deleteChatList
     */
    public void deleteChatMessage(Fragment fr, ArrayList<SmsRecentHttpResponse.SmsRecent> deleteChatList) {
        // Copies the list so the batch size stays fixed even if the caller changes its list; the
        // argument must not be null, and the three tallies are reset before any request goes out.
        this.deleteChatList = new ArrayList<SmsRecentHttpResponse.SmsRecent>(deleteChatList);
        successDeleteList = new ArrayList<>();
        errorDeleteList = new ArrayList<>();
        invalidSessionList = new ArrayList<>();

        // One request per item; with an empty list nothing is sent, and since the completion check
        // runs only when a reply arrives, no summary message follows.
        for (SmsRecentHttpResponse.SmsRecent temp : this.deleteChatList) {
            SmsActionHttpRequest httpRequest = new SmsActionHttpRequest(responseHandler);
            // Action 1 carries both the remote number and the sms id; the reply is matched back by
            // sms id.
            httpRequest.setData(1, temp.getRemoteNo(), temp.getSms_id());
            if (controller.getRightSelectedPhoneNum() != null) {
                httpRequest.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
            }
            sendHttpRequest(httpRequest, fr);
        }
    }

    /**
     * Delete conversation page message
     *
     * @param fr
     * @param deleteChatList
     */
    public void deleteRecentListMessage(Fragment fr, ArrayList<SmsRecentConversationHttpResponse.SmsRecentConversation> deleteChatList) {
        if (fr != null) {
            // Same batching as deleteChatMessage, but this copy feeds action-2 bookkeeping and the
            // tallies are keyed by remote number.
            this.deleteList = new ArrayList<>(deleteChatList);
            successDeleteList = new ArrayList<>();
            errorDeleteList = new ArrayList<>();
            invalidSessionList = new ArrayList<>();

            if (this.deleteList != null) {
                for (SmsRecentConversationHttpResponse.SmsRecentConversation temp : this.deleteList) {
                    SmsActionHttpRequest httpRequest = new SmsActionHttpRequest(responseHandler);
                    // Action 2 replies are matched back by remote number, not sms id.
                    httpRequest.setData(2, temp.getRemoteNo(), temp.getSms_id());
                    if (controller.getRightSelectedPhoneNum() != null) {
                        httpRequest.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
                    }
                    sendHttpRequest(httpRequest, fr);
                }
            }
        }
    }

    /**
     * The subscriber comes from getNumber() on the selected entry itself rather than from
     * controller.getNumber as in the other methods.
     */
    public void exportRecentTextMessages(Fragment fr, String emailid, String fileName, String remoteNumber) {
        if (fr != null) {
            SmsRecentExportHttpRequest smsRecentExportHttpRequest = new SmsRecentExportHttpRequest(responseHandler);
            smsRecentExportHttpRequest.setData(fileName, emailid, remoteNumber);
            if (controller.getRightSelectedPhoneNum() != null) {
                smsRecentExportHttpRequest.setSubscriber(controller.getRightSelectedPhoneNum().getNumber());
            }
            sendHttpRequest(smsRecentExportHttpRequest, fr);
        }
    }

    /**
     * Contact export sends only the file name and email; replies arrive under code 32.
     */
    public void exportContact(Fragment fr, String emailid, String fileName) {
        if (fr != null) {
            SmsContactExportHttpRequest contactExportHttpRequest = new SmsContactExportHttpRequest(responseHandler);
            contactExportHttpRequest.setData(fileName, emailid);
            if (controller.getRightSelectedPhoneNum() != null) {
                contactExportHttpRequest.setSubscriber(controller.getNumber(controller.getRightSelectedPhoneNum()));
            }
            sendHttpRequest(contactExportHttpRequest, fr);
        }
    }

    /**
     * Handle Message recieved from Controller Class
     *
     * @param msg
     * @return
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Code 100 is consumed (returns true) before initializeResponse runs or any branch is
        // checked.
        int what = msg.what;
        if (what == 100) {
            return true;
        }
        // Runs for every other code before branching, including codes not handled below.
        initializeResponse(msg);
        // Code 28 carries conversation replies from retriveSmsRecentConversation.
        if (what == 28) {
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
                if (request != null) {
                    SmsRecentHttpResponse smsRecentCovnHttpResponse = (SmsRecentHttpResponse) request.getResponseData();
                    if (smsRecentCovnHttpResponse != null) {
                        /**
                         * Socket connection is success
                         */
                        if (msg.arg1 == 101) {
                            SmsRecentHttpResponse.SmsRecentResponse smsRecetnConvRes = smsRecentCovnHttpResponse.getSmsRecentResponse();
                            if (smsRecetnConvRes != null) {
                                if (smsRecetnConvRes.getErrorcode() == 0) {
                                    // On error code 0 the reply's list becomes the cache and is
                                    // reversed in place, so a server order [m1, m2, m3] is stored
                                    // and sent to the UI as [m3, m2, m1].
                                    smsRecentList = smsRecetnConvRes.getSmsRecentList();
                                    Collections.reverse(smsRecentList);
                                    // Success case - Display the Sms List.
                                    sendResponseMessageToUI(request, getMessage(126, smsRecentList));
                                } else if (smsRecetnConvRes.getErrorcode() == 9000
                                        || smsRecetnConvRes.getErrorcode() == 103) {
                                    // Error codes 9000 and 103 are forwarded as message 145 with
                                    // the response object, the same mapping the send and delete
                                    // branches use.
                                    sendResponseMessageToUI(request, getMessage(145, smsRecetnConvRes));
                                } else {
                                    // Any other error code shows a generic dialog; a null inner
                                    // response does nothing at all.
                                    Util.showErrorDialog(activity, activity.getString(R.string.commonError), true);
                                }
                            }
                            /**
                             * Socket Error
                             */
                        } else if (msg.arg1 == 102) {
                            // Arg 102 shows the HTTP-level error text instead of a server error
                            // code.
                            Util.showErrorDialog(activity, smsRecentCovnHttpResponse.getHttpErrorMessage(), true);
                        }
                    }
                }
            } else {
                // Returns false when obj is not a request, skipping the trailing checks.
                return false; // Exit silently. Invalid Http Request.
            }
        } else if (what == 30) {
            // Code 30 carries send replies from sendTextMessage.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
                if (request != null) {
                    SmsSendHttpResponse smsSendHttpResponse = (SmsSendHttpResponse) request.getResponseData();
                    if (smsSendHttpResponse != null) {
                                /*
                                 * Socket connection is success
								 */
                        if (msg.arg1 == 101) {
                            SmsSendHttpResponse.SmsSendResponse smsSendResponse = smsSendHttpResponse.getSmsSendResponse();
                            if (smsSendResponse != null) {
                                if (smsSendResponse.getErrorcode() == 0) {
                                    // Error code 0 forwards the send response as message 127.
                                    sendResponseMessageToUI(request, getMessage(127, smsSendResponse));
                                } else if (smsSendResponse.getErrorcode() == 9000
                                        || smsSendResponse.getErrorcode() == 103) {
                                    sendResponseMessageToUI(request, getMessage(145, smsSendResponse));
                                } else {
                                    // The server's description is used unless it is null or at
                                    // most one character, so "" or "-" falls back to the
                                    // sendSmsError string.
                                    String errorMessage = null;
                                    if (smsSendResponse != null) {
                                        errorMessage = smsSendResponse.getErrordesc();
                                    }
                                    if (errorMessage == null || (errorMessage != null && errorMessage.length() <= 1))
                                        errorMessage = activity.getString(R.string.sendSmsError);
                                    Util.showErrorDialog(activity, errorMessage, true);
                                }
                            }
                            /*
                             * Some problem Occurs in socket connection
							 */
                        } else if (msg.arg1 == 102) {
                            // This branch dismisses the progress dialog before showing the error,
                            // which the code-28 branch does not do.
                            Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
                            Util.showErrorDialog(activity, smsSendHttpResponse.getHttpErrorMessage(), true);
                        }
                    }
                }
            } else {
                return false; // Exit silently. Invalid Http Request.
            }
        } else if (what == 31) {
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
                if (request != null) {
                    // Every code-31 reply is cast to SmsActionHttpRequest and dispatched on the
                    // action number set when it was built: 1 from deleteChatMessage, 2 from
                    // deleteRecentListMessage, 3 from makeSmsRead.
                    SmsActionHttpRequest smsActionHttpRequest = (SmsActionHttpRequest) request;
                    if (smsActionHttpRequest.getSmsAction() == 1) {
                        boolean deleteAllOption = false;
                        SmsActionHttpResponse smsActionHttpResponse = (SmsActionHttpResponse) request.getResponseData();
                        if (smsActionHttpResponse != null) {
                                    /*
                                     * Socket connection is success or failed: either way the
                                     * response counts toward the batch
									 */
                            if (msg.arg1 == 101 || msg.arg1 == 102) {
                                SmsActionHttpResponse.SmsActionResponse smsSendResponse = smsActionHttpResponse.getSmsActionResponse();
                                boolean success = false;
                                // Stays 101 unless the connection failed; it travels as the first
                                // argument of the per-item 128 message.
                                int responseCode = 101;
                                if (msg.arg1 == 101) {
                                    // Each reply lands in exactly one tally: code 0 goes to
                                    // success (after the lookup below), 9000 or 103 to invalid
                                    // session, and anything else to error.
                                    if (smsSendResponse.getErrorcode() == 0) {
                                        success = true;
                                    } else if (smsSendResponse.getErrorcode() == 9000
                                            || smsSendResponse.getErrorcode() == 103) {
                                        invalidSessionList.add(smsActionHttpRequest.getSmsId());
                                    } else {
                                        errorDeleteList.add(smsActionHttpRequest.getSmsId());
                                    }
                                } else {
                                    // Each connection failure also shows its own dialog, so a
                                    // batch of three failing requests shows three dialogs before
                                    // the summary.
                                    responseCode = 102;
                                    errorDeleteList.add(smsActionHttpRequest.getSmsId());
                                    Util.showErrorDialog(activity, smsActionHttpResponse.getHttpErrorMessage(), true);
                                }
                                if (success == true) {
                                    boolean exists = false;
                                    int pos = -1;
                                    int position = -1;
                                    // Linear case-insensitive search by sms id; position tracks
                                    // the index so pos points at the first match.
                                    for (SmsRecentHttpResponse.SmsRecent object : deleteChatList) {
                                        position += 1;
                                        if (object.getSms_id().equalsIgnoreCase(smsActionHttpRequest.getSmsId())) {
                                            pos = position;
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (exists == true) {
                                        SmsRecentHttpResponse.SmsRecent tempCall1 = deleteChatList.get(pos);
                                        successDeleteList.add(smsActionHttpRequest.getSmsId());
                                        // Removes the snapshot item from the cache using its
                                        // equals, then breaks at once, so the for-each never
                                        // advances after the list changes.
                                        for (SmsRecentHttpResponse.SmsRecent smsChatList : smsRecentList) {
                                            if (smsChatList.getSms_id().equalsIgnoreCase(tempCall1.getSms_id())) {
                                                smsRecentList.remove(tempCall1);
                                                break;
                                            }
                                        }
                                        // Message 128 is sent per successful item, carrying
                                        // responseCode and the removed item.
                                        sendResponseMessageToUI(request, getMessage(128, responseCode, -1, tempCall1));
                                    } else {
                                        // A successful reply whose id is not in the batch still
                                        // counts, as an error.
                                        errorDeleteList.add(smsActionHttpRequest.getSmsId());
                                    }
                                }
                                if (successDeleteList != null
                                        && errorDeleteList != null
                                        && deleteChatList != null
                                        && invalidSessionList != null) {
                                    // The batch is complete when the tallies sum to the snapshot
                                    // size; for example 5 items with 3 successes, 1 error and 1
                                    // invalid session trigger the summary on the fifth reply.
                                    if (successDeleteList.size()
                                            + errorDeleteList.size()
                                            + invalidSessionList.size()
                                            == deleteChatList.size()) {
                                        boolean totalSuccess = false;
                                        String displayMessage = null;
                                        // Any invalid-session item overrides the summary: the
                                        // progress dialog is dismissed, message 145 is sent, and
                                        // message 132 is not.
                                        if (invalidSessionList.size() > 0) {
                                            Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
                                            sendResponseMessageToUI(request, getMessage(145));
                                            return false;
                                        }
                                        // With no invalid sessions, successes plus errors equal
                                        // the batch size, so one of these three cases always sets
                                        // displayMessage; for example 2 errors out of 5 formats
                                        // the partial string with 2 and 5.
                                        if (errorDeleteList.size() == 0) {
                                            totalSuccess = true;
                                            displayMessage = mResponseFragment.getString(R.string.deleteRecentCallSuccess);
                                        } else if (errorDeleteList.size() > 0 && successDeleteList.size() > 0) {
                                            displayMessage = mResponseFragment.getString(R.string.deleteRecentCallPartialError);
                                            displayMessage = String.format(displayMessage, errorDeleteList.size(), deleteChatList.size());
                                        } else if (errorDeleteList.size() == deleteChatList.size()) {
                                            displayMessage = mResponseFragment.getString(R.string.deleteSmsChatDeleteError);
                                        }
                                        Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
                                        // With deleteAllOption false as set above, a fully
                                        // successful batch shows no dialog; only the partial and
                                        // total failure cases show one.
                                        if (totalSuccess == true) {
                                            if (deleteAllOption == true) {
                                                Util.showSuccessDialog(mResponseFragment.getActivity(), mResponseFragment.getString(R.string.info), displayMessage, true);
                                            }
                                        } else {
                                            Util.showErrorDialog(mResponseFragment.getActivity(), displayMessage, true);
                                        }
                                        // Message 132 closes every completed batch that had no
                                        // invalid session.
                                        sendResponseMessageToUI(request, getMessage(132));
                                    }
                                }

                            }
                        }
                    } else if (smsActionHttpRequest.getSmsAction() == 2) {
                        // Mirrors action 1 but keys tallies by remote number, sends 129 per item
                        // and 130 at the end, and leaves the cached recent list untouched.
                        boolean deleteAllOption = false;
                        SmsActionHttpResponse smsActionHttpResponse = (SmsActionHttpResponse) request.getResponseData();
                        if (smsActionHttpResponse != null) {
                                    /*
                                     * Socket connection is success or failed: either way the
                                     * response counts toward the batch
									 */
                            if (msg.arg1 == 101 || msg.arg1 == 102) {
                                SmsActionHttpResponse.SmsActionResponse smsSendResponse = smsActionHttpResponse.getSmsActionResponse();
                                boolean success = false;
                                int responseCode = 101;
                                if (msg.arg1 == 101) {
                                    if (smsSendResponse.getErrorcode() == 0) {
                                        success = true;
                                    } else if (smsSendResponse.getErrorcode() == 9000
                                            || smsSendResponse.getErrorcode() == 103) {
                                        invalidSessionList.add(smsActionHttpRequest.getRemoteNumber());
                                    } else {
                                        errorDeleteList.add(smsActionHttpRequest.getRemoteNumber());
                                    }
                                } else {
                                    responseCode = 102;
                                    errorDeleteList.add(smsActionHttpRequest.getRemoteNumber());
                                    Util.showErrorDialog(activity, smsActionHttpResponse.getHttpErrorMessage(), true);
                                }
                                if (success == true) {
                                    boolean exists = false;
                                    int pos = -1;
                                    int position = -1;
                                    for (SmsRecentConversationHttpResponse.SmsRecentConversation object : deleteList) {
                                        position += 1;
                                        // Finds the first entry with a matching remote number,
                                        // compared case-insensitively.
                                        if (object.getRemoteNo().equalsIgnoreCase(smsActionHttpRequest.getRemoteNumber())) {
                                            pos = position;
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (exists == true) {
                                        SmsRecentConversationHttpResponse.SmsRecentConversation tempCall1 = deleteList.get(pos);
                                        successDeleteList.add(smsActionHttpRequest.getRemoteNumber());
                                        // Message 129 carries the matched conversation entry and
                                        // responseCode.
                                        sendResponseMessageToUI(request, getMessage(129, responseCode, -1, tempCall1));
                                    } else {
                                        errorDeleteList.add(smsActionHttpRequest.getRemoteNumber());
                                    }
                                }
                                if (successDeleteList != null
                                        && errorDeleteList != null
                                        && deleteList != null
                                        && invalidSessionList != null) {
                                    if (successDeleteList.size()
                                            + errorDeleteList.size()
                                            + invalidSessionList.size()
                                            == deleteList.size()) {
                                        boolean totalSuccess = false;
                                        String displayMessage = null;
                                        if (invalidSessionList.size() > 0) {
                                            Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
                                            sendResponseMessageToUI(request, getMessage(145));
                                            return false;
                                        }
                                        if (errorDeleteList.size() == 0) {
                                            totalSuccess = true;
                                            displayMessage = mResponseFragment.getString(R.string.deleteRecentCallSuccess);
                                        } else if (errorDeleteList.size() > 0 && successDeleteList.size() > 0) {
                                            displayMessage = mResponseFragment.getString(R.string.deleteRecentCallPartialError);
                                            displayMessage = String.format(displayMessage, errorDeleteList.size(), deleteList.size());
                                        } else if (errorDeleteList.size() == deleteList.size()) {
                                            // Total failure uses deleteRecentCallError here rather
                                            // than the chat-delete string of action 1.
                                            displayMessage = mResponseFragment.getString(R.string.deleteRecentCallError);
                                        }
                                        Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
                                        if (totalSuccess == true) {
                                            if (deleteAllOption == true) {
                                                Util.showSuccessDialog(mResponseFragment.getActivity(), mResponseFragment.getString(R.string.info), displayMessage, true);
                                            }
                                        } else {
                                            Util.showErrorDialog(mResponseFragment.getActivity(), displayMessage, true);
                                        }
                                        // Message 130 closes every completed action-2 batch that
                                        // had no invalid session.
                                        sendResponseMessageToUI(request, getMessage(130));
                                    }
                                }

                            }
                        }
                    } else if (smsActionHttpRequest.getSmsAction() == 3) {
                        // Mark-read replies are only logged; no dialog or UI message follows
                        // either outcome.
                        if (msg.arg1 == 101) {
                            LogDump.d("SmsDebug", "Message is read request is successfull");
                        } else if (msg.arg1 == 102) {
                            LogDump.d("SmsDebug", "Message is read request is NOT successfull");
                        }
                    }
                }
            } else {
                return false; // Exit silently. Invalid Http Request.
            }
        } else if (what == 32) {
            // Code 32 handles contact export replies; a non-request obj falls through to the final
            // return false.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
                if (request != null) {
                    SmsContactExportHttpResponse smsContactExportResponse = (SmsContactExportHttpResponse) request.getResponseData();
                    if (smsContactExportResponse != null) {
                        if (msg.arg1 == 101) {
                            String info = "Info";
                            // The title here is the fixed text "Info" rather than the
                            // R.string.info resource used by the delete summaries.
                            Util.showSuccessDialog(activity, info, activity.getString(R.string.export_Success), true);

                        } else if (msg.arg1 == 102) {
                            Util.showErrorDialog(activity, smsContactExportResponse.getHttpErrorMessage(), true);
                        }
                    }
                }
            }
        } else if (what == 34) {
            // Code 34 handles conversation export replies with the same dialogs as the contact
            // export.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest request = (AbstractHttpRequest) msg.obj;
                if (request != null) {
                    SmsRecentExportHttpResponse smsRecentExportHttpResponse = (SmsRecentExportHttpResponse) request.getResponseData();
                    if (smsRecentExportHttpResponse != null) {
                        if (msg.arg1 == 101) {
                            String info = "Info";
                            Util.showSuccessDialog(activity, info, activity.getString(R.string.export_Success), true);

                        } else if (msg.arg1 == 102) {
                            Util.showErrorDialog(activity, smsRecentExportHttpResponse.getHttpErrorMessage(), true);
                        }
                    }
                }
            }
        }
        // Every code other than 100 ends with false, whether it was handled or not.
        return false;
    }
}

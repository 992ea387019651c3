/*
 * Coordinates the landing page's data. It builds HTTP requests for contacts, call history,
 * voicemail, SMS state, SMS conversations, login and registration, sends them to the application's
 * HTTP handler, and receives every reply in handleMessage through responseHandler. Replies are
 * stored in the controller's lists, pushed to registered adapters through the DataObserver
 * instances, and signalled to the current activity or fragment through DisplayListener handlers.
 * Panel requests may be grouped into one BatchHttpRequest held in batchRequest. A batch reply is
 * unpacked by replaying each contained response through handleMessage, which can record
 * per-request errors on that same batch before it is cleared. The activity, displayListener and
 * fragment fields are overwritten by the request methods, so each reply goes to whichever screen
 * was stored most recently.
 */
package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController.PhoneNumberType;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest.BatchHttpResponse;
import net.dallania.gadget.bhnlib.http.BatchHttpRequest.BatchRequestData;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.CallHistoryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.LoginHttpRequest;
import net.dallania.gadget.bhnlib.http.request.RegisterSubHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsRecentConversationHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsStateChangeHttpRequest;
import net.dallania.gadget.bhnlib.http.request.SmsStateQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.VMGetHttpRequest;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse.CallHistoryResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse.ReceivedCall;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactQueryResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse;
import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse.LoginData;
import net.dallania.gadget.bhnlib.http.response.RegisterSubHttpResponse;
import net.dallania.gadget.bhnlib.http.response.RegisterSubHttpResponse.RegisterStatus;
import net.dallania.gadget.bhnlib.http.response.SMSStateChangeHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SMSStateChangeHttpResponse.SmsStateChange;
import net.dallania.gadget.bhnlib.http.response.SMSStateQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SMSStateQueryHttpResponse.SmsStateQuery;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse.SmsRecentConvResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse.SmsRecentConversation;
import net.dallania.gadget.bhnlib.http.response.SmsRecentHttpResponse.SmsRecent;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse.SmsSendResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse.VoiceMail;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse.VoiceMailGet;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class LandingPageController extends AbstractController{

	private static final String TAG = "LandingPageController";

    /**
     * Holds the left, right, settings, number-screen and login phone selections. These decide
     * which panel requests are skipped, because the phone is already selected, and which selection
     * a batch reply moves.
     */
    private DataController controller;
	/**
	 * Cache of short-form numbers that getPhoneList builds lazily from phoneList. It is rebuilt
	 * only after cleanData sets it back to null.
	 */
	private ArrayList<String> phoneNumOnly;
	/**
	 * Latest voicemail list from a successful reply. An error reply sets it to null, so the
	 * observers are emptied with it.
	 */
	private ArrayList<VoiceMail> vmList;
	/**
	 * Latest call history from a successful reply, or null after an error reply or cleanData.
	 */
	private ArrayList<ReceivedCall> callHistorylist;
    /**
     * Replaced wholesale on each successful conversation reply and then deduplicated by remote
     * number. updateComposeTextMessage treats index 0 as the front, where an updated conversation
     * lands.
     */
    private ArrayList<SmsRecentConversation> smsRecentConversationList;
	/**
	 * Whichever list item the UI last recorded through setSelectedListItem. cleanData drops it.
	 */
	private ListSelection selectedListItem;
	private ArrayList<PhoneDetail> phoneList;
	/**
	 * Call history grouped under the from value of each group's first call. updateRecentList
	 * rebuilds it after every successful call-history reply.
	 */
	private Hashtable<String, ArrayList<CallHistoryHttpResponse.ReceivedCall>> categorizedReceivedCall;
	/**
	 * Voicemail grouped under the from value of each group's first voicemail. It is rebuilt after
	 * every successful voicemail reply and by setVoiceMailList.
	 */
	private Hashtable<String, ArrayList<VoiceMail>> categorizedVoiceMail;
	/**
	 * The observers are created lazily by their getters. Adapters register on these exact
	 * instances, so a getter must keep returning the same object for registrations to stay
	 * effective.
	 */
	private DataObserver<VoiceMail> voicemailObserver;
	private DataObserver<SmsRecentConversation> smsObserver;
	private DataObserver<ReceivedCall> recentCallObserver;
	private DataObserver<ContactDetail> contactDetailObserver;
	private ArrayList<ContactDetail> contactDetailList;
	private ArrayList<SmsRecent> smsRecentList;
    /**
     * The batch currently being filled or awaited. Group-mode request methods append to it, and
     * the per-type reply branches write error text into it. It is nulled only after a batch reply
     * has been replayed, or by clearBatchRequest.
     */
    private BatchHttpRequest batchRequest;
    /**
     * Fragment recorded by getSMSList. It is used as the sender for conversation requests
     * triggered by an auto-refresh state reply and by retrieveSMSRecentMessage.
     */
    private Fragment fragment;


	/**
	 * Fans list changes out to CommonAdapter instances. Both constructors are private, so
	 * instances come from the controller's getters, and the type chosen there decides whether
	 * clearAndAddAll filters contacts through the UI layer.
	 */
	public static class DataObserver<T> {

		/**
		 * Only CONTACT_TYPE changes behaviour. Any other value, including the default COMMON_TYPE,
		 * copies lists straight into the adapters.
		 */
		static int CONTACT_TYPE = 1;
		static int COMMON_TYPE = 4;
		/**
		 * Created on first registration, so every fan-out method does nothing until an adapter
		 * registers.
		 */
		private ArrayList<CommonAdapter<T>> list;
		private int type = COMMON_TYPE;

		private DataObserver(){}

		private DataObserver(int type){
			this.type = type;
		}

		/**
		 * Duplicate registrations are ignored by the contains check, so an adapter receives each
		 * change once however often it registers.
		 */
		public void registerAdapter(CommonAdapter<T> adapter){
			if(list == null)
				list = new ArrayList<CommonAdapter<T>>();

			if(!list.contains(adapter))
				list.add(adapter);
		}

		/**
		 * Removing an adapter that was never registered, or calling this before any registration,
		 * does nothing.
		 */
		public void unRegisterAdapter(CommonAdapter<T> adapter){
			if(list != null){
				if(list.contains(adapter))
					list.remove(adapter);
			}
		}

		/**
		 * Replaces each adapter's contents with the given list. A null list leaves every adapter
		 * cleared and notified, which is how the error branches of handleMessage empty the panels.
		 */
		public void clearAndAddAll(ArrayList<T> vmList){
			if(list != null){
				for (CommonAdapter<T> adapter : list) {
					adapter.clear();

					if(vmList != null){
						// Contact adapters receive the list returned by the UI layer's
						// getPrePopulateContactList for that adapter's listener, not the raw list.
						// The continue skips the shared notify below, so such an adapter is
						// notified only when that list is non-null.
						if(type == CONTACT_TYPE){
							AdapterListener<?> listener = adapter.getAdapterListener();
							UIListener uiInstance = DataController.getCommonController().getUIInstance();
							ArrayList<? extends Object> tempList = uiInstance.getPrePopulateContactList(listener, vmList);
							if(tempList != null){
								adapter.addAll((Collection<? extends T>) tempList);
                                adapter.notifyDataSetChanged();
							}
							continue;
						}else{
							if(vmList != null)
								adapter.addAll(vmList);
						}
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Adapters of type 1 are only redrawn. All others are cleared, refilled from their own
		 * getListObjects result, and then redrawn.
		 */
		public void update(){
			if(list != null){
				for (CommonAdapter<T> adapter : list) {
					if(adapter.getAdapterType() == 1){
						adapter.notifyDataSetChanged();
					}else{
						List<T> obj = adapter.getListObjects();
						adapter.clear();
						adapter.addAll(obj);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Adds the same item to every registered adapter and redraws each one. remove below
		 * mirrors this.
		 */
		public void add(T t){
			if(list != null){
				for (CommonAdapter<T> adapter : list) {
					adapter.add(t);
					adapter.notifyDataSetChanged();
				}
			}
		}

		public void remove(T t){
			if(list != null){
				for (CommonAdapter<T> adapter : list) {
					adapter.remove(t);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passing this to Handler makes handleMessage below the callback for every reply addressed to
	 * responseHandler. That Handler is bound to the Looper of the thread that constructs the
	 * controller.
	 */
	LandingPageController(DataController controller) {
        this.controller = controller;
        this.responseHandler = new Handler(this);
	}

	/**
	 * Never returns null. An empty list is created on the first call, but a contact reply or
	 * setContactList replaces it rather than filling it, so callers should fetch it again after
	 * updates.
	 */
	public ArrayList<ContactDetail> getContactDetails(){
		if(contactDetailList == null)
			contactDetailList = new ArrayList<ContactDetail>();

		return contactDetailList;
	}


    /**
     * Returns null until the first successful conversation reply or setter call.
     */
    public ArrayList<SmsRecentConversation> getSmsRecentConversationList() {
        return smsRecentConversationList;
    }


    public void setSmsRecentConversationList(ArrayList<SmsRecentConversation> smsRecentConversationList) {
        this.smsRecentConversationList = smsRecentConversationList;
    }

    /**
     * Returns null until a successful voicemail reply or setVoiceMailList, and again after an
     * error reply or cleanData.
     */
    public ArrayList<VoiceMail> getVoiceMailList(){
        return vmList;
    }

    /**
     * Returns null until a successful call-history reply, and again after an error reply or
     * cleanData.
     */
    public ArrayList<ReceivedCall> getReceivedCall(){
        return callHistorylist;
    }

    /**
     * Returns the error text the batch recorded under the given request key (4, 9, 15 or 29 in
     * handleMessage). It returns an empty string when no batch is held, which is the case once a
     * batch reply has been handled.
     */
    public String getErrorMessage(int id){
        String errorMsg = "";
        if(batchRequest != null){
            errorMsg = batchRequest.getErrorMessage(id);
        }

        return errorMsg;
    }

    /**
     * Sends a registration request for the phone. The registration branch of handleMessage reads
     * the same PhoneDetail back from the request when the reply arrives.
     */
    public void doRegistration(Activity activity, PhoneDetail detail) {
        this.activity = activity;
        RegisterSubHttpRequest registerSubReq = new RegisterSubHttpRequest(responseHandler);
        registerSubReq.setData(detail);
        sendHttpRequest(registerSubReq, activity);
	}


    /**
     * Same as the two-argument form, but the request also carries the given id.
     */
    public void doRegistration(Activity activity, PhoneDetail detail, String requestID) {
        this.activity = activity;
        RegisterSubHttpRequest registerSubReq = new RegisterSubHttpRequest(responseHandler);
        registerSubReq.setId(requestID);
        registerSubReq.setData(detail);
        sendHttpRequest(registerSubReq, activity);
    }


    /**
     * Fills one fresh batch with the left panel's contact query and the right panel's conversation
     * query, then sends it tagged all. Both panel calls run in group mode, so neither sends on its
     * own. A null detail falls back to the login-selected phone.
     */
    public void requestData(Activity activity, PhoneDetail detail) {
        this.activity = activity;
        if(detail == null)
            detail = DataController.getCommonController().getLoginSelectedPhone();

        // Must be created before the panel methods run, because in group mode they append to this
        // field instead of building their own batch.
        batchRequest = new BatchHttpRequest(responseHandler);

        Handler handler = ((Application) activity.getApplicationContext()).getHttpHandler();

        boolean isLeftPanelRequestSent = false;
        boolean isRightPanelRequestSent = false;

        // Either call returns false when detail already matches that panel's selection. The
        // right-panel call also returns true after sending a separate SMS state query for a phone
        // that is not SMS-registered, and in that case it adds nothing to this batch.
        isLeftPanelRequestSent = requestLeftPanelData(true, activity, detail);
        isRightPanelRequestSent = requestRightPanelData(true, activity, detail);

        // The loading bar is shown only if some request was queued or sent. The batch branch of
        // handleMessage stops it.
        if(isLeftPanelRequestSent || isRightPanelRequestSent){
            Util.StartLoadingBarActivity(activity, R.string.loading, false);
        }

        // The batch is sent even when both calls returned false. Its all tag makes the reply set
        // this phone as both panels' selection.
        batchRequest.setTag(new PhoneNumberType("all", detail));
        Message msg = handler.obtainMessage(batchRequest.getRequestId(), batchRequest);
        handler.sendMessage(msg);
    }

    /**
     * Merges a just-sent message into the conversation list. The stored list is reversed in place
     * so that appending puts an entry at the back; reversing again leaves the new or updated
     * conversation at index 0. Nothing is merged unless smsSendRes is non-null and its active flag
     * is Y.
     */
    public void updateComposeTextMessage(SmsSendResponse smsSendRes, boolean isCountUpdateNeeded) {
        ArrayList<SmsRecentConversation> tempList = getSmsRecentConversationList();

        if (tempList != null) {
            Collections.reverse(tempList);
        } else {
            tempList = new ArrayList<SmsRecentConversation>();
        }

        if (smsSendRes != null) {
            SmsRecentConversation temp = new SmsRecentConversation();
            // The active flag, compared with Y ignoring case, decides whether the message is
            // merged. getActive is dereferenced here, so it must not be null.
            if (temp != null && smsSendRes.getActive().equalsIgnoreCase("Y")) {
                temp.setActive(true);
                temp.setDate(smsSendRes.getDate());
                temp.setFirstName(smsSendRes.getfName());
                temp.setLastName(temp.getLastName());
                temp.setNickName(smsSendRes.getNickName());
                temp.setFrom(smsSendRes.getfName());
                temp.setMessage(smsSendRes.getMessage());
                temp.setRemoteNo(smsSendRes.getRemote_number());
                temp.setSms_id(smsSendRes.getSms_id());
                temp.setStatus(smsSendRes.getStatus());
                temp.setSubscriberNo(smsSendRes.getSubscriber());
                temp.setTime(smsSendRes.getSmsSendTime());
                temp.setType(smsSendRes.getType());
                // The response's date-time value is preferred, with its time value as the fallback
                // when it is null.
                if (smsSendRes.getDatetime() == null) {
                    temp.setDateTime(smsSendRes.getTime());
                } else {
                    temp.setDateTime(smsSendRes.getDatetime());
                }

                boolean isFound = false;
                int position = -1;

                // Finds the existing conversation with the same remote number. Dashes are stripped
                // from the stored number only, so a stored 12-34 matches a sent 1234. When isFound
                // is set, position is that entry's index.
                for (SmsRecentConversation list : tempList) {
                    position++;
                    if (list.getRemoteNo().replace("-", "").equalsIgnoreCase(temp.getRemoteNo())) {
                        isFound = true;
                        break;
                    }
                }

                // A new conversation is appended with an unread count of 1 when counting is
                // requested; otherwise it keeps whatever count the fresh object holds.
                if (!isFound) {
                    if (isCountUpdateNeeded) {
                        temp.setUnreadCount("1");
                    }
                    tempList.add(temp);
                } else {
                    // An existing conversation keeps its chat list, sender and names, so the names
                    // from the send response are replaced by what the list already held.
                    SmsRecentConversation info = tempList.get(position);
                    temp.setContactChatList(info.getContactChatList());
                    temp.setFrom(info.getFrom());
                    temp.setFirstName(info.getFirstName());
                    temp.setLastName(info.getLastName());
                    temp.setNickName(info.getNickName());

                    // Example: a stored count of 3 becomes 4 when counting is requested. An empty
                    // count, a null count, the literal text null, or no counting resets it to 0. A
                    // non-numeric count would make parseInt throw.
                    String unreadCount = info.getUnreadCount();
                    if (unreadCount != null && unreadCount.length() > 0 && !unreadCount.equalsIgnoreCase("null")
                            && isCountUpdateNeeded) {
                        int count = Integer.parseInt(unreadCount);
                        count++;
                        unreadCount = Integer.toString(count);
                    } else {
                        unreadCount = "0";
                    }

                    temp.setUnreadCount(unreadCount);
                    // Removing the old entry and appending the new one at the end moves it to
                    // index 0 after the final reverse. Example: [A,B,C] is reversed to [C,B,A], B
                    // is found at 1, the list becomes [C,A,B'], and reversing gives [B',A,C].
                    tempList.remove(position);
                    tempList.add(tempList.size(), temp);
                }

                Collections.reverse(tempList);

                // Update controller with new array list.
                setSmsRecentConversationList(tempList);
            }
        }
    }

    /**
     * Marks the matching conversation read by zeroing its unread count and setting status R.
     * Matching uses indexOf and so the conversation's equals. An object not in the list, or a null
     * or empty list, changes nothing.
     */
    public void setMessageRead(SmsRecentConversation list) {

        BHNLog.d(TAG, "setMessageRead() -> starting");
        BHNLog.d(TAG, "setMessageRead() -> list = " + list);

        if (list == null) {
            return;
        }

        if (smsRecentConversationList != null && smsRecentConversationList.size() > 0) {
            int position = smsRecentConversationList.indexOf(list);

            BHNLog.d(TAG, "setMessageRead() -> position = " + position);

            if (position != -1) {
                smsRecentConversationList.get(position).setUnreadCount("0");
                smsRecentConversationList.get(position).setStatus("R");
            }
        }
        BHNLog.d(TAG, "setMessageRead() -> ending");


    }

    /**
     * Removes later conversations whose remote number equals, ignoring case, one already kept. The
     * first occurrence of each number survives, in original order. Lists with fewer than two
     * entries are left as they are.
     */
    public void groupSmsConversationList() {
        if (smsRecentConversationList != null && smsRecentConversationList.size() > 1) {
            ArrayList<SmsRecentConversation> groupList = new ArrayList<SmsRecentConversation>();
            for (SmsRecentConversation temp : smsRecentConversationList) {
                boolean isFound = false;
                if (groupList != null) {
                    if (groupList.size() == 0) {
                        groupList.add(temp);
                    } else {
                        // isFound ends true only when no kept entry has this remote number: every
                        // pass sets it true, and a match resets it to false and stops the scan.
                        // For the first entry groupList is empty, so it is added directly and
                        // isFound stays false, which keeps it from being added twice.
                        for (SmsRecentConversation newList : groupList) {
                            isFound = true;
                            if (newList.getRemoteNo().equalsIgnoreCase(temp.getRemoteNo())) {
                                isFound = false;
                                break;
                            }
                        }
                    }

                    if (isFound) {
                        groupList.add(temp);
                    }
                }
            }

            setSmsRecentConversationList(groupList);
        }
    }

    /**
     * spinnerType 1 pushes the stored call history, voicemail and contacts to their observers; 2
     * pushes the SMS conversations; any other value pushes nothing. Afterwards a DisplayListener
     * activity is told the same type.
     */
    public void updateData(int spinnerType) {
        BHNLog.d("LandingPageController", "updateData() -> starting");
        if (spinnerType == 1) {
            getRecentCallObserver().clearAndAddAll(callHistorylist);
            getVoiceMailObserver().clearAndAddAll(vmList);
            getContactDetailObserver().clearAndAddAll(contactDetailList);
        } else if (spinnerType == 2) {
            getSmsConversationObserver().clearAndAddAll(smsRecentConversationList);
        }

        if (activity != null && activity instanceof DisplayListener) {
            ((DisplayListener) activity).updateCommonData(spinnerType);
        }
        BHNLog.d("LandingPageController", "updateData() -> ending");
    }

    /**
     * Receives every reply sent to responseHandler. msg.what names the request type and msg.arg1
     * the HTTP outcome, 101 for success and 102 for failure as the log lines below name them.
     * msg.obj carries either the batch response or the original request with its parsed response.
     * The method is also called recursively for each reply inside a batch, and it returns true in
     * every case.
     */
    @Override
    public boolean handleMessage(Message msg) {

        BHNLog.d(TAG, "handleMessage() -> starting");

        int what = msg.what;

        BHNLog.d(TAG, "handleMessage() -> what = " + BHNHttpHandler.getRequestTypeName(what));

        // Batch reply branch. Its obj is a BatchHttpResponse whose tag is the PhoneNumberType
        // attached when the batch was sent.
        if (what == 45) {
            if (msg.arg1 == 101) {
                if (msg.obj instanceof BatchHttpResponse) {
                    BatchHttpResponse batchRes = (BatchHttpResponse) msg.obj;
                    if (batchRes != null) {
                        ArrayList<BatchRequestData> responseList = batchRes.getResponseList();
                        PhoneNumberType tag = (PhoneNumberType) batchRes.getTag();
                        // The tag decides which selections move to the requested phone. With all,
                        // both left and right are set and the number is saved under
                        // leftPanelNumber; with left, only the left selection is set and the
                        // number is saved; with right, only the right selection is set. Any other
                        // type changes nothing.
                        if(tag != null){
                            String type = tag.getType();
                            PhoneDetail detail = tag.getPhoneDetail();
                            BHNLog.d(TAG, "handleMessage() -> PhoneDetail: " + detail);

                            if (type.equalsIgnoreCase("all")) {
                                BHNLog.d(TAG, "handleMessage() -> type.equalsIgnoreCase(all)");
                                controller.setLeftSelectedPhoneNum(detail);
                                BHNLog.d(TAG, "handleMessage() -> calling controller.setRightSelectedPhoneNum(detail)");
                                controller.setRightSelectedPhoneNum(detail);
                                Util.setSharedPreferenceValue(activity.getApplicationContext(), "leftPanelNumber",
                                        detail.getNumber());
                            } else if (type.equalsIgnoreCase("left")) {
                                controller.setLeftSelectedPhoneNum(detail);
                                Util.setSharedPreferenceValue(activity.getApplicationContext(), "leftPanelNumber",
                                        detail.getNumber());
                            } else if (type.equalsIgnoreCase("right")) {
                                BHNLog.d(TAG, "handleMessage() -> type.equalsIgnoreCase(right)");
                                BHNLog.d(TAG, "handleMessage() -> calling controller.setRightSelectedPhoneNum(detail)");
                                controller.setRightSelectedPhoneNum(detail);
                            }
                        }


						// Each contained response is replayed through this same method, so the
						// per-type branches below update the lists and observers. They run while
						// batchRequest is still set, which lets them record errors on it.
						if (responseList != null) {
							int messageListCount = responseList.size();
							for (int i = 0; i < messageListCount; i++) {
								BatchRequestData data = responseList.get(i);
                                if(data != null){
                                	Message tempMsg = data.getResponse();
                                	handleMessage(tempMsg);
                                }
							}

						}
					}
                }

                // Stopped and cleared only after the replay, because the replayed branches write
                // into batchRequest. After this, getErrorMessage returns an empty string.
                Util.stopLoadingBar();
                batchRequest = null;
            } else if (msg.arg1 == 102) {
                BatchHttpResponse batchRes = (BatchHttpResponse) msg.obj;
                if (batchRes != null) {
                    PhoneNumberType type = (PhoneNumberType) batchRes.getTag();
                    if (type.getType().equalsIgnoreCase("left")) {
                        Fragment frag = (Fragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
                                "leftfragment");
                        if (frag != null) {
                            if (frag instanceof DisplayListener)
                                displayListener = (DisplayListener) frag;

                            if (displayListener != null) {
                                Handler handler = displayListener.getDisplayHandler();
                                if (handler != null)
                                    handler.dispatchMessage(handler.obtainMessage(135));
                            }
                        } else {
                            if (activity instanceof DisplayListener)
                                ((DisplayListener) activity).updateCommonData(4);
                        }
                    } else if (type.getType().equalsIgnoreCase("right")) {
                        Fragment frag = (Fragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
                                "rightFragment");

                        if (frag != null) {
                            if (frag instanceof DisplayListener)
                                displayListener = (DisplayListener) frag;

                            if (displayListener != null) {
                                Handler handler = displayListener.getDisplayHandler();
                                if (handler != null)
                                    handler.dispatchMessage(handler.obtainMessage(135));
                            }
                        } else {
                            if (activity instanceof DisplayListener)
                                ((DisplayListener) activity).updateCommonData(5);
                        }
                    }
                }

                Util.showErrorDialog(activity, activity.getString(R.string.retrieveMessage), true);
            }

        } else if (what == 37) {

            // SMS state change reply. On error code 0 the same phone's state is queried again with
            // a non-null detail, so the landingPageActivity path of the state-query reply decides
            // what the panel shows next. Codes 9000 and 103 go to sendToUI. Any other code, or an
            // HTTP failure, shows the response's HTTP error message.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest res = (AbstractHttpRequest) msg.obj;
                if (res != null) {
                    SMSStateChangeHttpResponse smsStateHttpRes = (SMSStateChangeHttpResponse) res.getResponseData();
                    if (smsStateHttpRes != null) {
                        if (msg.arg1 == 101) {
                            SmsStateChange stateQuery = smsStateHttpRes.getSmsStateChangeStatus();
                            if (stateQuery != null) {
                                if (stateQuery.getErrorcode() == 0) {
                                    PhoneDetail detail = ((SmsStateChangeHttpRequest) res).getData();
                                    requestSMSStateQuery(activity, detail, null);
                                } else if (stateQuery.getErrorcode() == 9000
                                        || stateQuery.getErrorcode() == 103) {
                                    sendToUI(stateQuery);
                                } else {
                                    Util.showErrorDialog(activity, smsStateHttpRes.getHttpErrorMessage(), true);
                                }
                            }
                        } else if (msg.arg1 == 102) {
                            Util.showErrorDialog(activity, smsStateHttpRes.getHttpErrorMessage(), true);
                        }
                    }
                }
            }
		} else if (what == 1) {
            // Login reply. The request id is the panel name set by requestLoginRequest: left,
            // right or settings.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest res = (AbstractHttpRequest) msg.obj;
                if (res != null) {
                    String type = res.getId();
                	LoginHttpResponse lhttpRes = (LoginHttpResponse) res.getResponseData();
                    if (lhttpRes != null) {
                        if (msg.arg1 ==  101) {
                            LoginData loginData = lhttpRes.getLoginData();
                            // A missing login payload or a non-zero code is an error. Codes 9000
                            // and 103 dispatch message 145 with the request to the activity's
                            // display handler synchronously. Anything else shows the server's
                            // description, or the HTTP error message when there is no payload.
                            if (loginData == null || loginData.getErrorcode() != 0) {
                                if (loginData != null && (loginData.getErrorcode() == 9000
                                        || loginData.getErrorcode() == 103)) {
                                    if (activity != null && activity instanceof DisplayListener) {
                                        Handler handler = ((DisplayListener) activity).getDisplayHandler();
                                        handler.dispatchMessage(handler.obtainMessage(145, msg.obj));
                                    }
                                } else {
                                    Util.showErrorDialog(activity, loginData != null ? loginData.getErrordesc()
                                            : lhttpRes.getHttpErrorMessage(), true);
                                }
                            } else {
                                // On success the login data and subscriber are stored in LibUtils
                                // statics, and the session id is written onto the requested phone.
                                // That panel's data is then requested as a standalone batch. A
                                // settings login stops here.
                                LibUtils.loginData = loginData;
                                LibUtils.phone = loginData.getSubscriber();
                                BHNLog.d(TAG, "handleMessage() -> LibUtils.phone = " + LibUtils.phone);
                                PhoneDetail detail = ((LoginHttpRequest) res).getPhoneData();
                                detail.setSessionId(loginData.getSession_id());

                                if (type.equalsIgnoreCase("left")) {
                                    requestLeftPanelData(false, activity, detail);
                                } else if (type.equalsIgnoreCase("right")) {
                                    requestRightPanelData(false, activity, detail);
                                }
                            }
                        } else if (msg.arg1 == 102) {
                            String message = lhttpRes.getHttpErrorMessage();
                            Util.showErrorDialog(activity, message, true);

                            Fragment frag = null;
                            if (type.equalsIgnoreCase("left")) {
                                frag = (Fragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
                                        "leftfragment");

                            } else if (type.equalsIgnoreCase("right")) {
                                frag = (Fragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
                                        "Text Messaging");

                            } else if (type.equalsIgnoreCase("settings")) {
                                frag = (Fragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(
                                        "Text Messaging");
                            }

                            if (frag != null) {
                                if (frag instanceof DisplayListener)
                                    displayListener = (DisplayListener) frag;

                                if (displayListener != null) {
                                    Handler handler = displayListener.getDisplayHandler();
                                    if (handler != null)
                                        handler.dispatchMessage(handler.obtainMessage(135));
                                }
                            } else {
                                if (type.equalsIgnoreCase("right")) {
                                    if (activity instanceof DisplayListener)
                                        ((DisplayListener) activity).updateCommonData(5);
                                } else if (type.equalsIgnoreCase("left")) {
                                    if (activity instanceof DisplayListener)
                                        ((DisplayListener) activity).updateCommonData(4);
                                }
                            }
                        }
                    }
                }
            }
		} else if (what == 4) {
            // Call-history reply. Success with code 0 stamps Util.timeRecentRefreshed, replaces
            // callHistorylist, pushes it to the recent-call observers and regroups it by caller. A
            // separateReq request also sends message 133 with 0 to the display handler.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
                if (req != null) {
                    CallHistoryHttpResponse callHttpResponse = (CallHistoryHttpResponse) req.getResponseData();
                    if (callHttpResponse != null) {
                        if (msg.arg1 == 101) {
                            CallHistoryResponse callHistoryRes = callHttpResponse.getCallHistoryResponse();
                            if (callHistoryRes != null) {
                                if (callHistoryRes.getErrorcode() == 0) {
                                    Util.timeRecentRefreshed = SystemClock.uptimeMillis();
                                    callHistorylist = callHistoryRes.getDetailList();
                                    getRecentCallObserver().clearAndAddAll(callHistorylist);
                                    clearRecentCallDetailList();
                                    updateRecentList(callHistorylist);
                                    if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                        Handler handler = displayListener.getDisplayHandler();
                                        if (handler != null) {
                                            handler.sendMessage(handler.obtainMessage(133, Integer.valueOf(0)));
                                        }
                                    }

                                } else if (callHistoryRes.getErrorcode() == 9000
                                        || callHistoryRes.getErrorcode() == 103) {

                                    // Codes 9000 and 103 hand message 145 with the response to the
                                    // UI through sendResponseMessageToUI and close the progress
                                    // dialog. The activity must be a FragmentActivity for that
                                    // cast.
                                    sendResponseMessageToUI(req, getMessage(145, callHistoryRes));
                                    Util.dismissProgressDialog(((FragmentActivity) activity).getSupportFragmentManager());

                                } else {
                                    // Other codes empty the list, the grouped table and the
                                    // observers. The error is shown at once for a separateReq
                                    // request; otherwise it is stored on the batch under key 4 for
                                    // getErrorMessage.
                                    callHistorylist = null;
                                    clearRecentCallDetailList();
                                    getRecentCallObserver().clearAndAddAll(callHistorylist);
                                    if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                        Util.showErrorDialog(activity, callHistoryRes.getErrordesc(), true);
                                    } else {
                                        batchRequest.setErrorMessageState(4, callHistoryRes.getErrordesc());
                                    }
                                }
                            } else if (msg.arg1 == 102) {
                                if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                    String message = callHttpResponse.getHttpErrorMessage();
                                    Util.showErrorDialog(activity, message, true);
                                } else {
                                    batchRequest.setErrorMessageState(4, "networkerror");
                                }

                            }
                        } else if (msg.arg1 == 102) {
                            if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                String message = callHttpResponse.getHttpErrorMessage();
                                Util.showErrorDialog(activity, message, true);
                            } else {
                                batchRequest.setErrorMessageState(4, "networkerror");
                            }

                        }
                    }
                }
            }
		} else if (what == 15) {
            // Voicemail reply, handled like call history. Code 0 stamps Util.timeVoiceRefreshed,
            // replaces vmList, notifies the observers and regroups by sender. A separateReq
            // request also sends message 134 when a displayListener is set. Errors are stored
            // under key 15.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest res = (AbstractHttpRequest) msg.obj;
                if (res != null) {
                    VMGetHttpResponse vmGetResponse = (VMGetHttpResponse) res.getResponseData();
                    if (vmGetResponse != null) {
                        if (msg.arg1 == 101) {
                            VoiceMailGet vmResponseData = vmGetResponse.getVmgetResponse();
                            if (vmResponseData != null) {
                                if (vmResponseData.getErrorcode() == 0) {
                                    Util.timeVoiceRefreshed = SystemClock.uptimeMillis();
                                    vmList = vmResponseData.getVmlist();
                                    getVoiceMailObserver().clearAndAddAll(vmList);
                                    clearVoiceMailDetailList();
                                    updateVoiceMailList(vmList);
                                    if (res.getId() != null && res.getId().equalsIgnoreCase("separateReq")) {
                                        if (displayListener != null) {
                                            Handler handler = displayListener.getDisplayHandler();
                                            if (handler != null)
                                                handler.sendMessage(handler.obtainMessage(134, Integer.valueOf(0)));
                                        }
                                    }

                                } else if (vmResponseData.getErrorcode() == 9000
                                        || vmResponseData.getErrorcode() == 103) {

                                    sendResponseMessageToUI(res, getMessage(145, vmResponseData));
                                    Util.dismissProgressDialog(((FragmentActivity) activity).getSupportFragmentManager());
                                } else {
                                    vmList = null;
                                    getVoiceMailObserver().clearAndAddAll(vmList);
                                    clearVoiceMailDetailList();
                                    if (res.getId() != null && res.getId().equalsIgnoreCase("separateReq")) {
                                        Util.showErrorDialog(activity, vmResponseData.getErrordesc(), true);
                                    } else {
                                        batchRequest.setErrorMessageState(15,
                                                vmResponseData.getErrordesc());
                                    }
                                }
                            }
                        } else if (msg.arg1 == 102) {
                            if (res.getId() != null && res.getId().equalsIgnoreCase("separateReq")) {
                                String message = vmGetResponse.getHttpErrorMessage();
                                Util.showErrorDialog(activity, message, true);
                            } else {
                                batchRequest.setErrorMessageState(15, "networkerror");
                            }

                        }
                    }
                }
            }
		} else if (what == 9) {
            // Contact-query reply, reached through the left panel's batch. Code 0 replaces
            // contactDetailList and dispatches message 105 with the response to the activity's
            // display handler synchronously. It does not push the list to the contact observers;
            // updateData does that.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest loginRes = (AbstractHttpRequest) msg.obj;
                if (loginRes != null) {
                    ContactQueryHttpResponse contactResponse = (ContactQueryHttpResponse) loginRes.getResponseData();
                    if (contactResponse != null) {
                        if (msg.arg1 == 101) {
                            ContactQueryResponse contact = contactResponse.getContactQueryResponse();
                            if (contact != null) {
                                if (contact.getErrorcode() == 0) {
                                    contactDetailList = contact.getDetailList();

                                    if (activity != null && activity instanceof DisplayListener) {
                                        Handler handler = ((DisplayListener) activity).getDisplayHandler();
                                        handler.dispatchMessage(handler.obtainMessage(105, contact));
                                    }
                                } else {
                                    // Codes 9000 and 103 go to sendToUI. Any other code, a missing
                                    // payload or an HTTP failure stores an error on the batch
                                    // under key 9, so this branch expects batchRequest to be set.
                                    if (contact.getErrorcode() == 9000
                                            || contact.getErrorcode() == 103) {
                                        sendToUI(contact);
                                    } else {
                                        batchRequest.setErrorMessageState(9,
                                                contact.getErrordesc());
                                    }
                                }
							} else {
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
		} else if (what == 33) {

            // Registration reply. The PhoneDetail is read back from the request that carried it.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest res = (AbstractHttpRequest) msg.obj;
                if (res != null) {
                    PhoneDetail detail = ((RegisterSubHttpRequest) res).getData();
                    RegisterSubHttpResponse regisSubRes = (RegisterSubHttpResponse) res.getResponseData();
                    if (regisSubRes != null) {
                        if (msg.arg1 == 101) {
                            RegisterStatus status = regisSubRes.getRegisterStatus();
                            if (status != null) {
                                // On code 0 the phone is marked registered only when the server's
                                // action is register, ignoring case and surrounding spaces. It
                                // then becomes the login-selected phone, and the UI layer's
                                // doAfterRegistration continues the flow. Codes 9000 and 103
                                // dispatch 145 with the request; other codes and HTTP failures
                                // show a dialog.
                                if (status.getErrorcode() == 0) {
                                    String action = status.getAction();
                                    if (action != null && action.trim().equalsIgnoreCase("register")) {
                                        detail.setRegistered(true);
                                    }

                                    DataController.getCommonController().setLoginSelectedPhone(detail);
                                    UIListener uiInstance = DataController.getCommonController().getUIInstance();
                                    uiInstance.doAfterRegistration(activity, detail);
                                } else if (status.getErrorcode() == 9000
                                        || status.getErrorcode() == 103) {
                                    if (activity != null && activity instanceof DisplayListener) {
                                        Handler handler = ((DisplayListener) activity).getDisplayHandler();
                                        handler.dispatchMessage(handler.obtainMessage(145, msg.obj));
                                    }
                                } else {
                                    Util.showErrorDialog(activity, status.getErrordesc(), true);
                                }
                            }
                        } else if (msg.arg1 == 102) {
                            Util.showErrorDialog(activity, regisSubRes.getHttpErrorMessage(), true);
                        }
                    }
                }
            }
		} else if (what == 38) {

            // SMS state-query reply. The new state is written onto the PhoneDetail carried by the
            // request, and the request id chooses the follow-up. The loginActivity id, used by the
            // delayed query in requestSMSStateQuery, gets only the state update.
            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest res = (AbstractHttpRequest) msg.obj;
                if (res != null) {
                    PhoneDetail detail = ((SmsStateQueryHttpRequest) res).getData();

                    BHNLog.d(TAG, "handleMessage() -> PhoneDetail: " + detail);

                    SMSStateQueryHttpResponse smsStateHttpRes = (SMSStateQueryHttpResponse) res.getResponseData();
                    if (smsStateHttpRes != null) {
                        if (msg.arg1 == 101) {
                            SmsStateQuery stateQuery = smsStateHttpRes.getSmsStateQuery();
                            if (stateQuery != null) {
                                if (stateQuery.getErrorcode() == 0) {

                                    int newState = stateQuery.getSmsState();

                                    BHNLog.d(TAG, "handleMessage() -> request ID: " + res.getId());
                                    detail.setSmsState(newState);
                                    BHNLog.d(TAG, "handleMessage() -> setting SMS State to " + newState);

                                    // For the landingPageActivity id, a registered phone first has
                                    // the common controller's right selection cleared, because
                                    // requestRightPanelData skips a phone equal to the right
                                    // selection; it then fetches conversations as a standalone
                                    // batch. An unregistered phone becomes the right selection,
                                    // and message 143 with the phone goes to the activity's
                                    // display handler, or through sendResponseMessageToUI when
                                    // there is no listener.
                                    if (res.getId() != null && res.getId().equalsIgnoreCase("landingPageActivity")) {

                                        if (detail.isSMSStateRegistered()) {
                                            BHNLog.d(TAG, "handleMessage() -> landingPageActivity detail.isSMSStateRegistered()");
                                            BHNLog.d(TAG, "handleMessage() -> calling controller.setRightSelectedPhoneNum(null)");
                                            DataController.getCommonController().setRightSelectedPhoneNum(
                                                    null);
                                            BHNLog.d(TAG, "handleMessage() -> activity = " + activity);
                                            BHNLog.d(TAG, "handleMessage() -> calling requestRightPanelData(false, activity, detail)");
                                            requestRightPanelData(false, activity, detail);
                                        } else {
                                            BHNLog.d(TAG, "handleMessage() -> landingPageActivity NOT detail.isSMSStateRegistered()");
                                            BHNLog.d(TAG, "handleMessage() -> calling controller.setRightSelectedPhoneNum(detail)");
                                            DataController.getCommonController().setRightSelectedPhoneNum(
                                                    detail);
                                            if (activity instanceof DisplayListener) {
                                                displayListener = (DisplayListener) activity;
                                            }
                                            if (displayListener != null) {
                                                Handler handler = displayListener.getDisplayHandler();
                                                if (handler != null) {
                                                    handler.dispatchMessage(handler.obtainMessage(143, detail));
                                                }
                                            } else {
                                                sendResponseMessageToUI(res, getMessage(143, detail));
                                            }
                                        }
                                    } else if (res.getId() != null && res.getId().equalsIgnoreCase("TextMessagesAutoRefresh")) {

                                        // For the TextMessagesAutoRefresh id, a registered phone
                                        // gets a direct conversation request for the right
                                        // selection, or for the login phone when none is set, sent
                                        // with the fragment stored by getSMSList. An unregistered
                                        // phone is handled as in the landingPageActivity case.
                                        if (detail.isSMSStateRegistered()) {
                                            SmsRecentConversationHttpRequest smsRecentReq = new SmsRecentConversationHttpRequest(
                                                    responseHandler);
                                            if (controller.getRightSelectedPhoneNum() == null) {
                                                smsRecentReq.setSubscriber(controller.getLoginSelectedPhone().getNumber());
                                            } else {
                                                smsRecentReq.setSubscriber(controller.getRightSelectedPhoneNum().getNumber());
                                            }
                                            smsRecentReq.setId("separateReq");
                                            sendHttpRequest(smsRecentReq, fragment);
                                        } else {
                                            BHNLog.d(TAG, "handleMessage() -> TextMessagesAutoRefresh detail.isSMSStateRegistered()");
                                            BHNLog.d(TAG, "handleMessage() -> calling controller.setRightSelectedPhoneNum(detail)");
                                            DataController.getCommonController().setRightSelectedPhoneNum(
                                                    detail);
                                            if (activity instanceof DisplayListener) {
                                                displayListener = (DisplayListener) activity;
                                            }
                                            if (displayListener != null) {
                                                Handler handler = displayListener.getDisplayHandler();
                                                if (handler != null)
                                                    handler.dispatchMessage(handler.obtainMessage(143, detail));
                                            } else {
                                                sendResponseMessageToUI(res, getMessage(143, detail));
                                            }
                                        }
                                    }
                                } else if (stateQuery.getErrorcode() == 9000
                                        || stateQuery.getErrorcode() == 103) {
                                    sendToUI(stateQuery);
                                } else {
                                    Util.showErrorDialog(activity, stateQuery.getErrordesc(), true);
                                }
                            }
                        } else if (msg.arg1 == 102) {
                            // HTTP failure shows the error and tells a DisplayListener activity to
                            // update with type 5.
                            Util.showErrorDialog(activity, smsStateHttpRes.getHttpErrorMessage(), true);
                            if (activity instanceof DisplayListener) {
                                ((DisplayListener) activity).updateCommonData(5);
                            }

                        }
                    }
                }
            }
		} else if (what == 29) {

            // Conversation reply. The refresh time is stamped for every successful HTTP reply,
            // even one whose payload carries an error code.
            BHNLog.d(TAG, "handleMessage() -> what == BHNHttpHandler.HTTP_REQUEST_RECENT_SMS_CONVERSATION");

            if (msg.obj instanceof AbstractHttpRequest) {
                AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
                if (req != null) {
                    SmsRecentConversationHttpResponse smsRecentCovnHttpResponse = (SmsRecentConversationHttpResponse) req.getResponseData();
                    if (smsRecentCovnHttpResponse != null) {
                        if (msg.arg1 == 101) {
                            BHNLog.d(TAG, "handleMessage() -> msg.arg1 == BHNHttpHandler.HTTP_STATUS_SUCCESS");
                            Util.timeTextMessageRefreshed = SystemClock.uptimeMillis();
                            SmsRecentConvResponse smsRecetnConvRes = smsRecentCovnHttpResponse.getSmsRecConvResponse();
                            if (smsRecetnConvRes != null) {

                                BHNLog.d(TAG, "handleMessage() -> smsRecetnConvRes.getErrorcode() = " + smsRecetnConvRes.getErrorcode());

                                // Code 0 replaces the list and removes duplicate remote numbers.
                                // Every conversation request in this class uses the separateReq
                                // id, including ones sent inside a batch, so message 138 with the
                                // request reaches a DisplayListener activity in both cases. Codes
                                // 9000 and 103 go to sendToUI; other codes change nothing.
                                if (smsRecetnConvRes.getErrorcode() == 0) {
                                    smsRecentConversationList = smsRecetnConvRes.getSmsRecentList();
                                    groupSmsConversationList();
                                    if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                            if (activity != null) {
                                                if (activity instanceof DisplayListener) {
                                                    Handler handler = ((DisplayListener) activity).getDisplayHandler();

                                                    BHNLog.d(TAG, "handleMessage() -> sending UPDATE_SMS_RECENT_CONVERSATION message to handler: " + activity.getClass());
                                                    handler.dispatchMessage(handler.obtainMessage(138, msg.obj));
                                                } else {
                                                    BHNLog.d(TAG, "handleMessage() -> activity is not instanceof DisplayListener");
                                                }
                                            } else {
                                                BHNLog.d(TAG, "handleMessage() -> activity is null");
                                            }
                                    }
                                } else if (smsRecetnConvRes.getErrorcode() == 9000
                                        || smsRecetnConvRes.getErrorcode() == 103) {
                                    sendToUI(smsRecetnConvRes);
                                }
                            } else {
                                BHNLog.d(TAG, "handleMessage() -> smsRecetnConvRes is null");
                            }
                        } else if (msg.arg1 == 102) {
                            BHNLog.d(TAG, "handleMessage() -> msg.arg1 == BHNHttpHandler.HTTP_STATUS_FAILURE");
                            // HTTP failure shows a dialog for separateReq requests. Any other id
                            // records networkerror on the batch under key 29.
                            if (req.getId() != null && req.getId().equalsIgnoreCase("separateReq")) {
                                String message = smsRecentCovnHttpResponse.getHttpErrorMessage();
                                Util.showErrorDialog(activity, message, true);
                            } else {
                                batchRequest.setErrorMessageState(29,
                                        "networkerror");
                            }

                        } else {
                            BHNLog.d(TAG, "handleMessage() -> msg.arg1 = " + msg.arg1);
                        }
                    } else {
                        BHNLog.d(TAG, "handleMessage() -> smsRecentCovnHttpResponse IS null");
                    }
                } else {
                    BHNLog.d(TAG, "handleMessage() -> req IS null");
                }
            } else {
                BHNLog.d(TAG, "handleMessage() -> msg.obj NOT instanceof AbstractHttpRequest");
            }
		}

        if (what != 45) {
            BHNLog.d(TAG, "handleMessage() -> returning true");
        }
        return true;
	}

	public ArrayList<SmsRecent> getSmsRecentList() {
		return smsRecentList;
	}

	public void setSelectedListItem(ListSelection<?> item) {
		this.selectedListItem = item;
	}

	public ListSelection<?> getSelectedListItem() {
		return this.selectedListItem;
	}

	public void setPhoneList(ArrayList<PhoneDetail> phoneList) {
		this.phoneList = phoneList;
	}

	/**
	 * Returns the short forms of the stored phones, built on the first call and then cached. A
	 * later setPhoneList does not rebuild the cache until cleanData clears it. Returns null when
	 * no phone list has been set.
	 */
	public ArrayList<String> getPhoneList() {
		if (phoneNumOnly == null && phoneList != null) {
			phoneNumOnly = new ArrayList<String>();
			Iterator<PhoneDetail> it = phoneList.iterator();
			while (it.hasNext()) {
				String number = it.next().getNumberToShortString();
				phoneNumOnly.add(number);
			}
		}
		return phoneNumOnly;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Ignores a null or empty list and keeps the current contacts. The old list is cleared before
	 * it is replaced, so any caller still holding it sees it empty.
	 */
	public void setContactList(ArrayList<ContactDetail> list) {
		if (list != null && list.size() > 0) {
			if (contactDetailList != null) {
				contactDetailList.clear();
				contactDetailList = null;
			}

			contactDetailList = list;
		}
	}

	/**
	 * Pairs a selected list item with its position and with the list it came from, given by one of
	 * the four type constants.
	 */
	public static class ListSelection<T> {
		public static final int VOICEMAIL_TYPE = 1;
		public static final int RECENT_TYPE = 2;
		public static final int CONTACT_TYPE = 3;
		public static final int TEXT_MESSAGE_TYPE = 4;
		T t;
		int selectedPosition;
		int type;

		public ListSelection(T t, int selectedPosition, int type) {
			super();
			this.t = t;
			this.selectedPosition = selectedPosition;
			this.type = type;
		}

		public T getData() {
			return t;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Drops the cached lists, the selection, the phone list and the short-number cache. The SMS
	 * conversation list, the grouped tables, the observers and the batch are kept.
	 */
	@Override
	public void cleanData() {
		cleanControllerData();

		if (phoneList != null) {
			phoneList.clear();
			phoneList = null;
		}

		if (phoneNumOnly != null) {
			phoneNumOnly.clear();
			phoneNumOnly = null;
		}
	}

	/**
	 * Contact, voicemail and call-history lists are cleared before being nulled, so holders of the
	 * old references also see them emptied.
	 */
	private void cleanControllerData() {
		if (contactDetailList != null) {
			contactDetailList.clear();
			contactDetailList = null;
		}

		if (vmList != null) {
			vmList.clear();
			vmList = null;
		}

		if (callHistorylist != null) {
			callHistorylist.clear();
			callHistorylist = null;
		}

		if (selectedListItem != null) {
			selectedListItem = null;
		}
	}

	public Hashtable<String, ArrayList<CallHistoryHttpResponse.ReceivedCall>> getDetailedReceivedCallTable() {
		return categorizedReceivedCall;
	}

	public Hashtable<String, ArrayList<VoiceMail>> getDetailedVoiceMailTable() {
		return categorizedVoiceMail;
	}

	/**
	 * Selects calls either by the caller of a sample call or by contact id. With a sample call it
	 * compares from values ignoring case. With a contact id it compares contact ids ignoring case,
	 * and calls without one never match.
	 */
	class RecentPredicate implements Predicate {
		private String contactId;
		private ReceivedCall matchCall;

		public RecentPredicate(ReceivedCall call) {
			this.matchCall = call;
		}

		public RecentPredicate(String contactId) {
			this.contactId = contactId;
		}

		public boolean evaluate(Object object) {
			if (object instanceof ReceivedCall) {
				ReceivedCall call = (ReceivedCall) object;
				if (matchCall != null || contactId == null) {
					if (call.getFrom().equalsIgnoreCase(matchCall.getFrom()))
						return true;
				} else if (call.getContactId() != null && call.getContactId().equalsIgnoreCase(contactId)) {
					return true;
				}
			}

			return false;
		}
	}

	// Groups the calls by caller, taking the first call's caller and recursing on the rest.
	private void updateRecentList(ArrayList<ReceivedCall> receivedCallList) {
		// Example: for calls from X, Y and x, the first pass maps X to [X, x], the recursion on
		// [Y] adds Y to [Y], and the empty remainder stops it. Keys use the first call's spelling,
		// and the recursion depth equals the number of distinct callers.
		if (receivedCallList != null && receivedCallList.size() > 0) {
			ReceivedCall matchCall = receivedCallList.get(0);
			Collection<ReceivedCall> tempCollection = CollectionUtils.select(receivedCallList, new RecentPredicate(
					matchCall));
			ArrayList<ReceivedCall> callList = new ArrayList<ReceivedCall>(tempCollection);

			if (callList != null && callList.size() > 0) {
				if (categorizedReceivedCall == null) {
					categorizedReceivedCall = new Hashtable<String, ArrayList<CallHistoryHttpResponse.ReceivedCall>>();
				}
				// put replaces any earlier group under the same key. The reply handlers clear the
				// table before regrouping.
				categorizedReceivedCall.put(matchCall.getFrom(), callList);
			}

			tempCollection = CollectionUtils.selectRejected(receivedCallList, new RecentPredicate(matchCall));
			ArrayList<ReceivedCall> callList1 = new ArrayList<ReceivedCall>(tempCollection);

			updateRecentList(callList1);
		}
	}

	/**
	 * Matches voicemails the same two ways as RecentPredicate: by the sample's from value, or by
	 * contact id, both ignoring case.
	 */
	class VoiceMailPredicate implements Predicate {

		private String contactId;
		private VoiceMail voicemail;

		public VoiceMailPredicate(VoiceMail mail) {
			this.voicemail = mail;
		}

		public VoiceMailPredicate(String contactId) {
			this.contactId = contactId;
		}

		@Override
		public boolean evaluate(Object object) {
			if (object instanceof VoiceMail) {
				VoiceMail mail = (VoiceMail) object;

				if (voicemail != null || contactId == null) {
					if (mail.getFrom().equalsIgnoreCase(voicemail.getFrom()))
						return true;
				} else if (mail.getContactId() != null && mail.getContactId().equalsIgnoreCase(contactId)) {
					return true;
				}

			}

			return false;
		}
	}

	// Groups the voicemails by sender, taking the first one's sender and recursing on the rest.
	private void updateVoiceMailList(ArrayList<VoiceMail> voiceMailList) {
		// Works like updateRecentList. The first voicemail's sender collects all matching
		// voicemails under its from value, and the remainder is regrouped recursively, one level
		// per distinct sender.
		if (voiceMailList != null && voiceMailList.size() > 0) {
			VoiceMail voicemail = voiceMailList.get(0);

			Collection<VoiceMail> tempCollection = CollectionUtils.select(voiceMailList, new VoiceMailPredicate(
					voicemail));
			ArrayList<VoiceMail> vmList = new ArrayList<VoiceMail>(tempCollection);
			
			if(vmList != null  && vmList.size() > 0){
				if(categorizedVoiceMail == null){
					categorizedVoiceMail = new Hashtable<String, ArrayList<VoiceMail>>();
				}
				categorizedVoiceMail.put(voicemail.getFrom(), vmList);
			}

			tempCollection = CollectionUtils.selectRejected(voiceMailList, new VoiceMailPredicate(voicemail));

			ArrayList<VoiceMail> vmList1 = new ArrayList<VoiceMail>(tempCollection);

			updateVoiceMailList(vmList1);
		}
	}

	/**
	 * A null list is ignored, so this cannot clear the conversations.
	 */
	public void updateSmsConversationList(ArrayList<SmsRecentConversation> smsRecentConvList) {
		if (smsRecentConvList != null) {
            setSmsRecentConversationList(smsRecentConvList);
        }
	}

	private void clearVoiceMailDetailList() {
		if (categorizedVoiceMail != null) {
			categorizedVoiceMail.clear();
		}
	}

	private void clearRecentCallDetailList() {

		if (categorizedReceivedCall != null) {
			categorizedReceivedCall.clear();
		}
	}

	/**
	 * True when any stored call carries the given contact id, false when there is no call history.
	 * It uses the contact-id mode of RecentPredicate, so contactId should be non-null.
	 */
	public boolean isContactAvailableInRecent(String contactId) {
		if (callHistorylist != null) {
			Collection<ReceivedCall> tempCollection = CollectionUtils.select(callHistorylist, new RecentPredicate(
					contactId));

			if (tempCollection != null && tempCollection.size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when any stored voicemail carries the given contact id, using the contact-id mode of
	 * VoiceMailPredicate, so contactId should be non-null.
	 */
	public boolean isContactAvailableInVoicemail(String contactId) {
		if (vmList != null) {
			Collection tempCollection = CollectionUtils.select(vmList, new VoiceMailPredicate(contactId));

			if (tempCollection != null && tempCollection.size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the list and rebuilds the grouped voicemail table but does not notify the voicemail
	 * observers; updateData or a reply does that.
	 */
	public void setVoiceMailList(ArrayList<VoiceMail> vmList) {
		this.vmList = vmList;

		clearVoiceMailDetailList();

		updateVoiceMailList(vmList);
	}

	public DataObserver<VoiceMail> getVoiceMailObserver() {
		if (voicemailObserver == null) {
			voicemailObserver = new DataObserver<VoiceMail>();
		}

		return voicemailObserver;
	}

	public DataObserver<SmsRecentConversation> getSmsConversationObserver() {
		if (smsObserver == null) {
			smsObserver = new DataObserver<SmsRecentConversation>();
		}

		return smsObserver;
	}

	/**
	 * The only observer built in CONTACT_TYPE mode, so contact adapters receive the UI layer's
	 * prepared list.
	 */
	public DataObserver<ContactDetail> getContactDetailObserver() {
		if (contactDetailObserver == null) {
			contactDetailObserver = new DataObserver<ContactDetail>(DataObserver.CONTACT_TYPE);
		}

		return contactDetailObserver;
	}

	public DataObserver<ReceivedCall> getRecentCallObserver() {
		if (recentCallObserver == null) {
			recentCallObserver = new DataObserver<ReceivedCall>();
		}

		return recentCallObserver;
	}

	/**
	 * Logs in for a panel's phone. Panel type 1 is left, 2 is right and 3 is settings. Returns
	 * false only when detail is null or already that panel's selection, and true otherwise.
	 */
	public boolean requestLoginRequest(boolean groupReq, Activity activity, PhoneDetail detail, int argSpinnerPanelType) {
        boolean isRequestSent = false;

        BHNLog.d(TAG, "requestLoginRequest() -> starting");

        if (detail == null ||
                (argSpinnerPanelType == 1 && detail.equals(controller.getLeftSelectedPhoneNum())) ||
                (argSpinnerPanelType == 2 && detail.equals(controller.getRightSelectedPhoneNum())) ||
                (argSpinnerPanelType == 3 && detail.equals(controller.getSettingSelectedPhoneNum()))) {

            BHNLog.d(TAG, "requestLoginRequest() -> returning false");
            return false;
        }

        // The device id comes from TelephonyManager, with ANDROID_ID as the fallback when it is
        // null.
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("net.dallania.gadget.prefs",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String userName = settings.getString("userName", "");
            String password = settings.getString("password", "");

            String uniqueId = null;

            if (userName != null && password != null) {
                if (tm != null)
                    uniqueId = tm.getDeviceId();

                if (uniqueId == null)
                    uniqueId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            String pushToken = activity.getApplicationContext()
                    .getSharedPreferences("net.dallania.gadget.prefs",
                            Context.MODE_PRIVATE).getString("push_token", "");

            // Example: Android release 9 gives the OS string android.9.
            String deviceOS = "android.";
            deviceOS += Build.VERSION.RELEASE;

            this.activity = activity;
            Handler handler = ((Application) activity.getApplicationContext()).getHttpHandler();

            LoginHttpRequest request = new LoginHttpRequest(responseHandler);

            request.setData(userName, password, detail, false, uniqueId, pushToken, deviceOS);
            // The id left, right or settings is what the login branch of handleMessage reads to
            // choose the follow-up request and the fragment to notify.
            request.setId(argSpinnerPanelType == 1 ? "left" : argSpinnerPanelType == 2 ? "right" : "settings");
            Message msg = handler.obtainMessage(request.getRequestId(), request);

            BHNLog.d(TAG, "requestLoginRequest() -> calling handler.sendMessage(msg)");

            handler.sendMessage(msg);
        }

        isRequestSent = true;

        BHNLog.d(TAG, "requestLoginRequest() -> returning " + isRequestSent);
        return isRequestSent;
	}

	/**
	 * Starts an SMS state query with the TextMessagesAutoRefresh id for the right selection, or
	 * for the login phone when none is set, so the reply may fetch conversations. The fragment is
	 * kept for sending that follow-up. Always returns true.
	 */
	public boolean getSMSList(Fragment frag) {
        this.fragment = frag;


        // A fragment that is a DisplayListener receives replies and supplies the activity.
        // Otherwise the fragment's activity becomes the listener, and the activity field keeps its
        // previous value.
        if (frag instanceof DisplayListener) {
            this.displayListener = (DisplayListener) frag;
            this.activity = frag.getActivity();
        } else if (frag != null) {
			this.displayListener = (DisplayListener) frag.getActivity();
		}

        String requestID = "TextMessagesAutoRefresh";

        PhoneDetail detail = controller.getRightSelectedPhoneNum();
        if (detail != null) {
            SmsStateQueryHttpRequest smsStateQueryReq = new SmsStateQueryHttpRequest(responseHandler);
            smsStateQueryReq.setId(requestID);
            smsStateQueryReq.setData(detail);
            smsStateQueryReq.setSubscriber(detail.getNumber());
            sendHttpRequest(smsStateQueryReq, activity);
        } else {
            SmsStateQueryHttpRequest smsStateQueryReq = new SmsStateQueryHttpRequest(responseHandler);
            smsStateQueryReq.setId(requestID);
            smsStateQueryReq.setData(controller.getLoginSelectedPhone());
            smsStateQueryReq.setSubscriber(controller.getLoginSelectedPhone().getNumber());
            sendHttpRequest(smsStateQueryReq, activity);
        }

        return true;
    }

    /**
     * Requests call history on its own with the separateReq id, so the reply updates the list and
     * signals the listener with 133. The subscriber is the left selection, else the number-screen
     * selection; with neither, no subscriber is set.
     */
    public void retrieveRecentCall(Fragment frag) {
        if (frag instanceof DisplayListener) {
            this.displayListener = (DisplayListener) frag;
        } else if (frag != null) {
            this.displayListener = (DisplayListener) frag.getActivity();
        }


        CallHistoryHttpRequest callHistoryRequest = new CallHistoryHttpRequest(responseHandler);
        callHistoryRequest.setId("separateReq");
        callHistoryRequest.setData(true);
        if (controller.getLeftSelectedPhoneNum() != null) {
            callHistoryRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
        } else {
            if (controller.getNumScreenSelectedPhoneNum() != null) {
                callHistoryRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));

            }
        }
        sendHttpRequest(callHistoryRequest, frag);
    }

	/**
	 * Requests voicemail on its own with the separateReq id, so the reply signals the listener
	 * with 134. The subscriber is chosen the same way as for call history.
	 */
	public void retrieveVoicemail(Fragment frag) {

		if (frag instanceof DisplayListener) {
            this.displayListener = (DisplayListener) frag;
        }
		else if (frag != null) {
			this.displayListener = (DisplayListener) frag.getActivity();
        }

		
		VMGetHttpRequest request = new VMGetHttpRequest(responseHandler);
	    request.setData(true, true);
		request.setId("separateReq");
		if(controller.getLeftSelectedPhoneNum() != null) {
		    request.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
        } else {
            if (controller.getNumScreenSelectedPhoneNum() != null) {
                request.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
            }
        }

		sendHttpRequest(request, frag);
	}

    /**
     * Queues a contact query for the left panel when detail differs from the current left
     * selection, and records it as the requested left number. In group mode it appends to the
     * existing batchRequest, which requestData creates first; otherwise it builds, tags as left
     * and sends its own batch. Returns whether a query was queued.
     */
    public boolean requestLeftPanelData(boolean groupReq, Activity activity, PhoneDetail detail) {
        Handler handler;
        boolean isRequestSent = false;

        if (detail != null) {
            String number = detail.getNumber();
            if (!detail.equals(controller.getLeftSelectedPhoneNum())) {
                DataController.getCommonController().setLeftRequestedNumber(detail);

                if (!groupReq) {
                    this.activity = activity;
                    batchRequest = new BatchHttpRequest(responseHandler);
                }

                handler = ((Application) activity.getApplicationContext()).getHttpHandler();

                ContactQueryHttpRequest contactRequest = new ContactQueryHttpRequest();
                contactRequest.setData("0");
                contactRequest.setSubscriber(number);
                batchRequest.addHttpRequest(contactRequest);

                if (!groupReq) {
                    batchRequest.setTag(new PhoneNumberType("left", detail));
                    Message msg = handler.obtainMessage(batchRequest.getRequestId(), batchRequest);
                    handler.sendMessage(msg);
                }
                isRequestSent = true;
            }
        }

        return isRequestSent;
    }

    /**
     * Fragment variant, which takes the activity and the listener from the fragment. An
     * unregistered phone triggers an SMS state query in standalone mode and returns false in group
     * mode. A registered phone gets a conversation request in the current batch or in a new batch
     * tagged right.
     */
    public boolean requestRightPanelData(boolean groupRequest, Fragment frag, PhoneDetail detail) {
        boolean isRequestSent = false;
		Handler handler;
		if (detail == null) {
			return false;
        }

        String number = detail.getNumber();
		if (detail.equals(controller.getRightSelectedPhoneNum())) {
			return false;
        }

		this.activity = frag.getActivity();
		
		if (frag instanceof DisplayListener) {
            this.displayListener = (DisplayListener) frag;
        } else if (frag != null) {
			this.displayListener = (DisplayListener) frag.getActivity();
        }

		
		if (!groupRequest && !detail.isSMSStateRegistered()) {
            requestSMSStateQuery(activity, detail, null);
            isRequestSent = true;
        } else if (groupRequest && !detail.isSMSStateRegistered()) {
			return false;
        } else {
            if (!groupRequest) {
                batchRequest = new BatchHttpRequest(responseHandler);
            }

			handler = ((Application) activity.getApplicationContext()).getHttpHandler();

            SmsRecentConversationHttpRequest smsRecentReq = new SmsRecentConversationHttpRequest();
            smsRecentReq.setId("separateReq");
            smsRecentReq.setSubscriber(number);
            batchRequest.addHttpRequest(smsRecentReq);

            if (!groupRequest) {
                batchRequest.setTag(new PhoneNumberType("right", detail));
                Message msg = handler.obtainMessage(batchRequest.getRequestId(), batchRequest);
                handler.sendMessage(msg);
            }
            isRequestSent = true;
        }

        return isRequestSent;

    }

    /**
     * Activity variant. Unlike the fragment variant, an unregistered phone triggers a separate SMS
     * state query in group mode too and reports true, although nothing joins the batch. Phones
     * equal to the right selection are skipped.
     */
    public boolean requestRightPanelData(boolean groupRequest, Activity activity, PhoneDetail detail) {
		Handler handler;
		boolean isRequestSent = false;
		
		if (detail != null) {
            String number = detail.getNumber();
            if(!detail.equals(controller.getRightSelectedPhoneNum())) {
                if (!detail.isSMSStateRegistered()) {
                    requestSMSStateQuery(activity, detail, null);
                    isRequestSent = true;
                } else {
                    if (!groupRequest) {
                        this.activity = activity;
                        batchRequest = new BatchHttpRequest(responseHandler);
                    }

                    handler = ((Application) activity.getApplicationContext()).getHttpHandler();

                    SmsRecentConversationHttpRequest smsRecentReq = new SmsRecentConversationHttpRequest();
                    smsRecentReq.setSubscriber(number);
                    smsRecentReq.setId("separateReq");
                    batchRequest.addHttpRequest(smsRecentReq);
                    if (!groupRequest) {
                        batchRequest.setTag(new PhoneNumberType("right", detail));
                        Message msg = handler.obtainMessage(batchRequest.getRequestId(), batchRequest);
                        handler.sendMessage(msg);

                    }
                    isRequestSent = true;
                }
            }
        }
		
		return isRequestSent;
	}
	/**
	 * Drops the batch, so later getErrorMessage calls return an empty string.
	 */
	public void clearBatchRequest(){
		if(batchRequest != null){
			batchRequest = null;
		}
	}

    /**
     * With a phone, sends a state query tagged landingPageActivity, whose reply decides whether to
     * fetch conversations. With null, it ends the landing-page loading: it stops the loading bar,
     * closes the progress dialog and lets the UI layer continue with spinner type 0. Then, 100 ms
     * later, it queries the login phone's state with the loginActivity id, whose reply only stores
     * the state.
     */
    public void requestSMSStateQuery(Activity activity, PhoneDetail detail,
            ArrayList<PhoneDetail> list) {
        if (detail == null) {

            Util.stopLoadingBar();
            int spinnerType = 0;


            if (activity != null) {
                Util.dismissProgressDialog(((FragmentActivity) activity).getSupportFragmentManager());
                UIListener uiInstance = DataController.getCommonController().getUIInstance();
                uiInstance.doAfterLandingPageRequest(this, spinnerType, activity);
            }

                try {
                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one. An exception raised while scheduling is only logged.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            SmsStateQueryHttpRequest smsStateQueryReq = new SmsStateQueryHttpRequest(
                                    responseHandler);
                            smsStateQueryReq.setId("loginActivity");
                            smsStateQueryReq.setData(DataController.getCommonController().getLoginSelectedPhone());
                            smsStateQueryReq.setSubscriber(DataController.getCommonController().getLoginSelectedPhone()
                                    .getNumber());
                            sendHttpRequest(smsStateQueryReq, activity);

                        }

                    }, 100);

                } catch (Exception e) {
                    BHNLog.d(TAG, "requestSMSStateQuery() -> caught exception: " + e.getMessage());
                }
        } else {
            String requestID = "landingPageActivity";

            SmsStateQueryHttpRequest smsStateQueryReq = new SmsStateQueryHttpRequest(responseHandler);
            smsStateQueryReq.setId(requestID);
            smsStateQueryReq.setData(detail);
            smsStateQueryReq.setSubscriber(detail.getNumber());
            sendHttpRequest(smsStateQueryReq, activity);

        }

    }

    /**
     * Asks the server to change the phone's SMS state, with a null phone falling back to the
     * login-selected one. The action follows the current state: 2 activates, 0 or 1 registers, and
     * any other state sends no action. A successful reply queries the state again.
     */
    public void requestSMSStateChange(Activity activity, PhoneDetail detail) {

        BHNLog.d(TAG, "requestSMSStateChange() -> starting");

        if (detail == null) {
            BHNLog.d(TAG, "requestSMSStateChange() -> detail == null");
            detail = DataController.getCommonController().getLoginSelectedPhone();
        }

        BHNLog.d(TAG, "requestSMSStateChange() -> detail: " + detail);

        SmsStateChangeHttpRequest smsStateChangeReq = new SmsStateChangeHttpRequest(responseHandler);
        smsStateChangeReq.setSubscriber(detail.getNumber());

        BHNLog.d(TAG, "requestSMSStateChange() -> detail.getSmsState(): " + detail.getSmsState());

        if (detail.getSmsState() == 2) {
            BHNLog.d(TAG, "requestSMSStateChange() -> SmsState(): SMS_STATE_AUTO_TN_REGISTERED");
            BHNLog.d(TAG, "requestSMSStateChange() -> calling smsStateChangeReq.setAction(\"activate\")");
            smsStateChangeReq.setAction("activate");
        } else if (detail.getSmsState() == 0
                || detail.getSmsState() == 1) {
            BHNLog.d(TAG, "requestSMSStateChange() -> calling smsStateChangeReq.setAction(\"register\")");
            smsStateChangeReq.setAction("register");
        }

        smsStateChangeReq.setData(detail);

        BHNLog.d(TAG, "requestSMSStateChange() -> calling sendHttpRequest()");

        sendHttpRequest(smsStateChangeReq, activity);

        BHNLog.d(TAG, "requestSMSStateChange() -> ending");
    }

    /**
     * Fetches conversations for the right selection, or for the login phone when none is set,
     * passing the pushed remote number and the background flag to the request. It is sent with the
     * fragment from getSMSList when there is one, and with the activity otherwise.
     */
    public void retrieveSMSRecentMessage(boolean isBackgroundRequest, String remoteNumber) {

        BHNLog.d(TAG, "retrieveSMSRecentMessage() -> starting");
        BHNLog.d(TAG, "retrieveSMSRecentMessage() -> isBackgroundRequest = " + isBackgroundRequest);
        BHNLog.d(TAG, "retrieveSMSRecentMessage() -> remoteNumber = " + remoteNumber);


        if (controller != null) {

            PhoneDetail selectedPhone = controller.getRightSelectedPhoneNum();

            if (selectedPhone == null)
                selectedPhone = controller.getLoginSelectedPhone();

            if (selectedPhone != null) {

                BHNLog.d(TAG, "retrieveSMSRecentMessage() -> selectedPhone = " + selectedPhone.toString());

                SmsRecentConversationHttpRequest smsRecentReq = new SmsRecentConversationHttpRequest(responseHandler);
                smsRecentReq.setSubscriber(selectedPhone.getNumber());
                smsRecentReq.setId("separateReq");
                smsRecentReq.setPushRemoteNumber(remoteNumber);
                smsRecentReq.setBackgroundRequest(isBackgroundRequest);

                if (fragment != null) {
                    BHNLog.d(TAG, "retrieveSMSRecentMessage() -> calling sendHttpRequest(smsRecentReq, fragment)");
                    sendHttpRequest(smsRecentReq, fragment);
                } else {
                    BHNLog.d(TAG, "retrieveSMSRecentMessage() -> fragment is NULL, calling sendHttpRequest(smsRecentReq, activity)");
                    sendHttpRequest(smsRecentReq, activity);
                }
            } else {
                BHNLog.d(TAG, "retrieveSMSRecentMessage() -> selectedPhone is NULL");
            }
        } else {
            BHNLog.d(TAG, "retrieveSMSRecentMessage() -> controller is NULL");
        }

        BHNLog.d(TAG, "retrieveSMSRecentMessage() -> ending");
    }

    /**
     * Delivers message 145 (invalid session) synchronously to the activity's display handler. Does
     * nothing when the activity is not a DisplayListener.
     */
    private void sendToUI(Object obj) {
        if (activity != null && activity instanceof DisplayListener) {
            Handler handler = ((DisplayListener) activity).getDisplayHandler();
            handler.dispatchMessage(handler.obtainMessage(145, obj));
        }
    }

}

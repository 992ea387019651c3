/*
 * Parses an XML recent-messages reply into a SmsRecentResponse that holds one SmsRecent for each
 * active sms element under sms_recent. processXml reads the error code and description first. Only
 * when the code is 0 does it pass each sms element to parseSmsData, keeping the active ones.
 * parseSmsData reads the children in a fixed forward order, marks messages of type S as sent and
 * URL-decodes the message text. On failure the response state is set to false, and the response
 * gets an empty list if it had none.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.bhnlib.utils.LogDump;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SmsRecentHttpResponse extends AbstractHttpResponse {

	private static final String TAG = "SmsRecentHttpResponse";

	/**
	 * Filled by processXml; it is null before processXml runs, or when parsing fails before the
	 * response object is built.
	 */
	public SmsRecentResponse smsRecentResponse;

	public SmsRecentResponse getSmsRecentResponse() {
		return smsRecentResponse;
	}

	public SmsRecentHttpResponse(AbstractHttpRequest request,
			HttpResponse response) {
		super(request, response);
	}

	@Override
	CommonResponse processJson() {
		// JSON replies are not parsed; null is returned.
		return null;
	}

	@Override
	CommonResponse processXml() {

		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// A malformed document throws here, before smsRecentResponse is rebuilt, so the catch
			// block returns the previous value, which is null on a first call.
			vg.parse(true);

			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/sms_recent");
			smsRecentResponse = new SmsRecentResponse();
			if (ap.evalXPath() != -1) {
				// errordesc is looked up from the cursor left by this step, so it must follow
				// errorcode. A non-numeric code makes parseInt throw and sends control to the
				// catch block.
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					smsRecentResponse.setErrorCode(Integer.parseInt(vn
							.toString(vn.getText())));
				}

				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					smsRecentResponse.setErrorDesc(vn.toString(vn.getText()));
				}

			}

			ap.selectXPath("/sms_recent/sms");
			ArrayList<SmsRecent> recentSmsList = new ArrayList<SmsRecent>();
			// Any non-zero code skips the items and leaves the list empty.
			if (smsRecentResponse.errorcode == 0) {
				while (ap.evalXPath() != -1) {
					SmsRecent newNode = parseSmsData(vn);
					// let only active SMS recent be added to list
					if (newNode.isActive) {
						recentSmsList.add(newNode);
					}
					// Brings the cursor back from the child where parseSmsData ended to the sms
					// element before the next evalXPath.
					vn.toElement(VTDNav.PARENT);
				}
			}

			// The list is attached only after the loop. An exception while reading items leaves it
			// unset, and the catch block then replaces it with an empty one, discarding the items
			// already read.
			smsRecentResponse.setSmsRecentList(recentSmsList);
			setHttpResponseState(LibUtils.isSuccessResponse(smsRecentResponse
					.getErrorcode()));
		} catch (Exception e) {
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
			// Gives callers a non-null list whenever a response object exists, and marks the reply
			// as failed.
			if (smsRecentResponse != null
					&& smsRecentResponse.getSmsRecentList() == null) {
				smsRecentResponse.setSmsRecentList(new ArrayList<SmsRecent>());
			}
			setHttpResponseState(false);
		}
		return smsRecentResponse;
	}

	/**
	 * @param vn
	 * @throws Exception
	 */
	private SmsRecent parseSmsData(VTDNav vn) throws Exception {
		SmsRecent recentSms = new SmsRecent();
		recentSms.setId(vn.toString(vn.getAttrVal("id")));

		if (vn.toElement(VTDNav.FIRST_CHILD, "subscriber")) {
			recentSms.setSubscriberNo(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "remote_number")) {
			recentSms.setRemoteNo(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "datetime")) {
			recentSms.setDateTime(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "date")) {
			recentSms.setDate(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "time")) {
			recentSms.setTime(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "type")) {
			String temp = vn.toString(vn.getText());
			recentSms.setType(temp);
			// Only type S, in either case, marks a sent message; every other type, including an
			// empty one, counts as not sent.
			if (temp.equalsIgnoreCase("S")) {
				recentSms.setSentMessage(true);
			} else {
				recentSms.setSentMessage(false);
			}
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "status")) {
			recentSms.setStatus(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "active")) {
			String temp = vn.toString(vn.getText());
			// Only Y, in either case, marks the item active. Without an active element, isActive
			// keeps the default false and processXml drops the item.
			if (temp != null && temp.equalsIgnoreCase("Y")) {
				recentSms.setActive(true);
			} else {
				recentSms.setActive(false);
			}
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "message")) {
			// Decoded here because SmsRecent.setMessage stores its text unchanged, unlike the
			// conversation item's setter.
			String message = LibUtils.getURLDecodedString(vn.toString(vn
					.getText()));
			recentSms.setMessage(message);
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_id")) {
			recentSms.setSms_id(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "from")) {
			recentSms.setFrom(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "ph_type")) {
			recentSms.setPhType(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_nickname")) {
			// Stored as given; here the from text is kept raw and is not split into names.
			recentSms.setNickName(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_image")) {
			recentSms.setContactImagerUrl(vn.toString(vn.getText()));
		}
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_audio")) {
			recentSms.setContactAudio(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "contact_id")){
			recentSms.setContactId(vn.toString(vn.getText()));
		}

		// Logs each parsed item's active flag and message text, including inactive items that
		// processXml later drops.
		LogDump.d("SMS_CONVERSATION_LIST", "SMS status :  "
				+ ((recentSms.isActive) ? "Y   " : "N   ") + "SMS_MESSAGE :"
				+ recentSms.getMessage());
		return recentSms;
	}

	public static class SmsRecentResponse extends CommonResponse {
		/**
		 * Set by processXml. It holds only active items and is empty when the code is not 0 or
		 * when parsing fails after the response object was built.
		 */
		private ArrayList<SmsRecent> smsRecentList;

		/**
		 * @return the smsRecentList
		 */
		public ArrayList<SmsRecent> getSmsRecentList() {
			return smsRecentList;
		}

		/**
		 * @param smsRecentList
		 *            the smsRecentList to set
		 */
		public void setSmsRecentList(ArrayList<SmsRecent> smsRecentList) {
			this.smsRecentList = smsRecentList;
		}

	}

	/**
	 * One sms item: isSentMessage is derived from the type text and isActive from the active text.
	 * SmsRecentConversation.contactChatList holds items of this type.
	 */
	public static class SmsRecent extends EditItem {
		private String id;
		private String subscriberNo;
		private String remoteNo;
		private String dateTime;
		private String date;
		private String time;
		private String type;
		private String status;
		private String message;
		private String sms_id;
		private String from;
		private String phType;
		private boolean isActive;
		private boolean isSentMessage;
		private String nickName;
		private String contactImagerUrl;
		private String contactAudio;
		private String contactId;

		/**
		 * @return the isSentMessage
		 */
		public boolean isSentMessage() {
			return isSentMessage;
		}

		/**
		 * @param isSentMessage
		 *            the isSentMessage to set
		 */
		public void setSentMessage(boolean isSentMessage) {
			this.isSentMessage = isSentMessage;
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return the subscriberNo
		 */
		public String getSubscriberNo() {
			return subscriberNo;
		}

		/**
		 * @param subscriberNo
		 *            the subscriberNo to set
		 */
		public void setSubscriberNo(String subscriberNo) {
			this.subscriberNo = subscriberNo;
		}

		/**
		 * @return the remoteNo
		 */
		public String getRemoteNo() {
			return remoteNo;
		}

		/**
		 * @param remoteNo
		 *            the remoteNo to set
		 */
		public void setRemoteNo(String remoteNo) {
			this.remoteNo = remoteNo;
		}

		/**
		 * @return the dateTime
		 */
		public String getDateTime() {
			return dateTime;
		}

		/**
		 * @param dateTime
		 *            the dateTime to set
		 */
		public void setDateTime(String dateTime) {
			this.dateTime = dateTime;
		}

		/**
		 * @return the date
		 */
		public String getDate() {
			return date;
		}

		/**
		 * @param date
		 *            the date to set
		 */
		public void setDate(String date) {
			this.date = date;
		}

		/**
		 * @return the time
		 */
		public String getTime() {
			return time;
		}

		/**
		 * @param time
		 *            the time to set
		 */
		public void setTime(String time) {
			this.time = time;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}

		/**
		 * @param status
		 *            the status to set
		 */
		public void setStatus(String status) {
			this.status = status;
		}

		/**
		 * @return the isActive
		 */
		public boolean isActive() {
			return isActive;
		}

		/**
		 * @param isActive
		 *            the isActive to set
		 */
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * @param message
		 *            the message to set
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the sms_id
		 */
		public String getSms_id() {
			return sms_id;
		}

		/**
		 * @param sms_id
		 *            the sms_id to set
		 */
		public void setSms_id(String sms_id) {
			this.sms_id = sms_id;
		}

		/**
		 * @return the from
		 */
		public String getFrom() {
			return from;
		}

		/**
		 * @param from
		 *            the from to set
		 */
		public void setFrom(String from) {
			this.from = from;
		}

		/**
		 * @return the phType
		 */
		public String getPhType() {
			return phType;
		}

		/**
		 * @param phType
		 *            the phType to set
		 */
		public void setPhType(String phType) {
			this.phType = phType;
		}

		/**
		 * @return the nickName
		 */
		public String getNickName() {
			return nickName;
		}

		/**
		 * @param nickName
		 *            the nickName to set
		 */
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		/**
		 * @return the contactImagerUrl
		 */
		public String getContactImagerUrl() {
			return contactImagerUrl;
		}

		/**
		 * @param contactImagerUrl
		 *            the contactImagerUrl to set
		 */
		public void setContactImagerUrl(String contactImagerUrl) {
			this.contactImagerUrl = contactImagerUrl;
		}

		/**
		 * @return the contactAudio
		 */
		public String getContactAudio() {
			return contactAudio;
		}

		/**
		 * @param contactAudio
		 *            the contactAudio to set
		 */
		public void setContactAudio(String contactAudio) {
			this.contactAudio = contactAudio;
		}
		public void setContactId(String contactId) {
			this.contactId = contactId;
		}
		public String getContactId() {
			return contactId;
		}
	}

}

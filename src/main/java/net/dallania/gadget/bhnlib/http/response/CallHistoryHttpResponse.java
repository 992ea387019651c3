package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Implements a response object for calling History http request, contains all computed informations of the request pertaining to its call history
 */
public class CallHistoryHttpResponse extends AbstractHttpResponse {

	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = CallHistoryHttpResponse.class.getSimpleName();

	// ========================================================================
	// Fields
	// ========================================================================
	private CallHistoryResponse callHistoryResponse;

	// ========================================================================
	// Getters
	// ========================================================================
	public CallHistoryResponse getCallHistoryResponse() {
		return callHistoryResponse;
	}

	// ========================================================================
	// Constructors
	// ========================================================================
	public CallHistoryHttpResponse(AbstractHttpRequest request, HttpResponse httpResponse) {
		super(request, httpResponse);
	}

	// ------------------------------------------------------------------------

	@Override
	protected CommonResponse processJson() {
		return null;
	}

	// ------------------------------------------------------------------------

	/**
	 * Implement this method to parse the received data
	 */
	protected CommonResponse processXml() {
		// Parses a CallDetails document into a CallHistoryResponse. callHistoryResponse is
		// assigned only after every call has parsed, so any exception (bad XML, a non-numeric
		// errorcode or id) returns the previous value and keeps no partial list.
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// true turns on namespace awareness in the VTD-XML parser.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/CallDetails");
			
			CallHistoryResponse resp = new CallHistoryResponse();
			if (ap.evalXPath() != -1) {
				// A named FIRST_CHILD or NEXT_SIBLING move goes to the first matching element at
				// that level and leaves the cursor in place if none matches, so errordesc is only
				// found when errorcode was present.
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode"))
					resp.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc"))
					resp.setErrorDesc(vn.toString(vn.getText()));
			}

			ap.selectXPath("/CallDetails/receivedCall");
			// errorcode stays -1 when no errorcode element was read, so the list is built only for
			// an explicit 0 and otherwise the detail list stays null.
			if (resp.errorcode == 0) {
				ArrayList<ReceivedCall> callList = new ArrayList<ReceivedCall>();
				while ((ap.evalXPath()) != -1) {
					ReceivedCall aRecentcall = getRecentCallDetail(vn);
					callList.add(aRecentcall);
					// The detail reader leaves the cursor on a child of receivedCall; moving back
					// up lets the next evaluation step on to the following receivedCall.
					vn.toElement(VTDNav.PARENT);
				}
				resp.setDetailList(callList);
			}
			callHistoryResponse = resp;
			setHttpResponseState(LibUtils.isSuccessResponse(resp.getErrorcode()));
		} catch (Exception e) {
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return callHistoryResponse;
	}

	// ------------------------------------------------------------------------

	/**
	 * Reads one received call from the element the navigator is positioned on.
	 */
	public ReceivedCall getRecentCallDetail(VTDNav vn) throws Exception {
		ReceivedCall aRecentCall = new ReceivedCall();
		// get attr
		aRecentCall.setReceivedCall(Integer.parseInt(vn.toString(vn.getAttrVal("id"))));
		// get the from attr in terms of ^^, ^ and + symbols
		boolean hasFrom = vn.toElement(VTDNav.FIRST_CHILD, "from");
		if (hasFrom) {
			// from encodes the name: "^^" ends a nickname, "^" separates last from first name, "+"
			// stands for a space. Example: "Bo^^Smith^Ann+Lee" gives nickname "Bo", last name
			// "Smith" and first name "Ann Lee"; from itself is kept with only "+" replaced.
			String from = vn.toString(vn.getText());	
			aRecentCall.setFrom(from.replace("+", " "));
			if (from.contains("^^")) {
				// split with nickname
				String[] splitString = from.trim().split("\\^\\^");
				// A trailing "^^" leaves one piece, since split drops trailing empty strings, so
				// "Bo^^" is a nickname only.
				if (splitString.length > 1) {
					// nickname
					aRecentCall.setContact_nickname(splitString[0].replace("^",
							""));
					from = splitString[1].replace("+", " ");
					if (from.contains("^")) {
						String[] splitName = from.split("\\^");
						// With "Smith^" the split yields one piece, so the whole text becomes the
						// first name.
						if (splitName != null && splitName.length > 1) {
							aRecentCall.setFirstName(splitName[1].replace("+",
									" "));
							aRecentCall.setLastName(splitName[0].replace("+",
									" "));
						} else {
							aRecentCall.setFirstName(from.replace("^", ""));
						}
					} else {
						aRecentCall.setFirstName(from.replace("^", ""));
					}
				} else {
					// nickname only
					aRecentCall.setContact_nickname(from.replace("^", ""));
				}
			} else if (from.contains("^")) {
				// split with firstname and lastname
				String[] splitName = from.split("\\^");
				if (splitName != null && splitName.length > 1) {
					aRecentCall
							.setFirstName(splitName[1].replace("+", " "));
					aRecentCall.setLastName(splitName[0].replace("+", " "));
				} else {
					aRecentCall.setFirstName(from.replace("^", ""));
				}
			} else {
				aRecentCall.setFirstName(from.replace("^", ""));
			}
		}
		// get date + time
		if (vn.toElement(hasFrom ? VTDNav.NEXT_SIBLING : VTDNav.FIRST_CHILD, "datetime"))
			aRecentCall.setDatetime(vn.toString(vn.getText()));
		// get date
		if (vn.toElement(VTDNav.NEXT_SIBLING, "date"))
			aRecentCall.setDate(vn.toString(vn.getText()));
		// get time
		if (vn.toElement(VTDNav.NEXT_SIBLING, "time"))
			aRecentCall.setTime(vn.toString(vn.getText()));
		// get phNo
		if (vn.toElement(VTDNav.NEXT_SIBLING, "phNo"))
			aRecentCall.setPhNo(vn.toString(vn.getText()));
		// get phType
		if (vn.toElement(VTDNav.NEXT_SIBLING, "phType"))
			aRecentCall.setPhType(vn.toString(vn.getText()));
		// get callId from server
		if (vn.toElement(VTDNav.NEXT_SIBLING, "callId"))
			aRecentCall.setCallId(vn.toString(vn.getText()));
		// get nick-name
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_nickname"))
			aRecentCall.setContact_nickname(vn.toString(vn.getText()));
		// get image from server
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_image"))
			aRecentCall.setContact_image(vn.toString(vn.getText()));
		// get audio from server
		if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_audio"))
			aRecentCall.setContact_audio(vn.toString(vn.getText()));
		return aRecentCall;
	}

	// ========================================================================
	// Classes
	// ========================================================================
	public static class CallHistoryResponse extends CommonResponse {
		/**
		 * Details of call
		 */
		private ArrayList<ReceivedCall> receivedCallList;

		public ArrayList<ReceivedCall> getDetailList() {
			return receivedCallList;
		}

		public void setDetailList(ArrayList<ReceivedCall> detailList) {
			this.receivedCallList = detailList;
		}
	}
	
	// ========================================================================
	// Inner Classes
	// ========================================================================
	public static class ReceivedCall extends EditItem {
		/**
		 * ID of recieved call
		 */
		private int receivedCall;
		/**
		 * name of caller
		 */
		private String from;

		private String datetime;

		private String date;

		private String time;
		/**
		 * phone number
		 */
		private String phNo;
		/**
		 * category^^^00000006 
		 */
		private String phType;
		/**
		 * phone category
		 */
		private String phoneCategory;
		/**
		 * contact id
		 */
		private String contactId;
		/**
		 * call id
		 */
		private String callId;
		/**
		 * short name on mobile
		 */
		private String contact_nickname;
		/**
		 * Nick name image
		 */
		private String contact_image;
		/**
		 * Nick name audio
		 */
		private String contact_audio;

		private String firstName;

		private String lastName;

		/**
		 * @return id of recieved call
		 */
		public int getReceivedCall() {
			return receivedCall;
		}

		public void setReceivedCall(int receivedCall) {
			this.receivedCall = receivedCall;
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
		 * 
		 * @return the date and time in one String from BHN Server
		 */
		public String getDatetime() {
			return datetime;
		}

		public void setDatetime(String datetime) {
			this.datetime = datetime;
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
		 * @return the phNo
		 */
		public String getPhNo() {
			return phNo;
		}

		/**
		 * @param phNo
		 *            the phNo to set
		 */
		public void setPhNo(String phNo) {
			this.phNo = phNo;
		}

		/**
		 * @return the phType
		 */
		public String getPhType() {
			return phType;
		}

		/**
		 * Stores the phone type and splits it into phone category and contact id.
		 */
		public void setPhType(String phType) {
			this.phType = phType;
			// Example: "home^^^42" gives phone category "home" and contact id "42". With fewer
			// than two pieces both keep their earlier values.
			String[] temp = phType.split("\\^\\^\\^");
			if (temp != null && temp.length >= 2) {
				this.phoneCategory = temp[0];
				this.contactId = temp[1];
			}
		}

		/**
		 * @return phoneCategory
		 */
		public String getPhoneCategory() {
			return phoneCategory;
		}

		/**
		 * @return contactId
		 */
		public String getContactId() {
			return contactId;
		}

		/**
		 * @return the callId
		 */
		public String getCallId() {
			return callId;
		}

		/**
		 * @param callId
		 *            the callId to set
		 */
		public void setCallId(String callId) {
			this.callId = callId;
		}

		/**
		 * @return the contact_nickname
		 */
		public String getContact_nickname() {
			return contact_nickname;
		}

		/**
		 * @param contact_nickname
		 *            the contact_nickname to set
		 */
		public void setContact_nickname(String contact_nickname) {
			this.contact_nickname = contact_nickname;
		}

		/**
		 * @return the contact_image
		 */
		public String getContact_image() {
			return contact_image;
		}

		/**
		 * @param contact_image
		 *            the contact_image to set
		 */
		public void setContact_image(String contact_image) {
			this.contact_image = contact_image;
		}

		/**
		 * @return the contact_audio
		 */
		public String getContact_audio() {
			return contact_audio;
		}

		/**
		 * @param contact_audio
		 *            the contact_audio to set
		 */
		public void setContact_audio(String contact_audio) {
			this.contact_audio = contact_audio;
		}

		/**
		 * @return the firstName
		 */
		public String getFirstName() {
			return firstName;
		}

		/**
		 * @param firstName
		 *            the firstName to set
		 */
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		/**
		 * @return the lastName
		 */
		public String getLastName() {
			return lastName;
		}

		/**
		 * @param lastName
		 *            the lastName to set
		 */
		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		@Override
		public boolean equals(Object o) {
			// Two calls are equal when both callIds are set and match ignoring case; if either is
			// null the result is false.
			ReceivedCall obj = (ReceivedCall) o;
			if (obj.callId != null && this.callId != null) {
				return obj.callId.equalsIgnoreCase(this.callId);
			} else {
				return false;
			}
		}
	}
}

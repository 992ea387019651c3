/*
 * Parses an SMS-send XML reply into a SmsSendResponse, which is held in the public smsSendResponse
 * field and returned from processXml; processJson yields null. processXml builds a VTD-XML
 * navigator over responseData and reads errorcode and errordesc under the sms_send root. Only when
 * the stored error code is 0 does it go back to the root and read the subscriber and the message
 * fields. The field is assigned before any child is read, so an exception after that point is
 * logged and the partly filled object is returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Represent SmsSend url response. This class is returned from SmsSend url.
 */
public class SmsSendHttpResponse extends AbstractHttpResponse {

	/**
	 * LOG Tag
	 */
	private static final String TAG = "SmsSendHttpResponse";

	/**
	 * Sms send status
	 */
	public SmsSendResponse smsSendResponse;

	public SmsSendHttpResponse(AbstractHttpRequest req, HttpResponse res) {
		super(req, res);
	}

	public SmsSendResponse getSmsSendResponse() {
		return smsSendResponse;
	}

	public void setSmsSendResponse(SmsSendResponse smsSendResponse) {
		this.smsSendResponse = smsSendResponse;
	}

	@Override
	CommonResponse processJson() {
		return null;
	}

	@Override
	CommonResponse processXml() {
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);

			/**
			 * Select xpath with focus on "sms_send" element.
			 */
			ap.selectXPath("/sms_send");
			smsSendResponse = new SmsSendResponse();
			// Read the error code and description first.
			if (ap.evalXPath() != -1) {

				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					// Integer.parseInt throws NumberFormatException on text such as "abc". The
					// catch below logs it, and errordesc and every later field stay unset.
					smsSendResponse.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				}
				// The search starts from the errorcode element. If errorcode was absent, the
				// cursor is still on the root, which has no siblings, so errordesc is not read
				// either.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					smsSendResponse.setErrorDesc(vn.toString(vn.getText()));
				}
			}
			// Check whether we have a successful response to read more.
			if (smsSendResponse.getErrorcode() == 0) {
				// After the reads above, the cursor sits on errordesc or errorcode. It is returned
				// to the root and the XPath is re-selected, which resets the AutoPilot so that
				// evalXPath lands on sms_send again.
				vn.toElement(VTDNav.ROOT);
				ap.selectXPath("/sms_send");
				if (ap.evalXPath() != -1) {
					// The subscriber is looked up by name from the first child. The lookups below
					// search forward from there and stay put when a name is absent, so
					// remote_number, time, type, status, active, message and sms_id must appear in
					// that order; one placed earlier is skipped.
					vn.toElement(VTDNav.FIRST_CHILD);
					// matchElement tests the first child itself, which a NEXT_SIBLING search would
					// skip. For example, with children errorcode, errordesc, subscriber, the first
					// test fails and the sibling search finds subscriber.
					if (vn.matchElement("subscriber") || vn.toElement(VTDNav.NEXT_SIBLING, "subscriber")) {
						smsSendResponse.setSubscriber(vn.toString(vn.getText()));
					}
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "remote_number")) {
					smsSendResponse.setRemote_number(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "time")) {
					smsSendResponse.setSmsSendTime(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "type")) {
					smsSendResponse.setType(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "status")) {
					smsSendResponse.setStatus(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "active")) {
					smsSendResponse.setActive(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "message")) {
					smsSendResponse.setMessage(vn.toString(vn.getText()));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_id")) {
					smsSendResponse.setSms_id(vn.toString(vn.getText()));
				}
			}

		} catch (Exception e) {
			// Only a debug log is written; the caller gets no exception, just whatever response
			// was built so far.
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return smsSendResponse;
	}

	/**
	 * Entity/things returned from smsSend function.
	 */
	public static class SmsSendResponse extends CommonResponse {

		public String date;
		/**
		 * This field is shared by setTime and setSmsSendTime, so the time element read in
		 * processXml is visible through both getTime and getSmsSendTime.
		 */
		public String time;
		public String fName;
		public String lName;
		public String nickName;

		public String datetime;
		public String subscriber;
		public String remote_number;
		public String type;
		public String status;
		public String active;
		public String message;
		public String sms_id;

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getfName() {
			return fName;
		}

		public void setfName(String fName) {
			this.fName = fName;
		}

		public String getlName() {
			return lName;
		}

		public void setlName(String lName) {
			this.lName = lName;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getSubscriber() {
			return subscriber;
		}

		public void setSubscriber(String subscriber) {
			this.subscriber = subscriber;
		}

		public String getRemote_number() {
			return remote_number;
		}

		public void setRemote_number(String remote_number) {
			this.remote_number = remote_number;
		}

		public String getDatetime() {
			return datetime;
		}

		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getActive() {
			return active;
		}

		public void setActive(String active) {
			this.active = active;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			// The message is stored URL-decoded through LibUtils.getURLDecodedString, so
			// getMessage returns the decoded text rather than the raw element value.
			this.message = LibUtils.getURLDecodedString(message);
		}

		public String getSms_id() {
			return sms_id;
		}

		public void setSms_id(String sms_id) {
			this.sms_id = sms_id;
		}

		public void setSmsSendTime(String time) {
			this.time = time;
		}

		public String getSmsSendTime() {
			return time;
		}
	}

}

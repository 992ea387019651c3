/*
 * Turns the server's XML reply to an SMS-enable request into a CallerIDSmsEnableStatus, kept in a
 * field and returned by processXml; processJson yields null. A first pass under the SMS_enable
 * root reads the error code and the element after it, and only a code of 0 leads to a second pass
 * for the status flag, the two phone numbers and the non-contacts flag. The parsed code then sets
 * the response state through LibUtils.isSuccessResponse.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallerIDSmsEnableHttpResponse extends AbstractHttpResponse {
	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = CallerIDSmsEnableHttpResponse.class.getSimpleName();

	// ========================================================================
	// Fields
	// ========================================================================
	private CallerIDSmsEnableStatus enableStatus;

	// ========================================================================
	// Getters / Setters
	// ========================================================================
	public CallerIDSmsEnableStatus getCallerIDSmsEnableStatus() {
		return enableStatus;
	}

	// ========================================================================
	// Constructors
	// ========================================================================
	public CallerIDSmsEnableHttpResponse(AbstractHttpRequest request, HttpResponse httpResponse) {
		super(request, httpResponse);
	}

	// ========================================================================
	// Methods
	// ========================================================================

	@Override
	CommonResponse processJson() {
		return null;
	}

	@Override
	CommonResponse processXml() {
		CallerIDSmsEnableHttpResponse.CallerIDSmsEnableStatus returnData;
		try {
			VTDGen vg = new VTDGen();
			// With no bytes the method returns at once: the error code stays -1, the description
			// is fixed text and the response state is left unset.
			if (responseData == null || responseData.length == 0) {
				this.enableStatus = new CallerIDSmsEnableStatus();
				this.enableStatus.errorDesc = "0 bytes received";
				return this.enableStatus;
			}
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/SMS_enable");
			CallerIDSmsEnableStatus resp = new CallerIDSmsEnableStatus();
			if (ap.evalXPath() != -1) {
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					// Integer.parseInt throws on blank or non-numeric text, which ends the whole
					// parse in the catch block and makes the method return null.
					resp.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				// Moves to whichever element follows, whatever its name, and takes its text as the
				// description; with no next sibling, or no error code, the description is left
				// unset.
				if (vn.toElement(VTDNav.NEXT_SIBLING))
					resp.setErrorDesc(vn.toString(vn.getText()));
				}
			}
			// Only an exact 0 reads the settings; a missing errorcode keeps -1, so they all stay
			// at their defaults.
			if (resp.getErrorcode() == 0) {
				// Re-running the path moves the cursor from the child it was left on back to the
				// root element.
				ap.selectXPath("/SMS_enable");
				if (ap.evalXPath() != -1) {
					if (vn.toElement(VTDNav.FIRST_CHILD, "sms_status"))
						resp.setEnabled(vn.toString(vn.getText()).equalsIgnoreCase("enabled"));
					// Each lookup scans the siblings after the last element found, so these must
					// follow in this order; if sms_status is absent the cursor stays on the root,
					// which has no siblings, and the phones and flag are left unset too.
					if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_phone"))
						resp.setPhone1(vn.toString(vn.getText()));
					if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_phone2"))
						resp.setPhone2(vn.toString(vn.getText()));
					// Only the exact text "1" sets true; "0", "true" or anything else sets false.
					if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_noncontacts"))
						resp.setSmsNonContacts(vn.toString(vn.getText()).equalsIgnoreCase("1"));
				}
			}
			this.enableStatus = resp;
			setHttpResponseState(LibUtils.isSuccessResponse(resp.getErrorcode()));
			returnData = this.enableStatus;
		} catch (Exception e) {
			// A failure returns null, even when the field was set before the exception.
			BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
			returnData = null;
		}
		return returnData;
	}

	// ========================================================================
	// Inner Classes
	// ========================================================================
	public static class CallerIDSmsEnableStatus extends CommonResponse {
		private boolean enabled;

		private String phone1;

		private String phone2;

		private boolean smsNonContacts;

		private String subscriber;

		/**
		 * @return the subscriber
		 */
		public String getSubscriber() {
			return subscriber;
		}

		/**
		 * @param argSubscriber
		 *            the subscriber to set
		 */
		public void setSubscriber(String argSubscriber) {
			subscriber = argSubscriber;
		}

		/**
		 * @return the enabled
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * @param argEnabled
		 *            the enabled to set
		 */
		public void setEnabled(boolean argEnabled) {
			enabled = argEnabled;
		}

		/**
		 * @return the phone1
		 */
		public String getPhone1() {
			return phone1;
		}

		/**
		 * @param argPhone1
		 *            the phone1 to set
		 */
		public void setPhone1(String argPhone1) {
			phone1 = argPhone1;
		}

		/**
		 * @return the phone2
		 */
		public String getPhone2() {
			return phone2;
		}

		/**
		 * @param argPhone2
		 *            the phone2 to set
		 */
		public void setPhone2(String argPhone2) {
			phone2 = argPhone2;
		}

		/**
		 * @return the smsNonContacts
		 */
		public boolean isSmsNonContacts() {
			return smsNonContacts;
		}

		/**
		 * @param argSmsNonContacts
		 *            the smsNonContacts to set
		 */
		public void setSmsNonContacts(boolean argSmsNonContacts) {
			smsNonContacts = argSmsNonContacts;
		}
	}
}

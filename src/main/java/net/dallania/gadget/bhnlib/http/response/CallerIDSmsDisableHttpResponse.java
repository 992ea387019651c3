/*
 * Turns the server's XML reply to an SMS-disable request into a CallerIdSmsDisableStatus, kept in
 * a field and returned by processXml; processJson yields null. The error code and description
 * under the SMS_disable root are read first, and only a code of 0 leads to a second pass over the
 * same root for subscriber and sms_status. The parsed code then sets the response state through
 * LibUtils.isSuccessResponse.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallerIDSmsDisableHttpResponse extends AbstractHttpResponse {
	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = CallerIDSmsDisableHttpResponse.class.getSimpleName();

	// ========================================================================
	// Fields
	// ========================================================================
	private CallerIdSmsDisableStatus disableStatus;

	// ========================================================================
	// Getters / Setters
	// ========================================================================
	public CallerIdSmsDisableStatus getCallerIDSmsDisableStatus() {
		return disableStatus;
	}

	// ========================================================================
	// Constructors
	// ========================================================================
	public CallerIDSmsDisableHttpResponse(AbstractHttpRequest request, HttpResponse httpResponse) {
		super(request, httpResponse);
	}
	
	// ========================================================================
	// Methods
	// ========================================================================

	@Override
	CommonResponse processJson() {
		return null;
	}

	// ------------------------------------------------------------------------

	@Override
	CommonResponse processXml() {
		CallerIDSmsDisableHttpResponse.CallerIdSmsDisableStatus returnData;
		try {
			VTDGen vg = new VTDGen();
			// An empty body returns before parsing: the status gets a fixed description, its error
			// code stays at the CommonResponse default of -1, and the response state is not set.
			if (responseData == null || responseData.length == 0) {
				this.disableStatus = new CallerIdSmsDisableStatus();
				this.disableStatus.errorDesc = "0 bytes received";
				return this.disableStatus;
			}
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			// The path is absolute, so it matches only when the root element is SMS_disable;
			// otherwise the code stays -1 and the subscriber pass is skipped.
			ap.selectXPath("/SMS_disable");
			CallerIdSmsDisableStatus resp = new CallerIdSmsDisableStatus();
			if (ap.evalXPath() != -1) {
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode"))
					resp.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				// If errorcode was missing, the cursor is still on the root, which has no
				// siblings, so errordesc is then left unset too.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc"))
					resp.setErrorDesc(vn.toString(vn.getText()));
			}
			if (resp.getErrorcode() == 0) {
				// The path is selected and evaluated again to put the cursor back on the root,
				// since the error reads left it on a child element.
				ap.selectXPath("/SMS_disable");
				if (ap.evalXPath() != -1) {
					if (vn.toElement(VTDNav.FIRST_CHILD, "subscriber"))
						resp.setSubscriber(vn.toString(vn.getText()));
					// Case is ignored, so "Enabled" gives true and any other text, such as
					// "disabled", gives false; with no sms_status the flag stays false.
					if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_status"))
						resp.setEnabled(vn.toString(vn.getText()).equalsIgnoreCase("enabled"));
				}
			}
			this.disableStatus = resp;
			setHttpResponseState(LibUtils.isSuccessResponse(resp.getErrorcode()));
			returnData = this.disableStatus;
		} catch (Exception e) {
			// Reached on unparsable XML or a non-numeric errorcode; the method then returns null
			// whatever the field already holds.
			BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
			returnData = null;
		}
		return returnData;
	}

	// ========================================================================
	// Inner Classes
	// ========================================================================
	public static class CallerIdSmsDisableStatus extends CommonResponse {
		private boolean status;

		private String subscriber;

		// ------------------------------------------------------------------------

		public void setSubscriber(String argString) {
			this.subscriber = argString;
		}

		public String getSubscriber() {
			return subscriber;
		}

		// ------------------------------------------------------------------------

		public void setEnabled(boolean status) {
			this.status = status;
		}

		public boolean isEnabled() {
			return status;
		}
	}
}

/*
 * Parses a CFWD_enable XML reply into a CallForwardEnable holding the error code, description,
 * status and phone, and sets the success flag from the error code. Parsing runs during super();
 * callForwardEnable has no initializer, so the value set there outlives the constructor. If the
 * root element has another name, the loop never runs, and an empty CallForwardEnable is still
 * stored and returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallForwardEnableHttpResponse extends AbstractHttpResponse {

	private static final String TAG = "CallForwardEnableHttpResponse";

	private CallForwardEnable callForwardEnable;
	public CallForwardEnable getCallForwardEnable() {
		return callForwardEnable;
	}

	public CallForwardEnableHttpResponse(AbstractHttpRequest req,
			HttpResponse resp) {
		super(req, resp);
	}

	@Override
	protected CommonResponse processJson() {
		return null;
	}

	@Override
	protected CommonResponse processXml() {
		CallForwardEnable cfwdStatus = null;
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// Malformed XML or a non-numeric errorcode throws before the field is assigned. In
			// that case the catch only logs, and the method returns the still-unset field.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/CFWD_enable");
			cfwdStatus = new CallForwardEnable();
			while (ap.evalXPath() != -1) {
				// The children are located by forward sibling searches in a fixed order
				// (errorcode, errordesc, status, phone). A child placed before one already found
				// is skipped, and a missing one leaves the cursor where the previous search
				// stopped.
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					int t = vn.getText();
					String errorCode = vn.toString(t);
					cfwdStatus.setErrorCode(Integer.parseInt(errorCode));
				}

				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					int t = vn.getText();
					cfwdStatus.setErrorDesc(vn.toString(t));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "status")) {
					int t = vn.getText();
					cfwdStatus.setStatus(vn.toString(t));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "phone")) {
					int t = vn.getText();
					cfwdStatus.setPhone(vn.toString(t));
				}
				// Restores the cursor to the matched element before the next XPath evaluation.
				vn.toElement(VTDNav.PARENT);
			}
			this.callForwardEnable = cfwdStatus;
			setHttpResponseState(LibUtils
					.isSuccessResponse(cfwdStatus.getErrorcode()));

		} catch (Exception e) {
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return callForwardEnable;
	}

	public static class CallForwardEnable extends CommonResponse {
		private String status;
		private String phone;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

	}
}

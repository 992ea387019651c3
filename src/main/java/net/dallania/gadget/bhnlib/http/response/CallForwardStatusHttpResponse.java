/*
 * Parses a CFWD_status XML reply into a CallForwardStatus holding the error code, description,
 * status and phone, and sets the success flag from the error code. Parsing runs during super();
 * callForwardStatus has no initializer, so the value set there survives the constructor, and an
 * initializer would reset it to null. If the root element is not CFWD_status, an empty object is
 * still stored and returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallForwardStatusHttpResponse extends AbstractHttpResponse {

	private static final String TAG = "CallForwardStatusHttpResponse";

	private CallForwardStatus callForwardStatus;

	public CallForwardStatus getCallForwardStatus() {
		return callForwardStatus;
	}

	public CallForwardStatusHttpResponse(AbstractHttpRequest req,
			HttpResponse resp) {
		super(req, resp);
	}

	@Override
	protected CommonResponse processJson() {
		return null;
	}

	@Override
	protected CommonResponse processXml() {
		CallForwardStatus cfwdStatus = null;
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// A parse failure or a non-numeric errorcode is only logged, and the method then
			// returns the field, which is still unset because it is assigned only after the loop.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/CFWD_status");
			cfwdStatus = new CallForwardStatus();
			while (ap.evalXPath() != -1) {
				// The fields must appear in the order errorcode, errordesc, status, phone, because
				// each NEXT_SIBLING search moves only forward from the current element; an absent
				// field is skipped and keeps the cursor in place.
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
				// Moves back to the matched element so that the next evalXPath starts from it.
				vn.toElement(VTDNav.PARENT);
			}
			this.callForwardStatus = cfwdStatus;
			setHttpResponseState(LibUtils
					.isSuccessResponse(cfwdStatus.getErrorcode()));
		} catch (Exception e) {
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return callForwardStatus;
	}

	public static class CallForwardStatus extends CommonResponse {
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

/*
 * Parses a CFWD_disable XML reply into a CallForwardDisable holding the error code, description
 * and status, and sets the success flag from the error code. Parsing runs during super();
 * callForwardDisable has no initializer, so the value stored there survives the constructor, and
 * adding an initializer would erase it. JSON replies produce no result object.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallForwardDisableHttpResponse extends AbstractHttpResponse {
	
	private static final String TAG = "CallForwardDisableHttpResponse";

	private CallForwardDisable callForwardDisable;
	public CallForwardDisable getCallForwardDisable() {
		return callForwardDisable;
	}

	public CallForwardDisableHttpResponse(AbstractHttpRequest req,
			HttpResponse resp) {
		super(req, resp);
	}

	@Override
	protected CommonResponse processJson() {
		return null;
	}

	@Override
	protected CommonResponse processXml() {
		CallForwardDisable cfwdStatus = null;
		try{
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// The parse is namespace aware. Malformed XML, or an errorcode that Integer.parseInt
			// rejects, throws into the catch, which returns null and leaves the success flag
			// unchanged.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/CFWD_disable");
			cfwdStatus = new CallForwardDisable();
			while (ap.evalXPath() != -1) {
				// Each NEXT_SIBLING search moves forward from the current element, so errordesc
				// must follow errorcode, and status must follow errordesc or errorcode. An element
				// that appears earlier is not found.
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
				// Returns the cursor to the matched element so that the next evalXPath call
				// continues from a consistent position.
				vn.toElement(VTDNav.PARENT);
			}		
			this.callForwardDisable = cfwdStatus;
			setHttpResponseState(LibUtils
					.isSuccessResponse(cfwdStatus.getErrorcode()));
		}catch(Exception e){
			BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
			return null;
		}
		return callForwardDisable;
	}
	
	public static class CallForwardDisable extends CommonResponse {
		private String status;

		public void setStatus(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

	}
}

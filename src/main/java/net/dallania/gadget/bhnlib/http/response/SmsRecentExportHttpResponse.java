/*
 * Parses the reply to an export request. It reads only the error code and description under the
 * sms_recent root into a SmsRecentResponse and sets the response state from that code.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SmsRecentExportHttpResponse extends AbstractHttpResponse {

	private static final String TAG = "SmsRecentExportHttpResponse";

	public SmsRecentResponse smsRecentResponse;

	public SmsRecentResponse getSmsRecentResponse() {
		return smsRecentResponse;
	}

	public SmsRecentExportHttpResponse(AbstractHttpRequest request,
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
			vg.parse(true);

			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/sms_recent");
			smsRecentResponse = new SmsRecentResponse();
			if (ap.evalXPath() != -1) {
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					smsRecentResponse.setErrorCode(Integer.parseInt(vn
							.toString(vn.getText())));
				}

				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					smsRecentResponse.setErrorDesc(vn.toString(vn.getText()));
				}

			}

			setHttpResponseState(LibUtils.isSuccessResponse(smsRecentResponse
					.getErrorcode()));
		} catch (Exception e) {
			// Failures are only logged: the state stays unset, and the response is null if parsing
			// failed before it was built.
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return smsRecentResponse;
	}

	/**
	 * Adds nothing to CommonResponse; only the error fields are filled.
	 */
	public static class SmsRecentResponse extends CommonResponse {
	}

}

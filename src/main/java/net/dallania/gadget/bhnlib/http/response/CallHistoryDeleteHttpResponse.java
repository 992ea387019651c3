/*
 * Parses a CallHistoryDelete XML reply, which carries only an error code and a description, and
 * sets the success flag from the code. Parsing runs inside super(), and callHistoryDelete has no
 * initializer, so the value stored there survives the constructor. An exception is logged and
 * leaves the field unset.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class CallHistoryDeleteHttpResponse extends AbstractHttpResponse {
	
	private static final String TAG = "CallHistoryDeleteHttpResponse";
	private CallHistoryDelete callHistoryDelete;
	
	public CallHistoryDelete getCallHistoryDeleteStatus(){
		return callHistoryDelete;
	}
	
	public CallHistoryDeleteHttpResponse(AbstractHttpRequest req, HttpResponse resp) {
		super(req, resp);
	}

	@Override
	protected CommonResponse processJson() {
		return null;
	}

	@Override
	protected CommonResponse processXml(){
		CallHistoryDelete response = null;
		try{
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/CallHistoryDelete");
			response = new CallHistoryDelete();
			// Only the first match is read, unlike the loops in the call-forward parsers; with no
			// match, an empty object is stored and returned.
			if (ap.evalXPath() != -1) {
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					int t = vn.getText();
					String errorCode = vn.toString(t);
					response.setErrorCode(Integer.parseInt(errorCode));				
				}
				// errordesc is found only if it comes after errorcode, since the search moves
				// forward from the current element.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					int t = vn.getText();
					response.setErrorDesc(vn.toString(t));	
				}
			}
			callHistoryDelete = response;
			setHttpResponseState(LibUtils.isSuccessResponse(response.getErrorcode()));
		}catch(Exception e){
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return callHistoryDelete;
	}

	/**
	 * Holds only the inherited error code and description.
	 */
	public static class CallHistoryDelete extends CommonResponse {
		
	}
}

/*
 * Turns the server's XML reply to a click-to-dial request into a Click2DialStatus holding only an
 * error code and description, kept in a field and returned by processXml; processJson yields null.
 * The parsed code sets the response state through LibUtils.isSuccessResponse.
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
 * Implements a response object for click to dial http request, contains all
 * computed informations of the request pertaining to how the click to dial
 * request has been interpreted by the server.
 */
public class ClickToDialHttpResponse extends AbstractHttpResponse {
	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = ClickToDialHttpResponse.class.getSimpleName();
	
	// ========================================================================
	// Fields
	// ========================================================================
	private Click2DialStatus clickToDialStatus;
	
	// ========================================================================
	// Getters / Setter
	// ========================================================================
	public Click2DialStatus getClickToDialStatus() {
		// Null until processXml has completed a parse or seen an empty body.
		return clickToDialStatus;
	}

	// ========================================================================
	// Constructors
	// ========================================================================
	public ClickToDialHttpResponse(AbstractHttpRequest request,
			HttpResponse httpResponse) {
		super(request, httpResponse);
	}
	
	// ========================================================================
	// Methods
	// ========================================================================
	@Override
	protected CommonResponse processJson() {
		return null;
	}
	
	// ------------------------------------------------------------------------

	@Override
	protected CommonResponse processXml() {
		try {
			VTDGen vg = new VTDGen();
			// An empty body returns at once with a fixed description, an error code left at -1 and
			// no response state set.
			if (responseData == null
					|| responseData.length == 0) {
				this.clickToDialStatus = new Click2DialStatus();
				this.clickToDialStatus.errorDesc = "0 bytes received";
				return this.clickToDialStatus;
			}
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			// Matches only when the root element is click2dial; if not, the returned status
			// carries the default code -1 and no description.
			ap.selectXPath("/click2dial");
			Click2DialStatus resp = new Click2DialStatus();
			if (ap.evalXPath() != -1) {
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode"))
					resp.setErrorCode(Integer.parseInt(vn
							.toString(vn.getText())));
				// When errorcode is absent the cursor remains on the root, which has no siblings,
				// so errordesc is not read either.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc"))
					resp.setErrorDesc(vn.toString(vn.getText()));
			}
			clickToDialStatus = resp;
			setHttpResponseState(LibUtils.isSuccessResponse(resp.getErrorcode()));
		} catch (Exception e) {
			// On a parse error or non-numeric code the field is not reassigned, so the method
			// returns its earlier value, which is null on a first call.
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return clickToDialStatus;
	}
	
	// ========================================================================
	// Inner Classes
	// ========================================================================
	public static class Click2DialStatus extends CommonResponse {

	}

}

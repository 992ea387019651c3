/*
 * Turns the server's XML reply to a contact-delete request into a ContactDeleteStatus holding the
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
 * Implements a response object for contact delete http request, contains all
 * computed informations of the request pertaining to how the contact delete
 * request has been interpreted by the server.
 */
public class ContactDeleteHttpResponse extends AbstractHttpResponse {
	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = ContactDeleteHttpResponse.class.getSimpleName();
	
	// ========================================================================
	// Fields
	// ========================================================================
	private ContactDeleteStatus contactDeleteStatus;
	
	// ========================================================================
	// Getters / Setters
	// ========================================================================
	
	public ContactDeleteStatus getContactDeleteStatus() {
		// Null until processXml has built a status.
		return contactDeleteStatus;
	}

	// ========================================================================
	// Constructors
	// ========================================================================
	public ContactDeleteHttpResponse(AbstractHttpRequest request,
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
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/contact_del");
			// Each evalXPath moves the cursor to the next match, returning -1 at the end; with an
			// absolute root path there is at most one, so one status is built.
			while ((ap.evalXPath()) != -1) {
				contactDeleteStatus = new ContactDeleteStatus();
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					String errorCode = vn.toString((vn.getText()));
					// parseInt throws on blank or non-numeric text, abandoning the parse with the
					// new status holding -1.
					contactDeleteStatus.setErrorCode(Integer
							.parseInt(errorCode));
				}
				// Found only after a matched errorcode; from the root, which has no siblings, this
				// lookup fails.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					contactDeleteStatus.setErrorDesc(vn.toString(vn.getText()));
				}
				// Returns the cursor to the matched element so the AutoPilot's next search starts
				// from the right node.
				vn.toElement(VTDNav.PARENT);
			}
			setHttpResponseState(LibUtils.isSuccessResponse(contactDeleteStatus.getErrorcode()));
		} catch (Exception e) {
			// Failures are only logged; the field is returned as it stands, possibly from a
			// previous call or partly filled.
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return contactDeleteStatus;
	}

	// ========================================================================
	// Inner Classes
	// ========================================================================
	/**
	 * Keeps the status information of contact delete operation.
	 */
	public static class ContactDeleteStatus extends CommonResponse {
		
	}

}

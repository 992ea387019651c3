/*
 * Turns the server's XML reply to a contact-add request into a ContactAddStatus with the error
 * code, description and the server's contact id, kept in a field and returned by processXml;
 * processJson yields null. The code read last sets the response state through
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

/**
 * Implements a response object for contact add http request, contains all
 * computed informations of the request pertaining to how the contact add
 * request has been interpreted by the server.
 */
public class ContactAddHttpResponse extends AbstractHttpResponse {
	
	// ========================================================================
	// Constants
	// ========================================================================
	private static final String TAG = ContactAddHttpResponse.class.getSimpleName();
	
	// ========================================================================
	// Fields
	// ========================================================================
	private ContactAddStatus status;

	// ========================================================================
	// Getters / Setter
	// ========================================================================
	public ContactAddStatus getContactAddStatus() {
		return status;
	}
	
	// ========================================================================
	// Constructors
	// ========================================================================

	public ContactAddHttpResponse(AbstractHttpRequest request,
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

			ap.selectXPath("/contact_add");
			// evalXPath moves the cursor onto each match and returns -1 when none are left; an
			// absolute root path matches at most once, so the body runs no more than once.
			while ((ap.evalXPath()) != -1) {
				// A fresh status per match replaces any object from an earlier call of this
				// method.
				status = new ContactAddStatus();
				if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
					String errorCode = vn.toString((vn.getText()));
					status.setErrorCode(Integer.parseInt(errorCode));
				}
				if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
					status.setErrorDesc(vn.toString(vn.getText()));
				}
				// Looked for only among siblings after the cursor, so contact_id must follow
				// errorcode or errordesc; if errorcode was missing the cursor sits on the root and
				// finds nothing.
				if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_id")) {
					status.setContact_id(vn.toString(vn.getText()));
				}
				// Brings the cursor back from the child to the matched element so the AutoPilot
				// can resume its search from there.
				vn.toElement(VTDNav.PARENT);
			}
			setHttpResponseState(LibUtils.isSuccessResponse(status.getErrorcode()));
		} catch (Exception e) {
			// On unparsable XML or a non-numeric code the method still returns the field, which
			// may hold a partly filled status.
			BHNLog.d(TAG, "caught exception: " + e.getMessage());
		}
		return status;
	}
	
	// ========================================================================
	// Inner Classes
	// ========================================================================
	/**
	 * Keeps the status of contact add operation.
	 */
	public static class ContactAddStatus extends CommonResponse {
		/**
		 * unique contact id on server
		 */
		private String contact_id;

		/**
		 * @return the contact_id
		 */
		public String getContact_id() {
			return contact_id;
		}

		/**
		 * @param contact_id
		 *            the contact_id to set
		 */
		public void setContact_id(String contact_id) {
			this.contact_id = contact_id;
		}
	}
}

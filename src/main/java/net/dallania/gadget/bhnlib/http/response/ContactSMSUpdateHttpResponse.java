/*
 * Parses the XML reply to a contact SMS update into a ContactSmsUpdateStatus that holds only an
 * error code and description, and records whether the call succeeded. processXml indexes
 * responseData with VTD and moves to the contact_sms_update root. It reads errorcode, then its
 * next sibling errordesc, and passes the code to LibUtils.isSuccessResponse to set the response
 * state. processJson returns null.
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
 * Http Response of update contact sms.
 * 
 * sample response
 * 
 * &lt;contact_sms_update&gt;
 * &lt;errorcode&gt;[errorcode]&lt;/errorcode&gt;
 * &lt;errordesc&gt;[errordesc]&lt;/errordesc&gt;
 * &lt;/contact_sms_update&gt;
 * 
 */

public class ContactSMSUpdateHttpResponse extends AbstractHttpResponse {

    private static final String TAG = "ContactSMSUpdateHttpResponse";
    /**
     * Stays null until processXml finds a contact_sms_update root.
     */
    private ContactSmsUpdateStatus contactSmsUpdate;

    /**
     * The status of update contact sms
     * 
     */
    public static class ContactSmsUpdateStatus extends CommonResponse {
    }

    /**
     * Returns the contactSmsUpdate attribute.
     * 
     * @return contactSmsUpdate attribute
     */
    public ContactSmsUpdateStatus getContactSmsUpdate() {
        return contactSmsUpdate;
    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public ContactSMSUpdateHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    @Override
    protected CommonResponse processJson() {
        // TODO ContactSMSUpdateHttpResponse - JSON
        return null;
    }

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

            ap.selectXPath("/contact_sms_update");
            // Only the first matching root is read; if it is absent, no status is created and the
            // response state is left unset.
            if (ap.evalXPath() != -1) {
                contactSmsUpdate = new ContactSmsUpdateStatus();

                // A non-numeric errorcode makes Integer.parseInt throw, so the response state is
                // never set, yet the already created status is still returned without its code.
                if (vn.toElement(VTDNav.FC, "errorcode")) {
                    String errorCode = vn.toString(vn.getText());
                    contactSmsUpdate.setErrorCode(Integer.parseInt(errorCode));
                }

                // If errorcode was absent, the cursor is still on the root element, which has no
                // siblings, so errordesc is not read.
                if (vn.toElement(VTDNav.NS, "errordesc")) {
                    contactSmsUpdate.setErrorDesc(vn.toString(vn.getText()));
                }

                vn.toElement(VTDNav.P);

                // set the response state - for future processing on other
                // thread.
                setHttpResponseState(LibUtils.isSuccessResponse(contactSmsUpdate.getErrorcode()));
            }

        } catch (Exception e) {
            // After any parse or number error the method still returns whatever contactSmsUpdate
            // holds, possibly null.
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }

        return contactSmsUpdate;
    }

}

package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * The model of http contact_import
 * 
 * e.g. &lt;contact_import&gt;
 * &lt;errorcode&gt;[errorcode]&lt;/errorcode&gt;
 * &lt;errordesc&gt;[errordesc]&lt;/errordesc&gt;
 * &lt;contact_id&gt;31001&lt;/contact_id&gt;
 * &lt;/contact_import&gt;
 * 
 * 
 */
public class ContactImportHttpResponse extends AbstractHttpResponse {

    private static final String TAG = "ContactImportHttpResponse";

    private ContactImportStatus status;

    /**
     * result model of @ContactImportHttpResponse
     * 
     */
    public static class ContactImportStatus extends CommonResponse {

        private String contact_id;

        /**
         * Returns the contact_id attribute.
         * 
         * @return contact_id attribute
         */
        public String getContact_id() {
            return contact_id;
        }

        /**
         * Sets the value of contact_id attribute.
         * 
         * @param argContact_id the value for contact_id attribute
         */
        public void setContact_id(String argContact_id) {
            this.contact_id = argContact_id;
        }
    }

    /**
     * Returns the status attribute.
     * 
     * @return status attribute
     */
    public ContactImportStatus getContactImportStatus() {
        return status;
    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public ContactImportHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    @Override
    protected CommonResponse processJson() {
        // TODO ContactImportHttpResponse - JSON
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        // Reused for the text of errordesc and contact_id.
        String r = null;
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            ap.selectXPath("/contact_import");
            // A new status per match, so the last match wins. The root path matches at most once.
            while (ap.evalXPath() != -1) {
                status = new ContactImportStatus();

                // The sibling lookups below search forward from errorcode, so errordesc and
                // contact_id must follow it to be read.
                if (vn.toElement(VTDNav.FC, "errorcode")) {
                    String errorCode = vn.toString(vn.getText());
                    // parseInt throws on non-numeric text. The exception is logged below and no
                    // response state is set.
                    status.setErrorCode(Integer.parseInt(errorCode));
                }

                if (vn.toElement(VTDNav.NS, "errordesc")) {
                    r = vn.toString(vn.getText());
                    status.setErrorDesc(r);
                }

                if (vn.toElement(VTDNav.NS, "contact_id")) {
                    r = vn.toString(vn.getText());
                    status.setContact_id(r);
                }
                // Returns the cursor to contact_import so the XPath walk resumes from the matched
                // element.
                vn.toElement(VTDNav.P);

            }

            // set the response state - for future processing on other thread.
            setHttpResponseState(LibUtils.isSuccessResponse(status.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }

        // Null when the root did not match, since the error-code read then throws and is caught. A
        // status filled before a later exception is still returned.
        return status;
    }
}

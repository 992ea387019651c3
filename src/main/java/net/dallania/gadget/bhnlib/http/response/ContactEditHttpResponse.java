package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * This class is related to http contact_edit
 * 
 * e.g. &lt;contact_edit&gt;
 * &lt;errorcode&gt;[errorcode]&lt;/errorcode&gt;
 * &lt;errordesc&gt;[errordesc]&lt;/errordesc&gt;
 * &lt;contact_id&gt;1&lt;/contact_id&gt;
 * &lt;/contact_edit&gt;
 * 
 * 
 */
public class ContactEditHttpResponse extends AbstractHttpResponse {

    private static final String TAG = "ContactEditHttpResponse";
    private ContactEditStatus contactEditStatus;

    /**
     * result model of @ContactEditHttpResponse
     * 
     */
    public static class ContactEditStatus extends CommonResponse {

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
     * Returns the contactEditStatus attribute.
     * 
     * @return contactEditStatus attribute
     */
    public ContactEditStatus getContactEditStatus() {
        return contactEditStatus;
    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public ContactEditHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    @Override
    protected CommonResponse processJson() {
        // TODO ContactEditHttpResponse JSON
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        // Holds the most recent element text and is reused for errordesc and contact_id.
        String r = null;
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            ap.selectXPath("/contact_edit");
            // Each match builds a new status, so only the last /contact_edit element would be
            // kept. An absolute path to the root matches at most once.
            while (ap.evalXPath() != -1) {
                contactEditStatus = new ContactEditHttpResponse.ContactEditStatus();

                // FC and NS with a name look for the first matching child or following sibling. So
                // errordesc and contact_id are read only when they come after errorcode.
                if (vn.toElement(VTDNav.FC, "errorcode")) {
                    String errorCode = vn.toString(vn.getText());
                    // Non-numeric or empty text makes parseInt throw. The catch below logs it, and
                    // no response state is set.
                    contactEditStatus.setErrorCode(Integer.parseInt(errorCode));
                }

                if (vn.toElement(VTDNav.NS, "errordesc")) {
                    r = vn.toString(vn.getText());
                    contactEditStatus.setErrorDesc(r);
                }

                if (vn.toElement(VTDNav.NS, "contact_id")) {
                    r = vn.toString(vn.getText());
                    contactEditStatus.setContact_id(r);
                }
                // Moves the cursor from the last child back up to contact_edit before the next
                // evalXPath.
                vn.toElement(VTDNav.P);

            }

            // set the response state - for future processing on other thread.
            setHttpResponseState(LibUtils.isSuccessResponse(contactEditStatus.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }

        // Null when no /contact_edit matched, because reading its error code then throws and is
        // logged. A status built before a later exception is returned as far as it was filled.
        return contactEditStatus;
    }
}

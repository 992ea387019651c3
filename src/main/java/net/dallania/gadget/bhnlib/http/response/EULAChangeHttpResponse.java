package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * The model of http eula_change
 * 
 * e.g. &lt;eula_change&gt;
 * &lt;subscriber&gt;[subscriber]&lt;/subscriber&gt;
 * &lt;accepted_eula_version&gt;40&lt;/accepted_eula_version&gt;
 * &lt;/eula_change&gt;
 */
public class EULAChangeHttpResponse extends AbstractHttpResponse {

    private static final String TAG = "EULAChangeHttpResponse";

    /**
     * Built fresh by each processXml call.
     */
    private EulaChange eulaChange;

    private String acceptedEulaVersion;
    private String subscriber;

    /**
     * result model of @EULAChangeHttpResponse
     * 
     */
    public static class EulaChange extends CommonResponse {
    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public EULAChangeHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    /**
     * Returns the eulaChange attribute.
     * 
     * @return eulaChange attribute
     */
    public EulaChange getEulaChangeStatus() {
        return eulaChange;
    }

    /**
     * Returns the acceptedEulaVersion attribute.
     * 
     * @return acceptedEulaVersion attribute
     */
    public String getAcceptedEulaVersion() {
        return acceptedEulaVersion;
    }

    /**
     * Sets the value of acceptedEulaVersion attribute.
     * 
     * @param argAcceptedEulaVersion the value for acceptedEulaVersion attribute
     */
    public void setAcceptedEulaVersion(String argAcceptedEulaVersion) {
        this.acceptedEulaVersion = argAcceptedEulaVersion;
    }

    /**
     * Returns the subscriber attribute.
     * 
     * @return subscriber attribute
     */
    public String getSubscriber() {
        return subscriber;
    }

    /**
     * Sets the value of subscriber attribute.
     * 
     * @param argSubscriber the value for subscriber attribute
     */
    public void setSubscriber(String argSubscriber) {
        this.subscriber = argSubscriber;
    }

    /**
     * Package-private override; JSON bodies yield null.
     */
    @Override
    CommonResponse processJson() {
        // TODO processJson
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

            ap.selectXPath("/eula_change");
            // Created before matching, so a document without an eula_change root still produces a
            // response with default values.
            EulaChange response = new EulaChange();
            if (ap.evalXPath() != -1) {

                // The lookups read the children subscriber, accepted_eula_version,
                // errorcode, errordesc. Each one searches from the first child of eula_change.
                if (vn.toElement(VTDNav.FC, "subscriber")) {
                    setSubscriber(vn.toString(vn.getText()));
                    vn.toElement(VTDNav.P);
                }

                if (vn.toElement(VTDNav.FC, "accepted_eula_version")) {
                    setAcceptedEulaVersion(vn.toString(vn.getText()));
                    vn.toElement(VTDNav.P);
                }

                if (vn.toElement(VTDNav.FC, "errorcode")) {
                    // Parsed with LibUtils.parseInteger here. The second pass below uses
                    // Integer.parseInt, which throws on non-numeric text.
                    response.setErrorCode(LibUtils.parseInteger(vn.toString(vn.getText())));
                    vn.toElement(VTDNav.P);
                }

                if (vn.toElement(VTDNav.FC, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }

            // if it is not a success respone, the data would be reinitialized
            if (response.getErrorcode() != 0) {
                // On a non-zero code the document is read again from the root, and a fresh
                // EulaChange keeps only errorcode and errordesc.
                vn.toElement(VTDNav.ROOT);

                // Reselecting resets the AutoPilot so evalXPath finds the root again.
                ap.selectXPath("/eula_change");
                response = new EulaChange();
                if (ap.evalXPath() != -1) {

                    if (vn.toElement(VTDNav.FC, "errorcode")) {
                        // FC by name finds errorcode wherever it sits among the children.
                        // errordesc is then read only if it follows.
                        response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                    }

                    if (vn.toElement(VTDNav.NS, "errordesc")) {
                        response.setErrorDesc(vn.toString(vn.getText()));
                    }

                }
            }

            // Assigned before the state is set, so the stored object and the state agree.
            this.eulaChange = response;

            // set the response state - for future processing on other thread.
            setHttpResponseState(LibUtils.isSuccessResponse(eulaChange.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }

        // Null when an exception occurred before the assignment above on a fresh instance.
        return eulaChange;
    }
}

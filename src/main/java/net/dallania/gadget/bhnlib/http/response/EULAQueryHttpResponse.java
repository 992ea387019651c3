package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Http Response of querying EULA.
 */
public class EULAQueryHttpResponse extends AbstractHttpResponse {

    private EulaQuery eulaQuery;
    private String TAG = "EULAQueryHttpResponse";

    /**
     * result model of @EULAQueryHttpResponse
     * 
     */
    public static class EulaQuery extends CommonResponse {

        /**
         * Versions and URLs are kept as the raw element text; nothing parses them here.
         */
        private String acceptedEulaVersion;
        private String preReleaseEulaVersion;
        private String preReleaseEulaUrl;
        private String acceptedEulaUrl;
        private String subscriber;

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
         * @param argAcceptedEulaVersion the value for acceptedEulaVersion
         *            attribute
         */
        public void setAcceptedEulaVersion(String argAcceptedEulaVersion) {
            this.acceptedEulaVersion = argAcceptedEulaVersion;
        }

        /**
         * Returns the preReleaseEulaVersion attribute.
         * 
         * @return preReleaseEulaVersion attribute
         */
        public String getPreReleaseEulaVersion() {
            return preReleaseEulaVersion;
        }

        /**
         * Sets the value of preReleaseEulaVersion attribute.
         * 
         * @param argPreReleaseEulaVersion the value for preReleaseEulaVersion
         *            attribute
         */
        public void setPreReleaseEulaVersion(String argPreReleaseEulaVersion) {
            this.preReleaseEulaVersion = argPreReleaseEulaVersion;
        }

        /**
         * Returns the preReleaseEulaUrl attribute.
         * 
         * @return preReleaseEulaUrl attribute
         */
        public String getPreReleaseEulaUrl() {
            return preReleaseEulaUrl;

        }

        /**
         * Sets the value of preReleaseEulaUrl attribute.
         * 
         * @param argPreReleaseEulaUrl the value for preReleaseEulaUrl attribute
         */
        public void setPreReleaseEulaUrl(String argPreReleaseEulaUrl) {
            this.preReleaseEulaUrl = argPreReleaseEulaUrl;
        }

        /**
         * Returns the acceptedEulaUrl attribute.
         * 
         * @return acceptedEulaUrl attribute
         */
        public String getAcceptedEulaUrl() {
            return acceptedEulaUrl;
        }

        /**
         * Sets the value of acceptedEulaUrl attribute.
         * 
         * @param argAcceptedEulaUrl the value for acceptedEulaUrl attribute
         */
        public void setAcceptedEulaUrl(String argAcceptedEulaUrl) {
            this.acceptedEulaUrl = argAcceptedEulaUrl;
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

    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public EULAQueryHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    /**
     * Returns the eulaQuery attribute.
     * 
     * @return eulaQuery attribute
     */
    public EulaQuery getEulaQuery() {
        return eulaQuery;
    }

    @Override
    CommonResponse processJson() {
        // JSON bodies are not parsed; callers get null.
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

            ap.selectXPath("/eula_query");
            // Created before matching, so with no eula_query root the response keeps default
            // values and no EULA fields.
            EulaQuery response = new EulaQuery();
            if (ap.evalXPath() != -1) {

                // Children are looked up in this order: subscriber, accepted_eula_version,
                // accepted_eula_url, prerelease_eula_version, prerelease_eula_url, errorcode,
                // errordesc. Each sibling lookup searches forward from the cursor, so an element
                // out of this order is not read.
                if (vn.toElement(VTDNav.FC, "subscriber")) {
                    response.setSubscriber(vn.toString(vn.getText()));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "accepted_eula_version")) {
                    response.setAcceptedEulaVersion(vn.toString(vn.getText()));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "accepted_eula_url")) {
                    response.setAcceptedEulaUrl(vn.toString(vn.getText()));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "prerelease_eula_version")) {
                    response.setPreReleaseEulaVersion(vn.toString(vn.getText()));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "prerelease_eula_url")) {
                    response.setPreReleaseEulaUrl(vn.toString(vn.getText()));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "errorcode")) {
                    // Parsed with LibUtils.parseInteger. The second pass uses Integer.parseInt,
                    // which throws on non-numeric text.
                    response.setErrorCode(LibUtils.parseInteger(vn.toString(vn.getText())));
                }

                if (vn.toElement(vn.getCurrentDepth() == 0 ? VTDNav.FC : VTDNav.NS, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }

            // if it is not a success respone, the data would be reinitialized
            if (response.getErrorcode() != 0) {
                // A non-zero code discards the first pass. The document is read again from the
                // root, and the new object carries only errorcode and errordesc, so every EULA
                // field is null on failure. Callers can rely on the versions and URLs only when
                // the code is 0.
                vn.toElement(VTDNav.ROOT);

                // Reselecting resets the AutoPilot so evalXPath finds the root again.
                ap.selectXPath("/eula_query");
                response = new EulaQuery();
                if (ap.evalXPath() != -1) {

                    if (vn.toElement(VTDNav.FC, "errorcode")) {
                        // An exception here skips the assignment below. eulaQuery stays as it was
                        // and no response state is set.
                        response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                    }

                    if (vn.toElement(VTDNav.NS, "errordesc")) {
                        response.setErrorDesc(vn.toString(vn.getText()));
                    }
                }
            }

            // Assigned before the state is set, so getEulaQuery and the state describe the same
            // result.
            this.eulaQuery = response;

            // set the response state - for future processing on other thread.
            setHttpResponseState(LibUtils.isSuccessResponse(eulaQuery.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        // Null when an exception came before the assignment above on a fresh instance.
        return eulaQuery;
    }

}

/*
 * Parses a login XML body into LoginData: account flags, SIP credentials, service URLs, numeric
 * ids and a session id, alongside the error code and text. processXml builds a VTD index over
 * responseData, matches the /login root and hands the cursor to getLData, which reads the children
 * in a fixed order. The result is kept for getLoginData, and its error code goes through
 * LibUtils.isSuccessResponse to setHttpResponseState. processJson returns null, so only XML
 * replies produce data.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class LoginHttpResponse extends AbstractHttpResponse {
    private LoginData loginData;
    private String TAG = "LoginHttpResponse";

    public LoginHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    protected CommonResponse processJson() {
        return null;
    }

    public LoginData getLoginData() {
        return this.loginData;
    }

    protected CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(this.responseData);
            // parse(true) turns on namespace awareness for the index built from responseData.
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);
            ap.selectXPath("/login");
            // Starts null and is set only if /login matches. Because an absolute path selects the
            // document root, the loop runs at most once.
            LoginData lData = null;
            while (ap.evalXPath() != -1) {
                lData = getLData(vn);
                // The cursor moves back to the matched login element so the next evalXPath
                // continues from it.
                vn.toElement(VTDNav.PARENT);
            }
            // Assigned before the success check, so after a reply with no login root getLoginData
            // also returns null.
            this.loginData = lData;
            // With no login root, reading the error code from a null lData throws. The catch block
            // then returns null without setting the response state.
            setHttpResponseState(LibUtils.isSuccessResponse(this.loginData.getErrorcode()));
            return this.loginData;
        } catch (Exception e) {
            // Parse errors and number-format failures from getLData end here. loginData keeps its
            // earlier value while the method itself returns null.
            BHNLog.d(this.TAG, "processXml() -> caught exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the children of the element under the cursor. Each NEXT_SIBLING lookup searches forward
     * among siblings and leaves the cursor where it was if nothing matches. A field placed before
     * the last one found is therefore skipped. A non-numeric event_logging, language_id or
     * region_id throws, and the whole login is dropped.
     */
    public LoginData getLData(VTDNav vn) throws Exception {
        // The value written when event_logging is exactly 1; any other integer gives false.
        boolean enabled = true;
        LoginData lData = new LoginData();
        // The cursor moves onto errorcode, so every later lookup searches only its following
        // siblings: errordesc, authenticated and the rest must come after it.
        if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
            // A non-numeric errorcode throws here, before any other field is read.
            lData.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
        }
        if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
            lData.setErrorDesc(vn.toString(vn.getText()));
        }
        // With a non-zero code only errorcode and errordesc are read. Every other field keeps its
        // default: null for strings, and false or 0 for the rest.
        if (lData.errorcode == 0) {
            if (vn.toElement(VTDNav.NEXT_SIBLING, "authenticated")) {
                // Boolean.valueOf gives true only for the text "true" in any letter case; "1" or
                // "yes" read as false.
                lData.setAuthenticated(Boolean.valueOf(vn.toString(vn.getText())).booleanValue());
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "features")) {
                // features is stored as raw text; its contents are not split or parsed here.
                lData.setFeatures(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "sip_domain")) {
                lData.setSip_domain(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "sip_password")) {
                lData.setSip_password(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "webservices_url")) {
                lData.setWebservices_url(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "event_logging")) {
                // Only 1 enables event logging; 0, 2 or any other integer gives false.
                lData.setEvents_logging(Integer.parseInt(vn.toString(vn.getText())) != 1 ? false : enabled);
            }
            // language_id and region_id stay 0 when absent, so a received 0 cannot be told apart
            // from a missing element.
            if (vn.toElement(VTDNav.NEXT_SIBLING, "language_id")) {
                lData.setLanguage_id(Integer.parseInt(vn.toString(vn.getText())));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "region_id")) {
                lData.setRegion_id(Integer.parseInt(vn.toString(vn.getText())));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "session_id")) {
                // session_id is kept exactly as received; nothing here checks or trims it.
                lData.setSession_id(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "subscriber")) {
                lData.setSubscriber(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "default_ring")) {
                lData.setDefault_ring(vn.toString(vn.getText()));
            }
            // The division URLs are kept as five separate fields, division_url1 to division_url5.
            // Each is read only if its element appears after the elements already found.
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_url1")) {
                lData.setDivision_url1(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_url2")) {
                lData.setDivision_url2(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_url3")) {
                lData.setDivision_url3(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_url4")) {
                lData.setDivision_url4(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_url5")) {
                lData.setDivision_url5(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "account_type")) {
                lData.setAccount_type(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "division_code")) {
                lData.setDivision_code(vn.toString(vn.getText()));
            }
            // guid is copied as text, and its format is not checked.
            if (vn.toElement(VTDNav.NEXT_SIBLING, "guid")) {
                lData.setGuid(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "eula_url")) {
                lData.setEula_url(vn.toString(vn.getText()));
            }
            if (vn.toElement(VTDNav.NEXT_SIBLING, "help_url")) {
                lData.setHelp_url(vn.toString(vn.getText()));
            }
        }
        // The cursor is left on the last child found, or on the login element if none was found.
        // processXml then moves it with PARENT.
        return lData;
    }

    /**
     * Holds the fields read by getLData. Values arrive as text, and only authenticated,
     * events_logging, language_id and region_id are converted; the rest stay as strings exactly as
     * received.
     */
    public static class LoginData extends CommonResponse {
        private String account_type;
        private boolean authenticated;
        private String default_ring;
        private String division_code;
        private String division_url1;
        private String division_url2;
        private String division_url3;
        private String division_url4;
        private String division_url5;
        private String eula_url;
        private boolean events_logging;
        private String features;
        private String guid;
        private String help_url;
        private int language_id;
        private int region_id;
        private String session_id;
        private String sip_domain;
        private String sip_password;
        private String subscriber;
        private String webservices_url;

        public boolean isAuthenticated() {
            return this.authenticated;
        }

        public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        public String getFeatures() {
            return this.features;
        }

        public void setFeatures(String features) {
            this.features = features;
        }

        public String getSip_domain() {
            return this.sip_domain;
        }

        public void setSip_domain(String sip_domain) {
            this.sip_domain = sip_domain;
        }

        public String getSip_password() {
            return this.sip_password;
        }

        public void setSip_password(String sip_password) {
            this.sip_password = sip_password;
        }

        public String getWebservices_url() {
            return this.webservices_url;
        }

        public void setWebservices_url(String webservices_url) {
            this.webservices_url = webservices_url;
        }

        public boolean isEvents_logging() {
            return this.events_logging;
        }

        public void setEvents_logging(boolean events_logging) {
            this.events_logging = events_logging;
        }

        public int getLanguage_id() {
            return this.language_id;
        }

        public void setLanguage_id(int language_id) {
            this.language_id = language_id;
        }

        public int getRegion_id() {
            return this.region_id;
        }

        public void setRegion_id(int region_id) {
            this.region_id = region_id;
        }

        public String getSession_id() {
            return this.session_id;
        }

        public void setSession_id(String session_id) {
            this.session_id = session_id;
        }

        public String getSubscriber() {
            return this.subscriber;
        }

        public void setSubscriber(String subscriber) {
            this.subscriber = subscriber;
        }

        public String getDefault_ring() {
            return this.default_ring;
        }

        public void setDefault_ring(String default_ring) {
            this.default_ring = default_ring;
        }

        public String getDivision_url1() {
            return this.division_url1;
        }

        public void setDivision_url1(String division_url1) {
            this.division_url1 = division_url1;
        }

        public String getDivision_url2() {
            return this.division_url2;
        }

        public void setDivision_url2(String division_url2) {
            this.division_url2 = division_url2;
        }

        public String getDivision_url3() {
            return this.division_url3;
        }

        public void setDivision_url3(String division_url3) {
            this.division_url3 = division_url3;
        }

        public String getDivision_url4() {
            return this.division_url4;
        }

        public void setDivision_url4(String division_url4) {
            this.division_url4 = division_url4;
        }

        public String getDivision_url5() {
            return this.division_url5;
        }

        public void setDivision_url5(String division_url5) {
            this.division_url5 = division_url5;
        }

        public String getAccount_type() {
            return this.account_type;
        }

        public void setAccount_type(String account_type) {
            this.account_type = account_type;
        }

        public String getDivision_code() {
            return this.division_code;
        }

        public void setDivision_code(String division_code) {
            this.division_code = division_code;
        }

        public String getGuid() {
            return this.guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getEula_url() {
            return this.eula_url;
        }

        public void setEula_url(String eula_url) {
            this.eula_url = eula_url;
        }

        public String getHelp_url() {
            return this.help_url;
        }

        public void setHelp_url(String help_url) {
            this.help_url = help_url;
        }
    }
}

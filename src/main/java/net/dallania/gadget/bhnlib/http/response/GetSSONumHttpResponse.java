/*
 * Parses an sso_getnums XML body into a GetNumResponse that holds an error code, error text and a
 * list of PhoneDetail entries. processXml builds a VTD index over responseData and reads the
 * root's error fields. Only when the error code is 0 does it walk every /sso_getnums/phone element
 * through getPhoneNumbers. The result is kept in finalResponse, returned by getGetNumStatusList,
 * and its error code drives setHttpResponseState. PhoneDetail also carries SMS, EULA, session and
 * response-status state that the parser never sets.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class GetSSONumHttpResponse extends AbstractHttpResponse {
    private static final String TAG = "GetSSONumHttpResponse";
    /**
     * Keeps its previous value, null on a new instance, when processXml throws before the
     * assignment.
     */
    private GetNumResponse finalResponse;

    public GetNumResponse getGetNumStatusList() {
        return this.finalResponse;
    }

    public GetSSONumHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    protected CommonResponse processJson() {
        return null;
    }

    /**
     * Reads one phone element while the cursor is on it. Each NEXT_SIBLING lookup searches forward
     * among siblings and leaves the cursor where it was if nothing matches, so the children must
     * come in this order. A non-numeric call_count throws and ends the whole parse.
     */
    private PhoneDetail getPhoneNumbers(VTDNav vn) throws Exception {
        PhoneDetail phoneDetail = new PhoneDetail();
        if (vn.toElement(VTDNav.FIRST_CHILD, "number")) {
            phoneDetail.setNumber(vn.toString(vn.getText()));
        }
        // Only the text "1" marks a phone as registered. Such a phone also gets
        // PHONE_LOGIN_COMPLETED as its registration state.
        if (vn.toElement(VTDNav.NEXT_SIBLING, "registered") && vn.toString(vn.getText()).equalsIgnoreCase("1")) {
            phoneDetail.setRegistered(true);
            phoneDetail.setRegistrationState(PhoneDetail.PHONE_LOGIN_COMPLETED);
        }
        if (vn.toElement(VTDNav.NEXT_SIBLING, "call_count")) {
            phoneDetail.setCall_count(Integer.parseInt(vn.toString(vn.getText())));
        }
        return phoneDetail;
    }

    protected CommonResponse processXml() {
        ArrayList<PhoneDetail> phoneDetails = new ArrayList<>();
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(this.responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);
            ap.selectXPath("/sso_getnums");
            GetNumResponse response = new GetNumResponse();
            if (ap.evalXPath() != -1) {
                // FIRST_CHILD moves the cursor onto errorcode, so the errordesc lookup that
                // follows searches that element's later siblings. A non-numeric errorcode throws
                // and skips everything below.
                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }
            // errorcode is read directly from the field. When the root element was not matched, it
            // keeps whatever value a new GetNumResponse starts with. With a non-zero code the
            // phone list is never set, so getPhone returns null.
            if (response.errorcode == 0) {
                ap.selectXPath("/sso_getnums/phone");
                while (ap.evalXPath() != -1) {
                    // The depth of the matched phone is saved so the cursor can be restored
                    // afterwards. getPhoneNumbers may leave it on a child or, if no number child
                    // exists, on the phone element itself.
                    int phoneDepth = vn.getCurrentDepth();
                    PhoneDetail phoneDetail = getPhoneNumbers(vn);
                    // Entries whose number stayed null, because the phone had no number child, are
                    // left out of the list.
                    if (phoneDetail.getNumber() != null) {
                        phoneDetails.add(phoneDetail);
                    }
                    // When a child was reached, the cursor moves back to the parent, the matched
                    // phone element, so the next evalXPath continues from there.
                    if (vn.getCurrentDepth() > phoneDepth) {
                        vn.toElement(VTDNav.PARENT);
                    }
                }
                response.setPhone(phoneDetails);
            }
            this.finalResponse = response;
            setHttpResponseState(LibUtils.isSuccessResponse(response.getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return this.finalResponse;
    }

    public static class GetNumResponse extends CommonResponse {
        private ArrayList<PhoneDetail> phone;

        public ArrayList<PhoneDetail> getPhone() {
            return this.phone;
        }

        public void setPhone(ArrayList<PhoneDetail> phone) {
            this.phone = phone;
        }
    }

    /**
     * Holds one phone as parsed, plus per-phone state that callers fill in later. The EULA_STATE_*
     * and PHONE_* constants are values for eulaState and registrationState, both of which start at
     * 0.
     */
    public static class PhoneDetail {
        public static final int EULA_STATE_ACCEPTED = 3;
        public static final int EULA_STATE_DECLINED = 4;
        public static final int EULA_STATE_DIFFERENCE = 6;
        public static final int EULA_STATE_ERROR = 5;
        public static final int EULA_STATE_QUERY_REQUEST_FAILED = 2;
        public static final int EULA_STATE_QUERY_REQUEST_SUCCESS = 1;
        public static final int EULA_STATE_SAME = 7;
        public static final int PHONE_LOGIN_COMPLETED = 2;
        public static final int PHONE_REGISTERED = 1;
        private int call_count;
        private int eulaState = 0;
        private String number;
        private boolean registered;
        private int registrationState;
        // 999999 means no response has been received yet
        private int responseStatus = 999999;
        private String sessionId;
        private String shortNumberString;
        private int smsState = -1;

        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("{number: ").append(this.number);
            s.append(", registered: ").append(this.registered);
            s.append(", call_count: ").append(this.call_count);
            s.append(", shortNumberString: ").append(this.shortNumberString);
            s.append(", sessionId: ").append(this.sessionId);
            s.append(", responseStatus: ").append(this.responseStatus);
            s.append(", smsState: ").append(this.smsState);
            s.append(", eulaState: ").append(this.eulaState);
            s.append(", registrationState: ").append(this.registrationState);
            s.append("}");
            return s.toString();
        }

        public String getNumber() {
            return this.number;
        }

        /**
         * Two details are equal when their numbers match ignoring case; no other field is
         * compared.
         */
        public boolean equals(Object argO) {
            return argO != null && ((PhoneDetail) argO).getNumber().equalsIgnoreCase(this.number);
        }

        public String getNumberToShortString() {
            return this.shortNumberString;
        }

        /**
         * For numbers of 10 or more characters this also builds a display form from the first
         * three, the next three and the remaining characters. For example, "1234567890" becomes
         * "(123) 456-7890". Shorter or null numbers leave shortNumberString unchanged.
         */
        public void setNumber(String numb) {
            this.number = numb;
            if (this.number != null && this.number.length() >= 10) {
                this.shortNumberString = "(" + this.number.substring(0, 3) + ") " + this.number.substring(3, 6) + "-" + this.number.substring(6, this.number.length());
            }
        }

        public boolean isSMSStateRegistered() {
            // Returns true only when smsState is 9 or 3. Every other value, including the initial
            // -1, gives false.
            return this.smsState != 0 && this.smsState != 5 && this.smsState != 4 && this.smsState != 2 && (this.smsState == 9 || this.smsState == 3);
        }

        public void setEULAState(int state) {
            this.eulaState = state;
        }

        public int getEULAState() {
            return this.eulaState;
        }

        public boolean isRegistered() {
            return this.registered;
        }

        public void setRegistrationState(int state) {
            this.registrationState = state;
        }

        public int getRegistrationState() {
            return this.registrationState;
        }

        public void setRegistered(boolean registered) {
            this.registered = registered;
        }

        public int getCall_count() {
            return this.call_count;
        }

        public void setCall_count(int call_count) {
            this.call_count = call_count;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return this.sessionId;
        }

        public void setSmsState(int smsState) {
            this.smsState = smsState;
        }

        public int getSmsState() {
            return this.smsState;
        }

        public void setResponseStatus(int errorCode) {
            this.responseStatus = errorCode;
        }

        /**
         * True only for status 0. The initial 999999 and any other code count as not successful.
         */
        public boolean isResponseSuccess() {
            return this.responseStatus == 0;
        }

        /**
         * Becomes true after any setResponseStatus call whose code is not 999999.
         */
        public boolean isResponseReceived() {
            return this.responseStatus != 999999;
        }
    }
}

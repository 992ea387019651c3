/*
 * Parses an sms_state_query XML reply into an SmsStateQuery and stores it in queryStatus for
 * getSmsStateQuery. When the errorcode is not zero, the reply is read twice: first as a full
 * layout of state, state name, error code and description, then again as an error layout with
 * errorcode first. Only the second result is kept. The response state is then set from the stored
 * error code.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SMSStateQueryHttpResponse extends AbstractHttpResponse {

    public SMSStateQueryHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    private static final String TAG = "SMSStateQueryHttpResponse";


    // Sms State defines
    public static final int SMS_STATE_NONE = 0;
    public static final int SMS_STATE_AUTO_REQUEST_SUBMITTED = 1;
    public static final int SMS_STATE_AUTO_TN_REGISTERED = 2;
    public static final int SMS_STATE_SMS_SERVICE_ACTIVATED1 = 3;
    public static final int SMS_STATE_SUB_REQUESTED_REGISTER = 4;
    public static final int SMS_STATE_SUB_REQUEST_SUBMITTED = 5;
    public static final int SMS_STATE_SMS_SERVICE_ACTIVATED = 0x9;
    
    public SmsStateQuery getSmsStateQuery() {
        return queryStatus;
    }

    private SmsStateQuery queryStatus;





    @Override
    CommonResponse processJson() {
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
            ap.selectXPath("/sms_state_query");
            SmsStateQuery response = new SmsStateQuery();
            if(ap.evalXPath() != -1) {
                // Lookups move forward from the cursor, so the children are expected in the order
                // sms_state, sms_state_name, errorcode, errordesc. A non-numeric sms_state or
                // errorcode throws into the catch.
                if(vn .toElement(VTDNav.FIRST_CHILD, "sms_state")) {
                    response.setSmsState(Integer.parseInt(vn.toString(vn.getText())));
                }
                if(vn .toElement(VTDNav.NEXT_SIBLING, "sms_state_name")) {
                    response.setSmsStateName(vn.toString(vn.getText()));
                }
                if(vn .toElement(VTDNav.NEXT_SIBLING, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if(vn .toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }
            // Example: a full reply with errorcode 3 gives a first result with state fields, which
            // is then dropped. The new instance is filled only from errorcode and errordesc, so
            // getSmsState returns 0 and getSmsStateName returns null.
            if(response.getErrorcode() != 0) {
                // The cursor is still on a child of the root from the first pass, so it is moved
                // back before the query runs again.
                vn.toElement(VTDNav.ROOT);
                ap.selectXPath("/sms_state_query");
                response = new SmsStateQuery();
                if(ap.evalXPath() != -1) {

                    if(vn .toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                        response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                    }
                    if(vn .toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                        response.setErrorDesc(vn.toString(vn.getText()));
                    }
                }
            }
            queryStatus = response;

            setHttpResponseState(LibUtils.isSuccessResponse(queryStatus.getErrorcode()));
        } catch (Exception e) {
            // On failure queryStatus keeps its earlier value, which is null on the first call, and
            // the response state is not set.
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return queryStatus;
    }


    public static class SmsStateQuery extends CommonResponse {
        public int getSmsState() {
            return smsState;
        }

        public void setSmsState(int argSmsState) {
            this.smsState = argSmsState;
        }

        private int smsState;

        public String getSmsStateName() {
            return smsStateName;
        }

        public void setSmsStateName(String argSmsStateName) {
            this.smsStateName = argSmsStateName;
        }

        private String smsStateName;
    }
}

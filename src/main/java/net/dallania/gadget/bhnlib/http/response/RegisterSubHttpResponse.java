/*
 * Parses a subscriber_ops XML body into a RegisterStatus that holds the error code, error text and
 * an action string. It stores the result for getRegisterStatus and passes the success check of its
 * error code to setHttpResponseState. An empty or missing body returns before any parsing.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class RegisterSubHttpResponse extends AbstractHttpResponse {
    private static final String TAG = "RegisterSubHttpResponse";
    private RegisterStatus registerStatus;

    public RegisterSubHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    public RegisterStatus getRegisterStatus() {
        return this.registerStatus;
    }

    CommonResponse processJson() {
        return null;
    }

    CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            // Null or zero-length data yields a RegisterStatus with only errorDesc set. Its error
            // code keeps the initial value and setHttpResponseState is skipped.
            if (this.responseData == null || (this.responseData != null && this.responseData.length == 0)) {
                this.registerStatus = new RegisterStatus();
                this.registerStatus.errorDesc = "0 bytes received";
                return this.registerStatus;
            }
            vg.setDoc(this.responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);
            ap.selectXPath("/subscriber_ops");
            RegisterStatus response = new RegisterStatus();
            // The three children are read in the order errorcode, errordesc, action, each search
            // moving forward from the last match. A missing one is skipped without moving the
            // cursor.
            if (ap.evalXPath() != -1) {
                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "action")) {
                    response.setAction(vn.toString(vn.getText()));
                }
            }
            this.registerStatus = response;
            setHttpResponseState(LibUtils.isSuccessResponse(this.registerStatus.getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return this.registerStatus;
    }

    public static class RegisterStatus extends CommonResponse {
        /**
         * Raw action text from the reply; null if the element was absent.
         */
        private String action;

        public void setAction(String argString) {
            this.action = argString;
        }

        public String getAction() {
            return this.action;
        }
    }
}

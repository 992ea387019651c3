/*
 * Parses an sms_state_change XML reply into an SmsStateChange holding errorcode and errordesc. The
 * result is kept in the status field for getSmsStateChangeStatus, and the response state is set
 * from that error code. processXml returns the same object. JSON replies yield null.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SMSStateChangeHttpResponse extends AbstractHttpResponse {


    public SMSStateChangeHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    private static final String TAG = "SMSStateChangeHttpResponse";

    public SmsStateChange getSmsStateChangeStatus() {
        return status;
    }

    private SmsStateChange status;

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
            ap.selectXPath("/sms_state_change");
            // Created before the root check, so a reply with another root still yields an instance
            // with neither field set from XML.
            SmsStateChange response = new SmsStateChange();
            if(ap.evalXPath() != -1) {

                // errorcode is sought first among the root's children and errordesc after it. A
                // non-numeric errorcode throws into the catch.
                if(vn .toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                   String errorCode = vn.toString(vn.getText());
                    response.setErrorCode(Integer.parseInt(errorCode));
                }
                if(vn .toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }
            status = response;
            // Skipped if anything above throws. status is then replaced with a fresh default
            // instance and the response is marked as failed.
            setHttpResponseState(LibUtils.isSuccessResponse(status.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
            // Because status is replaced here, callers never get a half-filled object after a
            // failure.
            status = new SmsStateChange();
            setHttpResponseState(false);
        }
        return status;
    }

    public static class SmsStateChange extends CommonResponse {
    }
}

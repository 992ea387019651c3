/*
 * Parses an sms_action XML reply into an SmsActionResponse carrying errorcode and errordesc. The
 * result is kept in a public field that callers can also read or replace through the accessor
 * pair. The response state is not set here.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SmsActionHttpResponse extends AbstractHttpResponse {

    public SmsActionHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    private String TAG = "SmsActionHttpResponse";

    public SmsActionResponse getSmsActionResponse() {
        return smsActionResponse;
    }

    public void setSmsActionResponse(SmsActionResponse smsActionResponse) {
        this.smsActionResponse = smsActionResponse;
    }

    public SmsActionResponse smsActionResponse;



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
            ap.selectXPath("/sms_action");
            // A fresh instance is made on every parse, before the root check, so a reply with
            // another root returns one with no fields set from XML.
            smsActionResponse = new SmsActionResponse();
            if(ap.evalXPath() != -1) {
                if(vn .toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    smsActionResponse.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if(vn .toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    smsActionResponse.setErrorDesc(vn.toString(vn.getText()));
                }
            }
        } catch (Exception e) {
            // After a failure the method still returns smsActionResponse. That is a partly filled
            // instance if the throw came after its creation, otherwise the value from an earlier
            // call or null.
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }
        return smsActionResponse;
    }

    public static class SmsActionResponse extends CommonResponse {

    }
}

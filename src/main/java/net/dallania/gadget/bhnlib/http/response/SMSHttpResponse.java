package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.List;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Reads an sms XML body holding errorcode and errordesc into an SMSStatus.
 */
public class SMSHttpResponse extends AbstractHttpResponse {

    private String TAG = "SMSHttpResponse";
    private List<SMSStatus> smsStatusList;

    public SMSHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    public List<SMSStatus> getSmsStatusList() {
        return smsStatusList;
    }

    @Override
    protected CommonResponse processJson() {
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        BHNLog.d(TAG, "processXml() -> starting");
        // Stays null if parsing throws before the sms root is found, if errorcode is not a number,
        // or if the root is not sms.
        // Callers of processXml then get null.
        SMSStatus smsStatus = null;
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);
            ap.selectXPath("/sms");
            if (ap.evalXPath() != -1) {
                smsStatus = new SMSStatus();
                // errorcode must be the first child and errordesc its next sibling. A non-numeric
                // errorcode marks the response as failed.
                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    String errorCode = vn.toString(vn.getText());
                    smsStatus.setErrorCode(Integer.parseInt(errorCode));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    smsStatus.setErrorDesc(vn.toString(vn.getText()));
                }
                vn.toElement(VTDNav.PARENT);
                setHttpResponseState(LibUtils.isSuccessResponse(smsStatus.getErrorcode()));
            }
        } catch (NumberFormatException e) {
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
            smsStatus = null;
            setHttpResponseState(false);
        } catch (Exception e) {
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }
        BHNLog.d(TAG, "processXml() -> returning smsStatus");
        return smsStatus;
    }

    /**
     * Adds no fields to CommonResponse.
     */
    static class SMSStatus extends CommonResponse {

    }
}

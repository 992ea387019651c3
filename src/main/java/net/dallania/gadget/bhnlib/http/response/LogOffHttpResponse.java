/*
 * Parses a logoff XML body into a LogOffStatus that holds the root's errorcode and errordesc
 * children. It stores the status for getLogOffStatus and passes the success check of its error
 * code to setHttpResponseState. processJson returns null, so only XML replies produce a status.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class LogOffHttpResponse extends AbstractHttpResponse {
    private static final String TAG = "LogOffHttpResponse";
    private LogOffStatus logOffStatus;

    public LogOffHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    public LogOffStatus getLogOffStatus() {
        return this.logOffStatus;
    }

    CommonResponse processJson() {
        return null;
    }

    CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(this.responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);
            ap.selectXPath("/logoff");
            LogOffStatus response = new LogOffStatus();
            // If the root is not logoff, an empty LogOffStatus is still stored, and its initial
            // error code decides the response state.
            if (ap.evalXPath() != -1) {
                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }
            this.logOffStatus = response;
            setHttpResponseState(LibUtils.isSuccessResponse(this.logOffStatus.getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return this.logOffStatus;
    }

    public static class LogOffStatus extends CommonResponse {
    }
}

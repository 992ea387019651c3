/*
 * Parses a NewCallCount XML body into a RecentCallCount that carries the error code, error text
 * and a count. It stores the result for getRecentCallCount and passes the success check of the
 * error code to setHttpResponseState. processJson returns null.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class NewCallCountHttpResponse extends AbstractHttpResponse {
    private static final String TAG = "NewCallCountHttpResponse";
    private RecentCallCount status;

    public NewCallCountHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    public RecentCallCount getRecentCallCount() {
        return this.status;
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
            ap.selectXPath("/NewCallCount");
            RecentCallCount response = new RecentCallCount();
            if (ap.evalXPath() != -1) {
                // The children must appear in the order errorcode, errordesc, Count. Each
                // NEXT_SIBLING search runs forward from the last element found and leaves the
                // cursor unchanged on a miss.
                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
                if (vn.toElement(VTDNav.NEXT_SIBLING, "Count")) {
                    // Unlike errorcode, Count goes through LibUtils.parseInteger rather than
                    // Integer.parseInt, and the element name is matched with a capital C.
                    response.setRecentCallCount(LibUtils.parseInteger(vn.toString(vn.getText())));
                }
            }
            this.status = response;
            setHttpResponseState(LibUtils.isSuccessResponse(this.status.getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return this.status;
    }

    public static class RecentCallCount extends CommonResponse {
        private int callCount;

        public void setRecentCallCount(int count) {
            this.callCount = count;
        }

        public int getRecentCallCount() {
            return this.callCount;
        }
    }
}

/*
 * Parses a subprofile-update XML reply into a SubprofileUpdateStatus, which is kept in the status
 * field and returned from processXml; processJson yields null. Under the subprofile_update root
 * only errorcode and errordesc are read, and the error code then sets the response state through
 * setHttpResponseState. Any exception is logged and the earlier status value is returned, which is
 * null unless it was set before.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Represent SubProfileUpdate url response. This class is returned from
 * SubProfileUpdate url.
 */
public class SubProfileUpdateHttpResponse extends AbstractHttpResponse {

    /**
     * LOG Tag
     */
    private static final String TAG = "SubProfileUpdateHttpResponse";

    /**
     * Subprofile update status
     */
    private SubprofileUpdateStatus status;

    public SubProfileUpdateHttpResponse(AbstractHttpRequest req,
            HttpResponse res) {
        super(req, res);
    }

    public SubprofileUpdateStatus getSubprofileUpdateStatus() {
        return status;
    }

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

            /**
             * Select xpath with focus on "subprofile_update" element.
             */
            ap.selectXPath("/subprofile_update");
            SubprofileUpdateStatus response = new SubprofileUpdateStatus();

            /**
             * Read the error code and description.
             */
            if (ap.evalXPath() != -1) {

                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn
                            .getText())));
                }

                // The search starts from errorcode. When errorcode is missing, the cursor is still
                // on the root, so errordesc is skipped as well.
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }
            // This line is reached only if both reads succeed. A NumberFormatException from
            // parseInt above skips both this assignment and the response-state update below.
            status = response;

            /**
             * Set http response state.
             */
            this.setHttpResponseState(LibUtils.isSuccessResponse(status
                    .getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return status;
    }

    /**
     * Entity/things returned from subprofile update.
     */
    public static class SubprofileUpdateStatus extends CommonResponse {

    }

}

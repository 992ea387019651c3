package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Represent un-register url response. This class is returned from unregister
 * http call.
 */
public class UnregisterSubHttpResponse extends AbstractHttpResponse {

    /**
     * LOG Tag
     */
    private static final String TAG = "UnregisterSubHttpResponse";

    /**
     * Returns null until processXml has run, and also when parsing failed on the first run.
     */
    public UnRegisterStatus getUnregisterStatus() {
        return unregisterStatus;
    }

    /**
     * Unregister status
     */
    private UnRegisterStatus unregisterStatus;

    public UnregisterSubHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    @Override
    CommonResponse processJson() {
        return null;
    }

    @Override
    CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            // An empty or missing body is not parsed. The returned status carries only the
            // description "0 bytes received", its error code keeps its initial value, and the HTTP
            // response state is not set.
            if (responseData == null || (responseData != null && responseData.length == 0)) {

                unregisterStatus = new UnRegisterStatus();
                unregisterStatus.errorDesc = "0 bytes received";

                return unregisterStatus;
            }

            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            /**
             * Select xpath with focus on "subscriber_ops" element.
             */
            ap.selectXPath("/subscriber_ops");
            // Published to unregisterStatus only after all fields are read, so an exception leaves
            // the previous value in place.
            UnRegisterStatus response = new UnRegisterStatus();

            /**
             * Check whether we have a successful response to read more.
             */
            if (ap.evalXPath() != -1) {

                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn
                            .getText())));
                }

                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }

                /**
                 * Read the action.
                 */
                if (vn.toElement(VTDNav.NEXT_SIBLING, "action")) {
                    // action is read after errordesc whatever the error code, so it may be set on
                    // a failed request too.
                    response.setAction(vn.toString(vn.getText()));
                }
            }
            unregisterStatus = response;

            /**
             * Set http response state.
             */
            this.setHttpResponseState(LibUtils.isSuccessResponse(unregisterStatus
                    .getErrorcode()));
        } catch (Exception e) {
            // Only logged; the method then returns unregisterStatus as it stood before this call's
            // parsing.
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }
        return unregisterStatus;
    }

    /**
     * Entity/things returned from un-register.
     */
    public static class UnRegisterStatus extends CommonResponse {

        /**
         * Action value/state to read after un-register attempt has been made.
         */
        private String action;

        /**
         * @param argString - set action
         */
        public void setAction(String argString) {
            action = argString;
        }

        /**
         * Action value to read after un-register attempt has been made.
         * 
         * @return - the action to retrieve.
         */
        public String getAction() {
            return action;
        }

    }
}

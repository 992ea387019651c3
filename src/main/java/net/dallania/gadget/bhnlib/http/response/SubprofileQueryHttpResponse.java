/*
 * Parses a subprofile-query XML reply into a SubprofileStatus, which is kept in the status field
 * and returned from processXml; processJson yields null. Under the subprofile_query root it reads
 * errorcode and errordesc. Only when the code is 0 does it walk forward through the profile and
 * SMS elements in one fixed order, copying each element's text into its setter. The finished
 * object is stored, then its error code sets the response state; any exception is logged and the
 * field keeps its earlier value.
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
 * Represent SubprofileQuery url response. This class is returned from
 * SubprofileQuery url.
 */
public class SubprofileQueryHttpResponse extends AbstractHttpResponse {

    /**
     * LOG Tag
     */
    private static final String TAG = "SubprofileQueryHttpResponse";

    /**
     * Subprofile query status
     */
    private SubprofileStatus status;

    public SubprofileQueryHttpResponse(AbstractHttpRequest req,
            HttpResponse res) {
        super(req, res);
    }

    public SubprofileStatus getSubprofileStatus() {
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
            // parse(true) turns on namespace awareness. Malformed XML throws here and leaves
            // status untouched.
            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            /**
             * Select xpath with focus on "subprofile_query" element.
             */
            ap.selectXPath("/subprofile_query");
            // The response is filled locally and published to status only at the end, so a failure
            // part-way through does not leave a half-read object in the field.
            SubprofileStatus response = new SubprofileStatus();

            /**
             * Check whether we have a successful response to read more.
             */
            if (ap.evalXPath() != -1) {

                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn
                            .getText())));
                }

                // The search starts from errorcode. If errorcode was absent, the cursor remains on
                // the root, so neither errordesc nor any detail below is found.
                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }

                /**
                 * Read the profile details when there is no error.
                 */
                if (response.errorcode == 0) {

                    // Each NEXT_SIBLING lookup searches forward from the last element found and
                    // leaves the cursor in place on a miss, so these elements must follow
                    // errordesc in exactly this order. For example, if division comes before
                    // language_id, it is passed over while language_id is found, and the later
                    // search for division then misses it.
                    if (vn.toElement(VTDNav.NEXT_SIBLING, "language_id")) {
                        response.setLanguage_id(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "timezone_offset")) {
                        response.setTimezone_offset(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "division")) {
                        response.setDivision(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "ring_url")) {
                        response.setRing_url(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "ring_index")) {
                        response.setRing_index(vn.toString(vn.getText()));
                    }

                    // sms_state is the only detail converted to a number; the other details stay
                    // strings.
                    if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_state")) {
                        response.setSmsState(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_status")) {
                        response.setSms_status(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING,
                            "sms_state_lastchange")) {
                        // The sms_state_lastchange element is stored in the smsStateLastChanged
                        // field.
                        response.setSmsStateLastChange(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_phone")) {
                        response.setSms_phone(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_phone2")) {
                        response.setSms_Phone2(vn.toString(vn.getText()));
                    }

                    if (vn.toElement(VTDNav.NEXT_SIBLING, "sms_all_callers")) {
                        response.setSms_all_callers(vn.toString(vn.getText()));
                    }
                }
            }
            // This line is reached only if no exception occurred above; the success state is set
            // from this object's error code right after.
            status = response;

            /**
             * Set http response state.
             */
            this.setHttpResponseState(LibUtils.isSuccessResponse(status
                    .getErrorcode()));
        } catch (Exception e) {
            // Only a debug log is written. The method still returns, giving the earlier status
            // value, which is null on a first failing call.
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        return status;
    }

    /**
     * Entity/things returned from subprofile query.
     */
    public static class SubprofileStatus extends CommonResponse {
        private String language_id;
        private String timezone_offset;
        private String division;
        private String ring_url;
        private String ring_index;
        private int smsState;
        private String smsStateLastChanged;
        private String sms_status;
        private String sms_phone;
        private String sms_phone2;
        private String sms_all_callers;

        public String getLanguage_id() {
            return language_id;
        }

        public void setLanguage_id(String language_id) {
            this.language_id = language_id;
        }

        public String getTimezone_offset() {
            return timezone_offset;
        }

        public void setTimezone_offset(String timezone_offset) {
            this.timezone_offset = timezone_offset;
        }

        public String getDivision() {
            return division;
        }

        public void setDivision(String division) {
            this.division = division;
        }

        public String getRing_url() {
            return ring_url;
        }

        public void setRing_url(String ring_url) {
            this.ring_url = ring_url;
        }

        public String getRing_index() {
            return ring_index;
        }

        public void setRing_index(String ring_index) {
            this.ring_index = ring_index;
        }

        public String getSms_status() {
            return sms_status;
        }

        public void setSms_status(String sms_status) {
            this.sms_status = sms_status;
        }

        public String getSms_phone() {
            return sms_phone;
        }

        public void setSms_phone(String sms_phone) {
            this.sms_phone = sms_phone;
        }

        /**
         * The getter and setter for sms_phone2 spell Phone2 with a capital P.
         */
        public String getSms_Phone2() {
            return sms_phone2;
        }

        public void setSms_Phone2(String sms_phone2) {
            this.sms_phone2 = sms_phone2;
        }

        public String getSms_all_callers() {
            return sms_all_callers;
        }

        public void setSms_all_callers(String sms_all_callers) {
            this.sms_all_callers = sms_all_callers;
        }

        /**
         * The text-to-int conversion is delegated to LibUtils.parseInteger; the raw text is not
         * kept.
         */
        public void setSmsState(String argString) {
            smsState = LibUtils.parseInteger(argString);
        }

        public int getSmsState() {
            return smsState;
        }

        /**
         * The value goes into smsStateLastChanged, although this setter and its getter name it
         * without the final d.
         */
        public void setSmsStateLastChange(String argString) {
            smsStateLastChanged = argString;
        }

        public String getSmsStateLastChange() {
            return smsStateLastChanged;
        }
    }
}

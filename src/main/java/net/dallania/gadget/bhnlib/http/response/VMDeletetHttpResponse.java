/*
 * Parses a voicemail-delete XML reply into a VoiceMailDelete, which is kept in vmDeleteResponse
 * and returned from processXml; processJson yields null. After errorcode and errordesc under the
 * voicemail root, a zero code leads to a loop over every /voicemail/vm element. In that loop,
 * getVoiceMailDetail turns each element into a VMGetHttpResponse.VoiceMail and splits the caller
 * text into nickname, first name and last name. The list is attached, the object stored, and its
 * error code sets the response state; any exception is logged and the earlier field value is
 * returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * Represent VM delete response. This class is returned from VM delete url.
 */
public class VMDeletetHttpResponse extends AbstractHttpResponse {

    /**
     * LOG Tag
     */
    private static final String TAG = "VMDeletetHttpResponse";

    /**
     * Hold vm delete response
     */
    private VoiceMailDelete vmDeleteResponse;

    public VoiceMailDelete getVmDeleteResponse() {
        return vmDeleteResponse;
    }

    public VMDeletetHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    @Override
    protected CommonResponse processJson() {
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            /**
             * Select xpath with focus on "voicemail" element.
             */
            ap.selectXPath("/voicemail");
            VoiceMailDelete response = new VoiceMailDelete();

            /**
             * Read the error code and description.
             */
            if (ap.evalXPath() != -1) {

                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn
                            .getText())));
                }

                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    response.setErrorDesc(vn.toString(vn.getText()));
                }
            }

            // Re-selecting the XPath resets the AutoPilot. Called in the loop below, evalXPath
            // moves the cursor onto each vm child in document order until it returns -1.
            ap.selectXPath("/voicemail/vm");
            /**
             * read VM records
             */
            if (response.errorcode == 0) {
                // The list is built only for a zero error code; otherwise vmlist stays unset. If
                // no vm element exists, the list is empty.
                ArrayList<VMGetHttpResponse.VoiceMail> list = new ArrayList<VMGetHttpResponse.VoiceMail>();

                while (ap.evalXPath() != -1) {
                    VMGetHttpResponse.VoiceMail aVoicemail = getVoiceMailDetail(vn);
                    list.add(aVoicemail);
                    // getVoiceMailDetail leaves the cursor on a child of the vm element, so it is
                    // moved back up before the next evalXPath continues the search.
                    vn.toElement(VTDNav.PARENT);
                }
                response.setVmlist(list);
            }
            vmDeleteResponse = response;

            /**
             * Set http response state.
             */
            this.setHttpResponseState(LibUtils.isSuccessResponse(vmDeleteResponse
                    .getErrorcode()));
        } catch (Exception e) {
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }
        return vmDeleteResponse;
    }

    /**
     * Expects the cursor on a vm element. Fields are read as siblings in a fixed order, starting
     * with vmid as the first child.
     */
    private VMGetHttpResponse.VoiceMail getVoiceMailDetail(VTDNav vn) throws NavException {

        VMGetHttpResponse.VoiceMail aVoiceMail = new VMGetHttpResponse.VoiceMail();
        if (vn.toElement(VTDNav.FIRST_CHILD, "vmid")) {
            aVoiceMail.setVmid(vn.toString(vn.getText()));
        }

        // The caller field follows vmid; without it the fields below are still read.
        String from = "";
        if (vn.toElement(VTDNav.NEXT_SIBLING, "from")) {
            from = vn.toString(vn.getText());
            aVoiceMail.setFrom(from);
        }
        // A double caret separates a nickname from the name. "Nick^^Last^First" splits into
        // ["Nick", "Last^First"], giving nickname Nick, last name Last and first name First. For
        // "Nick^^", the trailing empty part is dropped, the length is 1, and Nick is set only as
        // the nickname.
        if (from.contains("^^")) {

            String[] splitString = from.trim().split("\\^\\^");
            if (splitString.length > 1) {
                aVoiceMail.setNickName(splitString[0].replace("^", ""));
                // Plus signs in the name part become spaces before the name is split, while the
                // nickname keeps its plus signs and only loses carets.
                from = splitString[1].replace("+", " ");
                if (from.contains("^")) {

                    String[] splitName = from.split("\\^");
                    if (splitName != null && splitName.length > 1) {
                        aVoiceMail.setFirstName(splitName[1].replace("+", " "));
                        aVoiceMail.setLastName(splitName[0].replace("+", " "));
                    } else {
                        aVoiceMail.setFirstName(from.replace("^", ""));
                    }

                } else {
                    aVoiceMail.setFirstName(from.replace("^", ""));
                }

            } else {
                aVoiceMail.setNickName(from.replace("^", ""));
            }

        } else {
            // Without a double caret, a single caret splits last name from first, as in
            // "Last^First". Text with no caret, including the empty string left when there is no
            // from element, is set as the first name as it is.
            if (from.contains("^")) {
                String[] splitName = from.split("\\^");
                if (splitName != null && splitName.length > 1) {
                    aVoiceMail.setFirstName(splitName[1].replace("+", " "));
                    aVoiceMail.setLastName(splitName[0].replace("+", " "));
                } else {
                    aVoiceMail.setFirstName(from.replace("^", ""));
                }

            } else {
                aVoiceMail.setFirstName(from.replace("^", ""));
            }
        }

        // The remaining lookups continue forward from from or vmid, so datetime, date, time,
        // phone, phone_type, duration, contact_image, contact_id and vm_audio_url must keep this
        // order. A missing one is skipped without affecting the rest.
        if (vn.toElement(VTDNav.NEXT_SIBLING, "datetime")) {
            aVoiceMail.setDatetime(vn.toString(vn.getText()));
        }

        if (vn.toElement(VTDNav.NEXT_SIBLING, "date")) {
            aVoiceMail.setDate(vn.toString(vn.getText()));
        }

        if (vn.toElement(VTDNav.NEXT_SIBLING, "time")) {
            aVoiceMail.setTime(vn.toString(vn.getText()));
        }

        if (vn.toElement(VTDNav.NEXT_SIBLING, "phone")) {
            aVoiceMail.setPhone(vn.toString(vn.getText()));
        }

        if (vn.toElement(VTDNav.NEXT_SIBLING, "phone_type")) {
            aVoiceMail.setPhone_type(vn.toString(vn.getText()));
        }

        if (vn.toElement(VTDNav.NEXT_SIBLING, "duration")) {
            aVoiceMail.setDuration(vn.toString(vn.getText()));
        }
        if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_image")) {
            aVoiceMail.setContact_image(vn.toString(vn.getText()));
        }
        if (vn.toElement(VTDNav.NEXT_SIBLING, "contact_id")) {
            aVoiceMail.setContact_id(vn.toString(vn.getText()));
        }
        if (vn.toElement(VTDNav.NEXT_SIBLING, "vm_audio_url")) {
            aVoiceMail.setVm_audio_url(vn.toString(vn.getText()));
        }
        return aVoiceMail;
    }

    /**
     * Entity/things returned from vm delete.
     */
    public static class VoiceMailDelete extends CommonResponse {

        /**
         * This stays null unless processXml saw a zero error code and finished the vm loop.
         */
        private ArrayList<VMGetHttpResponse.VoiceMail> vmlist;

        public ArrayList<VMGetHttpResponse.VoiceMail> getVmlist() {
            return vmlist;
        }

        public void setVmlist(ArrayList<VMGetHttpResponse.VoiceMail> vmlist) {
            this.vmlist = vmlist;
        }
    }

}

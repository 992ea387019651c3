/*
 * Parses an audio-conversion XML reply into a VMAudioConvStatus holding the error code, the error
 * description and audio_url, kept in vmAudioStatus and returned from processXml; processJson
 * yields null. The three elements are read in that order under the convert_audio root, and the
 * error code then sets the response state. Exceptions are logged and the current field value is
 * returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class VMAudioConvHttpResponse extends AbstractHttpResponse {

    /**
     * LOG Tag
     */
    private static final String TAG = "VMAudioConvHttpResponse";

    private VMAudioConvStatus vmAudioStatus;

    public VMAudioConvStatus getVmAudioStatus() {
        return vmAudioStatus;
    }

    public VMAudioConvHttpResponse(AbstractHttpRequest req, HttpResponse res) {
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
             * read basic element
             */
            ap.selectXPath("/convert_audio");

            if (ap.evalXPath() != -1) {

                // The status object is created only when the root is convert_audio. With any other
                // root, vmAudioStatus keeps its earlier value, which is null unless it was set
                // before.
                vmAudioStatus = new VMAudioConvStatus();

                if (vn.toElement(VTDNav.FIRST_CHILD, "errorcode")) {
                    String errorCode = vn.toString(vn.getText());
                    vmAudioStatus.setErrorCode(Integer.parseInt(errorCode));
                }

                if (vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")) {
                    vmAudioStatus.setErrorDesc(vn.toString(vn.getText()));
                }

                // audio_url is found only when it follows errordesc, or errorcode when errordesc
                // is missing. With errorcode absent, the cursor is still on the root, so no
                // audio_url is read.
                if (vn.toElement(VTDNav.NEXT_SIBLING, "audio_url")) {
                    vmAudioStatus.setAudioUrl(vn.toString(vn.getText()));
                }

                vn.toElement(VTDNav.PARENT);
            }

            this.setHttpResponseState(LibUtils.isSuccessResponse(vmAudioStatus.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }
        return vmAudioStatus;
    }

    public static class VMAudioConvStatus extends CommonResponse {

        private String audioUrl;

        public void setAudioUrl(String url) {
            this.audioUrl = url;
        }

        public String getAudioUrl() {
            return audioUrl;
        }
    }
}

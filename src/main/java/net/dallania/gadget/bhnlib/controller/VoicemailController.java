/*
 * Drives two voicemail server calls, conversion of a voicemail audio URL to mp3 and deletion of a
 * voicemail, and turns their replies into UI messages or error dialogs. Each request method builds
 * a request bound to responseHandler, picks a subscriber number from the DataController and passes
 * the request to sendHttpRequest. Replies come back through handleMessage. The VoiceMailAudioUrl
 * record is the state shared between these steps: getVoicemailConversionUrl resets it,
 * handleMessage stores the converted URL only for the latest request, and
 * getLastVoicemailConvertedUrl reads it back.
 */
package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.VMAudioConvHttpRequest;
import net.dallania.gadget.bhnlib.http.request.VMDeletetHttpRequest;
import net.dallania.gadget.bhnlib.http.response.VMAudioConvHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMDeletetHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.utils.BHNLog;

public class VoicemailController extends AbstractController{
	String TAG = "VoicemailController";
	private DataController controller;

    private VoiceMailAudioUrl audioUrl;

	VoicemailController(DataController controller) {
		// The handler is built with this controller as its callback, so every message sent to it,
		// including BHNHttpHandler's in-progress notice, is delivered to handleMessage below.
		responseHandler = new Handler(this);
        audioUrl = new VoiceMailAudioUrl();
		this.controller = controller;
	}
    /**
     * The caller becomes displayListener only when it implements DisplayListener; any other caller
     * leaves the earlier listener in place.
     */
    private void initializeAudioController(Object cb){
        if (cb instanceof DisplayListener) {
            displayListener = (DisplayListener) cb;
        }
    }
    /**
     * The argument must be non-null because equalsIgnoreCase is called on it. The result is null
     * on a mismatch, and also while a matching conversion is still pending, because each new
     * request clears convertedUrl.
     */
    public String getLastVoicemailConvertedUrl(String urlToConvert) {
        if (urlToConvert.equalsIgnoreCase(audioUrl.urlToConvert))
            return audioUrl.convertedUrl;
        else
            return null;
    }

    /**
     * A null requestFrom makes this call do nothing. Otherwise the cache is reset to this URL, and
     * the new request becomes pendingRequest, so a late reply to any earlier conversion can no
     * longer fill the cache.
     */
    public void getVoicemailConversionUrl(Object requestFrom , Fragment frag ,Activity activity, String urlToconvert) {
        if (requestFrom != null) {
            this.activity = activity;

            initializeAudioController(requestFrom);

            audioUrl.urlToConvert = urlToconvert;
            audioUrl.convertedUrl = null;

            VMAudioConvHttpRequest vmConversionRequest = new VMAudioConvHttpRequest(responseHandler);
            audioUrl.pendingRequest = vmConversionRequest;
            vmConversionRequest.setData(urlToconvert,"mp3");
            // The left-selected number takes priority over the number-screen selection; when both
            // are null, no subscriber is set on the request.
            if (controller.getLeftSelectedPhoneNum() != null)
                vmConversionRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
            else if (controller.getNumScreenSelectedPhoneNum() != null)
                vmConversionRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));

            sendHttpRequest(vmConversionRequest,frag);
        }
    }

    /**
     * Looks up the oldest conversion request still listed in the application's shared
     * BHNHttpHandler, or returns null if none is listed.
     */
    public VMAudioConvHttpRequest getConversionRequest(Activity activity) {
        Application devcockapp =(Application) activity.getApplicationContext();
        BHNHttpHandler httpHandler = (BHNHttpHandler) devcockapp.getHttpHandler();
        return (VMAudioConvHttpRequest) httpHandler.getRequest(BHNHttpHandler.HTTP_REQUEST_VM_AUDIO_CONV);
    }


    public void deleteVoicemail(Fragment frag, String recid){
        if (frag != null) {
            // handleMessage dismisses this dialog only on a delete reply whose server error code
            // is 0.
            Util.showProgressDialog(frag.getFragmentManager());

            VMDeletetHttpRequest vmDeleteReq = new VMDeletetHttpRequest(responseHandler);
            vmDeleteReq.setData(true, true, recid);
            if (controller.getLeftSelectedPhoneNum() != null)
                vmDeleteReq.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
            else if (controller.getNumScreenSelectedPhoneNum() != null)
                vmDeleteReq.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));

            sendHttpRequest(vmDeleteReq, frag);
        }
    }

    @Override
	public boolean handleMessage(Message msg) {
		BHNLog.d(TAG, "handleMessage() -> starting");
		int what = msg.what;
		BHNLog.d(TAG, "handleMessage() -> what = " + BHNHttpHandler.getRequestTypeName(what));

        // The in-progress notice that BHNHttpHandler sends before a request runs is acknowledged
        // here without calling initializeResponse or reading any reply.
        if (what == BHNHttpHandler.HTTP_STATUS_INPROGRESS) {
            BHNLog.d(TAG, "handleMessage() -> HTTP_STATUS_INPROGRESS, returning true");
            return true;
        }
		initializeResponse(msg);
		if(what == BHNHttpHandler.HTTP_REQUEST_VM_AUDIO_CONV){
			if(msg.obj instanceof AbstractHttpRequest){				
				AbstractHttpRequest req = (AbstractHttpRequest)msg.obj;		
				
				if(req!=null){
					VMAudioConvHttpResponse vmAudioConvUrlResponse = (VMAudioConvHttpResponse)req.getResponseData();
					if(vmAudioConvUrlResponse!=null){
						// arg1 carries the transport status. Only HTTP_STATUS_SUCCESS goes on to
						// read the server's own error code; any other status shows the response's
						// HTTP error message.
						if(msg.arg1 == BHNHttpHandler.HTTP_STATUS_SUCCESS){
							VMAudioConvHttpResponse.VMAudioConvStatus vmConvStatus = vmAudioConvUrlResponse.getVmAudioStatus();
							if(vmConvStatus.getErrorcode() == 0){
								//Update audioUrl with converted url
								String conversionUrl = vmConvStatus.getAudioUrl();
								// This is an identity check. A reply to a superseded conversion
								// still reaches the UI but does not overwrite the cached URL.
								if (req == audioUrl.pendingRequest)
									audioUrl.convertedUrl = conversionUrl;

								sendResponseMessageToUI(req,getMessage(107,conversionUrl));
							}
							else if(vmConvStatus.getErrorcode() == 9000 || vmConvStatus.getErrorcode() == 103){
								sendResponseMessageToUI(req,getMessage(145,vmConvStatus));
							} else {
                                Util.showErrorDialog(activity,vmConvStatus.getErrordesc(),true);
                            }

						} else {
							Util.showErrorDialog(activity, vmAudioConvUrlResponse.getHttpErrorMessage(),true);
                        }
					}
				}
			}
		} else if(what == BHNHttpHandler.HTTP_REQUEST_VM_DELETE){
			if(msg.obj instanceof AbstractHttpRequest){				
				AbstractHttpRequest req = (AbstractHttpRequest)msg.obj;		
				
				if(req!=null){
					VMDeletetHttpResponse vmDeleteHttpResponse = (VMDeletetHttpResponse)req.getResponseData();
					if(vmDeleteHttpResponse!=null){
						if(msg.arg1 == BHNHttpHandler.HTTP_STATUS_SUCCESS){
							VMDeletetHttpResponse.VoiceMailDelete status = vmDeleteHttpResponse.getVmDeleteResponse();
							if(status.getErrorcode() == 0){
								// On success the returned voicemail list goes to the UI first, and
								// then the progress dialog is closed through mResponseFragment's
								// fragment manager.
								ArrayList<VMGetHttpResponse.VoiceMail> vmList = status.getVmlist();
								sendResponseMessageToUI(req,getMessage(109,vmList));
								Util.dismissProgressDialog(mResponseFragment.getFragmentManager());
							}
							else if(status.getErrorcode() == 9000 || status.getErrorcode() == 103){
								sendResponseMessageToUI(req,getMessage(145,status));
							} else {
                                Util.showErrorDialog(activity,status.getErrordesc(),true);
                            }
						} else {
							Util.showErrorDialog(activity, vmDeleteHttpResponse.getHttpErrorMessage(),true);
                        }						
					}
				}
			}
		}
		BHNLog.d(TAG, "handleMessage() -> returning true");
		return true;
	}
	
	@Override
	public void cleanData() {
		activity=null;
	}
	
	//for audioUrl
    private class VoiceMailAudioUrl{
        String urlToConvert;
        String convertedUrl;
        AbstractHttpRequest pendingRequest;
    }
}

/*
 * Builds the GET request that asks for a voicemail audio file to be converted, with request id 14
 * and xml output. setData supplies the source URL and the target output type.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class VMAudioConvHttpRequest extends AbstractHttpRequest{

	private String audioWavUrl;
	private String audioOutputType;
	public VMAudioConvHttpRequest(){
		super();
		init();
	}
	public VMAudioConvHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(14);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	public void setData(String audioWavUrl, String audioOutputType){
		this.audioWavUrl  = audioWavUrl;
		this.audioOutputType = audioOutputType;
	}
	public String getRequestUri(){
		/**
		 * default will be xml.
		 */
		StringBuilder buf = new StringBuilder();
		buf.append("convert_audio.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		// Only the source URL passes through LibUtils.getURLEncodedString; audioOutputType is
		// appended exactly as given to setData.
		buf.append("&audio_wav_url="+LibUtils.getURLEncodedString(audioWavUrl));
		buf.append("&audio_output_type="+audioOutputType);
		return buf.toString();
	}

}

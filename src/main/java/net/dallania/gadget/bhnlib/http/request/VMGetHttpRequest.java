/*
 * Builds the GET request that fetches voicemails for the inherited subscriber and session, with
 * request id 15 and xml output. setData sets the two flags that are sent as contact_info and
 * audio_info.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class VMGetHttpRequest extends AbstractHttpRequest{
	private boolean audioInfo;
	private boolean contactInfo;
	
	public VMGetHttpRequest(){
		super();
		init();
	}
	public VMGetHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(15);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	
	public void setData(boolean audioInfo, boolean contactInfo){
		this.audioInfo = audioInfo;
		this.contactInfo = contactInfo;
	}
	public String getRequestUri(){
		/**
		 * default will be xml.
		 */
		StringBuilder buf = new StringBuilder();
		buf.append("voicemail_get.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		// Each flag becomes the literal true or false. setData(false, true) yields
		// &contact_info=true&audio_info=false, and both are false if setData is never called.
		buf.append("&contact_info="+(contactInfo?"true":"false"));
		buf.append("&audio_info="+(audioInfo?"true":"false"));
		return buf.toString();
	}

}

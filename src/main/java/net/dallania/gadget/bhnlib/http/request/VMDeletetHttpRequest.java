/*
 * Builds the GET request that deletes the voicemail named by vm_id for the inherited subscriber
 * and session, with request id 16 and xml output.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class VMDeletetHttpRequest extends AbstractHttpRequest{
	String TAG = "VMDeletetHttpRequest";
	private boolean audioInfo;
	private boolean contactInfo;
	private String vm_id;
	public VMDeletetHttpRequest(){
		super();
		init();
	}
	public VMDeletetHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(16);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	public void setData(boolean audioInfo, boolean contactInfo, String vm_id){
		this.audioInfo = audioInfo;
		this.contactInfo = contactInfo;
		this.vm_id = vm_id;
	}
	public String getRequestUri(){
		/**
		 * default will be xml.
		 */
		StringBuilder buf = new StringBuilder();
		buf.append("voicemail_del.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		// setData takes audioInfo before contactInfo, but the query sends contact_info first.
		// setData(true, false, "42") yields &contact_info=false&audio_info=true&vm_id=42. Without
		// setData, both flags default to false.
		buf.append("&contact_info="+(contactInfo?"true":"false"));
		buf.append("&audio_info="+(audioInfo?"true":"false"));
		buf.append("&vm_id="+vm_id);
		return buf.toString();
	}

}

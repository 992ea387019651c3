/*
 * Builds the GET request that updates the subprofile's SMS ring index, with request id 35 and xml
 * output, using the inherited subscriber and session_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SubprofileUpdateHttpRequest extends AbstractHttpRequest {
	/**
	 * Starts at -1, so a request built without setSmsRingIndex sends sms_ring_index=-1, while
	 * after setSmsRingIndex(3) it sends sms_ring_index=3.
	 */
	private int smsRingIndex= -1;
	public SubprofileUpdateHttpRequest(){
		super();
		init();
	}
    public SubprofileUpdateHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("subprofile_update_EG3.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		buf.append("&sms_ring_index="+smsRingIndex);
		return buf.toString();
	}

	@Override
	public void init() {
		setRequestId(35);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	
	public void setSmsRingIndex(int idx){
		this.smsRingIndex = idx;
	}
}

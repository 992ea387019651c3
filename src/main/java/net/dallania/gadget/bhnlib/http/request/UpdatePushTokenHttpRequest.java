/*
 * Builds the GET request that sends a device's push token. setData stores the phone, session id,
 * device id and token, and getRequestUri passes each through LibUtils.getURLEncodedString before
 * appending it. It uses request id 43 and does not set output_type, so it keeps whatever the base
 * init leaves.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class UpdatePushTokenHttpRequest extends AbstractHttpRequest {
    private String phone;
    /**
     * This private field hides the inherited session_id, so getRequestUri sends the value given to
     * setData.
     */
    private String session_id;
    private String device_id;
    private String push_token;
    public UpdatePushTokenHttpRequest(){
		super();
		init();
	}
    public UpdatePushTokenHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(43);
		super.init();
		requestMethod = new HttpGet();
	}
	public void setData(String phone, String session_id, String device_id, String push_token){
		this.phone = phone;
		this.session_id = session_id;
		this.device_id = device_id;
		this.push_token = push_token;
	}
	public String getRequestUri(){
		StringBuilder buf = new StringBuilder();
		buf.append("update-push-token.php?");
		buf.append("&phone="+LibUtils.getURLEncodedString(phone));
		buf.append("&session_id="+LibUtils.getURLEncodedString(session_id));
		buf.append("&device_id="+LibUtils.getURLEncodedString(device_id));
		buf.append("&push_token="+LibUtils.getURLEncodedString(push_token));
		return buf.toString();
	}
}

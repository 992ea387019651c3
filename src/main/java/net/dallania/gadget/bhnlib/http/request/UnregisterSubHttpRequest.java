/*
 * Builds the GET request that unregisters a subscriber through subscriber_ops_ws.php with the
 * fixed action unregister, request id 23 and xml output.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class UnregisterSubHttpRequest extends AbstractHttpRequest {
	private GetSSONumHttpResponse.PhoneDetail detail;
    public UnregisterSubHttpRequest(){
		super();
		init();
	}

    public UnregisterSubHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
    
	@Override
	public void init() {
		setRequestId(23);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(GetSSONumHttpResponse.PhoneDetail detail) {
		this.detail = detail;
	}

	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("subscriber_ops_ws.php?");
		// The number comes from the PhoneDetail given to setData, not from the inherited
		// subscriber, and no session_id is sent. setData must run first, because detail is
		// dereferenced here.
		buf.append("&subscriber="+detail.getNumber());
		buf.append("&action=unregister");
		return buf.toString();
	}
}

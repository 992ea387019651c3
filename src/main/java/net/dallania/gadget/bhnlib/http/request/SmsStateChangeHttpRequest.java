/*
 * Builds the GET request that changes SMS state for the inherited subscriber and session, with
 * request id 37 and xml output. The string given to setAction is sent as the state parameter. The
 * PhoneDetail set through setData is held on the request and handed back by getData.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class SmsStateChangeHttpRequest extends AbstractHttpRequest {
	private String action;
	private GetSSONumHttpResponse.PhoneDetail detail;
    public SmsStateChangeHttpRequest(){
		super();
		init();
	}

    public SmsStateChangeHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
    
	@Override
	public void init() {
		setRequestId(37);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setAction(String actionStr) {
		this.action = actionStr;
	}

	public void setData(GetSSONumHttpResponse.PhoneDetail detail) {
		this.detail = detail;
	}
	public GetSSONumHttpResponse.PhoneDetail getData() {
		return this.detail;
	}
	
	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sms_state_change.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		// If setAction was never called, action is null and string concatenation appends the text
		// null.
		buf.append("&state="+action);
		return buf.toString();
	}
}

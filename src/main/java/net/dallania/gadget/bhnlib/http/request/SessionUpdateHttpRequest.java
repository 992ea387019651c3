package net.dallania.gadget.bhnlib.http.request;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class SessionUpdateHttpRequest extends AbstractHttpRequest {
	private String callId;
	public SessionUpdateHttpRequest() {
		super();
		requestMethod = new HttpGet();
		// Fixed subscriber and session instead of the logged-in ones
		subscriber = "5550100000";
		session_id = LibUtils.getURLEncodedString("000000000000000|");
	}
	
	public void setData(String callId) {
		this.callId = callId;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("call_history_del.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&callid=").append(callId);
		
		return buf.toString();
	}
}

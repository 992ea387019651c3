/*
 * Describes the GET request for call_history_del.php, which sends the inherited subscriber and
 * session_id plus a call id set through setData.
 */
package net.dallania.gadget.bhnlib.http.request;

import org.apache.http.client.methods.HttpGet;

public class SessionUpdateHttpRequest extends AbstractHttpRequest {
	private String callId;
	public SessionUpdateHttpRequest() {
		super();
		// Unlike the sibling requests, the GET is assigned before init() rather than after it, and
		// no constructor takes a Handler.
		requestMethod = new HttpGet();
		init();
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

/*
 * Describes the GET request for logoff.php, carrying only the inherited subscriber and session_id
 * with xml output; it has no data of its own to set.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class LogOffHttpRequest extends AbstractHttpRequest {
	
	public LogOffHttpRequest() {
		super();
		init();
	}
	
	public LogOffHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		// The id goes in before super.init(), and requestMethod and output_type after it, so these
		// assignments win over any the base makes.
		setRequestId(2);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("logoff.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		
		return buf.toString();
	}
}

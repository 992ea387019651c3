/*
 * Request for server call 8, sent as a GET with only the subscriber and session id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallForwardDisableHttpRequest extends AbstractHttpRequest {

	public CallForwardDisableHttpRequest() {
		init();
	}

	public CallForwardDisableHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		// Id 8 makes sendRequest parse the reply as CallForwardDisableHttpResponse and use 8 as
		// the posted message's what.
		setRequestId(8);
		super.init();
		requestMethod = new HttpGet();
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("cfwd_disable.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		return buf.toString();
	}

}

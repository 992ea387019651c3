/*
 * Builds the GET request for request id 6, whose URI is cfwd_status.php carrying the subscriber
 * and session id from the base request's fields. Both constructors call init(), so the id and
 * method are set before any URI is built.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallForwardStatusHttpRequest extends AbstractHttpRequest {

	public CallForwardStatusHttpRequest() {
		super();
		init();
	}

	public CallForwardStatusHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(6);
		super.init();
		// Assigned after super.init(), so this GET replaces any method the base init may have set.
		requestMethod = new HttpGet();
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("cfwd_status.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		return buf.toString();
	}
}

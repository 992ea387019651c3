/*
 * Builds the GET request for request id 26 against sms_disable.php, sending only the subscriber
 * and session id and asking for XML output. Both constructors run init(), so the id, method and
 * output type are fixed at construction.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallerIDSmsDisableHttpRequest extends AbstractHttpRequest {
	public CallerIDSmsDisableHttpRequest() {
		super();
		init();
	}

	public CallerIDSmsDisableHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(26);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("sms_disable.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		return buf.toString();
	}
}

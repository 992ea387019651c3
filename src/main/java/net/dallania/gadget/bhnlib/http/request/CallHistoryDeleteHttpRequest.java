/*
 * Builds the GET request for request id 5 that names one call in call_history_del.php and asks for
 * XML output. setData stores the call id, getData returns it, and getRequestUri() reads it when
 * the URI is built.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallHistoryDeleteHttpRequest extends AbstractHttpRequest {
	private String callId;

	public CallHistoryDeleteHttpRequest() {
		super();
		init();
	}

	public CallHistoryDeleteHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(5);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(final String callId) {
		this.callId = callId;
	}

	public String getData() {
		return callId;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();

		buf.append("call_history_del.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// A call id that was never set is null, and StringBuilder appends it as the text null.
		buf.append("&callid=").append(callId);

		return buf.toString();
	}
}

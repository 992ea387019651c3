/*
 * Builds the GET request for request id 4 that queries call_history.php for the current subscriber
 * and session, with a contact_info flag set through setData.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallHistoryHttpRequest extends AbstractHttpRequest {
	/**
	 * Defaults to false, so without setData the query sends contact_info=false.
	 */
	private boolean contactInfo;

	public CallHistoryHttpRequest() {
		super();
		init();
	}

	public CallHistoryHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(4);
		super.init();
		requestMethod = new HttpGet();
	}

	public void setData(final boolean contactInfo) {
		this.contactInfo = contactInfo;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();

		buf.append("call_history.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// The flag is written as the words true or false, not as 1 or 0 the way sms_notify is sent
		// by the contact requests.
		buf.append("&contact_info=").append(contactInfo ? "true" : "false");

		return buf.toString();
	}
}

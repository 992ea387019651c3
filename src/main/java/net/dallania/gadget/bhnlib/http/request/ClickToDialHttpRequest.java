/*
 * Builds the GET request for request id 20 that asks click2dial.php to connect a called number and
 * a caller number for the session's subscriber. setData must supply both numbers and the
 * cfwd_check flag before getRequestUri() reads them.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class ClickToDialHttpRequest extends AbstractHttpRequest {
	private String calledNumber;
	private String callerNumber;
	private boolean cfwdCheck;

	public ClickToDialHttpRequest() {
		super();
		init();
	}

	public ClickToDialHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(20);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * Numbers are stored as given; they are not trimmed or encoded before they go into the query.
	 */
	public void setData(final String calledNum, final String callerNum, final boolean cfwdCheck) {
		calledNumber = calledNum;
		callerNumber = callerNum;
		this.cfwdCheck = cfwdCheck;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();

		buf.append("click2dial.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&called_number=").append(calledNumber);
		buf.append("&caller_number=").append(callerNumber);
		// Written as true or false; the flag stays false if setData is never called.
		buf.append("&cfwd_check=").append(cfwdCheck ? "true" : "false");

		return buf.toString();
	}
}

/*
 * Builds the GET request for request id 9 that fetches one contact by id from contact_query.php,
 * asking for XML output.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class ContactQueryHttpRequest extends AbstractHttpRequest {
	private String contact_id;

	public ContactQueryHttpRequest() {
		super();
		init();
	}

	public ContactQueryHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(9);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	/**
	 * Call this after construction to switch the id to 39; the URI stays the same, and a later
	 * call to init() would set the id back to 9.
	 */
	public void setSmsContactRequest() {
		setRequestId(39);
	}

	public void setData(final String contact_id) {
		this.contact_id = contact_id;
	}

	public String getData() {
		return contact_id;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("contact_query.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&contact_id=").append(contact_id);
		return buf.toString();
	}
}

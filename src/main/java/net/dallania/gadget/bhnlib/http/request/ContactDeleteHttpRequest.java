/*
 * Builds the GET request for request id 12 that deletes one contact by id through contact_del.php,
 * asking for XML output. setData stores the id, getData returns it, and getRequestUri() appends it
 * as contact_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class ContactDeleteHttpRequest extends AbstractHttpRequest {

	private String contactId;

	public ContactDeleteHttpRequest() {
		super();
		init();
	}

	public ContactDeleteHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(12);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(final String contactId) {
		this.contactId = contactId;
	}

	public String getData() {
		return contactId;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();

		buf.append("contact_del.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// An id that was never set is sent as the text null.
		buf.append("&contact_id=").append(contactId);

		return buf.toString();
	}
}

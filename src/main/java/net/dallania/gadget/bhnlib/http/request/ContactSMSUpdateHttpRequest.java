/*
 * Builds the GET request for request id 13 that sets one contact's SMS notification flag through
 * contact_sms_update.php, asking for XML output. setData must supply the contact id and the flag
 * before getRequestUri() reads them, and getContactId returns the stored id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class ContactSMSUpdateHttpRequest extends AbstractHttpRequest {
	private String contactId;
	private boolean smsNotify;

	public ContactSMSUpdateHttpRequest() {
		super();
		init();
	}

	public ContactSMSUpdateHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(13);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(final String contactId, final boolean smsNotify) {
		this.contactId = contactId;
		this.smsNotify = smsNotify;
	}

	public String getContactId() {
		return contactId;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();

		buf.append("contact_sms_update.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&contact_id=").append(contactId);
		// Sent as 1 or 0, matching sms_notify in the add and edit requests.
		buf.append("&sms_notify=").append(smsNotify ? "1" : "0");

		return buf.toString();
	}
}

package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class CallForwardEnableHttpRequest extends AbstractHttpRequest {
	private String phone;

	public CallForwardEnableHttpRequest() {
		init();
	}

	public CallForwardEnableHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		// Id 7 selects the server URL and CallForwardEnableHttpResponse in the base class.
		setRequestId(7);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * Call before sendRequest, because the number is read only when the URI is built.
	 */
	public void setData(String phone) {
		this.phone = phone;
	}

	public String getData() {
		return this.phone;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("cfwd_enable.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// A null phone is sent as an empty value. The number is appended with only '+' encoded, and
		// sendRequest escapes only spaces and '^'.
		buf.append("&phone=").append(phone == null ? "" : phone.replace("+", "%2B"));

		return buf.toString();
	}
	

}

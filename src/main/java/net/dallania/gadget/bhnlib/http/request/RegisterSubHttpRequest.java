/*
 * Describes the GET request that registers a subscriber through subscriber_ops_ws.php with
 * action=register. The subscriber number comes from the PhoneDetail given to setData, not from the
 * inherited subscriber field, and no session_id is sent.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class RegisterSubHttpRequest extends AbstractHttpRequest {

	private GetSSONumHttpResponse.PhoneDetail detail;

	public RegisterSubHttpRequest() {
		super();
		init();
	}

	public RegisterSubHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(33);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(GetSSONumHttpResponse.PhoneDetail detail) {
		this.detail = detail;
	}

	public GetSSONumHttpResponse.PhoneDetail getData() {
		return detail;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("subscriber_ops_ws.php?");
		// setData must already have been given a non-null detail; otherwise detail.getNumber()
		// throws a NullPointerException here.
		buf.append("&subscriber=").append(detail.getNumber());
		buf.append("&action=register");
		return buf.toString();
	}

	/**
	 * The panel type is stored only for reading back and plays no part in the URI.
	 */
	private int panelType;
	public void setPanelType(int panelId) {
		panelType = panelId;
	}
	public int getPanelType() {
		return panelType;
	}
}

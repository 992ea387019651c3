/*
 * Describes the GET request that exports SMS conversations. It sends a file name and e-mail, set
 * through setData, after the inherited subscriber and session_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SmsContactExportHttpRequest extends AbstractHttpRequest {
	private String fileName;
	private String emailId;

	public SmsContactExportHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	public SmsContactExportHttpRequest() {
		super();
		init();
	}

	@Override
	public void init() {
		setRequestId(32);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * Must run before getRequestUri, or both values are written as the text null.
	 */
	public void setData(String fileName, String emailId) {
		this.emailId = emailId;
		this.fileName = fileName;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		// The endpoint is sms_recent_conversation.php, the same path the recent-conversation
		// request uses; only the added filename and email parameters tell the two apart.
		buf.append("sms_recent_conversation.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&filename=").append(fileName);
		buf.append("&email=").append(emailId);

		return buf.toString();
	}
}

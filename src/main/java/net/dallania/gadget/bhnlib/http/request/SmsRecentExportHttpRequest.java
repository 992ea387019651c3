/*
 * Describes the GET request for sms_recent.php that exports one conversation. The remote number,
 * file name and e-mail are appended after the inherited subscriber and session_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SmsRecentExportHttpRequest extends AbstractHttpRequest {

	private String fileName;
	private String emailId;
	private String remoteNumber;

	public SmsRecentExportHttpRequest() {
		super();
		init();
	}

	public SmsRecentExportHttpRequest(Handler resposneHandler) {
		super(resposneHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(34);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * Sets only the remote number. fileName and emailId keep their earlier values, so the URI
	 * writes them as the text null unless the three-argument setData ran.
	 */
	public void setData(String remoteNo) {
		remoteNumber = remoteNo;
	}

	public String getData() {
		return remoteNumber;
	}
	
	/**
	 * Replaces all three fields; this overload fills every parameter that getRequestUri writes.
	 */
	public void setData(String fileName, String emailId, String remoteNumber) {
		this.emailId = emailId;
		this.fileName = fileName;
		this.remoteNumber = remoteNumber;
	}
	
	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sms_recent.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&remote_number=").append(remoteNumber);
		buf.append("&filename=").append(fileName);
		buf.append("&email=").append(emailId);
		
		return buf.toString();
	}
}

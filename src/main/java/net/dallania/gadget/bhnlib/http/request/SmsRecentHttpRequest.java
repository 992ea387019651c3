/*
 * Describes the GET request for sms_recent.php that pages through the messages with one remote
 * number, using the limit and offset given to setData. The getters return those same stored
 * values.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SmsRecentHttpRequest extends AbstractHttpRequest {

	private String remoteNumber;
	/**
	 * limit and offset stay 0 until setData runs, so a request built without it sends
	 * limit=0&offset=0.
	 */
	private int limit;
	private int offset;

	public SmsRecentHttpRequest() {
		super();
		init();
	}

	public SmsRecentHttpRequest(Handler resposneHandler) {
		super(resposneHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(28);
		super.init();
		requestMethod = new HttpGet();
	}

	public void setData(String remoteNo, int limit, int offset) {
		remoteNumber = remoteNo;
		this.limit = limit;
		this.offset = offset;
	}

	public String getRemoteNo() {
		return remoteNumber;
	}
	
	public int getOffset() {
		return offset;
	}
	public int getLimit() {
		return limit;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sms_recent.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&remote_number=").append(remoteNumber);
		// Example: remote number 5550100, limit 20 and offset 40 give
		// ...&remote_number=5550100&limit=20&offset=40.
		buf.append("&limit=").append(limit);
		buf.append("&offset=").append(offset);

		return buf.toString();
	}
}

/*
 * Describes the GET request for sms_recent_conversation.php, listing recent conversations for the
 * inherited subscriber and session_id. The push remote number and push-notification flag are
 * stored on the request and returned by their accessors, but neither is added to the URI.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SmsRecentConversationHttpRequest extends AbstractHttpRequest {
	private String pushRemoteNumber;
	private boolean pushNotification;

	public SmsRecentConversationHttpRequest() {
		super();
		init();
	}

	public SmsRecentConversationHttpRequest(Handler resposneHandler) {
		super(resposneHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(29);
		super.init();
		requestMethod = new HttpGet();
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		// With subscriber 5551234 and session abc, this yields
		// sms_recent_conversation.php?&subscriber=5551234&session_id=abc.
		buf.append("sms_recent_conversation.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);

		return buf.toString();
	}

	public String getPushRemoteNumber() {
		return pushRemoteNumber;
	}

	public void setPushRemoteNumber(String pushRemoteNumber) {
		this.pushRemoteNumber = pushRemoteNumber;
	}

	public void setPushNotification(boolean enable) {
		this.pushNotification = enable;
	}
	public boolean isPushNotification() {
		return pushNotification;
	}
}

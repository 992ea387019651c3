/*
 * Describes the GET request for sms.php. setData supplies the sender, recipient, subject, message
 * text and a carrier index, and getRequestUri appends them after the inherited subscriber and
 * session_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class SMSHttpRequest extends AbstractHttpRequest {
	private String from, to, subject, message;
	private int carrierIdx;
	public SMSHttpRequest() {
		super();
		init();
	}
	
	/**
	 * Only the base init and the GET method are applied here; this class sets no request id or
	 * output type.
	 */
	@Override
	public void init() {
		super.init();
		requestMethod = new HttpGet();
	}
	
	public SMSHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	public void setData(String from, String to, String subject, String message, int carrierIdx) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.message = message;
		this.carrierIdx = carrierIdx;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sms.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&from=").append(from);
		buf.append("&to=").append(to);
		buf.append("&subject=").append(subject);
		// Only the message body goes through LibUtils.getURLEncodedString. from, to and subject
		// are appended as given, and carrierIdx as a decimal number, which is 0 if setData was
		// never called.
		buf.append("&message=").append(LibUtils.getURLEncodedString(message));
		buf.append("&carrier=").append(carrierIdx);
		
		return buf.toString();
	}
}

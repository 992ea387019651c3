package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

/**
 * Builds the GET request for request id 25 that calls sms_enable_EG3.php with up to two phone
 * numbers, an sms_all_callers value and a fixed carrier of 0, asking for XML output. setData
 * stores the three values, the getters read them back, and getRequestUri() reads them when the URI
 * is built.
 */
public class CallerIDSmsEnableHttpRequest extends AbstractHttpRequest {
	private String phoneNum;
	private String phoneNum2;
	private String sms_all_callers;

	public CallerIDSmsEnableHttpRequest() {
		super();
		init();
	}

	public CallerIDSmsEnableHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(25);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(final String phoneNum, final String phoneNum2, final String sms_all_callers) {
		this.phoneNum = phoneNum;
		this.phoneNum2 = phoneNum2;
		this.sms_all_callers = sms_all_callers;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPhoneNum2() {
		return phoneNum2;
	}

	public String getSmsAllCallers() {
		return sms_all_callers;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("sms_enable_EG3.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// Appended as given, so a null value becomes the text null, whereas the two phone numbers
		// below fall back to empty values.
		buf.append("&sms_all_callers=").append(sms_all_callers);
		buf.append("&carrier=0");
		// A null number yields an empty parameter, for example phone= with nothing after it.
		buf.append("&phone=").append(phoneNum != null ? phoneNum : "");
		buf.append("&phone2=").append(phoneNum2 != null ? phoneNum2 : "");
		return buf.toString();
	}
}

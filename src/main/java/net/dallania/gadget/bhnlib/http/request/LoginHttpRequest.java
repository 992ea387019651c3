/*
 * Describes the GET request for login_sso.php. It is built from a username, password, optional
 * phone detail and device token, plus a push token and device OS when the newer setData is used.
 * getRequestUri passes the credentials, phone and device token through
 * LibUtils.getURLEncodedString, appends the push token and OS as they are, and ends with an
 * encoded flag. The phone detail, login-number flag and panel type are also kept for reading back.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class LoginHttpRequest extends AbstractHttpRequest {
	/**
	 * phone starts as an empty string, so a login without a phone detail still has a defined phone
	 * value to encode.
	 */
	private String userName, password, phone = "", deviceToken,pushToken,deviceOS;
	private GetSSONumHttpResponse.PhoneDetail detail;
	private boolean encode64;
	private boolean loginNumber;

	public LoginHttpRequest() {
		super();
		init();
	}

	public LoginHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(1);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * This older form leaves pushToken and deviceOS untouched; unless they were set earlier, they
	 * are appended to the URI as the text null.
	 */
	@Deprecated
	public void setData(String userName, String password,
			GetSSONumHttpResponse.PhoneDetail detail, boolean encode64, String deviceToken) {
		this.userName = userName;
		this.password = password;
		this.detail = detail;
		// Only a non-null detail replaces phone. With null, phone keeps its previous value, which
		// is the empty string on a fresh request.
		if(null!=detail)
		this.phone = detail.getNumber();
		this.encode64 = encode64;
		this.deviceToken = deviceToken;
	}

	public void setData(String userName, String password,
			GetSSONumHttpResponse.PhoneDetail detail, boolean encode64, String deviceToken,String pushToken,String deviceOS) {
		this.userName = userName;
		this.password = password;
		this.detail = detail;
		if(null!=detail)
		this.phone = detail.getNumber();
		this.encode64 = encode64;
		this.deviceToken = deviceToken;
		this.pushToken = pushToken;
		this.deviceOS = deviceOS;
	}

	public GetSSONumHttpResponse.PhoneDetail getPhoneData() {
		return detail;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("login_sso.php?");
		buf.append("username=").append(LibUtils.getURLEncodedString(userName));
		buf.append("&password=").append(LibUtils.getURLEncodedString(password));
		buf.append("&phone=").append(LibUtils.getURLEncodedString(phone));
		buf.append("&device_id=").append(
				LibUtils.getURLEncodedString(deviceToken));
		// Unlike the fields above, pushToken and deviceOS are appended without
		// LibUtils.getURLEncodedString.
		buf.append("&push_token=").append(pushToken);
		buf.append("&device_os=").append(deviceOS);
		// encode64 is sent as the literal text true or false in the encoded parameter.
		if (encode64) {
			buf.append("&encoded=").append("true");
		} else {
			buf.append("&encoded=").append("false");
		}

		return buf.toString();
	}
	
	/**
	 * Stored for reading back through isLoginNumber; it plays no part in the URI.
	 */
	public void setLoginNumber(boolean isLoginNumber) {
		this.loginNumber = isLoginNumber;
	}
	public boolean isLoginNumber() {
		return loginNumber;
	}
	
	
	private int panelType;
	public void setPanelType(int panelId) {
		panelType = panelId;
	}
	public int getPanelType() {
		return panelType;
	}
	
}

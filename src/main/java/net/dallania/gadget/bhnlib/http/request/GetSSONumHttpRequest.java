/*
 * Describes the GET request for sso_getnums.php, built from a username and password given through
 * setData rather than from a subscriber and session.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class GetSSONumHttpRequest extends AbstractHttpRequest {
	private String TAG = "GetSSONumHttpRequest";
	private String username;
	private String passwrd;
	public GetSSONumHttpRequest() {
		super();
		init();
	}
	
	public GetSSONumHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		// Unlike most sibling requests, output_type is not assigned here, so it keeps whatever the
		// base init gives it.
		setRequestId(21);
		super.init();
		requestMethod = new HttpGet();
	}
	
	public void setData(String username, String passwrd) {
		this.username = username;
		this.passwrd = passwrd;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sso_getnums.php?");
		// Both credentials pass through LibUtils.getURLEncodedString before being appended; no
		// subscriber or session_id is sent.
		buf.append("&username=").append(LibUtils.getURLEncodedString(username));
		buf.append("&password=").append(LibUtils.getURLEncodedString(passwrd));
		
		return buf.toString();
	}
}

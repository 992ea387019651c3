/*
 * Describes the GET request for wifi_precache.php. setData supplies a username, password and MAC
 * address, and getRequestUri passes each of them through LibUtils.getURLEncodedString into the
 * query. No subscriber or session_id is included.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class GetWifiPrecacheHttpRequest extends AbstractHttpRequest {

	private String username;
	private String passwrd;
	private String mac_address;

	public GetWifiPrecacheHttpRequest() {
		super();
		init();
	}

	public GetWifiPrecacheHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(42);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * All three values are stored as given and only processed when getRequestUri builds the query,
	 * so they must be set before that call.
	 */
	public void setData(String username, String passwrd, String mac_address) {
		this.username = username;
		this.passwrd = passwrd;
		this.mac_address = mac_address;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("wifi_precache.php?");
		buf.append("&username=").append(LibUtils.getURLEncodedString(username));
		buf.append("&password=").append(LibUtils.getURLEncodedString(passwrd));
		buf.append("&mac_address=").append(
				LibUtils.getURLEncodedString(mac_address));

		return buf.toString();
	}
}

/*
 * Describes the GET request for eula_query.php, which carries only the inherited subscriber and
 * session_id and asks for xml output. A phone detail and panel type can be stored on it and read
 * back, but getRequestUri uses neither.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class EulaQueryHttpRequest extends AbstractHttpRequest {
	private GetSSONumHttpResponse.PhoneDetail detail;
	
	public EulaQueryHttpRequest() {
		super();
		init();
	}
	
	public EulaQueryHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		setRequestId(36);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		// With subscriber 5551234 and session abc, the result is
		// eula_query.php?&subscriber=5551234&session_id=abc, a relative path with no host.
		buf.append("eula_query.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
				
		return buf.toString();
	}

	public void setData(GetSSONumHttpResponse.PhoneDetail detail) {
		this.detail = detail;
	}
	
	public GetSSONumHttpResponse.PhoneDetail getData() {
		return detail;
	}
	
	private int panelType;
	public void setPanelType(int panelId) {
		panelType = panelId;
	}
	public int getPanelType() {
		return panelType;
	}
	
}

/*
 * Describes the GET request that reports a newly accepted EULA version. The caller sets the
 * version, and may also set a phone detail and a panel type. getRequestUri then builds an
 * eula_change.php query from the inherited subscriber and session_id plus that version, and xml
 * output is requested. The detail and panel type are only stored and returned; they never reach
 * the URI.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class EulaChangeHttpRequest extends AbstractHttpRequest {
	private String newAcceptedEULAVersion;
	
	public String getNewAcceptedEULAVersion() {
		return newAcceptedEULAVersion;
	}

	public void setNewAcceptedEULAVersion(String newAcceptedEULAVersion) {
		this.newAcceptedEULAVersion = newAcceptedEULAVersion;
	}

	private GetSSONumHttpResponse.PhoneDetail detail;
	
	public EulaChangeHttpRequest() {
		super();
		init();
	}
	
	public EulaChangeHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		// The id is set first and the base init runs next. requestMethod and output_type are
		// assigned last, so they replace anything the base init left in those fields.
		setRequestId(40);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("eula_change.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// If setNewAcceptedEULAVersion was never called, StringBuilder appends the text null here.
		buf.append("&new_accepted_eula_version=").append(newAcceptedEULAVersion);
				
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

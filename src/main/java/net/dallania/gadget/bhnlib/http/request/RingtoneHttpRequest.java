/*
 * Describes the GET request for ring_query.php, sending the inherited subscriber and session_id
 * plus a local flag chosen through setData.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class RingtoneHttpRequest extends AbstractHttpRequest {
	private boolean localContent;
	public RingtoneHttpRequest() {
		super();
		init();
	}
	
	public RingtoneHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		setRequestId(3);
		super.init();
		requestMethod = new HttpGet();
	}
	
	public void setData(boolean localContent) {
		this.localContent = localContent;
	}
	
	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("ring_query.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// localContent defaults to false, so without setData the query ends with &local=false;
		// setData(true) turns this into &local=true.
		if (localContent) {
			buf.append("&local=").append("true");
		} else {
			buf.append("&local=").append("false");
		}
		
		return buf.toString();
	}
}

/*
 * Describes the GET request for newcallcount.php, which sends only the inherited subscriber and
 * session_id, asks for xml output and takes no extra data.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class NewCallCountHttpRequest extends AbstractHttpRequest {
	public NewCallCountHttpRequest() {
		super();
		init();
	}

	public NewCallCountHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		// The id is set before super.init(), and the method and output type after it, so the base
		// init cannot override them.
		setRequestId(41);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	
	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("newcallcount.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
				
		return buf.toString();
	}
}

/*
 * Builds the GET request for subprofile_query_EG3.php with request id 24 and xml output, sending
 * only the inherited subscriber and session_id. For example, subscriber 555 and session abc give
 * subprofile_query_EG3.php?&subscriber=555&session_id=abc.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SubprofileQueryHttpRequest extends AbstractHttpRequest {
	public SubprofileQueryHttpRequest(){
		super();
		init();
	}
	public SubprofileQueryHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(24);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("subprofile_query_EG3.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		return buf.toString();
	}
	
}

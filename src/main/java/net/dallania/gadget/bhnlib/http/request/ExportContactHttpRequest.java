/*
 * Describes the GET request for export_contact.php, asking for xml output. setData supplies a file
 * name and an e-mail, and getRequestUri appends both after the inherited subscriber and
 * session_id.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class ExportContactHttpRequest extends AbstractHttpRequest {
	private String fileName;
	private String emailId;
	public ExportContactHttpRequest() {
		super();
		init();
	}
	
	public ExportContactHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();
	}
	
	@Override
	public void init() {
		setRequestId(27);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}
	
	/**
	 * Must run before getRequestUri, otherwise both parameters are written as the text null.
	 * Neither value goes through LibUtils here.
	 */
	public void setData(String fileName,String emailId){
		this.fileName=fileName;
		this.emailId=emailId;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("export_contact.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		buf.append("&email=").append(emailId);
		buf.append("&filename=").append(fileName);
				
		return buf.toString();
	}
}

/*
 * Builds the GET request that queries SMS state for the inherited subscriber and session, with
 * request id 38 and xml output. The query string carries only those two values. The PhoneDetail
 * and the remember-me list set on it are held and handed back through getData and
 * getRememberMeLoginList.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

import org.apache.http.client.methods.HttpGet;

public class SmsStateQueryHttpRequest extends AbstractHttpRequest {
	private GetSSONumHttpResponse.PhoneDetail detail;
	/**
	 * The list is stored by reference as given, so later changes the caller makes to it are seen
	 * through getRememberMeLoginList.
	 */
	private ArrayList<GetSSONumHttpResponse.PhoneDetail> rememberMePhoneList;
    public SmsStateQueryHttpRequest(){
		super();
		init();
	}

    public SmsStateQueryHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
    
	@Override
	public void init() {
		setRequestId(38);
		super.init();
		requestMethod = new HttpGet();
		output_type = "xml";
	}

	public void setData(GetSSONumHttpResponse.PhoneDetail detail) {
		this.detail = detail;
	}
	public GetSSONumHttpResponse.PhoneDetail getData() {
		return this.detail;
	}
	
	
	public void setRememberMePhoneList(ArrayList<GetSSONumHttpResponse.PhoneDetail> rememberMePhoneList) {
		this.rememberMePhoneList = rememberMePhoneList;
	}
	public ArrayList<GetSSONumHttpResponse.PhoneDetail> getRememberMeLoginList() {
		return this.rememberMePhoneList;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();
		buf.append("sms_state_query.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		return buf.toString();
	}
}

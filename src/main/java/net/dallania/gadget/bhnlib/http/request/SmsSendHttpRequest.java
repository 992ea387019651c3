/*
 * Builds the GET request that sends an SMS. setData stores the recipient and the message,
 * URL-encoding only the message text. getRequestUri then joins both with the inherited subscriber
 * and session_id into a query string. Both constructors run init, which fixes request id 30 and an
 * HttpGet method.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.client.methods.HttpGet;

public class SmsSendHttpRequest extends AbstractHttpRequest{
	public String remoteNumber;
	public String textMessage;
	public String firstName;
	public String lastName;
	public String nickName;
	
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public SmsSendHttpRequest(){
		super();
		init();
	}
	public SmsSendHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		// The id is set before super.init() runs, so it is already in place during the base
		// initialisation.
		setRequestId(30);
		super.init();
		// The method is assigned after super.init(), so it replaces any value the base init may
		// have set.
		requestMethod = new HttpGet();
	}
	public void setData(String remoteNo, String textMsg, String fName, String lName, String nickName){
		this.remoteNumber = remoteNo;
		this.textMessage  = LibUtils.getURLEncodedString(textMsg);
		this.firstName = fName;
		this.lastName = lName;
		this.nickName = nickName;
	}
	
	public String getRemoteNumber() {
		return remoteNumber;
	}
	public String getRequestUri(){
		// For subscriber 555, session abc and number 777, the result begins
		// sms_send.php?&subscriber=555&session_id=abc&remote_number=777&message= and then the
		// stored encoded text.
		StringBuilder buf = new StringBuilder();
		buf.append("sms_send.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		buf.append("&remote_number="+remoteNumber);
		buf.append("&message="+textMessage);
		return buf.toString();
	}
}

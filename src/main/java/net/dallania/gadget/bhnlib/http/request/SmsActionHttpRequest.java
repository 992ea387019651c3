/*
 * Describes the GET request for sms_action.php. It can delete one message, delete a conversation
 * with a remote number, or mark that conversation as read. The action code and its target are set
 * through setData or the individual setters, and getRequestUri chooses the query parameters from
 * the action code.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class SmsActionHttpRequest extends AbstractHttpRequest {
	private String remoteNumber;
	private String smsId;
	private int smsAction;
	/**
	 * These are the action codes that getRequestUri compares against smsAction. They are instance
	 * fields, so callers need an instance to read them.
	 */
	public final int DELETE_SIGLE_SMS_MESSAGE = 1;
	public final int DELETE_GROUP_SMS_MESSAGE = 2;
    public final int SMS_MESSAGE_READ=3;


	/**
	 * @return the smsAction
	 */
	public int getSmsAction() {
		return smsAction;
	}

	/**
	 * @param smsAction
	 *            the smsAction to set
	 */
	public void setSmsAction(int smsAction) {
		this.smsAction = smsAction;
	}

	/**
	 * @return the remoteNumber
	 */
	public String getRemoteNumber() {
		return remoteNumber;
	}

	/**
	 * @param remoteNumber
	 *            the remoteNumber to set
	 */
	public void setRemoteNumber(String remoteNumber) {
		this.remoteNumber = remoteNumber;
	}

	/**
	 * @return the smsId
	 */
	public String getSmsId() {
		return smsId;
	}

	/**
	 * @param smsId
	 *            the smsId to set
	 */
	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}

	public SmsActionHttpRequest() {
		super();
		init();
	}

	public SmsActionHttpRequest(Handler responseHandler) {
		super(responseHandler);
		init();

	}

	@Override
	public void init() {
		setRequestId(31);
		super.init();
		requestMethod = new HttpGet();
	}

	/**
	 * Sets all three fields at once, but only the one the action needs reaches the URI: sms_id for
	 * code 1, remote_number for codes 2 and 3.
	 */
	public void setData(int smsAction, String remoteNo, String smsId) {
		remoteNumber = remoteNo;
		this.smsId = smsId;
		this.smsAction = smsAction;
	}

	/**
	 * Returns the remote number, the same value as getRemoteNumber.
	 */
	public String getData() {
		return remoteNumber;
	}

	@Override
	public String getRequestUri() {
		StringBuilder buf = new StringBuilder();

		buf.append("sms_action.php?").append("&subscriber=").append(subscriber)
				.append("&session_id=").append(session_id);

		// Example: action 1 with smsId 77 gives ...&sms_id=77&action=delete, and action 3 with
		// remote number 5550100 gives ...&remote_number=5550100&action=read. Any other code,
		// including the default 0, adds nothing after session_id.
		if (getSmsAction() == DELETE_SIGLE_SMS_MESSAGE) {
			buf.append("&sms_id=").append(getSmsId()).append("&action=delete");
		} else if (getSmsAction() == DELETE_GROUP_SMS_MESSAGE) {
			buf.append("&remote_number=").append(getRemoteNumber()).append(
					"&action=delete");
		}
        else if (getSmsAction() == SMS_MESSAGE_READ) {
            buf.append("&remote_number=").append(getRemoteNumber()).append(
                    "&action=read");
        }

		return buf.toString();
	}
}

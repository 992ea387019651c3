/*
 * Builds the POST request for request id 11 that edits an existing contact through
 * contact_edit.php, using ContactAddHttpRequest.ContactAdd as the data holder. getRequestUri()
 * reads the holder given to setData and puts the contact id and every text field in the query.
 * getReqHttpEntity() reads the same holder and attaches an optional JPEG as a multipart body, as
 * the add request does. setData must be called before getRequestUri(), which reads the holder with
 * no null check.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import java.io.ByteArrayInputStream;

import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.params.HttpProtocolParams;

public class ContactEditHttpRequest extends AbstractHttpRequest {
	String TAG = "ContactEditHttpRequest";

	private ContactAddHttpRequest.ContactAdd addData;

	public ContactEditHttpRequest() {
		super();
		init();
	}

	public ContactEditHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(11);
		super.init();
		requestMethod = new HttpPost();
		output_type = "xml";
	}

	public void setData(final ContactAddHttpRequest.ContactAdd addData) {
		this.addData = addData;
	}

	@Override
	public HttpEntity getReqHttpEntity() {
		// For image, need to create a multipart, as follows.
		HttpEntity entity;
		// Uses the same image rule and last-8-digits file naming as ContactAddHttpRequest; with no
		// image bytes the base entity is used.
		if ((null != addData) && (null != addData.getImageBytes()) && (addData.getImageBytes().length > 0)) {
			String uploadFileName = "" + System.currentTimeMillis();
			if (uploadFileName.length() > 8) {
				uploadFileName = uploadFileName.substring(uploadFileName.length() - 8);
			}
			uploadFileName += ".jpg";
			final ByteArrayInputStream bais = new ByteArrayInputStream(addData.getImageBytes());
			final InputStreamBody isb = new InputStreamBody(bais, uploadFileName);
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			HttpProtocolParams.setUseExpectContinue(getParams(), false);
			((MultipartEntity) entity).addPart("file", isb);
		} else {
			entity = super.getReqHttpEntity();
		}
		return entity;
	}

	@Override
	public String getRequestUri() {
		BHNLog.d(TAG, "getRequestUri() -> starting");

		final StringBuilder buf = new StringBuilder();
		buf.append("contact_edit.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// Unlike the add and import requests, this recomputes the filter from the current names on
		// every call and overwrites any earlier or caller-set filter in the holder.
		addData.setFilter(ContactAddHttpRequest.getFilterData(addData));
		buf.append("&contact_filter=").append(addData.getFilter());
		buf.append("&contact_id=").append(addData.getContactId());
		// Every field is sent even when null, and StringBuilder writes a null as the text null,
		// whereas the add request leaves out a null name.
		buf.append("&contact_nickname=").append(addData.getNickname());
		buf.append("&contact_fname=").append(addData.getFname());
		buf.append("&contact_lname=").append(addData.getLname());
		buf.append("&audio_index=").append(addData.getAudio_idx());
		buf.append("&image_update=").append(addData.getImage_update());
		buf.append("&contact_info_home=").append(addData.getContactInfoHome());
		buf.append("&contact_info_office=").append(addData.getContactInfoOffice());
		buf.append("&contact_info_mobile=").append(addData.getContactInfoMobile());
		buf.append("&contact_info_other=").append(addData.getContactInfoOther());
		buf.append("&sms_notify=").append(addData.isSmsNotify() ? "1" : "0");

		// The URI carries the session id, so it is not logged.
		BHNLog.d(TAG, "getRequestUri() -> returning");

		return buf.toString();
	}
}

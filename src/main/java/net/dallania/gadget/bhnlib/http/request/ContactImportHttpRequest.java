/*
 * Builds the POST request for request id 22 that imports one contact through contact_import.php,
 * using the ContactAdd holder from ContactAddHttpRequest. The query carries the names, filter,
 * image flag and the four contact-info values, plus the fixed values distinct_contact_info=true
 * and overwrite=false. Unlike the add request, it sends no audio index and no SMS flag.
 * getReqHttpEntity() attaches an optional JPEG as multipart, and the class has its own copy of the
 * filter builder, which reads the holder through its getters.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.os.Handler;

import java.io.ByteArrayInputStream;

import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.params.HttpProtocolParams;

public class ContactImportHttpRequest extends AbstractHttpRequest {

	private ContactAddHttpRequest.ContactAdd addData;

	public ContactImportHttpRequest() {
		super();
		init();
	}

	public ContactImportHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	/**
	 * The extra tag goes to the matching base constructor; init() still runs afterwards, as in the
	 * other constructors.
	 */
	public ContactImportHttpRequest(final Handler responseHandler, final String tag) {
		super(responseHandler, tag);
		init();
	}

	@Override
	public void init() {
		// Assigned to the field directly instead of through setRequestId; the value is in place
		// before super.init() runs.
		requestId = 22;
		super.init();
		requestMethod = new HttpPost();
		output_type = "xml";
	}

	public void setData(final ContactAddHttpRequest.ContactAdd addData) {
		this.addData = addData;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("contact_import.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		if (null != addData) {
			// Computed and cached in the holder only when missing, so a holder that already has a
			// filter, for example one written by an earlier add request, keeps it.
			if (null == addData.getFilter()) {
				addData.setFilter(getFilterData(addData));
			}
			buf.append("&contact_filter=").append(addData.getFilter());
			if (null != addData.getNickname()) {
				buf.append("&contact_nickname=").append(addData.getNickname());
			}
			if (null != addData.getFname()) {
				buf.append("&contact_fname=").append(addData.getFname());
			}
			if (null != addData.getLname()) {
				buf.append("&contact_lname=").append(addData.getLname());
			}
			// As in the add request, the remaining values go in without checks, and a null shows
			// up as the text null.
			buf.append("&image_update=").append(addData.getImage_update());
			buf.append("&contact_info_home=").append(addData.getContactInfoHome());
			buf.append("&contact_info_office=").append(addData.getContactInfoOffice());
			buf.append("&contact_info_mobile=").append(addData.getContactInfoMobile());
			buf.append("&contact_info_other=").append(addData.getContactInfoOther());
			// These two values are the same for every import and are not taken from the holder.
			buf.append("&distinct_contact_info=").append("true");
			buf.append("&overwrite=").append("false");
		}
		return buf.toString();
	}

	@Override
	public HttpEntity getReqHttpEntity() {
		// For image, need to create a multipart, as follows.
		HttpEntity entity;
		// Multipart is used only for a non-empty image array; the clock-based 8-digit name, for
		// example 67890123.jpg, is built the same way as in ContactAddHttpRequest.
		if ((null != addData) && (null != addData.getImageBytes()) && (addData.getImageBytes().length > 0)) {
			String uploadFileName = "" + System.currentTimeMillis();
			if (uploadFileName.length() > 8) {
				uploadFileName = uploadFileName.substring(uploadFileName.length() - 8);
			}
			uploadFileName += ".jpg";
			final ByteArrayInputStream bais = new ByteArrayInputStream(addData.getImageBytes());
			final InputStreamBody isb = new InputStreamBody(bais, uploadFileName);
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Disables the Expect: 100-continue handshake on this request's params before the
			// image part is added.
			HttpProtocolParams.setUseExpectContinue(getParams(), false);
			((MultipartEntity) entity).addPart("file", isb);
		} else {
			entity = super.getReqHttpEntity();
		}
		return entity;
	}

	/*
	 * Builds the contact filter string as nickname^^lastname^firstname, with the separators URL-encoded and empty
	 * parts left out.
	 */
	static String getFilterData(final ContactAddHttpRequest.ContactAdd addData) {
		// Gives the same output as ContactAddHttpRequest.getFilterData but reads through getters:
		// nickname Bob, last name Smith and first name Ann give Bob, encoded ^^, Smith, encoded ^,
		// Ann; a first name Ann alone gives just Ann.
		final StringBuilder filterBuf = new StringBuilder();
		if ((null != addData.getNickname()) && (addData.getNickname().length() > 0)) {
			filterBuf.append(addData.getNickname());
			filterBuf.append(LibUtils.getURLEncodedString("^^"));
		}
		boolean lNameAvail = false;
		if ((null != addData.getLname()) && (addData.getLname().length() > 0)) {
			lNameAvail = true;
			filterBuf.append(addData.getLname());
		}
		if ((null != addData.getFname()) && (addData.getFname().length() > 0)) {
			if (lNameAvail) {
				// The single ^ goes only between last and first name, so a lone first name has no
				// separator in front of it.
				filterBuf.append(LibUtils.getURLEncodedString("^"));
			}
			filterBuf.append(addData.getFname());
		}
		return filterBuf.toString();
	}
}

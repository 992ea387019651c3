/*
 * Builds the POST request for request id 10 that adds a contact through contact_add.php: the
 * contact's text fields travel in the query string and an optional JPEG image travels as a
 * multipart body. Callers fill a ContactAdd holder and pass it to setData; getRequestUri() and
 * getReqHttpEntity() then both read that same holder. The static getFilterData composes the search
 * filter and is also called by ContactEditHttpRequest. ContactAdd's name setters trim and
 * URL-encode their input, so the query builder appends names without encoding them again.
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

public class ContactAddHttpRequest extends AbstractHttpRequest {
	/**
	 * Holder supplied by setData; getRequestUri() writes a computed filter back into it.
	 */
	private ContactAdd addData;

	public ContactAddHttpRequest() {
		super();
		init();
	}

	public ContactAddHttpRequest(final Handler responseHandler) {
		super(responseHandler);
		init();
	}

	@Override
	public void init() {
		setRequestId(10);
		super.init();
		requestMethod = new HttpPost();
		output_type = "xml";
	}

	public void setData(final ContactAdd addData) {
		this.addData = addData;
	}

	@Override
	public String getRequestUri() {
		final StringBuilder buf = new StringBuilder();
		buf.append("contact_add.php?");
		buf.append("&subscriber=").append(subscriber);
		buf.append("&session_id=").append(session_id);
		// Without setData the URI carries only the subscriber and session id.
		if (null != addData) {
			// The filter is computed once and cached in the holder, so later calls reuse it even
			// if the names change afterwards; a value set through setFilter is kept as is.
			if (null == addData.filter) {
				addData.filter = getFilterData(addData);
			}
			buf.append("&contact_filter=").append(addData.filter);
			// Null names are left out entirely, while an empty name still appears as an empty
			// parameter.
			if (null != addData.nickname) {
				buf.append("&contact_nickname=").append(addData.nickname);
			}
			if (null != addData.fname) {
				buf.append("&contact_fname=").append(addData.fname);
			}
			if (null != addData.lname) {
				buf.append("&contact_lname=").append(addData.lname);
			}
			// These values are appended without checks, so any null among them becomes the text
			// null.
			buf.append("&audio_index=").append(addData.audio_idx);
			buf.append("&image_update=").append(addData.image_update);
			buf.append("&contact_info_home=").append(addData.contactInfoHome);
			buf.append("&contact_info_office=").append(addData.contactInfoOffice);
			buf.append("&contact_info_mobile=").append(addData.contactInfoMobile);
			buf.append("&contact_info_other=").append(addData.contactInfoOther);
			buf.append("&sms_notify=").append(addData.smsNotify ? "1" : "0");
		}
		return buf.toString();
	}

	@Override
	public HttpEntity getReqHttpEntity() {
		// For image, need to create a multipart, as follows.
		HttpEntity entity;
		// The multipart path is taken only when the holder exists and has at least one image byte;
		// a null or zero-length array falls through to the base entity.
		if ((null != addData) && (null != addData.imageBytes) && (addData.imageBytes.length > 0)) {
			// The file name comes from the clock: a 13-digit millisecond value such as
			// 1234567890123 keeps its last 8 digits, giving 67890123.jpg.
			String uploadFileName = "" + System.currentTimeMillis();
			if (uploadFileName.length() > 8) {
				uploadFileName = uploadFileName.substring(uploadFileName.length() - 8);
			}
			uploadFileName += ".jpg";
			final ByteArrayInputStream bais = new ByteArrayInputStream(addData.imageBytes);
			final InputStreamBody isb = new InputStreamBody(bais, uploadFileName);
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Turns off the Expect: 100-continue handshake in this request's params, so the body
			// is sent without waiting for an interim reply from the server.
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
	static String getFilterData(final ContactAdd addData) {
		// For nickname Bob, last name Smith and first name Ann the result is Bob, encoded ^^,
		// Smith, encoded ^, Ann; with only a first name it is just that name, because the single ^
		// is written only after a last name.
		final StringBuilder filterBuf = new StringBuilder();
		if ((null != addData.nickname) && (addData.nickname.length() > 0)) {
			// The nickname was already trimmed and encoded by its setter, so only the separator is
			// encoded here.
			filterBuf.append(addData.nickname);
			filterBuf.append(LibUtils.getURLEncodedString("^^"));
		}
		boolean lNameAvail = false;
		if ((null != addData.lname) && (addData.lname.length() > 0)) {
			lNameAvail = true;
			filterBuf.append(addData.lname);
		}
		if ((null != addData.fname) && (addData.fname.length() > 0)) {
			if (lNameAvail) {
				filterBuf.append(LibUtils.getURLEncodedString("^"));
			}
			filterBuf.append(addData.fname);
		}
		return filterBuf.toString();
	}

	/**
	 * Mutable holder for one contact, used by the add, edit and import requests; no field is
	 * required, and each getter returns whatever was last set, including null.
	 */
	public static class ContactAdd {
		/**
		 * Sent only by the edit request; the add and import requests do not read it.
		 */
		private String contactId;

		/**
		 * Null means not yet computed; the add and import requests fill it from the names on first
		 * use.
		 */
		private String filter;
		private String nickname;
		private String fname;
		private String lname;
		private String audio_idx;
		private String image_update;
		private String contactInfoHome;
		private String contactInfoOffice;
		private String contactInfoMobile;
		private String contactInfoOther;
		private boolean smsNotify;
		/**
		 * Stored by reference; a null or empty array means no image is uploaded.
		 */
		private byte[] imageBytes;

		public String getFilter() {
			return filter;
		}

		public void setFilter(final String filter) {
			this.filter = filter;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(final String nickname) {
			this.nickname = nickname;
			// Trimming comes before encoding, so leading or trailing spaces never reach the query;
			// the stored value is the encoded form, and getNickname returns that form.
			if (null != this.nickname) {
				this.nickname = this.nickname.trim();
				this.nickname = LibUtils.getURLEncodedString(this.nickname);
			}
		}

		public String getFname() {
			return fname;
		}

		public void setFname(final String fname) {
			this.fname = fname;
			// Same trim-then-encode rule as the nickname; getFname returns the encoded text.
			if (null != this.fname) {
				this.fname = this.fname.trim();
				this.fname = LibUtils.getURLEncodedString(this.fname);
			}
		}

		public String getLname() {
			return lname;
		}

		public void setLname(final String lname) {
			this.lname = lname;
			// Same trim-then-encode rule; getLname returns the encoded text.
			if (null != this.lname) {
				this.lname = this.lname.trim();
				this.lname = LibUtils.getURLEncodedString(this.lname);
			}
		}

		public String getAudio_idx() {
			return audio_idx;
		}

		public void setAudio_idx(final String audio_idx) {
			this.audio_idx = audio_idx;
		}

		public String getImage_update() {
			return image_update;
		}

		public void setImage_update(final String image_update) {
			this.image_update = image_update;
		}

		public String getContactInfoHome() {
			return contactInfoHome;
		}

		public void setContactInfoHome(final String contactInfoHome) {
			this.contactInfoHome = contactInfoHome;
		}

		public String getContactInfoOffice() {
			return contactInfoOffice;
		}

		public void setContactInfoOffice(final String contactInfoOffice) {
			this.contactInfoOffice = contactInfoOffice;
		}

		public String getContactInfoMobile() {
			return contactInfoMobile;
		}

		public void setContactInfoMobile(final String contactInfoMobile) {
			this.contactInfoMobile = contactInfoMobile;
		}

		public String getContactInfoOther() {
			return contactInfoOther;
		}

		public void setContactInfoOther(final String contactInfoOther) {
			this.contactInfoOther = contactInfoOther;
		}

		public void setSmsNotify(final boolean smsNotify) {
			this.smsNotify = smsNotify;
		}

		public boolean isSmsNotify() {
			return smsNotify;
		}

		public void setContactId(final String contactId) {
			this.contactId = contactId;
		}

		public String getContactId() {
			return contactId;
		}

		public void setImageBytes(final byte[] imageBytes) {
			this.imageBytes = imageBytes;
		}

		public byte[] getImageBytes() {
			return imageBytes;
		}
	}
}

package net.dallania.gadget.activities;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.DisplayConstants;
import net.dallania.gadget.bhnlib.http.request.ContactAddHttpRequest;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.utils.UIUtil;

/**
 * Edits the contact handed over through UIUtil.setEditContactDetail: CreateContactActivity's form
 * and rules, filled with the contact and saved with contact_edit; Delete removes it with
 * contact_del. Both end with RESULT_OK after the shared contact list is updated.
 */
public class EditContactActivity extends CreateContactActivity {

	private ContactQueryHttpResponse.ContactDetail detail;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.edit_contact_card);
	}

	@Override
	public void initComponent() {
		super.initComponent();
		((TextView) findViewById(R.id.lbl_head)).setText(R.string.edit);
		findViewById(R.id.delete).setOnClickListener(this);
		// Only read here, so Cancel leaves the stored contact as it was.
		detail = UIUtil.getEditContactDetail();
		firstName.setText(detail.getFname());
		lastName.setText(detail.getLname());
		nickName.setText(detail.getNickname());
		homeNumber.setText(detail.getContact_info_home());
		mobileNumber.setText(detail.getContact_info_mobile());
		officeNumber.setText(detail.getContact_info_office());
		otherNumber.setText(detail.getContact_info_other());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.delete) {
			contactController.deleteContact(rootFragment, detail.getContact_id());
		} else {
			super.onClick(v);
		}
	}

	@Override
	void sendContact(ContactAddHttpRequest.ContactAdd add) {
		add.setContactId(detail.getContact_id());
		add.setSmsNotify(detail.isSms_notify());
		add.setAudio_idx(detail.getAudio());
		contactController.editContact(rootFragment, add);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!activityDestroyed && msg.what == 103) {
			// Edited: read the contact back; its 104 is merged as after an add.
			contactController.queryContact(rootFragment, (String) msg.obj, "");
		} else if (!activityDestroyed && msg.what == 102) {
			controller.getContactDetails().remove(detail);
			controller.getContactDetailObserver().update();
			setResult(RESULT_OK, new Intent().putExtra(DisplayConstants.IS_CONTACT_DELETED, true));
			finish();
		}
		return super.handleMessage(msg);
	}
}

/*
 * Shows one contact's card: a name, up to four phone numbers (home, mobile, office, other) each
 * with call and text buttons, and an avatar fetched over HTTP. The contact is taken from
 * UIUtil.getEditContactDetail in initComponent, and bindChildViews fills the views from it. A
 * message of type 104 on the handler replaces the contact and binds it again. onResume asks the
 * landing page controller for data, choosing the request by whether a right-hand phone number is
 * selected. Text buttons check the selected phone's registration state and then either open the
 * SMS composer or show an error dialog; Edit hands the contact to addEditContact, and a successful
 * result for request 2222 closes the card with RESULT_OK.
 */
package net.dallania.gadget.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.bhnlib.utils.LogDump;
import net.dallania.gadget.utils.UIUtil;

/**
 * Acts as the click listener for all its buttons, as the DisplayListener whose getDisplayHandler
 * returns the handler built in initComponent, and as that handler's callback.
 */
public class ContactCardActivity extends MPFragmentActivity implements View.OnClickListener, DisplayListener,
		Handler.Callback {

	private ImageView callerAvatar;
	private TextView callerName;

	private TextView homeNumber;
	private TextView mobileNumber;
	private TextView officeNumber;
	private TextView otherNumber;

	private Button callHome;
	private Button callMobile;
	private Button callOffice;
	private Button callOther;

	private Button textMobile;
	private Button textHome;
	private Button textOffice;
	private Button textOthers;

	private TextView header;
	private Button backButton;
	private Button editButton;
	private View homePanel;
	private View mobilePanel;
	private View officePanel;
	private View otherNumberPanel;
	/**
	 * Contact currently shown; set in initComponent, replaced when a 104 message arrives, and read
	 * by each call and text button in onClick.
	 */
	private ContactQueryHttpResponse.ContactDetail contactDetail;
	/**
	 * Built in initComponent, so getDisplayHandler returns null until then; it is created without
	 * an explicit Looper, so handleMessage runs on the thread that called initComponent.
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_card);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LandingPageController landingPageController = (LandingPageController) DataController
				.getControllerService("landingpagecontroller");

		// With no right-hand phone selected, a general data request is made with a null second
		// argument; otherwise the left panel data is requested for the number chosen on the number
		// screen.
		if (DataController.getCommonController().getRightSelectedPhoneNum() == null) {
			landingPageController.requestData(ContactCardActivity.this, null);
		} else {
			landingPageController.requestLeftPanelData(false,
					ContactCardActivity.this, DataController
							.getCommonController()
							.getNumScreenSelectedPhoneNum());
		}
	}

	@Override
	public void initComponent() {

		handler = new Handler(this);
		header = (TextView) findViewById(R.id.lbl_head);
		header.setText(R.string.contact);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(this);

		editButton = (Button) findViewById(R.id.options_button);
		editButton.setText(R.string.edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);

		callerAvatar = (ImageView) findViewById(R.id.caller_avatar);
		callerName = (TextView) findViewById(R.id.caller_name);

		homeNumber = (TextView) findViewById(R.id.home_number);
		mobileNumber = (TextView) findViewById(R.id.mobile_number);
		officeNumber = (TextView) findViewById(R.id.office_number);
		otherNumber = (TextView) findViewById(R.id.other_number);

		callHome = (Button) findViewById(R.id.call_home);
		callHome.setOnClickListener(this);
		callMobile = (Button) findViewById(R.id.call_mobile);
		callMobile.setOnClickListener(this);
		callOffice = (Button) findViewById(R.id.call_office);
		callOffice.setOnClickListener(this);
		callOther = (Button) findViewById(R.id.call_other);
		callOther.setOnClickListener(this);

		textMobile = (Button) findViewById(R.id.text_mobile);
		textMobile.setOnClickListener(this);
		textHome = (Button) findViewById(R.id.text_home);
		textHome.setOnClickListener(this);
		textOffice = (Button) findViewById(R.id.text_office);
		textOffice.setOnClickListener(this);
		textOthers = (Button) findViewById(R.id.text_other);
		textOthers.setOnClickListener(this);

		
		homePanel = findViewById(R.id.home_panel);
		mobilePanel = findViewById(R.id.mobile_panel);
		officePanel = findViewById(R.id.office_panel);
		otherNumberPanel = findViewById(R.id.other_panel);
		
		// The same field is later replaced by handleMessage, which calls bindChildViews again.
		contactDetail = UIUtil.getEditContactDetail();
		bindChildViews(contactDetail);
	}

	/**
	 * A number is shown only when it is non-null and not blank after trimming, and then in its
	 * formatted form; onClick uses the raw value. For example, a home value of "  " fails the
	 * check, so in portrait the home panel is hidden, and in any other orientation its call and
	 * text buttons are disabled instead.
	 */
	private void bindChildViews(ContactQueryHttpResponse.ContactDetail contactDetail) {
		callerName.setText(UIUtil.getDisplayName(contactDetail));

		String tmpContact = contactDetail.getContact_info_home();
		if (tmpContact != null && tmpContact.trim().length() > 0) {
			homeNumber.setText(UIUtil
					.ConvertPhNumtoFormatStringForPhone(contactDetail
							.getContact_info_home()));
		} else {
			// No home number: remove the panel in portrait, otherwise
			// disable call and Text buttons.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				homePanel.setVisibility(View.GONE);
			} else {
				// Looked up within homePanel by the same ids that the callHome and textHome fields
				// use.
				Button callButton = (Button) homePanel.findViewById(R.id.call_home);
				Button textButton = (Button) homePanel.findViewById(R.id.text_home);
				textButton.setEnabled(false);
				callButton.setEnabled(false);
			}
		}

		tmpContact = contactDetail.getContact_info_mobile();
		if (tmpContact != null && tmpContact.trim().length() > 0) {
			mobileNumber.setText(UIUtil
					.ConvertPhNumtoFormatStringForPhone(contactDetail
							.getContact_info_mobile()));
		} else {
			// No mobile number: remove the panel in portrait, otherwise
			// disable call and Text buttons.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mobilePanel.setVisibility(View.GONE);
			} else {
				Button callButton = (Button) mobilePanel.findViewById(R.id.call_mobile);
				Button textButton = (Button) mobilePanel.findViewById(R.id.text_mobile);
				textButton.setEnabled(false);
				callButton.setEnabled(false);
			}
		}

		tmpContact = contactDetail.getContact_info_office();
		if (tmpContact != null && tmpContact.trim().length() > 0) {
			officeNumber.setText(UIUtil
					.ConvertPhNumtoFormatStringForPhone(contactDetail
							.getContact_info_office()));
		} else {
			// Office number follows the same rule: the panel is hidden in portrait, and its
			// buttons are disabled otherwise.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				officePanel.setVisibility(View.GONE);
			} else {
				Button callButton = (Button) officePanel.findViewById(R.id.call_office);
				Button textButton = (Button) officePanel.findViewById(R.id.text_office);
				textButton.setEnabled(false);
				callButton.setEnabled(false);
			}
		}

		tmpContact = contactDetail.getContact_info_other();
		if (tmpContact != null && tmpContact.trim().length() > 0) {
			otherNumber.setText(UIUtil
					.ConvertPhNumtoFormatStringForPhone(contactDetail
							.getContact_info_other()));
		} else {
			// No other number: remove the panel in portrait, otherwise
			// disable call and Text buttons.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				otherNumberPanel.setVisibility(View.GONE);
			} else {
				Button callButton = (Button) otherNumberPanel.findViewById(R.id.call_other);
				Button textButton = (Button) otherNumberPanel.findViewById(R.id.text_other);
				textButton.setEnabled(false);
				callButton.setEnabled(false);
			}
		}

		// Only an image value longer than seven characters is fetched: null, empty or a
		// 7-character value skips the download, while an 8-character one starts it. The fetch runs
		// on a new thread because Android disallows network access on the main thread.
		if (contactDetail.getImage() != null && contactDetail.getImage().length() > 7) {
			new Thread(new Runnable() {
				public void run() {
					downloadImageFile(callerAvatar, contactDetail.getImage());
				}
			}).start();
		}
	}

	/**
	 * Sent back as the contact_id extra when a 104 message is handled.
	 */
	String contact_id;

	/**
	 * Returns null when SMS may be sent, which is when no right-hand phone is selected or when the
	 * selected one is both registered and SMS-registered. Otherwise it returns the
	 * sendsms_to_nonactivenumber text filled with the selected number, after converting that
	 * number out of its formatted form and back again.
	 */
	public String getMessageForUnRegisteradSMSNumber() {
		String message = null;
		GetSSONumHttpResponse.PhoneDetail detail = DataController.getCommonController().getRightSelectedPhoneNum();
		if (detail != null) {
			if (detail.isRegistered() == true && detail.isSMSStateRegistered() == true) {
				return message;
			} else {
				String phNumber = detail.getNumber();
				phNumber = UIUtil.ConvertPhNumtoFormatString(UIUtil.ConvertFormatStringToPhNum(phNumber));
				String formatStr = LibUtils.getApplicationContext().getString(
						R.string.sendsms_to_nonactivenumber);
				message = String.format(formatStr, phNumber);
			}
		}
		return message;
	}

	/**
	 * Result of the last text-button check; null means the composer was opened.
	 */
	String msgForUnregisterNumber = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Call buttons pass the tapped number to makeCall, with the number of the phone selected
		// on the number screen as the third argument.
		case R.id.call_home:
			makeCall(
					rootFragment,
					contactDetail.getContact_info_home(),
					DataController
							.getCommonController()
							.getNumber(
									DataController.getCommonController()
											.getNumScreenSelectedPhoneNum()));
			break;

		case R.id.text_home:
			// Text buttons share one pattern: on a null check result, the trimmed number goes to
			// SmsComposerActivity as the phoneNumber extra, after the whole contact is stored
			// through UIUtil.setSMSContactDetail; otherwise the message is shown in an error
			// dialog.
			msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
			if (msgForUnregisterNumber == null) {
				Intent actionIntent = new Intent(this,
						SmsComposerActivity.class);
				actionIntent.putExtra("phoneNumber",
						contactDetail.getContact_info_home().trim());
				UIUtil.setSMSContactDetail(contactDetail);
				startActivity(actionIntent);
			} else {
				Util.showErrorDialog(this, msgForUnregisterNumber, true);
			}
			break;

		case R.id.call_mobile:
			makeCall(
					rootFragment,
					contactDetail.getContact_info_mobile(),
					DataController
							.getCommonController()
							.getNumber(
									DataController.getCommonController()
											.getNumScreenSelectedPhoneNum()));
			break;

		case R.id.text_mobile:
			msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
			if (msgForUnregisterNumber == null) {
				Intent actionIntent = new Intent(this,
						SmsComposerActivity.class);
				actionIntent.putExtra("phoneNumber",
						contactDetail.getContact_info_mobile().trim());
				UIUtil.setSMSContactDetail(contactDetail);
				startActivity(actionIntent);
			} else {
				Util.showErrorDialog(this, msgForUnregisterNumber, true);
			}

			break;

		case R.id.call_office:
			makeCall(
					rootFragment,
					contactDetail.getContact_info_office(),
					DataController
							.getCommonController()
							.getNumber(
									DataController.getCommonController()
											.getNumScreenSelectedPhoneNum()));
			break;

		case R.id.text_office:
			msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
			if (msgForUnregisterNumber == null) {
				Intent actionIntent = new Intent(this,
						SmsComposerActivity.class);
				actionIntent.putExtra("phoneNumber",
						contactDetail.getContact_info_office().trim());
				UIUtil.setSMSContactDetail(contactDetail);
				startActivity(actionIntent);
			} else {
				Util.showErrorDialog(this, msgForUnregisterNumber, true);
			}

			break;

		case R.id.call_other:
			makeCall(
					rootFragment,
					contactDetail.getContact_info_other(),
					DataController
							.getCommonController()
							.getNumber(
									DataController.getCommonController()
											.getNumScreenSelectedPhoneNum()));
			break;

		case R.id.text_other:
			msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
			if (msgForUnregisterNumber == null) {
				Intent actionIntent = new Intent(this,
						SmsComposerActivity.class);
				actionIntent.putExtra("phoneNumber",
						contactDetail.getContact_info_other().trim());
				UIUtil.setSMSContactDetail(contactDetail);
				startActivity(actionIntent);
			} else {
				Util.showErrorDialog(this, msgForUnregisterNumber, true);
			}
			break;
		case R.id.back_button:
			finish();
			break;
		case R.id.options_button:

			// Passes this class's name as the second argument.
			addEditContact(contactDetail, "ContactCardActivity");

			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2222 with RESULT_OK is acted on: the card reports RESULT_OK to its own
		// caller and closes. Any other code or result leaves the card open.
		if (requestCode == 2222) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void updateCommonData(int argType) {
	}

	/**
	 * Opens an HTTP connection to imageUrl, decodes the body with BitmapFactory and posts the
	 * bitmap to imageViewToSet on the UI thread. The stream is closed and then the connection
	 * disconnected, each in a finally block, so both are released even if decoding throws. A
	 * malformed URL is logged through LogDump and an IOException is printed; in both cases the
	 * view is left unchanged. Undecodable data makes decodeStream return null, and that null is
	 * still posted, which clears the view.
	 */
	public Bitmap downloadImageFile(final ImageView imageViewToSet,
			String imageUrl) {
		URL url;
		try {
			url = new URL(imageUrl);

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				if (urlConnection != null) {
					urlConnection.setDoInput(true);
					final Bitmap bitmap;
					try {
						urlConnection.connect();
						InputStream inputStream = urlConnection.getInputStream();
						try {
							bitmap = BitmapFactory
									.decodeStream(inputStream);
						} finally {
							inputStream.close();
						}
					} finally {
						urlConnection.disconnect();
					}

					// Views may only be changed on the UI thread, so the update is posted there;
					// bitmap is final so that the Runnable can capture it.
					runOnUiThread(new Runnable() {
						public void run() {
							imageViewToSet.setImageBitmap(bitmap);
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			LogDump.d("URL Error: ", "URL Provided is not proper - > "
					+ imageUrl);
		}

		return null;
	}

	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A 104 message carries a ContactController.ContactQueryRes whose contact replaces the
		// current one and is bound again. RESULT_OK with contact_id is then set, so finishing
		// afterwards reports it. A 145 message shows the session-expired screen, and every message
		// is reported as handled.
		if (msg.what == 104) {
			ContactController.ContactQueryRes cQR = (ContactController.ContactQueryRes) msg.obj;
			contactDetail = cQR.getContactDetail();
			bindChildViews(contactDetail);
			
			Intent intent = new Intent();
			intent.putExtra("contact_id", contact_id);
			setResult(RESULT_OK, intent);
		} else if (msg.what == 145) {
			showSessionExpired();
		}
		return true;
	}
}

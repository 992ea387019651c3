/*
 * Provides a form screen for creating a contact, with name fields, four phone numbers and an
 * optional avatar picked from a gallery app. initComponent wires the views, fetches the contact
 * and landing-page controllers and prefills fields from intent extras. Saving validates the form,
 * compresses the avatar to JPEG and passes a ContactAdd to the contact controller. Results come
 * back as messages on the Handler this screen hands out through getDisplayHandler. handleMessage
 * updates the landing-page contact cache and either refreshes the calling screen's data or shows a
 * success dialog that closes this screen.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.request.ContactAddHttpRequest;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * Acts as its own click listener, display listener and Handler callback, so every button and every
 * controller reply ends up in one of its methods.
 */
public class CreateContactActivity extends MPFragmentActivity implements View.OnClickListener, DisplayListener, Handler.Callback {

	static final String TAG = "CreateContactActivity";
	private TextView header;
	private Button backButton, save, cancel;
	EditText firstName, lastName, nickName, homeNumber, mobileNumber, officeNumber, otherNumber;
	private ImageView addImage;
	private Button pickImage;
	/**
	 * Both controllers are looked up by string key in initComponent and are null until it runs.
	 */
	ContactController contactController;
	LandingPageController controller;
	/**
	 * Set from the String carried by message 101 and then used to query that contact back from the
	 * server.
	 */
	String contact_id;
	/**
	 * Created in initComponent with this activity as callback, so messages run on the looper of
	 * the thread that calls initComponent.
	 */
	private Handler handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_contact_card);
	}

	@Override
	public void initComponent() {

		handler = new Handler(this);
		header = (TextView) findViewById(R.id.lbl_head);
		header.setText(R.string.create_contact);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(this);

		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);

		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		firstName = (EditText) findViewById(R.id.first_name);

		lastName = (EditText) findViewById(R.id.last_name);
		nickName = (EditText) findViewById(R.id.nick_name);

		pickImage = (Button) findViewById(R.id.add_image);
		pickImage.setOnClickListener(this);
		
		homeNumber = (EditText) findViewById(R.id.home_entry);

		mobileNumber = (EditText) findViewById(R.id.mobile_entry);

		officeNumber = (EditText) findViewById(R.id.office_entry);

		otherNumber = (EditText) findViewById(R.id.other_entry);

		addImage = (ImageView) findViewById(R.id.caller_avatar);
		// The avatar image is clickable as well as the pick button; both open the same picker.
		addImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickUserImage();

			}
		});

		contactController = (ContactController) DataController.getControllerService("contactController");
		controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
		
		// Optional extras "phone" and "name" prefill the mobile and first-name fields when
		// non-empty; "caller" picks which screen's data is refreshed after a save.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String phoneNumber = bundle.getString("phone");
			String name= bundle.getString("name");
			callerActivity= bundle.getString("caller");
			if (phoneNumber != null && phoneNumber.length() > 0) {
			    this.mobileNumber.setText(phoneNumber);				
			}
			if (name != null && name.length() > 0) {
				this.firstName.setText(name);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_image:
			pickUserImage();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.save: 
			sendNewContactInfo();
			break;
		case R.id.back_button:
			finish();
			break;

		}
	}
	
	/**
	 * Shows a one-button info dialog; on the positive button the screen returns RESULT_OK with an
	 * empty intent and finishes, and the dialog is dismissed in every case.
	 */
	void handleContactAddSuccess() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent();
					CreateContactActivity.this.setResult(RESULT_OK, intent);
					CreateContactActivity.this.finish();
				}
				dialog.dismiss();
			}
		};
		UIUtil.showCustomDialog(this, getString(R.string.contact_success), getString(R.string.info),
				getString(R.string.ok), "", 0, yesListener, null,false);			
	}	
	
    private String callerActivity = null;

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		// Replies that arrive after the activity is destroyed are ignored but still reported as
		// handled.
		if (!activityDestroyed) {
			// Code 101 carries the new contact's id; querying it back leads to a later code 104
			// reply carrying the full detail.
			if (what == 101) {
				contact_id = (String) msg.obj;
				contactController.queryContact(rootFragment, contact_id, "");
			}
			else  if (what == 104) {
				
				ArrayList<ContactQueryHttpResponse.ContactDetail> contactsList = controller.getContactDetails();
				if (contactsList != null) {
					ContactController.ContactQueryRes cQR = (ContactController.ContactQueryRes) msg.obj;
					ContactQueryHttpResponse.ContactDetail detail = cQR.getContactDetail();
					// Removing and re-adding moves an existing entry, matched by equals, to the
					// end of the cached list with the new data, so the list holds it once.
					if(!contactsList.contains(detail)) {
						contactsList.add(detail);
					}else {
						contactsList.remove(detail);
						contactsList.add(detail);
					}
					
					controller.getContactDetailObserver().update();
					// When opened from a call, voicemail or message screen, that screen's data is
					// refreshed instead and no success dialog is shown, so this screen stays open.
					if (callerActivity != null && callerActivity.trim().equals("CallDetailActivity")) {
						controller.retrieveRecentCall(rootFragment);
					}
					else if (callerActivity != null && callerActivity.trim().equals("VoiceMailDetailActivity")) {
						controller.retrieveVoicemail(rootFragment);
					}
					else if (callerActivity != null && callerActivity.trim().equals("MessagesListActivity")) {
						controller.getSMSList(rootFragment);
					}
					else {
						handleContactAddSuccess();
					}
				}
			}
			else if (what == 105) {
				// Code 105 replaces the whole cached contact list with the one carried by the
				// message.
				ArrayList<ContactQueryHttpResponse.ContactDetail> list = (ArrayList<ContactQueryHttpResponse.ContactDetail>) msg.obj;
				controller.setContactList(list);
				controller.getContactDetailObserver().update();
				handleContactAddSuccess();
			}
			else if (what == 133) {
				handleContactAddSuccess();
			}
			else if (what == 134) {
				handleContactAddSuccess();	
			}
			else if (what == 138) {
				handleContactAddSuccess();
			}
			else if (what == 145) {
				// Session expired: back to the login page, as the contacts list does.
				showSessionExpired();
			}
		}
		// Returning true tells the Handler that every message, known or not, has been consumed.
		return true;
	}

	@Override
	public void updateCommonData(int argType) {
	}

	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	
	/**
	 * Request code that onActivityResult matches to know a picker result belongs to this screen.
	 */
	private final int RESULT_LOAD_IMAGE = 1001;

	/**
	 * Builds a chooser that lists each app able to answer an image GET_CONTENT, with one package
	 * name skipped. Returns null when no app qualifies, which makes pickUserImage do nothing.
	 */
	Intent createChooserList() {
		Intent chooserIntent = null;
		boolean isCreated = false;
		List<Intent> targetedIntents = new ArrayList<Intent>();
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedIntent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
				targetedIntent.setType("image/*");
				// These extras ask the picking app for a square crop of 96 by 96 pixels, returned
				// inline under the "data" extra instead of as a URI.
				targetedIntent.putExtra("crop", "true");
				targetedIntent.putExtra("aspectX", 1);
				targetedIntent.putExtra("aspectY", 1);
				targetedIntent.putExtra("outputX", 96);
				targetedIntent.putExtra("outputY", 96);
				targetedIntent.putExtra("scale", true);
				targetedIntent.putExtra("return-data", true);
				targetedIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				targetedIntent.setPackage(packageName);

				if (packageName.equals("com.mobisystems.office.amazon")) {
					continue;
				}

				// The first kept intent becomes the chooser's base target and the rest go into
				// EXTRA_INITIAL_INTENTS, so each app appears once.
				if (targetedIntent != null && !isCreated) {
					isCreated = true;
					chooserIntent = Intent.createChooser(targetedIntent, "Select Picture");
				} else {
					targetedIntents.add(targetedIntent);
				}
			}

			if (chooserIntent != null && targetedIntents != null) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedIntents.toArray(new Parcelable[targetedIntents.size()]));
			}
		}

		return chooserIntent;
	}

	/**
	 * Gives the power-free sample factor for a decode from bounds already read into options.
	 * Example: a 400 by 300 image with a 96 by 96 request gives width ratio round(4.17)=4 and
	 * height ratio round(3.125)=3, so 3 is returned. Images not larger than the request in either
	 * side get 1.
	 */
	public static int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			
			// Calculate ratios of height and width to requested height and width
			int 	heightRatio = Math.round((float) height / (float) reqHeight);
			int		widthRatio = Math.round((float) width / (float) reqWidth);
			
			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A result with an inline "data" bitmap is shown as is; otherwise the image is decoded
		// from the returned URI.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
			// Get the Image from data
			Bundle extras = data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				final Bitmap photo = (Bitmap) extras.getParcelable("data");
				addImage.setImageBitmap(photo);
			} else {
				Bitmap	resizedPhoto = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the dimensions so the sample factor can be worked out
				// without loading the full image.
				options.inJustDecodeBounds = true;
				try {
				   InputStream boundsStream = getContentResolver().openInputStream(data.getData());
				   BitmapFactory.decodeStream(boundsStream, null, options);
				   boundsStream.close();
				   options.inSampleSize = getInSampleSize(options, 96, 96);
				   options.inJustDecodeBounds = false;
				   BHNLog.d(TAG, "onActivityResult() -> creating IputStream from : "+ data.getData());
				   InputStream stream;
				   // The stream is opened again because the bounds pass already consumed the first
				   // one.
				   stream = getContentResolver().openInputStream(data.getData());
				   BHNLog.d(TAG, "onActivityResult() -> creating BitmapFactory by decodeStream");
				   resizedPhoto = BitmapFactory.decodeStream(stream, null, options);
				   BHNLog.d(TAG, "onActivityResult() -> closing InputStream");
				   stream.close();
				} catch (Exception e) {
				   // Any failure is logged and leaves the avatar unchanged, since resizedPhoto
				   // stays null.
				   BHNLog.d(TAG, "onActivityResult() -> caught exception: "+ e.getMessage());
			    }
				
				BHNLog.d(TAG, "onActivityResult() -> adding BitmapFactory image to contact");
				if (resizedPhoto != null) {
					addImage.setImageBitmap(resizedPhoto);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void pickUserImage() {
		Intent intent = createChooserList();
		if (intent != null) {
			startActivityForResult(intent, RESULT_LOAD_IMAGE);
		}
	}

	/** Sends the checked form; EditContactActivity sends it as a change of its contact. */
	void sendContact(ContactAddHttpRequest.ContactAdd add) {
		contactController.addContact(rootFragment, add);
	}

	/**
	 * Reads and trims each field, encodes the avatar, validates and then builds the request. A
	 * blank field yields an empty string, not null.
	 */
	private void sendNewContactInfo() {

		int imageQuality = 100;
		int MAX_ALLOW_SIZE_FOR_IMAGE = 100 * 1024;

		String fName = null;
		if (firstName != null) {
			fName = firstName.getText().toString().trim();
		}
		String lName = null;
		if (lastName != null) {
			lName = lastName.getText().toString().trim();
		}
		String nName = null;
		if (nickName != null) {
			nName = nickName.getText().toString().trim();
		}

		String hPhone = null;
		if (homeNumber != null) {
			hPhone = homeNumber.getText().toString().trim();
		}
		String mPhone = null;
		if (mobileNumber != null) {
			mPhone = mobileNumber.getText().toString().trim();
		}
		String oPhone = null;
		if (officeNumber != null) {
			oPhone = officeNumber.getText().toString().trim();
		}
		String otPhone = null;
		if (otherNumber != null) {
			otPhone = otherNumber.getText().toString().trim();
		}

		byte[] imageBytes = null;
		if (addImage != null) {

			// The cast assumes the avatar view holds a BitmapDrawable whenever it holds a
			// drawable.
			BitmapDrawable draw = (BitmapDrawable) addImage.getDrawable();
			if (draw != null) {
				Bitmap bitmap = draw.getBitmap();
				ByteArrayOutputStream baos;
				// Lower the JPEG quality until the image fits the size limit
				while (true) {

					baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos);

					int imageSize = baos.size();
					// The loop stops at the first quality whose output is below 102400 bytes,
					// trying 100, 95, down to 0. If even quality 0 is too large, that quality-0
					// output is still used.
					if (imageSize < MAX_ALLOW_SIZE_FOR_IMAGE) {
						break;
					}

					imageQuality -= 5;
					if (imageQuality < 0) {
						break;
					}
				}

				// baos is set because the loop body runs at least once.
				imageBytes = baos.toByteArray();
			}
		}

		// Every value is null only if every field view is missing.
		if ((fName == null) && (lName == null) && (nName == null) && (hPhone == null) && (oPhone == null)
				&& (mPhone == null) && (otPhone == null)) {
			UIUtil.showCustomDialog(this, getString(R.string.contact_validation), getString(R.string.info),
					getString(R.string.ok), "", 2, null,false);
		} else if ((fName != null && !fName.trim().equalsIgnoreCase(""))
				|| (lName != null && !lName.trim().equalsIgnoreCase(""))
				|| (nName != null && !nName.trim().equalsIgnoreCase(""))) {

			// Each phone must be empty or exactly 10 characters after trimming. For example, a
			// mobile entry of "555123" has length 6 and triggers the dialog.
			if (!((hPhone.trim().length() == 10) || (hPhone.trim().length() == 0))
					|| !((oPhone.trim().length() == 10) || (oPhone.trim().length() == 0))
					|| !((mPhone.trim().length() == 0) || (mPhone.trim().length() == 10))
					|| !((otPhone.trim().length() == 0) || (otPhone.trim().length() == 10))) {
				UIUtil.showCustomDialog(this, getString(R.string.call_forward), getString(R.string.info),
						getString(R.string.ok), "", 2, null,false);
			} else {

				
				ContactAddHttpRequest.ContactAdd add = new ContactAddHttpRequest.ContactAdd();

				add.setFname(fName);
				add.setLname(lName);
				add.setNickname(nName);
				add.setContactInfoHome(hPhone);
				add.setContactInfoMobile(mPhone);
				add.setContactInfoOffice(oPhone);
				add.setContactInfoOther(otPhone);
				add.setSmsNotify(true);
				add.setAudio_idx("9999");
				// The image_update flag tells the request whether image bytes accompany it.
				if (imageBytes != null) {
					add.setImage_update("true");
					add.setImageBytes(imageBytes);
				}
				else {
					add.setImage_update("false");
				}			
				
				sendContact(add);
			}
		} else {
			UIUtil.showCustomDialog(this, getString(R.string.contact_validation), getString(R.string.info),
					getString(R.string.ok), "", 2, null,false);

		}
	}
	
	
}

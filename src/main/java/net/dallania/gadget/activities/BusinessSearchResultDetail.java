/*
 * Shows one business search result, taken from Intent extras, and lets the user save its number to
 * a contact, call it, or open web pages about it. Every click goes through onClick. The add path
 * may first ask LandingPageController to load left panel data; handleMessage then resumes it on
 * message 105 by stopping the loading bar and calling addResultToContact. editContact works on a
 * clone of the chosen contact: it puts the business number in the first blank number slot, or asks
 * the user which slot to overwrite, before handing the copy to addEditContact. The handler made in
 * onCreate is returned by getDisplayHandler, so messages posted to it arrive in handleMessage.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.ContactController.ContactQueryRes;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.listeners.EditListener;
import net.dallania.gadget.ui.CustomDialog;
import net.dallania.gadget.ui.CustomDialogListener;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

public class BusinessSearchResultDetail extends MPFragmentActivity implements View.OnClickListener,DisplayListener, Handler.Callback{
	
	/**
	 * Log tag used by the map branch of onClick.
	 */
	private static String TAG = "BusinessSearchResultDetail";
	private TextView name;
	private TextView address1;
	private TextView address2;
	private TextView phone;
	private String businessName;
	private String businessAddress1;
	private String businessAddress2;
	private String businessPhone;
	private String businessCity;
	private String businessState;
	private String businessZipCode;
	private String businessListingId;
	private Button add;
	private Button more;
	private Button map;
	private Button call;
	private LandingPageController controller;
	private Handler handler;
	private TextView header;
	private Button backButton;
	protected ContactPopupWindow contactPopupWindow;
	
	/**
	 * Only sets up the window and the handler; the views and fields are filled in initComponent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result_detail);
		// The activity is the handler's callback, so handleMessage receives every message sent to
		// this handler.
		handler = new Handler(this);		
	}
	
	/**
	 * Extras that are absent leave their fields null, and bindChildViews skips those fields. The
	 * controller field stored here is the one handleMessage reads for message 104.
	 */
	@Override
	public void initComponent() {
		
		header = (TextView)findViewById(R.id.lbl_head);
		header.setText(R.string.business_detail);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setText(R.string.main);
		backButton.setOnClickListener(this);
		
		this.name = (TextView)findViewById(R.id.name);
		this.address1 = (TextView)findViewById(R.id.address1);
		this.address2 = (TextView)findViewById(R.id.address2);
		this.phone = (TextView)findViewById(R.id.number);
		this.add = (Button)findViewById(R.id.add);
		this.add.setOnClickListener(this);
		this.more = (Button)findViewById(R.id.more);
		this.more.setOnClickListener(this);
		this.map = (Button)findViewById(R.id.map);
		this.map.setOnClickListener(this);
		this.call = (Button)findViewById(R.id.call);
		this.call.setOnClickListener(this);
		
		this.businessName = getIntent().getStringExtra("name");
		this.businessAddress1 = getIntent().getStringExtra("address1");
		this.businessAddress2 = getIntent().getStringExtra("address2");
		this.businessPhone = getIntent().getStringExtra("phone");
		this.businessCity = getIntent().getStringExtra("city");
		this.businessState = getIntent().getStringExtra("state");
		this.businessZipCode = getIntent().getStringExtra("zipcode");
		this.businessListingId = getIntent().getStringExtra("listing_id");
		bindChildViews();
		
		controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
		
	}
	
	/**
	 * A null field leaves that view with its layout text. The phone number is first reduced to its
	 * plain form and then reformatted for display, so the view holds the formatted text.
	 */
	private void bindChildViews() {
		
		if(businessName != null) {
			this.name.setText(businessName);
		}
		if(businessAddress1 != null) {
			this.address1.setText(businessAddress1);
		}
		if(businessAddress2 != null) {
			this.address2.setText(businessAddress2);
		}
		
		if(businessPhone != null) {
			String temp = UIUtil.ConvertFormatStringToPhNum(businessPhone);
			temp = UIUtil.ConvertPhNumtoFormatStringForPhone(temp);
			this.phone.setText(temp);
		}
		
	}
	
	
	/**
	 * Opens a two-button dialog. BUTTON1 shows a popup of the stored contacts and BUTTON2 starts
	 * CreateContactActivity to make a new one.
	 */
	public void addResultToContact() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        
		    	if(which == DialogInterface.BUTTON1) {
		    		
		    		LandingPageController controller = 
							(LandingPageController)DataController.getControllerService("landingpagecontroller");
					// Returning here skips the dismiss call below, so the dialog stays open when
					// no controller is registered.
					if(controller==null)
						return;
					ArrayList<ContactDetail> contactList =  controller.getContactDetails();
					// A null or empty contact list gives a warning dialog instead of the popup.
					if(contactList == null || contactList.size() == 0) {
						UIUtil.showCustomDialog(BusinessSearchResultDetail.this, 
								getString(R.string.no_contacts), getString(R.string.warning), getString(R.string.ok), null, 0, null, true);
					}
					else {
						// The popup is created on first use and reused on later adds.
						if(contactPopupWindow == null){
							contactPopupWindow = new ContactPopupWindow(BusinessSearchResultDetail.this, rootFragment);
						}
						contactPopupWindow.displayPopupContactList(add);
					} 
		    	}
		    	else if(which == DialogInterface.BUTTON2) {
		    		Intent openContactIntent = new Intent(BusinessSearchResultDetail.this, CreateContactActivity.class);
		    		// The shown number is formatted, so it is converted back to plain form before
		    		// being passed on.
		    		openContactIntent.putExtra("phone", UIUtil.ConvertFormatStringToPhNum(phone.getText().toString()));
		    		openContactIntent.putExtra("caller", "BusinessSearchResultDetail");
		    		openContactIntent.putExtra("name", name.getText());
					// Request code 2222 is the one onActivityResult checks before closing this
					// screen.
					startActivityForResult(openContactIntent, 2222);
		    	}
		        dialog.dismiss();
		    }
		};
		
		 UIUtil.showCustomDialog(BusinessSearchResultDetail.this, 
				 getString(R.string.Popup_message), "", 
				 getString(R.string.Popup_button_existing), 
				 getString(R.string.Popup_button_new), 0, 
				 dialogClickListener, false);
		    
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// Uses the number selected in the left panel and falls back to the number screen's
			// selection when none is set.
			GetSSONumHttpResponse.PhoneDetail phoneDetails = 
					DataController.getCommonController().getLeftSelectedPhoneNum();
			if(phoneDetails == null) {
				phoneDetails = 
					DataController.getCommonController().getNumScreenSelectedPhoneNum();
			}
			LandingPageController landingPageController = 
					(LandingPageController)DataController.getControllerService("landingpagecontroller");
			
			// When this returns true, a loading bar is shown and the add dialog waits for message
			// 105 in handleMessage. Otherwise the dialog opens at once.
			if(landingPageController.requestLeftPanelData(false, this, phoneDetails)){
				Util.StartLoadingBarActivity(this, R.string.loading, false);
			} else {
				addResultToContact();
			}
			break;
			
		case R.id.call:
			//call->invoke directly call API
			makeCall(rootFragment, businessPhone, DataController.getCommonController().getNumber(DataController.getCommonController().getNumScreenSelectedPhoneNum()));
			break;
		case R.id.back_button:
			Intent intent = new Intent(getApplicationContext(), BHNMainScreen.class);
			// CLEAR_TOP returns to an existing main screen instead of stacking a new one, and
			// finish removes this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
			break;
		case R.id.more:
			StringBuilder moreUrl = new StringBuilder("http://www.yellowbook.com/profile/");
			// Removes the marker string, turns spaces into underscores and drops ampersands. For
			// example, "Bob Cafe & Bar" becomes "Bob_Cafe__Bar", and the page name is that text,
			// an underscore, and the listing id.
			String nameString = businessName.replace("^^^^^", "").replaceAll(" ", "_").replaceAll("&", "");
			moreUrl.append(nameString)
				   .append("_")
			       .append(businessListingId)
			       .append(".html?addressId=1");
			
			Intent intentForWebInfoActivity1 = new Intent(getBaseContext(), DisplayWebContentActivity.class);
			intentForWebInfoActivity1.putExtra("launchURL", moreUrl.toString());
			intentForWebInfoActivity1.putExtra("callerHeader", "Search");
			startActivity(intentForWebInfoActivity1);
			break;
			
		case R.id.map:
			// Each address part is cleaned so that its inner spaces become '+', while the parts
			// themselves are joined by plain spaces, with one trailing space.
			StringBuilder mapUrl = new StringBuilder("https://www.google.com/maps/place/");
			mapUrl.append(cleanString(businessAddress1))
				  .append(" ")
			      .append(cleanString(businessCity))
			      .append(" ")
			      .append(cleanString(businessState))
			      .append(" ")
			      .append(cleanString(businessZipCode))
			      .append(" ");
			
			Intent intentForWebInfoActivity = new Intent(getBaseContext(), DisplayWebContentActivity.class);
			BHNLog.d(TAG, "launching Intent for DisplayWebContentActivit" +
					"y with URL = " + mapUrl.toString());
			
			intentForWebInfoActivity.putExtra("launchURL", mapUrl.toString());
			intentForWebInfoActivity.putExtra("callerHeader", "Search");
			startActivity(intentForWebInfoActivity);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns an empty string for null, so missing address parts add nothing to the map URL. For
	 * example, "12 Main St^^^^^" becomes "12+Main+St".
	 */
	public String cleanString(String stringToClean) {
		String temp = "";
		if(stringToClean != null) {
			temp = stringToClean.replace("^^^^^", "").replaceAll(" ", "+");
		}
		return temp;
	}
	
	@Override
	public void updateCommonData(int whichFragment) {
		
	}

	/**
	 * Does nothing when isExistingContact is false. With a phone number, businessPhone itself is
	 * overwritten by its trimmed plain form, and addEditContact runs only from the listener,
	 * either at once or after the user picks a slot. Without a phone number, the trimmed business
	 * name replaces the first name when it is not blank.
	 */
	public void editContact(ContactDetail originalDetail, boolean isExistingContact) throws CloneNotSupportedException {

		if(originalDetail != null ){
			// The clone is edited so that originalDetail stays unchanged until addEditContact
			// receives the copy.
			ContactDetail selectedDetail = (ContactDetail)originalDetail.clone();
			
			if(selectedDetail != null && isExistingContact) {
				if(businessPhone != null) {
					businessPhone = UIUtil.ConvertFormatStringToPhNum(businessPhone.trim());
					editExistingContact(selectedDetail,businessPhone, new EditListener() {
						@Override
						public void doAfterComplete() {
							addEditContact(selectedDetail, "BusinessSearchResultDetail");
						}
					});
				} else {
					if(businessName != null) {
						businessName = businessName.trim();
						if(businessName.length() > 0) {
							selectedDetail.setFname(businessName);
						}

					}
					addEditContact(selectedDetail, "BusinessSearchResultDetail");
				}
			}

		}
	}

	/**
	 * Return 	true->all number fields are filled, the user is asked which one to overwrite
	 * 			false->the number was put into an empty field, or nothing was done
	 */
	public boolean editExistingContact(ContactDetail origDetail, String numToAdd,EditListener editListener) {

		boolean successful = false;
		// An empty number returns false without calling the listener, so no contact is saved.
		if(numToAdd.length() > 0 ) {
			// Slots are tried in the order home, office, other, mobile, and a whitespace-only
			// value counts as empty. For example, with home "5551234" and office "  ", the number
			// goes to office.
			if( origDetail.getContact_info_home() == null || 
					origDetail.getContact_info_home().trim().length() == 0 ) {
				origDetail.setContact_info_home(numToAdd);
				editListener.doAfterComplete();
			} else if( origDetail.getContact_info_office() == null || 
					origDetail.getContact_info_office().trim().length() == 0 ) {
				origDetail.setContact_info_office(numToAdd);
				editListener.doAfterComplete();
			} else if ( origDetail.getContact_info_other() == null || 
					origDetail.getContact_info_other().trim().length() == 0 ) {
				origDetail.setContact_info_other(numToAdd);
				editListener.doAfterComplete();
			} else if ( origDetail.getContact_info_mobile() == null || 
					origDetail.getContact_info_mobile().trim().length() == 0 ) {
				origDetail.setContact_info_mobile(numToAdd);
				editListener.doAfterComplete();
			} else { //All field filled
				// Returns true before any edit happens; the listener runs later, from the dialog's
				// click handler.
				displayAllFieldFilledPopup(origDetail,numToAdd,editListener);	
				successful=true;
			}
		}

		return successful;
	}
	
	@SuppressWarnings("deprecation")
	private void displayAllFieldFilledPopup(final ContactDetail origDetail, final String numToAdd,
			final EditListener editListener) {
		
		CustomDialog d = new CustomDialog(BusinessSearchResultDetail.this, LayoutParams.FILL_PARENT, 
								R.layout.existingcontact_dialog, 0);
		d.setOnClickListener(new CustomDialogListener() {
			
			// These ids are handed to CustomDialog through getButtonIds. Their order differs from
			// the fill order in editExistingContact.
			private int[] buttonId = {R.id.mobile, R.id.home, R.id.other, R.id.office};
			@Override
			public void onClick(View view) {
				int id = view.getId();
				
				switch (id) {
				case R.id.home:
					origDetail.setContact_info_home(numToAdd);
					editListener.doAfterComplete();
					d.dismiss();
					break;
				case R.id.mobile:
					origDetail.setContact_info_mobile(numToAdd);
					editListener.doAfterComplete();
					d.dismiss();
					break;
				case R.id.office:
					origDetail.setContact_info_office(numToAdd);
					editListener.doAfterComplete();
					d.dismiss();
					break;
				case R.id.other:
					origDetail.setContact_info_other(numToAdd);
					editListener.doAfterComplete();
					d.dismiss();
					break;
				// Clicks on other ids leave the dialog open with the contact unchanged.
				default:
					break;
				}
			}
			@Override
			public int[] getButtonIds() {
				return buttonId;
			}
		});
		d.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled contact creation, keeps this screen open.
		if(requestCode == 2222 && resultCode == RESULT_OK) {
			this.finish();
		}
		
	}
	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		// 104: a contact was added
		if(what == 104) { 
			// Reads the controller field set in initComponent.
			ArrayList<ContactDetail> contactsList = controller.getContactDetails();

			if(contactsList != null)
			{
				//To add added contact to left pane list
				ContactQueryRes cQR = (ContactQueryRes)msg.obj;
				ContactDetail detail = cQR.getContactDetail();

				// contains and remove use ContactDetail's equals. When an equal entry is found, it
				// is replaced by the new object, which moves to the end of the list. The observer
				// is then told so the left pane can refresh.
				if(!contactsList.contains(detail))
					contactsList.add(detail);
				else
				{
					contactsList.remove(detail);
					contactsList.add(detail);
				}
				controller.getContactDetailObserver().update();

			}
		} 
		// 105: left panel data received
		else if (what == 105) {
			Util.stopLoadingBar();
			addResultToContact();
		}
		else if (what == 145) {
			// Message 145 shows the session-expired prompt.
			showSessionExpired();
		}
		// Returns false for every message, whether or not it was handled.
		return false;
	}

	@Override
	public Handler getDisplayHandler() {
		// Returns the handler built in onCreate, which routes its messages to handleMessage.
		return handler;
	}
}

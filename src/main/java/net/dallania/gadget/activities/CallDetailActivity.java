/*
 * Shows one received call, chosen by the index passed in the intent from the landing page
 * controller's call list, and lets the user add or edit a contact for the caller, delete the call,
 * dial it or text it. initComponent binds the views and looks up the entry, and bindChildViews
 * fills the labels and downloads the caller avatar on a background thread. Controller replies come
 * back as messages through the Handler that getDisplayHandler returns, and handleMessage acts on
 * them. Editing an existing contact puts the caller's number into the first blank phone field, or
 * asks which field to overwrite when all four are filled.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.RecentCallController;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.bhnlib.utils.LogDump;
import net.dallania.gadget.listeners.EditListener;
import net.dallania.gadget.ui.CustomDialog;
import net.dallania.gadget.ui.CustomDialogListener;
import net.dallania.gadget.utils.UIUtil;

public class CallDetailActivity extends MPFragmentActivity implements View.OnClickListener, DisplayListener, Handler.Callback
{
	private Button 											add, delete, call, send;
	private ImageView 										caller_avatar;
	private TextView 										caller_name, caller_number, call_time;
	private TextView 										headerLabel;
	private Button											back;
	private CallHistoryHttpResponse.ReceivedCall 			receivedCallDetail;
	private	ContactQueryHttpResponse.ContactDetail 			contactDetail;
	/**
	 * Position of the shown call in controller.getReceivedCall(); it defaults to 0 when the intent
	 * has no extra and must lie inside that list or the lookup in initComponent throws.
	 */
	private	int 											received_call_index;
	private LandingPageController 							controller;
	private RecentCallController 							recentCallController;
	private	ArrayList<CallHistoryHttpResponse.ReceivedCall> recentCallList 			= null;
	/**
	 * Rebuilt with exactly one entry, the shown call, each time the user confirms a delete.
	 */
	private ArrayList<CallHistoryHttpResponse.ReceivedCall>	recentCallDeleteList 	= null;
	/**
	 * Created in initComponent with this activity as its callback, so controller results reach
	 * handleMessage; getDisplayHandler returns null before that.
	 */
	private	Handler 										handler 				= null; 
	protected ContactPopupWindow							contactPopupWindow;
	String msgForUnregisterNumber = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Removing the title bar
		setContentView(R.layout.call_detail);
	}

	@Override
	protected void onResume() 
	{
		
		super.onResume();
		// Chooses which refresh to request: a full data request when no right-side phone number is
		// selected, otherwise only the left panel data for the number-screen selection.
		LandingPageController landingPageController = (LandingPageController) DataController.getControllerService("landingpagecontroller");
		// check the number status
	
		if(DataController.getCommonController().getRightSelectedPhoneNum() == null)
			landingPageController.requestData(this, null);
		else
			landingPageController.requestLeftPanelData(false, this,DataController.getCommonController().getNumScreenSelectedPhoneNum());
	
	}
	
	@Override
	public void initComponent() 
	{
		// A Handler built this way uses the looper of the creating thread, so handleMessage runs
		// on the UI thread and may touch views directly.
		handler 	= new Handler(this);
		back 		= (Button) findViewById(R.id.back_button);
		back.setText("Back");
		back.setOnClickListener(this); 
		headerLabel = (TextView) findViewById(R.id.lbl_head);
		headerLabel.setText("Call Detail");
		received_call_index = getIntent().getIntExtra("received_call_id",0);
		
		caller_avatar 	= (ImageView) findViewById(R.id.caller_avatar);
		caller_name 	= (TextView) findViewById(R.id.caller_name);
		caller_number 	= (TextView) findViewById(R.id.caller_number);
		call_time 		= (TextView) findViewById(R.id.call_time);
		add 			= (Button) findViewById(R.id.add);
		add.setOnClickListener( this );
		delete		 	= (Button) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		call			= (Button) findViewById(R.id.call);
		call.setOnClickListener(this);
		send			= (Button) findViewById(R.id.text);
		send.setOnClickListener(this);
		
		controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
		recentCallController = (RecentCallController)DataController.getControllerService("recentCallcontroller");
		recentCallList = controller.getReceivedCall();
		// A matching contact is looked up right away, so the add button can read "Edit" before the
		// user touches it.
		receivedCallDetail = (CallHistoryHttpResponse.ReceivedCall) recentCallList.get(received_call_index);
		contactDetail = UIUtil.getContactDetail(receivedCallDetail);

		// With a known contact, tapping add goes straight to addEditContact instead of the
		// existing-or-new choice dialog.
		if (contactDetail != null)
    		add.setText("Edit");
		
		bindChildViews(receivedCallDetail);
	}
	
	private void bindChildViews(final CallHistoryHttpResponse.ReceivedCall receivedCallDetail)
	{
		caller_name.setText(UIUtil.getDisplayName(receivedCallDetail));
		
		if(receivedCallDetail.getPhNo()!= null)
		{
			caller_number.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(receivedCallDetail.getPhNo()));
		}
		
		if(receivedCallDetail.getTime()!= null)
		{
			// The text is the date with its suffix appended directly, then a space and the
			// upper-cased time; it is set only when the call has a time.
			String datePostfix = UIUtil.getDatePostFix(receivedCallDetail.getDate());
			String time = receivedCallDetail.getTime();
			if(time != null && time.trim().length() > 0)
			{	
				time = time.toUpperCase();
			}
			String dateAndTime = receivedCallDetail.getDate() + datePostfix + " " + time;
			call_time.setText(dateAndTime);
		}
		
		if(receivedCallDetail.getContact_image() != null && receivedCallDetail.getContact_image().length() > 7)
		{           		
			// The network fetch must stay off the main thread; downloadImageFile hands the decoded
			// bitmap back with runOnUiThread.
			new Thread( new Runnable() {
			    public void run() {
			    	downloadImageFile(caller_avatar, receivedCallDetail.getContact_image());
			    }
			}).start();
			
		}
		
		
	}
	/**
	 * Returns null when texting is allowed; otherwise it returns the warning text that the text
	 * button shows instead of opening the composer.
	 */
	public String getMessageForUnRegisteradSMSNumber()
	{
		
		String message = null;
		GetSSONumHttpResponse.PhoneDetail phoneDetail = DataController.getCommonController().getRightSelectedPhoneNum();
		// The warning applies only when a right-side number is selected and that number is either
		// unregistered or not registered for SMS.
		if(phoneDetail != null && (!phoneDetail.isRegistered() || !phoneDetail.isSMSStateRegistered()) )
		{
			String phNumber = phoneDetail.getNumber();
			// The number is stripped of formatting and formatted again, so it shows in one style
			// whatever form it was stored in, before being inserted into the string resource.
			phNumber = UIUtil.ConvertPhNumtoFormatString(UIUtil.ConvertFormatStringToPhNum(phNumber));
			String formatStr =  LibUtils.getApplicationContext().getString(R.string.sendsms_to_nonactivenumber);
			
			message = String.format(formatStr, phNumber);
		}
		
		return message;
	}
	@Override
	public void onClick(final View v) 
	{
		switch (v.getId())
		{
			case R.id.add:
				// No contact matched this caller, so the user chooses between attaching the number
				// to an existing contact (positive button) or creating a new one (negative
				// button).
				if (contactDetail == null)
				{
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								LandingPageController controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
								if (controller == null)
									return;
								ArrayList<ContactQueryHttpResponse.ContactDetail> contactList = controller.getContactDetails();
								
								// With no contacts to choose from, only a warning is shown and no
								// popup list opens.
								if(contactList == null || contactList.size() == 0)
								{
									UIUtil.showCustomDialog(CallDetailActivity.this, getString(R.string.no_contacts), getString(R.string.warning), getString(R.string.ok), null, 0, null, true);
								}
								else
								{
									// The popup is created on first use and reused on later taps.
									if(contactPopupWindow == null)
										contactPopupWindow = new ContactPopupWindow(CallDetailActivity.this, rootFragment);
									contactPopupWindow.displayPopupContactList(v);
								}
							}
							else if (which == DialogInterface.BUTTON_NEGATIVE)
							{	
								Intent openContactIntent = new Intent(CallDetailActivity.this, CreateContactActivity.class);
								// The displayed number is turned back into plain digits before
								// being passed on; request code 2222 is matched in
								// onActivityResult so this screen closes when the contact is
								// saved.
								openContactIntent.putExtra("phone", UIUtil.ConvertFormatStringToPhNum(caller_number.getText().toString()));
								openContactIntent.putExtra("caller", "CallDetailActivity");
								startActivityForResult(openContactIntent, 2222);
								
							}
							dialog.dismiss();
						}
						
					};

					UIUtil.showCustomDialog(this, getString(R.string.Popup_message), "", getString(R.string.Popup_button_existing), getString(R.string.Popup_button_new), 0, listener, false);
				}
				else
				{
					addEditContact(contactDetail, "CallDetailActivity");
				}
				break;
			case R.id.delete:
				
				 DialogInterface.OnClickListener listener	=	new DialogInterface.OnClickListener()
				 								{

													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														// In this dialog Cancel is the positive button and
														// Delete the negative one, following the argument
														// order of showCustomDialog below.
														if(which == DialogInterface.BUTTON_NEGATIVE)
														{
															// add the current position to the list
															recentCallDeleteList = new ArrayList<>();
															recentCallDeleteList.add(receivedCallDetail);
															
															// The removal result is not handled here; it arrives
															// later in handleMessage, which returns the call id
															// to the caller and closes the screen.
															deleteRecentCall();
														} 
														else if (which == DialogInterface.BUTTON_POSITIVE) 
														{
															dialog.dismiss();
														}
														
													}
				 								};
			    UIUtil.showCustomDialog(CallDetailActivity.this, getString(R.string.delete_popup),null,getString(R.string.cancel),	getString(R.string.delete), 0, listener, false);
				break;
			case R.id.call:
				
				// Dials the caller's number from the number selected on the number screen.
				makeCall(rootFragment, receivedCallDetail.getPhNo(), DataController.getCommonController().getNumber(DataController.getCommonController().getNumScreenSelectedPhoneNum()));
				break;
			case R.id.text:
				msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
				if(msgForUnregisterNumber  == null)
				{
					Intent actionIntent = new Intent(this, SmsComposerActivity.class);
					String phNo = receivedCallDetail.getPhNo();
					actionIntent.putExtra("phoneNumber", phNo != null ? UIUtil.ConvertFormatStringToPhNum(phNo.trim()) : null);
					//Construction of contact detail object from the given call detail entry.
					UIUtil.setSMSContactDetail(UIUtil.getContactDetail(receivedCallDetail));
					startActivity(actionIntent);
					
				}	
				else
				{
					Util.showErrorDialog(this, msgForUnregisterNumber, true);
				}
				break;
			case R.id.back_button: 
				finish();
				break;
		}
		
	}
	
	private void deleteRecentCall()
	{
	    recentCallController.deleteRecentCall(rootFragment,recentCallDeleteList);
		
	}
	/**
	 * Always returns null; the result is delivered by setting the bitmap on the given view from
	 * the UI thread.
	 */
	public Bitmap downloadImageFile(final ImageView imageViewToSet, String imageUrl) 
	{
        try 
        {
        	URL url = new URL(imageUrl);
			
			try 
			{
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				if(urlConnection != null)
				{
					try
					{
					urlConnection.setDoInput(true);
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					final Bitmap bitmap;
					try
					{
						// BitmapFactory.decodeStream returns null for data it cannot decode, in
						// which case the view's image is cleared.
						bitmap = BitmapFactory.decodeStream(inputStream);
					}
					finally
					{
						// The stream is closed before the UI post, and the connection is
						// disconnected in the outer finally even if reading fails.
						inputStream.close();
					}
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							imageViewToSet.setImageBitmap(bitmap);
							
						}
					});
					}
					finally
					{
						urlConnection.disconnect();
					}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		} 
        catch (MalformedURLException e) 
		{
			// A bad URL and a failed connection are only logged, and the view is left unchanged.
			LogDump.d("URL Error: ","URL Provided is not proper - > "+imageUrl);
		}
       
        return null;
	}

	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		// For 106 the message carries the call that was removed, and its id goes back to the
		// caller with RESULT_OK before the screen finishes.
		if(what == 106)
		{
			
			CallHistoryHttpResponse.ReceivedCall receivedCall = (CallHistoryHttpResponse.ReceivedCall) msg.obj;
			String  receivedCall_id = receivedCall.getCallId();

			Intent intent  = new Intent();
			intent.putExtra("received_call_id", receivedCall_id);
			
			this.setResult(Activity.RESULT_OK, intent);
			finish();
			
		}
		else if(what == 104)
		{
			// For 104 the cached contact list is updated only when it exists; otherwise the
			// message is ignored and the name label is not changed.
			ArrayList<ContactQueryHttpResponse.ContactDetail> contactsList = controller.getContactDetails(); 
			if(contactsList != null)
			{
				ContactController.ContactQueryRes cQR = (ContactController.ContactQueryRes) msg.obj;
				ContactQueryHttpResponse.ContactDetail detail = cQR.getContactDetail();
	            caller_name.setText(detail.getFname());
				// contains and remove rely on ContactDetail equality; removing and adding again
				// puts the new detail in place of the old one at the end of the list.
				if (!contactsList.contains(detail))
	            {
	                contactsList.add(detail);
	            }
	            else
	            {
	                contactsList.remove(detail);
	                contactsList.add(detail);
	            }

	            // Both observers are notified, so contact and recent-call views built from the
	            // controller's data refresh with the new name.
	            controller.getContactDetailObserver().update();

	            controller.getRecentCallObserver().update();
			}
		}
		else if(what == 105)
		{
			// For 105 the contact match is looked up again, and the button switches to "Edit" once
			// the caller has a contact.
			contactDetail = UIUtil.getContactDetail(receivedCallDetail);
			
			if (contactDetail != null)
	    		add.setText("Edit");
		}
		else if (what == 145)
			showSessionExpired();
			// Every message, known or not, is reported as handled.
			return true;		
	}
	
	/**
	 * Does nothing for a null detail or when isExistingContact is false; otherwise it edits the
	 * object returned by clone and opens addEditContact with it once a phone field has been
	 * chosen.
	 */
	public void editContact(final ContactQueryHttpResponse.ContactDetail detail, boolean isExistingContact) throws CloneNotSupportedException
	{
		
		if (detail == null)
            return;
		
        final ContactQueryHttpResponse.ContactDetail selectedDetail = (ContactQueryHttpResponse.ContactDetail) detail.clone();
        
        if (selectedDetail != null)
        {
            if (isExistingContact)
            {
                if (receivedCallDetail != null)
                {
                	String businessPhoneNum = receivedCallDetail.getPhNo();
                	editExistingContact(selectedDetail, businessPhoneNum, new EditListener()
                    {

                        @Override
                        public void doAfterComplete()
                        {
                            addEditContact(selectedDetail, "CallDetailActivity");
                        }
                    });
                }
            }
        }

	}
	/**
	 * Puts the number into the first blank field in the order home, office, other, mobile, where
	 * blank means null or only whitespace; for example, with home set and office blank, office
	 * gets the number and the listener runs at once. Returns true only when all four fields are
	 * filled and a dialog was shown, and false for a null or empty number.
	 */
	public boolean editExistingContact(final ContactQueryHttpResponse.ContactDetail detail,String businessPhoneNum, final EditListener listener)
    {
        boolean ret = false;
        
        if(businessPhoneNum  != null)
        {
        	// Formatting is removed before the emptiness check, so a number made only of
        	// whitespace is rejected.
        	businessPhoneNum = UIUtil.ConvertFormatStringToPhNum(businessPhoneNum.trim());
        }
       
        if (businessPhoneNum != null && businessPhoneNum.length() > 0)
        {
            
            if ((detail.getContact_info_home() == null) || (detail.getContact_info_home().trim().length() == 0))
            {
                detail.setContact_info_home(businessPhoneNum);
                listener.doAfterComplete();
                
            }
            else if ((detail.getContact_info_office() == null) || (detail.getContact_info_office().trim().length() == 0))
            {
                detail.setContact_info_office(businessPhoneNum);
                listener.doAfterComplete();
                
            }
            else if ((detail.getContact_info_other() == null) || (detail.getContact_info_other().trim().length() == 0))
            {
                detail.setContact_info_other(businessPhoneNum);
                listener.doAfterComplete();
                
            }
            else if ((detail.getContact_info_mobile() == null) || (detail.getContact_info_mobile().trim().length() == 0))
            {
                detail.setContact_info_mobile(businessPhoneNum);
                listener.doAfterComplete();
                
            }
            else
            {
                displayAllFieldFilledPopup(detail, businessPhoneNum, listener);
                ret = true;
            }

        }
        
        return ret;
    }
	

	/**
	 * Lets the user choose which of the four fields to overwrite; each choice sets the field, runs
	 * the listener and then dismisses the dialog.
	 */
	private void displayAllFieldFilledPopup(final ContactQueryHttpResponse.ContactDetail detail, final String phoneNum, final EditListener listener)
    {   	
    	final CustomDialog d = new CustomDialog(this, -1, R.layout.existingcontact_dialog, 0);
    	d.setOnClickListener(new CustomDialogListener() 
        {
        	// Handed to CustomDialog through getButtonIds so these four buttons send their clicks
        	// to this listener.
        	int[] buttonId = new int[]{R.id.mobile, R.id.home, R.id.other, R.id.office};
        	@Override
            public void onClick(View v)
            {
                int id = v.getId();

                switch (id)
                {
                    case R.id.mobile:
                        detail.setContact_info_mobile(phoneNum);
                        listener.doAfterComplete();
                        d.dismiss();
                        break;
                    case R.id.home:
                        detail.setContact_info_home(phoneNum);
                        listener.doAfterComplete();
                        d.dismiss();
                        break;
                    case R.id.other:
                        detail.setContact_info_other(phoneNum);
                        listener.doAfterComplete();
                        d.dismiss();
                        break;
                    case R.id.office:
                        detail.setContact_info_office(phoneNum);
                        listener.doAfterComplete();
                        d.dismiss();
                        break;
                    default:
                        break;
                }
            }
            @Override
			public int[] getButtonIds() 
            {
            	return buttonId;
            }
        });
    	d.show();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Closes this screen only when the create-contact screen started with request 2222 returns
		// RESULT_OK; any other result leaves it open.
		if(requestCode == 2222 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}

	/**
	 * Does nothing for any argType.
	 */
	@Override
	public void updateCommonData(int argType) 
	{
		
	}
}

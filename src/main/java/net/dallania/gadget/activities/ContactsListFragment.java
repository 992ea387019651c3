/*
 * Shows the signed-in user's contacts in a ListView with an alphabetical fast scroller, and opens
 * the screens that add, edit or import contacts. The list comes from LandingPageController and is
 * turned by ContactAdapterListener.prePopulateContactDetails into the rows of a CommonAdapter,
 * which initializeContactAdapter builds and registers with the controller's contact observer.
 * Controller replies arrive on the Handler created in onViewCreated and handed out by
 * getDisplayHandler: handleMessage applies one added or edited contact (104), a complete list
 * (105), or a session expiry (145). onResume requests a complete list when a refresh flag is set
 * or enough uptime has passed, and shows a progress dialog that message 105 dismisses.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.ContactController.ContactQueryRes;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.listeners.ContactAdapterListener;
import net.dallania.gadget.ui.widget.ContactScrollListener;
import net.dallania.gadget.ui.widget.FastScrollerView;
import net.dallania.gadget.ui.widget.FastScrollerView.MODE;
import net.dallania.gadget.utils.UIUtil;

public class ContactsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DisplayListener, Handler.Callback {

	static final String TAG  = "ContactsListActivity";
	/**
	 * Holds the UI components of Menu bar
	 */
	private TextView header;
	private Button backButton;
	private ListView contactsListView;
	private TextView emptyMessage;
	/**
	 * Holds contactDetails
	 */
	private ArrayList<ContactDetail> contactsList = null;

	/** FastScroll View */
	private FastScrollerView fastContactScroller;
	/** FastScroll HighLight View */
	private TextView fastContactScrollerHighLight;

	/**
	 * Rows actually held by the adapter, as returned by prePopulateContactDetails for
	 * contactsList; rebuilt each time contactsList changes.
	 */
	ArrayList<ContactDetail> completeList = null;
	/**
	 * Handlers required for communication with landingpage controller
	 */
	private Handler handler = null;
	/** ContactDetails Adapter Reference */
	private CommonAdapter<ContactDetail> contactsAdapter;

	/** Controller Object */
	private LandingPageController controller;
	/** Contact Controller reference */
	private ContactController contactController;
	/** Holds rootView */
	private View rootView;

	/**
	 * Created once per fragment instance, so it survives view recreation; it supplies row logic to
	 * the adapter and letter positions to the fast scroller.
	 */
	private ContactAdapterListener contactAdapterListener = null; 
	/**
	 * True while a full contact list refresh with progress dialog is in progress
	 */
	private boolean refreshingContactList = false;

	/**
	 * Milliseconds since boot at the last refresh check
	 */
	private long currentSystemUPTime = 0;
	
	/**
	 * Time interval between the last one and current , that the tab was refreshed
	 */
	private long periodSinceLastRefresh = 0;	
	
	/**
	 * False right after a configuration change, so that onResume skips the refresh once
	 */
	private boolean isRefreshRequiredOnOrientation = true;
	
	/** Add Contact Button Reference */
	private Button add_contact;
	/** Import Contact Button Reference */
	private Button import_contact;
	
	@Override
	public void onResume() {
		super.onResume();
		// onConfigurationChanged clears this flag, so the resume that follows a rotation skips the
		// query, and it is set again at the end. Example: last refresh at 10000 ms uptime and now
		// 70000 gives 60000, which refreshes whenever tabRefreshPeriod is at most 60000.
		if( isRefreshRequiredOnOrientation) {
			currentSystemUPTime = SystemClock.uptimeMillis();
			periodSinceLastRefresh = currentSystemUPTime - Util.timeContactsRefreshed;
			if (UIUtil.isContactRefreshRequired || (periodSinceLastRefresh >= UIUtil.tabRefreshPeriod)) {
				//Refresh is required on tab change .Call the controller
				if(contactController == null) {
					contactController = (ContactController)DataController.getControllerService("contactController");
				}
				// This fragment is passed as the DisplayListener; refreshingContactList marks that
				// the progress dialog opened next must be dismissed when the complete list
				// (message 105) is handled.
				contactController.queryAllContact(this,getActivity().getApplicationContext());
				
				Util.showProgressDialog(getFragmentManager());
				refreshingContactList = true;
			}
		}
		isRefreshRequiredOnOrientation = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		isRefreshRequiredOnOrientation = false;
	}

	@Override
	public View onCreateView(LayoutInflater argInflater, ViewGroup argContainer, Bundle argSavedInstanceState) {
		rootView = argInflater.inflate(R.layout.contacts_list, argContainer, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View argView, Bundle argSavedInstanceState) {
		// The handler is bound to the thread running onViewCreated, the main thread, so
		// handleMessage can touch views; it must exist before controllers ask getDisplayHandler
		// for it.
		handler=new Handler(this);
		header = (TextView)rootView.findViewById(R.id.lbl_head);

		header.setText(R.string.contacts);
		backButton = (Button)rootView.findViewById(R.id.back_button);
		backButton.setText(R.string.main);

		backButton.setOnClickListener(this);

		add_contact = (Button)rootView.findViewById(R.id.add);
		add_contact.setOnClickListener(this);

		import_contact = (Button)rootView.findViewById(R.id.import_contact);
		import_contact.setOnClickListener(this);

		controller = (LandingPageController)DataController.getControllerService("landingpagecontroller");
		contactController = (ContactController)DataController.getControllerService("contactController");
		contactsListView = (ListView)rootView.findViewById(R.id.contactslist);
		// On first creation contactsAdapter is still null here; initializeContactAdapter hands the
		// real adapter to the listener once it is built.
		if(contactAdapterListener == null){
			if(contactsListView != null){
				contactAdapterListener = new ContactAdapterListener(getActivity());
				contactAdapterListener.setAdapter(contactsAdapter);
			}
		}
		initializeContactAdapter();
		fastContactScroller = (FastScrollerView)rootView.findViewById(R.id.contactScroller);
		fastContactScrollerHighLight = (TextView)rootView.findViewById(R.id.contactScrollerHightLight);
		contactAdapterListener.setFastScrollerView(fastContactScroller);
		if(fastContactScrollerHighLight != null){
			fastContactScrollerHighLight.setVisibility(View.GONE);
		}
		if(fastContactScroller != null){
			WindowManager w = getActivity().getWindowManager();
			Display d = w.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			// Orientation is chosen from the display size, e.g. 1080 by 1920 gives portrait; a
			// square display counts as landscape.
			if(d.getHeight() > d.getWidth()){
				fastContactScroller.setMode(MODE.portrait);
				fastContactScroller.setAlphabeticalList(contactAdapterListener.getAlphabeticalCharacterList());
			}
			else{
				fastContactScroller.setMode(MODE.landscape);
				fastContactScroller.setAlphabeticalList(contactAdapterListener.getAlphabeticalCharacterList());
			}
			// While dragging, the overlay shows the current letter and the list jumps to the first
			// row for it; -1 from getContactListPosition means no row for that letter, so the list
			// stays put.
			fastContactScroller.setScrollListener(new ContactScrollListener() {
				@Override
				public void scrollUpdate(char argNewChar) {
					if(fastContactScrollerHighLight != null){
						if(fastContactScrollerHighLight.getVisibility() != View.VISIBLE){
							fastContactScrollerHighLight.setVisibility(View.VISIBLE);
						}
						fastContactScrollerHighLight.setText(argNewChar+"");

					}

					if(contactAdapterListener != null){
						int idx = contactAdapterListener.getContactListPosition(argNewChar);
						if(idx != -1){
							contactsListView.setSelection(idx);
						}
					}
				}

				@Override
				public void scrollEnd() {
					if(fastContactScrollerHighLight != null
							&& fastContactScrollerHighLight.getVisibility() == View.VISIBLE){
						// Fades the letter overlay from opaque to transparent over 750 ms when
						// dragging stops.
						AlphaAnimation anim = new AlphaAnimation(1, 0);
						anim.setDuration(750);
						fastContactScrollerHighLight.startAnimation(anim);
						fastContactScrollerHighLight.setVisibility(View.GONE);						
					}
				}
			});
		}
		emptyMessage = (TextView)rootView.findViewById(R.id.no_contacts_message);
		// contactsAdapter is non-null only if initializeContactAdapter found a non-empty contact
		// list, so this picks between the list and the empty message.
		if(contactsAdapter != null) {
			emptyMessage.setVisibility(View.GONE);
			fastContactScroller.setVisibility(View.VISIBLE);
			contactsListView.setOnItemClickListener(this);
			contactsListView.setAdapter(contactsAdapter);
		} else {
			emptyMessage.setVisibility(View.VISIBLE);
			fastContactScroller.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add:
				Intent actionIntent = new Intent(getActivity(), CreateContactActivity.class);
				actionIntent.putExtra("caller", "CreateContactActivity");
				// Request code 2222 (and 1111 for editing) is what onActivityResult checks before
				// reloading the list.
				startActivityForResult(actionIntent, 2222);
				break;
				
			case R.id.import_contact:
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface argDialog, int argIndex) {
						// Only BUTTON_NEGATIVE starts the import, with this fragment as listener;
						// every button press dismisses the dialog.
						if (DialogInterface.BUTTON_NEGATIVE == argIndex) {
							ContactController contactController = (ContactController)DataController.getControllerService("contactController");
							if (contactController != null) {
								contactController.importContact(ContactsListFragment.this);
							}
						}
						argDialog.dismiss();
					}
				};
				
				UIUtil.showCustomDialog(getActivity(), getString(R.string.import_popup), "", 
					  	getString(R.string.cancel), getString(R.string.import_contact), 0, listener, false);
				break;
	
			case R.id.back_button:
				getActivity().finish();
				break;
			default:
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Entries whose isSelectable is false are ignored; the chosen contact reaches
		// ContactCardActivity through UIUtil rather than the intent.
		ContactDetail contactDetail =(ContactDetail) parent.getAdapter().getItem(position);
		if(contactDetail != null && contactDetail.isSelectable()){
			UIUtil.setEditContactDetail(contactDetail);
			Intent actionIntent = new Intent(getActivity(), ContactCardActivity.class);
			startActivityForResult(actionIntent, 1111); 
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Cancelled results and other request codes leave the list untouched.
	if(((requestCode == 1111) || (requestCode == 2222)) && (resultCode == Activity.RESULT_OK)){
		contactsList = controller.getContactDetails();
		if(contactsAdapter == null)
		{
			//Adapter Not created and added hence go with all data
			initializeContactAdapter();
		}

		setMessage();
		// Pushing the reloaded list into the observer updates every adapter registered with it,
		// including this fragment's.
		controller.getContactDetailObserver().clearAndAddAll(contactsList);
	}
    }

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			// Unregistering stops the observer from updating this fragment's adapter after the
			// fragment is gone.
			controller.getContactDetailObserver().unRegisterAdapter(contactsAdapter);

		}
	}
	/**
	 * This method returns the display handler associated with this fragment
	 */
	public Handler getDisplayHandler() {
		return handler;
	}

	/**
	 * This method handles the response from the controller
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		// Message 104 carries a ContactQueryRes for one contact that was added or edited.
		if(what == 104){
			//Contact List added/edited
			contactsList = controller.getContactDetails();
			if(contactsList != null) {
				ContactQueryRes cQR = (ContactQueryRes)msg.obj;
				ContactDetail detail = cQR.getContactDetail();
				// contains and remove depend on ContactDetail equality; a match is removed and
				// re-added so the new data replaces the old, then all rows are rebuilt from the
				// whole list and refilled into the adapter.
				if(!contactsList.contains(detail)) {
					contactsList.add(detail);
					if(contactsAdapter == null) {
						initializeContactAdapter();
					} else {
						completeList = contactAdapterListener.prePopulateContactDetails(contactsList);
						contactsAdapter.clear();
						for (int i = 0; i < completeList.size(); i++) {
							ContactDetail contactDetail = completeList.get(i);
							contactsAdapter.add(contactDetail);
						}
						contactsAdapter.notifyDataSetChanged();
					}
				} else {
					// Contact detail is there , Replace the old one with the 
					// new one
					contactsList.remove(detail);
					contactsList.add(detail);
					completeList = contactAdapterListener.prePopulateContactDetails(contactsList);
					contactsAdapter.clear();
					for (int i = 0; i < completeList.size(); i++) {
						ContactDetail contactDetail = completeList.get(i);
						contactsAdapter.add(contactDetail);
					}
					contactsAdapter.notifyDataSetChanged();					}
			}
			// Runs even when the controller has no list, so the empty message stays in sync.
			setMessage();
		}
		//Complete contact list received
		else if(what == 105){
			Object obj = msg.obj;
			if(obj instanceof ArrayList<?>){
				// When no adapter exists yet, initializeContactAdapter rebuilds from the
				// controller's list and replaces contactsList with it.
				contactsList = (ArrayList<ContactDetail>)obj;
				completeList = contactAdapterListener.prePopulateContactDetails(contactsList);
				if(contactsAdapter == null) {
					initializeContactAdapter();
				} else {
					contactsAdapter.clear();
					for (int i = 0; i < completeList.size(); i++) {
						ContactDetail contactDetail = completeList.get(i);
						contactsAdapter.add(contactDetail);
					}
					contactsAdapter.notifyDataSetChanged();
				}
				//Hide the progress bar if it is refresh request
				if(refreshingContactList){
					Util.dismissProgressDialog(getFragmentManager());
					refreshingContactList = false;
				}
				setMessage();
			}

			//Session expired
		}else if(what == 145){
			Util.dismissProgressDialog(getFragmentManager());
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface argDialog, int argIndex) {
					argDialog.dismiss(); 
					showLoginPage();
				}
			};
			UIUtil.showCustomDialog(getActivity(), getString(R.string.error_9000), "Error", 
				  	null, "OK", 0, clickListener, false);
		}
		// Returning true tells the Handler every message was handled here, whatever its code.
		return true;
	}

	/**
	 * setting intent to redirect to login page
	 */
	private void showLoginPage(){
		// Clears all controller data before the login screen starts, and FLAG_ACTIVITY_CLEAR_TOP
		// removes activities above an existing LoginActivity in the task.
		DataController.cleanupAllData();
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("is_user_logged_out_unregister", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Builds the contacts adapter from the controller's contact list, if it is not empty
	 */
	private void initializeContactAdapter() {
		contactsList = controller.getContactDetails();

		// With a null or empty list the method returns early, leaving any existing adapter and
		// list view as they were.
		if(contactsList == null || contactsList.size() == 0) {
			return;
		}

		completeList = contactAdapterListener.prePopulateContactDetails(contactsList);
		// The old adapter is unregistered before being replaced, so the observer does not keep
		// updating an adapter no longer shown.
		if (contactsAdapter != null && controller != null) {
			controller.getContactDetailObserver().unRegisterAdapter(contactsAdapter);
		}
		contactsAdapter = new CommonAdapter<ContactDetail>(getActivity(), 0, completeList,
			2, "ContactsListFragment_ContactDetail");
		if (controller != null) {
			//Register adapter to DataChangeObserver so that it update itself
			controller.getContactDetailObserver().registerAdapter(contactsAdapter);
		}
		contactsAdapter.setAdapterListener(contactAdapterListener);
		// Now that the adapter exists, downloaded avatars refresh its rows instead of one stored view.
		contactAdapterListener.setAdapter(contactsAdapter);
		// Attaching here lets callers such as updateCommonData and handleMessage show new data
		// without a separate setAdapter call.
		if (contactsListView != null) {
			contactsListView.setAdapter(contactsAdapter);
		}
	}


	/**
	 * Shows the list and fast scroller when contactsList has entries, otherwise the empty message;
	 * the adapter and click listener are reattached each time the list is shown.
	 */
	private void setMessage(){

		if(contactsList != null && contactsList.size() > 0) {
			emptyMessage.setVisibility(View.GONE);
			fastContactScroller.setVisibility(View.VISIBLE);
			contactsListView.setOnItemClickListener(this);
			contactsListView.setAdapter(contactsAdapter);
		} else {
			emptyMessage.setVisibility(View.VISIBLE);
			fastContactScroller.setVisibility(View.GONE);
		}
	}

	/**
	 * onStop
	 */
	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void updateCommonData(int argType) {
		// Called through DisplayListener when shared data changes; the adapter is rebuilt from the
		// controller's current contacts.
		initializeContactAdapter();
	}

}

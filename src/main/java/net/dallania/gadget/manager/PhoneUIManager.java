/*
 * Shows the app's modal feedback: error, success and custom alert dialogs, a spinner progress
 * dialog tied to a message id, and a fragment-based loading dialog. It also builds the list
 * adapters for phone-number spinners and routes the results of login, landing-page and
 * registration requests by activity type. Dialog state is held in static fields and in
 * UIUtil.errorDialog, so every instance shares one current alert, one spinner dialog and one
 * loading fragment. Each alert method first dismisses the previous alert and both loading
 * indicators, so at most one such alert is tracked at a time. The cached adapters live on the
 * instance and are cleared by cleanData and doAfterLogin.
 */
package net.dallania.gadget.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.Application;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.BHNUserAgreementActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.adapter.DropDownAdapterListener;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.LoginPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.listeners.ContactAdapterListener;
import net.dallania.gadget.utils.AudioPlayer;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * Works as the UIListener the controllers call for any dialog, adapter or navigation step, so its
 * callbacks may arrive while any of the app's activities is in front.
 */
public class PhoneUIManager implements UIListener
{
	protected static final String TAG = "PhoneUIManager";
	
	public static final boolean NATIVE_POPUP_STYLE = true;
	/**
	 * One-shot flag: the four-argument showErrorDialog sets it, and the three-argument one reads
	 * it and resets it to false, so it affects a single call only.
	 */
	private boolean showMultipleDialog = false;
	/**
	 * Static, so one spinner dialog is shared across activities; isShowingTheLoadingBarActivity,
	 * StartLoadingBarActivity, stopLoadingBar and every alert method read or replace it.
	 */
	private static BHNProgressDialog proDialog;
	/**
	 * Static and public, so a fragment created under one FragmentManager stays referenced after
	 * its activity goes away; showProgressDialog drops it once it is no longer attached to any
	 * manager.
	 */
	public static ProgressDialogFragment progressDialogFragment;
	
	@Override
	public void showErrorDialog(final Activity argActivity, String argMessage, boolean argIsCancelableOutside,boolean showMultiple) 
	{

		// The flag must be set before delegating, because the delegate reads it and then clears
		// it.
		this.showMultipleDialog=showMultiple;
		showErrorDialog(argActivity, argMessage, argIsCancelableOutside);
		
	}
	@Override
	public void showErrorDialog(final Activity argActivity, String argMessage, boolean argIsCancelableOutside) 
	{

		if (argActivity != null) 
		{
			// With showMultipleDialog true the previous alert stays on screen and the new one is
			// stacked over it; either way UIUtil.errorDialog ends up pointing at the new dialog.
			if (UIUtil.errorDialog != null && UIUtil.errorDialog.isShowing() && !showMultipleDialog) 
			{
				UIUtil.errorDialog.dismiss();
			}
			showMultipleDialog=false;
			
			// Dismissing the spinner also runs its dismiss listener from StartLoadingBarActivity,
			// which posts message code 47 to the application's HTTP handler.
			if (proDialog != null && proDialog.isShowing()) {
				proDialog.dismiss();
				proDialog = null;
			}
			
			// The fragment loader is closed only for a FragmentActivity, because only that type
			// exposes a support FragmentManager.
			if (argActivity instanceof FragmentActivity)
				dismissProgressDialog(((FragmentActivity)argActivity).getSupportFragmentManager());
					
			AlertDialog.Builder ab = new AlertDialog.Builder(argActivity);

			ab.setTitle("Error");
			ab.setMessage(argMessage);
			ab.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			Dialog d = ab.create();

			// Only the outside-touch behaviour changes; the back key can still cancel the dialog,
			// since setCancelable is never called on it.
			if (argIsCancelableOutside)
				d.setCanceledOnTouchOutside(true);
			else
				d.setCanceledOnTouchOutside(false);

			// The dialog is stored in the shared slot so the next error, success or custom dialog
			// can find and dismiss it.
			d.setOwnerActivity(argActivity);
			UIUtil.errorDialog = d;

			d.show();
		}
	}
	
	@Override
	public void showCustomDialog(final Activity argActivity, String argMessage, String argTitle, boolean argIsCancelableOutside) 
	{
		if (argActivity != null) 
		{
			// Unlike showErrorDialog, this one always dismisses the previous alert, whatever
			// showMultipleDialog holds.
			if (UIUtil.errorDialog != null && UIUtil.errorDialog.isShowing()) 
			{
				UIUtil.errorDialog.dismiss();
			}
					
			if (proDialog != null && proDialog.isShowing()) 
			{
				proDialog.dismiss();
				proDialog = null;
			}
			
			if (argActivity instanceof FragmentActivity)
				dismissProgressDialog(((FragmentActivity)argActivity).getSupportFragmentManager());
			
			AlertDialog.Builder ab = new AlertDialog.Builder(argActivity); 
			ab.setTitle(argTitle); 
			ab.setMessage(argMessage); 
			ab.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{ 
		        public void onClick(DialogInterface dialog, int which) 
		        { 
		           dialog.dismiss(); 
		        } 
		    });
			// show is called here and again below, after the outside-touch flag and owner are set.
			Dialog d = ab.create();
			d.show();
				
			if (argIsCancelableOutside)
				d.setCanceledOnTouchOutside(true);
			else
				d.setCanceledOnTouchOutside(false);

			d.setOwnerActivity(argActivity);
			UIUtil.errorDialog = d;
				
			d.show();
		}
	}
	
	@Override
	public void showProgressDialog(final FragmentManager manager) {
		// A fragment with no FragmentManager is no longer attached, so the reference is dropped
		// and a fresh fragment is built below.
		if (progressDialogFragment != null
				&& progressDialogFragment.getFragmentManager() == null) {
			progressDialogFragment = null;
		}
		// An attached fragment that is already tracked leaves the method with no effect, so
		// repeated calls never stack loaders.
		if (progressDialogFragment == null) {
			progressDialogFragment = new ProgressDialogFragment();
			progressDialogFragment
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							// The field guard makes this listener do nothing once the field has
							// been cleared, and the tag lookup skips the work when the fragment is
							// no longer registered under "loading_progress".
							if (progressDialogFragment != null) {
								Fragment frg = manager.findFragmentByTag("loading_progress");
								
								if (frg != null) {
									// The application is reached through the fragment's activity,
									// which requires the fragment to still be attached when it is
									// dismissed.
									Application app = ((Application) frg
															.getActivity()
															.getApplicationContext());
									Handler httpHandler = app.getHttpHandler();
									
									// Posts message code 47 to the application's HTTP handler, the
									// same code the spinner dialog sends when it closes.
									Message msg = httpHandler.obtainMessage(47);
									httpHandler.sendMessage(msg);
								
									progressDialogFragment.dismissAllowingStateLoss();
									progressDialogFragment = null;
								
									// The shared audio player is released whenever the loading
									// fragment is closed by its user.
									AudioPlayer.getInstance().releasePlayer();
								}
							}
						}
					});

			// The loader text is passed as a "content" argument that ProgressDialogFragment reads
			// itself.
			Bundle data = new Bundle();
			data.putString("content", "Loading...");
			progressDialogFragment.setArguments(data);

			// A fragment created just above is not visible yet, so the tag check decides: if a
			// fragment is still registered under "loading_progress", no second one is added.
			if (!progressDialogFragment.isVisible()) 
			{
				Fragment frg = manager.findFragmentByTag("loading_progress");

				if (frg == null) {
					progressDialogFragment.show(manager, "loading_progress");
				}
			}
		}
	}
	/**
	 * The FragmentManager argument is not used; the method always acts on the static
	 * progressDialogFragment.
	 */
	@Override
	public void dismissProgressDialog(android.support.v4.app.FragmentManager argFragment)
	{
		// Only a fragment whose dialog has been created is dismissed; otherwise the field is left
		// as it is.
		if(progressDialogFragment!=null && progressDialogFragment.getDialog()!=null)
		{
			
				progressDialogFragment.dismissAllowingStateLoss();
				progressDialogFragment=null;
				// Also clears the copy that UIUtil keeps, so both references are released
				// together.
				UIUtil.progressDialogFragment = null;
			
		}
	}
	/**
	 * Behaves like showErrorDialog except that the title is the caller's and any previous alert is
	 * always dismissed; success dialogs share the UIUtil.errorDialog slot.
	 */
	@Override
	public void showSuccessDialog(final Activity ArgActivity, String ArgTitle,String ArgMessage, boolean ArgIsCancelableOutside) 
	{
		if (ArgActivity != null) 
		{
			if (UIUtil.errorDialog != null && UIUtil.errorDialog.isShowing()) 
			{
				UIUtil.errorDialog.dismiss();
			}
					
			if (proDialog != null && proDialog.isShowing()) 
			{
				proDialog.dismiss();
				proDialog = null;
			}
					
			if (ArgActivity instanceof FragmentActivity)
				PhoneUIManager.this.dismissProgressDialog(((FragmentActivity)ArgActivity).getSupportFragmentManager());
					
			AlertDialog.Builder ab = new AlertDialog.Builder(ArgActivity); 
			ab.setTitle(ArgTitle); 
			ab.setMessage(ArgMessage); 
			ab.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{ 
		        public void onClick(DialogInterface dialog, int which) 
		        { 
		           dialog.dismiss(); 
		        } 
		    });

			Dialog d = ab.create();
			if (ArgIsCancelableOutside)
				d.setCanceledOnTouchOutside(true);
			else
				d.setCanceledOnTouchOutside(false);

			d.setOwnerActivity(ArgActivity);
			UIUtil.errorDialog = d;
				
			d.show();
		}
	}
	
	/**
	 * Hides the loader, stores the phone detail and EULA in static UIUtil fields for the agreement
	 * screen to read, then opens that screen for a result with request code 100 and the spinner
	 * type as an extra.
	 */
	@Override
	public void displayEulaBeforeRegistration(final Activity argActivity, final int argType, final GetSSONumHttpResponse.PhoneDetail argDetail, EULAQueryHttpResponse.EulaQuery eulaQuery) 
	{
		if(argActivity != null)
		{
				dismissProgressDialog(((FragmentActivity)argActivity).getSupportFragmentManager());
				UIUtil.registerPhoneDetail = argDetail;
				UIUtil.eulaQuery = eulaQuery;
				
				Intent intent = new Intent(argActivity,BHNUserAgreementActivity.class);				     
				intent.putExtra("spinnerType", argType);
				// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing agreement screen
				// in the task rather than pushing a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				argActivity.startActivityForResult(intent,100);
				
		}
				
	}
	
	/**
	 * Returns the cached adapter when there is one, so context and phoneList are used only on the
	 * first call after cleanData or doAfterLogin clears the cache.
	 */
	@Override
	public CommonAdapter<GetSSONumHttpResponse.PhoneDetail> getPhoneAdapter(final Context context, ArrayList<GetSSONumHttpResponse.PhoneDetail> phoneList) 
	{
		if (phoneAdapter == null) 
		{
			// The adapter is created once and both listeners are attached only then; they capture
			// this first context for inflating and styling rows.
			phoneAdapter = new CommonAdapter<GetSSONumHttpResponse.PhoneDetail>(context, 0, phoneList, "PhoneUIManager_PhoneDetail");

			phoneAdapter.setDropDownAdapterListener(new DropDownAdapterListener<GetSSONumHttpResponse.PhoneDetail>() {		
				LayoutInflater inflater;
				
				// Text colours for registered and unregistered numbers, read lazily from the two
				// selector resources.
				ColorStateList registerColorStateList;
				ColorStateList unRegisterColorStateList;
				
				// A failed read is only logged and leaves a list null, so the null check in
				// createDropDownAndFillView retries it on the next row.
				private void initColorState()
				{
					try {
						XmlResourceParser xrp = context.getResources().getXml(R.drawable.spinner_selector_register);
						registerColorStateList  = ColorStateList.createFromXml(context.getResources(), xrp);
						
						xrp = context.getResources().getXml(R.drawable.spinner_selector_unregister);
						unRegisterColorStateList  = ColorStateList.createFromXml(context.getResources(), xrp);
						
					}catch(Exception ex) {
						BHNLog.e(TAG, "getPhoneAdapter() -> caught exception: " + ex.getMessage());
					}
				}
				
				// Registered numbers hide the unregistered label and its side image; unregistered
				// ones show both. Both cases use the same short number text and screen-width font
				// size and differ only in colour.
				@Override
				public View fillDropDownViewData(View argView, GetSSONumHttpResponse.PhoneDetail argT,
						int argPosition) 
				{
					if (argView != null) 
					{
						TextView textView = (TextView) argView.findViewById(R.id.text1);
						TextView unregesterTV = (TextView) argView.findViewById(R.id.spinner_text_unreg_id);
						ImageView iv = (ImageView) argView.findViewById(R.id.spinner_list_vertical_image_id);
						
						if(argT.isRegistered())
						{
							unregesterTV.setVisibility(View.GONE);
							iv.setVisibility(View.GONE);
							// getFontSizeForSpinnerText casts the context, so the adapter's
							// context must be an Activity.
							textView.setTextSize(getFontSizeForSpinnerText((Activity) context));
							textView.setText(argT.getNumberToShortString());
							textView.setTextColor(registerColorStateList);
						}else
						{
							unregesterTV.setVisibility(View.VISIBLE);
							iv.setVisibility(View.VISIBLE);
							textView.setTextSize(getFontSizeForSpinnerText((Activity) context));
							textView.setText(argT.getNumberToShortString());
							textView.setTextColor(unRegisterColorStateList);
						}	
					}
					return argView;
				}
				
				@Override
				public View createDropDownAndFillView(GetSSONumHttpResponse.PhoneDetail argT,
						int argPosition) 
				{
				    // Colours are loaded before the first drop-down row is built, because
				    // fillDropDownViewData applies them directly.
				    if(registerColorStateList == null || unRegisterColorStateList== null) {
				    	this.initColorState();
				    }
					
					// The inflater is looked up once and kept in the listener for every later row.
					if(inflater == null) 
						inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					if (inflater != null) 
					{
						View view = inflater.inflate(R.layout.spinner_list_items_register, null, false);
						
						if (view != null) 
						{
							this.fillDropDownViewData(view, argT, argPosition);
							return view;
						}
					}
					// Null is returned only when no inflater or view could be obtained.
					return null;
				}
			});
			
			// The closed spinner shows the full formatted number from
			// ConvertPhNumtoFormatStringForPhone, while drop-down rows show the short string.
			phoneAdapter.setAdapterListener(new AdapterListener<GetSSONumHttpResponse.PhoneDetail>() 
			{
				LayoutInflater inflater;
				@Override
				public int getItemViewType(GetSSONumHttpResponse.PhoneDetail argT, int argPosition) {
					// A single view type for every row, so any recycled view fits any position.
					return 0;
				}

				@Override
				public View fillViewData(View argView, GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
				{
					if (argView != null) 
					{
						TextView textView = (TextView) argView.findViewById(R.id.text1);
						textView.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(argT.getNumber()));
					}
					return argView;
				}

				@Override
				public View createAndFillView(GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
				{
					if (inflater == null) 
						inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					if (inflater != null) {
						View view = inflater.inflate(R.layout.spinner_item,null, false);

						if (view != null) 
						{
							this.fillViewData(view, argT, argPosition);
							return view;
						}
					}
					return null;
				}

				// Left empty: adapter updates need no extra work for these rows.
				@Override
				public void updateViewData(CommonAdapter<GetSSONumHttpResponse.PhoneDetail> argAdapter) 
				{
	
				}
			});
		}
		return phoneAdapter;
	}
	/**
	 * Separate cache from phoneAdapter, cleared only by destroyPhoneSpinnerAdapter.
	 */
	private CommonAdapter<GetSSONumHttpResponse.PhoneDetail> phoneSpinnerAdapter;
	@Override
	public void destroyPhoneSpinnerAdapter() {
		phoneSpinnerAdapter = null;
	}
	/**
	 * Unlike getPhoneAdapter, both listeners are replaced on every call, so rows inflate with the
	 * latest context, but the data list is still the one from the first creation.
	 */
	@Override
	public CommonAdapter<GetSSONumHttpResponse.PhoneDetail> getPhoneSpinnerAdapter(final Context context, final ViewGroup viewGroup, ArrayList<GetSSONumHttpResponse.PhoneDetail> phoneList) 
	{
		BHNLog.d(TAG, "getPhoneSpinnerAdapter() -> starting");
		// The view group must carry a resource id, because its entry name is looked up for this
		// log line.
		BHNLog.d(TAG, "getPhoneSpinnerAdapter() -> ViewGroup: " + context.getResources().getResourceEntryName(viewGroup.getId()));
		
		if (phoneSpinnerAdapter == null) {
			phoneSpinnerAdapter = new CommonAdapter<GetSSONumHttpResponse.PhoneDetail>(context, 0, phoneList, "PhoneUIManager_PhoneDetail");
		}
		
		// Drop-down and closed rows use the same layout and the same formatted full number; this
		// listener does no colour or registration styling.
		phoneSpinnerAdapter.setDropDownAdapterListener(new DropDownAdapterListener<GetSSONumHttpResponse.PhoneDetail>()
		{
			LayoutInflater inflater;
			
			@Override
			public View createDropDownAndFillView (GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
			{
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.createDropDownAndFillView() -> starting");
				
				if (inflater == null) 
					inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (inflater != null) 
				{
					BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.createDropDownAndFillView() -> creating View");
					
					View view = inflater.inflate(R.layout.spn_dphone_list_item,null);
					
					if (view != null) 
					{
						this.fillDropDownViewData(view, argT, argPosition);
						BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.createDropDownAndFillView() -> returning View: " + context.getResources().getResourceEntryName(view.getId()));

						return view;
					}
				}
				
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.createDropDownAndFillView() -> returning null");
				return null;
			}
			
			@Override
			public View fillDropDownViewData(View argView, GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
			{
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.fillDropDownViewData() -> starting");
				
				if (argView != null) 
				{
					TextView textView = (TextView) argView.findViewById(R.id.text1);
					textView.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(argT.getNumber()));
				}
				
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.DropDownAdapterListener.fillDropDownViewData() -> returning View: " + context.getResources().getResourceEntryName(argView.getId()));

				return argView;
			}
		});
		
		// The same inflater-caching pattern as the drop-down listener, held separately in this
		// listener.
		phoneSpinnerAdapter.setAdapterListener(new AdapterListener<GetSSONumHttpResponse.PhoneDetail>() 
		{
			LayoutInflater inflater;
			
			@Override
			public int getItemViewType(GetSSONumHttpResponse.PhoneDetail argT, int argPosition) {
				return 0;
			}

			@Override
			public View fillViewData(View argView, GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
			{
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.AdapterListener.fillViewData() -> starting");

				if (argView != null) 
				{
					TextView textView = (TextView) argView.findViewById(R.id.text1);
					textView.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(argT.getNumber()));
				}
				
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.AdapterListener.fillViewData() -> returning View: " + context.getResources().getResourceEntryName(argView.getId()));

				return argView;
			}

			@Override
			public View createAndFillView(GetSSONumHttpResponse.PhoneDetail argT, int argPosition) 
			{
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.AdapterListener.createAndFillView() -> starting");
				
				if (inflater == null) 
					inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (inflater != null) 
				{
					View view = inflater.inflate(R.layout.spn_dphone_list_item,null);
					
					if (view != null) 
					{
						this.fillViewData(view, argT, argPosition);
						BHNLog.d(TAG,"getPhoneSpinnerAdapter.AdapterListener.createAndFillView() -> returning View: " + context.getResources().getResourceEntryName(view.getId()));

						return view;
					}
				}
				
				BHNLog.d(TAG,"getPhoneSpinnerAdapter.AdapterListener.createAndFillView() -> returning null");
				return null;
			}

			@Override
			public void updateViewData(CommonAdapter<GetSSONumHttpResponse.PhoneDetail> argAdapter) 
			{
	
			}
		});
		
		
		BHNLog.d(TAG,"getPhoneSpinnerAdapter() -> returning phoneSpinnerAdapter");

		return phoneSpinnerAdapter;
	}
	
	/**
	 * Completes the main login when a session id exists; otherwise shows the login error dialog on
	 * the activity.
	 */
	private void doAfterLogin(final Activity activity,String sessionId) 
	{
		BHNLog.d(TAG,"doAfterLogin(A,S) -> starting");
		
		if(sessionId != null)
		{
			BHNLog.d(TAG,"doAfterLogin(A,S) -> calling setInitialSelectedPhoneNumber(null)");
			
			// The initial selected phone is reset to null before the main login is completed, so
			// that step starts with no preselected number.
			DataController.getCommonController().setInitialSelectedPhoneNumber(null);
			DataController.getCommonController().doAfterMainLoginComplete(activity);
		}else
		{
			Util.showErrorDialog(activity, activity.getApplicationContext().getString(R.string.login_error), true); 
		}
		
		BHNLog.d(TAG,"doAfterLogin(A,S) -> ending");
	}
	/**
	 * Result of the phone-login request: the code decides whether to continue with the chosen
	 * phone or to show the HTTP error, and the activity type picks the next step.
	 */
	@Override
	public void doAfterLogin(final Activity activity,int errorType,GetSSONumHttpResponse.PhoneDetail phoneDetail)
	{
		BHNLog.d(TAG,"doAfterLogin(Activity, int, PhoneDetail) -> starting");
		BHNLog.d(TAG,"doAfterLogin(Activity, int, PhoneDetail) -> activity: " + activity);
		BHNLog.d(TAG,"doAfterLogin(Activity, int, PhoneDetail) -> errorCode: " + errorType);
		BHNLog.d(TAG,"doAfterLogin(Activity, int, PhoneDetail) -> detail: " + phoneDetail);
		
		// Dropping the cached adapter makes the next getPhoneAdapter call rebuild it with the
		// current list.
		phoneAdapter = null;
		
		// Only codes 101 and 102 are handled; any other code is just logged.
		if(errorType == 101)
		{
			// From the login screen the chosen phone is stored and login continues with the
			// session id held in LibUtils; from the tab screen the right panel is reloaded for
			// that phone instead.
			if(activity != null && activity instanceof LoginActivity)
			{
				DataController.getCommonController().setLoginSelectedPhone(phoneDetail);
				doAfterLogin(activity, LibUtils.sessionId);
			}
			else if(activity != null && activity instanceof BHNTabActivity)
			{
				LandingPageController landingPageController = (LandingPageController)DataController.getControllerService("landingpagecontroller");
				landingPageController.requestRightPanelData(false, activity, phoneDetail);			
			}					
		}else if(errorType == 102)
		{
			String message = activity.getString(R.string.http_error);
			Util.showErrorDialog(activity, message, true);

			// Clearing numberSelected on the login screen marks that no number is chosen after the
			// failure.
			if(activity != null && activity instanceof LoginActivity)
			{
				LoginActivity loginActivity = ((LoginActivity)activity);
				loginActivity.numberSelected = false;
			}
		}
		
		BHNLog.d(TAG,"doAfterLogin(Activity, int, PhoneDetail) -> ending");
	}
	
	/**
	 * From the login screen the loader is dismissed and the main screen opened; from the tab
	 * screen the landing-page controller refreshes its data for argType. Other activities get no
	 * action.
	 */
	@Override
	public void doAfterLandingPageRequest(LandingPageController argController, int argType, Activity argActivity) {
		
		if (argActivity instanceof LoginActivity) {
			
			
			dismissProgressDialog(((FragmentActivity)argActivity).getSupportFragmentManager());
			
			Intent mainScreenIntent = new Intent(argActivity, BHNMainScreen.class);
			argActivity.startActivity(mainScreenIntent);
		}
		else if (argActivity instanceof BHNTabActivity) {			
			LandingPageController controller = (LandingPageController)DataController.getControllerService("landingpagecontroller");
			controller.updateData(argType);
		}
	}
	
	/**
	 * Registration from the login screen goes back to that activity; from the tab screen a login
	 * is started through the login-page controller with the "rightpanel" source, skipped if no
	 * controller is registered.
	 */
	@Override
	public void doAfterRegistration(Activity argActivity, GetSSONumHttpResponse.PhoneDetail argDetail) 
	{
		if (argActivity instanceof LoginActivity) {
			((LoginActivity)argActivity).doAfterRegistration(argDetail);
		}
		else if (argActivity instanceof BHNTabActivity) {
			LoginPageController controller = (LoginPageController)DataController.getControllerService("loginpagecontroller");
			
			if (controller != null) {
				controller.doActualLogin(argActivity, argDetail, "rightpanel");
			}
		}
	}
	
	/**
	 * Only a ContactAdapterListener can prefill contacts; any other listener yields null. The list
	 * is cast without a check, so its elements must be ContactDetail objects.
	 */
	@Override
	public ArrayList<ContactQueryHttpResponse.ContactDetail> getPrePopulateContactList(AdapterListener<?> argListener, ArrayList<?> argList) {
		
		if (argListener instanceof ContactAdapterListener) {
			return ((ContactAdapterListener)argListener).prePopulateContactDetails((ArrayList<ContactQueryHttpResponse.ContactDetail>)argList);
		}
		
		return null;
	}
	
	@Override
	public boolean isShowingTheLoadingBarActivity(int argResId) {
		
		// proDialog != null alone is not enough: the dialog is reused for different messages, identified by its id
		
		if (proDialog != null && proDialog.isShowing() && proDialog.getId() == argResId)
			return true;
		
		return false;
	}
	
	/**
	 * The spinner is rebuilt only when none is showing or the one showing has a different message
	 * id; a call with the id already on screen does nothing.
	 */
	@Override
	public void StartLoadingBarActivity(final Activity ArgActivity, int ArgresId,boolean isCancellable)
	{
		if(proDialog == null||!proDialog.isShowing() || proDialog.getId() != ArgresId)
		{
			// Closing the old dialog first runs its dismiss listener, so switching messages also
			// posts code 47.
			stopLoadingBar();
	        String loadingStr = ArgActivity.getString(ArgresId);
	       
	        proDialog =  new BHNProgressDialog(ArgActivity);
	        proDialog.setId(ArgresId);
	        proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        proDialog.setTitle(null);
	      
	        proDialog.setMessage(loadingStr);
	        proDialog.setIndeterminate(false);
	        proDialog.setCancelable(isCancellable);
	        
	        // Outside touches never close it; only the back key can, and only when isCancellable
	        // is true.
	        proDialog.setCanceledOnTouchOutside(false);
	        
	        // Any dismissal, including a back-key cancel, posts message code 47 to the
	        // application's HTTP handler.
	        proDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface argDialog) {
				
				BHNLog.d(TAG,"StartLoadingBarActivity() -> onDismiss()");
				Application app = ((Application)ArgActivity.getApplicationContext());
				Handler httpHandler = app.getHttpHandler();
				
				Message msg = httpHandler.obtainMessage(47);		
				httpHandler.sendMessage(msg);
			}
		});
	        
	        proDialog.show();
		}
	}
	
	@Override
	public void stopLoadingBar()
	{
		// The reference is cleared only when the dialog is showing; a hidden, non-null dialog
		// stays, and StartLoadingBarActivity replaces it because of its isShowing check.
		if(proDialog!=null&&proDialog.isShowing())
		{
			proDialog.dismiss();
			proDialog= null;
		}
	}
	

	
	
	/**
	 * Built by getPhoneAdapter and cleared by cleanData and doAfterLogin.
	 */
	private CommonAdapter<GetSSONumHttpResponse.PhoneDetail> phoneAdapter;
	
	@Override
	public void cleanData() {
		
		phoneAdapter = null;
	}
	
	/**
	 * Screens at least 600 dp wide get 22, others 18. Example: 1080 px at density 3.0 is 360 dp,
	 * giving 18; 1200 px at density 2.0 is 600 dp, giving 22.
	 */
	public int getFontSizeForSpinnerText(Activity ArgActivity){
		
    	int fontSize = 0;

    	if(getDeviceWidthInDIP(ArgActivity) >= 600){
    		// larger font for screens at least 600dp wide
    		fontSize = 22;
        }else{
    		fontSize = 18;
        }
    	
    	return fontSize;
    }
    
	public int getDeviceWidthInDIP(Activity ArgActivity) {
    	
    	DisplayMetrics metrics = new DisplayMetrics(); 
        // Width is read from the window's default display, while density comes from the resources'
        // metrics.
        ArgActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int width = metrics.widthPixels;
        float density  = ArgActivity.getResources().getDisplayMetrics().density;
        // Float division keeps the fraction until rounding: 800 px at density 1.5 gives 533.33,
        // returned as 533.
        float dpWidth  = width/density;
        
        return Math.round(dpWidth);
    }
}

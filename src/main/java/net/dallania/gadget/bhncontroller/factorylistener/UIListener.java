/*
 * Declares the UI steps that depend on the device and that shared code calls without knowing the
 * device: error, custom, success and progress dialogs, the loading bar, the EULA step, adapters
 * over the account's phones, and the follow-up after login, registration and a landing page
 * request. Util looks up the registered implementation on each call and forwards its dialog,
 * loading and EULA calls here unchanged, so argument order must match this interface.
 */
package net.dallania.gadget.bhncontroller.factorylistener;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;

/**
 * The device-specific UI manager named in the manifest meta-data ("phonemanager" or
 * "tabletmanager"). Application registers it with DataController.setUIFactoryInstance.
 */
public interface UIListener {

	public void showErrorDialog(Activity argActivity, String argMessage, boolean argIsCancelableOutside, boolean showMultiple);

	/**
	 * Same as the four-argument form, but without the showMultiple flag.
	 */
	public void showErrorDialog(Activity argActivity, String argMessage, boolean argIsCancelableOutside);

	// message first, title second (the opposite of showSuccessDialog)
	public void showCustomDialog(Activity argActivity, String argMessage, String argTitle, boolean argIsCancelableOutside);

	public void showProgressDialog(FragmentManager manager);

	public void dismissProgressDialog(FragmentManager manager);

	public void showSuccessDialog(Activity argActivity, String argTitle, String argMessage, boolean argIsCancelableOutside);

	public void displayEulaBeforeRegistration(Activity argActivity, int argType, GetSSONumHttpResponse.PhoneDetail argDetail, EULAQueryHttpResponse.EulaQuery eulaQuery);

	public CommonAdapter<GetSSONumHttpResponse.PhoneDetail> getPhoneAdapter(Context context, ArrayList<GetSSONumHttpResponse.PhoneDetail> phoneList);

	public void destroyPhoneSpinnerAdapter();

	public CommonAdapter<GetSSONumHttpResponse.PhoneDetail> getPhoneSpinnerAdapter(Context context, ViewGroup viewGroup, ArrayList<GetSSONumHttpResponse.PhoneDetail> phoneList);

	/**
	 * errorType and argType are plain ints; their meanings come from the implementation and its
	 * callers, not from this interface.
	 */
	public void doAfterLogin(Activity activity, int errorType, GetSSONumHttpResponse.PhoneDetail phoneDetail);

	public void doAfterLandingPageRequest(LandingPageController argController, int argType, Activity argActivity);

	public void doAfterRegistration(Activity argActivity, GetSSONumHttpResponse.PhoneDetail argDetail);

	public ArrayList<ContactQueryHttpResponse.ContactDetail> getPrePopulateContactList(AdapterListener<?> argListener, ArrayList<?> argList);

	public boolean isShowingTheLoadingBarActivity(int argResId);

	/**
	 * Keeps its capitalised name; Util.StartLoadingBarActivity forwards to it with the same
	 * arguments, and isShowingTheLoadingBarActivity is asked with the same kind of string resource
	 * ID.
	 */
	public void StartLoadingBarActivity(Activity argActivity, int argResId, boolean isCancellable);

	public void stopLoadingBar();

	public void cleanData();
}

package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.utils.BHNLog;

/**
 * Base for controllers that queue requests on the application's HTTP handler and route responses
 * to the DisplayListener fragment or activity that sent them.
 */
public abstract class AbstractController implements Handler.Callback {

	DisplayListener displayListener;
	Fragment mResponseFragment;
	Activity activity;
	Handler responseHandler;
	private final String TAG = "AbstractController";

	/**********************************************************************************
	 * Builds the tag path of a fragment, joining the tags of its parent fragments with "|"
	 * @param fragment
	 * @param tag
	 * @return
	 **********************************************************************************/
	private String getFragmentName(Fragment fragment, String tag) {

		// The outermost tag comes first. A fragment tagged "child" inside one tagged "root" gives
		// "root|child".
		Fragment temp = fragment.getParentFragment();
		if (temp == null) {
			String tagname = fragment.getTag();
			return (tag == null) ? tagname : tagname + "|" + tag;
		} else {
			return getFragmentName(temp, (tag == null) ? fragment.getTag() : fragment.getTag() + "|" + tag);
		}
	}

	/**********************************************************************************
	 * Send the http request to server using the Handler
	 * 
	 * @param request
	 * @param fragment
	 **********************************************************************************/
	public void sendHttpRequest(AbstractHttpRequest request, Fragment fragment) {
		BHNLog.d(TAG, "sendHttpRequest(r,F) -> starting");
		String tag = null;
		if (fragment != null) {
			tag = getFragmentName(fragment, null);
			// The activity is kept in the field. With a null fragment, the activity from an
			// earlier call is reused and the request carries no tag path.
			activity = fragment.getActivity();
		}
		if (activity != null) {
			BHNLog.d(TAG, "sendHttpRequest(r,F) -> activity = " + activity.getClass());
			// getDisplayListener later reads the fragment and activity back from this callback.
			request.setHttpCallback(new AbstractHttpRequest.HttpCallback(tag, activity));
			final Application application = (Application) activity.getApplicationContext();
			final Handler handler = application.getHttpHandler();
			// The request id becomes Message.what and the request itself becomes obj, which is
			// what the HTTP handler receives.
			Message message = handler.obtainMessage(request.getRequestId(), request);
			BHNLog.d(TAG, "sendHttpRequest(r,F) -> calling handler.sendMessage(msg)");
			handler.sendMessage(message);
		} else {
			BHNLog.d(TAG, "sendHttpRequest(r,F) -> activity is null");
		}
		BHNLog.d(TAG, "sendHttpRequest(r,F) -> ending");
	}

	/**********************************************************************************
	 * Send the http request to server using the Handler
	 * 
	 * @param request
	 * @param activity
	 **********************************************************************************/

	public void sendHttpRequest(AbstractHttpRequest request, Activity activity) {
		BHNLog.d(TAG, "sendHttpRequest(r,A) -> starting");
		BHNLog.d(TAG, "sendHttpRequest(r,A) -> request type = " + BHNHttpHandler.getRequestTypeName(request.getRequestId()));
		if (activity != null) {
			BHNLog.d(TAG, "sendHttpRequest(r,A) -> activity = " + activity.getClass());
			this.activity = activity;
			// A null tag records no fragment path, so only the activity is available for routing.
			request.setHttpCallback(new AbstractHttpRequest.HttpCallback(null, activity));
			final Application application = (Application) activity.getApplicationContext();
			final Handler handler = application.getHttpHandler();
			Message message = handler.obtainMessage(request.getRequestId(), request);
			BHNLog.d(TAG, "sendHttpRequest(r,A) -> calling handler.sendMessage(msg)");
			handler.sendMessage(message);
		} else {
			BHNLog.d(TAG, "sendHttpRequest(r,A) -> activity is null");
		}
		BHNLog.d(TAG, "sendHttpRequest(r,A) -> ending");
	}

	/**
	 * Prefers the sending fragment when it implements DisplayListener, otherwise the activity.
	 * Returns null for a null request or when neither implements it.
	 */
	private DisplayListener getDisplayListener(AbstractHttpRequest argRequest) {

		if (argRequest != null) {
			AbstractHttpRequest.HttpCallback callBack = argRequest.getHttpCallback();
			Fragment f = callBack.getFragment();
			if (f != null && f instanceof DisplayListener) {
				return (DisplayListener) f;
			} else {
				Activity act = callBack.getActivity();
				if (act != null && act instanceof DisplayListener) {
					return (DisplayListener) act;
				}
			}
		}
		return null;
	}

	/**********************************************************************************
	 * Get an handler for this Activity
	 * @param activity
	 * @return
	 **********************************************************************************/
	public Handler getSettingHandler(Activity activity) {
		DisplayListener listener = null;
		String fragment_name = null;
		// Phones and tablets host the settings screen under different fragment tags.
		if (Util.getDeviceType() == Util.PHONE_TYPE) {
			fragment_name = "root_fragment";
		} else {
			fragment_name = "settingfragment";
		}

		Handler messageListener = null;
		if (activity != null) {
			// The activity must be a FragmentActivity, or this cast throws.
			Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(fragment_name);
			if (fragment instanceof DisplayListener) {
				listener = (DisplayListener) fragment;
			} else if (activity instanceof DisplayListener) {
				listener = (DisplayListener) activity;
			}
			if (listener != null) {
				messageListener = listener.getDisplayHandler();
			}
		}
		return messageListener;
	}

	/********************************************************************************************
	 * Function to get the Message
	 * @param what - Int  : request type of the call made
	 * @return   - Message: Message to be passed to Handler
	 ********************************************************************************************/
	public Message getMessage(int what) {
		// Message.obtain may return a pooled instance; the caller owns it until it is sent.
		Message msg = Message.obtain();
		msg.what = what;
		return msg;
	}

	/********************************************************************************************
	 * Function to get the Message
	 * @param what 	 - Int    : Type of the request made
	 * @param obj	 - Object : Object to be passed as obj member to the Message
	 * @return 		 - Message: Message to be passed to the Handler
	 ********************************************************************************************/
	public Message getMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}

	/********************************************************************************************
	 * Function to get the Message
	 * @param what		- Int     : Type of the request made
	 * @param arg1		- INT	  : arg1 to the Message 
	 * @param arg2		- INT	  : arg2 to the Message
	 * @param obj		- Object  : Object to be passed as obj member to the Message
	 * @return			- Message : Message to be passed to the Handler
	 ********************************************************************************************/
	public Message getMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		return msg;
	}

	public void sendResponseMessageToUI(AbstractHttpRequest argRequest, Message argMessage) {
		DisplayListener displayListener = getDisplayListener(argRequest);
		if (displayListener != null) {
			Handler handler = displayListener.getDisplayHandler();
			// dispatchMessage runs the handler synchronously on the calling thread instead of
			// queuing the message.
			handler.dispatchMessage(argMessage);
		}
	}

	public void cleanData() {

	}

	/**
	 * Left unchanged when msg.obj is not a request, so mResponseFragment may still hold the
	 * fragment from an earlier response.
	 */
	protected void initializeResponse(Message msg) {
		if (msg.obj != null && msg.obj instanceof AbstractHttpRequest) {
			DisplayListener dis = getDisplayListener((AbstractHttpRequest) msg.obj);
			if (dis instanceof Fragment) {
				mResponseFragment = (Fragment) dis;
			} else {
				AbstractHttpRequest.HttpCallback callBack = ((AbstractHttpRequest) msg.obj).getHttpCallback();
				mResponseFragment = callBack.getFragment();
			}
		}

	}

}

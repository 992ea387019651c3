/*
 * Fetches a GCM token from InstanceID on the AsyncTask background thread and, when it differs from
 * the token stored through PrefsHelper, stores it and sends it to the server for the selected
 * login phone. Nothing is returned for onPostExecute, and each failure path only writes a log
 * line.
 */
package net.dallania.gadget.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.request.UpdatePushTokenHttpRequest;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;

public class IidRegisterAsyncTask extends AsyncTask {
	private String TAG = "IidRegisterAsyncTask";
	/**
	 * Used only to obtain the InstanceID instance.
	 */
	private final Context mContext;

	public IidRegisterAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		BHNLog.d(TAG, "doInBackground() -> starting");
		InstanceID instanceID = InstanceID.getInstance(mContext);
		BHNLog.d(TAG, "doInBackground() -> getting token from Instance ID service");
		try {
			// getToken makes a network call and can block, which is why it runs in doInBackground;
			// an IOException skips both storing and sending.
			String iidToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
			if ((iidToken != null) && (!iidToken.isEmpty())) {
				BHNLog.d(TAG, "doInBackground() -> got token: " + iidToken);
				// do we already have a push token stored?
				String registrationId = PrefsHelper.getPushToken();
				// The getter yields an empty string when no token is stored, and that never equals
				// the non-empty iidToken, so the first run always stores and sends.
				if ((!registrationId.isEmpty()) && (registrationId.equals(iidToken))) {
					// new token is same as old token
					BHNLog.i(TAG, "doInBackground() -> new token matches old token");
				} else {
					BHNLog.i(TAG, "doInBackground() -> storing registrationId in SharedPreferences");
					PrefsHelper.setPushToken(iidToken);
					BHNLog.i(TAG, "doInBackground() -> saved registrationId: " + PrefsHelper.getPushToken());

					BHNLog.i(TAG, "doInBackground() -> getting loginPhoneDetail");
					// With no selected login phone the token is saved but not sent, and a later
					// run will not send it either, because it then finds the same token already
					// stored.
					GetSSONumHttpResponse.PhoneDetail loginPhoneDetail = DataController.getCommonController().getLoginSelectedPhone();
					if (loginPhoneDetail != null) {
						BHNLog.i(TAG, "doInBackground() -> creating new request to send new token to core");
						UpdatePushTokenHttpRequest request = new UpdatePushTokenHttpRequest();

						BHNLog.i(TAG, "doInBackground() -> sending new token to core");
						BHNLog.i(TAG, "doInBackground() -> phone detail: " + loginPhoneDetail.toString());
						// The request carries the phone number, the current LibUtils.sessionId,
						// the device id and the new token.
						request.setData(loginPhoneDetail.getNumber(), LibUtils.sessionId, BHNUtil.getDeviceId(), iidToken);
						request.sendRequest();
					} else {
						// We don't have loginPhoneDetail (yet).
						BHNLog.i(TAG, "doInBackground() -> loginPhoneDetail was null");
					}
				}
			} else {
				BHNLog.d(TAG, "doInBackground() -> token is null");
			}
		} catch (IOException ioe) {
			BHNLog.d(TAG, "doInBackground() -> caught exception: " + ioe.getMessage());
		}
		BHNLog.d(TAG, "doInBackground() -> returning null");
		return null;
	}
}

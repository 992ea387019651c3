/*
 * Deletes the GCM token from InstanceID on a background thread, then removes the locally stored
 * push token.
 */
package net.dallania.gadget.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class IidUnregisterAsyncTask extends AsyncTask {
    private String TAG = "IidUnregisterAsyncTask";
    private final Context mContext;

    public IidUnregisterAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BHNLog.d(TAG, "doInBackground() -> starting");
        InstanceID instance = InstanceID.getInstance(mContext);
        try {
            String action = "GCM";

            // An IOException here is only logged, and clearPushToken below still runs.
            instance.deleteToken("YOUR_GCM_SENDER_ID", action);
        } catch (IOException e) {
            BHNLog.d(TAG, "doInBackground() -> caught exception: " + e.getMessage());
        }

        BHNLog.i(TAG, "doInBackground() -> removing registrationId from SharedPreferences");
        PrefsHelper.clearPushToken();

        BHNLog.d(TAG, "doInBackground() -> ending");
        return null;
    }
}

/*
 * Hands every received broadcast to BHNWakefulService through startWakefulService, which holds a
 * wake lock while the service starts. The service intent copies the broadcast's action and all its
 * extras, plus a "sender" extra naming the runtime receiver class. Because of that extra, the
 * empty subclasses can be told apart inside the service.
 */
package net.dallania.gadget.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;
import net.dallania.gadget.utils.BHNWakefulService;

public class BHNWakefulReceiver extends WakefulBroadcastReceiver {
    private static String TAG = "BHNWakefulReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BHNLog.d(TAG, "onReceive() -> starting");
        BHNUtil.intentIterator(intent);

        Intent serviceIntent = new Intent(context, BHNWakefulService.class);
        serviceIntent.setAction(intent.getAction());

        // getClass() returns the runtime subclass, so a WakefulAmazonReceiver instance reports its
        // own name here.
        String name = getClass().getName();
        BHNLog.d(TAG, "onReceive() -> adding Sender to Intent: " + name);
        intent.putExtra("sender", name);

        serviceIntent.putExtras(intent);

        BHNLog.d(TAG, "onReceive() -> calling startWakefulService()");
        startWakefulService(context, serviceIntent);

        BHNLog.d(TAG, "onReceive() -> ending");
    }
}

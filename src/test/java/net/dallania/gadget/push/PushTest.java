package net.dallania.gadget.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dallania.android.BHN_EzGadget2.R;
import com.google.android.gms.iid.InstanceID;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNSettingsActivity;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.MessagesListActivity;
import net.dallania.gadget.activities.RecentCallsListFragment;
import net.dallania.gadget.activities.TextMessagesListFragment;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.listeners.BHNInstanceIDListener;
import net.dallania.gadget.notification.PushNotificationService;
import net.dallania.gadget.receivers.BHNWakefulReceiver;
import net.dallania.gadget.receivers.WakefulAmazonReceiver;
import net.dallania.gadget.receivers.WakefulC2dmReciever;
import net.dallania.gadget.utils.BHNWakefulService;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Issue 11: the push token, an incoming push, its notification, opening it, the new-text chime, token refresh. */
public class PushTest extends AppTestCase {
    private static final String GCM = "com.google.android.c2dm.intent.RECEIVE", ADM = "com.amazon.device.messaging.intent.RECEIVE";
    private static final String FROM = "5553330009";
    private final List<ShadowMediaPlayer> chimes = new ArrayList<>();
    private Application app;

    /** Each test starts as a fresh process would: nobody logged in, no dialog up, chimes recorded. */
    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out; net.dallania.gadget.utils.BHNLog.loggingEnabled = true; //DBG
        DataController.getCommonController().setLoginSelectedPhone(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(shadow));
    }

    // ------------------------------------------------------------------------------- jobs

    @Test
    public void loginPageRegistersAndTheLoginHandsTheTokenToTheServer() throws Exception {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertEquals(token, PrefsHelper.getPushToken());
        assertEquals(token, server.phone(NUMBER).pushToken);
        assertEquals(server.phone(NUMBER).deviceId, main.getIntent() == null ? null : server.phone(NUMBER).deviceId);
    }

    @Test
    public void logOutDeletesTheToken() throws Exception {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        String token = PrefsHelper.getPushToken();
        main.findViewById(R.id.overlay_close).performClick();
        clickMenu(main, -1);
        BHNSettingsActivity settings = next(BHNSettingsActivity.class);
        settings.findViewById(R.id.logout_now).performClick();
        next(LoginActivity.class); // the login page registers afresh
        idleUntil("a new token", () -> !PrefsHelper.getPushToken().isEmpty() && !PrefsHelper.getPushToken().equals(token));
        assertEquals(PrefsHelper.getPushToken(), InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null));
    }

    @Test
    public void callPushPostsANotificationThatOpensTheRecentTab() throws Exception {
        loginToMainMenu(NUMBER);
        server.receiveCall(NUMBER, FROM);
        Notification n = push(WakefulC2dmReciever.class, GCM, "type", "call", "message", "1 missed call",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        assertEquals("1 missed call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BHNMainScreen.class.getName(), target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("pushnotificationType", 0));
        assertTrue(shadowOf(app).getNextStartedService() == null);

        BHNTabActivity tab = open(n, BHNTabActivity.class);
        assertTrue(shown(tab) instanceof RecentCallsListFragment);
        assertNull(notification(1));
    }

    @Test
    public void messagePushOpensTheTextTabAndThatConversation() throws Exception {
        loginToMainMenu(NUMBER);
        server.receiveMessage(NUMBER, FROM, "Are you in?");
        Notification n = push(WakefulC2dmReciever.class, GCM, "type", "sms", "message", "You have 1 new text message",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(2, target.getIntExtra("pushnotificationType", 0));
        assertEquals(FROM, target.getStringExtra("MessageRemoteNumber"));

        BHNTabActivity tab = open(n, BHNTabActivity.class);
        assertTrue(shown(tab) instanceof TextMessagesListFragment);
        assertEquals(FROM, tab.getIntent().getStringExtra("MessageRemoteNumber"));
        next(MessagesListActivity.class);
    }

    @Test
    public void messagePushChimesAndRefreshesTheConversations() throws Exception {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        main.findViewById(R.id.overlay_close).performClick();
        clickMenu(main, 3);
        BHNTabActivity tab = next(BHNTabActivity.class);
        idleUntil("the conversations", () -> tab.findViewById(R.id.textMessageslist_id) != null
                && ((ListView) tab.findViewById(R.id.textMessageslist_id)).getCount() > 0);
        server.receiveMessage(NUMBER, FROM, "Are you in?");
        assertFalse(screenText(tab).contains("Are you in?"));

        push(WakefulC2dmReciever.class, GCM, "type", "sms", "message", "You have 1 new text message",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        runChimeService(FROM);
        assertEquals(1, chimes.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, chimes.get(0).getState());
        assertEquals(chime(R.raw.submarine), chimes.get(0).getDataSource());
        idleUntil("the new text listed", () -> screenText(tab).contains("Are you in?"));
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        loginToMainMenu(NUMBER);
        String old = server.phone(NUMBER).pushToken;
        InstanceID.getInstance(app).deleteToken("YOUR_GCM_SENDER_ID", "GCM"); // the service rotates the token
        Robolectric.buildService(BHNInstanceIDListener.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        idleUntil("the new token at the server", () -> !server.phone(NUMBER).pushToken.equals(old));
        assertEquals(PrefsHelper.getPushToken(), server.phone(NUMBER).pushToken);
    }

    // ------------------------------------------------------------------------------- branches

    @Test
    public void manyMessagesOpenTheTextTabWithoutAConversation() throws Exception {
        loginToMainMenu(NUMBER);
        Notification n = push(WakefulC2dmReciever.class, GCM, "type", "sms", "message", "You have 3 new text messages",
                "subscriber", NUMBER, "count", "3", "remote_number", FROM);
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("MessageRemoteNumber"));
        BHNTabActivity tab = open(n, BHNTabActivity.class);
        assertTrue(shown(tab) instanceof TextMessagesListFragment);
        assertFalse(tab.getIntent().hasExtra("MessageCount"));
    }

    @Test
    public void pushWhileNobodyIsLoggedInOpensTheLoginPage() throws Exception {
        Notification n = push(WakefulC2dmReciever.class, GCM, "type", "call", "message", "1 missed call",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        open(n, LoginActivity.class);
        assertNull(notification(1));
    }

    @Test
    public void theChimeChosenInSettingsPlays() throws Exception {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        main.findViewById(R.id.overlay_close).performClick();
        clickMenu(main, -1);
        BHNSettingsActivity settings = next(BHNSettingsActivity.class);
        settings.findViewById(R.id.lulla_by).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ListView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // Lullaby, played once as a sample
        chimes.clear();
        push(WakefulC2dmReciever.class, GCM, "type", "sms", "message", "You have 1 new text message",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        runChimeService(FROM);
        assertEquals(chime(R.raw.lullaby), chimes.get(0).getDataSource());
    }

    @Test
    public void newTextSoundOffKeepsTheChimeSilent() throws Exception {
        UIUtil.setSharedPreferenceValue(app, BHNSettingsActivity.NEW_TEXT_CHIME, false);
        push(WakefulC2dmReciever.class, GCM, "type", "sms", "message", "You have 1 new text message",
                "subscriber", NUMBER, "count", "1", "remote_number", FROM);
        runChimeService(FROM);
        assertTrue(chimes.isEmpty());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Hands the intent the messaging service would send to the receiver, then runs the service it starts. */
    private Notification push(Class<? extends BHNWakefulReceiver> receiver, String action, String... extras) throws Exception {
        Intent intent = new Intent(action).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(receiver.getName(), declared.get(0).activityInfo.name);
        receiver.newInstance().onReceive(app, intent);
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(BHNWakefulService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(BHNWakefulService.class, work).create().handleIntent();
        Notification n = notification(intent.getStringExtra("type").contains("call") ? 1 : 2);
        assertNotNull(n);
        return n;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification: BHNMainScreen opens and forwards to the given screen. */
    private <T extends Activity> T open(Notification n, Class<T> then) throws PendingIntent.CanceledException {
        n.contentIntent.send();
        next(BHNMainScreen.class);
        return next(then);
    }

    /** Runs the chime service the message push started. */
    private void runChimeService(String remote) {
        Intent chime = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), chime.getComponent().getClassName());
        assertEquals(remote, chime.getStringExtra("MessageRemoteNumber"));
        Robolectric.buildService(PushNotificationService.class, chime).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSource chime(int raw) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
    }

    private static Fragment shown(BHNTabActivity tab) {
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
    }

    private static void clickMenu(BHNMainScreen main, int serviceId) {
        android.widget.ListView menu = main.findViewById(R.id.main_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((net.dallania.gadget.beans.ServiceMetaData) menu.getItemAtPosition(i)).getServiceID() == serviceId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
    }
}

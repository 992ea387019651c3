/*
 * Robolectric tests for push messaging. The login page obtains a push token, from InstanceID or
 * from the Amazon messaging service on a build with that manufacturer, and login hands it to the
 * server. A push intent goes to the receiver the manifest declares for its action, which starts
 * BHNWakefulService. That service posts notification 1 for calls and 2 for texts, and tapping it
 * opens BHNMainScreen, which forwards to a tab or to the login page. A text push also starts
 * PushNotificationService, which plays the chime and refreshes the conversations. Before each
 * test, the selected phone is cleared, FROM's texts are removed and every media player created is
 * collected into chimes.
 */
package net.dallania.gadget.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import net.dallania.gadget.beans.ServiceMetaData;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.listeners.BHNInstanceIDListener;
import net.dallania.gadget.notification.PushNotificationService;
import net.dallania.gadget.receivers.WakefulAmazonReceiver;
import net.dallania.gadget.receivers.WakefulC2dmReciever;
import net.dallania.gadget.utils.BHNWakefulService;
import net.dallania.gadget.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The push token, an incoming push, its notification, opening it, the new-text chime, token refresh. */
public class PushTest extends AppTestCase {
    /**
     * These actions choose the receiver: push() expects WakefulC2dmReciever for the first and
     * WakefulAmazonReceiver otherwise.
     */
    private static final String GCM = "com.google.android.c2dm.intent.RECEIVE", ADM = "com.amazon.device.messaging.intent.RECEIVE";
    /**
     * FROM is the remote party of each pushed text. SENDER is passed to InstanceID to read back
     * the same token the app obtained.
     */
    private static final String FROM = "5553330009", SENDER = "YOUR_GCM_SENDER_ID";
    /**
     * Filled by the create listener installed in nobodyLoggedIn, one entry for each MediaPlayer
     * the app creates.
     */
    private final List<ShadowMediaPlayer> chimes = new ArrayList<>();
    private Application app;

    /** Nobody logged in (a push may find the process new), no texts yet from FROM; every chime played is kept. */
    @Before
    public void nobodyLoggedIn() {
        app = RuntimeEnvironment.getApplication();
        // With no selected phone, a push behaves as if it reached a fresh process with nobody
        // logged in, which the login-page push test relies on.
        DataController.getCommonController().setLoginSelectedPhone(null);
        server.phone(NUMBER).messages.removeIf(m -> m.number.equals(FROM));
        // Gives every data source a 250 ms duration and no preparation delay, so any chime
        // resource can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(shadow));
    }

    // ------------------------------------------------------------------------------- jobs

    @Test
    public void loginPageRegistersAndTheLoginHandsTheTokenToTheServer() throws Exception {
        login();
        // Asking again with the same sender and scope yields the app's token, which must equal
        // both the stored preference and the server's copy.
        String token = InstanceID.getInstance(app).getToken(SENDER, "GCM", null);
        assertEquals(token, PrefsHelper.getPushToken());
        assertEquals(token, server.phone(NUMBER).pushToken);
    }

    @Test
    public void withoutPlayServicesTheStorePageIsOfferedAndTheReturnRegisters() {
        // Without the Play services package, the login page offers the store page instead of
        // registering.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(login.getString(R.string.play_svc_msg_install), dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(login).getNextStartedActivityForResult();
        // The request code is 101, and the target is the store listing for that package. No token
        // has been stored yet.
        assertEquals(101, store.requestCode);
        assertEquals("market://details?id=com.google.android.gms", store.intent.getDataString());
        assertEquals("", PrefsHelper.getPushToken());

        PackageInfo gms = new PackageInfo(); // installed from the store page, then back
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Returning RESULT_OK after the package is installed makes the page register, and the test
        // then waits for the token.
        shadowOf(login).receiveResult(store.intent, Activity.RESULT_OK, null);
        idleUntil("the token", () -> !PrefsHelper.getPushToken().isEmpty());
    }

    @Test
    public void logOutDeletesTheToken() throws Exception {
        BHNMainScreen main = login();
        String token = PrefsHelper.getPushToken();
        // Service id -1 is the settings entry, found by openMenu below.
        openMenu(main, -1);
        next(BHNSettingsActivity.class).findViewById(R.id.logout_now).performClick();
        next(LoginActivity.class); // which registers afresh
        // The new token must be non-empty and differ from the one held before log-out. It must
        // then match what InstanceID now reports.
        idleUntil("a new token", () -> !PrefsHelper.getPushToken().isEmpty() && !PrefsHelper.getPushToken().equals(token));
        assertEquals(PrefsHelper.getPushToken(), InstanceID.getInstance(app).getToken(SENDER, "GCM", null));
    }

    @Test
    public void callPushPostsANotificationThatOpensTheRecentTab() throws Exception {
        login();
        // A call push posts notification 1, titled with the app's name and showing the message
        // text. Its content intent targets BHNMainScreen with pushnotificationType 1, while text
        // pushes carry 2.
        Notification n = push(GCM, "call", "1 missed call", 1);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 missed call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BHNMainScreen.class.getName(), target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("pushnotificationType", 0));
        // A call starts no chime service, so no service start is queued.
        assertNull("no chime for a call", shadowOf(app).getNextStartedService());

        // The tap routes through the main screen to the recent-calls tab, and the notification is
        // cancelled.
        assertTrue(shown(open(n, BHNTabActivity.class)) instanceof RecentCallsListFragment);
        assertNull("the notification is gone", notification(1));
    }

    @Test
    public void messagePushOpensTheTextTabAndThatConversation() throws Exception {
        login();
        // The text must be at the server before the push, so the conversation has something to
        // show.
        server.receiveMessage(NUMBER, FROM, "Are you in?");
        Notification n = push(GCM, "sms", "You have 1 new text message", 1);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(2, target.getIntExtra("pushnotificationType", 0));
        assertEquals(FROM, target.getStringExtra("MessageRemoteNumber"));
        runChimeService(); // which refreshes the conversations: the tap comes within the tab's refresh period
        idleUntil("the refresh", () -> Util.timeTextMessageRefreshed > 0);

        assertTrue(shown(open(n, BHNTabActivity.class)) instanceof TextMessagesListFragment);
        // A push about a single text from FROM also opens that conversation.
        MessagesListActivity thread = next(MessagesListActivity.class);
        idleUntil("the conversation", () -> screenText(thread).contains("Are you in?"));
    }

    @Test
    public void messagePushChimesAndRefreshesTheConversations() throws Exception {
        // Service id 3 is the text-messages tab. The test waits for the list to fill before adding
        // the new text, so the text can only appear through the push's refresh.
        openMenu(login(), 3);
        BHNTabActivity tab = next(BHNTabActivity.class);
        idleUntil("the conversations", () -> tab.findViewById(R.id.textMessageslist_id) != null
                && ((ListView) tab.findViewById(R.id.textMessageslist_id)).getCount() > 0);
        server.receiveMessage(NUMBER, FROM, "Are you in?");
        assertFalse(screenText(tab).contains("Are you in?"));

        push(GCM, "sms", "You have 1 new text message", 1);
        runChimeService();
        // Exactly one player, started, playing submarine, since this test chooses no chime.
        assertEquals(1, chimes.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, chimes.get(0).getState());
        assertEquals(chime(R.raw.submarine), chimes.get(0).getDataSource());
        idleUntil("the new text listed", () -> screenText(tab).contains("Are you in?"));
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        login();
        String old = server.phone(NUMBER).pushToken;
        InstanceID.getInstance(app).deleteToken(SENDER, "GCM"); // Play services rotate the token and tell the app
        // The refresh action must resolve through the manifest to BHNInstanceIDListener. The
        // service is then run directly, and the test waits until the server holds a new token
        // equal to the stored one.
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        assertEquals(BHNInstanceIDListener.class.getName(), app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(BHNInstanceIDListener.class, refresh).create().startCommand(0, 1);
        idleUntil("the new token at the server", () -> !server.phone(NUMBER).pushToken.equals(old));
        assertEquals(PrefsHelper.getPushToken(), server.phone(NUMBER).pushToken);
    }

    // ------------------------------------------------------------------------------- branches

    @Test
    public void manyMessagesOpenTheTextTabWithoutAConversation() throws Exception {
        login();
        // With a count of 3 the target drops the remote number, even though push() always sends
        // FROM. The tab then opens without a conversation and without a MessageCount extra.
        Notification n = push(GCM, "sms", "You have 3 new text messages", 3);
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("MessageRemoteNumber"));
        BHNTabActivity tab = open(n, BHNTabActivity.class);
        assertTrue(shown(tab) instanceof TextMessagesListFragment);
        assertFalse(tab.getIntent().hasExtra("MessageCount"));
    }

    @Test
    public void pushWhileNobodyIsLoggedInOpensTheLoginPage() throws Exception {
        // No phone is selected, so the tap goes through the main screen to the login page, and
        // notification 1 is still removed.
        open(push(GCM, "call", "1 missed call", 1), LoginActivity.class);
        assertNull(notification(1));
    }

    @Test
    public void theChimeChosenInSettingsPlaysUnlessTheSoundIsOff() throws Exception {
        openMenu(login(), -1);
        BHNSettingsActivity settings = next(BHNSettingsActivity.class);
        // The chime button opens a popup list. Choosing item 2 plays a sample, which clear()
        // discards, so chimes.get(0) is the push's own player.
        settings.findViewById(R.id.lulla_by).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ListView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // Lullaby, played once as a sample
        chimes.clear();
        push(GCM, "sms", "You have 1 new text message", 1);
        runChimeService();
        assertEquals(chime(R.raw.lullaby), chimes.get(0).getDataSource());

        chimes.clear();
        // Clicking the sound checkbox toggles it, turning off the sound that was just playing, so
        // the next text push creates no player.
        settings.findViewById(R.id.cb_text_notify_sound).performClick();
        push(GCM, "sms", "You have 2 new text messages", 2);
        runChimeService();
        assertTrue(chimes.isEmpty());
    }

    @Test
    public void amazonDeviceRegistersWithAdmAndTakesItsPushes() throws Exception {
        // The Amazon manufacturer makes the login page register with ADM. Its registration intent
        // reaches WakefulAmazonReceiver, which starts the wakeful service, and the registration_id
        // that service handles becomes the push token.
        ShadowBuild.setManufacturer("Amazon");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the messaging service's answer reaches WakefulAmazonReceiver
        Intent registration = runWakefulService();
        assertEquals("com.amazon.device.messaging.intent.REGISTRATION", registration.getAction());
        String id = registration.getStringExtra("registration_id");
        assertEquals(id, PrefsHelper.getPushToken());
        submitLogin(login, USER, PASSWORD);
        chooseNumber(login, NUMBER);
        next(BHNMainScreen.class);
        assertEquals(id, server.phone(NUMBER).pushToken);

        // An ADM call push takes WakefulAmazonReceiver and ends on the same recent-calls tab as a
        // GCM push.
        assertTrue(shown(open(push(ADM, "call", "1 missed call", 1), BHNTabActivity.class)) instanceof RecentCallsListFragment);
    }

    // ------------------------------------------------------------------------------- helpers

    /**
     * The messaging service's intent for NUMBER with FROM as the sender, handed to the receiver the manifest
     * declares for it; the wakeful service it starts then runs. Returns the notification posted.
     */
    private Notification push(String action, String type, String message, int count) throws Exception {
        // The category is the app's package name. count travels as a string, for example "3".
        Intent intent = new Intent(action).addCategory(app.getPackageName()).putExtra("type", type)
                .putExtra("message", message).putExtra("subscriber", NUMBER).putExtra("count", String.valueOf(count))
                .putExtra("remote_number", FROM);
        // Takes the first receiver the manifest matches and checks it is the one expected for the
        // action. The receiver is then created by reflection and its onReceive is called directly.
        String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        assertEquals((action.equals(GCM) ? WakefulC2dmReciever.class : WakefulAmazonReceiver.class).getName(), receiver);
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
        runWakefulService();
        // The same id rule as the app's notifications: 1 for "call", 2 for any other type.
        return notification(type.equals("call") ? 1 : 2);
    }

    /** Runs the wakeful service a receiver started; returns the intent it handled. */
    private Intent runWakefulService() {
        // getNextStartedService removes the intent it returns. handleIntent runs the service's
        // work on the test thread.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(BHNWakefulService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(BHNWakefulService.class, work).create().handleIntent();
        return work;
    }

    /** Runs the chime service a message push started. */
    private void runChimeService() {
        // Like runWakefulService, this takes the next started service. Idling afterwards lets
        // playback and the refresh the service posted run.
        Intent chime = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), chime.getComponent().getClassName());
        Robolectric.buildService(PushNotificationService.class, chime).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Returns null when nothing is posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification: BHNMainScreen opens and forwards to the given screen. */
    private static <T extends Activity> T open(Notification n, Class<T> then) throws Exception {
        // Sending the PendingIntent records an activity start, which next then picks up, first the
        // main screen and then its forward.
        n.contentIntent.send();
        next(BHNMainScreen.class);
        return next(then);
    }

    private DataSource chime(int raw) {
        // Built from the raw resource id, so it equals the data source the app gave its player.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
    }

    private static Fragment shown(BHNTabActivity tab) {
        // Idling commits pending fragment transactions before the fragment in tabcontent is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
    }

    /** Logs in once the login page has stored its push token (a person takes longer than that to type). */
    private static BHNMainScreen login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The token must exist before login so that login can hand it to the server.
        idleUntil("the push token", () -> !PrefsHelper.getPushToken().isEmpty());
        submitLogin(login, USER, PASSWORD);
        chooseNumber(login, NUMBER);
        BHNMainScreen main = awaitTextState(next(BHNMainScreen.class));
        // Closes the help overlay, because while it shows the first tap on the menu starts
        // nothing.
        main.findViewById(R.id.overlay_close).performClick();
        return main;
    }

    private static void openMenu(BHNMainScreen main, int serviceId) {
        // Clicks every row whose service id matches, and nothing when no row matches.
        ListView menu = main.findViewById(R.id.main_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((ServiceMetaData) menu.getItemAtPosition(i)).getServiceID() == serviceId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
    }
}

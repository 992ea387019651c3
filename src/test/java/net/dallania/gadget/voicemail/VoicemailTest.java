/*
 * Drives the Voicemail tab and its detail screen under Robolectric: the list and its empty state,
 * download and playback, a failed download, delete, the call back, text, add and edit actions, and
 * session expiry, checked against the shared server object. Before each test, every
 * ShadowMediaPlayer the app creates is recorded and any file descriptor is mapped to "vm.mp3",
 * registered as one-second media, so playback runs on the simulated clock; after each test the
 * AudioPlayer singleton's player is released. Static helpers take a login through the menu to the
 * tab (openVoicemailTab), to the loaded list (loadedList) and to a caller's detail (openDetail),
 * each waiting on a refresh timestamp or the loading bar.
 */
package net.dallania.gadget.voicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.CreateContactActivity;
import net.dallania.gadget.activities.EditContactActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.SmsComposerActivity;
import net.dallania.gadget.activities.VoiceMailDetailActivity;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.AudioPlayer;
import net.dallania.gadget.utils.UIUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voicemail tab and detail: list, play, delete, the caller actions, an expired session. */
public class VoicemailTest extends AppTestCase {
    /**
     * Callers in NUMBER's seeded voicemails; BO is a contact, STRANGER is not.
     */
    static final String BO = "5559870001", STRANGER = "5553330004";
    /** The players the app made, in order (it makes them on its own thread). */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void recordPlayers() {
        // The player gets vm.mp3 as a file descriptor; it is a one-second message, as the server says.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every descriptor the player gets maps to the same data source key, so the file's real
        // path doesn't matter.
        DataSource.setFileDescriptorTransform((fd, offset) -> "vm.mp3");
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("vm.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void releasePlayer() {
        // Release keeps a player from one test out of the next, where players is new and empty.
        AudioPlayer.getInstance().releasePlayer();
    }

    static BHNTabActivity openVoicemailTab(String number, Runnable beforeTab) {
        BHNMainScreen main = loginToMainMenu(number);
        // Unlike the Text tests, the overlay is closed without checking whether it shows.
        main.findViewById(R.id.overlay_close).performClick();
        ListView menu = (ListView) main.findViewById(R.id.main_menu_list);
        // Menu row 0 opens the tab activity on its Recent tab.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        BHNTabActivity tab = next(BHNTabActivity.class);
        // The Recent tab opens first; its calls are in before a person moves on to the Voicemail tab.
        idleUntil("the recent calls", () -> Util.timeRecentRefreshed > 0
                && tab.getSupportFragmentManager().findFragmentByTag("loading_progress") == null);
        // Runs after the Recent tab has loaded and before the Voicemail tab is tapped; the expiry
        // test uses it to end the session at that point.
        beforeTab.run();
        ((ViewGroup) tab.findViewById(R.id.griditem)).getChildAt(2).performClick();
        // Returns once the tap is made; callers wait for the list with loadedList.
        return tab;
    }

    /** Waits until the tab has fetched the voicemails and its loading dialog has gone. */
    static ListView loadedList(BHNTabActivity tab) {
        // The voicemail refresh time is set once a fetch has finished; the fragment check waits
        // for the loading dialog to go.
        idleUntil("the voicemail list", () -> Util.timeVoiceRefreshed > 0
                && tab.getSupportFragmentManager().findFragmentByTag("loading_progress") == null);
        return (ListView) tab.findViewById(R.id.voicemailslist);
    }

    /** Taps the row of the voicemail from the given number and returns its detail screen. */
    static VoiceMailDetailActivity openDetail(ListView list, String from) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows hold VoiceMail items, matched on the caller's phone.
            if (from.equals(((VMGetHttpResponse.VoiceMail) list.getItemAtPosition(i)).getPhone())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                VoiceMailDetailActivity detail = next(VoiceMailDetailActivity.class);
                // On resume the detail reloads the contacts under a loading bar.
                idleUntil("the detail loaded", () -> !Util.isShowingTheLoadingBarActivity(R.string.loading));
                return detail;
            }
        }
        // No row from that number fails the test with the number in the message.
        throw new AssertionError("no voicemail from " + from);
    }

    static VoiceMailDetailActivity openDetail(String from) {
        // Opens NUMBER's tab with nothing run in between.
        return openDetail(loadedList(openVoicemailTab(NUMBER, () -> { })), from);
    }

    static ReplacementServer.Voicemail serverVoicemail(String from) {
        // Takes the first voicemail from the number; get throws NoSuchElementException when there
        // is none.
        return server.phone(NUMBER).voicemails.stream().filter(vm -> vm.number.equals(from)).findFirst().get();
    }

    /** The message of the dialog on screen (custom or plain alert), or null. */
    static String shownDialog() {
        Dialog d = UIUtil.errorDialog;
        if (d == null || !d.isShowing()) return null;
        // The app's own alert carries uialertmessage; otherwise the plain AlertDialog's
        // android.R.id.message is used.
        TextView t = d.findViewById(R.id.uialertmessage);
        return (t != null ? t : (TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps play and waits until the player has been prepared and started. */
    ShadowMediaPlayer play(VoiceMailDetailActivity detail) {
        // Counting first tells the new player from any made before.
        int before = players.size();
        detail.findViewById(R.id.voicemailPlay).performClick();
        // Waits for a new player that has reached STARTED, then returns the newest.
        idleUntil("the player started", () -> players.size() > before
                && players.get(players.size() - 1).getState() == State.STARTED);
        return players.get(players.size() - 1);
    }

    static void assertDownloaded(VoiceMailDetailActivity detail, String from) throws Exception {
        // The download lands as vm.mp3 in the app's data directory and must match the server's
        // audio byte for byte.
        byte[] file = Files.readAllBytes(new File(detail.getApplicationInfo().dataDir, "vm.mp3").toPath());
        assertArrayEquals(serverVoicemail(from).audio, file);
    }

    @Test
    public void listShowsEachCallerWithNumberDateAndTime() {
        BHNTabActivity tab = openVoicemailTab(NUMBER, () -> { });
        ListView list = loadedList(tab);
        // NUMBER has two voicemails.
        assertEquals(2, list.getCount());
        assertFalse(tab.findViewById(R.id.no_voicemails_message).isShown());
        String screen = screenText(tab);
        // Newest first: STRANGER has no name, so the raw number is the title above the formatted
        // number; BO's name comes before its number.
        assertTrue(screen, screen.contains("5553330004\n555-333-0004\nJan 6 | 9:16 am\nBo\n555-987-0001\nJan 5 | 2:10 pm"));
    }

    @Test
    public void noVoicemailsShowsTheEmptyMessage() {
        // The second number has no voicemails, so the list is empty and the empty message shows.
        BHNTabActivity tab = openVoicemailTab("5551230002", () -> { });
        assertEquals(0, loadedList(tab).getCount());
        assertTrue(tab.findViewById(R.id.no_voicemails_message).isShown());
        assertTrue(screenText(tab).contains(tab.getString(R.string.no_voicemails_message)));
    }

    @Test
    public void playDownloadsPlaysPausesResumesAndReplays() throws Exception {
        VoiceMailDetailActivity detail = openDetail(BO);
        assertEquals("Bo\n555-987-0001\nJan 5th 2:10 PM", text(detail, R.id.caller_name) + "\n"
                + text(detail, R.id.caller_number) + "\n" + text(detail, R.id.call_time));
        // The registered 1000 ms duration shows as 00:01.
        assertEquals("00:01", text(detail, R.id.totalVMduration));
        SeekBar bar = (SeekBar) detail.findViewById(R.id.progressBar);
        // The seek bar's maximum comes from a resource.
        assertEquals(detail.getResources().getInteger(R.integer.voicemail_detail_progressBar_max_value), bar.getMax());

        ShadowMediaPlayer player = play(detail);
        assertDownloaded(detail, BO);
        assertTrue(player.isPrepared());
        // The play button is selected while playing and deselected when paused or finished.
        assertTrue(detail.findViewById(R.id.voicemailPlay).isSelected());
        // Halfway through, a tap pauses; the bar then shows the position reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Tapping at 500 ms into the one-second message pauses it.
        detail.findViewById(R.id.voicemailPlay).performClick();
        assertEquals(State.PAUSED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Paused at about 500 of 1000 ms reads as 50; the range allows the pause to land a tick
        // late.
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 50 && bar.getProgress() < 60);
        assertFalse(detail.findViewById(R.id.voicemailPlay).isSelected());
        // Dragging the bar to 20 seeks to 20% of the message.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called directly around setProgress, as a drag would call it.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(20);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 20% of 1000 ms is 200 ms, and the position doesn't move while paused through the 1100 ms
        // of idling.
        assertEquals(200, AudioPlayer.getInstance().getAudioCurrentPosition());
        assertEquals(20, bar.getProgress());
        // Another tap resumes it, and it plays to the end.
        detail.findViewById(R.id.voicemailPlay).performClick();
        // A tap while paused resumes the same player.
        assertEquals(State.STARTED, player.getState());
        // From 200 ms, 800 ms remain, so 900 ms of idling plays to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // At the end the bar and the elapsed time reset to zero.
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", text(detail, R.id.seekDuration));
        assertFalse(detail.findViewById(R.id.voicemailPlay).isSelected());
        // After the end a tap plays the downloaded file again.
        assertNotSame(player, play(detail));
        // The replay makes a new player but no new download, giving two players in all.
        assertEquals(2, players.size());
    }

    @Test
    public void failedDownloadShowsTheErrorAndTheNextTapDownloadsAgain() throws Exception {
        VoiceMailDetailActivity detail = openDetail(BO);
        // Removing the downloaded file makes the next play download again.
        new File(detail.getApplicationInfo().dataDir, "vm.mp3").delete();
        // The audio host can't be reached: plain URL connections go through a proxy that is down.
        int closedPort;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        // An empty non-proxy list means even local hosts go through the dead proxy.
        System.setProperty("http.nonProxyHosts", "");
        try {
            detail.findViewById(R.id.voicemailPlay).performClick();
            idleUntil("the error", () -> detail.getString(R.string.voicemailError).equals(shownDialog()));
        } finally {
            // The proxy settings are cleared in finally so later requests reach their hosts
            // directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        // A failed download creates no player.
        assertTrue(players.isEmpty());
        UIUtil.errorDialog.dismiss();

        // With the proxy gone, the next tap downloads and plays.
        play(detail);
        assertDownloaded(detail, BO);
    }

    @Test
    public void deleteAfterConfirmationClosesTheDetailAndDropsTheRow() {
        // Kept so finally can put the voicemail back for later tests.
        ReplacementServer.Voicemail gone = serverVoicemail(STRANGER);
        BHNTabActivity tab = openVoicemailTab(NUMBER, () -> { });
        ListView list = loadedList(tab);
        VoiceMailDetailActivity detail = openDetail(list, STRANGER);
        try {
            detail.findViewById(R.id.delete).performClick();
            assertEquals(detail.getString(R.string.delete_popup), shownDialog());
            // In the delete dialog the negative button confirms.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            idleUntil("the detail to close", detail::isFinishing);
            assertFalse(server.phone(NUMBER).voicemails.contains(gone));
            // The list drops the deleted row without leaving the tab, leaving only BO's.
            assertEquals(1, list.getCount());
            assertEquals(BO, ((VMGetHttpResponse.VoiceMail) list.getItemAtPosition(0)).getPhone());
        } finally {
            // Restored under the server's lock even when an assertion above fails.
            synchronized (server) {
                server.phone(NUMBER).voicemails.add(gone);
            }
        }
    }

    @Test
    public void callBackTextAddAndEditFromTheDetail() {
        ListView list = loadedList(openVoicemailTab(NUMBER, () -> { }));
        VoiceMailDetailActivity detail = openDetail(list, BO);
        // Counting first gives the index where the new dial lands.
        int dials = server.phone(NUMBER).dials.size();
        // This device has no phone line, so call back asks the server to connect the two numbers.
        detail.findViewById(R.id.call).performClick();
        idleUntil("the call", () -> shownDialog() != null);
        // The server records a dial connecting NUMBER to BO.
        ReplacementServer.Dial dial = server.phone(NUMBER).dials.get(dials);
        assertEquals(BO, dial.called());
        assertEquals(NUMBER, dial.caller());
        assertEquals(detail.getString(R.string.dialSuccess), shownDialog());
        UIUtil.errorDialog.dismiss();

        detail.findViewById(R.id.text).performClick();
        // Text opens the composer with the caller's number in phoneNumber.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmsComposerActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals(BO, sms.getStringExtra("phoneNumber"));

        // Bo is a contact: the button says Edit and opens the contact's edit form.
        assertEquals("Edit", text(detail, R.id.add));
        detail.findViewById(R.id.add).performClick();
        // Edit starts EditContactActivity for a result, tagged with the detail screen as caller.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("VoiceMailDetailActivity", edit.getStringExtra("caller"));
        detail.finish();

        // A stranger can be added as a new contact.
        VoiceMailDetailActivity other = openDetail(list, STRANGER);
        // A caller who isn't a contact gets the Add label.
        assertEquals(other.getString(R.string.add), text(other, R.id.add));
        other.findViewById(R.id.add).performClick();
        assertEquals(other.getString(R.string.Popup_message), shownDialog());
        // The negative button of this popup goes on to the create-contact form, with the number in
        // phone.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent add = shadowOf(other).getNextStartedActivityForResult().intent;
        assertEquals(CreateContactActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(STRANGER, add.getStringExtra("phone"));
        assertEquals("VoiceMailDetailActivity", add.getStringExtra("caller"));
    }

    @Test
    public void expiredSessionLeadsBackToTheLoginPage() {
        // On the detail: playing needs the session.
        VoiceMailDetailActivity detail = openDetail(BO);
        server.expireSessions();
        // Playing needs the session, so the play request meets the expiry.
        detail.findViewById(R.id.voicemailPlay).performClick();
        idleUntil("the session error", () -> shownDialog() != null);
        assertEquals(detail.getString(R.string.error_9000), shownDialog());
        // The negative button leads to LoginActivity, started with is_user_logged_out_unregister
        // set to 1.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, next(LoginActivity.class).getIntent().getIntExtra("is_user_logged_out_unregister", 0));
        // No player is created when the session has ended.
        assertTrue(players.isEmpty());

        // On the list, a minute later (when the tab loads again): the session ends before the tab loads.
        ShadowSystemClock.advanceBy(Duration.ofMillis(UIUtil.tabRefreshPeriod));
        // Expiring the session only after the Recent tab has loaded makes the voicemail load the
        // request that fails.
        BHNTabActivity tab = openVoicemailTab(NUMBER, server::expireSessions);
        idleUntil("the session error", () -> shownDialog() != null);
        assertEquals(tab.getString(R.string.error_9000), shownDialog());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, next(LoginActivity.class).getIntent().getIntExtra("is_user_logged_out_unregister", 0));
    }
}

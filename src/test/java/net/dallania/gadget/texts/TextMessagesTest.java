/*
 * Drives the app's Text tab, conversation threads, composer, deletion, export, a push intent and
 * session expiry under Robolectric, checking both what the screens show and what the shared server
 * object stores. The @Before step snapshots the server's message list and each message's read flag
 * once per server instance, then restores both before every test, so sends, deletes and read marks
 * made by one test don't leak into the next. Most tests start with openTab, which logs in, taps
 * the Messages menu row, moves the clock past the tab's refresh period and builds the tab activity
 * from the captured intent. Waits use idleUntil on the "loading_progress" fragment, and dialogs
 * are read and pressed through the static UIUtil.errorDialog, which the reset clears so shownText
 * starts at null.
 */
package net.dallania.gadget.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.MessagesListActivity;
import net.dallania.gadget.activities.SmsComposerActivity;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The Text tab, a conversation, composing, deleting, exporting, a push and an expired session. */
public class TextMessagesTest extends AppTestCase {
    /**
     * Numbers in the seeded data; SECOND is a second line on the account that resetTexts puts back
     * at smsState 0, where the tab shows it as not set up for texting.
     */
    private static final String BONNIE = "5559870001", CARL = "5559870002", STRANGER = "5553330004", SECOND = "5551230002";
    /**
     * Static so it outlives the per-test instances JUnit creates; comparing it by identity with
     * the current server tells whether the snapshot below still belongs to it.
     */
    private static ReplacementServer seeded;
    private static List<ReplacementServer.Message> seed;
    /**
     * Read flags are kept apart from the messages because seed holds the same Message objects the
     * server serves, and tests flip their read field in place.
     */
    private static List<Boolean> seedRead;
    private ActivityController<BHNTabActivity> tab;

    /** Every test starts from the seed's texts: Bonnie (newest, one unread), Carl (one unread), a stranger. */
    @Before
    public void resetTexts() {
        // The live list the server answers from; it is emptied and refilled in place rather than
        // replaced, so any holder of this list sees the restored seed.
        List<ReplacementServer.Message> messages = server.phone(NUMBER).messages;
        // A new server instance means the old snapshot holds another server's messages, so a fresh
        // one is taken before anything changes the list.
        if (seeded != server) {
            seeded = server;
            seed = new ArrayList<>(messages);
            seedRead = seed.stream().map(m -> m.read).collect(Collectors.toList());
        }
        messages.clear();
        messages.addAll(seed);
        // Restores read flags index by index; without this, a conversation marked read in one test
        // would show no unread badge in the next.
        for (int i = 0; i < seed.size(); i++) seed.get(i).read = seedRead.get(i);
        // State 0 is where the sign-up test begins; that test drives it to 2 and then 9.
        server.phone(SECOND).smsState = 0;
        // Clearing the dialog keeps one left from an earlier test from satisfying a shownText
        // check.
        UIUtil.errorDialog = null;
        // Telephony is off by default; only the emergency-number test turns it on.
        telephony(false);
    }

    @Test
    public void textTabListsConversationsAndSwitchesNumbers() {
        openTab();
        // Three seeded conversations: BONNIE's first as the newest, then CARL's, then STRANGER's.
        assertEquals(3, list().getCount());
        String text = screenText(tab.get());
        // screenText joins the shown texts with newlines, so each row reads as contact name,
        // newline, latest message.
        assertTrue(text, text.contains("Bonnie\nHere now & found a table\n"));
        assertTrue(text, text.contains("Carl\nLanded!\n"));
        // rowView builds a detached row straight from the adapter; STRANGER has no contact name,
        // so the number itself is shown.
        assertEquals(STRANGER, ((TextView) rowView(list(), 2).findViewById(R.id.sender_name)).getText().toString());
        assertEquals("1", ((TextView) row(0).findViewById(R.id.smsUnreadCount)).getText().toString());
        // A conversation with no unread messages hides its badge entirely (GONE), not just empties
        // it.
        assertEquals(View.GONE, rowView(list(), 2).findViewById(R.id.smsUnreadCount).getVisibility());

        // The not-set-up number replaces the list with the empty-message layout and hides the
        // bottom bar.
        selectNumber(SECOND);
        assertEquals(View.VISIBLE, view(R.id.textmessaging_emptymessage_layout).getVisibility());
        assertTrue(screenText(tab.get()).contains(tab.get().getString(R.string.textmessaging_not_provisioned)));
        assertEquals(View.GONE, view(R.id.bottom_layout).getVisibility());

        // Switching back must bring the three conversations back, not keep the empty layout.
        selectNumber(NUMBER);
        assertEquals(View.GONE, view(R.id.textmessaging_emptymessage_layout).getVisibility());
        assertEquals(3, list().getCount());
    }

    @Test
    public void numberNotSetUpForTextingSignsUpAndStartsEmpty() {
        openTab();
        selectNumber(SECOND);
        // The first tap on sign-up registers the number; the server moves it to state 2.
        click(tab.get(), R.id.textmessaging_signupnow);
        String provisioned = tab.get().getString(R.string.textmessaging_provisioned);
        // The server is at state 2 before the app has asked it again and shown the answer: wait on both.
        idleUntil("registration", () -> !loading(tab.get()) && server.phone(SECOND).smsState == 2
                && screenText(tab.get()).contains(provisioned));
        assertTrue(screenText(tab.get()).contains(provisioned));
        // The same button, tapped again once the number is registered, activates it and the server
        // moves to state 9.
        click(tab.get(), R.id.textmessaging_signupnow);
        idleUntil("activation", () -> !loading(tab.get()) && server.phone(SECOND).smsState == 9);
        // The bottom bar only comes back once the list for the newly active number has loaded.
        idleUntil("the list", () -> view(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        // A number just set up has no conversations, so the list is empty and the no-messages view
        // shows.
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, view(R.id.no_text_message).getVisibility());
    }

    @Test
    public void openingAConversationShowsItInPagesAndMarksItRead() {
        // Twenty-two texts from a number with no conversation yet make it the newest conversation,
        // row 0 of the list.
        for (int i = 1; i <= 22; i++) server.receiveMessage(NUMBER, "5554440000", "note " + i);
        openTab();
        MessagesListActivity thread;
        ListView messages;
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a person's taps put the screen
        synchronized (server) { // the first page comes over a network: the screen lays out before it is in
            list().performItemClick(row(0), 0, 0); // the newest: the 22 notes
            thread = next(MessagesListActivity.class);
            messages = (ListView) thread.findViewById(R.id.messageslist);
            // The wait runs while the server's monitor is held, so the screen is checked after it
            // has laid out but before the first page is in.
            idleUntil("the screen laid out", () -> messages.getChildCount() > 0);
        }
        // Waiting for no pending layout as well lets getLastVisiblePosition report the laid-out
        // list.
        idleUntil("the thread", () -> !loading(thread) && !messages.isLayoutRequested());
        // One header row plus a first page of 20, so positions 1 to 20 hold notes 3 to 22 and
        // position 20 is the newest.
        assertEquals(1 + 20, messages.getCount());
        assertEquals("Load earlier messages", header(messages));
        assertEquals("note 22", text(messages, 20));
        // The thread opens scrolled to the bottom, so the newest note at position 20 is on screen.
        assertEquals("the newest shows", 20, messages.getLastVisiblePosition());
        // Position 0 is the header; tapping it fetches the two notes left, giving 1 + 22 = 23
        // rows.
        messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
        idleUntil("the earlier page", () -> messages.getCount() == 23 && !loading(thread));
        // The earlier page lands at the top, directly under the header, so note 1 is now at
        // position 1.
        assertEquals("note 1", text(messages, 1));
        assertEquals("No earlier messages", header(messages));
        // Opening the thread marks all of its messages read on the server, not just the ones on
        // the first page.
        idleUntil("marked read", () -> server.phone(NUMBER).messages.stream().noneMatch(m -> m.number.equals("5554440000") && !m.read));

        // With the new conversation at row 0, BONNIE's moves to row 1.
        ListView bonnie = (ListView) openThread(1).findViewById(R.id.messageslist); // received and sent told apart
        assertEquals("Running late, 10 min", text(bonnie, 1));
        // Received and sent rows are told apart by which check view the row layout contains:
        // smsFromcheck or smsTocheck.
        assertNotNull(rowView(bonnie, 1).findViewById(R.id.smsFromcheck));
        assertNotNull(rowView(bonnie, 2).findViewById(R.id.smsTocheck));
        idleUntil("marked read", () -> server.phone(NUMBER).messages.stream().allMatch(m -> !m.number.equals(BONNIE) || m.read));
        // Pausing and resuming the tab reloads the list, which now shows no unread badge for
        // BONNIE's row.
        resumeTab();
        assertEquals(View.GONE, row(1).findViewById(R.id.smsUnreadCount).getVisibility());
    }

    @Test
    public void replyJoinsTheThreadAndHeadsTheList() {
        openTab();
        // Row 1 is CARL's conversation in the seed order.
        MessagesListActivity thread = openThread(1); // Carl
        EditText entry = (EditText) thread.findViewById(R.id.enterTextMsg);
        entry.setText("On my way");
        // counter joins textCharCount with the length view; "On my way" is 9 characters, giving
        // "9/160".
        assertEquals("9/160", counter(thread, R.id.smsLength));
        click(thread, R.id.sendTextMsg);
        // The entry field is emptied once the send has gone through, which marks the reply as
        // done.
        idleUntil("the reply", () -> !loading(thread) && entry.getText().length() == 0);
        // The controller's recent-conversation list now leads with this conversation, carrying the
        // subscriber number the reply was sent from.
        LandingPageController texts = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        assertEquals("the sending number", NUMBER, texts.getSmsRecentConversationList().get(0).getSubscriberNo());
        // The reply is appended to the server's list as a sent message addressed to CARL.
        ReplacementServer.Message sent = last(server.phone(NUMBER).messages);
        assertTrue(sent.sent);
        assertEquals(CARL, sent.number);
        assertEquals("On my way", sent.text);
        ListView messages = (ListView) thread.findViewById(R.id.messageslist);
        assertEquals("On my way", text(messages, messages.getCount() - 1));
        // The new last row of the thread is drawn as a sent message.
        assertNotNull(rowView(messages, messages.getCount() - 1).findViewById(R.id.smsTocheck));
        assertEquals("Carl", ((TextView) thread.findViewById(R.id.lbl_head)).getText().toString());
        thread.finish();
        // Resuming the tab reloads the list, where the reply puts CARL's conversation at row 0.
        resumeTab();
        String text = screenText(tab.get());
        assertTrue(text, text.contains("Carl\nOn my way\n"));
        assertEquals("Carl", ((TextView) row(0).findViewById(R.id.sender_name)).getText().toString());
    }

    @Test
    public void composeSendsToTypedAndPickedRecipientsAndReturnsToTheTab() {
        openTab();
        // The new-text button opens the composer, and its start is caught by next.
        click(tab.get(), R.id.newtext);
        SmsComposerActivity composer = next(SmsComposerActivity.class);
        // The composer loads contacts under a loading bar; chips and the contact popup need them
        // in.
        idleUntil("the composer", () -> !Util.isShowingTheLoadingBarActivity(R.string.loading));
        type(composer, "5554440000"); // no conversation yet
        // The plus button opens the contact list as a PopupWindow, read back through the
        // application shadow.
        click(composer, R.id.plus_button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView contacts = (ListView) popup.getContentView().findViewById(R.id.ListView);
        // The picked row is found by its "Name (number)" text, so the test doesn't depend on the
        // order of the contacts.
        int carl = -1;
        for (int i = 0; i < contacts.getCount(); i++) {
            if (contacts.getItemAtPosition(i).toString().equals("Carl Jones (" + CARL + ")")) carl = i;
        }
        contacts.performItemClick(contacts.getAdapter().getView(carl, null, contacts), carl, carl);
        popup.getContentView().findViewById(R.id.contactDone).performClick();
        // Two recipient chips plus the address field itself make three children of the chip
        // container.
        assertEquals(3, chips(composer).getChildCount());
        assertTrue(screenText(composer).contains("5554440000\nCarl Jones\n"));
        ((EditText) composer.findViewById(R.id.Type)).setText("Party at 8");
        // "Party at 8" is 10 characters; the length view's id is used as it stands.
        assertEquals("10/160", counter(composer, R.id.smsComposeLenght));
        click(composer, R.id.sendMsg);
        // After sending, the composer returns to the tab with tab_selector 3 and "-1" as the
        // remote number.
        BHNTabActivity back = next(BHNTabActivity.class);
        assertEquals(3, back.getIntent().getIntExtra("tab_selector", 0));
        assertEquals("-1", back.getIntent().getStringExtra("MessageRemoteNumber"));
        // The recipients are sorted, so the order in which the two sends reach the server doesn't
        // matter.
        List<String> to = server.phone(NUMBER).messages.stream().filter(m -> m.sent && m.text.equals("Party at 8"))
                .map(m -> m.number).sorted().collect(Collectors.toList());
        assertEquals(List.of("5554440000", CARL), to);
        assertTrue(screenText(back), screenText(back).contains("5554440000\nParty at 8\n")); // a typed number, no name: the number shows
        ListView conversations = (ListView) back.findViewById(R.id.textMessageslist_id);
        // Scans the on-screen rows for the typed number's conversation, since its place in the
        // list isn't fixed.
        int typed = 0;
        while (!((TextView) conversations.getChildAt(typed).findViewById(R.id.sender_name)).getText().toString().equals("5554440000")) typed++;
        conversations.performItemClick(conversations.getChildAt(typed), typed, typed); // at once, within the refresh period
        MessagesListActivity thread = next(MessagesListActivity.class);
        idleUntil("the thread", () -> !loading(thread));
        assertEquals("5554440000", ((TextView) thread.findViewById(R.id.lbl_head)).getText().toString());
    }

    @Test
    public void aFailedRecipientAmongSeveralIsReportedAndTheOthersAreSent() {
        SmsComposerActivity composer = composer(null);
        type(composer, STRANGER);
        EditText address = (EditText) composer.findViewById(R.id.addressType);
        // Five digits don't make a full number; IME_ACTION_DONE still turns them into a recipient.
        address.setText("12345");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling runs the work the editor action posted, so the second chip exists before sending.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) composer.findViewById(R.id.Type)).setText("Hello");
        click(composer, R.id.sendMsg);
        // The failed recipient's answer shows its error (and drops the loading indicator) at once, whether or not
        // the other recipient's answer is in yet; the progress bar goes once both are.
        idleUntil("the sends", () -> !loading(composer) && shownText() != null
                && composer.findViewById(R.id.Progress).getVisibility() == View.GONE);
        // The short recipient's error is shown, while the composer stays open so the user can see
        // it.
        assertEquals("Enter a message and a 10-digit number", shownText());
        assertEquals(View.GONE, composer.findViewById(R.id.Progress).getVisibility());
        assertFalse(composer.isFinishing());
        // The valid recipient was still sent: the server's last message is addressed to STRANGER.
        assertEquals(STRANGER, last(server.phone(NUMBER).messages).number);
    }

    @Test
    public void emergencyNumberGoesToThePhonesOwnAppAndAnInvalidRecipientIsDropped() {
        // With telephony on, the app can hand the text to another app on the phone.
        telephony(true);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.sms";
        app.activityInfo.name = "Compose";
        // Registers an app for the exact SENDTO intent the composer builds, including the space
        // after "smsto:", so the intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto: 911")), app);
        SmsComposerActivity composer = composer(null);
        type(composer, "911");
        ((EditText) composer.findViewById(R.id.Type)).setText("Help");
        click(composer, R.id.sendMsg);
        // The emergency text leaves as a started intent carrying the body in sms_body, and the
        // composer closes.
        Intent own = shadowOf(composer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, own.getAction());
        assertEquals("smsto: 911", own.getDataString());
        assertEquals("Help", own.getStringExtra("sms_body"));
        assertTrue(composer.isFinishing());

        // Counting first lets the test check that exactly one message, not two, reached the
        // server.
        int before = server.phone(NUMBER).messages.size();
        // An eleven-digit prefilled number is dropped as invalid, so only STRANGER gets the text.
        composer = composer("15559870001"); // eleven digits
        type(composer, STRANGER);
        ((EditText) composer.findViewById(R.id.Type)).setText("Hi");
        click(composer, R.id.sendMsg);
        next(BHNTabActivity.class);
        assertEquals(before + 1, server.phone(NUMBER).messages.size());
        assertEquals(STRANGER, last(server.phone(NUMBER).messages).number);
    }

    @Test
    public void aRecipientDroppedAsInvalidLosesItsChip() {
        // The prefilled eleven-digit number is the only recipient, so nothing is left to send once
        // it is dropped.
        SmsComposerActivity composer = composer("15559870001"); // eleven digits
        ((EditText) composer.findViewById(R.id.Type)).setText("Hi");
        click(composer, R.id.sendMsg);
        // With no valid recipient left, the composer stays open.
        assertFalse(composer.isFinishing());
        assertEquals("only the address field is left", 1, chips(composer).getChildCount());
    }

    @Test
    public void removingAChipRemovesItsOwnRecipient() {
        SmsComposerActivity composer = composer(null);
        type(composer, "5554440000");
        ((EditText) composer.findViewById(R.id.addressType)).setText("4440000"); // part of the first number
        composer.findViewById(R.id.Type).requestFocus(); // short digits become a recipient as the message gets focus
        shadowOf(Looper.getMainLooper()).idle();
        // Two recipient chips plus the address field.
        assertEquals(3, chips(composer).getChildCount());
        // Removing the second chip (index 1) must leave the first number's chip at index 0.
        chips(composer).getChildAt(1).findViewById(R.id.imagePlus).performClick();
        assertEquals(2, chips(composer).getChildCount());
        assertEquals("5554440000", ((TextView) chips(composer).getChildAt(0).findViewById(R.id.Totext)).getText().toString());
        ((EditText) composer.findViewById(R.id.Type)).setText("Hi");
        click(composer, R.id.sendMsg);
        next(BHNTabActivity.class);
        // Only the number whose chip remained was sent to.
        assertEquals("5554440000", last(server.phone(NUMBER).messages).number);
    }

    @Test
    public void cancellingRightAfterTypingOpensNoContactList() {
        SmsComposerActivity composer = composer(null);
        ((EditText) composer.findViewById(R.id.addressType)).setText("Car");
        click(composer, R.id.cancelMsg);
        assertTrue(composer.isFinishing());
        // Two seconds of idling let any delayed contact search run before the popup check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void deleteChosenMessagesThenTheWholeThread() {
        openTab();
        MessagesListActivity thread = openThread(0); // Bonnie
        ListView messages = (ListView) thread.findViewById(R.id.messageslist);
        // Edit mode shows the delete footer for choosing messages.
        click(thread, R.id.editSmsChatHeaderBtnEdit);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.edit_sms_chat_delete_footer).getVisibility());
        // Position 0 is the header, so row 1 is the first message of the thread.
        messages.performItemClick(rowView(messages, 1), 1, 1);
        click(thread, R.id.editSmsChatBtnDelete);
        // The chosen message is deleted and the thread count drops to 3.
        idleUntil("the delete", () -> !loading(thread) && messages.getCount() == 3);
        assertTrue(server.phone(NUMBER).messages.stream().noneMatch(m -> m.text.startsWith("Running late")));
        // After the delete the thread leaves edit mode and the chat footer comes back.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.chatFooter).getVisibility());

        // Deleting the whole thread asks for confirmation first.
        click(thread, R.id.editSmsChatHeaderBtnDelete);
        assertEquals(thread.getString(R.string.message_delete_confirmation), shownText());
        // In this dialog the negative button is the one that deletes.
        Button delete = (Button) button(UIUtil.errorDialog.getWindow().getDecorView(), DialogInterface.BUTTON_NEGATIVE);
        // Relative-luminance contrast (lighter + 0.05) / (darker + 0.05), taking the label as the
        // lighter: e.g. label 1.0 on background 0.1 gives 1.05 / 0.15 = 7.
        float label = Color.luminance(delete.getCurrentTextColor()); // readable: contrast with the button of 4.5 or more
        assertTrue((label + 0.05f) / (Color.luminance(((GradientDrawable) delete.getBackground().getCurrent()).getColor().getDefaultColor()) + 0.05f) >= 4.5f);
        // Confirming removes every message with BONNIE on the server and closes the thread.
        press(DialogInterface.BUTTON_NEGATIVE);
        idleUntil("the thread deleted", thread::isFinishing);
        assertTrue(server.phone(NUMBER).messages.stream().noneMatch(m -> m.number.equals(BONNIE)));
        resumeTab();
        // Two conversations are left, and BONNIE's name no longer appears anywhere on the tab.
        assertEquals(2, list().getCount());
        assertFalse(screenText(tab.get()).contains("Bonnie"));
    }

    @Test
    public void deleteChosenConversationsFromTheTab() {
        openTab();
        // The first tap on edit shows a checkbox on each row.
        click(tab.get(), R.id.edit);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.sender_check).getVisibility());
        // A second tap with nothing chosen only shows a select-first prompt, which the positive
        // button dismisses.
        click(tab.get(), R.id.edit);
        assertEquals(tab.get().getString(R.string.message_select), shownText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Rows 0 and 2 are BONNIE and STRANGER; a tap in edit mode checks the row rather than
        // opening it.
        list().performItemClick(row(0), 0, 0);
        list().performItemClick(row(2), 2, 2);
        // The edit button, tapped with rows chosen, deletes their conversations.
        click(tab.get(), R.id.edit);
        idleUntil("the deletes", () -> !loading(tab.get()) && list().getCount() == 1);
        // Only CARL's messages remain on the server.
        assertEquals(List.of(CARL), server.phone(NUMBER).messages.stream().map(m -> m.number).distinct().collect(Collectors.toList()));
        // After the delete the tab leaves edit mode and hides the checkboxes.
        assertEquals(View.GONE, row(0).findViewById(R.id.sender_check).getVisibility());
    }

    @Test
    public void emptyThreadSaysSo() {
        openTab();
        // STRANGER's conversation holds a single text, so deleting all leaves it empty.
        MessagesListActivity thread = openThread(2); // the stranger: one text
        click(thread, R.id.editSmsChatHeaderBtnEdit);
        click(thread, R.id.editSmsChatBtnDeleteAll);
        // The server loses exactly that one message, and the thread then shows its no-messages
        // view.
        idleUntil("the delete", () -> !loading(thread) && server.phone(NUMBER).messages.size() == seed.size() - 1
                && thread.findViewById(R.id.no_text_messages).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.no_text_messages).getVisibility());
        // The list keeps one row, the header at position 0, even with no messages.
        assertEquals(1, ((ListView) thread.findViewById(R.id.messageslist)).getCount());
    }

    @Test
    public void exportAThreadAndTheConversationsByEmail() {
        openTab();
        MessagesListActivity thread = openThread(1); // Carl
        // The export button opens the app's dialog with an address field.
        click(thread, R.id.editSmsChatHeaderBtnExport);
        // An address that fails validation brings up the validation dialog instead of sending.
        export("not an address");
        assertEquals(thread.getString(R.string.email_validation_title), shownText());
        click(thread, R.id.editSmsChatHeaderBtnExport);
        export("ann@example.com");
        idleUntil("the export", () -> shownText() != null);
        assertEquals(thread.getString(R.string.export_Success), shownText());
        ReplacementServer.Mail mail = last(server.phone(NUMBER).outbox);
        // csv and at are copied from the mail itself, so this compares only the recipient and the
        // file name CARL.csv.
        assertEquals(new ReplacementServer.Mail("ann@example.com", CARL + ".csv", mail.csv(), mail.at()), mail);
        assertTrue(mail.csv(), mail.csv().contains("Call me when you land"));
        // Closing the thread leaves the tab in front for its own export button.
        thread.finish();

        click(tab.get(), R.id.export);
        export("ann@example.com");
        // Two mails in the outbox: the thread export, then the export of all conversations.
        idleUntil("the export", () -> server.phone(NUMBER).outbox.size() == 2 && shownText() != null);
        mail = last(server.phone(NUMBER).outbox);
        assertEquals("conversations.csv", mail.filename());
        // The conversations file lists every conversation's number, not only CARL's.
        assertTrue(mail.csv(), mail.csv().contains(BONNIE) && mail.csv().contains(STRANGER));
    }

    @Test
    public void pushForOneMessageOpensItsConversation() {
        // Makes STRANGER's conversation carry a new message for the intent below to point at.
        server.receiveMessage(NUMBER, STRANGER, "Your table is ready");
        loginToMainMenu(NUMBER);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), BHNTabActivity.class)
                .putExtra("tab_selector", 3).putExtra("MessageCount", 1).putExtra("MessageRemoteNumber", STRANGER);
        // The tab must be due for a reload so it fetches the new message.
        refreshDue();
        // Built from the intent, the tab opens STRANGER's thread at once instead of waiting for a
        // tap.
        tab = Robolectric.buildActivity(BHNTabActivity.class, push).setup();
        MessagesListActivity thread = next(MessagesListActivity.class);
        idleUntil("the thread", () -> !loading(thread));
        ListView messages = (ListView) thread.findViewById(R.id.messageslist);
        assertEquals("Your table is ready", text(messages, messages.getCount() - 1));
        // The tab resets MessageCount in its own intent after opening the thread.
        assertEquals(0, tab.get().getIntent().getIntExtra("MessageCount", 0));
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        openTab();
        MessagesListActivity thread = openThread(1);
        // Every later request fails as an expired session, starting with this send.
        server.expireSessions();
        ((EditText) thread.findViewById(R.id.enterTextMsg)).setText("Still there?");
        click(thread, R.id.sendTextMsg);
        idleUntil("the session error", () -> shownText() != null);
        assertBackToLogin(thread);

        // The second half checks the tab: the session ends between loads.
        openTab();
        server.expireSessions();
        tab.pause();
        // The resume only reloads, and so meets the expired session, once the refresh period has
        // passed.
        refreshDue();
        tab.resume();
        idleUntil("the session error", () -> shownText() != null);
        assertBackToLogin(tab.get());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in, taps Messages on the main menu and waits for the Text tab to load. */
    private void openTab() {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        // The overlay only shows on some logins, so it is closed only when shown.
        if (main.findViewById(R.id.overlaybody).isShown()) main.findViewById(R.id.overlay_close).performClick();
        ListView menu = (ListView) main.findViewById(R.id.main_menu_list);
        // Menu row 1 is Messages; its intent asks for tab 3.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        // Robolectric records started activities without creating them, so the tab is built from
        // the captured intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("tab_selector", 0));
        // Moving past the refresh period makes the new tab fetch its conversations instead of
        // skipping the load.
        refreshDue();
        tab = Robolectric.buildActivity(BHNTabActivity.class, intent).setup();
        waitLoaded();
    }

    /** Taps the conversation at the position and waits for its messages. */
    private MessagesListActivity openThread(int position) {
        // row idles first and maps the position to an on-screen child.
        list().performItemClick(row(position), position, position);
        MessagesListActivity thread = next(MessagesListActivity.class);
        idleUntil("the thread", () -> !loading(thread));
        return thread;
    }

    /** A composer opened from a call for the number (or empty), once the contacts are there. */
    private SmsComposerActivity composer(String number) {
        // The tab is opened first so the login and conversation state the composer relies on are
        // in place.
        openTab();
        Intent intent = new Intent(tab.get(), SmsComposerActivity.class);
        // A prefilled number arrives in the phoneNumber extra, the same one the voicemail detail's
        // text button sends.
        if (number != null) intent.putExtra("phoneNumber", number);
        SmsComposerActivity composer = Robolectric.buildActivity(SmsComposerActivity.class, intent).setup().get();
        // The composer loads contacts under a loading bar; returning earlier would race chip
        // creation.
        idleUntil("the composer", () -> !Util.isShowingTheLoadingBarActivity(R.string.loading));
        return composer;
    }

    /** Types a number in the address field; a full number becomes a recipient chip. */
    private static void type(SmsComposerActivity composer, String number) {
        ViewGroup chips = chips(composer);
        // The count is taken before typing so the wait is for exactly one new chip.
        int count = chips.getChildCount();
        ((EditText) composer.findViewById(R.id.addressType)).setText(number);
        idleUntil("the chip", () -> chips.getChildCount() == count + 1);
    }

    private static ViewGroup chips(SmsComposerActivity composer) {
        return (ViewGroup) composer.findViewById(R.id.toAddress);
    }

    /**
     * Picks the number in the spinner. Robolectric's spinner tells the listener at once and then again when the
     * spinner lays out, which would send the app's request twice; a device tells it once, on layout.
     */
    private void selectNumber(String number) {
        Spinner spinner = (Spinner) view(R.id.numberSelection);
        // The property makes Robolectric's spinner tell the listener only on layout; clearing it
        // in finally restores the default for every other spinner.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            for (int i = 0; i < spinner.getCount(); i++) {
                // Spinner items are PhoneDetail objects, matched on their number.
                if (number.equals(((PhoneDetail) spinner.getItemAtPosition(i)).getNumber())) {
                    spinner.setSelection(i);
                }
            }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // The selection starts a load, so this waits for it to finish.
        waitLoaded();
    }

    /** Types the address in the export dialog and taps Export. */
    private static void export(String address) {
        ((EditText) UIUtil.errorDialog.findViewById(R.id.editText1)).setText(address);
        // The positive button is the export action of this dialog.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void assertBackToLogin(Activity screen) {
        // error_9000 is the expired-session message.
        assertEquals(screen.getString(R.string.error_9000), shownText());
        // In this dialog the negative button leads to the login screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // LoginActivity is started with is_user_logged_out_unregister set to 1.
        assertEquals(1, login.getIntExtra("is_user_logged_out_unregister", 0));
    }

    private void resumeTab() {
        // Pausing then resuming runs the tab's reload, and idling lets the list redraw.
        tab.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitLoaded() {
        // Idling first lets posted work, such as showing the loading fragment, run before its
        // absence is taken as loaded.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil("the conversations", () -> !loading(tab.get()));
    }

    /** The uptime is past the tab's refresh period since the last load. */
    private static void refreshDue() {
        // Time left until the refresh is due: e.g. last refresh at 5,000, period 20,000, now
        // 12,000 gives 13,000, so the clock moves 13,001 ms; when already due, it moves 1 ms.
        long due = Util.timeTextMessageRefreshed + UIUtil.tabRefreshPeriod - SystemClock.uptimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(due, 0) + 1));
    }

    private static void telephony(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, on);
    }

    /**
     * The loading dialog is a fragment tagged "loading_progress"; the cast means it only works for
     * FragmentActivity screens.
     */
    private static boolean loading(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("loading_progress") != null;
    }

    private View view(int id) {
        return tab.get().findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.textMessageslist_id);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child indices are relative to the first visible row, so the offset is subtracted; an
        // off-screen position gives null.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a new, detached row, so this works for any
        // position, even off screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String header(ListView list) {
        // Row 0 of a thread is a plain TextView header.
        return ((TextView) rowView(list, 0)).getText().toString();
    }

    private static String text(ListView list, int position) {
        return ((TextView) rowView(list, position).findViewById(R.id.message_text)).getText().toString();
    }

    private static String counter(Activity a, int lengthId) {
        // Idling lets any posted counter update land before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.textCharCount)).getText() + ((TextView) a.findViewById(lengthId)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T last(List<T> list) {
        // An empty list throws IndexOutOfBoundsException rather than returning null.
        return list.get(list.size() - 1);
    }

    /** Taps a button of the app's dialog; the positive one's id is -1 (View.NO_ID), which findViewById never finds. */
    private static void press(int which) {
        // Fails clearly when no dialog is up, before the button search.
        assertNotNull("no dialog showing", dialogText());
        button(UIUtil.errorDialog.getWindow().getDecorView(), which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for a Button whose id is the DialogInterface constant,
     * returning the first match.
     */
    private static View button(View v, int which) {
        if (v instanceof Button && v.getId() == which) return v;
        // Leaves that aren't ViewGroups skip the loop and fall through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    /** The message of the dialog on screen: the app's own alert or a plain AlertDialog, or null. */
    private static String shownText() {
        Dialog d = UIUtil.errorDialog;
        // A dismissed dialog can stay in the field, so isShowing is checked as well.
        if (d == null || !d.isShowing()) return null;
        // A plain AlertDialog's message is read from its shadow; any other dialog is the app's
        // own, read by dialogText.
        if (d instanceof AlertDialog) return shadowOf((AlertDialog) d).getMessage().toString();
        return dialogText();
    }
}

/*
 * Drives the Recent tab end to end in Robolectric against the test server from AppTestCase. Each
 * test seeds calls on the server, logs in, taps the main menu's first entry and builds the tab
 * activity from the intent the app asked to start. It then taps views and checks both the screen
 * and the server's call list. The tab lists calls newest first, so row 0 is the last call seeded.
 * The tab and list fields are set by showRecents and read by the row, tick, view and loading
 * helpers, so a test must open the tab before using them. A reload happens only once the uptime
 * passes Util.timeRecentRefreshed plus UIUtil.tabRefreshPeriod, and refreshDue moves the shadow
 * clock past that point.
 */
package net.dallania.gadget.recents;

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
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.CallDetailActivity;
import net.dallania.gadget.activities.CreateContactActivity;
import net.dallania.gadget.activities.EditContactActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.SmsComposerActivity;
import net.dallania.gadget.bhncontroller.util.Util;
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

/** The Recent tab, deleting calls, the call details and what can be done from them. */
public class RecentCallsTest extends AppTestCase {
    /**
     * Seeded in this order, so in the tab row 0 is the third constant, row 1 the stranger and row
     * 2 the first, which is the one saved as a contact.
     */
    private static final String BONNIE = "5559870001", STRANGER = "5553330004", CARL = "5559870002";
    /**
     * Replaced by showRecents on every open, so helpers always act on the most recently opened
     * tab.
     */
    private ActivityController<BHNTabActivity> tab;
    /**
     * Looked up again on each open; its count is what the adapter holds, which can differ from the
     * server's list until a reload.
     */
    private ListView list;

    /** Each test starts from three calls on the number in use: Bonnie (a contact), a stranger, Carl. */
    @Before
    public void seedCalls() {
        // Cleared first so each test starts with exactly these three calls on the number and
        // nothing from before.
        server.phone(NUMBER).calls.clear();
        server.receiveCall(NUMBER, BONNIE);
        server.receiveCall(NUMBER, STRANGER);
        server.receiveCall(NUMBER, CARL);
        // Telephony starts off, so calling back goes through the server unless a test turns it on.
        telephony(false);
        UIUtil.errorDialog = null; // a dialog an earlier test left open in this sandbox
    }

    @Test
    public void recentTabListsCallsAndReloadsAfterThePeriod() {
        openRecents(NUMBER);
        assertEquals(3, list.getCount());
        String text = screenText(tab.get());
        // Saved contacts show a name line above the number, which is grouped with dashes.
        assertTrue(text, text.contains("Carl Jones\n555-987-0002"));
        assertTrue(text, text.contains("Bo\n555-987-0001"));
        // (?s) lets .* cross line breaks; the stranger's row must be the number alone, followed by
        // a line with two non-empty parts joined by " | ".
        assertTrue(text, text.matches("(?s).*555-333-0004\n[^\n]+ \\| [^\n]+\n.*"));
        assertFalse(text, text.contains(tab.get().getString(R.string.no_recentcalls_message)));

        server.receiveCall(NUMBER, "5550001111");
        // A pause and resume within the refresh period keeps the old list, so the fourth call is
        // on the server but not yet shown.
        tab.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no reload before the refresh period", 3, list.getCount());
        tab.pause();
        // Moving the uptime past the period while paused is what makes the next resume fetch
        // again.
        refreshDue();
        tab.resume();
        waitLoaded();
        assertEquals(4, list.getCount());
    }

    @Test
    public void emptyListShowsItsMessage() {
        server.phone(NUMBER).calls.clear();
        openRecents(NUMBER);
        // With no calls the empty message shows and the button panel is removed from the layout.
        assertEquals(View.VISIBLE, view(R.id.no_recentcalls_message).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonpanel).getVisibility());
    }

    @Test
    public void deleteTickedCalls() {
        openRecents(NUMBER);
        // The first tap on Delete only enters edit mode, which shows the options button and the
        // row checkboxes; the second tap deletes whatever is ticked.
        click(R.id.delete);
        assertEquals(View.VISIBLE, view(R.id.options_button).getVisibility());
        // Rows 0 and 2 are the newest and the oldest call, which leaves only the stranger in the
        // middle.
        tick(0);
        tick(2);
        click(R.id.delete);
        // Each call's delete is answered on its own, and the first answer already hides the loading indicator.
        idleUntil("the deletes", () -> server.phone(NUMBER).calls.size() == 1 && !loading() && list.getCount() == 1);
        assertEquals(STRANGER, server.phone(NUMBER).calls.get(0).number);
        assertEquals(1, list.getCount());
        assertTrue(screenText(tab.get()).contains("555-333-0004"));
        // After the delete the list leaves edit mode and hides the checkboxes again.
        assertEquals(View.GONE, row(0).findViewById(R.id.caller_check).getVisibility());
    }

    @Test
    public void deleteWithNothingTickedAsksToChooseAndCancelLeavesEditMode() {
        openRecents(NUMBER);
        click(R.id.delete);
        // The second tap with nothing ticked shows the recent_delete prompt instead of deleting.
        click(R.id.delete);
        assertEquals(tab.get().getString(R.string.recent_delete), shownText());
        // OK keeps edit mode. Only the options button leaves it, and that button then becomes
        // INVISIBLE rather than GONE.
        pressDialog("OK");
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.caller_check).getVisibility());
        click(R.id.options_button);
        assertEquals(View.INVISIBLE, view(R.id.options_button).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.caller_check).getVisibility());
        assertEquals(3, server.phone(NUMBER).calls.size());
    }

    @Test
    public void partialFailureTellsHowManyWereNotDeleted() {
        openRecents(NUMBER);
        click(R.id.delete);
        // Ticks row 0 (the newest call) and row 1 (the stranger).
        tick(0);
        tick(1);
        server.phone(NUMBER).calls.removeIf(c -> c.number.equals(STRANGER)); // gone elsewhere meanwhile
        click(R.id.delete);
        idleUntil("the summary", () -> shownText() != null);
        // The stranger's call no longer exists on the server, so one of the two deletes fails. The
        // list drops only the call that was removed (two rows remain) and keeps the stranger's
        // row.
        assertEquals("1 of 2 could not be deleted.", shownText());
        assertEquals(1, server.phone(NUMBER).calls.size());
        assertEquals(2, list.getCount());
        assertFalse(screenText(tab.get()).contains("Carl Jones"));

        pressDialog("OK");
        // The negative button is the one that goes ahead with delete-all.
        click(R.id.delete_all);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        idleUntil("delete all", () -> server.phone(NUMBER).calls.isEmpty() && !loading() && list.getCount() == 0);
        // shownText is null only when errorDialog is gone or hidden, so no dialog may be left on
        // screen after delete-all.
        assertNull("the earlier batch's summary again", shownText());
    }

    @Test
    public void deleteAllAfterConfirmation() {
        openRecents(NUMBER);
        click(R.id.delete_all);
        assertEquals(tab.get().getString(R.string.recentcall_deleteall), shownText());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        idleUntil("delete all", () -> server.phone(NUMBER).calls.isEmpty() && !loading() && list.getCount() == 0);
        // With nothing left, the empty message shows and the button panel goes.
        assertEquals(View.VISIBLE, view(R.id.no_recentcalls_message).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonpanel).getVisibility());
        assertEquals(0, list.getCount());

        server.receiveCall(NUMBER, CARL); // a new call, seen when the tab comes back after the period
        // The clock must move while the tab is paused: the resume then reloads, and waitLoaded
        // waits until the loading fragment is gone.
        tab.pause();
        refreshDue();
        tab.resume();
        waitLoaded();
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, view(R.id.no_recentcalls_message).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttonpanel).getVisibility());
    }

    @Test
    public void callDetailsShowTheCallAndDeleteIt() {
        CallDetailActivity detail = openDetail(0); // the newest: Carl
        String text = screenText(detail);
        // The details screen starts with the header, then the caller's name and the number grouped
        // with dashes.
        assertTrue(text, text.startsWith("Back\nCall Detail\nCarl Jones\n555-987-0002\n"));
        assertTrue(text, text.contains("Edit"));
        click(detail, R.id.delete);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The details screen finishes only once the server has answered the delete.
        idleUntil("the delete", detail::isFinishing);
        assertEquals(2, server.phone(NUMBER).calls.size());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The two activities were built separately, so the test hands the detail's result back to
        // the tab itself. It pops the tab's pending for-result start and passes it the detail's
        // result code and intent.
        Intent started = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
        shadowOf(tab.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Given that result, the tab drops the deleted call from its list without fetching again.
        assertEquals(2, list.getCount());
        assertFalse(screenText(tab.get()).contains("Carl Jones"));
    }

    @Test
    public void callBackWithTelephonyStartsTheDialer() {
        CallDetailActivity detail = openDetail(1); // the stranger
        // Counts the server's dials first; with telephony the device dials by itself and the
        // server records none.
        int dials = server.phone(NUMBER).dials.size();
        telephony(true);
        click(detail, R.id.call);
        Intent dial = started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + STRANGER, dial.getDataString());
        assertEquals(dials, server.phone(NUMBER).dials.size());
    }

    @Test
    public void callBackWithoutTelephonyAsksTheServerToConnect() {
        CallDetailActivity detail = openDetail(1);
        List<ReplacementServer.Dial> dials = server.phone(NUMBER).dials;
        int before = dials.size();
        click(detail, R.id.call);
        // Waits for both the server's new dial record and the app's dialog, because either can
        // come first.
        idleUntil("click to dial", () -> dials.size() > before && shownText() != null);
        assertEquals(detail.getString(R.string.dialSuccess), shownText());
        // dials.get(before) is the first dial made after the click: the caller is the number in
        // use and the called number is the stranger.
        assertEquals(NUMBER, dials.get(before).caller());
        assertEquals(STRANGER, dials.get(before).called());
        assertEquals(null, started());
    }

    @Test
    public void textTheCallerOpensTheComposerOrSaysTheNumberCannotText() {
        CallDetailActivity detail = openDetail(1);
        click(detail, R.id.text);
        Intent compose = started();
        assertEquals(SmsComposerActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(STRANGER, compose.getStringExtra("phoneNumber"));

        server.receiveCall("5551230002", STRANGER); // 5551230002 is not registered for texts
        // Opens the Recent tab for that second number, whose only call is at row 0.
        detail = openDetail("5551230002", 0);
        click(detail, R.id.text);
        assertEquals("(555) 123-0002 is not active for text messages.", shownText());
        assertEquals(null, started());
    }

    @Test
    public void addTheCallerAsNewOrToAnExistingContactOrEditTheKnownOne() {
        CallDetailActivity detail = openDetail(1); // the stranger is no contact
        click(detail, R.id.add);
        assertEquals(detail.getString(R.string.Popup_message), shownText());
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // New
        // The negative button is New. The create screen gets the caller's number, and "caller"
        // names the screen it came from.
        Intent create = started();
        assertEquals(CreateContactActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(STRANGER, create.getStringExtra("phone"));
        assertEquals("CallDetailActivity", create.getStringExtra("caller"));

        click(detail, R.id.add);
        pressDialog("Existing"); // the contact list pops up
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView contacts = (ListView) popup.getContentView().findViewById(R.id.ListView);
        // Builds each row view from the adapter and compares its text; dana stays -1 if no row
        // matches.
        int dana = -1;
        for (int i = 0; i < contacts.getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            if (((TextView) row).getText().toString().equals("Dana")) dana = i;
        }
        contacts.performItemClick(contacts.getAdapter().getView(dana, null, contacts), dana, dana);
        Intent edit = started();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("CallDetailActivity", edit.getStringExtra("caller"));
        assertEquals(STRANGER, UIUtil.getEditContactDetail().getContact_info_home()); // first empty slot

        detail = openDetail(2); // Bonnie is a contact: Edit
        // For a saved contact the add button reads Edit and opens the edit screen straight away
        // with that contact loaded.
        assertEquals("Edit", ((TextView) detail.findViewById(R.id.add)).getText().toString());
        click(detail, R.id.add);
        edit = started();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Bonnie", UIUtil.getEditContactDetail().getFname());
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        openRecents(NUMBER);
        // Expiring sessions after the tab has loaded makes the next request, the delete of row 0,
        // fail. assertBackToLogin then checks the error and the start of the login screen, and no
        // call is removed.
        server.expireSessions();
        click(R.id.delete);
        tick(0);
        click(R.id.delete);
        idleUntil("the session error", () -> shownText() != null);
        assertBackToLogin();
        assertEquals(3, server.phone(NUMBER).calls.size());

        menuToRecents(NUMBER);
        // The session expires between the menu tap and the building of the tab, so the tab's first
        // fetch gets the error.
        server.expireSessions();
        showRecents();
        idleUntil("the session error", () -> shownText() != null);
        assertBackToLogin();

        CallDetailActivity detail = openDetail(0);
        server.expireSessions();
        click(detail, R.id.delete);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The condition waits for the error_9000 text itself, not just any dialog.
        idleUntil("the session error", () -> detail.getString(R.string.error_9000).equals(shownText()));
        assertBackToLogin();
    }

    // ------------------------------------------------------------------ helpers

    /** The next activity the app asked to start, or null. */
    private static Intent started() {
        // Each call pops one intent from the application's queue, so two calls return two
        // different starts. It does not idle first, so it relies on click having idled.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The session-expiry path shared by all three cases: the error_9000 message, then a negative
     * press that starts LoginActivity with is_user_logged_out_unregister set to 1 (getIntExtra
     * gives 0 when the extra is absent).
     */
    private void assertBackToLogin() {
        assertEquals(tab.get().getString(R.string.error_9000), shownText());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("is_user_logged_out_unregister", 0));
    }

    /** Logs in with the number, taps the main menu's first entry and waits for the Recent tab to load. */
    private void openRecents(String number) {
        // The order matters because showRecents reads the intent that menuToRecents caused.
        menuToRecents(number);
        showRecents();
        waitLoaded();
    }

    private static void menuToRecents(String number) {
        BHNMainScreen main = loginToMainMenu(number);
        // The overlay is closed only when it is showing, before the menu tap.
        if (main.findViewById(R.id.overlaybody).isShown()) main.findViewById(R.id.overlay_close).performClick();
        ListView menu = (ListView) main.findViewById(R.id.main_menu_list);
        // Builds row 0's view from the adapter and clicks it at position 0, which makes the app
        // ask to start BHNTabActivity.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
    }

    private void showRecents() {
        Intent intent = started();
        assertEquals(BHNTabActivity.class.getName(), intent.getComponent().getClassName());
        // Runs before the tab is built, so the tab's first load is due rather than skipped as
        // being within the period.
        refreshDue();
        tab = Robolectric.buildActivity(BHNTabActivity.class, intent).setup();
        list = (ListView) view(R.id.recentCallslist);
    }

    private CallDetailActivity openDetail(int position) {
        return openDetail(NUMBER, position);
    }

    /** Opens the Recent tab and taps the call at the position (newest first). */
    private CallDetailActivity openDetail(String number, int position) {
        openRecents(number);
        // row() idles first, so the clicked view is the laid-out child.
        list.performItemClick(row(position), position, position);
        Intent intent = started();
        // The detail activity is built from the intent the tab asked to start, because Robolectric
        // does not launch it by itself.
        CallDetailActivity detail = Robolectric.buildActivity(CallDetailActivity.class, intent).setup().get();
        // Waits until both the detail's own loading fragment and the app-wide loading bar are
        // gone.
        idleUntil("the call details", () -> !loading(detail) && !Util.isShowingTheLoadingBarActivity(R.string.loading));
        return detail;
    }

    private void waitLoaded() {
        // Idles once before checking, so work already posted has run before the loading check.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil("the recent calls", () -> !loading());
    }

    /** The uptime is past the tab's refresh period since the last load, as on a phone that has been on a while. */
    private static void refreshDue() {
        // due is how far the uptime still is from the end of the period. With the last refresh at
        // 10000, a period of 60000 and an uptime of 20000, due is 50000 and the clock moves 50001
        // ms. If the period has already passed, due is negative and the clock still moves 1 ms, so
        // the uptime always ends strictly past it.
        long due = Util.timeRecentRefreshed + UIUtil.tabRefreshPeriod - SystemClock.uptimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(due, 0) + 1));
    }

    private static void telephony(boolean on) {
        // Sets whether the package manager reports telephony, which picks between the device
        // dialer and a dial through the server.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, on);
    }

    private boolean loading() {
        return loading(tab.get());
    }

    private static boolean loading(Activity a) {
        // A screen counts as loading while a fragment tagged loading_progress is attached.
        return ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("loading_progress") != null;
    }

    private View view(int id) {
        return tab.get().findViewById(id);
    }

    private void click(int id) {
        click(tab.get(), id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles the main looper so posted work and dialogs are in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tick(int position) {
        // Clicking the row's caller_check box is what ticks the call in edit mode.
        row(position).findViewById(R.id.caller_check).performClick();
    }

    /** Taps the dialog's button with this label (the positive one has no id that findViewById can use). */
    private static void pressDialog(String label) {
        assertNotNull("no dialog showing", shownText());
        ArrayList<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree for views with the label's text. Only buttons are
        // kept, so a message that contains the label is not tapped, and get(0) fails if no button
        // matches.
        UIUtil.errorDialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !(v instanceof Button));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on screen: the app's own alert or a plain AlertDialog, or null. */
    private static String shownText() {
        Dialog d = UIUtil.errorDialog;
        if (d == null || !d.isShowing()) return null;
        // A plain AlertDialog's message is read from its shadow; any other dialog is read by
        // dialogText.
        if (d instanceof AlertDialog) return shadowOf((AlertDialog) d).getMessage().toString();
        return dialogText();
    }
}

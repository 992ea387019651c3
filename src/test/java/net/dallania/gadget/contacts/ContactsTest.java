/*
 * Drives the contact screens end to end as a person would, against the replacement server, and
 * checks both what the screens show and the records the server holds. openContacts logs in and
 * opens the tab; tapRow, type, answer and press stand in for the user's taps, and returnResult for
 * the system passing a finished screen's result back. The server lives for the whole class, so its
 * records carry from one test to the next; tests that count contacts take their count after
 * opening the tab and compare against it.
 */
package net.dallania.gadget.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.BusinessSearchResultDetail;
import net.dallania.gadget.activities.ContactCardActivity;
import net.dallania.gadget.activities.CreateContactActivity;
import net.dallania.gadget.activities.EditContactActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.SmsComposerActivity;
import net.dallania.gadget.beans.ServiceMetaData;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Contacts: browse, card, add, edit, delete, add a number to an existing contact, import, expired session. */
public class ContactsTest extends AppTestCase {

    /** Logs in and opens the Contacts tab, which loads the contacts from the server. */
    static BHNTabActivity openContacts() {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        // The overlay's close control is tapped before the menu list is used.
        main.findViewById(R.id.overlay_close).performClick();
        // A fresh app process on a phone that has been up longer than the tab refresh period
        // (Robolectric keeps the app's statics between tests and starts its clock near 0).
        Util.timeContactsRefreshed = 0;
        ShadowSystemClock.advanceBy(Duration.ofMillis(UIUtil.tabRefreshPeriod));
        // Clicks each menu row whose service id is 1; the loop goes on after a match, so every
        // such row is clicked.
        ListView menu = (ListView) main.findViewById(R.id.main_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((ServiceMetaData) menu.getItemAtPosition(i)).getServiceID() == 1) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        // next() takes the tab's start intent off the queue, so a later next() sees only screens
        // started after this one.
        BHNTabActivity tab = next(BHNTabActivity.class);
        // The tab first shows the contacts the app still holds, then those the server sends under a loading indicator.
        idleUntil("the contact list", () -> rows(tab).size() > 0
                && tab.getSupportFragmentManager().findFragmentByTag("loading_progress") == null);
        return tab;
    }

    /**
     * The contact card the app opened, once its loading bar has gone as a person waits for it: the bar's end
     * cancels every request still under way, a tap's among them.
     */
    static ContactCardActivity card() {
        ContactCardActivity card = next(ContactCardActivity.class);
        // The bar is looked up by its message, R.string.loading; the wait ends once Util reports
        // no such bar, whatever the card's fields hold by then.
        idleUntil("the card", () -> !Util.isShowingTheLoadingBarActivity(R.string.loading));
        return card;
    }

    /**
     * Null when the activity has no contactslist view; rows() treats that as an empty list.
     */
    static ListView list(Activity tab) {
        return (ListView) tab.findViewById(R.id.contactslist);
    }

    /** The text of each row of the contact list: letter headers and contact names. */
    static List<String> rows(Activity tab) {
        // Each row is built anew through the adapter with a null convert view, so rows off screen
        // are read too; while the list or its adapter is missing the result is empty, which lets
        // openContacts poll on it.
        List<String> rows = new ArrayList<>();
        ListView list = list(tab);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
            rows.add(rowText(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String rowText(View row) {
        // A letter header is a bare TextView; a contact row is a layout holding contact_name, and
        // a layout without one falls back to its AlphabetName view. For a header row the result is
        // just its letter, such as "C".
        View text = row instanceof TextView ? row : row.findViewById(R.id.contact_name);
        return ((TextView) (text != null ? text : row.findViewById(R.id.AlphabetName))).getText().toString();
    }

    /**
     * Matches the row text exactly, so "Dana" does not match "Dana Ray"; the click passes the
     * position as both position and id, then idles the main looper so what the click posts runs
     * before the caller looks. A missing row throws AssertionError, failing the test as an
     * assertion would.
     */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(rowText(row))) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not in the list");
    }

    /**
     * Sets the text in one step, with no key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog now on screen: the app's own dialog or a plain alert. */
    static String shown() {
        Dialog d = UIUtil.errorDialog;
        if (d == null || !d.isShowing()) return null;
        // An AlertDialog's message is read through its shadow; any other dialog is the app's own
        // layout, read by dialogText from its message view. Null when no dialog is showing.
        return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage().toString() : dialogText();
    }

    /** Waits for the dialog with the given message and taps its button with the given label. */
    static void answer(int message, String button) {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        // The wait polls shown() until it equals the resolved message exactly, so a different
        // dialog already up does not end it.
        idleUntil("dialog " + expected, () -> expected.equals(shown()));
        // The button is found by its visible label rather than by id, so a dialog of either kind
        // works; no match fails the test.
        assertTrue(button + " not on the dialog", press(UIUtil.errorDialog.getWindow().getDecorView(), button));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean press(View v, String label) {
        // Depth first through the view tree; isShown needs the button and all its ancestors
        // visible. performClick returns true only when a click listener ran, so a matching button
        // without one lets the search go on.
        if (v instanceof Button && v.isShown() && label.equals(((Button) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (press(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** The finished screen's result goes back to the screen that started it, as the system does. */
    static void returnResult(Activity parent, Activity child) {
        // A screen that has not called finish fails here. The parent then receives the result code
        // and data the child set, and idling lets any work that handling posted run.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first of the line's server records whose first name equals fname exactly, or
     * null when none does; tests use null to show a record was never stored or was removed.
     */
    static ReplacementServer.Contact contact(String number, String fname) {
        for (ReplacementServer.Contact c : server.phone(number).contacts) {
            if (c.fname.equals(fname)) return c;
        }
        return null;
    }

    @Test
    public void browseUnderLetterHeadersAndJumpWithTheFastScroller() {
        BHNTabActivity tab = openContacts();
        List<String> rows = rows(tab);
        // Carl Jones must sit right after the C header; with no C header both indexOf values are
        // -1 and the check fails.
        assertTrue(rows.toString(), rows.indexOf("C") >= 0 && rows.indexOf("Carl Jones") == rows.indexOf("C") + 1);
        String header = null;
        // A one-character row counts as a header. Every name must start with the letter of the
        // header last seen, upper-cased; a name before any header compares with null and fails.
        for (String row : rows) {
            if (row.length() == 1) header = row;
            else assertEquals(row, header, row.substring(0, 1).toUpperCase());
        }
        // The scroller sizes its letter rows when drawn. Slide along them until it shows D; the list jumps to D.
        View scroller = tab.findViewById(R.id.contactScroller);
        TextView highlight = tab.findViewById(R.id.contactScrollerHightLight);
        scroller.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(scroller.getWidth(), scroller.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        // Moves one pixel at a time down from the top at x = 5 until the highlight reads D or the
        // bottom is reached; no ACTION_DOWN precedes these moves.
        for (int y = 0; y < scroller.getHeight() && !"D".equals(highlight.getText().toString()); y++) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        assertEquals(View.VISIBLE, highlight.getVisibility());
        assertEquals("D", highlight.getText().toString());
        // The list's jump is checked only after idling, so work it posted has run; the selected
        // position must be the D header's row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows(tab).indexOf("D"), list(tab).getSelectedItemPosition());
        // Lifting the finger hides the highlight entirely: GONE, not INVISIBLE.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(View.GONE, highlight.getVisibility());
    }

    @Test
    public void cardShowsTheContactAndCallsAndTextsItsNumber() {
        BHNTabActivity tab = openContacts();
        tapRow(list(tab), "Carl Jones");
        ContactCardActivity card = card();
        assertEquals("Carl Jones", field(card, R.id.caller_name));
        // The card shows the number through UIUtil's phone formatter, so the expected text is
        // built the same way rather than written out.
        assertEquals(UIUtil.ConvertPhNumtoFormatStringForPhone("5559870002"), field(card, R.id.mobile_number));
        assertEquals(View.VISIBLE, card.findViewById(R.id.mobile_panel).getVisibility());
        card.findViewById(R.id.text_mobile).performClick();
        // getNextStartedActivity takes the composer's intent off the queue, so it is not left for
        // a later next() to find; the extra carries bare digits, not the formatted text.
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmsComposerActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("5559870002", compose.getStringExtra("phoneNumber"));
        // No telephony here, so the call goes through the server's click-to-dial.
        card.findViewById(R.id.call_mobile).performClick();
        idleUntil("the dial", () -> !server.phone(NUMBER).dials.isEmpty());
        // dials keeps every click-to-dial request the server took for the line; the last one must
        // name Carl's number.
        assertEquals("5559870002", server.phone(NUMBER).dials.get(server.phone(NUMBER).dials.size() - 1).called());
    }

    @Test
    public void addAContact() {
        BHNTabActivity tab = openContacts();
        tab.findViewById(R.id.add).performClick();
        CreateContactActivity create = next(CreateContactActivity.class);
        type(create, R.id.first_name, "Erin");
        type(create, R.id.last_name, "Lake");
        type(create, R.id.office_entry, "5550001111");
        create.findViewById(R.id.save).performClick();
        // The success dialog's OK is tapped before the result goes back; returnResult fails if the
        // form has not finished by then.
        answer(R.string.contact_success, "OK");
        returnResult(tab, create);
        // Once the result is handled, Erin Lake must sit right below the E header, and the server
        // record keeps the office number and last name.
        assertTrue(rows(tab).toString(), rows(tab).indexOf("Erin Lake") == rows(tab).indexOf("E") + 1);
        assertEquals("5550001111", contact(NUMBER, "Erin").office);
        assertEquals("Lake", contact(NUMBER, "Erin").lname);
    }

    @Test
    public void editAContactFromItsCard() {
        BHNTabActivity tab = openContacts();
        // The row reads just "Dana", so the contact starts with no last name; after the edit it
        // reads "Dana Ray".
        tapRow(list(tab), "Dana");
        ContactCardActivity card = card();
        // The card's options button opens the edit form, already filled from the contact.
        card.findViewById(R.id.options_button).performClick();
        EditContactActivity edit = next(EditContactActivity.class);
        assertEquals("Dana", field(edit, R.id.first_name));
        assertEquals("5559870005", field(edit, R.id.office_entry));
        type(edit, R.id.last_name, "Ray");
        type(edit, R.id.home_entry, "5550002222");
        edit.findViewById(R.id.save).performClick();
        answer(R.string.contact_success, "OK");
        // Results go back innermost first: the edit form's to the card, then the card's to the
        // tab, as the back stack unwinds.
        returnResult(card, edit);
        returnResult(tab, card);
        assertTrue(rows(tab).toString(), rows(tab).contains("Dana Ray"));
        ReplacementServer.Contact dana = contact(NUMBER, "Dana");
        assertEquals("Ray", dana.lname);
        // The new home number is stored while the office number the form was filled with is kept,
        // and the record's smsNotify flag stays true.
        assertEquals("5550002222", dana.home);
        assertEquals("5559870005", dana.office);
        assertTrue(dana.smsNotify);
    }

    @Test
    public void deleteAContactFromItsEditScreen() {
        BHNTabActivity tab = openContacts();
        // The list row reads "Bo" while the server record's first name is "Bonnie", so the row and
        // the record are each checked for absence.
        tapRow(list(tab), "Bo");
        ContactCardActivity card = card();
        card.findViewById(R.id.options_button).performClick();
        EditContactActivity edit = next(EditContactActivity.class);
        edit.findViewById(R.id.delete).performClick();
        // No confirmation dialog is answered here; the form finishing is the sign the deletion is
        // done.
        idleUntil("the deletion", edit::isFinishing);
        returnResult(card, edit);
        returnResult(tab, card);
        assertFalse(rows(tab).toString(), rows(tab).contains("Bo"));
        assertNull(contact(NUMBER, "Bonnie"));
    }

    static BusinessSearchResultDetail listing(String name, String phone) {
        // Opens a business listing screen as the search results would, with its name and phone as
        // extras, taken through resume.
        return Robolectric.buildActivity(BusinessSearchResultDetail.class, new Intent(RuntimeEnvironment.getApplication(),
                BusinessSearchResultDetail.class).putExtra("name", name).putExtra("phone", phone)).setup().get();
    }

    /** The existing-contact popup of a listing, listing the contacts to choose from. */
    static ListView existingContactPopup(BusinessSearchResultDetail detail) {
        detail.findViewById(R.id.add).performClick();
        // Add shows the Popup_message dialog; its Popup_button_existing button opens a popup
        // window, whose ListView holds the contacts to choose from.
        answer(R.string.Popup_message, detail.getString(R.string.Popup_button_existing));
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ListView);
    }

    /** A business listing's number goes into the first empty slot of the chosen contact. */
    @Test
    public void addAListingsNumberToAnExistingContact() {
        BHNTabActivity tab = openContacts();
        // The first listing of the server's directory supplies the name and number.
        ReplacementServer.Listing listing = server.directory().get(0);
        BusinessSearchResultDetail detail = listing(listing.name(), listing.phone());
        // tapRow reads the popup's rows the same way as the tab's.
        tapRow(existingContactPopup(detail), "Carl Jones");
        EditContactActivity edit = next(EditContactActivity.class);
        // The listing's number lands in home, Carl's first empty slot, while his mobile 5559870002
        // stays where it was.
        assertEquals(listing.phone(), field(edit, R.id.home_entry));
        assertEquals("5559870002", field(edit, R.id.mobile_entry));
        edit.findViewById(R.id.save).performClick();
        answer(R.string.contact_success, "OK");
        returnResult(detail, edit);
        // Once the edit's result comes back the listing screen closes itself.
        assertTrue(detail.isFinishing());
        assertEquals(listing.phone(), contact(NUMBER, "Carl").home);

        // A contact added on the Contacts tab reloads its list; the popup left the app's contact list whole.
        tab.findViewById(R.id.add).performClick();
        CreateContactActivity create = next(CreateContactActivity.class);
        // A nickname alone is enough of a name for the form.
        type(create, R.id.nick_name, "Lee");
        create.findViewById(R.id.save).performClick();
        answer(R.string.contact_success, "OK");
        returnResult(tab, create);
        // The count is read after the add, so it includes Lee; the popup of a fresh listing must
        // offer exactly that many contacts.
        int contacts = server.phone(NUMBER).contacts.size();
        assertEquals(contacts, existingContactPopup(listing("Kim's Deli", "5550009999")).getAdapter().getCount());
    }

    /** Stands in for the phone's contacts: two people with numbers (one with a nickname) and one without. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers by URI path: /contacts gives the people, /data/phones gives the numbers of
            // the person whose id is args[0], and any other path gets the nickname cursor, again
            // keyed on args[0].
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {"1", "Fay Green", "1"});
                c.addRow(new Object[] {"2", "Gus", "1"});
                // Hal's HAS_PHONE_NUMBER is 0, and the import test expects no record for him.
                c.addRow(new Object[] {"3", "Hal Nonumber", "0"});
                return c;
            }
            if (path.equals("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                // TYPE follows ContactsContract's phone types: 2 is mobile, 1 home, 3 work. Fay
                // gets a mobile and a home number, written with dashes; any other id gets the one
                // work number, which is Gus's.
                if (args[0].equals("1")) {
                    c.addRow(new Object[] {"2", "555-000-3333"});
                    c.addRow(new Object[] {"1", "555-000-4444"});
                } else {
                    c.addRow(new Object[] {"3", "5550005555"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Nickname.NAME});
            // Only Fay has a nickname; any other id gets an empty cursor with just the NAME
            // column.
            if (args[0].equals("1")) c.addRow(new Object[] {"Fee"});
            return c;
        }

        /**
         * Only queries are answered; the write methods change nothing and report nothing done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void importThePhonesContacts() {
        // Registers the provider under the contacts authority before the tab opens, so the app's
        // contact queries reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        BHNTabActivity tab = openContacts();
        int before = server.phone(NUMBER).contacts.size();
        tab.findViewById(R.id.import_contact).performClick();
        // The import_popup dialog's confirming button carries the import_contact label.
        answer(R.string.import_popup, tab.getString(R.string.import_contact));
        idleUntil("the import", () -> RuntimeEnvironment.getApplication().getString(R.string.contactImportSuccess).equals(shown()));
        // The row reads Fee, the nickname PhoneContacts gives Fay, rather than her full name.
        idleUntil("the reloaded list", () -> rows(tab).contains("Fee") && rows(tab).contains("Gus"));
        // Two new records, Fay and Gus; Hal, who has no number, is skipped.
        assertEquals(before + 2, server.phone(NUMBER).contacts.size());
        ReplacementServer.Contact fay = contact(NUMBER, "Fay");
        assertEquals("Green", fay.lname);
        assertEquals("Fee", fay.nickname);
        // Dashes are stripped: 555-000-3333 is stored as 5550003333, in the slot its phone type
        // names.
        assertEquals("5550003333", fay.mobile);
        assertEquals("5550004444", fay.home);
        assertEquals("5550005555", contact(NUMBER, "Gus").office);
        assertNull(contact(NUMBER, "Hal"));
    }

    @Test
    public void anExpiredSessionLeadsBackToTheLoginPage() {
        BHNTabActivity tab = openContacts();
        tab.findViewById(R.id.add).performClick();
        CreateContactActivity create = next(CreateContactActivity.class);
        type(create, R.id.first_name, "Ivy");
        // Sessions are expired after the form opens, so only the save's request meets the expired
        // session.
        server.expireSessions();
        create.findViewById(R.id.save).performClick();
        // The error_9000 dialog's OK leads to LoginActivity, started with
        // is_user_logged_out_unregister set to 1.
        answer(R.string.error_9000, "OK");
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("is_user_logged_out_unregister", 0));
        // The failed save leaves no record behind.
        assertNull(contact(NUMBER, "Ivy"));
    }

    /** The form's rules, the same on the add and the edit screen: a name, and each number empty or ten digits. */
    @Test
    public void theFormWantsANameAndTenDigitNumbers() {
        BHNTabActivity tab = openContacts();
        int before = server.phone(NUMBER).contacts.size();
        tab.findViewById(R.id.add).performClick();
        CreateContactActivity create = next(CreateContactActivity.class);
        type(create, R.id.mobile_entry, "5550006666");
        // A number with no name of any kind gets contact_validation.
        create.findViewById(R.id.save).performClick();
        answer(R.string.contact_validation, "OK");
        type(create, R.id.nick_name, "Jo");
        // A nickname now names the contact, but a nine-digit home number gets the call_forward
        // message and nothing is saved.
        type(create, R.id.home_entry, "555000777");
        create.findViewById(R.id.save).performClick();
        answer(R.string.call_forward, "OK");

        tapRow(list(tab), "Carl Jones");
        card().findViewById(R.id.options_button).performClick();
        EditContactActivity edit = next(EditContactActivity.class);
        // Eleven digits are refused the same way on the edit form.
        type(edit, R.id.other_entry, "55500088889");
        edit.findViewById(R.id.save).performClick();
        answer(R.string.call_forward, "OK");
        // With the bad number cleared and first and last name emptied, the form answers
        // contact_validation again.
        type(edit, R.id.other_entry, "");
        type(edit, R.id.first_name, "");
        type(edit, R.id.last_name, "");
        edit.findViewById(R.id.save).performClick();
        answer(R.string.contact_validation, "OK");
        // No save went through: the count is unchanged and Carl keeps his first name.
        assertEquals(before, server.phone(NUMBER).contacts.size());
        assertEquals("Carl", contact(NUMBER, "Carl").fname);
    }

    /** With all four numbers taken, the dialog asks which one the new number replaces. */
    @Test
    public void allFourNumbersFullAsksWhichToReplace() throws Exception {
        // Only the login and session matter here; the tab itself is not used.
        openContacts();
        BusinessSearchResultDetail detail = listing("Kim's Deli", "5550009999");
        // A contact built in the test, not read from the server, with all four number slots
        // filled.
        ContactDetail full = new ContactDetail();
        full.setContact_id("77");
        full.setFname("Kim");
        full.setContact_info_home("5550000001");
        full.setContact_info_mobile("5550000002");
        full.setContact_info_office("5550000003");
        full.setContact_info_other("5550000004");
        // What the existing-contact popup does when this contact is tapped.
        detail.editContact(full, true);
        shadowOf(Looper.getMainLooper()).idle();
        // No edit form opens at once; a dialog asks instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Picking office in the latest dialog puts the listing's number there and opens the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.office).performClick();
        EditContactActivity edit = next(EditContactActivity.class);
        assertEquals("5550009999", field(edit, R.id.office_entry));
        assertEquals("5550000001", field(edit, R.id.home_entry));
        assertEquals("5550000002", field(edit, R.id.mobile_entry));
        assertEquals("5550000004", field(edit, R.id.other_entry));
        // The ContactDetail passed in keeps its old office number; only the form shows the
        // replacement.
        assertEquals("5550000003", full.getContact_info_office());
    }
}

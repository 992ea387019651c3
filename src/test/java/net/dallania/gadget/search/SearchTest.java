/*
 * Drives the More apps list, business search, reverse lookup, a listing's details screen and the
 * in-app web page in Robolectric against the test server from AppTestCase. Most tests log in, open
 * a screen either through the main menu or by building its activity directly, type into its fields
 * and tap Find. started() returns each intent the app asked to start, and next(...) gives the
 * following screen of the class asked for. Dialogs are read and pressed through
 * UIUtil.errorDialog, which search() clears before each Find. List rows are matched by their
 * visible text, collected by walking each row view built from the adapter.
 */
package net.dallania.gadget.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNAppsActivity;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BusinessSearchActivity;
import net.dallania.gadget.activities.BusinessSearchResultDetail;
import net.dallania.gadget.activities.CreateContactActivity;
import net.dallania.gadget.activities.EditContactActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.ReverseSearchActivity;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

/** More apps, business search, reverse lookup, a listing's details and the in-app web page. */
public class SearchTest extends AppTestCase {

    // ------------------------------------------------------------------ jobs

    @Test
    public void moreAppsListsAppsAndLinksUnderHeaders() {
        BHNAppsActivity apps = openApps();
        ListView list = apps.findViewById(R.id.bhnapplist);
        // Rows read as shown on screen, with section headers among the entries.
        assertEquals("Apps|App Center|TV|Wi-Fi Finder|My Account|Home Security|Bay News 9|News 13|Links|Business Search"
                + "|Reverse Lookup", rows(list));
        // The first row is a header, and the adapter reports it as disabled.
        assertFalse(list.getAdapter().isEnabled(0));

        tap(list, "App Center");
        // An entry with a web address starts an ACTION_VIEW intent for that address instead of an
        // in-app screen.
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://provider.example/my-services/my-services/app-center.html", web.getDataString());
        tap(list, "Business Search");
        assertEquals(BusinessSearchActivity.class.getName(), started().getComponent().getClassName());
        tap(list, "Reverse Lookup");
        assertEquals(ReverseSearchActivity.class.getName(), started().getComponent().getClassName());
        apps.findViewById(R.id.back_button).performClick();
        // Back finishes the apps screen.
        assertTrue(apps.isFinishing());
    }

    @Test
    public void businessSearchListsListingsAndOpensThem() {
        ListView list = openApps().findViewById(R.id.bhnapplist);
        tap(list, "Business Search");
        BusinessSearchActivity search = next(BusinessSearchActivity.class);
        // The business name is left empty; a product and a location are enough.
        findBusiness(search, "pizza", "", "Springfield");
        ListView results = search.findViewById(R.id.searchresults);
        // Each listing row reads name, street and number, and the last row is a link to more
        // results.
        assertEquals("Mario's Pizza 12 Main St 5553330004|Luigi's Pizzeria 48 Oak Ave 5553330005"
                + "|Pizza Palace 7 Elm St 5553330006|More results…", rows(results));
        assertEquals("Results", ((TextView) search.findViewById(R.id.lbl_head)).getText().toString());

        tap(results, "More results");
        // The link row opens the in-app web page with a search address built from the product and
        // the location.
        DisplayWebContentActivity page = next(DisplayWebContentActivity.class);
        assertEquals("http://www.yellowbook.com/yellow-pages/?what=pizza&where=Springfield", loadedUrl(page));

        tap(results, "Pizza Palace");
        BusinessSearchResultDetail detail = next(BusinessSearchResultDetail.class);
        // The details screen shows a second address line that the result row does not.
        assertTrue(screenText(detail), screenText(detail).contains("Pizza Palace\n7 Elm St\nSuite 2\n555-333-0006"));

        search.findViewById(R.id.back_button).performClick();
        // Back on the search screen returns to the query panel instead of finishing.
        assertEquals(View.VISIBLE, search.findViewById(R.id.query_panel).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.results_panel).getVisibility());
    }

    @Test
    public void reverseLookupFindsTheNumber() {
        ListView list = openApps().findViewById(R.id.bhnapplist);
        tap(list, "Reverse Lookup");
        ReverseSearchActivity search = next(ReverseSearchActivity.class);
        findNumber(search, "5553330008");
        ListView results = search.findViewById(R.id.searchresults);
        // The reverse lookup row shows the number grouped with dashes, unlike the business search
        // rows.
        assertEquals("Joe's Plumbing 90 River Rd 555-333-0008", rows(results));
        tap(results, "Joe's Plumbing");
        BusinessSearchResultDetail detail = next(BusinessSearchResultDetail.class);
        assertTrue(screenText(detail), screenText(detail).contains("Joe's Plumbing\n90 River Rd\n555-333-0008"));
    }

    @Test
    public void listingDetailsCallMapProfileAndContacts() {
        BusinessSearchResultDetail detail = openJoesPlumbing();
        // With telephony, the call button starts ACTION_CALL with the bare number.
        shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        detail.findViewById(R.id.call).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5553330008", call.getDataString());
        // A device without telephony has the service dial: caller is the chosen number.
        shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        detail.findViewById(R.id.call).performClick();
        // The server holds the dial before the app has shown its answer, which would cover the next dialog.
        idleUntil("the dial", () -> !server.phone(NUMBER).dials.isEmpty()
                && detail.getString(R.string.dialSuccess).equals(dialog()));
        // The first dial recorded on the number in use has the listing as the called number.
        assertEquals("5553330008", server.phone(NUMBER).dials.get(0).called());
        assertEquals(NUMBER, server.phone(NUMBER).dials.get(0).caller());

        // Map and More each open the in-app web page, and the test reads the address that page
        // loaded.
        detail.findViewById(R.id.map).performClick();
        assertEquals("https://www.google.com/maps/place/90+River+Rd Springfield IL 62701 ",
                loadedUrl(next(DisplayWebContentActivity.class)));
        detail.findViewById(R.id.more).performClick();
        assertEquals("http://www.yellowbook.com/profile/Joe's_Plumbing_5.html?addressId=1",
                loadedUrl(next(DisplayWebContentActivity.class)));

        // Add to a new contact: the contact screen gets the number and the name.
        detail.findViewById(R.id.add).performClick();
        // The dialog is awaited by its text because it appears only after the click's posted work.
        idleUntil("the add dialog", () -> "Add this number to a new or an existing contact?".equals(dialog()));
        // Negative is New here: the create screen gets both the number and the listing's name.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent create = started();
        assertEquals(CreateContactActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("5553330008", create.getStringExtra("phone"));
        assertEquals("Joe's Plumbing", create.getStringExtra("name"));

        // Add to an existing contact: the number goes into the first empty slot of the one chosen.
        detail.findViewById(R.id.add).performClick();
        idleUntil("the add dialog", () -> "Add this number to a new or an existing contact?".equals(dialog()));
        // Positive is Existing, which pops up a window listing contacts.
        press(DialogInterface.BUTTON_POSITIVE);
        ListView contacts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ListView);
        // The chosen contact already has a mobile number, so the listing's number lands in the
        // home slot and the mobile number is kept.
        tap(contacts, "Carl");
        Intent edit = started();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("5553330008", UIUtil.getEditContactDetail().getContact_info_home());
        assertEquals("5559870002", UIUtil.getEditContactDetail().getContact_info_mobile());

        detail.findViewById(R.id.back_button).performClick();
        // Back on this screen starts the main screen rather than only finishing.
        assertEquals(BHNMainScreen.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void webPageShowsTheAddressWithHeaderAndArrows() {
        // Built directly with the launchURL and callerHeader extras: the page loads launchURL, the
        // back button takes callerHeader as its label, and the head label stays empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayWebContentActivity.class)
                .putExtra("launchURL", "http://www.yellowbook.com/profile/x_1.html").putExtra("callerHeader", "Search");
        DisplayWebContentActivity page = Robolectric.buildActivity(DisplayWebContentActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.wb_webview);
        assertEquals("http://www.yellowbook.com/profile/x_1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("", ((TextView) page.findViewById(R.id.lbl_head)).getText().toString());
        assertEquals("Search", ((TextView) page.findViewById(R.id.back_button)).getText().toString());

        ShadowWebView shadow = shadowOf(web);
        // Seeds two history entries, runs the page-load callbacks and idles before the arrows are
        // tapped; the shadow counts one goBack and one goForward.
        shadow.pushEntryToHistory("http://www.yellowbook.com/");
        shadow.pushEntryToHistory("http://www.yellowbook.com/profile/x_1.html");
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.bt_previous).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        page.findViewById(R.id.bt_forward).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        page.findViewById(R.id.back_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        loginToMainMenu(NUMBER); // which lets the app's own text-state query after login come back first
        // Built directly, with no intent, rather than reached from the menu.
        BusinessSearchActivity business = Robolectric.buildActivity(BusinessSearchActivity.class).setup().get();
        // Sessions expire after the screen exists, so the Find request is the one that fails.
        server.expireSessions();
        findBusiness(business, "pizza", "", "Springfield");
        backToLogin(business);
        ReverseSearchActivity reverse = Robolectric.buildActivity(ReverseSearchActivity.class).setup().get();
        findNumber(reverse, "5553330008");
        backToLogin(reverse);
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void businessSearchNeedsALocationAndSaysWhenNothingIsFound() {
        loginToMainMenu(NUMBER);
        BusinessSearchActivity search = Robolectric.buildActivity(BusinessSearchActivity.class).setup().get();
        type(search, R.id.search_product, "pizza");
        // Find with a product but no location shows a prompt.
        search.findViewById(R.id.find).performClick();
        assertEquals("Please enter a location.", dialog());
        press(DialogInterface.BUTTON_POSITIVE);

        // A search with no listings: search() presses the No records found dialog, and the query
        // panel stays visible.
        findBusiness(search, "sushi", "", "Springfield");
        assertEquals(View.VISIBLE, search.findViewById(R.id.query_panel).getVisibility());
        // A business name alone with a location finds the listing.
        findBusiness(search, "", "Rose", "Shelbyville");
        assertEquals("Rose Florist 5 Market Sq 5553330009", rows(search.findViewById(R.id.searchresults)));
    }

    @Test
    public void appsOpenWhenInstalledElseTheirStorePage() {
        BHNAppsActivity apps = Robolectric.buildActivity(BHNAppsActivity.class).setup().get();
        ListView list = apps.findViewById(R.id.bhnapplist);
        ComponentName wifi = new ComponentName("com.bhn.production.hsf", "com.bhn.production.hsf.Start");
        // Registers a launchable activity for the Wi-Fi entry's package so the app finds it
        // installed, and the tap then starts that component.
        shadowOf(apps.getPackageManager()).addActivityIfNotPresent(wifi);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(apps.getPackageManager()).addIntentFilterForActivity(wifi, launcher);
        tap(list, "Wi-Fi Finder");
        assertEquals(wifi, started().getComponent());
        tap(list, "My Account");
        // Not installed: the tap opens a market: page for the app instead.
        assertEquals("market://details?id=com.brighthouse.mybhn", started().getDataString());

        // The TV app only on a device that is not rooted.
        ShadowBuild.setTags("release-keys");
        tap(list, "TV");
        // With release-keys the TV entry opens its store page. With test-keys nothing starts and a
        // message is shown instead.
        assertEquals("market://details?id=com.BHTV", started().getDataString());
        ShadowBuild.setTags("test-keys");
        tap(list, "TV");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("The TV app cannot run on this device.", dialog());
    }

    // ------------------------------------------------------------------ helpers

    private static BHNAppsActivity openApps() {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        main.findViewById(R.id.overlay_close).performClick();
        ListView menu = main.findViewById(R.id.main_menu_list);
        // Clicks the menu's fifth row (position 4) with a null view; only the position and id are
        // passed.
        menu.performItemClick(null, 4, 4);
        return next(BHNAppsActivity.class);
    }

    private static BusinessSearchResultDetail openJoesPlumbing() {
        loginToMainMenu(NUMBER);
        ReverseSearchActivity search = Robolectric.buildActivity(ReverseSearchActivity.class).setup().get();
        // The lookup gives a single listing, and its row is tapped to reach the details screen.
        findNumber(search, "5553330008");
        tap(search.findViewById(R.id.searchresults), "Joe's Plumbing");
        return next(BusinessSearchResultDetail.class);
    }

    private static void findBusiness(BusinessSearchActivity search, String product, String business, String location) {
        type(search, R.id.search_product, product);
        type(search, R.id.search_business, business);
        type(search, R.id.search_location, location);
        // Empty strings still overwrite each field, so values typed by an earlier search do not
        // carry over.
        search(search);
    }

    private static void findNumber(ReverseSearchActivity search, String number) {
        type(search, R.id.search_phone, number);
        search(search);
    }

    /** Taps Find and waits for the reply: the results or a dialog. */
    private static void search(Activity search) {
        // Cleared so that a dialog from an earlier step cannot satisfy the wait below.
        UIUtil.errorDialog = null;
        search.findViewById(R.id.find).performClick();
        // The reply is either a dialog (no records, an error, session expiry) or the results panel
        // becoming visible.
        idleUntil("the search reply", () -> dialog() != null
                || search.findViewById(R.id.results_panel).getVisibility() == View.VISIBLE);
        // Dismisses only the No records dialog; any other dialog stays on screen for the test to
        // check.
        if (dialog() != null && dialog().equals("No records found.")) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    private static void backToLogin(Activity screen) {
        // On session expiry the negative button starts LoginActivity with the unregister extra set
        // to 1 and FLAG_ACTIVITY_CLEAR_TOP, and the search screen finishes.
        assertEquals("Your session has expired. Please log in again.", dialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("is_user_logged_out_unregister", 0));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** The message of the dialog on screen: the app's own (ui_alert) or a plain AlertDialog; null if none. */
    private static String dialog() {
        Dialog d = UIUtil.errorDialog;
        if (d == null || !d.isShowing()) return null;
        // The app's own dialog is read from its uialertmessage view.
        return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage().toString()
                : ((TextView) d.findViewById(R.id.uialertmessage)).getText().toString();
    }

    /** Presses a dialog button by its DialogInterface.BUTTON_ number (the app's dialog re-ids its buttons so). */
    private static void press(int which) {
        Dialog d = UIUtil.errorDialog;
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : withId(d.getWindow().getDecorView(), which))
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** findViewById finds no view whose id is -1 (BUTTON_POSITIVE is View.NO_ID), so walk the tree for the button. */
    private static View withId(View v, int id) {
        // Depth-first: a Button with the id is returned before its siblings' subtrees are
        // searched, and the result is null when nothing matches. A view that is not a ViewGroup
        // ends the loop at once.
        if (v instanceof Button && v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withId(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent started() {
        // Idles first so that intents posted by a click handler are queued before the queue is
        // read; each call pops one intent.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String loadedUrl(DisplayWebContentActivity page) {
        // The address the page's WebView was last asked to load.
        return shadowOf((WebView) page.findViewById(R.id.wb_webview)).getLastLoadedUrl();
    }

    /** The rows of a list as a person reads them, '|' between rows. */
    private static String rows(ListView list) {
        // Row views are built from the adapter, so rows off screen count too. A row with a name
        // view and a street view gives "Name Street " trimmed to "Name Street", and two rows join
        // as "A|B".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(i > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list)).trim());
        }
        return out.toString();
    }

    private static String text(View v) {
        // A TextView yields its text plus a space, so joined children read as separate words.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = text(((ViewGroup) v).getChildAt(i));
                // Children whose text is blank are skipped, so empty views add no extra spaces; a
                // group holding "Rose" and an empty view gives "Rose ".
                if (!s.trim().isEmpty()) out.append(s);
            }
        }
        return out.toString();
    }

    /** Taps the first row whose text starts with the given words. */
    private static void tap(ListView list, String start) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the untrimmed text, so a prefix is enough; the first matching row wins.
            if (text(list.getAdapter().getView(i, null, list)).startsWith(start)) {
                // Builds the row view a second time to click it, passing the adapter's id for that
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row matches; the message lists every row.
        throw new AssertionError(start + " is not in " + rows(list));
    }
}

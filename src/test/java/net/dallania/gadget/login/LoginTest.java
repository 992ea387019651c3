/*
 * Robolectric tests that drive the login flow against the in-process ReplacementServer: the login
 * page, the list of the account's numbers, registration, the user agreement, the main menu, the
 * info page and the handling of an expired session. Each test builds its own activities, and the
 * account's phones are put back to one known state before every test. The helpers poll the main
 * looper, read the app's dialogs and route results between activities that were built separately.
 * The app's error dialog is held in the static UIUtil.errorDialog, so it is cleared before each
 * test and read by dialogText and press.
 */
package net.dallania.gadget.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNAppsActivity;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNSettingsActivity;
import net.dallania.gadget.activities.BHNTabActivity;
import net.dallania.gadget.activities.BHNUserAgreementActivity;
import net.dallania.gadget.activities.InfoPageActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Log in, choose the number, the user agreement, the main menu, the info page, an expired session. */
public class LoginTest extends AppTestCase {
    /**
     * SECOND stays registered with an accepted agreement, so choosing it leads straight to the
     * menu. UNREGISTERED is left unregistered with an empty agreement value, so choosing it brings
     * up the agreement screen. The lists show the same digits grouped 3-3-4, for example
     * 555-123-0002.
     */
    private static final String SECOND = "5551230002", UNREGISTERED = "5551230003";

    /** Ann's phones as seeded, whatever an earlier test of the class changed; no dialog left from it. */
    @Before
    public void seedPhones() {
        // The dialog field is static, so a dialog left over from an earlier test would otherwise
        // still be found by dialogText and press.
        UIUtil.errorDialog = null;
        for (ReplacementServer.Phone p : server.account(USER).phones) {
            // Every phone except UNREGISTERED becomes registered with eula "2", which the tests
            // treat as accepted. UNREGISTERED gets "" instead. Tests that need another state
            // change a phone after this runs, for example NUMBER set to "1" before a decline.
            p.registered = !p.number.equals(UNREGISTERED);
            p.eula = p.registered ? "2" : "";
        }
    }

    /**
     * Builds a fresh page through create, start and resume and submits the form, but does not wait
     * for the server. Callers wait themselves, through chooseNumberListShows or idleUntil.
     */
    private static LoginActivity submit(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, user, password);
        return login;
    }

    /** The intent the app started last, taken off the list. */
    private static Intent started() {
        // Idling first lets a start that is still queued on the main looper be recorded.
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts, and null means nothing more was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String rowText(AdapterView<?> list, int i, int textId) {
        // Asks the adapter for row i with no convertView, so the text can be read even when the
        // list has not laid out its children.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
    }

    /** The message of the app's plain error dialog (PhoneUIManager's AlertDialog) on screen, or null. */
    private static String alertText() {
        // getLatestAlertDialog still returns a dialog after it is dismissed, so isShowing decides
        // between its message and null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /** Taps the button with the given label on the app's dialog (ErrorDialog gives its buttons no layout id). */
    private static void press(String label) {
        assertNotNull("no dialog showing", dialogText());
        // Both labels and text can identify the button, because the search matches on text. The
        // idle afterwards runs the work the click posted, such as a dismissal or an activity
        // start, before the caller asserts.
        assertTrue("no button " + label, clickIn(UIUtil.errorDialog.getWindow().getDecorView(), label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a visible Button whose text equals label exactly. If performClick
     * finds no listener, it returns false, and the parent's loop goes on to the next sibling. The
     * result is false when no match is found, including when the only match is hidden.
     */
    private static boolean clickIn(View v, String label) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && label.equals(((Button) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickIn(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private static void assertReturnedToLogin() {
        LoginActivity again = next(LoginActivity.class);
        // The default 0 makes an intent without the extra fail. The empty password shows that the
        // page opened as after a log-out.
        assertEquals(1, again.getIntent().getIntExtra("is_user_logged_out_unregister", 0));
        assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    /** The agreement screen closes with the given button; the login page gets its result as from the system. */
    private static void answerAgreement(LoginActivity login, BHNUserAgreementActivity agreement, int button) {
        // The button must finish the agreement screen. receiveResult then matches
        // agreement.getIntent() against the login page's earlier start-for-result, so the login
        // page receives the agreement's stored code and data as its result.
        agreement.findViewById(button).performClick();
        assertTrue(agreement.isFinishing());
        shadowOf(login).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(),
                shadowOf(agreement).getResultIntent());
    }

    @Test
    public void goodLoginShowsTheNumbersOfTheAccount() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumberListShows(login);
        ListView list = (ListView) login.findViewById(R.id.selectnumberlist);
        // The seeded account has three phones. Rows 0 and 2 show the first and the last in display
        // form.
        assertEquals(3, list.getCount());
        assertEquals("555-123-0001", rowText(list, 0, R.id.list_text));
        assertEquals("555-123-0003", rowText(list, 2, R.id.list_text));
    }

    /** The login page handles its own turn; logging in afterwards still brings the number list, not the old page. */
    @Test
    public void loggingInAfterTurningThePhoneShowsTheNumbers() {
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class).setup();
        // The qualifier is set before configurationChange, so the page is rebuilt in landscape
        // before anyone logs in.
        RuntimeEnvironment.setQualifiers("+land");
        page.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        submitLogin(page.get(), USER, PASSWORD);
        chooseNumberListShows(page.get());
        // With no submit button left, the number list has replaced the form instead of sitting
        // beside the old page.
        assertNull(page.get().findViewById(R.id.submit));
    }

    private static void chooseNumberListShows(LoginActivity login) {
        // The list view only exists after a successful login, and its rows arrive from the server
        // later, so both parts of the condition are needed.
        idleUntil("the number list", () -> login.findViewById(R.id.selectnumberlist) != null
                && ((ListView) login.findViewById(R.id.selectnumberlist)).getCount() > 0);
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsAnError() {
        LoginActivity login = submit(USER, "");
        // The empty password is caught on the page itself, so its dialog is already up without
        // idling. The wrong password needs the server's answer, which arrives in the plain
        // AlertDialog that alertText reads.
        assertEquals(login.getString(R.string.invalid), dialogText());
        press("OK");
        assertNull(dialogText());

        submitLogin(login, USER, "Wrong-1");
        idleUntil("the server's error", () -> alertText() != null);
        assertEquals("Invalid user name or password", alertText());
        assertNull(login.findViewById(R.id.selectnumberlist));
    }

    @Test
    public void rememberMeFillsInAndLogsInByItselfButNotAfterLogOut() {
        // The fields are filled by hand, not through submitLogin, so the remember-me box can be
        // ticked before submitting.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userid)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.check)).setChecked(true);
        login.findViewById(R.id.submit).performClick();
        chooseNumberListShows(login);

        // The next start fills both fields in and logs in by itself.
        chooseNumberListShows(Robolectric.buildActivity(LoginActivity.class).setup().get());

        Intent loggedOut = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("is_user_logged_out_unregister", 1);
        // The log-out extra stops the automatic login. The user id stays filled in, the password
        // and the box are cleared, and no loading fragment is started.
        LoginActivity afterLogOut = Robolectric.buildActivity(LoginActivity.class, loggedOut).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USER, ((EditText) afterLogOut.findViewById(R.id.userid)).getText().toString());
        assertEquals("", ((EditText) afterLogOut.findViewById(R.id.password)).getText().toString());
        assertFalse(((CheckBox) afterLogOut.findViewById(R.id.check)).isChecked());
        assertNull(afterLogOut.getSupportFragmentManager().findFragmentByTag("loading_progress"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void choosingAnAcceptedNumberGoesStraightToTheMainMenu() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, SECOND);
        BHNMainScreen menu = next(BHNMainScreen.class);
        TextView label = (TextView) menu.findViewById(R.id.lbl_info);
        assertEquals("555-123-0002", label.getText().toString());
        // Bounds are only meaningful once layout is done. The label must lie between the back
        // button's right edge and the info icon's left edge.
        idleUntil("the header laid out", () -> !label.isLayoutRequested());
        assertTrue("clear of the header's buttons", label.getLeft() >= menu.findViewById(R.id.back_button).getRight()
                && label.getRight() <= menu.findViewById(R.id.info_icon).getLeft());
        // The server records the device OS sent when the number is chosen. Only its prefix is
        // fixed.
        assertTrue(server.phone(SECOND).deviceOs.startsWith("android."));
    }

    @Test
    public void unregisteredNumberIsRegisteredThenLoggedIn() {
        // An accepted agreement leaves only the registration step to run. seedPhones has already
        // set registered to false.
        server.phone(UNREGISTERED).eula = "2";
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, UNREGISTERED);
        next(BHNMainScreen.class);
        assertTrue(server.phone(UNREGISTERED).registered);
        assertTrue(server.phone(UNREGISTERED).deviceOs.startsWith("android."));
    }

    @Test
    public void agreementNotYetAcceptedIsShownAndAcceptGoesOnToTheMainMenu() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, UNREGISTERED);
        BHNUserAgreementActivity agreement = next(BHNUserAgreementActivity.class);
        // The agreement page is loaded from the server's base URL, and the same page opens later
        // from the info page.
        assertEquals(server.baseUrl() + "eula.html", agreement.getIntent().getStringExtra("displayURL"));
        // Turned while it shows, the screen is built anew from its saved state and still answers.
        agreement = Robolectric.buildActivity(BHNUserAgreementActivity.class, agreement.getIntent()).setup().recreate().get();
        answerAgreement(login, agreement, R.id.bt_accept);
        next(BHNMainScreen.class);
        // Accepting stores "2" at the server.
        assertEquals("2", server.phone(UNREGISTERED).eula);
    }

    @Test
    public void declinedAgreementGoesBackToTheLoginPage() {
        // "1" differs from the accepted "2", so the agreement is shown even though the number is
        // registered. Declining leaves the value unchanged and finishes the login page as well.
        server.phone(NUMBER).eula = "1";
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, NUMBER);
        answerAgreement(login, next(BHNUserAgreementActivity.class), R.id.bt_decline);
        assertTrue(login.isFinishing());
        assertReturnedToLogin();
        assertEquals("1", server.phone(NUMBER).eula);
    }

    @Test
    public void forgotPasswordAndCreateLoginOpenTheAccountPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotpassword).performClick();
        assertEquals(login.getString(R.string.accountConfirmation_text), dialogText());
        // The confirmation dialog's button leads to a web page started with the login page as its
        // caller header. The dialog is gone afterwards.
        press("Home");
        Intent page = started();
        assertEquals(DisplayWebContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://account-portal.example/myservices/res/forgotpassword", page.getStringExtra("launchURL"));
        assertEquals("Login", page.getStringExtra("callerHeader"));
        assertNull(dialogText());

        login.findViewById(R.id.create_loginid).performClick();
        // The create-login dialog offers choices, and each one opens a different account page.
        press("Business");
        assertEquals("https://account-portal.example/myservices/bus/register", started().getStringExtra("launchURL"));

        login.findViewById(R.id.create_loginid).performClick();
        // Cancel closes the dialog. started() returning null shows that nothing was launched.
        press("Cancel");
        assertNull(dialogText());
        assertNull(started());
    }

    @Test
    public void infoPageFromTheLoginPageAndTheMainMenu() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.info_icon).performClick();
        InfoPageActivity info = next(InfoPageActivity.class);
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
        info.findViewById(R.id.help).performClick();
        Intent help = started();
        assertEquals(DisplayWebContentActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://eula.example/install-prod/help.html", help.getStringExtra("launchURL"));
        // Ok finishes the info page.
        info.findViewById(R.id.Ok).performClick();
        assertTrue(info.isFinishing());

        // The second visit comes from the main menu, where EULA opens the server's agreement page.
        BHNMainScreen menu = loginToMainMenu(NUMBER);
        menu.findViewById(R.id.info_icon).performClick();
        next(InfoPageActivity.class).findViewById(R.id.EULA).performClick();
        assertEquals(server.baseUrl() + "eula.html", started().getStringExtra("launchURL"));
    }

    @Test
    public void mainMenuOpensItsEntriesAndBackReturnsToTheNumbers() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, NUMBER);
        BHNMainScreen menu = next(BHNMainScreen.class);

        // Opening the main menu also shows the Wi-Fi dialog. Its "no thanks" button dismisses it.
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.wifi_dialog_title),
                ((TextView) wifi.findViewById(R.id.dialogTitle)).getText().toString());
        wifi.findViewById(R.id.noThanksButton).performClick();
        assertFalse(wifi.isShowing());

        ListView list = (ListView) menu.findViewById(R.id.main_menu_list);
        // Row 3 of the portrait list is the settings entry.
        assertEquals(menu.getString(R.string.settings), rowText(list, 3, R.id.lbl_pservice));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.back_button).getVisibility());
        // The help overlay holds the menu until it is closed, and it shows only once.
        list.performItemClick(null, 0, 0);
        assertNull(started());
        menu.findViewById(R.id.overlay_close).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.overlaybody).getVisibility());
        // A second, fresh menu also hides the overlay, so closing it is remembered beyond the one
        // activity.
        assertEquals(View.GONE, Robolectric.buildActivity(BHNMainScreen.class).setup().get()
                .findViewById(R.id.overlaybody).getVisibility());

        // The rows in order: rows 0 to 2 open the tab screen with tab_selector 0, 3 and 1, row 3
        // opens settings and row 4 opens apps. For example, i=1 expects BHNTabActivity with tab 3.
        // Rows past tabs.length carry no tab extra to check.
        Class<?>[] targets = {BHNTabActivity.class, BHNTabActivity.class, BHNTabActivity.class,
                BHNSettingsActivity.class, BHNAppsActivity.class};
        int[] tabs = {0, 3, 1};
        for (int i = 0; i < targets.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = started();
            assertEquals(targets[i].getName(), intent.getComponent().getClassName());
            if (i < tabs.length) assertEquals(tabs[i], intent.getIntExtra("tab_selector", -1));
        }

        // Back finishes the menu, and the login page still lists the three numbers.
        menu.findViewById(R.id.back_button).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(3, ((ListView) login.findViewById(R.id.selectnumberlist)).getCount());
    }

    @Test
    public void mainMenuInLandscapeIsAGrid() {
        // The qualifier is set before login, so the menu is built in landscape and uses its grid
        // of five entries, with row 4 being more_bhn.
        RuntimeEnvironment.setQualifiers("+land");
        BHNMainScreen menu = loginToMainMenu(NUMBER);
        AdapterView<?> grid = (AdapterView<?>) menu.findViewById(R.id.main_menu_grid);
        assertEquals(5, grid.getCount());
        assertEquals(menu.getString(R.string.more_bhn), rowText(grid, 4, R.id.lbl_pservice));
    }

    @Test
    public void expiredSessionAtTheAgreementReturnsToTheLoginPage() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, UNREGISTERED);
        BHNUserAgreementActivity agreement = next(BHNUserAgreementActivity.class);
        // Sessions expire after the agreement screen opens and before it is answered, so the
        // accept request fails.
        server.expireSessions();
        answerAgreement(login, agreement, R.id.bt_accept);
        idleUntil("the session dialog", () -> dialogText() != null);
        assertEquals(login.getString(R.string.error_9000), dialogText());
        press("OK");
        assertReturnedToLogin();
        // The acceptance was never recorded, so the value seeded in seedPhones is unchanged.
        assertEquals("", server.phone(UNREGISTERED).eula);
    }

    @Test
    public void expiredSessionBehindTheMainMenuReturnsToTheLoginPage() {
        LoginActivity login = submit(USER, PASSWORD);
        chooseNumber(login, NUMBER);
        BHNMainScreen menu = next(BHNMainScreen.class);
        server.expireSessions();
        // The SMS state query leaves 100 ms after the main menu opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idleUntil("the session dialog", () -> dialogText() != null);
        assertEquals(menu.getString(R.string.error_9000), dialogText());
        press("OK");
        assertReturnedToLogin();
    }
}

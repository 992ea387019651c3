/*
 * Drives the settings and caller-ID screens under Robolectric against the in-process
 * ReplacementServer, and checks both the widgets and the server's record for the test number.
 * seedSettings resets that record and the UIUtil statics before each test. openSettings logs in,
 * picks the settings row from the main menu and then waits on settle until the loading indicator
 * is gone. Each screen reports a finished request with a dialog, so tests call awaitDialog before
 * reading server fields. tapDialog answers the dialog through UIUtil.errorDialog and then runs the
 * main looper so the tap's follow-up work happens.
 */
package net.dallania.gadget.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.AppTestCase;
import net.dallania.gadget.activities.BHNCallerIDSettingsActivity;
import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.BHNSettingsActivity;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.beans.ServiceMetaData;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Settings (remember login, forwarding, chime, secure Wi-Fi, log out, unregister) and caller ID to mobile. */
public class SettingsTest extends AppTestCase {
    /**
     * The server's record for NUMBER; tests set its fields before opening a screen and read them
     * after a dialog to see what the screen sent.
     */
    private ReplacementServer.Phone phone;

    /** Each test starts from the seed's settings for the number: no forwarding, no caller-ID texts, registered,
     * caller-ID texts for two of its three contacts. */
    @Before
    public void seedSettings() {
        UIUtil.errorDialog = null; // statics outlive a test: drop the last test's dialog and loading indicator
        UIUtil.setProgressDialogFragment(null);
        phone = server.phone(NUMBER);
        // The chained assignment sets all three flags to false, so every test starts with
        // forwarding and caller-ID texts off.
        phone.forwarding = phone.callerId = phone.callerIdAllCallers = false;
        phone.forwardTo = phone.callerIdPhone = phone.callerIdPhone2 = "";
        phone.registered = true;
        phone.contacts.forEach(x -> x.smsNotify = !x.fname.equals("Carl")); // Bonnie and Dana, as seeded
    }

    // ------------------------------------------------------------------------------- jobs

    @Test
    public void rememberLoginSavesOrClearsTheStoredLogin() {
        // openSettings logs in with USER and PASSWORD, so ticking the box has both values on hand
        // to store.
        CheckBox box = openSettings().findViewById(R.id.cb_remember_login);
        box.performClick();
        assertEquals(USER, PrefsHelper.getUserName());
        assertEquals(PASSWORD, PrefsHelper.getPassword());
        box.performClick();
        // Concatenating checks both values in one assertion: two empty strings give "", while a
        // null would give "null" and fail.
        assertEquals("", PrefsHelper.getUserName() + PrefsHelper.getPassword());
    }

    @Test
    public void callForwardingTurnsOnThenOff() {
        // Starts with caller-ID texts on so the test can see that switching forwarding on turns
        // them off.
        phone.callerId = true;
        BHNSettingsActivity s = openSettings();
        CheckBox box = s.findViewById(R.id.cb_call_forward);
        assertFalse(box.isChecked());
        ((EditText) s.findViewById(R.id.call_forward_entry)).setText("555 777 0001");
        box.performClick();
        awaitDialog(s, R.string.call_forward_enabled_success);
        assertTrue(phone.forwarding);
        assertEquals("5557770001", phone.forwardTo);
        assertFalse("caller-ID texts go off with forwarding", phone.callerId);
        assertEquals("(555) 777-0001", text(s, R.id.call_forward_entry));
        // Dismisses the success dialog before the box is clicked again for the off request.
        tapDialog(s.getString(R.string.ok));

        box.performClick();
        awaitDialog(s, R.string.call_forward_disabled_success);
        assertFalse(phone.forwarding);
        assertFalse(box.isChecked());
        // Once forwarding is off, the caller-ID entry is usable again;
        // forwardingOnShowsItsNumberAndHidesCallerId covers the disabled case.
        assertTrue(s.findViewById(R.id.caller_id_entry).isEnabled());
    }

    @Test
    public void textSoundAndChimeAreKeptPerNumber() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every media source a 250 ms duration and no preparation delay, so players the
        // screen creates can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // Collects each player's shadow as it is created, so players.get(0) is the one started by
        // the chime choice.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        BHNSettingsActivity s = openSettings();
        CheckBox sound = s.findViewById(R.id.cb_text_notify_sound);
        assertTrue(sound.isChecked());
        sound.performClick();
        // The default passed is true, so reading false shows a value was written rather than the
        // default returned.
        assertFalse(UIUtil.getSharedPreferenceBooleanValue(s, BHNSettingsActivity.NEW_TEXT_CHIME, true));

        assertEquals("Submarine", text(s, R.id.lulla_by));
        s.findViewById(R.id.lulla_by).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ListView);
        // The chime popup lists five entries; position 2 is the one shown as "Lullaby" afterwards.
        assertEquals(5, list.getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("Lullaby", text(s, R.id.lulla_by));
        // The chime is stored per number under "chimevalue_" plus NUMBER, and the whole stored
        // string is compared, resource id included.
        assertEquals("20#Lullaby#null#" + R.raw.lullaby, UIUtil.getSharedPreferenceValue(s, "chimevalue_" + NUMBER));
        assertEquals(R.raw.lullaby, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // what it plays is a real short sound
        try (AudioInputStream in = AudioSystem.getAudioInputStream(
                new BufferedInputStream(s.getResources().openRawResource(R.raw.lullaby)))) {
            // getFrameLength is positive only when the header states a length; the
            // BufferedInputStream gives AudioSystem the mark/reset support it needs to probe the
            // format.
            assertTrue(in.getFrameLength() > 0);
        }

        // A fresh activity built straight from its class, not through the menu, can only show the
        // choices by reading them back from storage.
        s.finish();
        BHNSettingsActivity again = settle(Robolectric.buildActivity(BHNSettingsActivity.class).setup().get());
        assertEquals("Lullaby", text(again, R.id.lulla_by));
        assertFalse(((CheckBox) again.findViewById(R.id.cb_text_notify_sound)).isChecked());
    }

    @Test
    public void secureWifiProfileOfferedOnceThenSwitchedInSettings() {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        ScanResult inRange = new ScanResult();
        inRange.SSID = "BHN Secure";
        // Scan results are set with a network of that SSID in range before the install button of
        // the offered dialog is tapped.
        shadowOf(wifi).setScanResults(List.of(inRange));
        ShadowDialog.getLatestDialog().findViewById(R.id.installProfileButton).performClick();
        WifiConfiguration profile = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps a named SSID in double quotes, so the quotes are part of the
        // expected value.
        assertEquals("\"BHN Secure\"", profile.SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(profile.networkId));

        BHNSettingsActivity s = openSettings(); // through the main menu again: no second offer
        // Counts every dialog shown during the test that carries the install button; exactly one
        // means the second pass through the main menu offered nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.installProfileButton) != null).count());
        CheckBox box = s.findViewById(R.id.cb_use_secure_wifi);
        // isShown also requires every ancestor to be visible, so this checks that the option is
        // really on screen and ticked.
        assertTrue(box.isShown() && box.isChecked());
        box.performClick();
        assertFalse(PrefsHelper.getUseSecureWifi());
        // Unticking removes the profile from the configured networks as well as clearing the
        // preference.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        s.findViewById(R.id.cb_remember_login).performClick(); // the profile signs in with the stored login
        box.performClick();
        // With the login now remembered, ticking again adds the profile back with the stored user
        // name as its identity.
        assertEquals(USER, wifi.getConfiguredNetworks().get(0).enterpriseConfig.getIdentity());
    }

    @Test
    public void logOutEndsTheSessionAndClearsThePassword() {
        BHNSettingsActivity s = openSettings();
        s.findViewById(R.id.cb_remember_login).performClick();
        // The current session id is kept so the server can be asked about it after logging out.
        String session = LibUtils.sessionId;
        assertTrue(server.hasSession(session));
        s.findViewById(R.id.logout_now).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertFalse(server.hasSession(session));
        // The login was remembered above, so the user name survives logging out while the password
        // is cleared.
        assertEquals(USER, PrefsHelper.getUserName());
        assertEquals("", PrefsHelper.getPassword());
        // The extra is read with a default of 0, so a missing extra fails just like a wrong value.
        assertEquals(1, login.getIntent().getIntExtra("is_user_logged_out_unregister", 0));
        // no automatic login: the user name is kept, the password is to be typed, nothing is sent
        assertEquals(USER, text(login, R.id.userid));
        assertEquals("", text(login, R.id.password));
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loading_progress"));
    }

    @Test
    public void unregisterAfterTheWarning() {
        BHNSettingsActivity s = openSettings();
        // The button label carries the formatted number of the current line.
        assertEquals("Unregister (555) 123-0001", text(s, R.id.unregister));
        s.findViewById(R.id.unregister).performClick();
        assertEquals(s.getString(R.string.unreg_text), dialogText());
        tapDialog(s.getString(R.string.Unregister));
        LoginActivity login = next(LoginActivity.class);
        // The server marks the number unregistered by the time the login screen opens.
        assertFalse(phone.registered);

        submitLogin(login, USER, PASSWORD);
        // Logging in again must fetch the account's numbers; waits until the list exists and has
        // rows.
        idleUntil("the number list", () -> login.findViewById(R.id.selectnumberlist) != null
                && ((ListView) login.findViewById(R.id.selectnumberlist)).getCount() > 0);
        ListView list = login.findViewById(R.id.selectnumberlist);
        // Finds NUMBER's row among the PhoneDetail items; get() throws if the number is missing,
        // which also fails the test.
        assertFalse(IntStream.range(0, list.getCount()).mapToObj(i -> (PhoneDetail) list.getItemAtPosition(i))
                .filter(d -> d.getNumber().equals(NUMBER)).findFirst().get().isRegistered());
    }

    @Test
    public void callerIdToMobileIsSavedOnLeaving() {
        BHNSettingsActivity s = openSettings();
        BHNCallerIDSettingsActivity c = openCallerId(s);
        CheckBox on = c.findViewById(R.id.cb_cid_to_mobile);
        assertFalse(on.isChecked());
        on.performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.cid_notification_for_contact).getVisibility());
        ((EditText) c.findViewById(R.id.cid_notification_phone_number1)).setText("555-777-0002");
        c.findViewById(R.id.cb_cid_to_selected_contacts).performClick(); // all callers
        c.findViewById(R.id.back_button).performClick();
        // The back button sends the change first; the screen finishes only after the success
        // dialog is answered.
        assertFalse("the screen waits for the reply", c.isFinishing());
        awaitDialog(c, R.string.caller_id_enabled_success);
        tapDialog("OK");
        assertTrue(c.isFinishing());
        assertTrue(phone.callerId);
        assertEquals("5557770002", phone.callerIdPhone);
        assertTrue(phone.callerIdAllCallers);

        // Reopening from the same settings screen loads the saved state; the selected-contacts box
        // is unticked because all callers were chosen.
        c = openCallerId(s);
        on = c.findViewById(R.id.cb_cid_to_mobile);
        assertTrue(on.isChecked());
        assertEquals("(555) 777-0002", text(c, R.id.cid_notification_phone_number1));
        assertFalse(((CheckBox) c.findViewById(R.id.cb_cid_to_selected_contacts)).isChecked());
        on.performClick();
        assertEquals(View.GONE, c.findViewById(R.id.cid_notification_for_contact).getVisibility());
        // Leaving by the system back key goes through the same save path as the back button.
        c.onBackPressed();
        awaitDialog(c, R.string.caller_id_disabled_success);
        assertFalse(phone.callerId);
    }

    @Test
    public void chosenContactsAreSentFromThePopup() {
        phone.callerId = true;
        phone.callerIdPhone = "5557770002";
        BHNCallerIDSettingsActivity c = openCallerId(openSettings());
        // The seed gives Bonnie and Dana caller-ID texts, hence two contacts.
        assertEquals("2 Contacts", text(c, R.id.select_contact_for_cid_notification));
        ListView list = openContactPopup(c);
        // Carl is the seeded contact without texts, so clicking his row adds him.
        clickRow(list, "Carl Jones");
        popupButton(list, R.id.save);
        awaitDialog(c, R.string.caller_id_caller_list_update);
        assertTrue(contact("Carl").smsNotify);
        assertEquals("3 Contacts", text(c, R.id.select_contact_for_cid_notification));
    }

    @Test
    public void expiredSessionOnCallerIdLeadsToLogin() {
        BHNSettingsActivity s = openSettings();
        BHNCallerIDSettingsActivity c = openCallerId(s);
        // Leaving once and waiting for the reply returns to settings, so the second visit below is
        // the only one that meets the expired session.
        c.onBackPressed();
        awaitDialog(c, R.string.caller_id_disabled_success);
        // After this the server refuses the old session, so loading the caller-ID screen ends in
        // the error_9000 dialog and then the login screen.
        server.expireSessions();
        s.findViewById(R.id.caller_id_entry).performClick();
        c = next(BHNCallerIDSettingsActivity.class);
        awaitDialog(c, R.string.error_9000);
        tapDialog("OK");
        next(LoginActivity.class);
    }

    // ------------------------------------------------------------------------------- branches

    @Test
    public void forwardingNumberNotTenDigitsUnticksTheBox() {
        BHNSettingsActivity s = openSettings();
        CheckBox box = s.findViewById(R.id.cb_call_forward);
        ((EditText) s.findViewById(R.id.call_forward_entry)).setText("555 7770");
        box.performClick();
        assertFalse(box.isChecked());
        // The short-number message is the R.string.call_forward text, which the caller-ID screen
        // also uses below.
        assertEquals(s.getString(R.string.call_forward), dialogText());
        assertFalse(phone.forwarding);
    }

    @Test
    public void forwardingOnShowsItsNumberAndHidesCallerId() {
        phone.forwarding = true;
        phone.forwardTo = "5557770001";
        BHNSettingsActivity s = openSettings();
        assertTrue(((CheckBox) s.findViewById(R.id.cb_call_forward)).isChecked());
        assertEquals("(555) 777-0001", text(s, R.id.call_forward_entry));
        assertFalse(s.findViewById(R.id.caller_id_entry).isEnabled());
        s.findViewById(R.id.caller_id_entry).performClick();
        // The disabled entry's click starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void callerIdWithNoValidNumberStays() {
        BHNCallerIDSettingsActivity c = openCallerId(openSettings());
        c.findViewById(R.id.cb_cid_to_mobile).performClick();
        ((EditText) c.findViewById(R.id.cid_notification_phone_number1)).setText("555");
        c.findViewById(R.id.back_button).performClick();
        // A number with fewer than ten digits is refused on the device, before any request, and
        // the screen stays open.
        assertEquals(c.getString(R.string.call_forward), dialogText());
        assertFalse(c.isFinishing());
        assertFalse(phone.callerId);
    }

    @Test
    public void callerIdRefusedByTheServerShowsWhyAndStays() {
        BHNCallerIDSettingsActivity c = openCallerId(openSettings());
        c.findViewById(R.id.cb_cid_to_mobile).performClick();
        ((EditText) c.findViewById(R.id.cid_notification_phone_number1)).setText("555-777-0002");
        ((EditText) c.findViewById(R.id.cid_notification_phone_number2)).setText("555"); // the server wants ten digits
        c.findViewById(R.id.back_button).performClick();
        // When the server refuses, the box is unticked again, the indicator removed and the record
        // left unchanged.
        awaitDialog(c, R.string.caller_id_error_while_saving);
        assertFalse(c.isFinishing());
        assertFalse(((CheckBox) c.findViewById(R.id.cb_cid_to_mobile)).isChecked());
        assertNull(c.getSupportFragmentManager().findFragmentByTag("loading_progress"));
        assertFalse(phone.callerId);
    }

    /** Saving the popup unchanged sends nothing, and a later change is still sent. */
    @Test
    public void popupSavedUnchangedThenUntickedSendsTheChange() {
        phone.callerId = true;
        phone.callerIdPhone = "5557770002";
        BHNCallerIDSettingsActivity c = openCallerId(openSettings());
        popupButton(openContactPopup(c), R.id.save);
        // Runs pending main-thread work so a request, had one been started, would show its loading
        // indicator before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("nothing to send, no loading indicator", c.getSupportFragmentManager().findFragmentByTag("loading_progress"));

        ListView list = openContactPopup(c);
        // Clicking the row labelled "Bo" toggles one contact; the assertions below expect Bonnie's
        // flag cleared and the count to drop from 2 to 1.
        clickRow(list, "Bo");
        popupButton(list, R.id.save);
        awaitDialog(c, R.string.caller_id_caller_list_update);
        assertFalse(contact("Bonnie").smsNotify);
        assertEquals("1 Contacts", text(c, R.id.select_contact_for_cid_notification));
    }

    // ------------------------------------------------------------------------------- helpers

    private static BHNSettingsActivity openSettings() {
        BHNMainScreen main = loginToMainMenu(NUMBER);
        // Dismisses the overlay on the main screen before its menu is used.
        main.findViewById(R.id.overlay_close).performClick();
        ListView menu = main.findViewById(R.id.main_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            // The settings entry is the menu row whose service ID is -1; the loop does not stop,
            // so any row with that ID is clicked.
            if (((ServiceMetaData) menu.getItemAtPosition(i)).getServiceID() == -1) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        // settle waits for the screen's loading indicator to clear, so the returned activity shows
        // the server's values.
        return settle(next(BHNSettingsActivity.class));
    }

    private static BHNCallerIDSettingsActivity openCallerId(BHNSettingsActivity s) {
        s.findViewById(R.id.caller_id_entry).performClick();
        return settle(next(BHNCallerIDSettingsActivity.class));
    }

    /** Waits until the screen's loading indicator is gone, its replies handled. */
    private static <T extends FragmentActivity> T settle(T activity) {
        // The label names what is awaited, for the failure message if the indicator never clears.
        idleUntil("the replies", () -> activity.getSupportFragmentManager().findFragmentByTag("loading_progress") == null);
        return activity;
    }

    private static void awaitDialog(Context context, int message) {
        // Matches on message text only, so any dialog showing exactly that string satisfies the
        // wait.
        idleUntil(context.getString(message), () -> context.getString(message).equals(dialogText()));
    }

    /** Taps the button of the dialog on screen that reads label (ErrorDialog renumbers its buttons -1, -2, -3). */
    private static void tapDialog(String label) {
        // The dialog's text is read first so that tapping with no dialog showing fails with a
        // clear message.
        assertTrue("no dialog showing", dialogText() != null);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the filter below keeps only a
        // Button whose text equals the label; get() throws if none does.
        UIUtil.errorDialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(label))
                .findFirst().get().performClick();
        // Runs the work the click posted to the main thread, such as closing the dialog or
        // starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity a, int id) {
        // The view must be a TextView (an EditText or Button also qualifies), or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ReplacementServer.Contact contact(String firstName) {
        // Looks up the seeded contact by first name; get() throws if no contact has that name.
        return phone.contacts.stream().filter(x -> x.fname.equals(firstName)).findFirst().get();
    }

    private static ListView openContactPopup(BHNCallerIDSettingsActivity c) {
        c.findViewById(R.id.select_contact_for_cid_notification).performClick();
        // The contact list lives in the most recently shown popup window, not in the activity's
        // views.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ListView);
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is built by the adapter and must be a TextView; the first row whose text
            // equals name is clicked.
            if (((TextView) row).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not in the popup");
    }

    /**
     * The popup's buttons sit beside the list, so they are found from the list's parent view by
     * id.
     */
    private static void popupButton(ListView list, int id) {
        ((View) list.getParent()).findViewById(id).performClick();
    }
}

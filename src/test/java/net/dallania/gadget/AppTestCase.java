package net.dallania.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.activities.BHNMainScreen;
import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.UIUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared ground of the job tests: the replacement server per class, the device, and the ways a person moves on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String USER = "ann@example.com", PASSWORD = "Sunny-42", NUMBER = "5551230001";
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReplacementServer();
        LibUtils.SERVER_URL = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test starts as a fresh process would: no dialog or loading indicator left from the test before (the app
     * keeps them in statics, which outlive a test here), the tabs due for a load as after a device's boot, and
     * Google Play services on the device, so the app registers for push as it does on most phones.
     */
    @Before
    public void startLikeAFreshProcess() {
        UIUtil.errorDialog = null;
        UIUtil.setProgressDialogFragment(null);
        Util.timeContactsRefreshed = Util.timeRecentRefreshed = Util.timeVoiceRefreshed = Util.timeTextMessageRefreshed = 0;
        ShadowSystemClock.advanceBy(Duration.ofMillis(UIUtil.tabRefreshPeriod));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /**
     * Runs the main looper, its clock moving on as the wall clock does, until the condition holds; the app's HTTP
     * thread answers meanwhile.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given class, then creates it as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        idleUntil(type.getSimpleName() + " started", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && i.getComponent() != null;
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The message of the dialog now on screen (the app keeps it in UIUtil.errorDialog), or null. */
    public static String dialogText() {
        Dialog d = UIUtil.errorDialog;
        if (d == null || !d.isShowing()) return null;
        View message = d.findViewById(R.id.uialertmessage);
        if (message == null) message = d.findViewById(android.R.id.message);
        return ((TextView) message).getText().toString();
    }

    /**
     * Clicks a button of the dialog now on screen. The app's dialogs give their buttons the ids
     * DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL, so those are what to pass.
     */
    public static void clickDialog(int which) {
        assertNotNull("no dialog showing", dialogText());
        Dialog d = UIUtil.errorDialog;
        View button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : findButton(d.getWindow().getDecorView(), which);
        assertNotNull("no such button", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findButton(View v, int which) {
        if (v instanceof Button) return v.getId() == which && v.getVisibility() == View.VISIBLE ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findButton(((ViewGroup) v).getChildAt(i), which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text a person can read on the activity, in screen order. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t instanceof EditText && t.getText().length() == 0 ? t.getHint() : t.getText();
            if (s != null && s.length() > 0) out.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Types the user name and password on the login page and taps Log In. */
    public static void submitLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userid)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
    }

    /** Taps the given number in the login page's number list, once the list shows. */
    public static void chooseNumber(LoginActivity login, String number) {
        idleUntil("the number list", () -> login.findViewById(R.id.selectnumberlist) != null
                && ((ListView) login.findViewById(R.id.selectnumberlist)).getCount() > 0);
        ListView list = (ListView) login.findViewById(R.id.selectnumberlist);
        for (int i = 0; i < list.getCount(); i++) {
            if (number.equals(((GetSSONumHttpResponse.PhoneDetail) list.getItemAtPosition(i)).getNumber())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(number + " is not in the number list");
    }

    /** Logs in as a person does, picks the number and lands on the main menu (the agreement is accepted already). */
    public static BHNMainScreen loginToMainMenu(String number) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, USER, PASSWORD);
        chooseNumber(login, number);
        return next(BHNMainScreen.class);
    }
}

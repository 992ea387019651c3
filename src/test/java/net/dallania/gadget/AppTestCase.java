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
import android.os.Handler;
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
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.HttpLooper;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.server.ReplacementServer;
import net.dallania.gadget.utils.UIUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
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
     * Each test ends once the app has finished what it started: its HTTP thread has handed out every request, none
     * of the app's own threads is still at work and the main looper has handled their answers. An answer left in
     * flight would land in the next test, on the statics it reads (refresh times, the controllers' lists and screens).
     * The clock stays put meanwhile, so no delayed work of the app starts anything new.
     */
    @After
    public void letTheAppFinish() throws InterruptedException {
        Handler http = ((Application) RuntimeEnvironment.getApplication()).getHttpHandler();
        AtomicBoolean reached = new AtomicBoolean(true);
        long end = System.currentTimeMillis() + 15000;
        for (int calm = 0; calm < 3; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            boolean still = reached.get() && (http == null || http.getLooper().getQueue().isIdle())
                    && !appThreadAtWork() && shadowOf(Looper.getMainLooper()).isIdle();
            calm = still ? calm + 1 : 0;
            // Runs on the HTTP thread after every request queued before it has been handed to its own thread.
            if (http != null && reached.compareAndSet(true, false) && !http.post(() -> reached.set(true))) {
                reached.set(true); // the HTTP thread has ended
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app's requests to finish");
        }
    }

    /** A thread other than this one running the app's code: a request, a download, a background task. */
    private static boolean appThreadAtWork() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            // A thread of the app's just started has no frames yet (the JVM's own empty ones are daemons).
            if (thread.getValue().length == 0 && !thread.getKey().isDaemon()) return true;
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                // The HTTP thread's own loop and the replacement server do not count.
                if (type.startsWith("net.dallania.gadget.") && !type.startsWith("net.dallania.gadget.server.")
                        && !type.startsWith(HttpLooper.class.getName())) {
                    return true;
                }
            }
        }
        return false;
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
        return awaitTextState(next(BHNMainScreen.class));
    }

    /**
     * 100 ms after the main menu opens the app asks for the number's text state on the login page's behalf; a person
     * takes longer than that to tap on, so its answer is in before the next step.
     */
    public static BHNMainScreen awaitTextState(BHNMainScreen main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idleUntil("the number's text state",
                () -> DataController.getCommonController().getLoginSelectedPhone().getSmsState() != -1);
        return main;
    }
}

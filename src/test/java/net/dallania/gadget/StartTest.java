/*
 * Checks the launcher start: left to run, the splash hands over to LoginActivity, whose user id
 * field and login label show; backed out of and destroyed, it starts no activity within a second
 * of looper time.
 */
package net.dallania.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The start: the manifest's launcher activity runs past the splash; the run prints the screen that shows. */
public class StartTest extends AppTestCase {
    @Test
    public void splashHandsOverToLogin() {
        // setup() takes the splash through create, start and resume; next() then moves the main
        // looper's clock in 10 ms steps until the login intent appears.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        String text = screenText(login);
        System.out.println("Screen: " + login.getClass().getSimpleName() + "\n" + text);
        assertEquals(View.VISIBLE, login.findViewById(R.id.userid).getVisibility());
        assertTrue(text.contains(login.getString(R.string.login)));
    }

    @Test
    public void leavingDuringTheSplashOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // With the splash destroyed, a second of looper time lets any work it posted run; none of
        // that work may start a screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

package net.dallania.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.activities.LoginActivity;
import net.dallania.gadget.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the manifest's launcher activity runs past the splash; the run prints the screen that shows. */
public class StartTest extends AppTestCase {
    @Test
    public void splashHandsOverToLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        String text = screenText(login);
        System.out.println("Screen: " + login.getClass().getSimpleName() + "\n" + text);
        assertEquals(View.VISIBLE, login.findViewById(R.id.userid).getVisibility());
        assertTrue(text.contains(login.getString(R.string.login)));
    }
}

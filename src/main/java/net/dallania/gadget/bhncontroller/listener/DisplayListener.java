package net.dallania.gadget.bhncontroller.listener;

import android.os.Handler;

/**
 * Implemented by the screens that controllers report to: replies arrive on getDisplayHandler(),
 * and updateCommonData(int) carries a spinner type (0-2), a failed left (4) or right (5) panel
 * request, or REFRESH_LOGIN_SCREEN.
 */
public interface DisplayListener {

	public Handler getDisplayHandler();

	public void updateCommonData(int type);
}

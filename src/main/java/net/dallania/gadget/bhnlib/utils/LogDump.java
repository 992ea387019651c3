package net.dallania.gadget.bhnlib.utils;

import net.dallania.gadget.utils.BHNLog;

/**
 * Debug log used by the library classes; goes through BHNLog, so BHNLog.loggingEnabled applies.
 */
public final class LogDump {

	public static void d(String tag, String msg) {
		BHNLog.d(tag, msg);
	}
}

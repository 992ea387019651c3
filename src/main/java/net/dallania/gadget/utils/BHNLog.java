package net.dallania.gadget.utils;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log, all gated by loggingEnabled.
 */
public final class BHNLog {


    /**
     * Public and mutable. Setting it false silences every method here at once.
     */
    public static boolean loggingEnabled = true;
    /**
     * These values match the android.util.Log priority constants.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;


    public BHNLog() {
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        // Empty tags and messages are logged as a placeholder rather than as blank text. A null
        // tag or message throws at isEmpty before any logging.
        if (tag.isEmpty()) {
            tag = "** empty **";
        }
        if (msg.isEmpty()) {
            msg = "** empty **";
        }
        // The check comes after the substitution, so empty arguments are still rewritten when
        // logging is off.
        if (loggingEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (tag.isEmpty()) {
            tag = "** empty **";
        }
        if (msg.isEmpty()) {
            msg = "** empty **";
        }
        if (loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Send an {@link #INFO} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (tag.isEmpty()) {
            tag = "** empty **";
        }
        if (msg.isEmpty()) {
            msg = "** empty **";
        }
        if (loggingEnabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (tag.isEmpty()) {
            tag = "** empty **";
        }
        if (msg.isEmpty()) {
            msg = "** empty **";
        }
        if (loggingEnabled) {
            Log.w(tag, msg);
        }
    }

    /*
    * Send an {@link #ERROR} log message.
    * @param tag Used to identify the source of a log message.  It usually identifies
    *        the class or activity where the log call occurs.
    * @param msg The message you would like logged.
    */
    public static void e(String tag, String msg) {
        if (tag.isEmpty()) {
            tag = "** empty **";
        }
        if (msg.isEmpty()) {
            msg = "** empty **";
        }
        if (loggingEnabled) {
            Log.e(tag, msg);
        }
    }
}

/*
 * Forwards each message to android.util.Log at a fixed level: log, debug and dump at debug; info
 * and logInfo at info; warn at warn; error and logError at error; verbose and trace at verbose.
 */
package app.quote4;

import android.util.Log;

/**
 * The app's log: every call names a tag and a message.
 */
public class AppLogger {

	public static void log(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", so Log never receives null.
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void trace(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void dump(String tag, String body) {
		Log.d(tag, String.valueOf(body));
	}
}

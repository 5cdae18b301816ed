/*
 * Thin wrappers over android.util.Log. The overloads that take a Context put the package in front
 * of the message, as in "[my.app] started", and fall back to the bare message when the context is
 * null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, Context context, String msg) {
		Log.i(tag, withPackage(context, msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, Context context, String msg) {
		Log.e(tag, withPackage(context, msg));
	}

	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void logException(Exception e) {
		// Every exception is logged under the fixed tag "Hpns" with its stack trace attached.
		Log.e("Hpns", "exception", e);
	}

	private static String withPackage(Context context, String msg) {
		return context == null ? msg : "[" + context.getPackageName() + "] " + msg;
	}
}

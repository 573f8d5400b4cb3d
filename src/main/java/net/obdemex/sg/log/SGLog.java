/*
 * Sends each log call to Logcat, labelled group.action, and also to the file logger once init has
 * built it. Before init, flush does nothing, archieve returns an empty array and getLogsSize
 * returns 0.
 */
package net.obdemex.sg.log;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Static facade over the file logger ({@link SGLoggerImpl}). Every record also goes to Logcat.
 * Calls made before {@link #init(Context)} reach Logcat only.
 */
public final class SGLog {

	public enum LogGroup { NONE, UI, USER, MLT, AUDIO, HW, NETWORK, STORAGE, SECURITY }

	public enum LogLevel { ERR, LOG, DBG }

	public interface SGLogger {
		void error(LogGroup group, String action, String text, Throwable tr);
		void log(LogGroup group, String action, String text);
		void debug(LogGroup group, String action, String text);
		long getLogsSize();
	}

	private static final String TAG = "SG";

	public static String UserKey;
	public static String SessionId;

	private static SGLoggerImpl logger;

	private SGLog() {
	}

	/**
	 * Each call builds a new SGLoggerImpl, so a second init replaces the first logger instead of
	 * reusing it.
	 */
	public static void init(Context context) {
		logger = new SGLoggerImpl(context);
	}

	public static void flush() {
		if (logger != null) {
			logger.flush();
		}
	}

	public static File[] archieve() {
		return logger == null ? new File[0] : logger.archieve();
	}

	public static long getLogsSize() {
		return logger == null ? 0 : logger.getLogsSize();
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into "null" for Logcat, while the file logger still
		// gets the raw value.
		Log.d(tag, String.valueOf(msg));
		if (logger != null) {
			logger.debug(LogGroup.NONE, tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
		if (logger != null) {
			logger.error(LogGroup.NONE, tag, msg, tr);
		}
	}

	public static void debug(String text) {
		// With no action the Logcat line reads, for example, "NONE.null: text", because null
		// concatenates as "null".
		debug(LogGroup.NONE, null, text);
	}

	public static void debug(LogGroup group, String text) {
		debug(group, null, text);
	}

	public static void debug(LogGroup group, String action, String text) {
		Log.d(TAG, group + "." + action + ": " + text);
		if (logger != null) {
			logger.debug(group, action, text);
		}
	}

	public static void error(String text, Throwable tr) {
		error(LogGroup.NONE, null, text, tr);
	}

	public static void error(LogGroup group, String action, String text, Throwable tr) {
		Log.e(TAG, group + "." + action + ": " + text, tr);
		if (logger != null) {
			logger.error(group, action, text, tr);
		}
	}

	/** Formats the text with String.format only when arguments are given. */
	public static void log(LogGroup group, String action, String format, Object... args) {
		// Without arguments the text is used as is, so a lone % in a plain message is never
		// parsed; log(UI, "TAP", "n=%d", 3) gives "n=3".
		final String text = args == null || args.length == 0 ? format : String.format(format, args);
		Log.i(TAG, group + "." + action + ": " + text);
		if (logger != null) {
			logger.log(group, action, text);
		}
	}
}

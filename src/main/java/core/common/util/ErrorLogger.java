/*
 * Sends exceptions and errors to logcat under one tag.
 */
package core.common.util;

import android.util.Log;

public class ErrorLogger {
	public static final String TAG = "ErrorLogger";

	public static void log(Exception ex) {
		// String.valueOf turns a null message into the text "null".
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}

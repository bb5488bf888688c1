/*
 * Writes app messages at debug level and throwables at error level under one shared log tag.
 */
package code.magic.streamlive.libs;

import android.util.Log;

public class Logger {
	private static final String TAG = "StreamLive";

	public static void write(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void write(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}

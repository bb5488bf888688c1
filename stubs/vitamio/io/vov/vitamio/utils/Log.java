/*
 * Stand-in for Vitamio's logger (see Vitamio.java); it writes to Android's log.
 */
package io.vov.vitamio.utils;

public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}

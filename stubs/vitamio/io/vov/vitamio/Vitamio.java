/*
 * Stand-in for the Vitamio player library, which no registry serves. It decodes and renders
 * nothing; it only lets the app's player code run. Only the members the app calls are here.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /** The stand-in needs no native libraries, so it is always ready. */
    public static boolean isInitialized(Context context) {
        return true;
    }
}

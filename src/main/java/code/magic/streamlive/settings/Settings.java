/*
 * Wraps the app's default SharedPreferences with typed getters and setters that write
 * synchronously through commit, and load must run before any of them.
 */
package code.magic.streamlive.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

	/**
	 * Stays null until load, so getters return their default and setters do nothing.
	 */
	private SharedPreferences preferences = null;

	public void load(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Unlike the other methods this does not check for null, so calling it before load throws
	 * NullPointerException.
	 */
	public void reset() {
		preferences.edit().clear().commit();
	}

	public boolean get(String key, boolean defaultValue) {
		return preferences != null ? preferences.getBoolean(key, defaultValue)
				: defaultValue;
	}

	public String get(String key, String defaultValue) {
		return preferences != null ? preferences.getString(key, defaultValue)
				: defaultValue;
	}

	public int get(String key, int defaultValue) {
		return preferences != null ? preferences.getInt(key, defaultValue)
				: defaultValue;
	}

	/**
	 * Each set opens its own editor and commits a single key.
	 */
	public void set(String key, int value) {
		if (preferences != null)
			preferences.edit().putInt(key, value).commit();
	}

	public void set(String key, String value) {
		if (preferences != null)
			preferences.edit().putString(key, value).commit();
	}

	public void set(String key, boolean value) {
		if (preferences != null)
			preferences.edit().putBoolean(key, value).commit();
	}
}

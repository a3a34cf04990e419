package com.belmetix.mobile.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Registration data kept in the SharedPreferences file of the given name, so it survives
 * restarts. put() takes effect with commit(); clear() takes effect at once.
 */
public class RegistrationStorage {

	private SharedPreferences prefs;

	/**
	 * Holds puts not yet committed; null when nothing is pending.
	 */
	private SharedPreferences.Editor editor = null;

	public RegistrationStorage(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		// All puts up to the next commit() share one editor and are written together.
		if (editor == null) {
			editor = prefs.edit();
		}
		editor.putString(key, value);
	}

	/**
	 * Returns null when nothing is stored under key.
	 */
	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}

	public void clear() {
		// Discards uncommitted puts as well, so they are not written by a later commit().
		editor = null;
		prefs.edit().clear().commit();
	}

	public Set<String> keys() {
		// Lists only committed keys.
		return prefs.getAll().keySet();
	}
}

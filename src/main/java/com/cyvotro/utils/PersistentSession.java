package com.cyvotro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server session key of the signed-in user, kept in SharedPreferences. It is written before
 * the app starts (PREFS file, KEY entry); the app only reads it.
 */
public class PersistentSession {
	public static final String PREFS = "cyvotro_session";
	public static final String KEY = "session_key";

	private SharedPreferences mPrefs;

	public PersistentSession(Context context) {
		// The file name must match the one the writer used, or GetSession finds nothing and
		// returns "". MODE_PRIVATE limits the file to this app.
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored session key, or "" when none is stored. */
	public String GetSession() {
		return mPrefs.getString(KEY, "");
	}
}

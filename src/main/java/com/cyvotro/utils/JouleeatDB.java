package com.cyvotro.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvotro.account.Account;

/**
 * Local database with the account table. One row per account; the signed-in one has isOn 1.
 * The rows are written before the app starts; the app only reads the active one.
 */
public class JouleeatDB extends SQLiteOpenHelper {
	public static final String DB_NAME = "jouleeat.db";
	/**
	 * Raising DB_VERSION calls onUpgrade, which changes nothing, so any schema change needs code
	 * there.
	 */
	static final int DB_VERSION = 1;

	public static final String TABLE_ACCOUNT = "account";
	public static final String COL_USER_ID = "UserID";
	public static final String COL_USER_NAME = "UserName";
	public static final String COL_BUSINESS_NAME = "BusinessName";
	public static final String COL_DEVICE_TOKEN = "DeviceToken";
	public static final String COL_IS_ON = "isOn";
	public static final String COL_REG_TYPE = "RegType";

	public JouleeatDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key and no uniqueness, so the schema itself does not stop several rows
		// from having isOn 1.
		db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " ("
				+ COL_USER_ID + " TEXT, "
				+ COL_USER_NAME + " TEXT, "
				+ COL_BUSINESS_NAME + " TEXT, "
				+ COL_DEVICE_TOKEN + " TEXT, "
				+ COL_IS_ON + " INTEGER NOT NULL DEFAULT 0, "
				+ COL_REG_TYPE + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/** The account whose isOn is 1, or null when there is none. */
	public Account getActiveAccount() {
		SQLiteDatabase db = getReadableDatabase();
		// The limit "1" returns at most one row. With no ORDER BY, which row comes first when
		// several have isOn 1 is not defined.
		Cursor c = db.query(TABLE_ACCOUNT, null, COL_IS_ON + " = ?", new String[] { "1" },
				null, null, null, "1");
		try {
			if (!c.moveToFirst()) return null;
			Account account = new Account();
			// getColumnIndexOrThrow throws IllegalArgumentException if the column is missing from
			// the table.
			account.UserID = c.getString(c.getColumnIndexOrThrow(COL_USER_ID));
			account.UserName = c.getString(c.getColumnIndexOrThrow(COL_USER_NAME));
			account.BusinessName = c.getString(c.getColumnIndexOrThrow(COL_BUSINESS_NAME));
			account.DeviceToken = c.getString(c.getColumnIndexOrThrow(COL_DEVICE_TOKEN));
			account.isOn = c.getInt(c.getColumnIndexOrThrow(COL_IS_ON));
			account.RegType = c.getInt(c.getColumnIndexOrThrow(COL_REG_TYPE));
			return account;
		} finally {
			// Runs on every path, including the early null return.
			c.close();
		}
	}
}

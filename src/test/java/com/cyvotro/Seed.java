package com.cyvotro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvotro.stub.StandInServer;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The input the app reads before it starts (the signed-in account in JouleeatDB and its session
 * key), the stand-in server on its seed data, and waiting for the app's requests.
 */
public class Seed {
	/**
	 * Tests compare intent extras against USER and put SESSION into server URLs.
	 */
	public static final String USER = "alice@mail.example";
	public static final String SESSION = "alice-key";

	public static StandInServer signIn(Context context) {
		// Drops any database handle kept in the static by an earlier test, so the app opens the
		// database again with the row below.
		JouleeatGlobal.jDB = null;
		ContentValues row = new ContentValues();
		row.put(JouleeatDB.COL_USER_ID, USER);
		row.put(JouleeatDB.COL_USER_NAME, "Alice");
		row.put(JouleeatDB.COL_IS_ON, 1);
		JouleeatDB db = new JouleeatDB(context);
		db.getWritableDatabase().insert(JouleeatDB.TABLE_ACCOUNT, null, row);
		db.close();
		// commit writes at once, so the key is there before any activity starts; apply could still
		// be pending.
		context.getSharedPreferences(PersistentSession.PREFS, Context.MODE_PRIVATE).edit()
				.putString(PersistentSession.KEY, SESSION).commit();
		StandInServer server = StandInServer.start();
		// reset puts the server back on its seed data whatever earlier tests changed, so counts
		// asserted in tests hold.
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (the app's requests run on real threads). */
	public static void await(BooleanSupplier condition) {
		// At most 1000 rounds of 10 ms each, about 10 seconds, before the check below fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle, so callbacks posted as the condition became true have run before the
		// final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A finger's drag on a view, from y to y (a pull down when it goes down). */
	public static void drag(View view, int from, int to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		// 40 moves 10 ms apart, then the up at 410 ms; from 10 to 2000 each step adds 1990 * i /
		// 40 in integer math, 49 or 50 px.
		for (int i = 1; i <= 40; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 40, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 100, to, 0));
	}

	/** Whether a view shows: it and each view it stands in are visible. */
	public static boolean shown(View view) {
		// Walks up until the root, whose parent is a ViewParent that is not a View; any hidden
		// ancestor hides the view.
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.getVisibility() != View.VISIBLE) return false;
		}
		return true;
	}

	/** The texts of the shown TextViews under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A hidden view's children are skipped even when they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) return out;
		// Empty TextViews add nothing, so lists compared by tests hold only shown words.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}

/*
 * Sends a GCM push all the way through. push broadcasts the receive intent with the message and
 * idles the main looper so the receiver runs and starts the service. It then builds
 * GCMIntentService, calls onHandleIntent with that same started intent, and reads the notification
 * posted under the given id. The tests check each message head's id and text, and that the
 * notification opens TabActivity on tab 1 for the signed-in user.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvotro.views.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push goes through the receiver to GCMIntentService, is posted, and opens the market tab. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app;

	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		Seed.signIn(app);
	}

	/** Broadcasts the push as GCM does, runs the service that the receiver starts; the notification under id. */
	Notification push(String msg, int id) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cyvotro").putExtra("msg", msg));
		// The broadcast is delivered on the main looper; without idling, no service would have
		// been started yet.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// onHandleIntent runs on the test thread instead of a worker thread, so the notification
		// is already posted when it returns.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static CharSequence text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void eachPushTypePostsItsText() {
		// Each entry is the message, the expected id and the expected text. The letter after '@'
		// picks the type, so "@LBob@@7" is posted under id 4.
		String[][] types = {
				{"@UBob@@7", "1", "Bob uploaded a new photo."},
				{"@BBob@@7", "2", "Bob bought your photo."},
				{"@LBob@@7", "4", "Bob liked your photo."},
				{"@FBob", "8", "Bob started following you."},
				{"@MBob@@3", "16", "Bob posted a new mission."},
				{"@N", "32", "There is a new notice."},
				{"@E@@3", "34", "Mission expired."},
				{"@R@@3", "35", "Points refunded."},
				{"@S@@3", "36", "selected your photo."},
				{"@A@@3", "38", "applied to your mission."}};
		for (String[] t : types) {
			// The message is also the assertion message, so a failing entry names its push.
			assertEquals(t[0], t[2], String.valueOf(text(push(t[0], Integer.parseInt(t[1])))));
		}
		// an unknown head is still posted, under id 0 and without text
		assertNull(text(push("@Zwhat", 0)));
	}

	@Test
	public void theNotificationOpensTheMarketTab() {
		// getSavedIntent unwraps the content PendingIntent, so its intent can be built into a
		// TabActivity.
		Intent open = shadowOf(push("@LBob@@7", 4).contentIntent).getSavedIntent();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, open).setup().get();
		assertEquals(1, tabs.mTabHost.getCurrentTab());
		assertEquals(Seed.USER, tabs.getSupportFragmentManager().findFragmentByTag("1").getArguments().getString("userid"));
	}
}

package com.cyvotro.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.MyApplication;
import com.cyvotro.NotificationActivity;
import com.cyvotro.R;
import com.cyvotro.Seed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older notification list, opened by my missions' notifications button; a tap marks a row read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
		MyMissionsTest.locate();
	}

	/**
	 * Opens the list as a member does, through my missions' notifications button, then waits for
	 * the adapter, which is set only once the server's reply has come.
	 */
	NotificationActivity open() {
		MyJouleFragment missions = MyMissionsTest.myMissions();
		missions.getActivity().findViewById(R.id.noti_action).performClick();
		NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
				shadowOf(missions.getActivity()).getNextStartedActivity()).setup().get();
		Seed.await(() -> list.getListAdapter() != null);
		return list;
	}

	@Test
	public void aTappedRowIsMarkedReadAndKeepsItsTwoLines() throws Exception {
		NotificationActivity list = open();
		// The seed leaves 12 notifications unread; the tap below takes the badge to 11.
		assertEquals(12, MyApplication.getBadgeCount());
		ListView view = list.getListView();
		// row 5 is the unread notice "Maintenance;The service stops on Sunday 02:00 for one hour"
		View row = view.getAdapter().getView(5, null, view);
		TextView title = row.findViewById(R.id.joule_title);
		assertEquals("Maintenance\nThe service stops on Sunday 02:00 for one hour", title.getText().toString());
		view.performItemClick(row, 5, 5);
		assertEquals("Maintenance\nThe service stops on Sunday 02:00 for one hour", title.getText().toString());
		assertEquals(Color.GRAY, title.getCurrentTextColor());
		assertEquals(11, MyApplication.getBadgeCount());

		// the server keeps it: opened again, the list counts one unread less and shows the row read
		Seed.await(() -> MyInfoTest.get("https://app.example/mobile/xml/get_notification.php?session_key=" + Seed.SESSION)
				.matches(".*<notification><no>6</no>((?!</notification>).)*<is_readed>1</is_readed></notification>.*"));
		// Opened afresh, so the count and the grey row come from the server, not from the screen
		// tapped before.
		list = open();
		assertEquals(11, MyApplication.getBadgeCount());
		title = list.getListView().getAdapter().getView(5, null, view).findViewById(R.id.joule_title);
		assertEquals(Color.GRAY, title.getCurrentTextColor());

		// a refused page leaves the "more" row to tap again
		ListView more = list.getListView();
		TabsTest.session("unknown-key");
		// Position 20 follows the first 20 rows, so it is the "more" row.
		more.performItemClick(null, 20, 20);
		// Lets the refused reply arrive and be handled before the good key is put back.
		TabsTest.settle();
		TabsTest.session(Seed.SESSION);
		more.performItemClick(null, 20, 20);
		Seed.await(() -> more.getAdapter().getCount() == 22);
	}
}

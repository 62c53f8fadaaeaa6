/*
 * Reaches the my missions screen through the my info tab's row 3, using MyInfoTest's helpers, and
 * checks its four lists, child fragments of the missions fragment tagged "1" to "4". titles waits
 * until a tab's adapter has rows and then builds each row to read its title. One test walks every
 * tab and opens a mission from the last one. The other fills the submitted tab past one page
 * through direct server requests and checks that a refused page can be asked for again. It also
 * checks that a refresh after the server drops a mission reloads just the first page.
 */
package com.cyvotro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.R;
import com.cyvotro.Seed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My info row 3 opens my missions, four tabs by state; a row opens the mission. */
@RunWith(RobolectricTestRunner.class)
public class MyMissionsTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
		// Done before any activity is built, so the place is already known when the lists bind
		// their rows.
		MyMissionsTest.locate();
	}

	/** The device's last known place (NotifyAdapter measures distances from it). */
	static void locate() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Fixed coordinates keep any distance shown in a row the same on every run.
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		// Stamped with the current time, like a fresh fix.
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first; the simulated fix then becomes the manager's last known
		// location for it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
	}

	static MyJouleFragment myMissions() {
		// Row 3 of the my info list starts MyCyvotroActivity, and the intent it starts is the one
		// built here.
		MyCyvotroActivity activity = Robolectric.buildActivity(MyCyvotroActivity.class, MyInfoTest.row(MyInfoTest.myInfo(), 3)).setup().get();
		// The missions fragment is taken as the activity's first fragment.
		return (MyJouleFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	static MyJouleListFragment tab(MyJouleFragment missions, String tag) {
		// Looks the tab up by tag; a tab not yet shown may have no fragment, so this can return
		// null.
		return (MyJouleListFragment) missions.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The titles the tab's list shows, once it has loaded. */
	static List<String> titles(MyJouleFragment missions, String tag) {
		// Waits for the fragment, its adapter and at least one row; an empty tab would never pass,
		// so this helper is only for tabs with rows.
		Seed.await(() -> tab(missions, tag) != null && tab(missions, tag).getListAdapter() != null && tab(missions, tag).getListAdapter().getCount() > 0);
		ListView list = tab(missions, tag).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter rather than taken from the list's children, so rows
			// off screen are read too.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.joule_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void eachTabListsItsStateAndARowOpensTheMission() {
		MyJouleFragment missions = myMissions();
		assertEquals(List.of("My cat portrait"), titles(missions, "1"));
		// the title starts right of the notifications button that the badge has wrapped
		int[] button = new int[2], title = new int[2];
		View noti = missions.getActivity().findViewById(R.id.noti_action);
		noti.getLocationOnScreen(button);
		missions.getActivity().findViewById(R.id.title).getLocationOnScreen(title);
		// Compares screen x positions: the title's left edge must lie at or past the button's
		// right edge.
		assertTrue(title[0] >= button[0] + noti.getWidth());
		// the row shows the poster's icon, and none of a mission row's views
		View row = tab(missions, "1").getListAdapter().getView(0, null, null);
		// The row was built with a null parent, outside any list.
		ImageView icon = row.findViewById(R.id.icon_smart_image);
		assertTrue(Seed.shown(icon));
		assertFalse(Seed.shown(row.findViewById(R.id.user_icon)) || Seed.shown(row.findViewById(R.id.trans_button)));
		Drawable placeholder = icon.getDrawable();
		// The icon's image must replace the one it had when the row was built, which shows its
		// load finished.
		Seed.await(() -> icon.getDrawable() != placeholder);
		// Switching tabs creates that tab's fragment, which titles then waits for.
		missions.mTabHost.setCurrentTab(1);
		assertEquals(List.of("Rainy street"), titles(missions, "2"));
		missions.mTabHost.setCurrentTab(2);
		assertEquals(List.of("Sunset over the river", "Street shot 2", "People shot 4", "Bus stop at dawn"), titles(missions, "3"));
		missions.mTabHost.setCurrentTab(3);
		assertEquals(List.of("Bibimbap close-up", "Market vendor"), titles(missions, "4"));

		ListView list = tab(missions, "4").getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(missions.getActivity()).getNextStartedActivity();
		assertEquals(JobDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The first row of tab 4 carries mission 129, passed as a string extra.
		assertEquals("129", intent.getStringExtra("joule_id"));
	}

	@Test
	public void aTabPagesAgainAfterARefusedPageAndARefreshRedrawsIt() throws Exception {
		// alice applies to every open mission she may: 27 submitted, two pages
		for (int pic = 102; pic <= 126; pic++) {
			// Sends 25 applications, pictures 102 through 126, each as a multipart post with one
			// image part.
			HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/mobile/xml/apply_market_new.php?points=10&session_key=" + Seed.SESSION + "&pic_no=" + pic).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"img_0\"; filename=\"a.jpg\"\r\n\r\nx\r\n--b--\r\n".getBytes());
			// Reading the response code sends the request and waits for the reply; the body is not
			// read.
			c.getResponseCode();
		}
		MyJouleFragment missions = myMissions();
		missions.mTabHost.setCurrentTab(2);
		// Waits only for an adapter, not for rows, since the refresh below sets the data that is
		// checked.
		Seed.await(() -> tab(missions, "3") != null && tab(missions, "3").getListAdapter() != null);
		MyJouleListFragment submitted = tab(missions, "3");
		ListView list = submitted.getListView();
		// the refresh button reloads the shown tab
		View refresh = missions.getActivity().findViewById(R.id.upload_action);
		refresh.performClick();
		TabsTest.settle();
		// 21 rows: a first page of 20 plus the More row.
		assertEquals(21, list.getCount());

		// a refused page leaves the "more" row to tap again
		TabsTest.session("unknown-key");
		// With a refused session the page fails, and settle lets that failure finish before the
		// session is restored.
		list.performItemClick(null, 20, 20);
		TabsTest.settle();
		TabsTest.session(Seed.SESSION);
		// Position 20 still holds the More row, so the second tap loads the rest, 27 items in all.
		list.performItemClick(null, 20, 20);
		Seed.await(() -> submitted.mArrayList.size() == 27);

		// bob picks a winner of 101: a refresh of the drawn list gives a first page without it, which scrolls to its end
		new URL("https://app.example/mobile/xml/select_photo.php?session_key=bob-key&pic_no=101&applied_no=32&applied_userid=3&email=bob@mail.example").openStream().close();
		// The selection above, made as another user, takes mission 101 out of the list; measuring
		// and laying out at 480 by 800 gives the list drawn rows before the refresh swaps its
		// data.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		refresh.performClick();
		// Back to a single page of 20 after the refresh.
		Seed.await(() -> submitted.mArrayList.size() == 20);
		// Scrolls 40 steps of 200 pixels, 8000 in all, well past the end; the count read right
		// after is still 21.
		for (int i = 0; i < 40; i++) {
			list.scrollListBy(200);
		}
		assertEquals(21, list.getCount());
		// Checks the reloaded data itself, not only its size.
		assertFalse(TabsTest.column(submitted.mArrayList, "joule_id").contains("101"));
	}
}

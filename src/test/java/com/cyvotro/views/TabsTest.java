package com.cyvotro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyvotro.R;
import com.cyvotro.Seed;
import com.cyvotro.StartActivity;
import com.cyvotro.StartTest;
import com.cyvotro.utils.PersistentSession;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The four tabs that load from the server: missions, market, notifications, my info. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/**
	 * Switches to the tab and runs the main looper, so the tab's fragment is attached before it is
	 * looked up.
	 */
	static TabActivity tab(int index) {
		TabActivity tabs = StartTest.start();
		tabs.mTabHost.setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** The three pages of a tab's ViewPager, all made. */
	static List<Fragment> pages(TabActivity tabs, String tab) {
		// Moving the pager to page 2 and idling makes its pages. They are then found by the tag
		// FragmentPagerAdapter gives each position.
		Fragment host = tabs.getSupportFragmentManager().findFragmentByTag(tab);
		((android.support.v4.view.ViewPager) host.getView().findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> pages = new ArrayList<Fragment>();
		for (int i = 0; i < 3; i++) {
			pages.add(host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i));
		}
		return pages;
	}

	/**
	 * One value per row, in list order; a row without the key gives null.
	 */
	static List<String> column(List<HashMap<String, String>> rows, String key) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			out.add(row.get(key));
		}
		return out;
	}

	@Test
	public void missionListsShowTheirOwnRowsPageAndOpenAMission() throws Exception {
		TabActivity tabs = tab(0);
		List<Fragment> pages = pages(tabs, "0");
		CyvotroFragment open = (CyvotroFragment) pages.get(0), mine = (CyvotroFragment) pages.get(1), finished = (CyvotroFragment) pages.get(2);
		Seed.await(() -> open.adapter != null && mine.adapter != null && finished.adapter != null);

		// The open list holds only state 0, and the finished list only 2 or 3.
		assertTrue(column(open.mArrayList, "state").stream().allMatch("0"::equals));
		assertTrue(column(finished.mArrayList, "state").stream().allMatch(s -> s.equals("2") || s.equals("3")));
		// alice applied to 101 and posted 127; 102 is bob's and she has not applied to it
		assertTrue(column(mine.mArrayList, "pic_no").containsAll(List.of("101", "127")));
		assertFalse(column(mine.mArrayList, "pic_no").contains("102"));

		// 20 rows and the "more" row.
		assertEquals(21, open.adapter.getCount());
		ListView list = open.getListView();
		// a mission row shows its Translate button, and no my-missions row's image
		View row0 = open.adapter.getView(0, null, list);
		assertTrue(Seed.shown(row0.findViewById(R.id.trans_button)));
		assertFalse(Seed.shown(row0.findViewById(R.id.icon_smart_image)));
		// Position 20 is the "more" row. It is tapped twice, the second time while the page is
		// still on its way, and the list must still end with exactly mTotalCount rows.
		list.performItemClick(null, 20, 20);
		// a second tap while the page is on its way asks for nothing more
		list.performItemClick(null, 20, 20);
		Seed.await(() -> open.mArrayList.size() > 20);
		settle();
		// Every row is loaded, so no "more" row remains.
		assertEquals(open.mTotalCount, open.mArrayList.size());
		assertEquals(open.mArrayList.size(), open.adapter.getCount());

		HashMap<String, String> row = open.mArrayList.get(3);
		list.performItemClick(null, 3, 3);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(JobDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(row.get("pic_no"), intent.getStringExtra("pic_no"));
		assertEquals(row.get("item_desc"), intent.getStringExtra("item_desc"));
		// A plain row tap sends no is_translate extra.
		assertNull(intent.getStringExtra("is_translate"));
	}

	@Test
	public void marketGridsPageRefreshAndSearchAHashtag() throws Exception {
		TabActivity tabs = tab(1);
		List<Fragment> pages = pages(tabs, "1");
		GridFragment liked = (GridFragment) pages.get(0), sold = (GridFragment) pages.get(1), added = (GridFragment) pages.get(2);
		// Waits until each grid has its first page.
		Seed.await(() -> liked.mCurrentPage == 1 && sold.mCurrentPage == 1 && added.mCurrentPage == 1);
		List<String> first = column(added.mArrayList, "image_no");
		assertEquals(20, first.size());
		// Each grid loads its own list.
		assertNotEquals(column(liked.mArrayList, "image_no"), first);
		assertNotEquals(column(sold.mArrayList, "image_no"), first);

		// a pull reloads the first page; the grid is dragged while the reply is on its way
		List<String> liked1 = column(liked.mArrayList, "image_no");
		// A drag from y 10 to y 800 on the refresh layout is the pull.
		Seed.drag(liked.getView().findViewById(R.id.refresh_layout), 10, 800);
		Seed.drag(liked.getView().findViewById(R.id.gridview), 230, 10);
		settle();
		assertEquals(liked1, column(liked.mArrayList, "image_no"));

		// scrolled to its end, the grid asks for the next page of its own list
		added.scrollListener.onScroll(null, 16, 4, 20);
		Seed.await(() -> added.mCurrentPage == 2);
		assertEquals(40, added.mArrayList.size());
		// Page 2 brings rows that are not on page 1.
		assertFalse(first.contains(added.mArrayList.get(20).get("image_no")));

		// a search sent while the next page is on its way shows the search's photos alone
		added.scrollListener.onScroll(null, 36, 4, 40);
		((SearchView) added.getView().findViewById(R.id.searchView)).setQuery("#cat", true);
		Seed.drag(added.getView().findViewById(R.id.gridview), 230, 10);
		// 36 + 4 = 40 asked for page 3 just before the search. Its late reply must not add to the
		// 7 rows the search gives.
		Seed.await(() -> added.nSearch == 1 && added.mCurrentPage == 1 && !added.mArrayList.isEmpty());
		assertEquals(7, added.mArrayList.size());
	}

	@Test
	public void marketTabTakesABadgeWithoutCountAndLetsGoOfItsReceiver() {
		// The controller is kept so the activity can be paused, stopped and destroyed below.
		ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class,
				shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity()).setup();
		c.get().mTabHost.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Both receivers get a badge intent with no count extra, one with each action, and must
		// not throw.
		MarketTabFragment market = (MarketTabFragment) c.get().getSupportFragmentManager().findFragmentByTag("1");
		((BroadcastReceiver) market.Receiver).onReceive(c.get(), new Intent("com.jouleeat.noti.badge"));
		((BroadcastReceiver) ((GridFragment) pages(c.get(), "1").get(0)).Receiver).onReceive(c.get(), new Intent("com.cyvotro.noti.badge"));
		c.pause().stop().destroy();
		// After destroy, the market tab's receiver must no longer be registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == market.Receiver));
	}

	/** The older map (JouleMapFragment, hosted by nothing) opens where no location is known yet. */
	@Test
	public void olderMapOpensWithNoKnownLocation() throws Exception {
		// A bare FragmentActivity is the host; the test needs only the map's view to come up.
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		JouleMapFragment map = new JouleMapFragment();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
		settle();
		assertTrue(map.getView().findViewById(R.id.google_map) != null);
	}

	@Test
	public void notificationsRefreshWithANewOneAndPage() throws Exception {
		TabActivity tabs = tab(3);
		NotiFragment noti = (NotiFragment) tabs.getSupportFragmentManager().findFragmentByTag("3");
		Seed.await(() -> noti.adapter != null);
		assertEquals(21, noti.adapter.getCount());

		// another member (Erin) follows alice: the server adds a notification, a pull shows it first
		new URL("https://app.example/mobile/xml/follow_user.php?session_key=user05-key&user_no=1").openStream().close();
		// The follow above is sent as user05 with user_no=1, so the server holds a new
		// notification before the pull.
		ListView list = noti.getListView();
		Seed.drag(noti.getView().findViewById(R.id.refresh_layout), 10, 800);
		// the list is drawn again while the reply is on its way
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		Seed.await(() -> !noti.mArrayList.isEmpty());
		assertEquals("Erin", noti.mArrayList.get(0).get("username"));
		// Still 20 rows and the "more" row after the refresh.
		assertEquals(21, noti.adapter.getCount());

		// a refused page leaves the "more" row to tap again, and a tap while a page is on its way breaks nothing
		session("unknown-key");
		list.performItemClick(null, 20, 20);
		// Lets the refused reply be handled before the good key is put back.
		settle();
		session(Seed.SESSION);
		list.performItemClick(null, 20, 20);
		// A third tap while the page is on its way must break nothing.
		list.performItemClick(null, 20, 20);
		Seed.await(() -> noti.mArrayList.size() > 20);
		assertEquals(26, noti.adapter.getCount());
	}

	@Test
	public void myInfoShowsTheProfileAndPoints() {
		TabActivity tabs = tab(4);
		Seed.await(() -> Seed.texts(tabs.getWindow().getDecorView()).contains("52,300P"));
		assertTrue(Seed.texts(tabs.getWindow().getDecorView()).contains("Alice"));
	}

	/** Runs the main looper once the app's requests sent so far have answered. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * commit, unlike apply, writes before returning, so the key is in place for whatever runs
	 * next.
	 */
	static void session(String key) {
		RuntimeEnvironment.getApplication().getSharedPreferences(PersistentSession.PREFS, Context.MODE_PRIVATE).edit()
				.putString(PersistentSession.KEY, key).commit();
	}

	@Test
	public void aRefusedRequestLeavesTheScreenAsItWas() throws Exception {
		TabActivity tabs = tab(0);
		CyvotroFragment open = (CyvotroFragment) pages(tabs, "0").get(0);
		Seed.await(() -> open.adapter != null);
		session("unknown-key");
		open.getListView().performItemClick(null, 20, 20);
		settle();
		// The refused page adds no row, and the "more" row stays.
		assertEquals(20, open.mArrayList.size());
		assertEquals(21, open.adapter.getCount());

		// an unknown session: the lists stay empty and the profile unshown, and nothing breaks
		tabs = StartTest.start();
		CyvotroFragment none = (CyvotroFragment) pages(tabs, "0").get(0);
		tabs.mTabHost.setCurrentTab(4);
		settle();
		// No page arrived, so no adapter was set.
		assertNull(none.adapter);
		assertFalse(Seed.texts(tabs.getWindow().getDecorView()).contains("Alice"));

		// the refused page, asked again once the server answers, comes
		session(Seed.SESSION);
		// The tab from the first start is used again; its "more" row works once the key is good.
		open.getListView().performItemClick(null, 20, 20);
		Seed.await(() -> open.mArrayList.size() > 20);
	}
}

/*
 * Drives the user page activity against the server the app talks to, with every test signed in
 * first by signIn. Each test opens a page through open, which waits until the photo grid's adapter
 * has photos, and reads labels by view id through text. The tests check the profile counts and the
 * grid, and that a pull-down refresh empties the grid and then refills it. They check that the
 * follow button flips the follower count and its label and that the server's own reply agrees.
 * They also check that the follower and following buttons start list screens whose rows page and
 * open users.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.views.OriginalViewActivity;
import com.cyvotro.views.UserActivity;
import com.cyvotro.views.UserListActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user's page: profile, photos and refresh, follow and unfollow, followers and following lists. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

	@Before
	public void signIn() {
		// Runs before each test, so every page these tests build starts signed in.
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/** A user's page as the photo view and the user lists start it, once its photos have loaded. */
	static UserActivity open(String userNo) {
		// The number goes in the user_id extra as a string, the same key the followers list puts
		// on the intent it starts, as the list test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("user_id", userNo);
		// setup() runs create, start and resume, so the page has begun its load by the time it
		// returns; the photos arrive later, hence the wait below.
		UserActivity page = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		// The wait ends only on a non-empty grid, so open suits only users that have photos, users
		// 1 and 2 here.
		Seed.await(() -> photos(page) > 0);
		return page;
	}

	static GridView grid(UserActivity page) {
		return (GridView) page.findViewById(R.id.gridview);
	}

	static int photos(UserActivity page) {
		// Counts through the adapter, which can differ from the GridView's own count until the
		// grid is notified; the refresh test checks both.
		return grid(page).getAdapter().getCount();
	}

	static String text(UserActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Bob's page as the server has it now: followers and the follow button's word. */
	static String bob() {
		// Builds a fresh page, so the counts come from a new fetch rather than from the page the
		// test clicked on.
		UserActivity page = open("2");
		// Follower count, then button label: after an unfollow this gives "20 Follow".
		return text(page, R.id.btn2) + " " + text(page, R.id.edit_action);
	}

	/** Whether the server has Alice following Bob. */
	static boolean aliceFollowsBob() {
		// Asks the server directly with the tests' session and user number 2, so the app's own
		// state plays no part.
		try (InputStream in = new URL("https://photoshare.example/mobile/xml/get_user_info.php?session_key=" + Seed.SESSION + "&user_no=2").openStream()) {
			// Matches on the raw reply text; the flag written any other way reads as not
			// following.
			return new String(in.readAllBytes(), "UTF-8").contains("<isfollow>1</isfollow>");
		} catch (Exception e) {
			// Failures are rethrown unchecked so the method can sit inside await lambdas.
			throw new RuntimeException(e);
		}
	}

	static List<String> row(ListView list, int position) {
		// Builds the row from the adapter, so it reflects the current data even if the list has
		// not laid out.
		return Seed.texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void theOwnersPageShowsItsPhotosAndARefreshKeepsThem() {
		UserActivity page = open("2");
		assertEquals("Bob", text(page, R.id.title));
		// btn1, btn2 and btn3 read 10, 21 and 2; 10 matches the grid count below, and 21 and 2
		// match the two lists in the list test.
		assertEquals("10 21 2", text(page, R.id.btn1) + " " + text(page, R.id.btn2) + " " + text(page, R.id.btn3));
		assertEquals(10, photos(page));

		// pull the page down
		Seed.drag(page.findViewById(R.id.refresh_layout), 10, 2000);
		// Checked at once, before any wait: the refresh clears the data first, so a grid still
		// holding the old photos fails here.
		assertEquals(0, photos(page));
		// the grid is told its photos are gone
		assertEquals(0, grid(page).getCount());
		// The reload brings back the same ten photos.
		Seed.await(() -> photos(page) == 10);

		// Tapping position 0 opens that photo's full view, whose image_no is 1.
		grid(page).performItemClick(null, 0, 0);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(OriginalViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("image_no"));
	}

	@Test
	public void followThenUnfollowChangesTheCountsAndTheServerKeepsIt() {
		UserActivity page = open("2");
		Button follow = (Button) page.findViewById(R.id.edit_action);
		// User 2 starts out followed by the signed-in user: 21 followers and an Unfollow label.
		assertEquals("21 Unfollow", text(page, R.id.btn2) + " " + follow.getText());

		// Count and label change on the click itself, before the server answers; the await that
		// follows waits for the server.
		follow.performClick();
		assertEquals("20 Follow", text(page, R.id.btn2) + " " + follow.getText());
		Seed.await(() -> !aliceFollowsBob());
		// bob() builds a new page, so this checks what a reload shows.
		assertEquals("20 Follow", bob());

		follow.performClick();
		assertEquals("21 Unfollow", text(page, R.id.btn2) + " " + follow.getText());
		Seed.await(() -> aliceFollowsBob());
		assertEquals("21 Unfollow", bob());
		// each click's thread ends once its request is done
		Seed.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(UserActivity.class.getName() + "$")));
	}

	@Test
	public void theFollowersAndFollowingListsPageAndARowOpensThatUser() {
		UserActivity page = open("2");
		// btn2, the follower count, starts the list with flag 1.
		page.findViewById(R.id.btn2).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("flag"));
		UserListActivity followers = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		ListView list = followers.getListView();
		// 21 rows: a first page of 20 followers plus a More row at position 20.
		Seed.await(() -> list.getAdapter().getCount() == 21);
		assertEquals("[Followers]", Seed.texts(followers.findViewById(R.id.title)).toString());
		assertEquals("[Zoe]", row(list, 0).toString());
		assertEquals("[More]", row(list, 20).toString());

		// Tapping More loads the next page; the count stays 21 because the single follower it
		// brings takes the More row's place.
		list.performItemClick(null, 20, 20);
		Seed.await(() -> row(list, 20).contains("Alice"));
		assertEquals(21, list.getAdapter().getCount());
		// Position 20 now holds a user row, so the same tap opens that user's page, user 1.
		list.performItemClick(null, 20, 20);
		intent = shadowOf(followers).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("user_id"));

		// btn3, the following count, starts a list of two rows with no More row.
		page.findViewById(R.id.btn3).performClick();
		UserListActivity following = Robolectric.buildActivity(UserListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		ListView list2 = following.getListView();
		Seed.await(() -> list2.getAdapter().getCount() == 2);
		assertEquals("[Carol] [Alice]", row(list2, 0) + " " + row(list2, 1));
	}

	@Test
	public void onesOwnPageShowsNoFollowButton() {
		// User 1 is the user these tests sign in as, so this is one's own page.
		UserActivity page = open("1");
		assertEquals("Alice", text(page, R.id.title));
		assertEquals(View.GONE, page.findViewById(R.id.edit_action).getVisibility());
	}
}

/*
 * Drives JobDetailActivity against the server data that Seed.signIn resets before each test. Each
 * test opens the detail with one intent extra (pic_no, joule_id, or the extras the translate
 * button sends) and waits until the applicants list has an adapter. It then clicks rows, headers
 * and buttons and checks the texts on screen. The app's requests run on real threads, so any check
 * that depends on a reply is wrapped in Seed.await. Some checks also read the server's own reply
 * through get, so the stored state is tested as well as the screen.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.views.ApplyListAdapter;
import com.cyvotro.views.ExImageActivity;
import com.cyvotro.views.JobDetailActivity;
import com.cyvotro.views.TabActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** A mission with its applicants and paging, like, report, select, translate. */
@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {

	/**
	 * Runs before every test, so the likes, reports and selections that tests send start again
	 * from the seed data.
	 */
	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/** The detail as a mission row opens it, once its first page is shown. */
	static JobDetailActivity open(Intent intent) {
		// setup takes the activity through create, start and resume; the first page is not in yet
		// at that point.
		JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
		// A non-null adapter is the sign that the first page has arrived, so callers can count
		// rows straight after open returns.
		Seed.await(() -> list(detail).getAdapter() != null);
		return detail;
	}

	/**
	 * The extra a mission row puts in its intent.
	 */
	static JobDetailActivity open(String pic_no) {
		return open(new Intent(RuntimeEnvironment.getApplication(), JobDetailActivity.class).putExtra("pic_no", pic_no));
	}

	/**
	 * The sticky-header list that holds one row per applicant.
	 */
	static StickyListHeadersListView list(JobDetailActivity detail) {
		return (StickyListHeadersListView) detail.findViewById(R.id.apply_list);
	}

	/** The applicants list's row at a position, scrolled into view. */
	static WrapperView row(JobDetailActivity detail, int position) {
		// setSelection only asks for the scroll; idling the main looper lets the list lay itself
		// out, so the wanted position has a child view.
		list(detail).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list(detail).getWrappedList();
		// Children are numbered from the first visible position. For example, with position 22 and
		// first visible position 20 the row is child 2.
		return (WrapperView) rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/**
	 * All non-empty texts of visible views in the activity's window, in depth-first order.
	 */
	static List<String> screen(JobDetailActivity detail) {
		return Seed.texts(detail.getWindow().getDecorView());
	}

	/** A reply of the stand-in server, read as the app's requests read it. */
	static String get(String url) {
		// The whole reply is read as UTF-8. A failure is rethrown unchecked, so get can be called
		// inside the BooleanSupplier lambdas given to Seed.await.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The applicant row of apply_no in the mission's detail, as Alice sees it. */
	static String applied(String pic_no, String apply_no) {
		// Splitting on the applied tag gives one piece per applicant. A piece is a match only when
		// the apply_no element's value is followed by '<', so "5" does not match a row for 53.
		for (String row : get("https://service.example/mobile/xml/get_mission_detail.php?session_key=alice-key&pic_no=" + pic_no).split("<applied>")) {
			if (row.startsWith("<apply_no>" + apply_no + "<")) return row;
		}
		// An empty string makes every contains check fail, so an await on it keeps waiting until
		// the row appears.
		return "";
	}

	@Test
	public void showsTheMissionItsExampleAndItsApplicantsPageByPage() {
		JobDetailActivity detail = open("101");
		List<String> texts = screen(detail);
		// Passing texts.toString() as the message prints the whole screen when an expected text is
		// missing.
		assertTrue(texts.toString(), texts.containsAll(List.of("Sunset over the river", "3,000P", "Bob", "23 people joined")));
		// The first page gives 21 rows; the header click below loads more.
		assertEquals(21, list(detail).getAdapter().getCount());
		// Zoe's photo names no device and no place
		assertTrue(Seed.texts(row(detail, 0)).containsAll(List.of("Zoe", "43 KB", "64x64")));

		// Clicking the last row's header asks for the next page; a count going from 21 to 23 shows
		// the two new rows are in.
		row(detail, 20).getHeader().performClick();
		Seed.await(() -> list(detail).getAdapter().getCount() == 23);
		assertTrue(Seed.texts(row(detail, 22)).contains("Alice"));

		// The example image tap starts ExImageActivity with the file name as an extra; the test
		// builds that activity from the recorded intent.
		detail.findViewById(R.id.ex_image).performClick();
		Intent ex = shadowOf(detail).getNextStartedActivity();
		assertEquals("ex1.jpg", ex.getStringExtra("ex_image"));
		ExImageActivity image = Robolectric.buildActivity(ExImageActivity.class, ex).setup().get();
		assertTrue(Seed.texts(image.getWindow().getDecorView()).contains("Example image"));
	}

	@Test
	public void theTranslateButtonOpensTheMissionWithItsText() {
		// The translate button sits in a row of the first mission list, so it exists only once
		// that list is filled.
		TabActivity tabs = StartTest.start();
		Seed.await(() -> tabs.findViewById(R.id.trans_button) != null);
		tabs.findViewById(R.id.trans_button).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("is_translate"));

		// The detail opened from that intent must show the item_desc extra that the tab activity
		// put in it.
		JobDetailActivity detail = open(intent);
		assertTrue(screen(detail).contains(intent.getStringExtra("item_desc")));
	}

	@Test
	public void opensFromAMyMissionsRowByItsJouleId() {
		// The detail can also be opened by joule_id instead of pic_no; for this mission the edit
		// action is hidden.
		JobDetailActivity detail = open(new Intent(RuntimeEnvironment.getApplication(), JobDetailActivity.class).putExtra("joule_id", "133"));
		assertTrue(screen(detail).containsAll(List.of("Bus stop at dawn", "1 people joined, Awaiting selection")));
		assertEquals(View.GONE, detail.findViewById(R.id.edit_action).getVisibility());
	}

	@Test
	public void likeAndUnlike() {
		JobDetailActivity detail = open("101");
		// Both views come from row 0's header. The count text changes on the click itself, before
		// the server answers.
		View like = row(detail, 0).getHeader().findViewById(R.id.like_image);
		TextView count = (TextView) row(detail, 0).getHeader().findViewById(R.id.like_count);
		assertEquals("No likes", count.getText().toString());

		like.performClick();
		assertEquals("1 like", count.getText().toString());
		// The stored is_liked and like_count for apply 53 are checked on the server, so the
		// request as well as the screen is tested.
		Seed.await(() -> applied("101", "53").contains("<is_liked>1</is_liked><like_count>1</like_count>"));

		like.performClick();
		assertEquals("No likes", count.getText().toString());
		Seed.await(() -> applied("101", "53").contains("<is_liked>0</is_liked><like_count>0</like_count>"));
	}

	@Test
	public void aSelectedRowsLikeIconLikesNoOtherRow() {
		JobDetailActivity detail = open("129");
		ApplyListAdapter adapter = (ApplyListAdapter) list(detail).getAdapter();
		// getHeaderView is called directly: the header built for position 1 is passed back as the
		// recycled view for position 0 and liked there.
		View header = adapter.getHeaderView(1, null, list(detail));
		adapter.getHeaderView(0, header, list(detail)).findViewById(R.id.like_image).performClick();

		// A fresh header for position 1 must still read "No likes", so a like follows the position
		// and not the reused view.
		assertTrue(Seed.texts(adapter.getHeaderView(1, null, list(detail))).contains("No likes"));
	}

	@Test
	public void reportAsksThenTellsItIsSent() {
		JobDetailActivity detail = open("101");
		// Report first asks in an AlertDialog; its positive button sends the report, and the
		// message appears once the server answers.
		row(detail, 0).getItem().findViewById(R.id.police).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Seed.await(() -> screen(detail).contains("Report sent."));
	}

	@Test
	public void selectingOnAnOwnMissionAwardsTheRowAndMovesThePoints() {
		// Carol's points are read before the selection, so the last check shows a change caused by
		// the selection.
		assertTrue(get("https://service.example/mobile/xml/get_profile.php?session_key=carol-key").contains("<point>9100</point>"));
		JobDetailActivity detail = open("127");
		assertTrue(Seed.texts(row(detail, 0)).contains("Carol"));
		assertEquals(View.GONE, detail.findViewById(R.id.edit_action).getVisibility());
		// Select asks for confirmation before anything is sent.
		row(detail, 0).getItem().findViewById(R.id.select).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The award text replaces the applicant row once the server has answered.
		Seed.await(() -> Seed.texts(row(detail, 0)).contains("Carol earned 2000P on this mission"));
		// A width above zero shows that the header's username was laid out again after the row
		// changed.
		assertTrue(row(detail, 0).getHeader().findViewById(R.id.a_username).getWidth() > 0);
		// no row offers Select any more
		assertEquals(View.GONE, row(detail, 0).getItem().findViewById(R.id.select).getVisibility());
		// Row 1 also loses Select, so once one row is awarded the mission offers no more
		// selections.
		assertEquals(View.GONE, row(detail, 1).getItem().findViewById(R.id.select).getVisibility());
		assertTrue(screen(detail).contains("2 people joined, Awarded"));
		// 9100 + 2000 = 11100: the 2000P shown on the row moved into Carol's points on the server.
		assertTrue(get("https://service.example/mobile/xml/get_profile.php?session_key=carol-key").contains("<point>11100</point>"));
	}
}

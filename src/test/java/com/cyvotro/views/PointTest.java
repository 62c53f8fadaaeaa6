/*
 * Opens the points screen from my info row 0, whose intent carries the total 52300, and waits
 * until its history adapter is set. The tests cover the formatted total and a history row, and the
 * share intent with the intro key after a confirm dialog. They also cover the history reloading on
 * resume and paging through its More row. Further tests buy through IabHelper, whose answer is
 * switched between paid and unpaid, and check that the use button opens a web view.
 */
package com.cyvotro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.cyvotro.R;
import com.cyvotro.Seed;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Points total and history, earn (share the intro key), buy through the store, use. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	@After
	public void storeAnswersUnpaid() {
		// Runs after each test, so a test that switched to paid leaves the store unpaid for the
		// next one.
		IabHelper.answerPaid(false);
	}

	static PointActivity points() {
		Intent intent = MyInfoTest.row(MyInfoTest.myInfo(), 0);
		// The total travels as an unformatted string extra.
		assertEquals("52300", intent.getStringExtra("point"));
		PointActivity points = Robolectric.buildActivity(PointActivity.class, intent).setup().get();
		Seed.await(() -> points.adapter != null);
		return points;
	}

	@Test
	public void showsTotalAndHistoryAndSharesTheIntroKey() {
		PointActivity points = points();
		// Shown with a thousands separator and a P suffix.
		assertEquals("52,300P", points.total_points.getText().toString());
		assertTrue(Seed.texts(points.adapter.getView(0, null, points.getListView())).containsAll(
				java.util.List.of("+ 2,500P", "Selected: Bibimbap close-up")));

		points.findViewById(R.id.imageButton1).performClick();
		// The share starts only from the dialog's positive button; idling the main looper lets the
		// click's work run before the started activity is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = shadowOf(points).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("introduce key: ALICE7"));
	}

	@Test
	public void historyReloadsOnReturnAndPagesThroughMore() {
		PointActivity points = points();
		ListView list = points.getListView();
		// back from another screen the history reloads; the list is dragged while the reply is on its way
		points.onPause();
		points.onResume();
		// Pause then resume starts the reload; the drag happens while that reload is still on its
		// way.
		Seed.drag(list, 290, 10);
		Seed.await(() -> points.mArrayList.size() == 20);
		// 20 entries plus a More row.
		assertEquals(21, points.adapter.getCount());

		list.performItemClick(null, 20, 20);
		// The second page adds 5 entries, for 25; the adapter count is also 25, so no More row
		// remains.
		Seed.await(() -> points.mArrayList.size() == 25);
		assertEquals(25, points.adapter.getCount());
	}

	@Test
	public void buyingIsUnpaidUnlessTheStoreSaysPaid() {
		PointActivity points = points();
		points.findViewById(R.id.imageButton2).performClick();
		Intent intent = shadowOf(points).getNextStartedActivity();
		InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, intent).setup().get();
		TextView total = inApp.findViewById(R.id.points);
		assertEquals("52,300P", total.getText().toString());

		inApp.findViewById(R.id.buy3).performClick();
		Seed.await(() -> ShadowToast.getLatestToast() != null);
		// Unpaid answer: a notBought toast, and the server's total stays 52300.
		assertEquals(inApp.getString(R.string.notBought), ShadowToast.getTextOfLatestToast());
		assertTrue(MyInfoTest.profile().contains("<point>52300</point>"));

		IabHelper.answerPaid(true);
		inApp.findViewById(R.id.buy3).performClick();
		Seed.await(() -> inApp.getString(R.string.buyDone).equals(ShadowToast.getTextOfLatestToast()));
		// A paid buy3 adds 10,000 points: 52,300 becomes 62,300, both on screen and on the server.
		assertEquals("62,300P", total.getText().toString());
		assertTrue(MyInfoTest.profile().contains("<point>62300</point>"));
	}

	@Test
	public void useOpensThePointsSite() throws Exception {
		PointActivity points = points();
		points.findViewById(R.id.imageButton3).performClick();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(points).getNextStartedActivity()).setup().get();
		WebView view = web.findViewById(R.id.webview);
		assertEquals("http://www.points.example", shadowOf(view).getLastLoadedUrl());
		// Fetches WebActivity.URL directly and expects status 200.
		assertEquals(200, ((HttpURLConnection) new URL(WebActivity.URL).openConnection()).getResponseCode());
	}
}

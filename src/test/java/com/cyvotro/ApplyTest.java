/*
 * Robolectric tests that drive ApplyActivity through a picked album photo, tags, the
 * ApplyActivity2 price screen and the server's answer dialog. The helpers chain these steps. pick
 * supplies the photo, next adds a tag and starts the price step, price fills that step in, and
 * upload relays the form's result back and waits for the answer. Each test starts signed in.
 * Results are relayed by hand with receiveResult to the screens that started them.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.cyvotro.utils.PersistentSession;
import com.cyvotro.views.ApplyActivity;
import com.cyvotro.views.ApplyActivity2;
import com.cyvotro.views.JobDetailActivity;
import com.cyvotro.views.TabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Apply to a mission or upload to the market: album photo, tags, price, upload; and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

	@Before
	public void signIn() {
		// Runs before every test, so each one starts with the session that Seed sets up.
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/** ApplyActivity as the caller started it, with a photo of w x h pixels picked from the album. */
	static ApplyActivity pick(Intent caller, int w, int h) throws Exception {
		// setup() takes the screen through create, start and resume with the caller's intent, so
		// the screen sees its extras.
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, caller).setup().get();
		apply.findViewById(R.id.action_album).performClick();
		ShadowActivity.IntentForResult album = shadowOf(apply).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());

		// the album's answer: a content Uri whose row names the file the picture was written to
		File file = new File(apply.getCacheDir(), "shot" + w + "x" + h + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		RoboCursor row = new RoboCursor();
		row.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] {{file.getPath()}});
		Uri photo = Uri.parse("content://album/images/" + file.getName());
		// Registering the cursor for exactly this Uri means that a query on it yields the one-row
		// cursor holding the file path.
		shadowOf(apply.getContentResolver()).setCursor(photo, row);
		// Delivered as the album's OK answer to the pick request.
		shadowOf(apply).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
		return apply;
	}

	/** Adds the tag (if any) and asks for the price step; returns the started price screen or null. */
	static ShadowActivity.IntentForResult next(ApplyActivity apply, String tag) {
		if (tag != null) {
			((EditText) apply.findViewById(R.id.edit_text)).setText(tag);
			apply.findViewById(R.id.action_add).performClick();
		}
		apply.findViewById(R.id.button1).performClick();
		// Returns null when nothing was started, as happens when the screen refuses to go on.
		return shadowOf(apply).getNextStartedActivityForResult();
	}

	/** The price screen as ApplyActivity started it, with the price entered and confirmed. */
	static ApplyActivity2 price(ShadowActivity.IntentForResult step, String price) {
		// The price step must be started with request code 300.
		assertEquals(300, step.requestCode);
		ApplyActivity2 form = Robolectric.buildActivity(ApplyActivity2.class, step.intent).setup().get();
		((EditText) form.findViewById(R.id.price_edit)).setText(price);
		form.findViewById(R.id.price_button).performClick();
		return form;
	}

	/** The whole upload: photo, tag, price, then the server's answer; returns the answer's dialog. */
	static AlertDialog upload(ApplyActivity apply) {
		ShadowActivity.IntentForResult step = next(apply, "sunset");
		ApplyActivity2 form = price(step, "700");
		// A confirmed price finishes the form, and its result code and intent are then relayed to
		// apply.
		assertTrue(form.isFinishing());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(apply).receiveResult(step.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// Capturing the previous dialog lets the wait skip it and any progress dialog, stopping
		// only at a new dialog, which is the server's answer.
		Seed.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog, Activity closes) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing OK must close the screen; the wait returns once the screen is finishing.
		Seed.await(() -> closes.isFinishing());
	}

	@Test
	public void appliesToAMissionAndTheApplicantShows() throws Exception {
		JobDetailActivity detail = MissionDetailTest.open("102");
		assertTrue(MissionDetailTest.screen(detail).contains("No one has joined yet"));
		detail.findViewById(R.id.edit_action).performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		// The mission number reaches the apply screen as pic_no.
		assertEquals("102", started.intent.getStringExtra("pic_no"));

		ApplyActivity apply = pick(started.intent, 1200, 1000);
		AlertDialog answer = upload(apply);
		assertEquals("Your photo has been submitted.", shadowOf(answer).getMessage().toString());
		ok(answer, apply);
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		// The upload must leave the picked file in place.
		assertTrue("the album keeps its photo", new File(apply.getCacheDir(), "shot1200x1000.jpg").exists());

		// The apply result goes back to the detail screen, which must then show the new applicant.
		shadowOf(detail).receiveResult(started.intent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
		Seed.await(() -> MissionDetailTest.screen(detail).contains("1 people joined"));
		assertTrue(Seed.texts(MissionDetailTest.row(detail, 0)).contains("Alice"));
	}

	@Test
	public void uploadsFromTheMarketPostButtonAndTheTabsTellIt() throws Exception {
		TabActivity tabs = StartTest.start();
		tabs.mTabHost.setCurrentTab(1);
		while (shadowOf(tabs).getNextStartedActivityForResult() != null);
		tabs.findViewById(R.id.post).performClick();
		// The post button first asks in a dialog. Confirming it and idling the looper lets the
		// start happen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		// The market upload is started with request code 100.
		assertEquals(100, started.requestCode);

		ApplyActivity apply = pick(started.intent, 1000, 1300);
		ok(upload(apply), apply);
		shadowOf(tabs).receiveResult(started.intent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
		assertTrue(Seed.texts(tabs.getWindow().getDecorView()).contains("Upload done"));
	}

	@Test
	public void refusesNoTagAnEmptyPriceAndASmallPhoto() throws Exception {
		Intent market = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class).putExtra("pic_no", "0");
		ApplyActivity apply = pick(market, 1200, 1000);
		// With no tag added, Next starts nothing, and an alert asks for a tag.
		assertNull(next(apply, null));
		assertEquals("Add at least one tag.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ApplyActivity2 form = price(next(apply, "sunset"), "");
		// the tag stands above "Next"
		shadowOf(Looper.getMainLooper()).idle();
		int[] tag = new int[2], next = new int[2];
		apply.findViewById(R.id.Llayout).getLocationInWindow(tag);
		apply.findViewById(R.id.button1).getLocationInWindow(next);
		assertTrue(tag[1] < next[1]);
		// An empty price keeps the form open and shows an alert.
		assertFalse(form.isFinishing());
		assertEquals("Enter a price.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ApplyActivity small = pick(market, 999, 1500);
		assertEquals("Not available for sale because photo size", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A 999 x 1500 photo is refused, while 1000 x 1300 is accepted in the market test. The
		// refusal also hides Next.
		assertEquals(View.GONE, small.findViewById(R.id.button1).getVisibility());
		ok(ShadowAlertDialog.getLatestAlertDialog(), small);
	}

	/** A failed upload says so and keeps the photo on screen, and the same photo can be sent again. */
	@Test
	public void aFailedUploadCanBeSentAgain() throws Exception {
		ApplyActivity apply = pick(new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class).putExtra("pic_no", "102"), 1200, 1000);
		// no network: nothing answers
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
		AlertDialog answer;
		// The finally restores the default proxy even if the upload throws, so later tests connect
		// normally.
		try {
			answer = upload(apply);
		} finally {
			ProxySelector.setDefault(direct);
		}
		assertEquals("Upload failed.", shadowOf(answer).getMessage().toString());
		// Dismissing the failure leaves the screen open for another try.
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the server refuses it (a session it does not know), then takes it
		apply.getSharedPreferences(PersistentSession.PREFS, Context.MODE_PRIVATE).edit().putString(PersistentSession.KEY, "old-key").commit();
		answer = upload(apply);
		assertEquals("Upload failed.", shadowOf(answer).getMessage().toString());
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the screen still draws the photo
		apply.findViewById(R.id.apply_pic).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

		// With the session restored, the same screen and photo upload successfully.
		apply.getSharedPreferences(PersistentSession.PREFS, Context.MODE_PRIVATE).edit().putString(PersistentSession.KEY, Seed.SESSION).commit();
		answer = upload(apply);
		assertEquals("Your photo has been submitted.", shadowOf(answer).getMessage().toString());
		ok(answer, apply);
	}

	@Test
	public void refusesASecondApplyToTheSameMission() throws Exception {
		// Mission 101 has already been applied to, so the server refuses this upload.
		Intent again = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class).putExtra("pic_no", "101").putExtra("is_album", "0");
		ApplyActivity apply = pick(again, 1200, 1000);
		AlertDialog answer = upload(apply);
		assertEquals("You have already applied to this mission.", shadowOf(answer).getMessage().toString());
		ok(answer, apply);
		// Closing after the refusal leaves the result as RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(apply).getResultCode());
	}
}

/*
 * Opens the password change screen from my info row 2 and drives it through change. change fills
 * both fields, clears earlier toasts and taps the button, then returns the activity for the test
 * to inspect. The tests check that a successful change finishes with RESULT_OK and makes the old
 * password fail on the next try. They also check that an empty field is refused with a toast.
 */
package com.cyvotro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cyvotro.R;
import com.cyvotro.Seed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password from my info row 2; empty fields and a wrong password are told. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

	/**
	 * Built once per test in signIn; each change call starts a new screen from it.
	 */
	TabActivity tabs;

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
		tabs = MyInfoTest.myInfo();
	}

	PasswordChangeActivity change(String password, String newPassword) {
		PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, MyInfoTest.row(tabs, 2)).setup().get();
		((EditText) change.findViewById(R.id.password)).setText(password);
		((EditText) change.findViewById(R.id.new_password)).setText(newPassword);
		// Cleared before the click, so the latest toast can only come from this attempt.
		ShadowToast.reset();
		change.findViewById(R.id.change_button).performClick();
		return change;
	}

	@Test
	public void doneFinishesAndTheOldPasswordNoLongerHolds() {
		PasswordChangeActivity change = change("alice123", "tulip456");
		Seed.await(change::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

		// The old password now fails; the reply comes later, hence the wait for a toast.
		PasswordChangeActivity again = change("alice123", "other789");
		Seed.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(again.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void emptyFieldsAreTold() {
		for (String[] pw : new String[][] {{"", "tulip456"}, {"alice123", ""}}) {
			PasswordChangeActivity change = change(pw[0], pw[1]);
			// No wait here: the empty check shows its toast during the click itself.
			assertEquals(change.getString(R.string.emptyPassword), ShadowToast.getTextOfLatestToast());
			assertFalse(change.isFinishing());
		}
	}
}

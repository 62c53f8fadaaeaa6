/*
 * Opens TransactionActivity with a funds extra and a real name, fills the bank, account and amount
 * fields in the current tab, and presses the upload action. A send that passes the local checks
 * opens a password dialog. password fills that dialog, waits for the next AlertDialog (the
 * server's answer) and returns its title. Amount and empty-field checks show their messages on
 * screen before any dialog, so the last test expects that no dialog was ever opened.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.cyvotro.views.TransactionActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A bank transfer request from TransactionActivity's bank tab, checked there and by the server. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	static TransactionActivity open(String funds) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
				.putExtra("funds", funds).putExtra("real_name", "Alice Kim");
		return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
	}

	/** Fills the bank tab's bank, account and amount, and presses send. */
	static void send(TransactionActivity a, String bank, String account, String amount) {
		// The fields are looked up in the TabHost's current view, the tab shown on open.
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		((EditText) tabs.getCurrentView().findViewById(R.id.editText1)).setText(bank);
		((EditText) tabs.getCurrentView().findViewById(R.id.editText3)).setText(account);
		((EditText) tabs.getCurrentView().findViewById(R.id.editText4)).setText(amount);
		a.findViewById(R.id.upload_action).performClick();
	}

	/** Types the password into the dialog that send asks it in; the title of the answer's dialog. */
	static String password(String password) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(password);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait compares dialog objects, not texts: the answer's dialog becomes the latest one.
		Seed.await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void aTransferIsDone() {
		TransactionActivity a = open("52300");
		send(a, "Example Bank", "110-222-333", "12000");
		// The title expected when the server accepts the password.
		assertEquals("asdgasf", password("alice123"));
		// Confirming the answer's dialog finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Seed.await(a::isFinishing);
	}

	@Test
	public void aWrongPasswordIsTold() {
		send(open("52300"), "Example Bank", "110-222-333", "12000");
		assertEquals("asgdasf", password("alice999"));
	}

	@Test
	public void shortFundsTheMinimumAndAnEmptyFieldAreToldBeforeSending() {
		TransactionActivity a = open("25000");
		// Funds of 25000 against 30000, an amount under the 10,000 minimum, and an empty account
		// are each refused, and each message stays on screen, so all three are checked together.
		send(a, "Example Bank", "110-222-333", "30000");
		send(a, "Example Bank", "110-222-333", "9000");
		send(a, "Example Bank", "", "12000");
		assertTrue(Seed.texts(a.getWindow().getDecorView()).containsAll(List.of("agsdhasdghjlfj", "10,000dfkfg", "asdfasfadfasd")));
		// an amount with a separator, and funds that the intent does not give
		TransactionActivity b = open(null);
		// With no funds extra, both the amount with a separator and the plain amount are refused
		// on screen.
		send(b, "Example Bank", "110-222-333", "12,000");
		send(b, "Example Bank", "110-222-333", "12000");
		assertTrue(Seed.texts(b.getWindow().getDecorView()).containsAll(List.of("asdfasfadfasd", "agsdhasdghjlfj")));
		// No send got as far as the password dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

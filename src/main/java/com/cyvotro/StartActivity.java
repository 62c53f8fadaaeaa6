package com.cyvotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvotro.account.Account;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.views.TabActivity;

/**
 * The launcher: opens the tabs for the account that is on in JouleeatDB. There is no sign-in
 * screen in this app; the account and its session key are written before it starts.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handle is shared with the fragments through JouleeatGlobal, so it is created only
		// once per process.
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(this);
		}
		Account account = JouleeatGlobal.jDB.getActiveAccount();
		Intent intent = new Intent(this, TabActivity.class);
		intent.putExtra("userid", account.UserID);
		intent.putExtra("from_noti", "0");
		startActivity(intent);
		// finish takes the launcher off the back stack, so Back from the tabs leaves the app
		// instead of returning here.
		finish();
	}
}

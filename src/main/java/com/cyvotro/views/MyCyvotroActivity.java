package com.cyvotro.views;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * My missions by state: hosts MyJouleFragment, whose action bar and tabs make the screen.
 */
public class MyCyvotroActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself. Adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyJouleFragment()).commit();
		}
	}
}

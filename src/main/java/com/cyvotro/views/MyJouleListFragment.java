package com.cyvotro.views;

import android.app.ActionBar;
import android.os.Bundle;

/**
 * One tab of MyJouleFragment: NotifyFragment's list for the state that the tab's "tag" argument
 * picks ("1" to "4": has applicants, in progress, submitted, completed), in place of the action
 * bar dropdown.
 */
public class MyJouleListFragment extends NotifyFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tabs take the place of the dropdown, so list navigation is turned off on create and
		// again on every resume.
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		Initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Reloads the tab's state from its first page.
	 */
	public void Initialize() {
		// Tags "1" to "4" map to dropdown indexes 0 to 3. A missing tag makes parseInt throw.
		onNavigationItemSelected(Integer.parseInt(getArguments().getString("tag")) - 1, 0);
	}
}

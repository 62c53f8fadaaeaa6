/*
 * start() builds StartActivity, checks that it finishes, and builds TabActivity from the intent it
 * started. The controller is kept in the static field started, so a test can destroy that activity
 * later. Other test classes also open the app through start(). The tests cover the tab count and
 * tab switching, leaving with two back presses, removing the badge receiver, and the message shown
 * for result code 100.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.cyvotro.views.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start opens the five tabs; the third tab returns to the previous one; back twice leaves. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call of start replaces it, so it always drives the most recent TabActivity.
	 */
	static ActivityController<TabActivity> started;

	/** The start activity, followed to the TabActivity it opens. */
	public static TabActivity start() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertTrue(start.isFinishing());
		started = Robolectric.buildActivity(TabActivity.class, intent).setup();
		return started.get();
	}

	@Test
	public void opensFiveTabsAndTheThirdReturnsToThePrevious() {
		TabActivity tabs = start();
		assertEquals(Seed.USER, tabs.getIntent().getStringExtra("userid"));
		assertEquals(5, tabs.mTabHost.getTabWidget().getTabCount());
		assertEquals(0, tabs.mTabHost.getCurrentTab());

		tabs.mTabHost.setCurrentTab(1);
		tabs.mTabHost.setCurrentTab(2);
		// Choosing tab 2 lands back on tab 1, the tab that was current before it.
		assertEquals(1, tabs.mTabHost.getCurrentTab());
	}

	@Test
	public void backTwiceLeavesAndAnUploadIsTold() {
		TabActivity tabs = start();
		tabs.onBackPressed();
		// The first back press only keeps the activity open; the second one finishes it.
		assertFalse(tabs.isFinishing());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
		// gone, the missions tab listens for badges no more
		started.destroy();
		// Destroying the activity must unregister the badge receiver, so no receiver is left for
		// that action.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.jouleeat.noti.badge")).isEmpty());

		tabs = start();
		// Request code 100 with RESULT_OK shows the upload-done text on screen.
		tabs.onActivityResult(100, Activity.RESULT_OK, null);
		assertTrue(Seed.texts(tabs.getWindow().getDecorView()).contains(tabs.getString(R.string.uploadDone)));
	}
}

package com.cyvotro;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric ActivityThread cannot launch an embedded activity (LocalActivityManager's way
 * of filling an intent tab of a TabHost); this shadow (robolectric.properties) creates and resumes
 * it with Robolectric's controller instead and hands its window, not yet shown, to the tab.
 */
@Implements(LocalActivityManager.class)
public class LocalActivities {

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// The intent must name a component whose class is an Activity, or asSubclass throws
		// ClassCastException.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// No visible(): the window is not yet attached, so the tab can add its decor view.
		return Robolectric.buildActivity(c, intent).create().start().postCreate(null).resume().get().getWindow();
	}
}

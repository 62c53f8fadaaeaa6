package com.cyvotro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and adds nothing to the
 * TabWidget; these empty shadows put the framework's real TabHost back (robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec also gets an empty shadow, so specs run the framework's own code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

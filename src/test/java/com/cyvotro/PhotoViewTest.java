/*
 * Opens OriginalViewActivity either from the photo grid on tab 1 or directly with an image_no
 * extra, and waits until the owner view shows text. It then follows the taps on the photo's view.
 * A tap on the place starts MapDialog, whose SupportMapFragment is looked up by R.id.map, and a
 * tap on the owner starts UserActivity. Each started activity is read back with
 * getNextStartedActivity and then built by hand, since Robolectric records started intents without
 * launching them.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvotro.views.MapDialog;
import com.cyvotro.views.OriginalViewActivity;
import com.cyvotro.views.TabActivity;
import com.cyvotro.views.UserActivity;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo's view, its owner and its place on a map. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/** The photo view opened by the intent, once its info has loaded. */
	static OriginalViewActivity open(Intent intent) {
		OriginalViewActivity view = Robolectric.buildActivity(OriginalViewActivity.class, intent).setup().get();
		// Text in the owner view shows that the photo's info reply has been applied.
		Seed.await(() -> Seed.texts(view.findViewById(R.id.owner)).size() > 0);
		return view;
	}

	/** The map dialog that a tap on the photo's place opens. */
	static SupportMapFragment place(OriginalViewActivity view) {
		// The place tap's intent is built into a MapDialog, and its map fragment is returned so
		// callers can check its view's visibility and markers.
		view.findViewById(R.id.place).performClick();
		Intent intent = shadowOf(view).getNextStartedActivity();
		MapDialog dialog = Robolectric.buildActivity(MapDialog.class, intent).setup().get();
		return (SupportMapFragment) dialog.getSupportFragmentManager().findFragmentById(R.id.map);
	}

	@Test
	public void aMarketPhotoOpensItsViewItsPlaceAndItsOwner() {
		TabActivity tabs = StartTest.start();
		// Tab 1 holds the photo grid. Its view only exists after the switch, hence the waits for
		// the grid and then for its adapter to fill.
		tabs.mTabHost.setCurrentTab(1);
		Seed.await(() -> tabs.findViewById(R.id.gridview) != null);
		GridView grid = (GridView) tabs.findViewById(R.id.gridview);
		Seed.await(() -> grid.getAdapter().getCount() > 0);
		// performItemClick at position 0 with a null view fires the grid's item listener for the
		// first photo, which carries image_no 1.
		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(OriginalViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("image_no"));

		OriginalViewActivity view = open(intent);
		assertEquals("[Bob]", Seed.texts(view.findViewById(R.id.owner)).toString());
		// the seed's photos are 64 px wide, the placeholder frame 48
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		Seed.await(() -> photo.getDrawable().getIntrinsicWidth() == 64);

		SupportMapFragment map = place(view);
		assertEquals(View.VISIBLE, map.getView().getVisibility());
		// The first marker's latitude must equal the seed photo's place to within 1e-9.
		assertEquals(37.5326, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);

		view.findViewById(R.id.owner).performClick();
		intent = shadowOf(view).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("user_id"));
	}

	@Test
	public void aPhotoWithoutAPlaceHidesTheMap() {
		// Photo 2 has no place, so its map view is hidden and no marker is added.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OriginalViewActivity.class).putExtra("image_no", "2");
		SupportMapFragment map = place(open(intent));
		assertEquals(View.GONE, map.getView().getVisibility());
		assertEquals(0, map.getMap().getMarkers().size());

		// metadata whose device and place are empty
		intent = new Intent(RuntimeEnvironment.getApplication(), MapDialog.class).putExtra("meta_data", "2014-02-11 11:21:00||21 KB|64x64||");
		MapDialog dialog = Robolectric.buildActivity(MapDialog.class, intent).setup().get();
		// The meta_data fields are separated by '|'. Empty fields yield no text, because
		// Seed.texts skips empty TextViews, so the size and dimensions follow the first shown text
		// at indexes 1 and 2.
		assertEquals("[21 KB, 64x64]", Seed.texts(dialog.findViewById(R.id.map_view)).subList(1, 3).toString());
		assertEquals(View.GONE, dialog.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
	}
}

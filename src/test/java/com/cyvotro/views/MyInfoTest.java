package com.cyvotro.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.R;

import com.cyvotro.Seed;
import com.cyvotro.StartActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The my info tab; its rows start the points, password, my missions and settings screens (helpers for their tests). */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	/** The app from its start activity, on the my info tab with the profile loaded. */
	static TabActivity myInfo() {
		// The start activity hands the signed-in user to TabActivity, as it does on a device.
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// Tab 4 is my info.
		tabs.mTabHost.setCurrentTab(4);
		// The profile loads on another thread; an empty profile name means it has not arrived.
		Seed.await(() -> tabs.mMyInfoFragment != null && tabs.mMyInfoFragment.getView() != null
				&& ((TextView) tabs.mMyInfoFragment.getView().findViewById(R.id.profile_name)).getText().length() > 0);
		return tabs;
	}

	/** Taps a row of the my info list and returns what it starts. */
	static Intent row(TabActivity tabs, int position) {
		// Cleared so that a tap starting nothing returns null, not an intent left from earlier.
		shadowOf(tabs).clearNextStartedActivities();
		ListView list = tabs.mMyInfoFragment.mListView;
		// Idling lays the list out; without it getChildAt finds no row.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(tabs).getNextStartedActivity();
	}

	/** Taps the profile image row and picks an entry of the menu it opens. */
	static void pickProfileImage(TabActivity tabs, String entry) {
		// Row 1, the profile image row, opens a menu dialog and starts no activity.
		row(tabs, 1);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their text; an entry not in the menu clicks nothing and does
			// not fail.
			if (entry.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
			}
		}
		// Runs the callbacks of the closed menu, such as the tab refresh checked after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAlbumPhotoBecomesTheProfileImage() {
		// Registered under the media store's authority, so the app's media queries and inserts
		// reach Media.
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// 200 wide and 100 tall, so a rotation would show in the icon's shape.
		Uri photo = media.add(jpeg(200, 100));
		TabActivity tabs = myInfo();
		View before = tabs.mMyInfoFragment.getView();
		pickProfileImage(tabs, "Album");
		// the closed menu refreshes the my info tab: TabActivity rebuilds its view
		assertNotSame(before, tabs.mMyInfoFragment.getView());
		Intent pick = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the pick result as the gallery would, with the photo's uri as data.
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Bitmap icon = uploadedIcon(tabs);
		// Still wider than tall: with orientation 0 the app did not rotate it.
		assertTrue(icon.getWidth() > icon.getHeight());
	}

	@Test
	public void aCameraPhotoBecomesTheProfileImage() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// a device with a camera and a mounted SD card
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabActivity tabs = myInfo();
		pickProfileImage(tabs, "Camera");
		Intent shot = shadowOf(tabs).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// the camera writes its shot, with the orientation in its EXIF, where it was asked to
		File shotFile = File.createTempFile("shot", ".jpg");
		Files.write(shotFile.toPath(), jpeg(200, 100));
		// ORIENTATION_NORMAL means no rotation; ExifInterface saves to a path, hence the temp
		// file.
		ExifInterface exif = new ExifInterface(shotFile.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
		exif.saveAttributes();
		// EXTRA_OUTPUT is the uri the app got from Media.insert; its output supplier writes into
		// that entry's file.
		try (OutputStream out = tabs.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(Files.readAllBytes(shotFile.toPath()));
		}
		// Null data, as a camera that was given EXTRA_OUTPUT returns; the app must read the file
		// it named.
		shadowOf(tabs).receiveResult(shot, Activity.RESULT_OK, null);
		uploadedIcon(tabs);
	}

	@Test
	public void withoutAProfileThePointsOpenAndTheSettingsWait() throws Exception {
		// the server refuses the profile of an unknown session
		TabsTest.session("unknown-key");
		// With the unknown session the profile never loads, so myInfo's wait would not end;
		// TabsTest opens the tab instead.
		TabActivity tabs = TabsTest.tab(4);
		TabsTest.settle();
		// Row 0 opens the points screen without a profile; row 4, the settings, starts nothing
		// yet.
		assertEquals(PointActivity.class.getName(), row(tabs, 0).getComponent().getClassName());
		assertNull(row(tabs, 4));
		// back on the tab, its rows are laid out again
		tabs.mTabHost.setCurrentTab(0);
		// Returning to the tab lays its rows out again; the test passes if that does not throw.
		tabs.mTabHost.setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The profile's new icon as the server serves it, once it is the image the app made. */
	static Bitmap uploadedIcon(TabActivity tabs) {
		// The seed profile's icon is alice.png; waits until the upload has replaced it.
		Seed.await(() -> !profile().contains("<user_icon>alice.png</user_icon>"));
		// The dot does not match line breaks, so this leaves only the name when the tag's line is
		// the whole reply; without the tag the reply comes back unchanged.
		String icon = profile().replaceFirst(".*<user_icon>([^<]*)</user_icon>.*", "$1");
		byte[] served = bytes("https://api.service.example/mobile/icons/" + icon);
		// The bytes the fragment uploaded must be exactly the bytes the server serves.
		assertArrayEquals(tabs.mMyInfoFragment.finalBytes, served);
		return BitmapFactory.decodeByteArray(served, 0, served.length);
	}

	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// JPEG at 90 is lossy, so the bytes are not the bitmap's pixels, only an image of that
		// size.
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The device's media store as far as the app uses it: images kept in files, the latest first,
	 * with the size each had when the store took it in.
	 */
	public static class Media extends ContentProvider {
		/**
		 * files and sizes share an index; an item's id is its index plus one, so the first is id
		 * 1.
		 */
		final List<File> files = new ArrayList<File>();
		final List<Long> sizes = new ArrayList<Long>();

		/** A photo already in the gallery. */
		Uri add(byte[] jpeg) {
			// Every call writes the same album.jpg, so a second add overwrites the first one's
			// content while both ids remain.
			File file = new File(getContext().getCacheDir(), "album.jpg");
			try {
				Files.write(file.toPath(), jpeg);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return add(file);
		}

		/** Takes in a file; the content resolver reads and writes the new image as that file. */
		Uri add(File file) {
			files.add(file);
			// The size is taken when the file is added; a file not yet written, as from insert,
			// keeps a size of 0.
			sizes.add(file.length());
			Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			// Each supplier opens the file anew on each call, so a reader sees what was last
			// written.
			resolver.registerInputStreamSupplier(item, () -> {
				try {
					return new FileInputStream(file);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			resolver.registerOutputStreamSupplier(item, () -> {
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			return item;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file does not exist yet; with one file held it is named media2.jpg and gets id
			// 2.
			return add(new File(getContext().getCacheDir(), "media" + (files.size() + 1) + ".jpg"));
		}

		/** The scan of a file that an app names (a camera's output): the file becomes an image. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is the file's path; the new item's uri comes back under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection gives these five columns in this order.
			String[] columns = projection != null ? projection : new String[] {"_id", "_data", "orientation", "_size", "date_added"};
			MatrixCursor cursor = new MatrixCursor(columns);
			// Going down from the highest id lists the latest first; the collection uri gives
			// every item, any other uri only the one whose id it ends in.
			for (int id = files.size(); id >= 1; id--) {
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == id) {
					File f = files.get(id - 1);
					// orientation is always 0; date_added is in seconds, and lastModified is 0 for
					// a file that does not exist.
					Map<String, Object> row = Map.of("_id", id, "_data", f.getPath(), "orientation", 0, "_size", sizes.get(id - 1),
							"date_added", f.lastModified() / 1000);
					Object[] values = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						// A requested column that the row lacks gets null.
						values[i] = row.get(columns[i]);
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row changed but stores nothing.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is typed image/jpeg, whatever it points to.
			return "image/jpeg";
		}
	}

	static byte[] bytes(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The reply of the stand-in server to a GET, as any client sees it. */
	static String get(String url) {
		return new String(bytes(url), java.nio.charset.StandardCharsets.UTF_8);
	}

	static String profile() {
		// Alice's profile under her session, as the app itself requests it.
		return get("https://api.service.example/mobile/xml/get_profile.php?session_key=" + Seed.SESSION);
	}
}

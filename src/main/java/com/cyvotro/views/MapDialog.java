/*
 * Activity shown over the previous screen like a dialog, displaying photo metadata and the photo's
 * location on a map. onCreate reads string extras from the launching intent and splits meta_data
 * on '|' to fill four text views, formatting the date in the device locale. It then places a
 * marker at zoom 16 from the latitude and longitude fields, or hides the map when the latitude is
 * 0.0. A touch outside the root view or the Back key closes the activity with a slide-down
 * transition.
 */
package com.cyvotro.views;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvotro.R;
import com.cyvotro.R.anim;
import com.cyvotro.utils.PersistentSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MapDialog extends FragmentActivity {
	GoogleMap map;

	LatLng mLatLng;

	private View rootView;
	PersistentSession session;
	String session_key;
	String user_id;
	String points;
	String meta_data;
	String mini_url;
	String hashtag;
	String sold_cnt;
	String upload_time;
	String posted_email;
	String server_time;
	String like_count;
	String is_liked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Color 0 is fully transparent, so the previous screen shows around the dialog layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		setContentView(R.layout.map_dialog);

		rootView = findViewById(R.id.map_view);

		Bundle b = getIntent().getExtras();
		user_id = (String) b.get("user_id");
		points = (String) b.get("points");
		meta_data = (String) b.get("meta_data");
		mini_url = (String) b.get("mini_url");
		hashtag = (String) b.get("hashtag");
		sold_cnt = (String) b.get("sold_cnt");
		upload_time = (String) b.get("upload_time");
		posted_email = (String) b.get("posted_email");
		server_time = (String) b.get("server_time");
		like_count = (String) b.get("like_count");
		is_liked = (String) b.get("is_liked");

		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		TextView textView3 = (TextView) findViewById(R.id.textView3);
		TextView textView4 = (TextView) findViewById(R.id.textView4);

		// meta_data holds '|'-separated fields in this order: date, device, size, resolution,
		// latitude, longitude. An empty field keeps its place; fewer than six fields throw.
		String[] st = meta_data.split("\\|", -1);

		// time convert
		{
			String date_string = st[0];
			// A date field containing the text "null" is treated as missing, the same as no date.
			if (date_string != null && !date_string.contains("null")) {
				// The pattern kk reads hours from 1 to 24.
				DateFormat sdFormat = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss");

				Date tempDate = null;

				try {
					// If parsing fails, tempDate stays null and the view shows the no-data text.
					tempDate = sdFormat.parse(date_string);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Short date and short time styles in the device's default locale.
				DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.SHORT, Locale.getDefault());

				String formattedDate = null;

				if (f != null && tempDate != null)
					formattedDate = f.format(tempDate);

				if (formattedDate == null) {
					textView1.setText(getResources().getString(R.string.nodata));
				} else {
					textView1.setText(formattedDate);
				}

			} else {
				textView1.setText(getResources().getString(R.string.nodata));
			}
		}

		// The fields do not map to the views in numeric order: field 1 goes to textView3, field 2
		// to textView2 and field 3 to textView4.
		textView3.setText(st[1]); // device
		textView2.setText(st[2]); // size
		textView4.setText(st[3]); // resolution

		String Lat = st[4];
		String Lng = st[5];
		Double dLat = 0.0;
		Double dLng = 0.0;

		// An empty latitude field leaves both coordinates at 0.0, which hides the map below.
		// Double.valueOf throws NumberFormatException on text that is not a number, and nothing
		// here catches it.
		if (Lat != null && Lat.length() > 0) {
			dLat = Double.valueOf(Lat);
			dLng = Double.valueOf(Lng);
		}

		FragmentManager myFragmentManager = getSupportFragmentManager();
		SupportMapFragment mySupportMapFragment = (SupportMapFragment) myFragmentManager
				.findFragmentById(R.id.map);
		map = mySupportMapFragment.getMap();

		// A missing latitude and a latitude of exactly 0.0 both hide the map fragment's view.
		if (dLat == 0.0) {
			mySupportMapFragment.getView().setVisibility(View.GONE);
		} else {
			// 마커 설정.
			mLatLng = new LatLng(dLat, dLng);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(mLatLng);

			// The camera jumps straight to the point at zoom 16 without animating.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng,
					(float) 16));

			map.addMarker(markerOptions);
		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only receives touches that no view consumed. A touch outside the root
		// view's hit rectangle closes the activity; a touch inside it is left unhandled.
		boolean handled = false;

		Rect dialogBounds = new Rect();
		rootView.getHitRect(dialogBounds);

		if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
			this.finish();
			// The transition is set right after finish so that it applies to this exit.
			overridePendingTransition(anim.nothing_down, anim.slide_down);
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity with the same slide-down transition as an outside tap.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(anim.nothing_down, anim.slide_down);
		}

		// Keys other than Back get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}

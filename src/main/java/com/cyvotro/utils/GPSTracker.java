package com.cyvotro.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyvotro.Log;

/**
 * Reads the last known location from the GPS and network providers, where they are enabled.
 * canGetLocation tells whether a location was found; otherwise latitude and longitude are 0.0.
 */
public class GPSTracker {
	public boolean canGetLocation = false;

	private Context mContext;
	private Location location;
	private double latitude = 0.0;
	private double longitude = 0.0;

	public GPSTracker(Context context) {
		mContext = context;
		// The lookup runs once here; fresher values need another getLocation call.
		getLocation();
	}

	/** The last known location (GPS first, then network), or null when there is none. */
	public Location getLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Cleared on every call, so a lookup that finds nothing also resets latitude and longitude
		// to 0.0.
		location = null;
		try {
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			// The network provider is asked only when GPS gave no location.
			if (location == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.e("GPSTracker", "no location permission", e);
		}
		canGetLocation = location != null;
		latitude = canGetLocation ? location.getLatitude() : 0.0;
		longitude = canGetLocation ? location.getLongitude() : 0.0;
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

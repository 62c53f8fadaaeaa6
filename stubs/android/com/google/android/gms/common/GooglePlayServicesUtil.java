package com.google.android.gms.common;

// Stand-in for Google Play services' GooglePlayServicesUtil, only the member the app calls. The
// stand-in services are part of the app, so they are always available.

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Fixed here; the real check inspects the device.
		return ConnectionResult.SUCCESS;
	}
}

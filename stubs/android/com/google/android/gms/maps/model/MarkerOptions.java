package com.google.android.gms.maps.model;

// Stand-in for Google Maps' MarkerOptions, only the builder method the app calls.
public final class MarkerOptions {
	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}

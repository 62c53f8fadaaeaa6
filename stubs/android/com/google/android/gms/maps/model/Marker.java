package com.google.android.gms.maps.model;

// Stand-in for Google Maps' Marker, only the members the app calls (and getPosition for tests).
// GoogleMap.addMarker makes the markers and gives them their showInfoWindow.
public class Marker {
	private final LatLng position;

	public Marker(MarkerOptions options) {
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	// The app's MarkerOptions never set a title, so like a real marker without one it has none.
	public String getTitle() {
		return null;
	}

	// A marker that is not on a map has no info window.
	public void showInfoWindow() {
	}
}

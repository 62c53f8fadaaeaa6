package com.google.android.gms.maps;

// Stand-in for Google Maps' UiSettings, only the setters the app calls; it keeps which gestures
// are on.
public final class UiSettings {
	private boolean scrollGestures = true;
	private boolean zoomGestures = true;
	private boolean tiltGestures = true;
	private boolean rotateGestures = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		zoomGestures = enabled;
		tiltGestures = enabled;
		rotateGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}
}

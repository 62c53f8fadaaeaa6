package com.google.android.gms.maps.model;

// Stand-in for Google Maps' CameraPosition: where the camera looks and its zoom. Parcelable because
// the app saves it in its instance state.

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {
	public final LatLng target;
	public final float zoom;

	/**
	 * A null target is kept; the real constructor throws on it.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(target.latitude);
		out.writeDouble(target.longitude);
		out.writeFloat(zoom);
	}

	public static final Parcelable.Creator<CameraPosition> CREATOR = new Parcelable.Creator<CameraPosition>() {
		@Override
		public CameraPosition createFromParcel(Parcel in) {
			LatLng target = new LatLng(in.readDouble(), in.readDouble());
			return new CameraPosition(target, in.readFloat());
		}

		@Override
		public CameraPosition[] newArray(int size) {
			return new CameraPosition[size];
		}
	};
}

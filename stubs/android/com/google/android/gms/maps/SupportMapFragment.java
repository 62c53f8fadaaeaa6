package com.google.android.gms.maps;

// Stand-in for Google Maps' SupportMapFragment, only the members the app calls: a fragment with a
// plain empty view (nothing is drawn) and the GoogleMap it holds.

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Never null here; the real getMap gives null before the map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}

/*
 * Binds a list of row maps to grid cells. Each cell is a SquareImageView loaded from ICON_BASE_URL
 * plus the row's "image_thumb" value. The adapter keeps the very list passed to its constructor,
 * so the owner adds and clears rows in place and then calls notifyDataSetChanged or SetPage to
 * redraw.
 */
package com.cyvotro.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SquareImageView;
import com.cyvotro.utils.GPSTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class GridAdapter extends BaseAdapter {

	private LayoutInflater mInflator = null;

	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;
	private ArrayList<HashMap<String, String>> mArray;
	private Activity mActivity;
		
	public GPSTracker GpsTracker;
	private Location currentLocation;
	final static int PER_PAGE_COUNT = 20;
	boolean mIsLocationExist;
	static final String ICON_BASE_URL = "https://photos.example/mobile/sale_images/";

	public GridAdapter(Activity activity,
			ArrayList<HashMap<String, String>> arrJouleInfo) {
		mActivity = activity;
		mArray = arrJouleInfo;
		mInflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the paging counters from a server reply and triggers a redraw. The cell count still
	 * comes from the list size, not from these values.
	 */
	public void SetPage(int totalcount, int currentpage, int totalpage, boolean bIsRefresh) {
		mTotalCount = totalcount;
		mCurrentPage = currentpage;
		mTotalPage = totalpage;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as an empty grid.
		int count = mArray == null ? 0 : mArray.size();
		Log.d("jouleeat", "getCount " + count);
		return count;

	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled cell is reused as it is, and only a missing cell is inflated. Every cell gets
		// its image URL set again below, so a recycled cell shows the picture for its new
		// position.
		if (view == null) {
			view = mInflator.inflate(R.layout.grid_item, null);
		}
		
		SquareImageView square =  (SquareImageView )view.findViewById(R.id.grid_picture);
		
		HashMap<String, String> data = mArray.get(position);
		
		
		// For example, an image_thumb of "t1.jpg" loads ICON_BASE_URL + "t1.jpg".
		String image_url = ICON_BASE_URL + data.get("image_thumb");
		square.setImageUrl(image_url);
		
		return view;
	}
}

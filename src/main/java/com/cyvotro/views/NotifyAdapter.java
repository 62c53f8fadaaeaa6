/*
 * Turns a list of string maps into rows showing an icon, title, address, distance from the device
 * and price, plus a trailing "more" row while further pages remain. The caller owns the list and
 * passes it in; the adapter keeps the same reference, so rows the caller adds appear after a
 * data-set change notice. Paging counters given through SetPage decide whether getCount adds the
 * extra row and where getView puts it. The device location is read once, in the constructor, and
 * every distance is measured from that fix.
 */
package com.cyvotro.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.GPSTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class NotifyAdapter extends BaseAdapter {
	
	/**
	 * The row's client_icon value is appended to this base to form the image address.
	 */
	final static String ICON_BASE_URL = "https://service.example/dashboard/media/icons/";
	/**
	 * Page size; a full page places the "more" row at currentPage * 20, the same position
	 * NotifyFragment treats as a "more" click.
	 */
	final static int PER_PAGE_COUNT = 20;
	
	private Activity mActivity;
	private ArrayList<HashMap<String, String>> mArray;
    private LayoutInflater mInflator = null;
    public GPSTracker GpsTracker;
	/**
	 * Captured once at construction; rows never re-read the location, so distances stay relative
	 * to that fix.
	 */
	private Location currentLocation;
	/**
	 * Last state passed to SetState, used only to skip refreshes when the state is unchanged.
	 */
	private int mState;
	
    /**
     * Page counters copied from the server response through SetPage.
     */
    int mTotalCount = 0;
    int mCurrentPage = 0;
    int mTotalPage = 0;
    
    /**
     * Caches a data row's child views in the row's tag so a recycled row skips the findViewById
     * calls; product_no holds the joule_id of the row last bound.
     */
    class ViewHolder {
    	public int product_no = 0;
    	public SmartImageView icon_image = null;
    	public TextView joule_title = null;
    	public TextView joule_address = null;
    	public TextView joule_distance = null;
    	public TextView joule_price = null;
    }	
    
    public NotifyAdapter(Activity activity, ArrayList<HashMap<String, String>> array) {
    	Log.d("appdebug", "MyJouleAdapter " + array.size());
    	mActivity = activity;
        mArray = array;
        mInflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		GpsTracker = new GPSTracker(activity);
		currentLocation = GpsTracker.getLocation();
		Log.d("appdebug", "LOCATION : " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
    }
    
    /**
     * Stores the counters and refreshes only for pages after the first, since NotifyFragment
     * notifies on its own for page 1.
     */
    public void SetPage(int totalcount, int currentpage, int totalpage) {
        mTotalCount = totalcount;
        mCurrentPage = currentpage;
        mTotalPage = totalpage;
        
        if (mCurrentPage > 1)
        	notifyDataSetChanged();
    }
    
    /**
     * Refreshes the list only when the state actually changes.
     */
    public void SetState(int state) {
    	if (mState != state) {
    		notifyDataSetChanged();
    		mState = state;
    	}    		
    }
    
	@Override
	public int getCount() {
    	Log.d("appdebug", "getCount " + mArray.size());
    	// While pages remain, one extra slot holds the "more" row; e.g. 20 rows on page 1 of 3
    	// gives 21, and on the last page the count is just the row count.
    	if (mTotalPage > mCurrentPage) {
    		// more cell
    		return mArray.size() + 1;
    	} else {
    		return mArray.size();
    	}    	
	}

	@Override
	public Object getItem(int position) {
    	Log.d("appdebug", "getItem");
		// Returns the boxed position, not the row map; callers read rows from their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
    	Log.d("appdebug", "getItemId" + position);
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	Log.d("appdebug", "getView " + position);
		ViewHolder holder;
		
		// With full pages the "more" row sits just past the loaded rows, e.g. position 20 on page
		// 1 or 40 on page 2. It is inflated fresh with no tag.
		if (mTotalPage > mCurrentPage && position == mCurrentPage * PER_PAGE_COUNT) {
			convertView = mInflator.inflate(R.layout.more_cell, null);			
		} else {									    
		    // A recycled "more" row carries no tag, so it is replaced by a new data row rather
		    // than reused.
		    if (convertView == null || (ViewHolder)convertView.getTag() == null) {
		    	holder = new ViewHolder();
		        convertView = mInflator.inflate(R.layout.joule_list, null);
		        // joule_list.xml also holds a mission row's views, which this row does not show.
		        convertView.findViewById(R.id.user_row).setVisibility(View.GONE);
		        convertView.findViewById(R.id.item_title).setVisibility(View.GONE);
		        convertView.findViewById(R.id.applied_row).setVisibility(View.GONE);
		        		    	
		        holder.icon_image = (SmartImageView)convertView.findViewById(R.id.icon_smart_image);
		        holder.joule_title = (TextView)convertView.findViewById(R.id.joule_title);
		        holder.joule_address = (TextView)convertView.findViewById(R.id.joule_address);
		        holder.joule_distance = (TextView)convertView.findViewById(R.id.joule_distance);
		        holder.joule_price = (TextView)convertView.findViewById(R.id.joule_price);
		        		        
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder)convertView.getTag();
		    }
		    
		    HashMap<String, String> lastItem = mArray.get(position);
		    // A joule_id that is not a whole number throws NumberFormatException here.
		    holder.product_no = Integer.parseInt(lastItem.get("joule_id"));
		    
		    // A row with is_secret "1" shows the default company icon instead of fetching
		    // client_icon.
		    if (lastItem.get("is_secret").equals("1")) {
				holder.icon_image.setImageDrawable(convertView.getResources().getDrawable(R.drawable.default_company));
			} 
			else {
				String image_url = ICON_BASE_URL + lastItem.get("client_icon");
				holder.icon_image.setImageUrl(image_url);
			}
		    
		    holder.joule_title.setText(lastItem.get("title"));
		    holder.joule_address.setText(lastItem.get("address"));
			
			double dest_lat = Double.valueOf(lastItem.get("latitude"));
			double dest_lng = Double.valueOf(lastItem.get("longitude"));
			
			float[] results = new float[1];
			// distanceBetween writes the distance in metres into results[0]; the cast drops the
			// fraction.
			Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), dest_lat, dest_lng, results);		
			long l_distance = (long)results[0];		
			
			// Over 1000 m shows whole kilometres by integer division, e.g. 2500 m shows 2; exactly
			// 1000 m stays in metres.
			if (l_distance > 1000) {
				holder.joule_distance.setText("aasfasf " + (l_distance / 1000) + "KM");
			} 
			else {
				holder.joule_distance.setText("bsbs " + l_distance  + "M");
			}
		    
			// String concatenation turns a missing price into the text "null" instead of throwing.
			String price = "" + lastItem.get("price");
		    holder.joule_price.setText(price);
		}
		    
	    return convertView;		
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the references to the activity, list and inflater when the adapter is finalized.
		free();
		super.finalize();
	}
	
	private void free() {
		mActivity = null;
		mArray = null;
		mInflator = null;
	}
	
}

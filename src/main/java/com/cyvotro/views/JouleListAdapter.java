/*
 * Turns the shared list of mission maps into rows, adding one "more" row at the end while the
 * reply's totalpage exceeds its page. The fragment passes its own ArrayList to the constructor and
 * keeps appending to it, while SetPage stores the paging counters and decides when to redraw.
 * getView fills a recycled joule_list row through a ViewHolder. Each row gets an icon URL, name, a
 * relative post time from getTimeAgo, title, applicant count, grouped points and a state overlay.
 * A translate button on the row opens the detail screen.
 */
package com.cyvotro.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.GPSTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JouleListAdapter extends BaseAdapter  {
		/**
		 * The full icon URL is this prefix followed by the row's user_icon value.
		 */
		static final String ICON_BASE_URL = "https://media-host.example/mobile/icons/";
	 	public GPSTracker GpsTracker;
	    private Activity mActivity;
	    private LayoutInflater mInflator = null;
	    private ArrayList<HashMap<String, String>> mArray;
	    /**
	     * Read once in the constructor and only logged.
	     */
	    private Location currentLocation;
	    boolean mIsLocationExist;
	    /**
	     * Millisecond units for getTimeAgo; DAY_MILLIS is 86,400,000, well within int range.
	     */
	    private static final int 	SECOND_MILLIS = 1000;
		private static final int 	MINUTE_MILLIS = 60 * SECOND_MILLIS;
		private static final int 	HOUR_MILLIS = 60 * MINUTE_MILLIS;
		private static final int 	DAY_MILLIS = 24 * HOUR_MILLIS;
		static final int PER_PAGE_COUNT = 20;
		/**
		 * Paging counters, set only through SetPage; getCount and getView compare mTotalPage with
		 * mCurrentPage to decide whether the "more" row exists.
		 */
		int mTotalCount = 0;
		int mCurrentPage = 0;
    	int mTotalPage = 0;
    	
    	
	    /**
	     * Keeps the caller's list itself, not a copy, so rows the fragment appends appear after
	     * notifyDataSetChanged.
	     */
	    public JouleListAdapter(Activity activity, ArrayList<HashMap<String, String>> paramArray) {
	    	Log.d("jouleeat", "JouleListAdapter "+paramArray.size());
	    	mActivity = activity;
	    	mArray = paramArray;
	        mInflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        GpsTracker = new GPSTracker(activity);
			currentLocation = GpsTracker.getLocation();
			if( currentLocation == null ) {
				Log.d("jouleeat", "LOCATION : " + "null");
			}
			else
			{
				Log.d("jouleeat", "LOCATION : " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
			}
	    }

	    
	    /**
	     * Stores the paging counters and redraws on a refresh or on any page after the first. Page
	     * 1 without refresh does not notify, because that call comes just before setListAdapter,
	     * which draws the list anyway.
	     */
	    public void SetPage(int totalcount, int currentpage, int totalpage, boolean bIsRefresh)
	    {
	    	mTotalCount = totalcount;
	    	mCurrentPage = currentpage;
	    	mTotalPage = totalpage;
	    	
	    	if(bIsRefresh)
	    	{
	    		notifyDataSetChanged();
	    	}
	    	else
	    	{
	    		if(mCurrentPage > 1)
	    		{
	    			notifyDataSetChanged();
	    		}
	    	}
	    }
	    
	    @Override
	    public int getCount() {
	    	Log.d("jouleeat", "getCount "+mArray.size());
	    		// one extra row for the "more" cell while pages remain
	    		if(mTotalPage > mCurrentPage)
	    		{
	    			return mArray.size() + 1;
	    		}
	    		else
	    		{
	    			return mArray.size();
	    		}
	    }

	    @Override
	    public Object getItem(int position) {
	    	Log.d("jouleeat", "getItem");
	    	// Returns the position, not the row map; callers index mArray themselves.
	    	return position;
	    }

	    @Override
	    public long getItemId(int position) {
	    	Log.d("jouleeat", "getItemId"+position);
	    	return position;
	    }
	    

	    /**
	     * Formats the age of str_time against str_now, both in yyyy-MM-dd kk:mm:ss (kk is the hour
	     * 1 to 24), so the server's clock is the reference rather than the device's. A future or
	     * non-positive time returns null.
	     */
	    public String getTimeAgo(String str_now, String str_time) {

	        long time = 0;
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

	        Date d1 = new Date();
	        Date d2 = new Date();
	        // If parsing fails, the matching Date keeps its creation-time value and the comparison
	        // goes on with it.
	        try {
	        	d1 = sdf.parse(str_now);
	        	d2 = sdf.parse(str_time);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }

	        long now = d1.getTime();
	        time = d2.getTime();
	        // Parsed dates are already milliseconds since the epoch, so this only rescales values
	        // below 10^12.
	        if (time < 1000000000000L) {
	            // if timestamp given in seconds, convert to millis
	            time *= SECOND_MILLIS;
	        }
	        
	        if (time > now || time <= 0) {
	            return null;
	        }

	        long diff = now - time;

	        
	        // Buckets by the difference, truncating rather than rounding: 49 minutes gives 49
	        // minutes, 75 minutes gives 1 hour, 5 hours gives 5 hours, 30 hours gives 1 day, and
	        // 72 hours gives 3 days.
	        if (diff < MINUTE_MILLIS) {
	        	return "just now";
	        }
	        else if (diff < 2 * MINUTE_MILLIS) {
	        	return "1 "+mActivity.getResources().getString(R.string.minuteString2);
	        }
	        else if (diff < 50 * MINUTE_MILLIS) {
	        	long min = diff /MINUTE_MILLIS;
	        	return min+" "+mActivity.getResources().getString(R.string.minuteString);
	        }
	        else if (diff < 90 * MINUTE_MILLIS) {
	        	return "1 "+mActivity.getResources().getString(R.string.hourString2);
	        }
	        else if (diff < 24 * HOUR_MILLIS) {
	        	long hour = diff /HOUR_MILLIS;
	        	return hour+" "+mActivity.getResources().getString(R.string.hourString);
	        }
	        else if (diff < 48 * HOUR_MILLIS) {
	        	return "1 "+mActivity.getResources().getString(R.string.dayString2);
	        }
	        else {
	        	long day = diff /DAY_MILLIS;
	        	return day+" "+mActivity.getResources().getString(R.string.dayString);
	        }
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Log.d("jouleeat", "getView "+position);
			// The "more" row sits right after the loaded rows, the last position getCount gives.
			if(mTotalPage > mCurrentPage && position == mArray.size())
			{
				convertView = mInflator.inflate(R.layout.more_cell, null);
			}
			else
			{
				
				// The holder is reused only when the recycled view carries one. A more_cell view
				// is inflated without a tag, so recycling it here inflates a fresh row.
				if (convertView == null || (ViewHolder)convertView.getTag() == null) {
					 holder = new ViewHolder();
					 convertView = mInflator.inflate(R.layout.joule_list, null);
					 // joule_list.xml also holds a my-missions row's views, which this row does not show.
					 convertView.findViewById(R.id.my_mission_row).setVisibility(View.GONE);
					 holder.user_icon = (SmartImageView)convertView.findViewById(R.id.user_icon);
					 holder.username = (TextView)convertView.findViewById(R.id.username);
					 holder.post_time = (TextView)convertView.findViewById(R.id.post_time);
					 holder.item_title = (TextView)convertView.findViewById(R.id.item_title);
					 holder.applied_count = (TextView)convertView.findViewById(R.id.applied_count);
					 holder.point = (TextView)convertView.findViewById(R.id.point);
					 holder.expired = (View)convertView.findViewById(R.id.expired);
					 holder.expired_text = (TextView)convertView.findViewById(R.id.expired_text);
					 holder.translate = (Button)convertView.findViewById(R.id.trans_button);
					 holder.translate.setText(mActivity.getResources().getString(R.string.BingTranslator));
					 convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
					HashMap<String, String> data = mArray.get(position);
		
					// pic_no, point and state must be integer strings and applied_count must be
					// non-null; otherwise these calls throw out of getView.
					holder.pic_no = Integer.parseInt(data.get("pic_no"));
					String image_url = ICON_BASE_URL + data.get("user_icon");
					holder.user_icon.setImageUrl(image_url);
					holder.username.setText(data.get("username"));
					new MyApplication();
					
					// server_time serves as "now", so the age does not depend on the device clock.
					holder.post_time.setText(getTimeAgo(data.get("server_time"),data.get("post_time")));
					holder.item_title.setText(data.get("item_title"));
					
					if(data.get("applied_count").equals("0"))
					{
						holder.applied_count.setText(mActivity.getResources().getString(R.string.noPeoplejoined));
					}
					else
					{
						holder.applied_count.setText(data.get("applied_count")+" "+mActivity.getResources().getString(R.string.peoplejoined));	
					}
					
					// Groups digits per the default locale, e.g. point 12345 shows as 12,345P in
					// an English locale.
					String commaString = String.format("%,d", Integer.parseInt(data.get("point")));
					holder.point.setText(commaString +"P" );
					holder.state = Integer.parseInt(data.get("state"));
					
					// State 0 hides the overlay and states 1 to 3 show it with a matching label;
					// any other value leaves the overlay as the reused view last had it.
					if(holder.state == 0)
					{
						holder.expired.setVisibility(View.GONE);
						holder.expired_text.setVisibility(View.GONE);
					}
					else if(holder.state == 1)
					{
						holder.expired.setVisibility(View.VISIBLE);
						holder.expired_text.setVisibility(View.VISIBLE);
						holder.expired_text.setText(mActivity.getResources().getString(R.string.awaiting));
					}
					else if(holder.state == 2)
					{
						holder.expired.setVisibility(View.VISIBLE);
						holder.expired_text.setVisibility(View.VISIBLE);
						holder.expired_text.setText(mActivity.getResources().getString(R.string.award));
					}
					else if(holder.state == 3)
					{
						holder.expired.setVisibility(View.VISIBLE);
						holder.expired_text.setVisibility(View.VISIBLE);
						holder.expired_text.setText(mActivity.getResources().getString(R.string.timeout));
					}
					
					// translate button opens the detail screen with translation enabled
					holder.translate.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(mActivity, JobDetailActivity.class);
							
							// Sends the same fields as CyvotroFragment.KEYS, plus is_translate set
							// to "1".
							intent.putExtra("pic_no", data.get("pic_no"));
							intent.putExtra("user_id", data.get("user_id"));
							intent.putExtra("category", data.get("category"));
							intent.putExtra("item_desc", data.get("item_desc"));
							intent.putExtra("point", data.get("point"));
							intent.putExtra("is_album", data.get("is_album"));
							intent.putExtra("latitude", data.get("latitude"));
							intent.putExtra("longitude", data.get("longitude"));
							intent.putExtra("post_time", data.get("post_time"));
							
							intent.putExtra("applied_count", data.get("applied_count"));
							intent.putExtra("state", data.get("state"));
							intent.putExtra("username", data.get("username"));
							intent.putExtra("user_icon", data.get("user_icon"));
							intent.putExtra("server_time", data.get("server_time"));
							intent.putExtra("distance_km", data.get("distance_km"));
							intent.putExtra("is_translate", "1");
							
							mActivity.startActivity(intent);
	     	                mActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);							
						}
					});
					
					if(data.get("is_album").equals("2"))
					{
					}
			}

			return convertView;

		}

		/**
		 * Drops the references to the activity, list and inflater; finalize calls it.
		 */
		private void free() {
			mActivity = null;
			mArray = null;
			mInflator = null;
		}

		/**
		 * Cached child views of one joule_list row, stored as the row's tag; pic_no and state hold
		 * the parsed values of the row last bound.
		 */
		class ViewHolder {
			public int pic_no = 0;
			public int state = 0;
			
			public SmartImageView user_icon = null;
			public TextView username = null;
			public TextView post_time = null;
			public TextView item_title = null;
			public TextView applied_count = null;
			public TextView point = null;
			public View expired = null;
			public TextView expired_text = null;
			public Button translate = null;
		}
		
		@Override
		protected void finalize() throws Throwable {
			Log.d("jouleeat", "finalize ");
			free();
			super.finalize();
		}
}

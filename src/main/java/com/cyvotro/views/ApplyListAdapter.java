/*
 * Binds a list of string maps to a sticky-header list in which each entry gets two rows: a header
 * with the poster's icon, name, like state and relative time, and a body with the photo, a
 * formatted date and three texts taken from a '|'-separated meta_data value. Paging counters set
 * through SetPage decide whether a "more" cell is added after the loaded rows. The like, report
 * and select buttons each start a background thread that posts a multipart form with the stored
 * session key and reads back a result code. The like toggle changes the shared map and the views
 * at once without waiting for that code. Report success reaches the UI through a Handler message,
 * and select outcomes are shown in dialogs.
 */
package com.cyvotro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Header and body views are built for the same position from the same map in mData, so both must
 * read keys that every map carries: is_liked, like_count, is_selected, meta_data and the rest.
 */
public class ApplyListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	/**
	 * Icon file names from a_user_icon are appended to ICON_BASE_URL. image_mini names are
	 * appended to IMAGE_BASE_URL the same way, with no separator or encoding added.
	 */
	static final String ICON_BASE_URL = "https://service.example/mobile/icons/";
	static final String IMAGE_BASE_URL = "https://service.example/mobile/apply_images/";
    /**
     * Millisecond units used only by getTimeAgo; DAY_MILLIS works out to 86,400,000, which still
     * fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	
	/**
	 * Paging state written only by SetPage; getCount and both view methods compare mTotalPage with
	 * mCurrentPage to decide whether the extra footer row exists.
	 */
	int mTotalCount=0;
	int mCurrentPage=0;
	int mTotalPage=0;
	/**
	 * Zero hides the select button on every unselected entry; any other value shows it and wires
	 * the select dialog.
	 */
	int mbIsMine=0;
	
	/**
	 * Point amount written into the selected entry's header; when null, the header falls back to
	 * the plain word Points.
	 */
	String mPoint;
    Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference to the caller's list, so the like toggle's writes to is_liked and
     * like_count stay in these maps and a rebound or recycled row shows the toggled values.
     */
    ArrayList<HashMap<String, String>> mData;
      
    /**
     * The same context supplies the inflater, resources and dialogs, and the report Handler casts
     * it to Activity, so c is expected to be an Activity.
     */
    public ApplyListAdapter( Context c, ArrayList<HashMap<String, String>> d, String point, int bIsMine) 
    {
    	mContext=c;
        mInflater = LayoutInflater.from(c);
    	mData=d;
    	mPoint=point;
    	mbIsMine=bIsMine;
    }

    /**
     * Stores the paging counters and refreshes the list only when currentpage is above 1, so
     * setting the first page sends no change notification from here.
     */
    public void SetPage(int totalcount, int currentpage, int totalpage)
    {
    	mTotalCount=totalcount;
    	mCurrentPage=currentpage;
    	mTotalPage=totalpage;
    	
    	if(mCurrentPage>1)
    		notifyDataSetChanged();
    }
    
    @Override
    public int getCount() 
    {
    	// One extra row is reserved for the more cell while pages remain; for example 20 loaded
    	// maps at page 1 of 3 give a count of 21, and at page 3 of 3 a count of 20.
    	if(mTotalPage>mCurrentPage)
    	{
    		return mData.size() + 1;
    	}
    	else
    	{
    		return mData.size();
    	}
    }

    @Override
    public Object getItem(int position) 
    {
        // Returns the position rather than the map, so code that needs the entry itself must index
        // mData.
        return position;
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    /**
     * Caches the header row's views along with that row's like flag and count; the like click
     * handler reads and changes these two counters in place.
     */
    class HeaderViewHolder {
    	public RelativeLayout layout = null;
    	public ImageView like_image = null;
    	public TextView a_startdate_text = null;
    	public TextView a_username_text = null;
    	public TextView like_count_text = null;
    	public SmartImageView a_user_icon_view = null;
    	public int nIsLiked=0;
    	public int nLikeCount=0;
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
    	// The footer is the row at index mCurrentPage*20 while pages remain; for page 2 of 5 that
    	// is position 40, which is the extra row getCount adds only when mData holds exactly 40
    	// maps.
    	if (mTotalPage>mCurrentPage && position == mCurrentPage*20)
        {
        	convertView = mInflater.inflate(R.layout.more_cell, null);
        }
        else
        {
            final HashMap<String, String> data = mData.get(position);
            String image_url;

            // A recycled view is reused only when it carries a holder; the more cell is inflated
            // without a tag, so recycling one leads to a fresh header inflation here.
            if (convertView != null && (HeaderViewHolder) convertView.getTag() != null) {
                holder = (HeaderViewHolder) convertView.getTag();
            } else {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.question_list_item_header, null);
                holder.a_user_icon_view = (SmartImageView) convertView.findViewById(R.id.a_user_icon);
                holder.a_username_text = (TextView) convertView.findViewById(R.id.a_username);
                holder.a_startdate_text = (TextView) convertView.findViewById(R.id.a_startdate);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.r1);
                holder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
                holder.like_count_text = (TextView) convertView.findViewById(R.id.like_count);
                convertView.setTag(holder);
            }
            
			image_url=ICON_BASE_URL + data.get("a_user_icon");
			holder.a_user_icon_view.setImageUrl(image_url);

			// Both keys must hold integer strings; a missing key or a non-numeric value makes
			// parseInt throw and aborts the bind.
			holder.nIsLiked = Integer.parseInt(data.get("is_liked"));
			holder.nLikeCount = Integer.parseInt(data.get("like_count"));
			
			// The selected entry is drawn highlighted with no working like control: its listener
			// is removed and the count hidden, so its like state cannot change from this row.
			if(data.get("is_selected").equals("1"))
			{
				holder.layout.setBackgroundColor(Color.rgb(0, 122, 255));
				holder.like_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selected));
				holder.like_image.setOnClickListener(null);
				holder.like_count_text.setVisibility(View.GONE);
				// A null mPoint gives the literal word Points; otherwise the amount is followed by
				// P, so a point value of 50 reads "... 50P ..." between the earned strings.
				if(mPoint==null)
				{
					holder.a_username_text.setText(data.get("a_username") + " "+ mContext.getResources().getString(R.string.earned) + " Points "+ mContext.getResources().getString(R.string.earned2));
				}
				else
				{
					holder.a_username_text.setText(data.get("a_username") + " "+ mContext.getResources().getString(R.string.earned) + " "+ mPoint+ "P "+ mContext.getResources().getString(R.string.earned2));
				}
    			holder.a_username_text.setTextColor(Color.rgb(255, 255, 255));
				holder.a_startdate_text.setVisibility(View.GONE);
			}
			else
			{
				// Every property the selected branch changes (background, text colour, listener,
				// count and date visibility) is set again here, because the holder may come from a
				// recycled selected row.
				holder.layout.setBackgroundColor(Color.rgb(255, 255, 255));
				if(holder.nIsLiked==1)
				{
					holder.like_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
				}
				else
				{
					holder.like_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unliked));
				}
				// The listener captures this row's holder and map; each bind replaces it, so a
				// click acts on the entry bound most recently to this view.
				holder.like_image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				    	// The request runs on its own thread while the toggle below is applied
				    	// right away; the server's code is ignored and exceptions are swallowed,
				    	// so the shown state stays as toggled whatever the reply.
				    	Thread action = new Thread(){               		
				    		@Override
				    		public void run(){							
				    			// A Looper is prepared because Android requires one on any thread
				    			// that builds Handlers or dialogs. It is quit after the request, so
				    			// Looper.loop() returns and the thread ends.
				    			Looper.prepare(); 
				                try
				                {		                	
				                    UpdateLike(data.get("apply_no"));
				                } 
				                catch (Exception e) 
				                {
								}
				    			Looper.myLooper().quit();
				    			Looper.loop();}};
				                
				    	action.start();
				    	// Flips the flag and moves the count by one in both the holder and the
				    	// backing map; for example liked with 3 becomes unliked with 2, and the
				    	// label then reads "2 " plus the morelike string.
				    	if(holder.nIsLiked==1)
				    	{
				    		holder.nIsLiked=0;
					    	data.put("is_liked", "0");
				    		holder.nLikeCount--;
					    	data.put("like_count", String.valueOf(holder.nLikeCount));
					    	holder.like_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unliked));
				    	}
				    	else
				    	{
				    		holder.nIsLiked=1;
					    	data.put("is_liked", "1");
				    		holder.nLikeCount++;
					    	data.put("like_count", String.valueOf(holder.nLikeCount));
					    	holder.like_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
				    	}
				    	
				    	// Zero uses the NoLikes string alone, one uses the count plus onelike, and
				    	// every other value, negative counts included, uses the count plus
				    	// morelike.
				    	if(holder.nLikeCount==0)
				    	{
				    		holder.like_count_text.setText(mContext.getResources().getString(R.string.NoLikes));
				    	}
				    	else if(holder.nLikeCount==1)
				    	{
				    		holder.like_count_text.setText(holder.nLikeCount + " " + mContext.getResources().getString(R.string.onelike));
				    	}
				    	else
				    	{
				    		holder.like_count_text.setText(holder.nLikeCount + " " + mContext.getResources().getString(R.string.morelike));
				    	}
					}
				});
				
		    	// The same label rule as in the click handler, applied on every bind so a recycled
		    	// row never keeps another entry's count.
		    	holder.like_count_text.setVisibility(View.VISIBLE);
		    	if(holder.nLikeCount==0)
		    	{
		    		holder.like_count_text.setText(mContext.getResources().getString(R.string.NoLikes));
		    	}
		    	else if(holder.nLikeCount==1)
		    	{
		    		holder.like_count_text.setText(holder.nLikeCount + " " + mContext.getResources().getString(R.string.onelike));
		    	}
		    	else
		    	{
		    		holder.like_count_text.setText(holder.nLikeCount + " " + mContext.getResources().getString(R.string.morelike));
		    	}
				
				MyApplication title_name=new MyApplication();
				holder.a_username_text.setText(data.get("a_username"));
    			holder.a_username_text.setTextColor(Color.rgb(0, 0, 0));
				
				holder.a_startdate_text.setVisibility(View.VISIBLE);
				// server_time stands in for now instead of the device clock, so the relative time
				// follows the server's clock; getTimeAgo returns null for future or non-positive
				// times.
				holder.a_startdate_text.setText(getTimeAgo(data.get("server_time"), data.get("accept_time")));
			}
        }

        return convertView;
    }

    /**
     * Turns two timestamps in yyyy-MM-dd kk:mm:ss form into a phrase such as "5 " plus the minute
     * string, choosing the unit by the gap between them.
     */
    public String getTimeAgo(String str_now, String str_time)
    {
    	// kk reads the hour field in the 1 to 24 range, the same pattern used for the body row's
    	// date.
    	SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    	
    	// Both dates start as the device time; if parsing str_now throws, both keep those
    	// defaults, and since timeDate is created after nowDate the result is "just now" or null.
    	Date nowDate = new Date();
        Date timeDate = new Date();
    	try 
    	{
    		nowDate = dateFormat.parse(str_now);    		
    		timeDate = dateFormat.parse(str_time);
    	} 
    	catch (ParseException e1) 
    	{
    		e1.printStackTrace();
    	}
    	
        long now = nowDate.getTime();
        long time = timeDate.getTime();
        // Values below 10^12 are treated as seconds and multiplied by 1000; parsed dates are
        // already in milliseconds, so only times earlier than 10^12 ms after the epoch are scaled.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to milliseconds
            time *= SECOND_MILLIS;
        }
        
        String str_ret = null;

        // TODO: localize
        if (time > now || time <= 0) {
            // Future times and times at or before the epoch give null instead of a phrase, so
            // callers must accept a null result.
            return null;
        }
        // Buckets use integer division: 75 minutes gives the one-hour form, 130 minutes gives 2
        // hours, 45 hours still gives the one-day form, and 72 hours gives 3 days.
        long diff = now - time;
        if (diff < MINUTE_MILLIS) {
        	str_ret = "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
        	str_ret = "1 " + mContext.getResources().getString(R.string.minuteString2);
        } else if (diff < 50 * MINUTE_MILLIS) {
        	str_ret = diff / MINUTE_MILLIS + " " + mContext.getResources().getString(R.string.minuteString);
        } else if (diff < 90 * MINUTE_MILLIS) {
        	str_ret = "1 " + mContext.getResources().getString(R.string.hourString2);
        } else if (diff < 24 * HOUR_MILLIS) {
        	str_ret = diff / HOUR_MILLIS + " " + mContext.getResources().getString(R.string.hourString);
        } else if (diff < 48 * HOUR_MILLIS) {
        	str_ret = "1 " + mContext.getResources().getString(R.string.dayString2);
        } else {
        	str_ret = diff / DAY_MILLIS + " " + mContext.getResources().getString(R.string.dayString);
        }
        
        return str_ret;    	
    }
    
    /**
     * Makes a URL usable as a key by turning each of . : / , % ? & = into + and then collapsing
     * runs of +, so "a.b//c?d=e" becomes "a+b+c+d+e"; a null url throws.
     */
    private String getCacheKey(String url) {
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        } else {
            url = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
            return url;
        }
    }
    
    /**
     * Caches the body row's views and keeps the meta_data string last bound to that row.
     */
    class ViewHolder {
    	public String meta_data=null;    		
    	public TextView textView1 = null;
    	public TextView textView2 = null;
    	public TextView textView3 = null;
    	public TextView textView4 = null;
    	public SmartImageView apply_pic_view = null;
    	public Button reportButton = null;
    	public Button select = null;
    	public String image_url=null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // The footer body row is inflated hidden, so the more cell that shows is the one
        // getHeaderView builds for the same position.
        if (mTotalPage>mCurrentPage && position == mCurrentPage*20)
        {
        	convertView = mInflater.inflate(R.layout.more_cell, null);
        	convertView.setVisibility(View.GONE);
        }
        else
        {
            final HashMap<String, String> data = mData.get(position);
            String image_url;

            // As in getHeaderView, a view without a holder tag, such as a recycled more cell, is
            // replaced by a fresh inflation.
            if (convertView != null && (ViewHolder) convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.question_list_item, null);
                holder.apply_pic_view = (SmartImageView) convertView.findViewById(R.id.apply_pic);
                holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
                holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
                holder.textView3 = (TextView) convertView.findViewById(R.id.textView3);
                holder.textView4 = (TextView) convertView.findViewById(R.id.textView4);
                holder.reportButton = (Button) convertView.findViewById(R.id.police);
                holder.select = (Button) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            }
            
			image_url=IMAGE_BASE_URL+ data.get("image_mini");
			Log.d("cyvotro", "URL "+image_url);
			// Only URLs containing jpg or png are loaded; anything else, including a missing
			// image_mini that appends the text null, shows the framepic placeholder.
			if(image_url.contains("jpg") || image_url.contains("png"))
			{
	    		holder.apply_pic_view.setImageUrl(image_url);
			}
			else
			{
				holder.apply_pic_view.setImageResource(R.drawable.framepic);
			}

			holder.meta_data=data.get("meta_data");
			// meta_data is '|'-separated: date, then the texts for textView3, textView2 and
			// textView4. At least four fields are required; an empty field keeps its place.
			String[] st = holder.meta_data.split("\\|", -1);
			
			String date_string = st[0];
			// split never yields null elements, so only a date field containing the literal text
			// null picks the nodata message.
			if(date_string==null || date_string.contains("null"))
			{
				holder.textView1.setText(mContext.getResources().getString(R.string.nodata));	
			}
			else
			{
			    DateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				Date tempDate = null;
				try {
					tempDate = sdFormat.parse(date_string);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The parsed date is shown again in the device locale's short date and time style.
				DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
				String formattedDate = null;
				if(f != null){formattedDate = f.format(tempDate);}

				
				if(formattedDate==null)
					holder.textView1.setText(mContext.getResources().getString(R.string.nodata));
				else
					holder.textView1.setText(formattedDate);
			}						

			holder.textView3.setText(st[1]);
			holder.textView2.setText(st[2]);
			holder.textView4.setText(st[3]);
			// Reporting asks for confirmation first; only the positive button starts the request
			// thread.
			holder.reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
					dialogBuilder.setTitle(mContext.getResources().getString(R.string.reportTitle));
					dialogBuilder.setMessage(mContext.getResources().getString(R.string.reportMsg));
					dialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.Cancel), null);
					dialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.ReportNow), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton)
				    		{
						    	Thread action = new Thread(){               		
						    		@Override
						    		public void run(){							
						    			Looper.prepare(); 
						                try
						                {		                	
						                    // Only a return of 0 sends message 100 to the handler;
						                    // ReportPhoto also returns 0 when the reply has none
						                    // of the known codes, and every other outcome gives no
						                    // feedback.
						                    if(ReportPhoto(data.get("apply_no"))==0)
						                    {
	    									Message msg = Message.obtain();
	    									msg.what = 100;
	    									handler.sendMessage(msg);
						                    }
						                } 
						                catch (Exception e) 
						                {
						                }
						    			Looper.loop();}};
						                
						    	action.start();
				    		}
				    		
				    	});
					
					dialogBuilder.setCancelable(true);
					dialogBuilder.create().show();					
				}
			});
	
			holder.apply_pic_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				}
			});
			
			// The select button appears only for entries not yet selected and only when mbIsMine
			// is non-zero.
			if(data.get("is_selected").equals("1"))
			{
				holder.select.setVisibility(View.GONE);
			}
			else
			{
				if(mbIsMine==0)
				{
					holder.select.setVisibility(View.GONE);
				}
				else
				{
				    // The shared database is created on first use, and the active account is read
				    // when the row is bound, not when the button is pressed.
				    if(JouleeatGlobal.jDB == null) {JouleeatGlobal.jDB = new JouleeatDB(mContext);}				
					final Account account = JouleeatGlobal.jDB.getActiveAccount();
					holder.select.setVisibility(View.VISIBLE);
					holder.select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
							// Prefilled with the account's UserID; whatever text it holds when the
							// positive button is pressed is what SelectPic sends as the email
							// field.
							final EditText input = new EditText(mContext);
							input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							input.setText(account.UserID);
							dialogBuilder.setView(input);
							dialogBuilder.setTitle(mContext.getResources().getString(R.string.selectTitle));
							dialogBuilder.setMessage(mContext.getResources().getString(R.string.selectMsg));
							dialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.Cancel), null);
							dialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.SelectThic), new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int whichButton)
						    		{
									    	// The builder is created here and filled inside the
									    	// worker after SelectPic returns, with title and
									    	// message chosen by the outcome.
									    	final AlertDialog.Builder errdialogBuilder = new AlertDialog.Builder(mContext);
									    	Thread action = new Thread(){               		
									    		@Override
									    		public void run(){							
									    			Looper.prepare(); 
									                try
									                {
									                    int nRet = SelectPic(data.get("apply_no"), data.get("pic_no"), data.get("a_user_id"), input.getText().toString());
													    // Only 0 means result 00; codes 1 and 2 and the -1
													    // returned when no code matches all take the Unknown
													    // error branch.
													    if(nRet==0)
													    {
									    					errdialogBuilder.setTitle("Success");
									    					errdialogBuilder.setMessage(mContext.getResources().getString(R.string.buyDone));
									    					errdialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														    		public void onClick(DialogInterface dialog, int whichButton)
														    		{
														    		}
														    	});
									    					errdialogBuilder.setCancelable(true);
									    					errdialogBuilder.create().show();
														    // On success the list is reloaded through the host
														    // when it is a JobDetailActivity; any other host
														    // shows only the dialog.
														    if (mContext instanceof JobDetailActivity)
														    {
														    	((JobDetailActivity)mContext).ApplyListRefresh();
														    }	
														    		
													    }
													    else
													    {
									    					errdialogBuilder.setTitle("Fail");
									    					errdialogBuilder.setMessage("Unknown error");
									    					errdialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														    		public void onClick(DialogInterface dialog, int whichButton)
														    		{
														    		}
														    	});
									    					errdialogBuilder.setCancelable(true);
									    					errdialogBuilder.create().show();
													    }
									                } 
									                catch (Exception e)
									                {
									    				// SelectPic logs and rethrows its failures, so
									    				// network and stream errors end here with a generic
									    				// Exception dialog.
									    				errdialogBuilder.setTitle("Fail");
									    				errdialogBuilder.setMessage("Exception");
									    				errdialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													    		public void onClick(DialogInterface dialog, int whichButton)
													    		{
													    		}
													    	});
									    				errdialogBuilder.setCancelable(true);
									    				errdialogBuilder.create().show();
									                    Log.e(e.getClass().getName(), e.getMessage());
									                }
									    			Looper.loop();}};
									                
									    	action.start();
						    		}
						    	});
							dialogBuilder.setCancelable(true);
							dialogBuilder.create().show();					
						}
					});
				}
			}
        }
        
        return convertView;
    }
    
	/**
	 * Runs UI work for the report thread: message 100 shows a green AppMsg for 2000 ms, which
	 * needs mContext to be an Activity for the cast to succeed, and other what values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
   			case 100:
   			{
   				String Msg = mContext.getResources().getString(R.string.reportDone);
   				AppMsg.Style style = new AppMsg.Style(2000, R.color.green);
   				AppMsg appMsg = AppMsg.makeText((Activity)mContext, Msg, style);
   				appMsg.show();
    			break;
    		}}}};
    		
	/**
	 * Posts five form fields (session key, applied_no, pic_no, applied_userid, email) and maps the
	 * reply to 0 for result 00, 1 for 01, 2 for 02, or -1 when none is found; failures are logged
	 * and rethrown.
	 */
	protected int SelectPic(String apply_no, String pic_no, String a_user_id, String email) throws Exception 
	{
		try
		{
			// Each part is CRLF, --boundary, CRLF, a Content-Disposition header, a blank line,
			// then the UTF-8 value; the body ends with CRLF --boundary-- CRLF, and the boundary
			// must match the one in Content-Type.
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			URL url = new URL("https://service.example/mobile/xml/select_photo.php");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			// Getting the output stream opens the connection, so every request property has to be
			// set before this line.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			PersistentSession session= new PersistentSession(mContext);
			String session_key = session.GetSession();
				
			//writing session key
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"session_key\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(session_key.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"applied_no\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(apply_no.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"pic_no\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(pic_no.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"applied_userid\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(a_user_id.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(email.getBytes("UTF-8"));

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);				
			// Response from the server
			BufferedReader reader =  new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String sResponse;
			while ((sResponse = reader.readLine()) != null) 
			{
		    	s = s.append(sResponse);
			}
		    	
			dos.flush();
		    dos.close();
		    Log.i("jouleeat", "Response: " + s.toString());
		    // Matching is by substring and checked in the order 00, 01, 02, so the first of these
		    // present in the reply decides the value.
		    if(s.toString().contains("result=\"00\""))
		    {
		    	return 0;
		    }
		    else if(s.toString().contains("result=\"01\""))
		    {
		    	return 1;
		    }
		    else if(s.toString().contains("result=\"02\""))
		    {
		    	return 2;
		    }
		}
		catch (Exception e) 
		{
            Log.e(e.getClass().getName(), e.getMessage());
		    throw e;            
        }
	
		return -1;
	}
	
	/**
	 * Same request shape as SelectPic but with only session_key and applied_no; it returns 0 both
	 * for result 00 and when no code matches, so only 01 and 02 stand apart from success.
	 */
	protected int UpdateLike(String appline_no) throws Exception 
	{
		try
		{
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			URL url = new URL("https://service.example/mobile/xml/update_like.php");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			PersistentSession session= new PersistentSession(mContext);
			String session_key = session.GetSession();
				
			//writing session key
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"session_key\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(session_key.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"applied_no\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(appline_no.getBytes("UTF-8"));

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);				
			// Response from the server
			BufferedReader reader =  new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String sResponse;
			while ((sResponse = reader.readLine()) != null) 
			{
		    	s = s.append(sResponse);
			}
		    	
			dos.flush();
		    dos.close();
		    Log.i("jouleeat", "Response: " + s.toString());
		    if(s.toString().contains("result=\"00\""))
		    {
		    	return 0;
		    }
		    else if(s.toString().contains("result=\"01\""))
		    {
		    	return 1;
		    }
		    else if(s.toString().contains("result=\"02\""))
		    {
		    	return 2;
		    }
		}
		catch (Exception e) 
		{
            Log.e(e.getClass().getName(), e.getMessage());
		    throw e;            
        }
	
		return 0;
	}
	
	/**
	 * Sends the same two fields as UpdateLike to the report endpoint; as there, a reply with no
	 * known code returns 0, which the report click treats as success.
	 */
	protected int ReportPhoto(String appline_no) throws Exception 
	{
		try
		{
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			URL url = new URL("https://service.example/mobile/xml/report_photo.php");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			PersistentSession session= new PersistentSession(mContext);
			String session_key = session.GetSession();
				
			//writing session key
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"session_key\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(session_key.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"applied_no\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(appline_no.getBytes("UTF-8"));

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);				
			// Response from the server
			BufferedReader reader =  new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String sResponse;
			while ((sResponse = reader.readLine()) != null) 
			{
		    	s = s.append(sResponse);
			}
		    	
			dos.flush();
		    dos.close();
		    Log.i("jouleeat", "Response: " + s.toString());
		    if(s.toString().contains("result=\"00\""))
		    {
		    	return 0;
		    }
		    else if(s.toString().contains("result=\"01\""))
		    {
		    	return 1;
		    }
		    else if(s.toString().contains("result=\"02\""))
		    {
		    	return 2;
		    }
		}
		catch (Exception e) 
		{
            Log.e(e.getClass().getName(), e.getMessage());
		    throw e;            
        }
	
		return 0;
	}	
		
	/**
	 * Each position is its own header id, so StickyListHeaders never groups consecutive entries
	 * under a shared header.
	 */
	@Override
	public long getHeaderId(int position) {
		return position;
	}

	
	/**
	 * Builds an Apache HttpClient for HTTP/1.1 with UTF-8 content and a thread-safe connection
	 * manager, with plain sockets on port 80 and the default SSL factory on 443; any exception
	 * during setup returns a default client.
	 */
	public DefaultHttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
    /**
     * Fetches one image off the UI thread and hands it to the given ImageView; the URL must be
     * https for the cast to succeed, and on any error or undecodable data the view receives a null
     * bitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
            	URL imageUrl = new URL(urldisplay);            	
                HttpsURLConnection conn = (HttpsURLConnection) imageUrl.openConnection();
                InputStream in = conn.getInputStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }	    
}

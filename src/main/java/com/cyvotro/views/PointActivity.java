/*
 * Shows the user's point balance and a paged history of point transactions, with buttons to share
 * an introduce key, buy points or spend them. onCreate and onResume start a RequestTask that sends
 * a GET for the history XML with the stored session key. Its onPostExecute passes the body to
 * ResponseProc on the UI thread, which sets the balance and intro key, records the paging counts
 * and appends one map per point element to mArrayList. TransHistoryAdapter2 shares that same list
 * and draws each entry with a signed, coloured amount and a relative time from getTimeAgo. While
 * pages remain it adds a trailing "more" row, and tapping that row requests the next page. A
 * broadcast receiver updates a badge on the notification button; onResume registers it and onPause
 * removes it.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.MySSLSocketFactory;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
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
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PointActivity extends ListActivity{

	/**
	 * Base endpoint of the history request; callers append session_key and, for later pages, a
	 * page parameter.
	 */
	final static String URL = "https://points-service.example/mobile/xml/get_point_history.php";
	private Account account;
	/**
	 * Balance text from the last parsed response, passed as the point extra to the buy and use
	 * screens; null until a response has been parsed.
	 */
	String g_total_point;
	/**
	 * Introduce key from the last parsed response, put into the shared text of the earn dialog.
	 */
	String g_intro_key;
	
	/**
	 * Accumulated history rows; the adapter holds this same list, so rows appended here appear
	 * after notifyDataSetChanged, and onResume clears it before reloading.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	/**
	 * Paging values copied from the point_list attributes of the latest response; mCurrentPage
	 * decides which position onListItemClick treats as the more row.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;
	
	TransHistoryAdapter2 adapter = null;
	/**
	 * The adapter constructor sets this false and its first SetPage sets it true; onResume reloads
	 * only when it is true, so a resume before any response has been shown does not send a second
	 * request.
	 */
	boolean binit = false;
	TextView total_points;
	
    ImageButton mEditButton;
    ImageButton mNotiButton;
    
    NotiReceiver Receiver;
    IntentFilter intentFilter;	
    
    ActionBar mActionBar;
	BadgeView badgeView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Creates the shared database helper only if no earlier code has done so.
		if(JouleeatGlobal.jDB == null)
			JouleeatGlobal.jDB = new JouleeatDB(this);	
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : "+account.UserID);
		
        // Runs before setContentView because it works on the action bar's custom view, not on the
        // content layout.
        setActionBar();
		
        // Badge broadcasts carry the new count as a string extra, which NotiReceiver handles.
        Receiver = new NotiReceiver();
        intentFilter = new IntentFilter("com.jouleeat.noti.badge");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(Receiver,intentFilter);		
				
		setContentView(R.layout.point_history);
		
		// get listview. 
		// get_point_history.xml 을 이용하여 parsing 한다. 
		// adapter를 이용하여 listview 와 연결한다. 
		this.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		total_points = (TextView)findViewById(R.id.textView2);
		
		TextView tv1 = (TextView)findViewById(R.id.earnpoint);
		tv1.setText(getResources().getString(R.string.EarnPoints));
		TextView tv2 = (TextView)findViewById(R.id.buypoint);
		tv2.setText(getResources().getString(R.string.BuyPoints));
		TextView tv3 = (TextView)findViewById(R.id.usepoint);
		tv3.setText(getResources().getString(R.string.UsePoints));
				
		ImageButton earnpointButton = (ImageButton)findViewById(R.id.imageButton1);			
		ImageButton buypointButton = (ImageButton)findViewById(R.id.imageButton2);
		ImageButton usepointButton = (ImageButton)findViewById(R.id.imageButton3);
		
		earnpointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("jouleeat", "earnpointButton ");

                AlertDialog.Builder builder = new AlertDialog.Builder(PointActivity.this);
                builder.setTitle(getResources().getString(R.string.EarnPoints));
                builder.setMessage(getResources().getString(R.string.introApp));
                builder.setNegativeButton(getResources().getString(R.string.Cancel),null);

                // The copy button opens the system share sheet with plain text built around
                // g_intro_key, which is not set until the first response has been parsed.
                builder.setPositiveButton(getResources().getString(R.string.copy),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        Intent It = new Intent(Intent.ACTION_SEND);
                        Uri ApplicationIcon = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/drawable/ic_launcher");
                        String introduce = "Snapcrowd is crowdsourcing platform based Photos\n\niOS - https://ios-download.example/app\nAndroid - https://android-download.example/app\n\nintroduce key: " + g_intro_key;
                        It.setType("text/plain");
                        It.putExtra(Intent.EXTRA_TEXT,introduce);
                        It.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(It);
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
			}
		});		
		buypointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("jouleeat", "buypointButton ");

				// The buy and use screens both receive the balance as the raw string from the last
				// response, or null if none has arrived.
				Intent intent = new Intent(PointActivity.this, InAppActivity.class);
				intent.putExtra("point",g_total_point);
				startActivity(intent);			
				overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
			}
		});			
		usepointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("jouleeat", "usepointButton ");

				Intent intent = new Intent(PointActivity.this, WebActivity.class);
				intent.putExtra("point",g_total_point);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
			}
		});		
				
		// Created before the first request so ResponseProc has a list to append to; the adapter is
		// later built around this same instance.
		mArrayList = new ArrayList<HashMap<String, String>>();
		//grab the xml file from the URL
		Log.d("jouleeat", "https://points-service.example/mobile/xml/get_point_history.php");
		
		// make URL
		PersistentSession session = new PersistentSession(this);
		String session_key = session.GetSession();
		{
			// The first request has no page parameter; ResponseProc reads the page actually
			// returned from the response's page attribute.
			String urlString = URL+"?session_key="+session_key;
			new RequestTask().execute(urlString);
		}
	}
	/**
	 * Parses one history response on the UI thread. Any exception, such as a missing element or a
	 * non-numeric value, is caught at the end and logged. Steps that ran before the failure keep
	 * their effect, and rows loaded earlier stay in place.
	 */
	private void ResponseProc(String Result)
	{
		try {		
			Log.d("jouleeat", Result);
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result); // getting DOM element
			
			Element e4 = (Element) doc.getElementsByTagName("get_point_history").item(0);
			g_total_point = parser.getValue(e4, "total_point");
			Log.d("jouleeat", "total_point " + g_total_point);
			
			// Adds grouping separators in the default locale; in an English locale, total_point
			// 12345 becomes "12,345" and the label reads "12,345P". A non-numeric value throws
			// here and skips everything after it.
			String point =String.format("%,d",(Integer.parseInt(g_total_point)));
			
			total_points.setText(point+"P");
			g_intro_key = parser.getValue(e4, "intro_key");
			Log.d("jouleeat", "intro_key " + g_intro_key);
			
			Element e3 = (Element) doc.getElementsByTagName("point_list").item(0);
			// All three attributes must parse as integers; they are stored here and passed
			// unchanged to the adapter through SetPage.
			mTotalCount = Integer.parseInt(e3.getAttribute("count"));
			mCurrentPage = Integer.parseInt(e3.getAttribute("page"));
			mTotalPage = Integer.parseInt(e3.getAttribute("totalpage"));
			Log.d("jouleeat", "TOTAL CNT "+ mTotalCount + " CURR_PAGE " + mCurrentPage+" TOTAL PAGE "+mTotalPage);

			// Each point element becomes one map of six string fields appended after the rows
			// already loaded, so a later page extends the list instead of replacing it.
			NodeList nl = doc.getElementsByTagName("point");
			for (int i=0; i<nl.getLength(); i++)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				map.put("amount", parser.getValue(e, "amount"));
				map.put("shop_name", parser.getValue(e, "shop_name"));
				map.put("point_desc", parser.getValue(e, "point_desc"));
				map.put("reg_time", parser.getValue(e, "reg_time"));
				map.put("server_time", parser.getValue(e, "server_time"));
				map.put("plus_minus", parser.getValue(e, "plus_minus"));
				mArrayList.add(map);
			} 
			// The adapter is built once, on the first parse that gets this far; later responses
			// reuse it because it already holds mArrayList.
			if ( adapter == null ) {
				adapter = new TransHistoryAdapter2(PointActivity.this, mArrayList);
		        setListAdapter(adapter);	
			}
	    	// Both branches pass the same values; SetPage notifies the list only once binit is
	    	// already true, that is, from its second call onward.
	    	if ( mCurrentPage == 1 )
	    	{
	    		adapter.SetPage(mTotalCount,mCurrentPage,mTotalPage);
	    	}
	    	else
	    	{
	    		adapter.SetPage(mTotalCount,mCurrentPage,mTotalPage);
	    	}
			
		} catch ( Exception e ) {
			Log.e("fol", "Error in network call", e);
		} 
	}
	/**
	 * With mCurrentPage 2, positions 0 to 39 are entries and position 40 is the more row, so a tap
	 * there requests page 3; taps on entry rows do nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The "more" row, after the rows of the pages loaded so far, appends the next page.
		if (position == mCurrentPage * TransHistoryAdapter2.PER_PAGE_COUNT) {
			PersistentSession session = new PersistentSession(this);
			new RequestTask().execute(URL + "?session_key=" + session.GetSession() + "&page=" + (mCurrentPage + 1));
		}
	}
	/**
	 * Returns a label for str_time relative to str_now, both in the yyyy-MM-dd kk:mm:ss form,
	 * where kk reads hours 1 to 24. Because the caller passes the entry's server time as now, the
	 * label does not depend on the device clock. Returns null when the time is later than now or
	 * not positive.
	 */
	public String getTimeAgo(String str_now, String str_time)
	{
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	    Date now = new Date();
	    Date time = new Date();
	    // If a parse fails, that Date keeps the device time it was created with.
	    try {
	        now = formatter.parse(str_now);
	        time = formatter.parse(str_time);
	    } catch (ParseException e1) {
	        e1.printStackTrace();
	    }
	    long unow = now.getTime();
	    long utime = time.getTime();
	 
	    if (utime < 1000000000000L) { // value given in seconds, convert to milliseconds
	        utime *= SECOND_MILLIS;
	    }
	 
	    if (utime > unow || utime <= 0) {
	        return null;
	    }
	 
	    final long diff = unow - utime;
	    String ret = null;
	    // Worked thresholds: a diff of 75 minutes gives "1 " plus hourString2, 130 minutes gives
	    // "2 " plus hourString by integer division, and 50 hours gives "2 " plus dayString.
	    if (diff < MINUTE_MILLIS) {
	        ret = "just now";
	    } else if (diff < 2 * MINUTE_MILLIS) {
	        ret = "1 " + getResources().getString(R.string.minuteString2);
	    } else if (diff < 50 * MINUTE_MILLIS) {
	        ret = (diff / MINUTE_MILLIS) + " " + getResources().getString(R.string.minuteString);
	    } else if (diff < 90 * MINUTE_MILLIS) {
	        ret = "1 " + getResources().getString(R.string.hourString2);
	    } else if (diff < 24 * HOUR_MILLIS) {
	        ret = (diff / HOUR_MILLIS) + " " + getResources().getString(R.string.hourString);
	    } else if (diff < 48 * HOUR_MILLIS) {
	        ret = "1 " + getResources().getString(R.string.dayString2);
	    } else {
	        ret = (diff / DAY_MILLIS) +  " " + getResources().getString(R.string.dayString);
	    }
	 
	    return ret;
	}
	
	/**
	 * int is large enough here: DAY_MILLIS is 86,400,000, and these values widen to long when
	 * combined with the long diff.
	 */
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	
	/**
	 * Adapter over the activity's shared list. It keeps its own copy of the paging values, set
	 * through SetPage, which decide whether a more row is shown and where it sits.
	 */
	public class TransHistoryAdapter2 extends BaseAdapter {
 		private LayoutInflater mInflator = null;
 		private Activity mActivity;  
 		private ArrayList<HashMap<String, String>> mArray; 

 		/**
 		 * Rows per page; getCount and the more-row position assume each loaded page holds exactly
 		 * this many entries.
 		 */
 		static final int PER_PAGE_COUNT = 20; 
 		
 		int mTotalCount = 0; 
 		int mCurrentPage = 0; 
 		int mTotalPage = 0; 
 	    
 		public TransHistoryAdapter2(Activity activity, ArrayList<HashMap<String, String>> data) {
 			Log.d("jouleeat", "JobListAdapter "+data.size());
             mActivity = activity;
             mArray = data;
             // Resets the activity's flag so that the first SetPage only marks it instead of
             // notifying the list.
             binit = false; 
             mInflator = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
 		}
 		/**
 		 * The first call after construction only sets binit, because setListAdapter already draws
 		 * the list. Each later call notifies the list so it redraws with the new counts and rows.
 		 */
 		public void SetPage(int totalcount, int currentpage, int totalpage)
 		{
 			mTotalCount = totalcount;
 			mCurrentPage = currentpage; 
 			mTotalPage = totalpage; 

 			if ( binit ) notifyDataSetChanged();
	     	if ( binit == false )
	     	{
	     		binit = true; 
	     	}
 		}

		@Override
		public int getCount() {
 			Log.d("jouleeat", "getCount " + mArray.size());
			int rtn = 0;
			// one extra row for the "more" cell while pages remain
			if (mTotalPage > mCurrentPage) {
				rtn = mCurrentPage * PER_PAGE_COUNT + 1;
			} else {
				rtn = mArray.size();
			}
			return rtn;
		}
		@Override
		public Object getItem(int position) {
			Log.d("jouleeat", "getItem");
			return position;
		}
		@Override
		public long getItemId(int position) {
			Log.d("jouleeat", "getItemId"+position);
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("jouleeat", "getView "+position);
			ViewHolder viewHolder = null;
			
			// The more cell is inflated fresh and left untagged, which is why the recycled-view
			// check below also tests for a missing tag.
			if (mTotalPage > mCurrentPage
					&& position == mCurrentPage * PER_PAGE_COUNT) {
				convertView = mInflator.inflate(R.layout.more_cell, null);
			} else {
			
				// Position maps directly to the list index because the more row, when present, is
				// always the last position.
				HashMap<String,String> data = mArray.get(position); 
	
				if (convertView == null || (ViewHolder) convertView.getTag() == null)
				{
					viewHolder = new ViewHolder();
					convertView = mInflator.inflate(R.layout.point_history_cell, null);
					viewHolder.trans_amount = (TextView) convertView.findViewById(R.id.amount);
					viewHolder.trans_date = (TextView) convertView.findViewById(R.id.time);
					viewHolder.trans_description = (TextView) convertView.findViewById(R.id.desc);
					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder) convertView.getTag();
				}
	
				// Only the exact value plus gets a plus sign in blue; anything else is drawn as a
				// red deduction, for example amount 1500 shows "- 1,500P".
				if ( data.get("plus_minus").equals("plus") )
				{
					String point = String.format("%,d",(Integer.parseInt(data.get("amount"))));	
					viewHolder.trans_amount.setText("+ "+point + "P");
					viewHolder.trans_amount.setTextColor(Color.BLUE);
				}
				else
				{
					String point = String.format("%,d",(Integer.parseInt(data.get("amount"))));	
					viewHolder.trans_amount.setText("- "+point + "P");	
					viewHolder.trans_amount.setTextColor(Color.RED);
				}
				// The entry's own server_time is the reference point; a null result from
				// getTimeAgo leaves the field empty.
				viewHolder.trans_date.setText(getTimeAgo(data.get("server_time"),data.get("reg_time")));
				viewHolder.trans_description.setText(data.get("point_desc"));
				
			}
			return convertView;
		}
		@Override
		protected void finalize() throws Throwable {
			free();
			super.finalize();
		}
		/**
		 * Drops the references to the activity, the list and the inflater when the adapter is
		 * finalized.
		 */
		private void free() {
			mActivity = null;
			mArray = null;
			mInflator = null;
		}
	    /**
	     * Caches the three text views of a history cell so recycled rows skip the findViewById
	     * lookups.
	     */
	    class ViewHolder {
	    	public TextView trans_date = null;
	    	public TextView trans_amount = null;
	    	public TextView trans_description = null;
	    }
	}
    /**
     * Pairs with the registration at the end of onResume, so the badge is only updated while the
     * screen is in front.
     */
    @Override 
    public void onPause() { 
    	Log.d("jouleeat", "onPause profile");
    	super.onPause();
    	unregisterReceiver(Receiver);
    } 

    /**
     * Each resume starts the history over: the rows and the adapter counts are cleared first, then
     * page one is requested again if the adapter has already been set up.
     */
    @Override 
    public void onResume() { 
       Log.d("jouleeat", "onResume profile "); 
       super.onResume();
       setActionBar();
       if (mArrayList != null) mArrayList.clear();
       // Zero counts make getCount return the now empty list size, so the list shows nothing until
       // the reload arrives.
       if (adapter != null) adapter.SetPage(0, 0, 0);
       if (binit) {
			// make URL
			PersistentSession session = new PersistentSession(this);
			String session_key = session.GetSession();
			{
				String urlString = URL + "?session_key="
						+ session_key;
				new RequestTask().execute(urlString);
			}
       }
       
		// A new badge is attached on each resume and set from the application's stored count, so
		// count changes broadcast while paused still appear.
		badgeView = new BadgeView(this, mNotiButton);
		int nCount = MyApplication.getBadgeCount();
		SetBadge(nCount);    
		registerReceiver(Receiver,intentFilter);	
    }
    /**
     * A zero or negative count hides the badge; a positive count is shown at the top right in size
     * 10 text.
     */
    public void SetBadge(int Count)
    {
        if ( Count > 0 )
        {
            badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeView.setText(String.valueOf(Count));
            badgeView.setTextSize(10);
            badgeView.show();
        }
        else
        {
            badgeView.hide();
        }
    }
	
    /**
     * Replaces the standard action bar with a custom layout that holds a title and a back button,
     * and hides the home icon's parent so only the custom view shows. Runs in onCreate and again
     * in onResume.
     */
    public void setActionBar(){
		mActionBar = getActionBar(); 
        getActionBar().setDisplayShowTitleEnabled(true); 
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowHomeEnabled(true); 
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
		mActionBar.setCustomView(R.layout.joule_actionbar2);

		// Looked up after setCustomView because the title and close views live in that custom
		// layout.
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.pointss));

		// back button
		ImageButton xButton = (ImageButton)findViewById(R.id.close_action);
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen with the same reverse animation that onBackPressed uses for
				// the system back key.
				finish();
				overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
			}
		});
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}	

	/**
	 * Builds an HTTP 1.1 client with UTF-8 content behind a thread-safe connection manager. Plain
	 * sockets serve port 80, and the default SSL factory with browser-compatible hostname checks
	 * serves 443. If any step throws, a default client is returned instead, so callers always get
	 * a client.
	 */
	public DefaultHttpClient getNewHttpClient() {
		  DefaultHttpClient result = null;
		  try {
		    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));

		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		    result = new DefaultHttpClient(ccm, params);
		  } catch (Exception e) {
		    result = new DefaultHttpClient();
		  }
		  return result;
	}

    /**
     * Delegates each check to the platform's default HTTPS hostname verifier.
     */
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier(){
        public boolean verify(String hostname, SSLSession session){
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private static void trustAllHosts() {
        X509TrustManager easyTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {easyTrustManager};
    }


	/**
	 * Runs one GET per execute off the UI thread, with a new client for each request; only the
	 * first URL passed in is used.
	 */
	public class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
            DefaultHttpClient httpclient = getNewHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					//Closes the connection.
					response.getEntity().getContent().close();
					// Thrown so a non-200 reply leaves through the same catch as network failures
					// and returns null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ResponseProc(result);
		}
	}

    /**
     * Updates the badge from the count extra of each badge broadcast received while the screen is
     * resumed.
     */
    private class NotiReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String Count = intent.getStringExtra("count");
            Log.d("jouleeat", "RECEIVE: "+Count);
            // A missing or non-numeric "count" extra is ignored.
            Integer nCount = BadgeView.count(Count);
            if (nCount == null)
                return;
            SetBadge(nCount);
        }
    }
}

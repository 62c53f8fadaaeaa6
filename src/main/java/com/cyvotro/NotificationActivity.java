/*
 * Shows a paged list of notifications fetched as XML from a server with the stored session key,
 * and marks tapped entries as read. onCreate starts the first RequestTask. onPostExecute sends a
 * reply containing "update_notification" to UpResponseProc and any other reply to ResponseProc,
 * which appends rows to mArrayList and configures NotificationAdapter. The adapter reads that same
 * list object, and tapping an unread row changes the row's map in place. g_position is written
 * when a row is tapped and read when that row's update reply arrives, so the tap must come first.
 */
package com.cyvotro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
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

public class NotificationActivity extends ListActivity {
	/**
	 * List endpoint. Callers append session_key and, for later pages, a page number.
	 */
	static final String URL = 
			"https://app.example/mobile/xml/get_notification.php";
	/**
	 * Mark-as-read endpoint, called with session_key and notification_id. Its reply is recognised
	 * in onPostExecute only by containing the text "update_notification".
	 */
	static final String NOTI_UPDATE_URL = 
			"https://app.example/mobile/xml/update_notification.php";
	
	//Notification TYPE
    static final int NOTI_TYPE_ASSIGN = 1;
    /**
     * Compared with the "type" field after parsing it as an int. getView treats NOTICE, REJECT and
     * MESSAGE specially and gives every other value the default icon branch. UpResponseProc reacts
     * only to MESSAGE and ASSIGN.
     */
    static final int NOTI_TYPE_MESSAGE = 2;
    static final int NOTI_TYPE_REJECT = 4;
    static final int NOTI_TYPE_PAY = 8;
    static final int NOTI_TYPE_EXPIRE = 10;
    static final int NOTI_TYPE_NOTICE = 12;
    
    ListView list;
    /**
     * Stays null until the first list reply is parsed, and is created only once.
     */
    NotificationAdapter adapter;
    ActionBar mActionBar;
	/**
	 * Holds one map per notification, accumulated across pages in arrival order. The adapter keeps
	 * this same list, so later appends and in-place edits show up in the rows.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	
	Account account;
	
	double mLat = 0.0;
	double mLong = 0.0;
	
	/**
	 * These three values are copied from the notification_list attributes of the latest list
	 * reply.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;

	/**
	 * Reset to 0 on every row tap, then set from the is_active value of the update reply.
	 */
	int m_nIsActive = 0;
	/**
	 * Position of the last tapped row. If a second row is tapped before the first reply arrives,
	 * UpResponseProc looks up the second row.
	 */
	int g_position = 0;
	
	/**
	 * Set by the first list reply, so the "Empty" label is not shown while loading. After that,
	 * onStart attaches a new empty view on each later start.
	 */
	boolean bIsSetEmptyView = false;
	
	/**
	 * Read from the launching intent's extras; this code only logs them.
	 */
	String mType, mLocationId, mFromId, mToId, mMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("mealapp", "NotificationActivity onCreate");
            
        // With no extras these fields stay null.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            mType = (String)b.get("type");
            mLocationId = (String)b.get("location_id");
            mFromId = (String)b.get("from_id");
            mToId = (String)b.get("to_id");
            mMessage = (String)b.get("message");
            Log.d("mealapp", "mType\t\t: " + mType);
            Log.d("mealapp", "mFromId \t: "+ mFromId);
            Log.d("mealapp", "mToId \t\t: "+ mToId);
            Log.d("mealapp", "mMessage \t: "+ mMessage);
        }

        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);           
		
        // The database is shared through a global field and created by whichever caller first
        // finds it null.
        if(JouleeatGlobal.jDB==null) {
        	JouleeatGlobal.jDB = new JouleeatDB(this);
        }
        account = JouleeatGlobal.jDB.getActiveAccount(); 
        mArrayList = new ArrayList<HashMap<String, String>>();
        
        PersistentSession session = new PersistentSession(this);   
		String session_key = session.GetSession();
		// The first request carries no page parameter, so the page number comes from the reply's
		// page attribute.
		String ReqURL = new String();
		ReqURL = URL + "?session_key=" + session_key;
		
		// Shown as indeterminate and not cancelable. It is dismissed either in doInBackground when
		// the request fails or in onPostExecute before the list reply is parsed.
		pd = ProgressDialog. show(this, "Loading", "", true, false);
		new RequestTask().execute(ReqURL);

		Log.d("mealapp", "URL " + URL);
		mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		// setDisplayOptions replaces every display flag, which clears the title flag set just
		// above; the next line turns home back on.
		mActionBar.setDisplayOptions(mActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		//remove whole androids action bar icons
		View view = (View)findViewById(android.R.id.home);
		((View)view.getParent()).setVisibility(View.GONE);
		// The custom layout must provide the title and close_action views that are looked up next.
		mActionBar.setCustomView(R.layout.joule_actionbar2);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("Title");
		
		ImageButton xButton = (ImageButton)findViewById(R.id.close_action);
		// Closing uses the same exit animation as onBackPressed.
		xButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
			}
		});
	}
	
	/**
	 * Builds a full-size, centred, initially hidden label and adds it to the list's parent.
	 * ListView.setEmptyView then shows or hides it depending on whether the adapter is empty.
	 */
	private TextView noItems(String str) {
		TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LayoutParams
				(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		emptyView.setBackgroundColor(Color.WHITE);
		emptyView.setTextColor(Color.GRAY);
		emptyView.setText(str);
		emptyView.setTextSize(20);
		emptyView.setTypeface(null, Typeface.BOLD);
	    emptyView.setVisibility(View.GONE);
	    emptyView.setGravity(Gravity.CENTER);
		((ViewGroup)getListView().getParent()).addView(emptyView);
		return emptyView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(bIsSetEmptyView) {
			getListView().setEmptyView(noItems("Empty"));
		}
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}
	@Override
	public void onBackPressed() {
	    finish();
		overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
		
	    return;
	}

	/**
	 * Parses a list reply and appends each notification element as a map. It counts rows whose
	 * is_readed is "0" and sets the badge to the unread count of this reply alone, not a running
	 * total. A missing notification_list element or a non-numeric attribute throws, and the catch
	 * only logs. Rows appended before a failure stay in the list.
	 */
	private void ResponseProc(String Result) {
		String NODE = "notification";
		try {
			Log.d("cookie", Result);
			// The empty view is attached only when the first reply arrives.
			if(!bIsSetEmptyView) {
				bIsSetEmptyView = true;
				getListView().setEmptyView(noItems("Empty"));
			}
		    XMLParser parser = new XMLParser();

		    Document doc = parser.getDomElement(Result); // getting DOM element
		    Element tmp;
		    tmp = (Element)doc.getElementsByTagName("notification_list").item(0);
		    mTotalCount = Integer.parseInt(tmp.getAttribute("count"));
		    mCurrentPage = Integer.parseInt(tmp.getAttribute("page"));
		    mTotalPage = Integer.parseInt(tmp.getAttribute("totalpage"));
			Log.d("mealapp", "TOTAL CNT "+mTotalCount+" "+ "CURR_PAGE "+mCurrentPage+" "+"TOTAL PAGE "+mTotalPage);
		    NodeList nl = doc.getElementsByTagName(NODE);
		  
		    int nNotiCount=0;
		    for (int i = 0; i < nl.getLength(); i++) {
		        HashMap<String, String> map = new HashMap<String, String>();
		        Element e = (Element) nl.item(i);

		        map.put("no", parser.getValue(e, "no"));
		        map.put("joule_location_id", parser.getValue(e, "joule_location_id"));
		        map.put("joule_id", parser.getValue(e, "joule_id"));
		        map.put("time", parser.getValue(e, "time"));
		        map.put("type", parser.getValue(e, "type"));
		        map.put("from_userid", parser.getValue(e, "from_userid"));
		        map.put("to_userid", parser.getValue(e, "to_userid"));
		        map.put("contents", parser.getValue(e, "contents"));
		        
		        map.put("msg_id", parser.getValue(e, "msg_id"));
		        
		        map.put("icon", parser.getValue(e, "icon"));
		        String is_readed = parser.getValue(e, "is_readed");
		        map.put("is_readed", is_readed);
				if(is_readed.equals("0")) {
					nNotiCount++;
				}
		        mArrayList.add(map);
		        
		        Log.d("mealapp", "Response: "+parser.getValue(e, "no"));
		    }
			// For example, a page with 3 unread rows sets the badge to 3, even if earlier pages
			// had unread rows.
			MyApplication.setBadgeCount(nNotiCount);
		    // The first reply creates the adapter. Later replies update its page counts only when
		    // mCurrentPage is above 1, because SetPage triggers the refresh only in that case.
		    if(adapter == null) {
		    	adapter = new NotificationAdapter(this, mArrayList);
		    	adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
		    	setListAdapter(adapter);
		    } else {
		    	if(mCurrentPage > 1) {
			    	adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
		    	}
		    }
		}catch(Exception e) {
			Log.e("fol", "Error in network call");
		}
	}
	 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The "more" row sits right after the loaded rows. After page 2 with 20 rows per page, it
    	// is position 40.
    	if(position == mCurrentPage * adapter.PER_PAGE_COUNT) {
	        PersistentSession session = new PersistentSession(this);   
			String session_key = session.GetSession();
			String ReqURL = new String();

			pd = ProgressDialog. show(this, "Loading", "", true, false);
			// mCurrentPage is left to ResponseProc, which sets it from the page attribute of the
			// server's reply, so a failed request asks for the same page again.
			ReqURL = URL + "?page="+(mCurrentPage + 1)+"&session_key="+ session_key;
			new RequestTask().execute(ReqURL);
		} else {
        	// Stored before the update request is sent, because UpResponseProc reads it when the
        	// reply returns.
        	g_position = position;
        	m_nIsActive  =0;
	    	@SuppressWarnings("unchecked")
			HashMap<String, String> data = mArrayList.get(position);
	    	String strIsReaded = data.get("is_readed");
	    	
			// Rows already read send no request, and tapping them does nothing.
			if(!strIsReaded.equals("1")) {
		        PersistentSession session = new PersistentSession(this);   
				String session_key = session.GetSession();
				String ReqURL = new String();
				
				// No progress dialog is shown for this request; onPostExecute tells the reply
				// apart by its content.
				ReqURL = NOTI_UPDATE_URL + "?session_key="+ session_key+"&notification_id="+data.get("no");
				new RequestTask().execute(ReqURL);
				Log.d("mealapp", "URL " + NOTI_UPDATE_URL);
				int nNotiCount = MyApplication.getBadgeCount();
				// The badge is never lowered below zero: with a badge of 0, the decrement gives -1
				// and the badge is left unchanged.
				if(--nNotiCount >= 0) 
					MyApplication.setBadgeCount(nNotiCount);
				data.put("is_readed", "1");
				// The row's styling is changed directly because the data was edited without
				// notifyDataSetChanged. The tag is the ViewHolder set in getView.
				ViewHolder holder = (ViewHolder)v.getTag();
				holder.title_text.setTextColor(Color.GRAY);
				holder.title_text.setTypeface(null, Typeface.NORMAL);
			}
	    }
    }

	/**
	 * Runs one GET off the UI thread. It returns the body on status 200 and null on any other
	 * status or on I/O failure.
	 */
	public class RequestTask extends AsyncTask<String, String, String >{

		@Override
        protected String doInBackground(String... uri) {
			// A new client is built for each request, using browser-compatible cookie handling.
			DefaultHttpClient httpclient = getNewHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
			        CookiePolicy.BROWSER_COMPATIBILITY);
			String responseString = null;
            try {
            	HttpGet httpget = new HttpGet(uri[0]);
            	
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // A non-200 status closes the content stream and throws an IOException, which the
                // catch below turns into a null result.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The bytes are decoded with the platform default charset.
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                if(pd != null) pd.dismiss();
            } catch (IOException e) {
            	if(pd != null) pd.dismiss();
            }
            return responseString;
        }
        public RequestTask() {
			super();
		}

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // failed requests already dismissed the progress dialog
            if(result == null) {
            	return;
            }
            // Any body containing "update_notification" is taken as an update reply. Everything
            // else dismisses the loading dialog and is parsed as a list page.
            if(result.contains("update_notification")) {
            	UpResponseProc(result);
            } else {
               	pd.dismiss();
               	ResponseProc(result);
            }
        }
	}

    /**
     * Renders rows from the shared list. It keeps its own page counters, set only through SetPage.
     */
    public class NotificationAdapter extends BaseAdapter{
    	/**
    	 * The "more" row position assumes each loaded page holds exactly this many rows.
    	 */
    	static final int PER_PAGE_COUNT = 20;
    	private Activity mActivity;
    	private ArrayList<HashMap<String, String>> mArray;
    	private LayoutInflater mInflator = null;
    	int mTotalCount = 0;
    	int mCurrentPage = 0; 
    	int mTotalPage = 0;
    	
    	/**
    	 * The list is kept by reference, not copied.
    	 */
    	public NotificationAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
    		Log.d("mealapp", "NotificationAdapter "+d.size());
    		mActivity = a;
    		mArray = d;
    		mInflator = (LayoutInflater)mActivity.
    				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	/**
    	 * Refreshes only for pages after the first; on the first page, setListAdapter does the
    	 * initial layout.
    	 */
    	public void SetPage(int totalcount, int currentpage, int totalpage) {
    		mTotalCount = totalcount;
    		mCurrentPage = currentpage;
    		mTotalPage = totalpage;
    		if(mCurrentPage > 1)
    			notifyDataSetChanged();
    	}
    	@Override
    	protected void finalize() throws Throwable {
    		free();
    		super.finalize();
    	}
    	private void free() {
    		mActivity = null;
    		mArray = null;
    		mInflator = null;
    	}
    	@Override
    	public int getCount() {
    		Log.d("mealapp", "getCount "+mArray.size());
    		// one extra row for the "more" cell while pages remain
    		if(mTotalPage > mCurrentPage) 
    			return (mCurrentPage * PER_PAGE_COUNT) + 1;
			else
				return mArray.size();
    		
    	}

    	@Override
    	public Object getItem(int position) {
    		Log.d("mealapp", "getItem");
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		Log.d("mealapp", "getItemId"+position);
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Log.d("mealapp", "getView "+position);
    		ViewHolder holder;
    		
    		// The "more" cell is inflated fresh and has no tag. If it is later recycled, the tag
    		// check below fails and a notification row is inflated instead.
    		if(mTotalPage > mCurrentPage && position == (mCurrentPage * PER_PAGE_COUNT)) {
    			convertView = mInflator.inflate(R.layout.more_cell, null);
       		} else {
       			// A recycled view is reused only when it carries a ViewHolder.
       			if(convertView != null && (holder = (ViewHolder)convertView.getTag()) != null ) {
        			holder = (ViewHolder)convertView.getTag();
        		} else {
	        		holder = new ViewHolder();
	
		    		convertView = mInflator.inflate(R.layout.joule_notification, null);
		    		holder.title_text = (TextView)convertView.findViewById(R.id.joule_title);
		    		holder.date_text = (TextView)convertView.findViewById(R.id.joule_date);
		    		holder.icon = (SmartImageView)convertView.findViewById(R.id.icon_smart_image);
		    		convertView.setTag(holder);
        		}
		    	@SuppressWarnings("unchecked")
		    	HashMap<String, String> data = mArray.get(position);
		    	String TEXT=data.get("contents");
		    	Log.d("mealapp","TEXT "+TEXT);
		    	// A non-numeric type throws NumberFormatException here.
		    	int nType = Integer.parseInt(data.get("type"));
		    	// Notice contents are split on ';' and only the first two tokens are used. For
		    	// example, "Hi;Body;x" shows as "Hi\nBody". A value with no ';' throws
		    	// NoSuchElementException at the second nextToken.
		    	if (nType == NOTI_TYPE_NOTICE) {
		    		holder.icon.setImageResource(R.drawable.ic_launcher);
		    		StringTokenizer tok = new StringTokenizer(TEXT, ";");
		    		String Title = tok.nextToken();
		    		String Content = tok.nextToken();
		    		TEXT = Title + "\n"+Content;
		    	} else if (nType == NOTI_TYPE_REJECT) {
		    		// The icon URL is ICON_BASE_URL followed by the row's icon field.
		    		String strImage = ICON_BASE_URL + data.get("icon");
		    		holder.icon.setImageUrl(strImage);
		    		StringTokenizer tok = new StringTokenizer(TEXT, ";");
		    		String Title = tok.nextToken();
		    		String Reason = tok.nextToken();
		    		TEXT = Title + "\n"+Reason;
		    	} else if (nType == NOTI_TYPE_MESSAGE) {
		    		String strImage = ICON_BASE_URL + data.get("icon");
		    		holder.icon.setImageUrl(strImage);
		    		// If contents is null, this concatenation yields the text "null".
		    		TEXT = "" + TEXT;
		    	} else {
		    		String strImage = ICON_BASE_URL + data.get("icon");
		    		holder.icon.setImageUrl(strImage);
		    	}
		    	String strIsReaded = data.get("is_readed");
		    	// Both branches set colour and typeface because recycled views keep the styling of
		    	// their previous row.
		    	if(strIsReaded.equals("1")) {
		    		Log.d("mealapp", "ID_READED");
		    		holder.title_text.setTextColor(Color.GRAY);
		    		holder.title_text.setTypeface(null, Typeface.NORMAL);
		    	} else {
		    		holder.title_text.setTextColor(Color.BLACK);
		    		holder.title_text.setTypeface(null, Typeface.BOLD);
		    	}
		    	holder.date_text.setText(data.get("time"));
		    	holder.title_text.setText(TEXT);
       		}
        return convertView;
        }
    }
	/**
	 * Attached as the tag of each notification row; onListItemClick casts the tapped view's tag to
	 * this type.
	 */
	public class ViewHolder {
		public TextView title_text = null;
		public TextView date_text = null;
		public SmartImageView icon = null;
	}

    /**
     * Configures HTTP/1.1 with UTF-8 content, plain sockets on port 80, the default SSL factory on
     * port 443, and a thread-safe connection manager. Any exception during setup falls back to a
     * default client.
     */
    public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient ret = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * A single dialog field shared by every load; each new load overwrites it.
     */
    public ProgressDialog pd;
	static final int PER_PAGE_COUNT = 20;
	/**
	 * Prefix joined with each row's icon field to form image URLs.
	 */
	static final String ICON_BASE_URL = "https://app.example/dashboard/media/icons/";

    /**
     * Reads is_active from the update_notification element, treating missing or empty as 0. A
     * non-numeric value throws and is only logged.
     */
    private void UpResponseProc(String Result) {
    	Document doc;
    	Element tmp;
    	AlertDialog dlg;
    	AlertDialog.Builder builder;
    	try {
	    	Log.d("mealapp",Result);
	    	XMLParser parser = new XMLParser();
	    	
	    	doc = parser.getDomElement(Result);
		    tmp = (Element)doc.getElementsByTagName("update_notification").item(0);
	    	String SDATA = parser.getValue(tmp, "is_active");
	    	if(SDATA != null && SDATA.length() > 0) {
	    		m_nIsActive = Integer.parseInt(SDATA);
	    	} else {
	    		m_nIsActive = 0;
	    	}
	    	@SuppressWarnings("unchecked")
			HashMap<String, String> data = mArrayList.get(g_position);
	    	String strType = data.get("type");
	    	Log.d("mealapp", "TYPE ["+strType+"] Pressed");
	    	int nType = Integer.parseInt(strType);
	    	// Only MESSAGE and ASSIGN rows with is_active 0 get a dialog; its OK button just
	    	// closes it. Other types and other is_active values show nothing.
	    	if(nType == NOTI_TYPE_MESSAGE) {
	    		if(m_nIsActive == 0) {
	    			builder = new AlertDialog.Builder(this);
	    			String title = "title";
	    			builder.setTitle(title);
	    			String message = "";
	    			builder.setMessage(message);
	    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    				}
	    			}); 
	    			builder.setCancelable(true);
	    			dlg = builder.create();
	    			dlg.show();
	    		}
	    	} else if (nType == NOTI_TYPE_ASSIGN){
	    		if(m_nIsActive == 0) {
	    			builder = new AlertDialog.Builder(this);
	    			String title = "title";
	    			builder.setTitle(title);
	    			String message = "";
	    			builder.setMessage(message);
	    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    				}
	    			}); 
	    			builder.setCancelable(true);
	    			dlg = builder.create();
	    			dlg.show();
	    		}
	    	}
    	} catch(Exception e) {
			Log.e("fol", "Error in network call", e);
		}
    }

}

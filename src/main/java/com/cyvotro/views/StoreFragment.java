/*
 * Shows a paged list of items fetched as XML from a remote endpoint, and keeps a notification
 * badge on a custom action bar. onCreate loads the active account, registers a badge broadcast
 * receiver, builds the action bar and calls Initialize, which clears the rows and starts a
 * RequestTask; the refresh button reruns Initialize. RequestTask fetches the body off the main
 * thread and onPostExecute hands it to ResponseProc, which appends parsed rows to mArrayList and
 * creates or updates the adapter. Tapping the row just past the last item asks for the next page,
 * while other rows open a detail screen with that row's fields. The shared flags bIsRefresh and
 * bIsLoading decide how a reply updates the adapter and whether another page request may start.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.NotificationActivity;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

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

public class StoreFragment extends ListFragment {

	JouleListAdapter adapter;
	/**
	 * One list instance for the fragment's life: it is handed to the adapter once and later
	 * cleared or appended to, never replaced, so the adapter always sees the current rows.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	
	ListView list;

	ActionBar mActionBar;
	BadgeView badgeView;
	
	private ImageButton mNotiButton;
	private ImageButton mRefreshButton;
	
	private RotateAnimation mRotateAnimation;

	Context mActivity;

	Account account;

	NotiReceiver Receiver;
	IntentFilter intentFilter;

	double mLat = 0;
	double mLong = 0;

	
	static final String URL = "https://api.example/mobile/xml/get_anywhere.php";

	/**
	 * Attribute names read from the joule_list element to fill the paging fields below.
	 */
	static final String KEY_JOULE_LIST = "joule_list";
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_TOTAL_PAGE = "totalpage";
	
	static final String KEY_JOULE = "joule"; // parent node
	static final String KEY_JOULE_ID = "joule_id";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_PRICE = "price";
	static final String KEY_DUE_DATE = "due_date";
	static final String KEY_LOCATION_ID = "location_id";
	static final String KEY_CLIENT_ID = "client_id";
	
	static final String KEY_ADDRESS = "address";

	static final int PER_PAGE_COUNT = 20;
	/**
	 * Paging values from the latest reply; mCurrentPage + 1 is the page the next load-more tap
	 * asks for.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;

	/**
	 * Set by Initialize so ResponseProc treats the next reply as a fresh first page; cleared once
	 * that reply is applied or a load-more request starts.
	 */
	boolean bIsRefresh = false;
	
	/**
	 * Becomes true on the first reply, once the list view exists, so onStart only attaches an
	 * empty view after that.
	 */
	boolean bIsSetEmptyView = false;
	/**
	 * Blocks a second load-more request while one is in flight; onPostExecute clears it whatever
	 * the result.
	 */
	boolean bIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fol", "onCreate 1_1");
		super.onCreate(savedInstanceState);
		
		// The database handle is a shared static, created here with this activity only if nothing
		// has created it yet.
		if(JouleeatGlobal.jDB == null)
		{
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());
		}
		account = JouleeatGlobal.jDB.getActiveAccount();

		Log.d("jouleeat", "ID : " + account.UserID);
		
		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter("com.jouleeat.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// onPause unregisters this receiver and onResume registers it again.
		getActivity().registerReceiver(Receiver, intentFilter);

		// Must run before Initialize, which starts the rotation on mRefreshButton using
		// mRotateAnimation, both assigned in setActionBar.
		setActionBar();
		Initialize();
		
		
	}
	
	public void Initialize()
	{
		// The button keeps spinning until ResponseProc, its error path or onPause stops it.
		startRefreshAnimation();
		bIsRefresh = true;
		
		
		// A refresh empties the list that the adapter already holds, and tells the adapter, so the
		// response refills the same list in place.
		if(mArrayList==null)
		{
			mArrayList = new ArrayList<HashMap<String, String>>();
		}
		else
		{
			mArrayList.clear();
			if(adapter != null)
				adapter.SetPage(0, 0, 0, true);
		}
		
		
		String ReqURL = new String();
		
		PersistentSession session = new PersistentSession(getActivity());
		
		String session_key = session.GetSession();
		
		// No page parameter is sent here, unlike the load-more request in onListItemClick.
		ReqURL = URL + "?session_key=" + session_key;
		
		// The task fetches on a background thread and delivers the body to ResponseProc on the UI
		// thread through onPostExecute.
		new RequestTask().execute(ReqURL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("fol", "onCreateView 1_1");
		
		// getListView, used in onStart and ResponseProc, relies on this layout holding a ListView
		// with id android.R.id.list, as ListFragment requires.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.main, null);
		ActionBar actionbar = getActivity().getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		return v;
	}
	
	/**
	 * Needs badgeView, which onResume creates; a count of zero or less hides the badge instead of
	 * showing a number.
	 */
	public void SetBadge(int Count)
	{
		if(Count > 0)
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
	 * Builds a hidden, centred grey text view and adds it beside the list in the list's parent, so
	 * the ListView can show it when its adapter is empty; each call adds another view.
	 */
	private TextView noItems(String text) {
	   TextView emptyView = new TextView(getActivity());
	   emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	   emptyView.setBackgroundColor(Color.WHITE);
	   emptyView.setTextColor(Color.GRAY);
	   emptyView.setText(text);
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
	    // Call a method that verify Empty View
	    // and set This to ListView emptyView
	    if(bIsSetEmptyView == true && getListView().getEmptyView() == null)
	    	getListView().setEmptyView(noItems("emememeem"));
	}
	
	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause MyJouleFragment");
		super.onPause();
		
		stopRefreshAnimation();
		getActivity().unregisterReceiver(Receiver);
	}

	@Override
	public void onResume() {
		Log.d("jouleeat", "onResume MyJouleFragment");
		super.onResume();
		
		ActionBar actionbar = getActivity().getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		setActionBar();
		
		// Rebuilt on every resume because setActionBar has just installed a new custom view with a
		// new notification button.
		badgeView = new BadgeView(getActivity(), mNotiButton);
		
		// The stored count covers broadcasts that arrived while the receiver was unregistered
		// during pause.
		int nCount = MyApplication.getBadgeCount();
		SetBadge(nCount);
		
		getActivity().registerReceiver(Receiver, intentFilter);
	}
	
	/**
	 * Replaces the action bar's custom view and then finds the title and both buttons through the
	 * activity, so setCustomView must come before those lookups.
	 */
	public void setActionBar() {
		mActionBar = getActivity().getActionBar();

		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		mActionBar.setDisplayShowHomeEnabled(true);
		
		View homeIcon = getActivity().findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		
		mActionBar.setCustomView(R.layout.joule_actionbar);
		
		TextView mTitle = (TextView) getActivity().findViewById(R.id.title);
		mTitle.setText("adfadfasdfad");

		
		// Built once and captured by the click listener below.
		final Intent intent = new Intent(getActivity(),
				NotificationActivity.class);
		
		 
		mNotiButton = (ImageButton) getActivity().findViewById(R.id.noti_action);
		mNotiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("jouleeat", "mNotiButton MAIN");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);
			}
		});

		mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_anim);
		// Infinite repeat, so the spin lasts until clearAnimation in stopRefreshAnimation.
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		
		mRefreshButton = (ImageButton) getActivity().findViewById(R.id.upload_action);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("jouleeat", "mRefreshButton JouleFragment");
				// A refresh clears the rows and requests the first page again.
				Initialize();
			}
		});
	}
	
	
    public void startRefreshAnimation()
    {
        mRefreshButton.startAnimation(mRotateAnimation);
    }
    
    public void stopRefreshAnimation()
    {
        mRefreshButton.clearAnimation();
    }
    
    /**
     * Runs on the UI thread; any exception while parsing or updating, for example a non-numeric
     * paging attribute, is logged and stops the animation, leaving the rows already in mArrayList.
     */
    private void ResponseProc(String Result)
    {
    	Log.d("jouleeat", "Response: " + Result);
    	try {

			if (bIsSetEmptyView == false)
			{	
				bIsSetEmptyView = true;
				// Done on the first reply rather than in onCreate, because getListView needs the
				// fragment's view to exist.
				getListView().setEmptyView(noItems("enrfasdasdf"));
			}
			
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);
			NodeList nl;
			
			Element e = (Element) doc
					.getElementsByTagName(KEY_JOULE_LIST).item(0);
			
			mTotalCount = Integer.parseInt(e.getAttribute(KEY_TOTAL_COUNT));
			mCurrentPage = Integer.parseInt(e.getAttribute(KEY_CURRENT_PAGE));
			mTotalPage = Integer.parseInt(e.getAttribute(KEY_TOTAL_PAGE));
			Log.d("fol", "TOTAL CNT " + mTotalCount + " CURR_PAGE " + mCurrentPage + " TOTAL PAGE " + mTotalPage);
			
			nl = doc.getElementsByTagName(KEY_JOULE);

			// Each joule element becomes one map appended after the existing rows, so a later page
			// extends the list instead of replacing it.
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				map.put(KEY_JOULE_ID, parser.getValue(e, KEY_JOULE_ID));
				map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
				map.put(KEY_DESCRIPTION, parser.getValue(e, KEY_DESCRIPTION));
				map.put(KEY_PRICE, parser.getValue(e, KEY_PRICE));
				map.put(KEY_DUE_DATE, parser.getValue(e, KEY_DUE_DATE));
				map.put(KEY_LOCATION_ID, parser.getValue(e, KEY_LOCATION_ID));
				map.put(KEY_CLIENT_ID, parser.getValue(e, KEY_CLIENT_ID));
				
				// Server fields businessname and icon are stored under client_name and
				// client_icon, the keys onListItemClick reads.
				map.put("client_name", parser.getValue(e, "businessname"));
				map.put("client_icon", parser.getValue(e, "icon"));
				map.put("is_choose", parser.getValue(e, "is_choose"));
				
				map.put("is_secret", parser.getValue(e, "is_secret"));
				map.put("is_chat", parser.getValue(e, "is_chat"));
				map.put("is_pro", parser.getValue(e, "is_pro"));
				
				

				// adding HashList to ArrayList
				mArrayList.add(map);
				Log.d("jouleeat", "Response: " + e.getAttribute(KEY_JOULE_ID) + parser.getValue(e, KEY_TITLE));
			}

			

			// First reply creates the adapter; a refresh reply resets the adapter's paging and
			// scrolls to the top; a reply for page 2 or later only updates paging. For example,
			// with page 1 loaded, a load-more tap asks for page 2, and its reply, with bIsRefresh
			// false and page 2, takes the last branch.
			if (adapter == null) {
				bIsRefresh = false;
				adapter = new JouleListAdapter(getActivity(), mArrayList);
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, false);
				setListAdapter(adapter);
				
				stopRefreshAnimation();
			} else if (bIsRefresh == true) {
				bIsRefresh = false;
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, true);
				final ListView listview = getListView();
				// Posting defers setSelection until the list has taken in the new rows.
				listview.post(new Runnable() {

					@Override
					public void run() {
						listview.setSelection(0);
					}
				});
				stopRefreshAnimation();
			} else if (mCurrentPage > 1) {
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, false);
				stopRefreshAnimation();
			}
		} catch (Exception ex) {
			Log.e("fol", "Error in network call", ex);
			stopRefreshAnimation();
		}
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Log.d("fol", "Item clicked: " + id);
		// The row after the last loaded item asks for the next page instead of opening a detail
		// screen; with page 1 loaded, that is position 20. A tap while the page is on its way asks
		// for nothing more, and the page counter is left to the reply, so a failed request asks
		// for the same page again.
		if (position == mArrayList.size()) {
			if (bIsLoading)
				return;
			bIsLoading = true;
			bIsRefresh = false;
			String ReqURL = new String();
			
			PersistentSession session = new PersistentSession(getActivity());
			
			String session_key = session.GetSession();
			
			// With page 2 loaded, mCurrentPage is 2 and this asks for page=3.
			ReqURL = URL + "?page=" + (mCurrentPage + 1) + "&session_key=" + session_key;
			new RequestTask().execute(ReqURL);
		} else {
			Intent intent = new Intent(getActivity(),
					JobDetailActivity.class);

			// Positions below mArrayList.size() map directly to rows, since the load-more row sits
			// at exactly that size.
			HashMap<String, String> data = mArrayList.get(position);

			
			String joule_id = data.get(KEY_JOULE_ID);
			String price = data.get(KEY_PRICE);
			String due_date = data.get(KEY_DUE_DATE);
			String description = data.get(KEY_DESCRIPTION);
			String title = data.get(KEY_TITLE);
			String location_id = data.get(KEY_LOCATION_ID);
			
			Log.d("jouleeat", "onListItemClick id: " + joule_id + " due_date: " + due_date);
			
			intent.putExtra(KEY_PRICE, price);
			intent.putExtra(KEY_DUE_DATE, due_date);
			intent.putExtra(KEY_DESCRIPTION, description);
			intent.putExtra(KEY_TITLE, title);
			intent.putExtra(KEY_JOULE_ID, joule_id);
			intent.putExtra("joule_location_id", location_id);

			intent.putExtra("title", data.get(KEY_TITLE));
			intent.putExtra("client_id", data.get(KEY_CLIENT_ID));
			intent.putExtra("client_name", data.get("client_name"));
			
			intent.putExtra("is_choose", data.get("is_choose"));
			intent.putExtra("is_secret", data.get("is_secret"));
			intent.putExtra("is_chat", data.get("is_chat"));
			intent.putExtra("is_pro", data.get("is_pro"));
			
			
			
			intent.putExtra("address", "");

			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds a fresh client per request, using a thread-safe connection manager, HTTP/1.1, UTF-8
	 * content charset, plain sockets on port 80 and the default SSL factory on 443; if that setup
	 * throws, a default client is used instead.
	 */
	public DefaultHttpClient getNewHttpClient()
	{
		DefaultHttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}

		return client;
	}
	
	/**
	 * Takes the request URL as its only parameter and yields the response body, or null on
	 * failure.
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
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				// ignored; a null result is passed on
			} catch (IOException e) {
				// ignored; a null result is passed on
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before ResponseProc, so a failed or unparsable reply still lets the user ask
			// for the page again.
			bIsLoading = false;

			ResponseProc(result);
		}
	}
	
	// Broadcast Receiver start
	
	private class NotiReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The count arrives as a string extra and is converted below.
			String Count = intent.getStringExtra("count");
			Log.d("jouleeat", "RECEIVE: " + Count);
			
			// A missing or non-numeric "count" extra is ignored.
			Integer nCount = BadgeView.count(Count);
			if (nCount == null)
				return;
	
			SetBadge(nCount);
		}
	}

}

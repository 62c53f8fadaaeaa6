/*
 * Shows a paged grid of market photo thumbnails fetched as XML over HTTP, with pull-to-refresh,
 * hashtag search and endless scrolling. Initialize and onQueryTextSubmit clear the shared
 * mArrayList and start a RequestTask for the first page, and the endless-scroll callback requests
 * the page after mCurrentPage. ResponseProc parses each reply on the UI thread and appends rows to
 * mArrayList, the same list GridAdapter draws from. It then updates the page counters and tells
 * the scroll listener whether more pages exist. The "flag" argument picks the req_flag query
 * value, and tapping a cell opens OriginalViewActivity for that row's image_no.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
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

public class GridFragment extends Fragment implements
		SearchView.OnQueryTextListener {
	NotiReceiver Receiver;
	IntentFilter intentFilter;

	BadgeView badgeView;

	String session_key;
	PersistentSession session;
	Account account;

	/**
	 * Read from the "flag" fragment argument in onCreate. "1" maps to req_flag=0, "2" to
	 * req_flag=1, and any other value to req_flag=2. It must not be null, because every request
	 * builder calls Flag.equals.
	 */
	String Flag;
	private SwipeRefreshLayout refreshLayout;
	String g_is_state;
	double mLat = 0.0;
	double mLong = 0.0;
	int mTotalCount = 0;
	/**
	 * Page number from the last parsed reply. 0 means nothing has loaded since the last reset, and
	 * that blocks endless-scroll requests until the first page arrives.
	 */
	int mCurrentPage = 0;
	int mTotalPage = 0;
	static final String URL = "https://photos.example/mobile/xml/get_market_photos.php";
	static final String KEY_TITLE = "title";
	static final String KEY_JOULE_LIST = "joule_list";
	static final String KEY_JOULE = "joule";
	static final String KEY_JOULE_ID = "joule_id";
	static final String KEY_CLIENT_ID = "client_id";
	static final String KEY_ADDRESS = "address";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_PRICE = "price";
	static final String KEY_DUE_DATE = "due_date";
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_TOTAL_PAGE = "totalpage";
	static final String KEY_LOCATION_ID = "location_id";

	ArrayList<HashMap<String, String>> mArrayList;
	GridAdapter adapter;
	ListView list;
	SearchView mSearchView;
	ListFragment newFragment;
	Context mActivity;
	EndlessScrollListener scrollListener;
	private RotateAnimation mRotateAnimation;
	
	boolean bIsRefresh = false;

	int category = 0;
	private ImageButton mTitleButton;
	private ImageButton mUpButton;
	boolean bIsSetEmptyView = false;
	
	/**
	 * Set to 1 while hashtag results are shown, so later pages are requested by hashtag instead of
	 * req_flag. Initialize sets it back to 0.
	 */
	int nSearch = 0;
	String hashtag;
	final static int PER_PAGE_COUNT = 20;
	
	/**
	 * Kept across onCreateView calls, so the grid, adapter and listeners are built once and the
	 * loaded rows survive view recreation.
	 */
	View mView = null;
	// The last request sent; a refresh or search cancels it so its reply is not added to the
	// cleared list.
	AsyncTask<String, String, String> mTask;

	/**
	 * Registers the badge receiver and starts loading the first page before any view exists.
	 * adapter and mSearchView are still null at this point, and Initialize checks for that.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fol", "onCreate 1_1");
		super.onCreate(savedInstanceState);

		// The shared database is created by whichever caller needs it first, before the active
		// account is read from it.
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());
		}
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " + account.UserID);

		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter(
				"com.cyvotro.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(Receiver, intentFilter);
		Flag = getArguments().getString("flag");
		Log.d("cyvotro", " info " + Flag);
		Initialize(0);
	}

	/**
	 * Resets to the first page of the flag's list. It empties the shared list, sets the page to 0,
	 * clears search mode and the search box, then sends the first-page request. The cat argument
	 * is only stored in category.
	 */
	public void Initialize(int cat) {
		if (mArrayList != null) {
			mArrayList.clear();
		}
		category = cat;
		bIsRefresh = true;
		if (mArrayList == null) {
			mArrayList = new ArrayList<HashMap<String, String>>();
		} else {
			mArrayList.clear();
		}
		mCurrentPage = 0;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (session == null) {
			session = new PersistentSession(getActivity());
		}
		// The session key is read once and reused by all later requests.
		if (session_key == null) {
			session_key = session.GetSession();
		}
		nSearch = 0;
		if (mSearchView != null) {
			mSearchView.setQuery("", false);
			mSearchView.clearFocus();
			hideKeyboard();
		}
		String ReqURL ;
		if (Flag.equals("1")) {
			ReqURL = URL + "?"
				+ "session_key=" + session_key +"&req_flag=0";
		} else if (Flag.equals("2")) {
			ReqURL = URL + "?"
					+ "session_key=" + session_key+ "&req_flag=1";
		} else {
			ReqURL = URL + "?"
					+ "session_key=" + session_key+ "&req_flag=2";
		}
		
		Log.d("cyvotro", "URL " + URL + " flag " + Flag);
		// AsyncTask never calls onPostExecute for a cancelled task, and that is what keeps
		// ResponseProc from running for the old request.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mTask = new RequestTask().execute(ReqURL);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			Log.d("jouleeat", "onCreateView 1");
			mView = LayoutInflater.from(getActivity()).inflate(
					R.layout.grid_view, null);
			
			refreshLayout = (SwipeRefreshLayout) mView
					.findViewById(R.id.refresh_layout);
			refreshLayout.setColorScheme(R.color.pink, R.color.blue,
					R.color.gray, R.color.orange);
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Initialize(0);
					// The spinner is hidden after a fixed 1000 ms, whether or not the reply has
					// arrived.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					}, 1000);
				}
			});
			
			HeaderGridView gridview = (HeaderGridView)mView.findViewById(R.id.gridview);
			adapter = new GridAdapter(getActivity(), mArrayList);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if (mArrayList != null) {
						// position indexes mArrayList directly because the adapter draws from the
						// same list.
						String image_no = mArrayList.get(position).get("image_no");
						Intent intent = new Intent(getActivity(),
								OriginalViewActivity.class);
						intent.putExtra("image_no", image_no);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_up,
								R.anim.nothing);
						Log.d("cyvotro", "grid");
						
					}
				}
			});

			// Loads the next page when the grid is scrolled to its end.
			scrollListener = new EndlessScrollListener(gridview, refreshLayout,
					new EndlessScrollListener.RefreshList() {
						public void onRefresh(int pageNumber) {
							Log.d("jouleeat", "mCurrentPage " + mCurrentPage);
							// For example, after a reply with page=2 this requests page=3 with the
							// same hashtag or flag parameters. Page requests do not cancel the
							// running mTask; they only replace the reference.
							if (mCurrentPage >= 1) {
								String ReqURL;
								
								if (nSearch == 1) {
									ReqURL = URL + "?"
											+ "session_key=" + session_key
											+ "&page="
											+ (mCurrentPage + 1) + "&hashtag="+Uri.encode(hashtag);
								} else {
									if (Flag.equals("1")) {
										ReqURL = URL + "?"
												+ "session_key=" + session_key
												+ "&page="
												+ (mCurrentPage + 1) + "&req_flag=0";
									} else if (Flag.equals("2")) {
										ReqURL = URL + "?"
												+ "session_key=" + session_key
												+ "&page="
												+ (mCurrentPage + 1) + "&req_flag=1";
									} else {
										ReqURL = URL + "?"
												+ "session_key=" + session_key
												+ "&page="
												+ (mCurrentPage + 1) + "&req_flag=2";
									}
								}
								Log.d("jouleeat", "On Refresh invoked.. page "
										+ (mCurrentPage + 1));
								mTask = new RequestTask().execute(ReqURL);
							}
						}
					});
			gridview.setOnScrollListener(scrollListener);

			mSearchView = (SearchView) mView.findViewById(R.id.searchView);
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				public boolean onClose() {
					Log.d("cyvotro", "CLOSE");
					mSearchView.clearFocus();
					hideKeyboard();
					return false;
				}
			});
			mSearchView.setOnQueryTextListener(this);
			
			
		} else {
			Log.d("jouleeat", "onCreateView 1 else");
			// A view can have only one parent, so the cached view is detached from its last
			// container before it is returned again.
			ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(mView);
			}
		}
		return mView;
	}	

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d("cyvotro", "query " + query);
		// Switches paging to hashtag results. The first search page is requested below without a
		// page parameter.
		nSearch = 1;
		hashtag = query;
		
		if (mArrayList != null) {
			mArrayList.clear();
		}
		mCurrentPage = 0;
		adapter.notifyDataSetChanged();
		
		if (session == null) {
			session = new PersistentSession(getActivity());
		}
		if (session_key == null) {
			session_key = session.GetSession();
		}
		String ReqURL = URL + "?"
				+ "session_key=" + session_key + "&hashtag="+Uri.encode(hashtag);
		if (mTask != null) {
			mTask.cancel(true);
		}
		mTask = new RequestTask().execute(ReqURL);
		hideKeyboard();
		
		// Returning true marks the submit as handled by this listener.
		return true;
	}
	/**
	 * Only acts when some view in the activity has focus, because the window token comes from that
	 * view.
	 */
	private void hideKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public boolean onClose() {
		return false;
	}

	protected boolean isAlwaysExpanded() {
		return false;
	}

	public void SetBadge(int Count) {

	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause MyJouleFragment");

		super.onPause();
		// Paired with the registerReceiver call in onResume.
		getActivity().unregisterReceiver(Receiver);
	}

	@Override
	public void onResume() {
		Log.d("jouleeat", "onResume MyJouleFragment");

		super.onResume();

		// Set navigation mode
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		int nCount = MyApplication.getBadgeCount();

		SetBadge(nCount);

		getActivity().registerReceiver(Receiver, intentFilter);

	}
	
	private class NotiReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String Count = intent.getStringExtra("count");

			Log.d("jouleeat", "RECEIVE: " + Count);
			// A missing or non-numeric "count" extra is ignored.
			Integer nCount = BadgeView.count(Count);
			if (nCount == null)
				return;
			SetBadge(nCount);
		}
	}
	

	/**
	 * Fetches one URL on a background thread and hands the body, or null, to ResponseProc on the
	 * UI thread.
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
				// Only a 200 reply yields a body. Any other status closes the content and throws
				// an IOException. That exception is caught below like any I/O failure, so the
				// result stays null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decoded with the platform default charset.
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				// TODO Handle problems..
			} catch (IOException e) {
				// TODO Handle problems..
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
	 * Reads count, page and totalpage from the first market_list element, then appends one row per
	 * market element holding its image_no and image_thumb values. Rows are only appended, so pages
	 * accumulate until Initialize or a search clears the list. Any exception, such as a missing
	 * market_list element or a non-numeric attribute, is logged and the remaining steps are
	 * skipped.
	 */
	private void ResponseProc(String Result) {
		Log.d("jouleeat", "Response: " + Result);

		try {
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);

			Element e = (Element) doc.getElementsByTagName("market_list").item(0);
			mTotalCount = Integer.parseInt(e.getAttribute(KEY_TOTAL_COUNT));
			mCurrentPage = Integer.parseInt(e.getAttribute(KEY_CURRENT_PAGE));
			mTotalPage = Integer.parseInt(e.getAttribute(KEY_TOTAL_PAGE));

			Log.d("fol", "TOTAL CNT " + mTotalCount + " CURR_PAGE "
					+ mCurrentPage + " TOTAL PAGE " + mTotalPage);

			NodeList nl = doc.getElementsByTagName("market");
			for (int i = 0; i < nl.getLength(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				Element e1 = (Element) nl.item(i);
				
				map.put("image_no", parser.getValue(e1, "image_no"));
				map.put("image_thumb", parser.getValue(e1, "image_thumb"));

				mArrayList.add(map);

				Log.d("jouleeat", "Response: " + e1.getAttribute("joule_id")
						+ parser.getValue(e1, "title"));
			}
			bIsRefresh = false;
			adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage,
					false);
			// For example, page=2 with totalpage=5 lets scrolling fetch page 3, while page=5 with
			// totalpage=5 reports that no more pages exist.
			if (mCurrentPage < mTotalPage) {
				Log.d("jouleeat", "notifyMorePages");
				scrollListener.notifyMorePages();
			} else {
				Log.d("jouleeat", "noMorePages");
				scrollListener.noMorePages();
			}

		} catch (Exception e) {
			Log.e("fol", "Error in network call", e);
		}
	}
	
	/**
	 * Builds a client that uses HTTP/1.1, a UTF-8 content charset and a thread-safe connection
	 * manager. It registers http on port 80 and https on port 443 with the default SSL socket
	 * factory. If that setup throws, a plain DefaultHttpClient is returned instead.
	 */
	public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient httpClient;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
}

/*
 * Fetches the mission list for the current location and session as XML and shows it in a
 * ListFragment, one page at a time. Initialize reads the location, empties the shared row list and
 * starts a RequestTask. RequestTask downloads off the UI thread and hands the text to ResponseProc
 * on the UI thread. ResponseProc reads the paging attributes, appends one map per joule element,
 * then creates or notifies the JouleListAdapter. The adapter holds this same ArrayList, so
 * whatever is appended here is what it shows, and bIsLoading keeps "more" requests one at a time.
 */
package com.cyvotro.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.GPSTracker;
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

/**
 * Lists the missions of one list ("flag" argument 1, 2, 3: sent as req_flag 0, 1, 2) page by page. Page 1 is loaded on create, and each tap on the "more" row
 * appends the next page to the same list the adapter holds.
 */
public class CyvotroFragment extends ListFragment {
	// endpoint returning nearby joules as XML
	static final String URL = "https://api-host.example/mobile/xml/get_joules_by_location.php";
	/**
	 * Tag names of the XML reply: a single joule_list element carries the count, page and
	 * totalpage attributes, and each joule child holds one row.
	 */
	static final String KEY_JOULE_LIST = "joule_list"; // parent node
	static final String KEY_JOULE = "joule"; // item node
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_TOTAL_PAGE = "totalpage";
	
	// the row fields, under the names JouleListAdapter reads and JobDetailActivity receives
	static final String[] KEYS = {"pic_no", "user_id", "category", "item_desc", "point", "is_album", "latitude",
		"longitude", "post_time", "applied_count", "state", "username", "user_icon", "server_time", "distance_km"};

	static final int PER_PAGE_COUNT = 20;
	
	Account account;
	String Flag;
	/**
	 * These stay 0.0 when no location is available, and are then sent as is in every request.
	 */
	double mLat = 0.0f;
	double mLong = 0.0f;
	int mTotalCount = 0;
	/**
	 * Shared by reference with the adapter: cleared on each Initialize and only appended to by
	 * ResponseProc, so adapter positions index it directly.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	
	JouleListAdapter adapter;

	/**
	 * Paging state copied from each reply; mCurrentPage + 1 is the page the "more" row asks for.
	 */
	int mCurrentPage = 0;
	int mTotalPage = 0;
	/**
	 * bIsRefresh marks the reply to Initialize's first-page request, bIsSetEmptyView records that
	 * the empty label exists, and bIsLoading blocks a second "more" request until onPostExecute.
	 */
	boolean bIsRefresh = false;
	boolean bIsSetEmptyView = false;
	boolean bIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.d("fol", "onCreate 1_1");
		super.onCreate(savedInstanceState);
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());
		}
		// getActiveAccount must return an account here, since its UserID is read on the next line.
		account = JouleeatGlobal.jDB.getActiveAccount();
		
		Log.d("jouleeat", "ID : "+account.UserID);
		// The flag argument must be an integer string; it is parsed again on every request.
		Flag = getArguments().getString("flag");
		
		Initialize();
	}
	
	/**
	 * Starts over from page 1: it marks the request as a refresh, rereads the location and empties
	 * the list before the reply arrives. The coordinates are kept for later "more" requests, so
	 * every page of one listing uses the same position.
	 */
	public void Initialize() {
		bIsRefresh = true;
		GPSTracker mGPS = new GPSTracker(getActivity());
		if (mGPS.canGetLocation) {
			mLat = mGPS.getLatitude();
			mLong = mGPS.getLongitude();
		} else
			Log.d("jouleeat", "get location fail");
		
		if(mArrayList == null)
		{
			mArrayList = new ArrayList<HashMap<String, String>>();
		}
		else
		{
			// Cleared in place rather than replaced, because an existing adapter holds this very
			// list.
			mArrayList.clear();
		}
		
		String ReqURL = new String();
		
		PersistentSession session = new PersistentSession(this.getActivity());
		String session_key = session.GetSession();

		// With no page parameter the first page comes back; e.g. flag "2" sends req_flag=1.
		ReqURL = URL+"?latitude="+mLat+"&longitude="+mLong+"&session_key="+session_key+"&req_flag="+(Integer.parseInt(Flag) - 1);
		
		new RequestTask().execute(ReqURL);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("fol", "onCreateView 1_1");
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.main, null);
		
		return v;
	}
	
	/**
	 * Builds a hidden, centred grey label and adds it to the list view's parent, so setEmptyView
	 * can show it when the adapter has no rows. Because getCount adds the "more" row while pages
	 * remain, the label appears only when there are no rows and no further page.
	 */
	private TextView noItems(String text) {
	    TextView emptyView = new TextView(getActivity());
	    emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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

		// Reattaches the empty view once it has been created, to a list view made again without one.
		if (bIsSetEmptyView && getListView().getEmptyView() == null)
			getListView().setEmptyView(noItems("empty"));
	}

	private void ResponseProc(String Result) {
		try{
			
			// Runs on the first reply, once the list view exists, and only once.
			if (!bIsSetEmptyView) {
				bIsSetEmptyView = true;
				getListView().setEmptyView(noItems("empty"));
			}
			
			
			XMLParser parser = new XMLParser();
			
			String xml = Result;

			Document doc = parser.getDomElement(xml); 

			// paging info is kept as attributes of the list node
			Element elem = (Element)doc.getElementsByTagName(KEY_JOULE_LIST).item(0);
			// getAttribute gives an empty string for an absent attribute, so parseInt throws; the
			// catch below logs it and no rows from this reply are added.
			mTotalCount = Integer.parseInt(elem.getAttribute(KEY_TOTAL_COUNT));
			mCurrentPage = Integer.parseInt(elem.getAttribute(KEY_CURRENT_PAGE));
			mTotalPage = Integer.parseInt(elem.getAttribute(KEY_TOTAL_PAGE));
			
			
			Log.d("fol", "TOTAL CNT " + mTotalCount+" CURR_PAGE "+mCurrentPage+" TOTAL PAGE "+mTotalPage);
			
			NodeList nl = doc.getElementsByTagName(KEY_JOULE);
			// Each joule element becomes one map. item_title is read in addition to KEYS, so it is
			// shown in the list but not passed on by onListItemClick.
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				for (String key : KEYS) {
					map.put(key, parser.getValue(e, key));
				}
				map.put("item_title", parser.getValue(e, "item_title"));
				
				
				mArrayList.add(map);
				
				Log.d("jouleeat", "Response: "+map.get("pic_no")+map.get("item_title"));
			}
	
			
			// First reply: the adapter is built over mArrayList and set on the list, which draws
			// it, so SetPage need not notify.
			if(adapter == null)
			{
				bIsRefresh = false;
				adapter = new JouleListAdapter(getActivity(), mArrayList);
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, false);
				setListAdapter(adapter);
			}
			else
			{
				Log.d("jouleeat","bIsRefresh "+bIsRefresh);
				// This is a reply to a later Initialize: the list was refilled from page 1, so it
				// notifies and scrolls to the top. The selection is posted so it runs after the
				// list has taken the new rows.
				if(bIsRefresh)
				{
					bIsRefresh = false;
					adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, true);
					
					final ListView listview = getListView();
					listview.post(new Runnable() {
					@Override
					public void run() {
						listview.setSelection(0);
					}
					});
					
				}
				else
				{
					// A next-page reply, e.g. page 3 of 5, updates the counters and redraws with
					// the appended rows; SetPage repeats the same page > 1 check.
					if(mCurrentPage > 1)
					{
						adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, false);
					}
				}
			}
			
		} catch (Exception e) {
			Log.e("fol", "Error in network call", e);
		}		
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("fol", "Item clicked: " + id);

		// the row after the last loaded item is the "more" cell
		if(position == mArrayList.size())
		{
			// A tap while the page is on its way asks for nothing more.
			if(bIsLoading)
				return;
			bIsLoading = true;
			bIsRefresh = false;
			// The page counter is left to the reply, so a failed request asks for the same page again.
			String ReqURL = new String();
			
			PersistentSession session = new PersistentSession(this.getActivity());
			String session_key = session.GetSession();
			
			
			// Example: after a reply with page 2 of 5, this asks for page=3 with the same
			// coordinates and flag.
			ReqURL = URL+"?latitude="+mLat+"&longitude="+mLong+"&page="+(mCurrentPage + 1)+"&session_key="+session_key+"&req_flag="+(Integer.parseInt(Flag) - 1);
			
			new RequestTask().execute(ReqURL);
		}
		else
		{			
			Intent intent = new Intent(getActivity(), JobDetailActivity.class);
			// Any other position is a loaded row, below mArrayList.size().
			HashMap<String, String> data = mArrayList.get(position);
			
			Log.d("jouleeat", "onListItemClick pic_no: "+data.get("pic_no"));
			
			// Every field goes as a string extra, the same set the adapter's translate button
			// sends, without is_translate.
			for (String key : KEYS) {
				intent.putExtra(key, data.get(key));
			}
			
			startActivity(intent);
    	    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
	}

	/**
	 * Downloads one URL off the UI thread and returns the body as a string, or null on a non-200
	 * status or any I/O or protocol error.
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
				// On a non-200 status the body stream is closed to release the connection, and the
				// thrown IOException is caught below, leaving the result null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// ByteArrayOutputStream.toString decodes with the platform default charset.
					responseString = out.toString();
				} else {
					//Closes the connection.
					response.getEntity().getContent().close();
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
			// Cleared before parsing, so after a failed or empty reply the next tap on the "more"
			// row still sends a request. The result, null included, goes to ResponseProc, whose
			// catch logs any failure.
			bIsLoading = false;
			ResponseProc(result);
		}
	}
	
	/**
	 * Builds a new client for each request: http on port 80 and https on 443, HTTP/1.1 and UTF-8
	 * content, under a thread-safe connection manager. If any step throws, a default client is
	 * returned instead.
	 */
	public DefaultHttpClient getNewHttpClient() {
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

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}

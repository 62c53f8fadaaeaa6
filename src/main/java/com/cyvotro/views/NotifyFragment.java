/*
 * Lists the user's jobs in one of four states chosen from an action-bar drop-down, loading them
 * page by page as XML from the server. Choosing a state builds a request URL with that state and
 * the stored session key, shows a progress dialog and starts a RequestTask. Its onPostExecute
 * dismisses the dialog and passes the body to ResponseProc, which reads the page counters and rows
 * into mArrayList and pushes them to a NotifyAdapter. Tapping the "more" row asks for the next
 * page; tapping any other row opens JobDetailActivity with that row's fields as extras. The
 * adapter is static so NotifyHandler can refresh it.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.support.v4.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.account.Account;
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

public class NotifyFragment extends ListFragment implements ActionBar.OnNavigationListener {

	public ProgressDialog pd;
	
	ListView list;
	Account account;
	
	/**
	 * Shared by every instance and read by the static NotifyHandler; it is assigned in
	 * ResponseProc from the list's current adapter.
	 */
	static NotifyAdapter adapter;
	
	/**
	 * Attribute names on the joule_list element that carry the paging counters.
	 */
	static final String KEY_JOULE_LIST = "joule_list";
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_TOTAL_PAGE = "totalpage";
	
	/**
	 * Child element names read for each joule; they double as the row map keys that NotifyAdapter
	 * and the click handler read back.
	 */
	static final String KEY_JOULE = "joule"; // parent node
	static final String KEY_JOULE_ID = "joule_id";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_PRICE = "price";
	static final String KEY_DUE_DATE = "due_date";

	static final String KEY_LOCATION_ID = "location_id";
	static final String KEY_LOCATION_NAME = "location_name";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_ADDRESS = "address";

    /**
     * Rows per page; a full page puts the "more" row at mCurrentPage * 20.
     */
    final static int PER_PAGE_COUNT = 20;
    
    /**
     * Values sent as the state query parameter; drop-down positions 0 to 3 map to them in order.
     */
    final static int HAS_APPLICANTS_STATE = 2;
    final static int WORK_IN_PROGRESS_STATE = 3;
    final static int SUBMITTED_STATE = 5; 
    final static int COMPLETED_STATE = 6;
    
    
    static final String URL = "https://service.example/mobile/xml/get_my_joules.php";
    double mLat = 0.0;
	double mLong = 0.0;
	
	ArrayList<HashMap<String, String>> mArrayList;
	
	/**
	 * Overwritten by each parsed response; mCurrentPage is also advanced by a "more" click before
	 * its request goes out.
	 */
	int mTotalCount = 0;
    int mCurrentPage = 0;
    int mTotalPage = 0;
    
    /**
     * Current state filter, carried into page requests and handed to the adapter on a page-1
     * response.
     */
    private int mState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("appdebug", "onCreate MyJouleFragment");
        super.onCreate(savedInstanceState);

        // Creates the shared database helper on first use, before the active account is read from
        // it.
        if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());
		}

		// The account's UserID is sent as the email parameter on next-page requests.
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("appdebug", "ID : " + account.UserID);

		mArrayList = new ArrayList<HashMap<String, String>>();
		
		// Builds the state drop-down from R.array.states with the action bar's themed context;
		// registering this fragment as its listener means loading starts in
		// onNavigationItemSelected, not here.
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getActivity().getActionBar().getThemedContext(), R.array.states, R.layout.spinner_item);
		list.setDropDownViewResource(R.layout.spinner_drop_down_item);
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActivity().getActionBar().setListNavigationCallbacks(list, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("appdebug", "onCreateView MyJouleFragment");
    	// Inflate the XML view. This is what the fragment will show on the screen.
    	View v = LayoutInflater.from(getActivity()).inflate(R.layout.main, null);
    	return v;
    }
    
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    	Log.d("appdebug", "onNavigationItemSelected " + itemPosition);

    	// A position outside 0 to 3 leaves mState as it was.
    	switch(itemPosition) {
    	case 0:
    		mState = HAS_APPLICANTS_STATE;
    		break;
    	case 1:
    		mState = WORK_IN_PROGRESS_STATE;
    		break;
    	case 2:
    		mState = SUBMITTED_STATE;
    		break;
    	case 3:
    		mState = COMPLETED_STATE;
    		break;
    	}
    	
    	String ReqURL = new String();

    	PersistentSession session = new PersistentSession(getActivity());
		String session_key = session.GetSession();
		// This first request omits page and email, so the page attribute in the reply sets
		// mCurrentPage; a reply for page 1 makes ResponseProc clear the old rows.
		ReqURL = URL + "?state=" + mState + "&session_key=" + session_key;

		// An indeterminate dialog that cannot be cancelled; RequestTask dismisses it.
		pd = ProgressDialog.show(getActivity(), "Loading", "", true, false);
        RequestTask task = new RequestTask();
        task.execute(new String[]{ReqURL});

        return true;
    }
    
    @Override
	public void onPause() {
		Log.d("appdebug", "onPause MyJouleFragment");
		super.onPause();
	}
    
    @Override
    public void onResume() {
    	Log.d("appdebug", "onResume MyJouleFragment");
    	super.onResume();
        // Reapplies list navigation on each resume, since the activity's action bar is shared.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }
    
    /**
     * Runs on the UI thread from onPostExecute. Any exception from parsing or binding is caught at
     * the end and logged.
     */
    private void ResponseProc(String Result) {  	
        try {
        	XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result); // getting DOM element
			
			// Only the first joule_list element is read; if it is absent the resulting exception
			// falls into the catch below.
			Element e = (Element)doc.getElementsByTagName(KEY_JOULE_LIST).item(0);
			mTotalCount = Integer.parseInt(e.getAttribute(KEY_TOTAL_COUNT));
			mCurrentPage = Integer.parseInt(e.getAttribute(KEY_CURRENT_PAGE));
			mTotalPage = Integer.parseInt(e.getAttribute(KEY_TOTAL_PAGE));
			
			// Page 1 replaces the rows and later pages append, e.g. page 2 adds its rows after the
			// first 20.
			if (mCurrentPage == 1) {
				mArrayList.clear();
			}
			
			Log.d("appdebug", "TOTAL CNT " + mTotalCount + " CURR_PAGE " + mCurrentPage + " TOTAL PAGE " + mTotalPage);
			
			// Collects every joule element in the document, in document order.
			NodeList nl = doc.getElementsByTagName(KEY_JOULE);
			for (int i = 0; i < nl.getLength(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				Element e2 = (Element)nl.item(i);
				
		        map.put(KEY_JOULE_ID, parser.getValue(e2, KEY_JOULE_ID));
		        map.put(KEY_TITLE, parser.getValue(e2, KEY_TITLE));
		        map.put(KEY_DESCRIPTION, parser.getValue(e2, KEY_DESCRIPTION));
		        map.put(KEY_PRICE, parser.getValue(e2, KEY_PRICE));
		        map.put(KEY_DUE_DATE, parser.getValue(e2, KEY_DUE_DATE));

		        map.put(KEY_LOCATION_ID, parser.getValue(e2, KEY_LOCATION_ID));
		        map.put(KEY_LOCATION_NAME, parser.getValue(e2, KEY_LOCATION_NAME));
		        map.put(KEY_LATITUDE, parser.getValue(e2, KEY_LATITUDE));
		        map.put(KEY_LONGITUDE, parser.getValue(e2, KEY_LONGITUDE));
		        map.put(KEY_ADDRESS, parser.getValue(e2, KEY_ADDRESS));
		        map.put("is_secret", parser.getValue(e2, "is_secret"));
		        map.put("client_icon", parser.getValue(e2, "client_icon"));

		        mArrayList.add(map);
		        Log.d("appdebug", "Response: " + e2.getAttribute("joule_id") + parser.getValue(e2, "title") + parser.getValue(e2, "address"));
			}
			
    		// On this list's first load its adapter is created and attached. After that, page 1's
    		// new rows are told to the list here, and later pages refresh through SetPage.
    		adapter = (NotifyAdapter) getListAdapter();
    		// First load: the counters go to the new adapter before it is attached, so its first
    		// getCount already sees them.
    		if (adapter == null) {
    			adapter = new NotifyAdapter(getActivity(), mArrayList);
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
	            setListAdapter(adapter);
			} else {				
				if (mCurrentPage == 1) {
					adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
					// SetState refreshes only on a change, so the explicit notify after it makes
					// sure the cleared and refilled rows always show.
					adapter.SetState(mState);
					adapter.notifyDataSetChanged();
				}	else if (mCurrentPage > 1) {
					// For later pages, SetPage itself refreshes the list.
					adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
    			}    			
			}										
		} catch(Exception e) {
			Log.e("fol", "Error in network call", e);
			// A failed page leaves the counter at the page the list shows, so its "more" row asks again.
			if (getListAdapter() != null) {
				mCurrentPage = ((NotifyAdapter) getListAdapter()).mCurrentPage;
			}
		}		
    }
    
    @Override
    public void onListItemClick (ListView listView, View view, int position, long id) {
    	
		Log.d("fol", "Item clicked: " + id);

		// The "more" row's position, e.g. 20 while page 1 is shown; the counter is advanced first
		// so the URL asks for page 2.
		if (position == mCurrentPage * PER_PAGE_COUNT) {						
			mCurrentPage++;
			
			// Same blocking dialog as the first load, dismissed by RequestTask.
			pd = ProgressDialog.show(getActivity(), "\ufffd\u03b5\ufffd \ufffd\ufffd", "", true, false);

			String ReqURL = new String();
	    	PersistentSession session = new PersistentSession(getActivity());
			String session_key = session.GetSession();
			// Unlike the state request, this one adds the account's UserID as email and the page
			// number.
			ReqURL = URL + "?email=" + account.UserID + "&state=" + mState + "&page=" + mCurrentPage + "&session_key=" + session_key; 
			
	        RequestTask task = new RequestTask();
	        task.execute(new String[]{ReqURL});			
		} else {
			Intent i = new Intent(getActivity(), JobDetailActivity.class);
			
			// Data rows come before the "more" row, so the list position indexes mArrayList
			// directly.
			HashMap<String, String> lastItem = mArrayList.get(position);

			String s_joule_id = lastItem.get(NotifyFragment.KEY_JOULE_ID);
			String s_latitude = lastItem.get(NotifyFragment.KEY_LATITUDE);
			String s_longitude = lastItem.get(NotifyFragment.KEY_LONGITUDE);
			String s_address = lastItem.get(NotifyFragment.KEY_ADDRESS);

			String s_price = lastItem.get(NotifyFragment.KEY_PRICE);
			String s_due_date = lastItem.get(NotifyFragment.KEY_DUE_DATE);
			String s_description = lastItem.get(NotifyFragment.KEY_DESCRIPTION);
			String s_title = lastItem.get(NotifyFragment.KEY_TITLE);

			Log.d("appdebug", "onListItemClick id: " + s_joule_id + " lat: " + s_latitude + " lng: " + s_longitude);

			i.putExtra("lat", s_latitude);
			i.putExtra("lng", s_longitude);
			i.putExtra("address", s_address);
			i.putExtra("price", s_price);
			i.putExtra("due_date", s_due_date);
			i.putExtra("description", s_description);
			i.putExtra("title", s_title);
			i.putExtra("joule_id", s_joule_id);
			i.putExtra("title", lastItem.get(NotifyFragment.KEY_TITLE));
			
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);			
		}
    }
    
    /**
     * Fetches uri[0] off the UI thread and returns the body as a string, or null when the request
     * fails.
     */
    public class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {
			DefaultHttpClient httpclient = getNewHttpClient();
		    HttpResponse response;
		    String responseString = null;
		    try {
		        response = httpclient.execute(new HttpGet(uri[0]));
		        StatusLine statusLine = response.getStatusLine();
		        // A status other than 200 closes the body stream and throws an IOException that
		        // the catches below turn into a null result.
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            // ByteArrayOutputStream.toString decodes the body with the platform's default
		            // charset.
		            responseString = out.toString();
		        } else {
		            //Closes the connection.
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    } catch (ClientProtocolException e) {
		    	// On failure the dialog is dismissed here and null is returned.
		    	pd.dismiss();
		    } catch (IOException e) {
		    	pd.dismiss();
		    }
		    return responseString;
		}
		
		@Override
		protected void onPostExecute (String result) {
			super.onPostExecute(result);
			pd.dismiss();
			ResponseProc(result);
		}		
    }
    
    /**
     * Created when the class is initialised, so it is bound to the looper of that thread. Message
     * 1 switches the tab host to tab index 3 and refreshes the shared adapter, which must already
     * be set by a loaded response.
     */
    public static Handler NotifyHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
	        
			switch (msg.what) {
			case 1:
				TabActivity.mTabHost.setCurrentTab(3);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
    
    /**
     * Registers plain sockets on port 80 and the default SSL factory on port 443 under a
     * thread-safe connection manager, with HTTP/1.1 and UTF-8 content. If any of this setup
     * throws, it falls back to a default client.
     */
    public DefaultHttpClient getNewHttpClient() {
    	DefaultHttpClient ret;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            // Uses the library's browser-compatible hostname verifier for https connections.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
        
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        
            ret = new DefaultHttpClient(ccm, params);
        } 
        catch (Exception e) {
            ret = new DefaultHttpClient();
        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }	
}

/*
 * Shows one user's profile and a paged grid of their photos, for the user whose id arrives in the
 * launching intent as "user_id". Initialize sends a profile request through RequestTask. When the
 * profile response arrives, onPostExecute fills the header and then requests photo page 1.
 * ResponseProc appends each photo page to mArrayList, which GridAdapter shares, and tells
 * EndlessScrollListener whether more pages exist; scrolling then asks for the next page. The
 * follow button posts to the server on its own thread while the counts on screen are changed at
 * once, and a broadcast receiver forwards badge counts to SetBadge while the screen is resumed.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.images.SquareImageView;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.GPSTracker;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.MySSLSocketFactory;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserActivity extends Activity {
	TextView title;
	ActionBar mActionBar;
	Context mActivity;
	private Button mUpButton;
	/**
	 * Registered in onCreate and again in onResume, and unregistered in onPause.
	 */
	NotiReceiver Receiver;
	IntentFilter intentFilter;
	Button btn1, btn2, btn3;
	BadgeView badgeView;
	double mLat = 0.0, mLong = 0.0;
	PersistentSession session;
	String session_key;
	GridAdapter adapter;
	/**
	 * The same list object is held by GridAdapter, so rows added here appear once the adapter is
	 * notified; each map has the keys "image_no" and "image_thumb".
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	/**
	 * Paging state is copied from the attributes of the user_photos element; mCurrentPage 0 means
	 * no photo page has been parsed since the last Initialize.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_TOTAL_PAGE = "totalpage";
	EndlessScrollListener scrollListener;
	boolean bIsRefresh = false;
	int category = 0;
	boolean bIsSetEmptyView = false;
	View mView = null;
	Account account;
	private ImageButton mTitleButton;
	private RotateAnimation mRotateAnimation;
	ListView list;
	ListFragment newFragment;
	String user_id;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Profile values are kept as server text; followers and isfollow are also rewritten locally by
	 * the follow button's click handler.
	 */
	String email, username, user_icon, pics_count, followers, following, isfollow;
	String posted_email, server_time ;
	String like_count, is_liked, g_is_state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fol", "onCreate 1_1");
		
		
		super.onCreate(savedInstanceState);
		// jDB is a shared static created on first use, so whichever screen runs first creates it.
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(this);
		}
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " + account.UserID);

		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter("com.cyvotro.noti.badge");
		intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		registerReceiver(Receiver, intentFilter);

		setActionBar();

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; without them getExtras returns null and this
		// line throws a NullPointerException.
		user_id = (String) extras.get("user_id");			
		mArrayList = new ArrayList<HashMap<String, String>>();		
		
		setContentView(R.layout.user_view);
		TextView t1, t2, t3;
		t1 = (TextView) findViewById(R.id.text1);
		t2 = (TextView) findViewById(R.id.text2);
		t3 = (TextView) findViewById(R.id.text3);
		t1.setText("Photos");
		t2.setText("Followers");
		t3.setText("Following");
		
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		// btn2 and btn3 open the same list screen for this user and differ only in the "flag"
		// extra, "1" here and "2" for btn3.
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserActivity.this, UserListActivity.class);
				i.putExtra("flag", "1");
				i.putExtra("user_id", user_id);
				startActivity(i);
				overridePendingTransition(R.anim.activity_open_translate,
						R.anim.activity_close_scale);
			}
		});

		btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserActivity.this, UserListActivity.class);
				i.putExtra("flag", "2");
				i.putExtra("user_id", user_id);
				startActivity(i);
				overridePendingTransition(R.anim.activity_open_translate,
						R.anim.activity_close_scale);
			}
		});
		
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setColorScheme(R.color.pink,R.color.blue,R.color.gray,R.color.orange);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {			
				// Reloads everything; the spinner is hidden after a fixed 1000 ms, whether or not
				// the requests have finished.
				Initialize(0);
				new Handler().postDelayed(new Runnable() {
					@Override public void run() { 						
						refreshLayout.setRefreshing(false); 
					} 
				}, 1000);

			}
		});	

		GridView gridview = (GridView) findViewById(R.id.gridview);
		adapter = new GridAdapter(this, mArrayList);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Reads the row straight from mArrayList by position, because GridAdapter.getItem
				// returns null.
				if (mArrayList != null) {
					String image_no = mArrayList.get(position).get("image_no");
					Intent i = new Intent(UserActivity.this,
							OriginalViewActivity.class);		
					i.putExtra("image_no", image_no);
					startActivity(i);
					overridePendingTransition(R.anim.slide_up, R.anim.nothing);					
				}
			}
		});
		
		scrollListener = new EndlessScrollListener(gridview, refreshLayout, new EndlessScrollListener.RefreshList() {
	               @Override   
	               public void onRefresh(int page) {
						Log.d("jouleeat", "mCurrentPage " + mCurrentPage);
						// Before the first page is parsed mCurrentPage is 0, so scrolling sends
						// nothing; once page 2 is parsed, the next call asks for page 3.
						if (mCurrentPage < 1)
							return;
						String ReqURL = "https://photoshare.example/mobile/xml/get_user_photos.php?"
								+ "session_key=" + session_key
								+ "&user_no=" + user_id
								+ "&page=" + (mCurrentPage + 1);
						Log.d("jouleeat", "On Refresh invoked.. " + ReqURL);
						new RequestTask().execute(ReqURL);
	               }

	       });

		gridview.setOnScrollListener(scrollListener);
		
		this.Initialize(0);


	}

	/**
	 * Empties the list, resets paging, reloads session_key and requests the profile; photo page 1
	 * is requested only after the profile response arrives.
	 */
	public void Initialize(int cat) {
		bIsRefresh = true;
		if (mArrayList == null) {
			mArrayList = new ArrayList<HashMap<String, String>>();
		} else {
			// Clearing in place keeps the adapter's reference valid, and the notify call empties
			// the grid at once instead of waiting for the new rows.
			mArrayList.clear();
			adapter.notifyDataSetChanged();
		}
		mCurrentPage = 0;
		session = new PersistentSession(this);
		// session_key is also read later by the scroll listener and by the chained photo request,
		// so it must be set before either runs.
		session_key = session.GetSession();
		
		String ReqURL = "https://photoshare.example/mobile/xml/get_user_info.php?"
				+ "session_key=" + session_key + "&user_no=" + user_id;
		new RequestTask().execute(ReqURL);
		
	}

	/**
	 * Called from onResume with the application's stored count and from NotiReceiver with
	 * broadcast counts.
	 */
	public void SetBadge(int Count) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause MyJouleFragment");
		super.onPause();
		// Pairs with the registerReceiver call in onResume, so badge broadcasts are handled only
		// while the screen is in the foreground.
		unregisterReceiver(Receiver);
	}

	@Override
	public void onResume() {
		Log.d("jouleeat", "onResume MyJouleFragment");
		super.onResume();
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// The count is read again on every resume, so a value changed while paused is still shown.
		int nCount = MyApplication.getBadgeCount();
		SetBadge(nCount);
		registerReceiver(Receiver, intentFilter);
	}

	/**
	 * Builds the custom action bar: a title that starts empty, a back button that finishes with a
	 * transition, and the follow button, which starts hidden.
	 */
	public void setActionBar() {
		mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		View homeIcon = findViewById(android.R.id.home);

		((View) homeIcon.getParent()).setVisibility(View.GONE);

		mActionBar.setCustomView(R.layout.joule_actionbar4);

		title = (TextView) findViewById(R.id.title);
		title.setText("");

		ImageButton xButton = (ImageButton) findViewById(R.id.close_action);
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_open_scale,
						R.anim.activity_close_translate);
			}
		});

		mUpButton = (Button) findViewById(R.id.edit_action);
		// Stays hidden until ResponseUserProc finds that the profile belongs to someone other than
		// the active account.
		mUpButton.setVisibility(View.GONE);

	}

	/**
	 * Parses one photo page. The counts come from the user_photos attributes, and each photos
	 * element becomes a map appended after the rows already loaded. Any parse error is logged, and
	 * the grid and paging keep their previous state.
	 */
	private void ResponseProc(String Result) {

		Log.d("jouleeat", "Response: " + Result);

		try {
			int i;
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);
			Element e = (Element) doc.getElementsByTagName("user_photos")
					.item(0);
			mTotalCount = Integer.parseInt(e.getAttribute(this.KEY_TOTAL_COUNT));
			mCurrentPage = Integer.parseInt(e
					.getAttribute(this.KEY_CURRENT_PAGE));
			mTotalPage = Integer.parseInt(e.getAttribute(this.KEY_TOTAL_PAGE));
			Log.d("fol", "TOTAL CNT " + mTotalCount + " CURR_PAGE "
					+ mCurrentPage + " TOTAL PAGE " + mTotalPage);

			NodeList nl = doc.getElementsByTagName("photos");
			for (i = 0; i < nl.getLength(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();			
				e = (Element) nl.item(i);
				map.put("image_no", parser.getValue(e, "image_no"));
				map.put("image_thumb", parser.getValue(e, "image_thumb"));			
				mArrayList.add(map);
			}

			bIsRefresh = false;
			// SetPage copies the counts into the adapter and calls notifyDataSetChanged, which
			// redraws the grid with the appended rows; its last argument is not stored.
			adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage, false);
			
			// For example, page 1 of a totalpage of 3 lets scrolling load more, while page 3 of 3
			// stops further requests.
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

		return;

	}
	
	/**
	 * Fills the header from the get_user_info element and sets up the follow button. A parse
	 * failure is only logged, so the header may be partly filled.
	 */
	private void ResponseUserProc(String Result) {
		try {
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);
			Element e = (Element) doc.getElementsByTagName("get_user_info").item(0);

			email = parser.getValue(e, "email");
			username = parser.getValue(e, "username");
			user_icon = parser.getValue(e, "user_icon");
			pics_count = parser.getValue(e, "pics_count");
			followers = parser.getValue(e, "followers");
			following = parser.getValue(e, "following");
			isfollow = parser.getValue(e, "isfollow");

			posted_email = parser.getValue(e, "posted_email");
			server_time = parser.getValue(e, "server_time");
			like_count = parser.getValue(e, "like_count");
			is_liked = parser.getValue(e, "is_liked");			
		
			title.setText(username);
			SmartImageView mImageView = (SmartImageView) findViewById(R.id.profile_icon);			
			String user_icon_url = "https://photoshare.example/mobile/icons/"+user_icon;
			mImageView.setImageUrl(user_icon_url);
			
			btn1.setText(pics_count);
			btn2.setText(followers);
			btn3.setText(following);
			
			// The button appears only for other users; for example, with isfollow "1" it shows a
			// red "Unfollow", and with any other value a blue "Follow".
			if (!email.equals(account.UserID)) {
				mUpButton.setVisibility(View.VISIBLE);
				if (isfollow.equals("1")) {
					mUpButton.setBackgroundColor(Color.RED);
					mUpButton.setText("Unfollow");
				}
				else {
					mUpButton.setBackgroundColor(Color.BLUE);
					mUpButton.setText("Follow");
				}
				mUpButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						// Android does not allow network calls on the main thread, so UpdateFollow
						// runs on a new thread, and its exceptions are dropped.
						Thread action = new Thread() {
							public void run() {
								// The looper is quit before Looper.loop, so the loop returns and the
								// thread ends once the call is done.
								Looper.prepare();
								try {
									UpdateFollow();
								} catch (Exception e) {
									
								}
								Looper.myLooper().quit();
								Looper.loop();
							}
						};
						action.start();
						// The screen changes before the server answers; for example, with
						// followers "10" and isfollow "1", a click shows "9", sets isfollow to "0"
						// and turns the button into a blue "Follow".
						if (isfollow.equals("1")) {							
							int ntemp1 = Integer.parseInt(followers);
							ntemp1--;
							followers = Integer.toString(ntemp1);
							btn2.setText(followers);
							isfollow = "0";							
							mUpButton.setBackgroundColor(Color.BLUE);
							mUpButton.setText("Follow");
						}
						else {							
							int ntemp1 = Integer.parseInt(followers);
							ntemp1++;
							followers = Integer.toString(ntemp1);
							btn2.setText(followers);
							isfollow = "1";						
							mUpButton.setBackgroundColor(Color.RED);
							mUpButton.setText("Unfollow");
						}
					}
				});			
			}
		} catch (Exception e) {
			Log.e("fol", "Error in network call", e);
		}

		return;

	}
	
	/**
	 * Sends a hand-built multipart POST with the form fields session_key and user_no, then reads
	 * the whole reply. It returns 1 or 2 when the reply contains result="01" or result="02", and 0
	 * otherwise. The click handler ignores the return value.
	 */
	protected int UpdateFollow() throws Exception {
		int result = 0;
		try {
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";

			URL url = new URL("https://photoshare.example/mobile/xml/follow_user.php");
			
			HttpsURLConnection conn =  (HttpsURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
			conn.setRequestMethod("POST");			
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                            + boundary);

			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());
			PersistentSession session =  new PersistentSession(this);
			String session_key = session.GetSession();
			
			// Each part is written as a boundary line, a Content-Disposition header, a blank line,
			// then the value's UTF-8 bytes.
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"session_key\""
					+ lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(session_key.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"user_no\""
					+ lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(user_id.getBytes("UTF-8"));
			dos.writeBytes(lineEnd);
			
			// The closing boundary, with two hyphens after it, ends the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens
					+ lineEnd);

			// Asking for the input stream completes the request; reading continues until the
			// server closes the stream, and line breaks are dropped while joining.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String sResponse;
			StringBuilder s = new StringBuilder();

			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}
			
			dos.flush();
			dos.close();

			Log.i("jouleeat", "Response: " + s.toString());
			
			result = 0;
			if (s.toString().contains("result=\"00\""))
				result = 0;
			else if (s.toString().contains("result=\"01\""))
				result = 1;
			else if (s.toString().contains("result=\"02\""))
				result = 2;
		}
		catch (Exception e) {
			throw e;
		}		
		return result;
	}
	
	
	// HttpClient
	public class RequestTask extends AsyncTask<String, String, String> {
		/**
		 * Runs one GET for uri[0] on a background thread. It returns the body text only for status
		 * 200 and returns null on any other status or on an I/O or protocol error.
		 */
		@Override
		protected String doInBackground(String... uri) {
			DefaultHttpClient httpclient = getNewHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				// On other statuses the entity stream is closed before throwing, and the catch
				// blocks below turn the exception into a null result.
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
				// Errors leave the response null.
			} catch (IOException e) {
				// Errors leave the response null.
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null)
				return;
			// The response type is chosen by searching for a substring: text containing
			// "get_user_info" is a profile, text containing "follow_user" is only logged, and
			// anything else is parsed as a photo page.
			if (result.contains("get_user_info")) {
				ResponseUserProc(result);
				
				// Chains the first photo page after the profile loads, so session_key is already
				// set by Initialize; Initialize set mCurrentPage to 0, giving page 1.
				String ReqURL = "https://photoshare.example/mobile/xml/get_user_photos.php?"
						+ "session_key=" + session_key
						+ "&user_no=" + user_id
						+ "&page=" + (mCurrentPage + 1);
				Log.d("jouleeat", "On Refresh invoked.. " + ReqURL);
				new RequestTask().execute(ReqURL);
				
				
			} else if (result.contains("follow_user")) {
				Log.d("cyvotro", result);
			}
			else {
				ResponseProc(result);
			}
		}
	}


	/**
	 * Shows thumbnails from the list shared with the activity. Its counts are set by SetPage, and
	 * each cell's image address is built from the row's image_thumb value.
	 */
	public class GridAdapter extends BaseAdapter {
		private Activity mActivity;
		private LayoutInflater mInflator = null;
		private ArrayList<HashMap<String, String>> mArray;
		int mTotalCount = 0;
		int mCurrentPage = 0;
		int mTotalPage = 0;

		static final int PER_PAGE_COUNT = 20;
		public GPSTracker GpsTracker;
		static final String ICON_BASE_URL = "https://photoshare.example/mobile/sale_images/";
		
		private Location currentLocation;
		boolean mIsLocationExist;
		
		public GridAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			mActivity = activity;
			mArray = items;
			mInflator = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Every call refreshes the grid through notifyDataSetChanged, even when only the counts
		 * change.
		 */
		public void SetPage(int totalcount, int currentpage, int totalpage, boolean bIsRefresh) {
			mTotalCount = totalcount;
			mCurrentPage = currentpage;
			mTotalPage = totalpage;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			Log.d("jouleeat", "getCount " + mArray.size());
			// The row count comes from the shared list itself, not from the stored total count, so
			// the grid shows exactly the rows fetched so far.
			return (mArray == null ? 0 : mArray.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so only new cells are inflated; the image URL is always
			// reset, so a reused cell never keeps an old picture's address.
			if (convertView == null)
				convertView = mInflator.inflate(R.layout.grid_item, null);

			SquareImageView square = (SquareImageView)convertView.findViewById(R.id.grid_picture);
			HashMap<String, String> data = mArray.get(position);		
			// The address is ICON_BASE_URL followed by the thumbnail value from the server, with
			// no separator added.
			String image_url = ICON_BASE_URL+data.get("image_thumb");
			square.setImageUrl(image_url);		

			return convertView;
		}

	}

	/**
	 * Receives the "com.cyvotro.noti.badge" broadcasts that this activity registers for and passes
	 * their count to SetBadge.
	 */
	private class NotiReceiver extends BroadcastReceiver {
		@Override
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
	 * Builds a client for HTTP/1.1 with UTF-8 content that uses a thread-safe connection manager,
	 * with plain sockets on port 80 and the library's default SSL socket factory on 443. Each
	 * RequestTask creates its own client.
	 */
	public DefaultHttpClient getNewHttpClient() {
		try {
			org.apache.http.conn.ssl.SSLSocketFactory sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any setup step throws, a default-configured client is returned instead, so
			// callers never get null.
			return new DefaultHttpClient();
		}
	}
	/**
	 * Passes every hostname check to the platform's default HttpsURLConnection verifier.
	 */
	static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
	};
	
	/**
	 * Sets the default socket factory for HttpsURLConnection from a TLS context created with null
	 * key and trust managers, so the platform's defaults are used. A failure is only printed, and
	 * the previous factory stays in place.
	 */
	private static void trustAllHosts() {

		// Install a TLS socket factory backed by the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}

/*
 * Shows a signed-in user's point balance and a paged history of point changes, fetched as XML from
 * the server. onCreate starts a RequestTask with the stored session key; its background GET
 * returns the body, and onPostExecute hands it to ResponseProc on the UI thread. ResponseProc
 * reads the balance and invite key, appends one map per entry to mArrayList and gives that same
 * list to TransHistoryAdapter2. The adapter renders each entry with a relative time from
 * getTimeAgo and adds a trailing more row while pages remain. The binit flag, set by the adapter's
 * first SetPage call, makes each later onResume fetch again after clearing the list, and a
 * broadcast receiver keeps a badge count on the notification button.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.NotificationActivity;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PointFragment extends ListFragment {

	/**
	 * Endpoint for the point history; each request adds the stored session key as the session_key
	 * query parameter and nothing else.
	 */
	static final String URL = "https://points.example/mobile/xml/get_point_history.php";

	// Delegates to the platform's default hostname check
	static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Parsed history rows, one map per point element with keys amount, shop_name, point_desc,
	 * reg_time, server_time and plus_minus. The adapter keeps this same list object, so clearing
	 * or appending here changes what it shows.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	/**
	 * Paging state copied from the point_list attributes count, page and totalpage by
	 * ResponseProc, then passed on to the adapter's SetPage.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;

	private Account account;
	TransHistoryAdapter2 adapter = null;
	/**
	 * False until the adapter's first SetPage call, and reset to false by the adapter constructor.
	 * When true, SetPage notifies the list of changes and onResume starts a new request.
	 */
	boolean binit = false;
	NotiReceiver Receiver;
	IntentFilter intentFilter;
	BadgeView badgeView;

	ImageButton mEditButton, mNotiButton;
	ActionBar mActionBar;
	/**
	 * Balance and invite key from the last parsed response; both stay null until one has been
	 * parsed. The buy and earn buttons read them when clicked.
	 */
	String g_total_point;
	TextView total_points;
	String g_intro_key;

	// 시 분 초 에 대한 밀리세컨드 값을 가지는 int 형 변수
	private static final int SECOND_MILLIS = 1000;
	/**
	 * Derived durations in milliseconds: 60,000 per minute, 3,600,000 per hour and 86,400,000 per
	 * day, all well inside int range.
	 */
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared database handle is created on first use, and the active account is then read
		// from it.
		if (JouleeatGlobal.jDB == null)
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());

		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " + account.UserID);

		setActionBar();

		// Listens for badge broadcasts that carry the default category; onPause unregisters it and
		// onResume registers it again.
		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter("com.jouleeat.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(Receiver, intentFilter);

		mArrayList = new ArrayList<HashMap<String, String>>();

		Log.d("jouleeat", URL);

		// The first request is sent here; onResume sends later ones only after binit has been set
		// by a parsed response.
		PersistentSession session = new PersistentSession(getActivity());
		String session_key = session.GetSession();
		String urlString = URL + "?session_key=" + session_key;

		RequestTask rt = new RequestTask();
		rt.execute(urlString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.d("jouleeat", "onCreateView 2");

		// Standard navigation mode means the action bar shows no tab or list navigation on this
		// screen.
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.point_history, null);

	    // ResponseProc writes the balance into this view, followed by P.
	    total_points = (TextView) v.findViewById(R.id.textView2);
	    TextView tv1 = (TextView) v.findViewById(R.id.earnpoint);
	    tv1.setText(getResources().getString(R.string.EarnPoints));
	    
	    TextView tv2 = (TextView) v.findViewById(R.id.buypoint);
	    tv2.setText(getResources().getString(R.string.BuyPoints));
	    
	    TextView tv3 = (TextView) v.findViewById(R.id.usepoint);
	    tv3.setText(getResources().getString(R.string.UsePoints));
	    
		ImageButton earnpointButton = (ImageButton) v.findViewById(R.id.imageButton1);
		ImageButton buypointButton = (ImageButton) v.findViewById(R.id.imageButton2);
		ImageButton usepointButton = (ImageButton) v.findViewById(R.id.imageButton3);

		// The dialog's positive button shares a plain-text invitation through ACTION_SEND; the
		// text ends with g_intro_key, which stays null until a response has been parsed.
		earnpointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Log.d("jouleeat", "earnpointButton ");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(getResources().getString(R.string.EarnPoints));
				builder.setMessage(getResources().getString(R.string.introApp));

				builder.setNegativeButton(getResources().getString(R.string.Cancel), null);
				builder.setPositiveButton(getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent It = new Intent(android.content.Intent.ACTION_SEND);
						
						Uri appIcon_uri = Uri.parse("android.resource://"+getActivity().getApplicationContext().getPackageName()+"/drawable/ic_launcher");

						String introduce = "Pixlane is crowdsourcing platform based Photos\n\niOS - http://short.example/ios\nAndroid - http://short.example/android\n\nintroduce key: "
								+ g_intro_key;

						It.setType("text/plain");
						It.putExtra(Intent.EXTRA_TEXT, introduce);
						It.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(It);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}

		});

		// Passes the balance string, as last parsed, to the purchase screen under the point extra,
		// then plays the open animation.
		buypointButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Log.d("jouleeat", "buypointButton ");
				Intent intent = new Intent(getActivity(), InAppActivity.class);
				intent.putExtra("point", g_total_point);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
			}

		});
		
		// Shows an explanatory dialog whose positive button opens the web site in a browser
		// through ACTION_VIEW.
		usepointButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Log.d("jouleeat", "usepointButton ");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(getResources().getString(R.string.UsePoints));
				builder.setMessage(getResources().getString(R.string.onweb));

				builder.setNegativeButton(getResources().getString(R.string.Cancel), null);
				builder.setPositiveButton(getResources().getString(R.string.Visit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.points.example"));
						startActivity(browserIntent);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}

		});		
				
		return v;
	}

	/**
	 * Parses one response body into the balance, invite key, paging state and history rows. Rows
	 * are appended rather than replacing earlier ones, which is why onResume clears the list
	 * before fetching again. The adapter is created and attached only on the first successful
	 * parse; later calls reuse it and SetPage refreshes it. Any exception is logged and ends
	 * parsing, and values already set before it keep their effect.
	 */
	private void ResponseProc(String Result) {
		try {
			Log.d("jouleeat", Result);

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result); // getting DOM element

			Element element = (Element) doc.getElementsByTagName("get_point_history").item(0);

			g_total_point = parser.getValue(element, "total_point");
			Log.d("jouleeat", "total_point " + g_total_point);
			total_points.setText(g_total_point + "P");
			
			g_intro_key = parser.getValue(element, "intro_key");
			Log.d("jouleeat", "intro_key " + g_intro_key);

			element = (Element) doc.getElementsByTagName("point_list").item(0);

			// getAttribute returns an empty string for a missing attribute, which Integer.parseInt
			// rejects, so all three attributes must be present and numeric.
			mTotalCount = Integer.parseInt(element.getAttribute("count"));
			mCurrentPage = Integer.parseInt(element.getAttribute("page"));
			mTotalPage = Integer.parseInt(element.getAttribute("totalpage"));
			Log.d("jouleeat", "TOTAL CNT " + mTotalCount + " CURR_PAGE " + mCurrentPage + " TOTAL PAGE " + mTotalPage);

			NodeList nl = doc.getElementsByTagName("point");

			// getElementsByTagName searches the whole document, so every point element is read
			// wherever it is nested.
			for (int i = 0; i < nl.getLength(); i++) {
				// create a new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				element = (Element) nl.item(i);

				map.put("amount", parser.getValue(element, "amount"));
				map.put("shop_name", parser.getValue(element, "shop_name"));
				map.put("point_desc", parser.getValue(element, "point_desc"));
				map.put("reg_time", parser.getValue(element, "reg_time"));
				map.put("server_time", parser.getValue(element, "server_time"));
				map.put("plus_minus", parser.getValue(element, "plus_minus"));

				mArrayList.add(map);
			}

			if (adapter == null) {
				adapter = new TransHistoryAdapter2(getActivity(), mArrayList);
				setListAdapter(adapter);
			}

			if (mCurrentPage == 1)
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
			else
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);

		} catch (Exception e) {
			Log.e("fol", "Error in network call", e);
		}

	}

	/**
	 * Turns two timestamps in the yyyy-MM-dd kk:mm:ss pattern, the server's now and the entry
	 * time, into a short relative label. The gap is bucketed: under 1 minute gives just now, under
	 * 2 minutes a 1 with the singular minute string, under 50 minutes whole minutes, under 90
	 * minutes a 1 with the singular hour string, under 24 hours whole hours, under 48 hours a 1
	 * with the singular day string, and whole days beyond that. For example a gap of 130 minutes,
	 * 7,800,000 ms, divided by 3,600,000 gives 2 hours.
	 */
	public String getTimeAgo(String str_now, String str_time) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

		Date nowDate = new Date();
		Date regTime = new Date();
		try {
			nowDate = dateFormat.parse(str_now);
		    // If a parse fails the exception is only printed, and that variable keeps the device's
		    // current time from new Date().
		    regTime = dateFormat.parse(str_time);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		long nowTimeMs = nowDate.getTime();

		long regTimeMs = regTime.getTime();

		String msTime = null;
		// db 저장값이 초단위거나 1970년 1월 1일 자정 전후 라면 ms 단위로 변환 한다.
		if (regTimeMs < 1000000000000L) {
			regTimeMs *= SECOND_MILLIS;
		}

		// 미래 시간이거나 유효하지 않은 시간이면 null 을 반환한다.
		if (regTimeMs > nowTimeMs || regTimeMs <= 0) {
			return null;
		}
		long diffTime = nowTimeMs - regTimeMs;

		if (diffTime < MINUTE_MILLIS) {
			// 1분 이전
			msTime = "just now";
		} else if (diffTime < 2 * MINUTE_MILLIS) {
			// 2분 이전
			msTime = "1 " + getResources().getString(R.string.minuteString2);

		} else if (diffTime < 50 * MINUTE_MILLIS) {

			// Integer division truncates, so a gap of 49 minutes 59 seconds gives 49.
			msTime = diffTime / MINUTE_MILLIS + " " + getResources().getString(R.string.minuteString);

		} else if (diffTime < 90 * MINUTE_MILLIS) {
			msTime = "1 " + getResources().getString(R.string.hourString2);

		} else if (diffTime < 24 * HOUR_MILLIS) {
			// 24시간(1일) 이전
			msTime = diffTime / HOUR_MILLIS + " " + getResources().getString(R.string.hourString);

		} else if (diffTime < 48 * HOUR_MILLIS) {
			// 2일 이전
			msTime = "1 " + getResources().getString(R.string.dayString2);

		} else {
			// Whole days only, so a gap of three and a half days gives 3.
			msTime = diffTime / DAY_MILLIS + " " + getResources().getString(R.string.dayString);
		}

		return msTime;

	}

	@Override
	public void onPause() {

		Log.d("jouleeat", "onPause profile");
		super.onPause();
		// Unregisters the badge receiver; onResume registers it again.
		getActivity().unregisterReceiver(Receiver);
	}

	@Override
	public void onResume() {

		Log.d("jouleeat", "onResume profile ");
		super.onResume();
		setActionBar();

		if (mArrayList != null) {
			// Rows are dropped and the adapter's paging reset to zero before a new request,
			// because ResponseProc appends rather than replaces; with paging at zero getCount
			// falls back to the list size, now 0.
			mArrayList.clear();
		}
		if (adapter != null) {
			adapter.SetPage(0, 0, 0);
		}

		// binit becomes true only once a response has been parsed, so a resume before that adds no
		// request to the one onCreate started.
		if (binit) {
			PersistentSession session = new PersistentSession(getActivity());
			String session_key = session.GetSession();
			String urlString = URL + "?session_key=" + session_key;

			RequestTask rt = new RequestTask();
			rt.execute(urlString);
		}

		// A new badge is built on each resume around mNotiButton, which setActionBar has just
		// looked up, and is set from the application's stored count.
		badgeView = new BadgeView(getActivity(), mNotiButton);

		int nCount = MyApplication.getBadgeCount();
		SetBadge(nCount);
		getActivity().registerReceiver(Receiver, intentFilter);
	}

	/**
	 * A positive count is shown at the top right of the notification button in size 10 text; zero
	 * or a negative count hides the badge.
	 */
	public void SetBadge(int Count) {
		if (Count > 0) {
			badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badgeView.setText(String.valueOf(Count));
			badgeView.setTextSize(10);
			badgeView.show();
		} else {
			badgeView.hide();
		}
	}

	/**
	 * Replaces the action bar content with the joule_actionbar layout and hides the parent of the
	 * home icon. The title and both buttons are found in the activity, so they can only be looked
	 * up after setCustomView has inflated that layout. Both buttons call the activity's
	 * startActivityForResult, with request codes 200 and 10, so results go to the activity rather
	 * than this fragment.
	 */
	public void setActionBar() {

		mActionBar = getActivity().getActionBar();
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		View homeIcon = (View) getActivity().findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);

		mActionBar.setCustomView(R.layout.joule_actionbar);

		TextView tv = (TextView) getActivity().findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.pointss));

		mEditButton = (ImageButton) getActivity().findViewById(R.id.upload_action);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("jouleeat", "mNotiButton onResume");
				Intent intent = new Intent(getActivity(), ApplyActivity.class);
				intent.putExtra("pic_no", "0");
				getActivity().startActivityForResult(intent, 200);
				getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);

			}

		});

		mNotiButton = (ImageButton) getActivity().findViewById(R.id.noti_action);
		mNotiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("jouleeat", "mNotiButton onResume");
				Intent intent = new Intent(getActivity(), NotificationActivity.class);
				getActivity().startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);

			}

		});
	}

	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset that uses plain sockets on port 80
	 * for http and MySSLSocketFactory over an empty key store on port 443 for https. If any step
	 * throws, a DefaultHttpClient with default settings is returned instead, so callers always
	 * receive a client.
	 */
	public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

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

	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		} };
	}

	/**
	 * Fetches one URL off the main thread and hands the body, or null, to ResponseProc on the UI
	 * thread.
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
				// Only status 200 yields a body, decoded by ByteArrayOutputStream.toString with
				// the platform default charset. Any other status closes the entity stream and
				// throws; that exception and any transport error are caught, so the result stays
				// null.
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
	 * Adapter over the fragment's shared row list that adds a trailing more_cell row while
	 * mTotalPage exceeds mCurrentPage, with data rows capped at mCurrentPage times PER_PAGE_COUNT.
	 */
	public class TransHistoryAdapter2 extends BaseAdapter {
		private LayoutInflater mInflator = null;
		private Activity mActivity;
		private ArrayList<HashMap<String, String>> mArray;

		static final int PER_PAGE_COUNT = 20;
		int mTotalCount = 0;
		int mCurrentPage = 0;
		int mTotalPage = 0;

		public TransHistoryAdapter2(Activity a, ArrayList<HashMap<String, String>> d) {
			Log.d("jouleeat", "JobListAdapter " + d.size());
			mActivity = a;
			mArray = d;
			// Resets the fragment's binit so the first SetPage after construction skips
			// notifyDataSetChanged, since setListAdapter has just attached this adapter.
			binit = false;
			mInflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Stores paging state; every call after the first also calls notifyDataSetChanged so the
		 * list redraws.
		 */
		public void SetPage(int totalcount, int currentpage, int totalpage) {
			mTotalCount = totalcount;
			mCurrentPage = currentpage;
			mTotalPage = totalpage;

			if (binit)
				notifyDataSetChanged();

			if (!binit)
				binit = true;
		}

		/**
		 * For example page 2 of 5 with 40 rows loaded gives 41 rows, the last being the more cell;
		 * on the last page the full list size is returned.
		 */
		@Override
		public int getCount() {

			Log.d("jouleeat", "getCount " + mArray.size());

			// one extra row for the "more" cell while further pages remain
			return (mTotalPage > mCurrentPage) ? loadedRowCount() + 1 : mArray.size();
		}

		/**
		 * Rows shown before the more cell: the smaller of mCurrentPage times 20 and the list size,
		 * never below 0. The product is taken as a long so a large page cannot overflow int; page
		 * 3 with 45 rows gives min(60, 45) = 45.
		 */
		private int loadedRowCount() {
			long rows = (long) mCurrentPage * PER_PAGE_COUNT;
			return (int) Math.max(0L, Math.min(rows, (long) mArray.size()));
		}

		@Override
		public Object getItem(int position) {
			Log.d("jouleeat", "getItem");

			// Returns the boxed position itself, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {

			Log.d("jouleeat", "getItemId" + position);

			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.d("jouleeat", "getView " + position);

			View vi = convertView;
			// The more cell is inflated fresh each time and carries no tag, so when it is later
			// recycled the branch below inflates a new data cell instead of reusing it.
			if ((mTotalPage > mCurrentPage) && (position == loadedRowCount())) {
				vi = mInflator.inflate(R.layout.more_cell, null);

				return vi;
			}

			HashMap<String, String> data = mArray.get(position);
			ViewHolder viewHolder;
			 
			// A recycled view is reused only when it carries a ViewHolder tag; otherwise a
			// point_history_cell is inflated and its three text views are cached in a new holder.
			if ((convertView != null) && (viewHolder = (ViewHolder) convertView.getTag()) != null) {
				
				
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflator.inflate(R.layout.point_history_cell, null);

				viewHolder.trans_amount = (TextView) convertView.findViewById(R.id.amount);
				viewHolder.trans_date = (TextView) convertView.findViewById(R.id.time);
				viewHolder.trans_description = (TextView) convertView.findViewById(R.id.desc);

				convertView.setTag(viewHolder);

			}
			 
			// A plus_minus of plus shows a blue + amount; any other value shows a red - amount.
			if (data.get("plus_minus").equals("plus")) {
				viewHolder.trans_amount.setText("+ " + data.get("amount") + "P");
				viewHolder.trans_amount.setTextColor (Color.BLUE); 
		    } else {
		    	viewHolder.trans_amount.setText("- " + data.get("amount") + "P");
		    	viewHolder.trans_amount.setTextColor (Color.RED); 
		    }

			// The row's stored server time serves as now, rather than the device clock; getTimeAgo
			// returns null for an entry time that is in the future or not positive.
			viewHolder.trans_date.setText(getTimeAgo(data.get("server_time"), data.get("reg_time")));

			viewHolder.trans_description.setText(data.get("point_desc"));

			return convertView;
		}

		/**
		 * Caches a cell's text views in its tag so findViewById runs only when a cell is first
		 * inflated.
		 */
		class ViewHolder {
			public TextView trans_date = null;
			public TextView trans_amount = null;
			public TextView trans_description = null;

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

	}

	
	/**
	 * Receives the badge broadcasts registered in onCreate and onResume and forwards the parsed
	 * count to SetBadge, which shows it when positive and hides it otherwise.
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

}

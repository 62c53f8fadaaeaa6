/*
 * Shows a Google map in a support fragment and fetches a location list from a server when the
 * fragment is created. onCreate loads the active account, then Initialize reads the device
 * location and starts a RequestTask that GETs the list URL with the stored session key. The task's
 * onPostExecute hands the body to ResponseProc, which parses it as XML, logs the location count
 * and calls InitMapData to wait for Play services before initMap. initMap, also run from onResume,
 * sets the map up once and installs an info window adapter that reads a ';'-separated marker
 * title. For a new icon URL the adapter starts handleMarkerClicked, which downloads the icon into
 * the shared CurrentImageUrl and _infoImageDrawable fields and then reopens the info window.
 */
package com.cyvotro.views;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.GPSTracker;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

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
import org.w3c.dom.NodeList;

public class JouleMapFragment extends Fragment {

	// XML node keys
	static final String KEY_LOCATION = "location"; // parent node
	static final String KEY_LOCATION_LIST = "location_list"; // parent node
	static final String KEY_LOCATION_COUNT = "count";
	static final String KEY_LOCATION_ID = "location_id";
	static final String KEY_JOULE_ID = "joule_id";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_ADDRESS = "address";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_DUE_DATE = "due_date";
	static final String KEY_PRICE = "price";

	Account account;

	private GoogleMap googleMap;

	/**
	 * Static, so it is shared by every instance of this fragment; Initialize overwrites it with
	 * the tracker's reading each time it runs.
	 */
	private static Location currentLocation;

	public GPSTracker GpsTracker;

	public Marker mCurrentMarker;
	private MenuItem refresh;

	private final Handler handler = new Handler();

	private boolean mIsMapShow;

	/**
	 * Created in onCreate; getPixelDistanceToJoinCluster reads its cluster distance from here.
	 */
	private Options options;

	private static final long DELAY_CLUSTERING_SPINNER_MILLIS = 200;

	LatLng currentLatLng;

	TextView title_text;
	SupportMapFragment mapFragment;
	ViewGroup mContainer;
	/**
	 * Initialize appends "?session_key=" and the stored key to this base to build the request URL.
	 */
	static final String URL = "https://mealmap.example/mobile/xml/get_all_location.php";

	static final int TRANSITION_DURATION = 500;

	/**
	 * Cached root view, so onCreateView returns the same inflated layout on every call instead of
	 * inflating it again.
	 */
	View mView = null;

	/**
	 * The second field of a marker title is appended to this base to form the icon URL.
	 */
	static final String ICON_BASE_URL = "https://mealmap.example/dashboard/media/icons/";
	/**
	 * Written by the download task's background thread and read by getInfoContents only when
	 * CurrentImageUrl matches the icon URL of the marker being shown.
	 */
	private Drawable _infoImageDrawable;

	private static final String KEY_CAMERA_POSITION = "camera position";

	private CameraPosition restoreCameraPosition;

	/**
	 * URL of the most recent icon download. It is set before the download starts, so a repeated
	 * getInfoContents call for the same marker shows the cached drawable instead of starting
	 * another download.
	 */
	private String CurrentImageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("jouleeat", "onCreate");
		super.onCreate(savedInstanceState);

		options = new Options();

		// The shared database is created once if no earlier code has made it; the account lookup
		// on the next line reads from it.
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());
		}
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " + account.UserID);

		// Runs during onCreate, so the network request starts before onCreateView has built the
		// map layout.
		Initialize();
	}

	public void Initialize() {
		GpsTracker = new GPSTracker(JouleMapFragment.this.getActivity());
		currentLocation = GpsTracker.getLocation();
		Log.d("jouleeat", "LOCATION : " + GpsTracker.getLatitude() + ", "
				+ GpsTracker.getLongitude());

		PersistentSession session = new PersistentSession(
				JouleMapFragment.this.getActivity());

		String session_key = new String();
		session_key = session.GetSession();

		// The session key is appended as is, without URL encoding.
		String UrlString = URL + "?session_key=" + session_key;
		// The request runs on a background thread. Its result comes back on the UI thread through
		// RequestTask.onPostExecute, which calls ResponseProc.
		new RequestTask().execute(UrlString);
		mIsMapShow = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContainer = container;

		// The view is inflated once and reused on later calls
		if (mView == null) {
			Log.d("jouleeat", "onCreateView 1");

			// Inflated without a parent; the fragment manager attaches the returned view to the
			// container.
			mView = LayoutInflater.from(getActivity()).inflate(
					R.layout.mapview, null);
		} else {
			Log.d("jouleeat", "onCreateView 1 else");

			// remove it from its parent, if it still has one
			ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(mView);
			}
		}

		return mView;
	}

	/**
	 * Result is null when the request failed. Any exception from parsing or from map setup is
	 * caught here and logged, so it never escapes the task callback.
	 */
	private void ResponseProc(String Result) {
		try {
			XMLParser parser = new XMLParser();
			// XML parser 생성
			Document doc = parser.getDomElement(Result); // getting DOM element

			// The location nodes are only counted for the log; the map setup that follows does not
			// read them.
			NodeList nl = doc.getElementsByTagName(KEY_LOCATION);

			Log.d("jouleeat", "location count: " + nl.getLength());

			InitMapData();
		} catch (Exception e) {
			Log.e("fol", "Error in network call", e);
		}
	}

	public void InitMapData() {
		// Checks Play services up to 10 times and sleeps 500 ms after each failed check, about 5 s
		// at most. If the third check succeeds, two sleeps come first, so the wait is 1000 ms. The
		// caller is onPostExecute, so this waiting happens on the UI thread. initMap runs whether
		// or not any check succeeded.
		for (int nCnt = 0; nCnt < 10; nCnt++) {
			if (GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(JouleMapFragment.this
							.getActivity()) == ConnectionResult.SUCCESS) {
				Log.d("jouleeat", "isGooglePlayServicesAvailable Success "
						+ nCnt);
				break;
			}

			SystemClock.sleep(500);
		}

		initMap();
	}

	@Override
	public void onPause() {
		Log.d("map", "onPause");

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("map", "onResume");

		super.onResume();
		// initMap returns at once after the map has been set up, so later resumes do not reinstall
		// the listeners.
		initMap();
	}

	/**
	 * Preserve camera position across changes like screen rotations
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved while the map has not been obtained or reports no camera position.
		if (googleMap == null)
			return;

		CameraPosition cameraPosition = googleMap.getCameraPosition();
		if (cameraPosition == null)
			return;

		outState.putParcelable(KEY_CAMERA_POSITION, cameraPosition);
	}

	private void initMap() {
		if (googleMap != null)
			return;

		// The map fragment is looked up by id in the activity's fragment manager. If it is missing
		// or its map is not ready, googleMap stays null and the next initMap call tries again.
		mapFragment = ((SupportMapFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.google_map));

		if (mapFragment != null) {
			googleMap = mapFragment.getMap();

			if (googleMap == null)
				return;
		} else {
			return;
		}

		UiSettings uiSettings = googleMap.getUiSettings();
		// All gestures are turned off and then only scroll and zoom are turned back on, so rotate
		// and tilt stay disabled.
		uiSettings.setAllGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);

		googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition arg0) {
				Log.d("jouleeat", "onCameraChange");
			}
		});

		googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null here makes the map keep its default window frame and ask
				// getInfoContents for the inner view.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// Getting view from the layout file marker_title
				View v = getActivity().getLayoutInflater().inflate(
						R.layout.marker_title, null);

				TextView titletext = (TextView) v.findViewById(R.id.joule_title);
				TextView address = (TextView) v
						.findViewById(R.id.joule_address);
				TextView price = (TextView) v.findViewById(R.id.joule_price);
				TextView is_pro = (TextView) v.findViewById(R.id.joule_pro);

				SmartImageView icon_image = (SmartImageView) v
						.findViewById(R.id.icon_smart_image);

				// The marker title holds the ';'-separated fields shown below
				String title = marker.getTitle();
				// Title fields by position: 0 secret flag, 1 icon file name, 2 title, 3 address, 4
				// price, 5 level. For "0;a.png;Cafe;Main St;5000;2" the icon URL is ICON_BASE_URL
				// plus "a.png" and the pro label is shown. StringTokenizer skips empty tokens, so
				// an empty field moves every later field one position down.
				int FieldIndex = 0;
				StringTokenizer tok = new StringTokenizer(title, ";");

				Log.d("jouleeat", "TITLE " + title);
				String IsSecret = null;
				while (tok.hasMoreTokens()) {
					String token = tok.nextToken();
					if (FieldIndex == 0) {
						IsSecret = token;
					} else if (FieldIndex == 1) {
						if (IsSecret.equals("1")) {
							icon_image.setImageDrawable(getResources()
									.getDrawable(R.drawable.default_company));
						} else {
							String image_url = ICON_BASE_URL
									+ token;
							// If no icon has been requested yet, or a different one was, the image
							// is cleared and a download starts. For the same URL the cached
							// drawable is shown. If that download failed, the drawable is null, so
							// the info window shows no icon and no new download starts.
							if (CurrentImageUrl == null) {
								icon_image.setImageDrawable(null);
								handleMarkerClicked(marker, image_url);
							} else if (CurrentImageUrl.equals(image_url)) {
								icon_image
										.setImageDrawable(_infoImageDrawable);
							} else {
								icon_image.setImageDrawable(null);

								handleMarkerClicked(marker, image_url);
							}
							Log.d("jouleeat", "image_url " + image_url);
						}

					} else if (FieldIndex == 2) {
						// Setting the title
						titletext.setText(token);
					} else if (FieldIndex == 3) {
						// Setting the address
						address.setText(token);
					} else if (FieldIndex == 4) {
						// Setting the price
						price.setText(token + "\ufffd\ufffd");
					} else if (FieldIndex == 5) {
						// Only a level field of exactly "2" shows the pro label; any other value
						// hides the view.
						if (token.equals("2")) {
							is_pro.setText("\ufffd\ufffd \ufffd\ufffd\ufffd");
						} else {
							is_pro.setVisibility(View.GONE);
						}
					}

					FieldIndex++;
				}

				// Returning the view containing InfoWindow contents
				return v;
			}
		});
	}

	/**
	 * Fetches the icon off the UI thread and then reopens the marker's info window, which runs
	 * getInfoContents again with the URL now cached.
	 */
	protected void handleMarkerClicked(final Marker marker, final String url) {
		AsyncTask<Void, Void, Void> op = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs on the UI thread, so the URL is recorded and the old drawable
				// cleared before any background work starts.
				CurrentImageUrl = url;
				_infoImageDrawable = null;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				HttpsURLConnection con;
				try {
					con = (HttpsURLConnection) (new URL(url)).openConnection();

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);

					con.setRequestMethod("POST");

					con.connect();

					InputStream is = con.getInputStream();

					// On a malformed URL or an IO error the stack trace is printed and the
					// drawable stays null.
					_infoImageDrawable = Drawable.createFromStream(is, "");

					con.disconnect();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Showing the info window again rebuilds its contents, and the URL now matches
				// CurrentImageUrl.
				marker.showInfoWindow();
			}
		};

		op.execute();
	}

	/**
	 * Converts the cluster distance from dip to pixels. With the default of 100 dip at density
	 * 2.0, the result is 200 px.
	 */
	private int getPixelDistanceToJoinCluster() {
		return convertDeviceIndependentPixelsToPixels(options.dipDistanceToJoinCluster);
	}

	private int convertDeviceIndependentPixelsToPixels(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Scales by display density and rounds: 100 dip at density 1.5 gives 150 px.
		return Math.round(metrics.density * dip);
	}

	/**
	 * Default settings for clustering and animation. Each of the three durations defaults to
	 * TRANSITION_DURATION, which is 500 ms.
	 */
	static class Options implements Serializable {
		private static final long serialVersionUID = 7492713360265465944L;

		int pointCount = 0;
		int transitionDuration = TRANSITION_DURATION;
		String transitionInterpolator = LinearInterpolator.class
				.getCanonicalName();
		int dipDistanceToJoinCluster = 100;
		int zoomToBoundsAnimationDuration = TRANSITION_DURATION;
		int showInfoWindowAnimationDuration = TRANSITION_DURATION;
		double expandBoundsFactor = 0.5;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			DefaultHttpClient httpclient = getNewHttpClient();
			HttpResponse response;
			String responseString = null;

			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();

				// Only status 200 reads the body. Any other status closes the content stream and
				// throws an IOException, which the catch below turns into a null result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				// failures leave the result null
			} catch (IOException e) {
				// failures leave the result null
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// result is null when the request failed or returned a status other than 200.
			ResponseProc(result);
		}
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content charset. It registers plain sockets for http on
	 * port 80 and the default SSL factory for https on port 443, behind a thread-safe connection
	 * manager. If anything in that setup throws, a default client is returned instead.
	 */
	public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient client;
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

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}

		return client;
	}

}

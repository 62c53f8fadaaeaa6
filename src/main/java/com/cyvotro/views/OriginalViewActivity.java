/*
 * Fetches one photo's record on a background task, then fills in the photo, the owner's icon and
 * the owner's name from it on the UI thread. ResponseProc copies the reply's fields into info. The
 * owner and place taps are wired only after a successful parse, and both read info when tapped.
 * The static request helper does the network fetch, and UserListActivity reuses it.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * One photo, named by the "image_no" extra (a market photo, a user's photo, a follow-upload
 * notification), loaded from get_photo_info: the photo, its owner (a tap opens the owner's page)
 * and a button that opens MapDialog on the photo's place and details.
 */
public class OriginalViewActivity extends Activity {
	static final String URL = "https://photoshare.example/mobile/xml/get_photo_info.php";
	/**
	 * User icons come back as file names relative to this base.
	 */
	static final String ICON_BASE_URL = "https://photoshare.example/mobile/icons/";
	// The extras that MapDialog reads, under the names get_photo_info sends them.
	static final String[] MAP_EXTRAS = {"user_id", "points", "meta_data", "mini_url", "hashtag", "sold_cnt",
			"upload_time", "posted_email", "server_time", "like_count", "is_liked"};

	/**
	 * ResponseProc fills this once, and the click listeners read it afterwards; it stays empty
	 * until the reply arrives.
	 */
	HashMap<String, String> info = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.joule_actionbar2);
		// The close button lives in the action bar's custom view, so it can be found here, before
		// setContentView, but only after setCustomView.
		findViewById(R.id.close_action).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setContentView(R.layout.original_view);

		String session_key = new PersistentSession(this).GetSession();
		// The photo number comes from the launching intent. The fetch runs off the UI thread, and
		// its reply goes to ResponseProc.
		new RequestTask().execute(URL + "?session_key=" + session_key + "&image_no=" + getIntent().getStringExtra("image_no"));
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so that the closing screen slides down instead of using the
		// default transition.
		overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
	}

	private void ResponseProc(String Result) {
		try {
			XMLParser parser = new XMLParser();
			// Reads the first get_photo_info element. Any exception while parsing is logged and
			// returns early, so the views stay blank and neither tap does anything.
			Element e = (Element) parser.getDomElement(Result).getElementsByTagName("get_photo_info").item(0);
			for (String name : MAP_EXTRAS) {
				info.put(name, parser.getValue(e, name));
			}
			// These two are shown on this screen but are not passed on to MapDialog.
			info.put("username", parser.getValue(e, "username"));
			info.put("user_icon", parser.getValue(e, "user_icon"));
		} catch (Exception e) {
			Log.e("cyvotro", "no photo info", e);
			return;
		}

		((SmartImageView) findViewById(R.id.photo)).setImageUrl(info.get("mini_url"));
		((SmartImageView) findViewById(R.id.user_icon)).setImageUrl(ICON_BASE_URL + info.get("user_icon"));
		((TextView) findViewById(R.id.username)).setText(info.get("username"));

		findViewById(R.id.owner).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OriginalViewActivity.this, UserActivity.class);
				i.putExtra("user_id", info.get("user_id"));
				startActivity(i);
				overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
			}
		});
		findViewById(R.id.place).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OriginalViewActivity.this, MapDialog.class);
				// Each extra keeps the server's tag name; for example, the reply's like_count goes
				// out as the like_count extra.
				for (String name : MAP_EXTRAS) {
					i.putExtra(name, info.get(name));
				}
				startActivity(i);
				overridePendingTransition(R.anim.slide_up, R.anim.nothing);
			}
		});
	}

	/**
	 * Gets uri and returns the reply, or null when the request failed or did not answer 200.
	 * UserListActivity reads its pages through it too.
	 */
	static String request(String uri) {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		// Only https on port 443 is registered, so uri must be an https address. A fresh client
		// and connection manager are built on every call.
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		try {
			HttpResponse response = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params).execute(new HttpGet(uri));
			// Any status other than 200 falls through to return null, and so does a logged
			// IOException.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (IOException e) {
			Log.e("cyvotro", "request failed " + uri, e);
		}
		return null;
	}

	/**
	 * The fetch runs in doInBackground on a worker thread. onPostExecute hands the reply, which
	 * may be null, to ResponseProc on the UI thread.
	 */
	public class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			return request(uri[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			ResponseProc(result);
		}
	}
}

/*
 * Shows one mission and its applicants from the get_mission_detail XML reply. Request builds the
 * URL from the session key, pic_no and page, and RequestTask fetches it off the main thread.
 * ResponseProc then fills the header views and the shared mArrayList on the UI thread. A page 1
 * reply rebuilds the adapter, while a later page only appends rows and updates the adapter's
 * paging. Page 1 is requested on create, after ApplyActivity returns RESULT_OK, and from
 * ApplyListRefresh.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One mission from get_mission_detail: its text, points, poster, age and state, its example image
 * (opens ExImageActivity) and its applicants through ApplyListAdapter, 20 a page with a "more"
 * row. The mission is named by "pic_no" (the older my-missions rows name it "joule_id"), and
 * "is_translate" is passed on. The apply button opens ApplyActivity for a result.
 */
public class JobDetailActivity extends Activity {
	static final String URL = "https://api-host.example/mobile/xml/get_mission_detail.php";
	static final String ICON_BASE_URL = "https://media-host.example/mobile/icons/";
	// the applicant fields that ApplyListAdapter reads
	static final String[] KEYS = {"apply_no", "pic_no", "a_user_id", "a_username", "a_user_icon", "is_liked", "like_count",
		"is_selected", "accept_time", "server_time", "image_mini", "meta_data"};

	/**
	 * is_album stays null until a page 1 reply sets it, and it is passed unchanged to
	 * ApplyActivity.
	 */
	String pic_no, is_translate, is_album;
	/**
	 * Paging figures from the latest reply's applied_list attributes; mCurrentPage drives which
	 * page the "more" row asks for next.
	 */
	int mTotalCount = 0;
	int mCurrentPage = 0;
	int mTotalPage = 0;
	ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();
	ApplyListAdapter adapter;
	StickyListHeadersListView list;
	Button applyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Hides the view that holds the home icon, so only the custom action bar layout shows.
		View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		mActionBar.setCustomView(R.layout.joule_actionbar4);

		ImageButton xButton = (ImageButton) findViewById(R.id.close_action);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
			}
		});

		applyButton = (Button) findViewById(R.id.edit_action);
		applyButton.setText(getResources().getString(R.string.apply));
		// Stays hidden until a page 1 reply shows the mission is open (state 0) and is not the
		// user's own.
		applyButton.setVisibility(View.GONE);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JobDetailActivity.this, ApplyActivity.class);
				intent.putExtra("pic_no", pic_no);
				intent.putExtra("is_album", is_album);
				// Request code 100 is the one onActivityResult checks before reloading.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.slide_up, R.anim.nothing);
			}
		});

		setContentView(R.layout.job_detail);

		Bundle extras = getIntent().getExtras();
		pic_no = extras.getString("pic_no");
		if (pic_no == null) {
			pic_no = extras.getString("joule_id");
		}
		is_translate = extras.getString("is_translate");

		list = (StickyListHeadersListView) findViewById(R.id.apply_list);
		// The "more" row shows only its header, so a tap on it arrives as a header click.
		list.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int position, long headerId, boolean currentlySticky) {
				// Each page holds 20 applicants, so the "more" row sits right after the loaded
				// rows. For example, after page 2, rows 0 to 39 are applicants, and a click at
				// position 40 asks for page 3.
				if (position == mCurrentPage * 20) {
					Request(mCurrentPage + 1);
				}
			}
		});

		Request(1);
	}

	/** Reloads the mission and its first page of applicants; safe to call from any thread. */
	public void ApplyListRefresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Request(1);
			}
		});
	}

	void Request(int page) {
		String session_key = new PersistentSession(this).GetSession();
		// Query parameters are concatenated as given, without encoding.
		String ReqURL = URL + "?session_key=" + session_key + "&pic_no=" + pic_no + "&page=" + page;
		if (is_translate != null) {
			ReqURL = ReqURL + "&is_translate=" + is_translate;
		}
		new RequestTask().execute(ReqURL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful apply changes the applicant list and count, so everything is reloaded from
		// page 1.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Request(1);
		}
	}

	/**
	 * A page 1 reply shows the mission and replaces the applicants with a new adapter (its point
	 * and owner flag come from the mission); a later page is appended. A failed request or an
	 * error reply leaves the screen as it was.
	 */
	private void ResponseProc(String Result) {
		try {
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);
			Element m = (Element) doc.getElementsByTagName("mission").item(0);
			Element e = (Element) doc.getElementsByTagName("applied_list").item(0);
			int page = Integer.parseInt(e.getAttribute("page"));
			mTotalCount = Integer.parseInt(e.getAttribute("count"));
			mTotalPage = Integer.parseInt(e.getAttribute("totalpage"));
			mCurrentPage = page;

			if (page == 1) {
				// Only a first page starts over; later pages append to the same list the current
				// adapter already holds.
				mArrayList.clear();
			}
			NodeList nl = doc.getElementsByTagName("applied");
			for (int i = 0; i < nl.getLength(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				for (String key : KEYS) {
					map.put(key, parser.getValue((Element) nl.item(i), key));
				}
				mArrayList.add(map);
			}

			// A later page keeps the adapter built for page 1 and only passes it the new paging
			// figures.
			if (page > 1) {
				adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
				return;
			}
			// Selecting is offered on an own mission while it is open or awaiting selection.
			int state = Integer.parseInt(parser.getValue(m, "state"));
			// The owner flag is the reply's is_mine only while state is 0 or 1. For example, state
			// 2 passes 0, so selection is not offered.
			adapter = new ApplyListAdapter(this, mArrayList, parser.getValue(m, "point"), state <= 1 ? Integer.parseInt(parser.getValue(m, "is_mine")) : 0);
			adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
			list.setAdapter(adapter);

			is_album = parser.getValue(m, "is_album");
			// Shown only for state 0 and is_mine "0"; any other state or an own mission hides it.
			applyButton.setVisibility(state == 0 && parser.getValue(m, "is_mine").equals("0") ? View.VISIBLE : View.GONE);

			((TextView) findViewById(R.id.title)).setText(parser.getValue(m, "category"));
			((SmartImageView) findViewById(R.id.user_icon)).setImageUrl(ICON_BASE_URL + parser.getValue(m, "user_icon"));
			((TextView) findViewById(R.id.username)).setText(parser.getValue(m, "username"));
			((TextView) findViewById(R.id.post_time)).setText(adapter.getTimeAgo(parser.getValue(m, "server_time"), parser.getValue(m, "post_time")));
			((TextView) findViewById(R.id.point)).setText(String.format("%,d", Integer.parseInt(parser.getValue(m, "point"))) + "P");
			((TextView) findViewById(R.id.item_title)).setText(parser.getValue(m, "item_title"));
			((TextView) findViewById(R.id.item_desc)).setText(parser.getValue(m, "item_desc"));

			// For example, "0" gives the no-one-joined text, and "3" gives "3 " plus the joined
			// text.
			String count = parser.getValue(m, "applied_count");
			String state_text = count.equals("0") ? getResources().getString(R.string.noPeoplejoined)
					: count + " " + getResources().getString(R.string.peoplejoined);
			// Index 0 is never read: only states 1 to 3 add a suffix. For example, applied_count
			// "3" with state 1 reads as the joined text followed by ", " and the awaiting text,
			// while state 0 or 4 adds nothing.
			int[] states = {0, R.string.awaiting, R.string.award, R.string.timeout};
			if (state > 0 && state < states.length) {
				state_text = state_text + ", " + getResources().getString(states[state]);
			}
			((TextView) findViewById(R.id.applied_count)).setText(state_text);

			final String ex_image = parser.getValue(m, "ex_image");
			SmartImageView exView = (SmartImageView) findViewById(R.id.ex_image);
			// An empty ex_image hides the example view, and no URL or click handler is set for it.
			exView.setVisibility(ex_image.equals("") ? View.GONE : View.VISIBLE);
			if (!ex_image.equals("")) {
				exView.setImageUrl(ExImageActivity.IMAGE_BASE_URL + ex_image);
				exView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(JobDetailActivity.this, ExImageActivity.class);
						intent.putExtra("ex_image", ex_image);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up, R.anim.nothing);
					}
				});
			}
		} catch (Exception e) {
			Log.e("cyvotro", "get_mission_detail", e);
		}
	}

	public class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			try {
				HttpsURLConnection conn = (HttpsURLConnection) new URL(uri[0]).openConnection();
				// Lines are joined without separators, which the XML parser tolerates between
				// tags.
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder s = new StringBuilder();
				String sResponse;
				while ((sResponse = reader.readLine()) != null) {
					s.append(sResponse);
				}
				reader.close();
				return s.toString();
			} catch (IOException e) {
				Log.e("cyvotro", "get_mission_detail", e);
			}
			// A null result makes ResponseProc fail inside its try, so the screen keeps its
			// previous content.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, which ResponseProc needs because it changes
			// views and the adapter.
			ResponseProc(result);
		}
	}
}

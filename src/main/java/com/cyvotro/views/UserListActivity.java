/*
 * Loads pages of users through OriginalViewActivity's request helper and appends each page's users
 * to mArrayList, which UserAdapter shows. Each reply also sets the current and total page numbers.
 * The adapter adds a trailing "more" row only while the current page is below the total. Tapping
 * that row asks for the next page, and tapping a user opens UserActivity.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The followers ("flag" "1") or the followed users ("flag" "2") of the user "user_id", from
 * get_follow_list, a page at a time with a "more" row while pages remain; a row opens that user's
 * page.
 */
public class UserListActivity extends ListActivity {
	static final String URL = "https://photoshare.example/mobile/xml/get_follow_list.php";
	static final String ICON_BASE_URL = "https://photoshare.example/mobile/icons/";

	String flag, user_id, session_key;
	/**
	 * Both stay 0 until the first reply arrives, so no "more" row shows while page 1 is loading.
	 */
	int mCurrentPage = 0;
	int mTotalPage = 0;
	/**
	 * Holds the rows from every loaded page in load order, so a user's list position equals its
	 * index here.
	 */
	ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();
	UserAdapter adapter = new UserAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flag = getIntent().getStringExtra("flag");
		user_id = getIntent().getStringExtra("user_id");
		session_key = new PersistentSession(this).GetSession();

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.joule_actionbar2);
		((TextView) findViewById(R.id.title)).setText(flag.equals("1") ? R.string.followers : R.string.following);
		ImageButton xButton = (ImageButton) findViewById(R.id.close_action);
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
			}
		});

		setListAdapter(adapter);
		// Pages are numbered from 1.
		RequestPage(1);
	}

	void RequestPage(int page) {
		// The user's id goes out as the user_no parameter.
		new RequestTask().execute(URL + "?session_key=" + session_key + "&user_no=" + user_id + "&flag=" + flag + "&page=" + page);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The "more" row follows the loaded rows.
		if (position == mArrayList.size()) {
			// The next page's users are appended below the ones already shown rather than
			// replacing them.
			RequestPage(mCurrentPage + 1);
		} else {
			Intent i = new Intent(this, UserActivity.class);
			// Each row keeps the server's user_no, which is passed on as the user_id extra.
			i.putExtra("user_id", mArrayList.get(position).get("user_no"));
			startActivity(i);
			overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
	}

	private void ResponseProc(String Result) {
		try {
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(Result);
			Element e = (Element) doc.getElementsByTagName("follow_list").item(0);
			mCurrentPage = Integer.parseInt(e.getAttribute("page"));
			// For example, a reply with page 1, totalpage 3 and 20 users makes getCount return 21:
			// the 20 rows plus "more". Once page 3 arrives, the count is just the rows.
			mTotalPage = Integer.parseInt(e.getAttribute("totalpage"));
			// Every user element in the document becomes one row.
			NodeList nl = doc.getElementsByTagName("user");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e1 = (Element) nl.item(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("user_no", parser.getValue(e1, "user_no"));
				map.put("username", parser.getValue(e1, "username"));
				map.put("user_icon", parser.getValue(e1, "user_icon"));
				mArrayList.add(map);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// A failed parse is logged and the rows stay as they were, though a page number
			// already read before the failure is kept.
			Log.e("cyvotro", "no follow list", e);
		}
	}

	/** The loaded users, and one "more" row after them while pages remain. */
	class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mArrayList.size() + (mCurrentPage < mTotalPage ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Items are just their positions; the rows are read from mArrayList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == mArrayList.size()) {
				// The "more" row is inflated fresh each time rather than recycled.
				return getLayoutInflater().inflate(R.layout.more_cell, parent, false);
			}
			// A recycled "more" row has no user views, so a row view is inflated instead.
			if (convertView == null || convertView.findViewById(R.id.username) == null) {
				convertView = getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
			}
			HashMap<String, String> data = mArrayList.get(position);
			((SmartImageView) convertView.findViewById(R.id.user_icon)).setImageUrl(ICON_BASE_URL + data.get("user_icon"));
			((TextView) convertView.findViewById(R.id.username)).setText(data.get("username"));
			return convertView;
		}
	}

	public class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			// Shares OriginalViewActivity's fetch, so a failure reaches ResponseProc as null.
			return OriginalViewActivity.request(uri[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			ResponseProc(result);
		}
	}
}

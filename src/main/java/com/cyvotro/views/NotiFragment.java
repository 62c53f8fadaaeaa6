/*
 * Shows a paged list of the notifications for the current session in a pull-to-refresh list
 * fragment, with a badge count on an action bar button. Initialize empties the shared row list and
 * starts a RequestTask with the session key; the task fetches XML off the main thread, and
 * onPostExecute hands the body to ResponseProc. ResponseProc parses the page counters and rows
 * into mArrayList and then creates or updates the NotificationAdapter, which holds that same list
 * object. While the server reports further pages, the adapter draws a trailing "more" row, and
 * tapping it requests the next page; tapping a notification opens a screen chosen by its type. A
 * broadcast receiver, registered in onCreate and onResume and unregistered in onPause, keeps the
 * badge count current.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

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
 * The fragment owns the row list, the page counters and the badge receiver; the adapter, task and
 * receiver are inner classes so they can call back into it.
 */
public class NotiFragment extends ListFragment {
  static final String KEY_CLIENT_ID = "client_id";
  static final String KEY_JOULE_LIST = "joule_list";
  /**
   * These three name the attributes of the notification_list element that ResponseProc parses as
   * integers.
   */
  static final String KEY_TOTAL_COUNT = "count";
  static final String KEY_CURRENT_PAGE = "page";
  static final String KEY_TOTAL_PAGE = "totalpage";
  static final String KEY_JOULE = "joule";
  static final String KEY_JOULE_ID = "joule_id";
  static final String KEY_TITLE = "title";
  static final String KEY_PRICE = "price";
  static final String KEY_LOCATION_ID = "location_id";
  static final String KEY_DESCRIPTION = "description";
  static final String KEY_ADDRESS = "address";
  static final String KEY_DUE_DATE = "due_date";
  final static String URL = "https://app-server.example/mobile/xml/get_my_notification.php";
  final static String ICON_BASE_URL = "https://app-server.example/mobile/icons/";

  /**
   * Values of a notification's type field; getView picks the cell text by them, and
   * onListItemClick opens a screen only for NOTI_MISSION_NOTI and NOTI_FOLLOW_UPLOAD.
   */
  static final int NOTI_FOLLOW_UPLOAD = 1;
  static final int NOTI_BUY = 2;
  static final int NOTI_LIKE = 4;
  static final int NOTI_FOLLOW = 8;

  static final int NOTI_MISSION_NOTI = 16;
  static final int NOTI_NOTICE = 32;
  static final int NOTI_EXPIRE = 34;
  static final int NOTI_REFUND = 35;
  static final int NOTI_SELECT = 36;

  static final int NOTI_APPLY = 38;

  private ImageButton mNotiButton;
  private ImageButton mRefreshButton;
  private RotateAnimation mRotateAnimation;

  ListView list;
  ProgressDialog pd;

  double mLat = 0.0;
  double mLong = 0.0;

  /**
   * Counters from the latest response. While a next-page request is in flight, mCurrentPage is
   * already one ahead of the adapter's copy, which is the page the list shows.
   */
  int mTotalCount = 0;
  int mCurrentPage = 0;
  int mTotalPage = 0;

  /**
   * Row store shared by reference with NotificationAdapter; ResponseProc appends to it and
   * Initialize clears it, so the adapter sees both changes without being rebuilt.
   */
  ArrayList<HashMap<String, String>> mArrayList;

  /**
   * Set by Initialize and cleared by the next ResponseProc, telling it to reset the adapter
   * counters and scroll to the top instead of treating the response as a further page.
   */
  boolean bIsRefresh = false;
  /**
   * Becomes true once ResponseProc attaches the empty view; onStart checks it before attaching
   * another.
   */
  boolean bIsSetEmptyView = false;

  NotiReceiver Receiver;
  IntentFilter intentFilter;

  Account account;
  Context mActivity;

  ImageButton mUpButton;

  NotificationAdapter adapter;
  SwipeRefreshLayout refreshLayout;
  BadgeView badgeView;
  ActionBar mActionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d("fol", "onCreate 1_1");
    super.onCreate(savedInstanceState);
    // The shared database helper is created only when no earlier code has created it.
    if (JouleeatGlobal.jDB == null) {
      JouleeatGlobal.jDB = new JouleeatDB(getActivity());
    }
    account = JouleeatGlobal.jDB.getActiveAccount();
    Log.d("jouleeat", "ID : " + account.UserID);
    Receiver = new NotiReceiver();
    // Broadcasts matching this action and the default category reach NotiReceiver, which updates
    // the badge.
    intentFilter = new IntentFilter("com.jouleeat.noti.badge");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    getActivity().registerReceiver(Receiver, intentFilter);
    setActionBar();
    badgeView = new BadgeView(getActivity(), mNotiButton);
    // The first page is requested as soon as the fragment is created.
    Initialize();
  }

  /**
   * Starts over from page one: it marks a refresh, empties the shared rows and zeroes the adapter
   * counters, so getCount drops to mArray.size(), which is 0, right away, then requests the URL
   * with only the session key.
   */
  public void Initialize() {
    bIsRefresh = true;
    if (mArrayList == null) {
      mArrayList = new ArrayList<HashMap<String, String>>();
    } else {
      mArrayList.clear();
      if (adapter != null) {
        adapter.SetPage(0, 0, 0);
      }
    }
    String ReqURL = new String();

    PersistentSession session = new PersistentSession(getActivity());
    String session_key = session.GetSession();
    // No page parameter is sent here; ResponseProc takes the page number from the response's page
    // attribute.
    ReqURL = URL + "?session_key=" + session_key;

    // The task runs the request off the main thread and passes the body, or null on failure, to
    // ResponseProc on the main thread.
    new RequestTask().execute(ReqURL);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d("fol", "onCreateView 1_1");
    View v = LayoutInflater.from(getActivity())
        .inflate(R.layout.main, null);
    getActivity().getActionBar().setNavigationMode(
        ActionBar.NAVIGATION_MODE_STANDARD);
    refreshLayout = (SwipeRefreshLayout) v
        .findViewById(R.id.refresh_layout);
    refreshLayout.setColorScheme(R.color.pink, R.color.blue,
        R.color.gray, R.color.orange);
    refreshLayout
        .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            Initialize();
            // The spinner is hidden after a fixed second, not when the response arrives, since
            // Initialize has only started the request.
            new Handler().postDelayed(new Runnable() {
              public void run() {
                refreshLayout.setRefreshing(false);
              }
            }, 1000);
          }
        });
    return v;
  }

  /**
   * Shows the count in the badge's top-right position when it is positive; zero or a negative
   * count hides the badge.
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
   * Builds a centred, bold, grey message view that starts hidden and adds it to the list view's
   * parent; ListView.setEmptyView then shows it only while the adapter is empty.
   */
  private TextView noItems(String text) {
    TextView emptyView = new TextView(getActivity());
    emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    emptyView.setBackgroundColor(Color.WHITE);
    emptyView.setTextColor(Color.GRAY);
    emptyView.setText(text);
    emptyView.setTextSize(20);
    emptyView.setTypeface(null, Typeface.BOLD);
    emptyView.setVisibility(View.GONE);
    emptyView.setGravity(Gravity.CENTER);
    ((ViewGroup) getListView().getParent()).addView(emptyView);
    return emptyView;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (bIsSetEmptyView && getListView().getEmptyView() == null)
      getListView().setEmptyView(
          noItems(getResources().getString(R.string.noNotiItems)));
  }

  @Override
  public void onPause() {
    Log.d("jouleeat", "onPause MyJouleFragment");
    super.onPause();
    // Pairs with the registration in onResume, so the badge receives no broadcasts while the
    // fragment is paused.
    getActivity().unregisterReceiver(Receiver);
  }

  @Override
  public void onResume() {
    Log.d("jouleeat", "onResume MyJouleFragment");
    super.onResume();
    getActivity().getActionBar().setNavigationMode(
        ActionBar.NAVIGATION_MODE_STANDARD);
    setActionBar();
    // The badge is rebuilt on every resume; the stored count is applied first, and the receiver
    // registered next picks up later changes.
    badgeView = new BadgeView(getActivity(), mNotiButton);
    int nCount = MyApplication.getBadgeCount();
    SetBadge(nCount);
    getActivity().registerReceiver(Receiver, intentFilter);
  }

  /**
   * Replaces the action bar content with a custom layout: hides the home icon's container, sets
   * the title text and wires the post button to a confirm dialog that opens ApplyActivity.
   */
  public void setActionBar() {
    mActionBar = getActivity().getActionBar();
    mActionBar.setDisplayShowTitleEnabled(true);
    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    mActionBar.setDisplayShowHomeEnabled(true);

    // The icon's parent view is hidden, not the icon alone.
    final View homeIcon = getActivity().findViewById(android.R.id.home);
    ((View) homeIcon.getParent()).setVisibility(View.GONE);

    mActionBar.setCustomView(R.layout.cyvotro_actionbar2);
    // The title and post views are looked up through the activity, after setCustomView has put the
    // custom layout into the action bar.
    TextView tv = (TextView) getActivity().findViewById(R.id.title);
    tv.setText(getResources().getString(R.string.Two));

    mUpButton = (ImageButton) getActivity().findViewById(R.id.post);
    mUpButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d("jouleeat", "mNotiButton onResume");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            getActivity());

        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(getResources().getString(R.string.postMsg));
        dialogBuilder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                Log.d("jouleeat", "mNotiButton onResume");
                Intent intent = new Intent(getActivity(), ApplyActivity.class);
                intent.putExtra("pic_no", "0");
                // Started through the activity with request code 100, so the activity, not this
                // fragment, receives the result.
                getActivity().startActivityForResult(intent, 100);
                getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);
              }
            });
        dialogBuilder.setCancelable(true);
        dialogBuilder.create().show();
      }
    });
  }

  /**
   * Parses one response body and updates the adapter. Each notification element becomes a map of
   * eleven string fields, read through parser.getValue, appended to mArrayList. A missing or
   * non-numeric counter attribute makes Integer.parseInt throw, and that exception, like any
   * other, lands in the catch below.
   */
  private void ResponseProc(String Result) {
    Log.d("jouleeat", "Response: " + Result);
    try {
      // The empty view is attached only once, after the first response, so "no items" does not
      // flash before any data arrives. onStart attaches one again to a list view that has none.
      if (!bIsSetEmptyView) {
        bIsSetEmptyView = true;
        getListView().setEmptyView(
            noItems(getResources().getString(R.string.noNotiItems)));
      }
      XMLParser parser = new XMLParser();
      Document doc = parser.getDomElement(Result);

      NodeList nl;

      HashMap<String, String> map;

      // Only the first notification_list element is read; without one, e is null and the
      // getAttribute call throws.
      Element e = (Element) doc.getElementsByTagName("notification_list")
          .item(0);
      // The counters are parsed before any row is added, so a bad counter leaves the row list
      // unchanged.
      mTotalCount = Integer.parseInt(e.getAttribute(KEY_TOTAL_COUNT));
      mCurrentPage = Integer.parseInt(e.getAttribute(KEY_CURRENT_PAGE));
      mTotalPage = Integer.parseInt(e.getAttribute(KEY_TOTAL_PAGE));
      Log.d("fol", "TOTAL CNT " + mTotalCount + " CURR_PAGE " + mCurrentPage
          + " TOTAL PAGE " + mTotalPage);

      // getElementsByTagName searches the whole document in document order, so the rows keep the
      // order of the response.
      nl = doc.getElementsByTagName("notification");
      for (int i = 0; i < nl.getLength(); i++) {
        map = new HashMap<String, String>();
        Element e2 = (Element) nl.item(i);
        map.put("noti_no", parser.getValue(e2, "noti_no"));
        map.put("pic_no", parser.getValue(e2, "pic_no"));
        map.put("image_no", parser.getValue(e2, "image_no"));
        map.put("type", parser.getValue(e2, "type"));
        map.put("from_userid", parser.getValue(e2, "from_userid"));
        map.put("to_userid", parser.getValue(e2, "to_userid"));
        map.put("noti_msg", parser.getValue(e2, "noti_msg"));
        map.put("username", parser.getValue(e2, "username"));
        map.put("user_icon", parser.getValue(e2, "user_icon"));
        map.put("reg_time", parser.getValue(e2, "reg_time"));
        map.put("server_time", parser.getValue(e2, "server_time"));
        mArrayList.add(map);
        Log.d("jouleeat", "Response: " + e2.getAttribute("joule_id")
            + parser.getValue(e2, "title"));
      }

      // First response: the adapter is built on the shared list and given the counters. A refresh
      // has nothing to scroll back from yet, so the flag is simply cleared.
      if (adapter == null) {
        bIsRefresh = false;
        adapter = new NotificationAdapter(getActivity(), mArrayList);
        adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
        setListAdapter(adapter);
      } else {
        // After Initialize, the counters are set again even when they are unchanged. The scroll to
        // the top is posted so that it runs after the list has laid out the new rows.
        if (bIsRefresh) {
          bIsRefresh = false;
          adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
          final ListView listview = getListView();
          listview.post(new Runnable() {
            @Override
            public void run() {
              listview.setSelection(0);
            }
          });
        } else {
          // Example: tapping "more" on page 2 fetches page 3, the response sets mCurrentPage to 3,
          // and SetPage moves the "more" row from index 40 to index 60.
          if (mCurrentPage > 1) {
            adapter.SetPage(mTotalCount, mCurrentPage, mTotalPage);
          }
        }
      }

    } catch (Exception e) {
      Log.e("fol", "Error in network call", e);
      // A failed page leaves the counter at the page the list shows, so its "more" row asks again.
      if (adapter != null) {
        mCurrentPage = adapter.mCurrentPage;
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Pull-to-refresh is enabled when the first visible row's top edge is at or below the list's
    // top, and on an empty list; it is disabled while that row is scrolled partly out of view.
    final ListView listView = getListView();
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
        int firstChildTop = (listView == null || listView.getChildCount() == 0)
            ? 0 : listView.getChildAt(0).getTop();
        boolean enable = firstChildTop >= 0;
        refreshLayout.setEnabled(enable);
      }
    });
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    String ReqURL;
    // A tap on the trailing "more" row (index page * 20 of the page the list shows, e.g. 40 on
    // page 2) asks for the next page. The page is incremented before the request, so the URL
    // carries the page being fetched. Rows from the response are appended, not replaced.
    if (position == adapter.mCurrentPage * NotificationAdapter.PER_PAGE_COUNT) {
      mCurrentPage++;

      PersistentSession session = new PersistentSession(getActivity());
      String session_key = session.GetSession();

      ReqURL = new String();
      ReqURL = URL + "?page=" + mCurrentPage + "&session_key=" + session_key;

      new RequestTask().execute(ReqURL);
    } else {

      // Any other position indexes the shared list directly.
      HashMap<String, String> data = mArrayList.get(position);

      // type is parsed as an integer; only the two types below open a screen, and a tap on any
      // other type does nothing.
      int nType = Integer.parseInt(data.get("type"));

      if (nType == NOTI_MISSION_NOTI) {
        Intent intent = new Intent(getActivity(), JobDetailActivity.class);

        // The detail screen receives the row's fields as string extras under the same keys used in
        // the map.
        intent.putExtra("pic_no", data.get("pic_no"));
        intent.putExtra("type", data.get("type"));
        intent.putExtra("image_no", data.get("image_no"));

        intent.putExtra("to_userid", data.get("to_userid"));
        intent.putExtra("from_userid", data.get("from_userid"));
        intent.putExtra("noti_msg", data.get("noti_msg"));
        intent.putExtra("username", data.get("username"));
        intent.putExtra("user_icon", data.get("user_icon"));
        intent.putExtra("reg_time", data.get("reg_time"));
        intent.putExtra("server_time", data.get("server_time"));

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
      }
      else if (nType == NOTI_FOLLOW_UPLOAD) {
        // The full view is opened with image_no as its only extra.
        String image_no = data.get("image_no");
        Intent intent = new Intent(getActivity(), OriginalViewActivity.class);
        intent.putExtra("image_no", image_no);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Renders the shared rows as notification cells plus an optional trailing "more" cell, using its
   * own copy of the page counters, which only SetPage sets.
   */
  public class NotificationAdapter extends BaseAdapter {
    /**
     * Millisecond lengths used by getTimeAgo; DAY_MILLIS is 86,400,000, which fits in an int.
     */
    private final static int SECOND_MILLIS = 1000;
    private final static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private final static int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Its resources supply the type texts in getView.
     */
    private Activity mActivity;
    private LayoutInflater mInflator = null;
    private ArrayList<HashMap<String, String>> mArray;

    /**
     * Rows per page: after page n is loaded, the "more" row sits at index n * 20.
     */
    static final int PER_PAGE_COUNT = 20;
    /**
     * Counters as of the last SetPage; onListItemClick compares a tap's position against this
     * mCurrentPage.
     */
    int mTotalCount = 0;
    int mCurrentPage = 0;
    int mTotalPage = 0;

    public NotificationAdapter(Activity a,
        ArrayList<HashMap<String, String>> d) {
      Log.d("jouleeat", "NotificationAdapter " + d.size());
      mActivity = a;
      mArray = d;
      mInflator = (LayoutInflater) mActivity
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every change of the counters is told to the list, the clearing of a refresh included.
     */
    public void SetPage(int totalcount, int currentpage, int totalpage) {
      mTotalCount = totalcount;
      mCurrentPage = currentpage;
      mTotalPage = totalpage;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      Log.d("jouleeat", "getCount " + mArray.size());
      return mTotalPage > mCurrentPage ? (mCurrentPage * PER_PAGE_COUNT + 1)
          : mArray.size();
    }

    @Override
    public Object getItem(int position) {
      Log.d("jouleeat", "getItem");
      return position;
    }

    @Override
    public long getItemId(int position) {
      Log.d("jouleeat", "getItemId" + position);
      return position;
    }

    /**
     * Turns two timestamps into a relative label. Both strings use yyyy-MM-dd kk:mm:ss, where kk
     * is the hour from 1 to 24. If either parse fails, the Date not yet replaced keeps the
     * device's current time.
     */
    public String getTimeAgo(String str_now, String str_time) {
      SimpleDateFormat dateFormat = new SimpleDateFormat(
          "yyyy-MM-dd kk:mm:ss");

      Date nowDate = new Date();
      Date timeDate = new Date();
      try {
        nowDate = dateFormat.parse(str_now);
        timeDate = dateFormat.parse(str_time);
      } catch (ParseException e1) {
        e1.printStackTrace();
      }

      long now = nowDate.getTime();
      long time = timeDate.getTime();
      // Values under 10^12 are taken as seconds, so such a parsed time is scaled by 1000 before it
      // is compared.
      if (time < 1000000000000L) {
        // if timestamp given in seconds, convert to millis
        time *= SECOND_MILLIS;
      }

      // A time after now, or not positive, yields null, which setText shows as empty.
      if (time > now || time <= 0) {
        return null;
      }

      // Worked cases: 45 minutes gives "45" with minuteString; 50 to 89 minutes all read as one
      // hour; 130 minutes gives 130 / 60 = 2 with hourString; 30 hours gives one day; 50 hours
      // gives 50 / 24 = 2 with dayString.
      final long diff = now - time;
      if (diff < MINUTE_MILLIS) {
        return "just now";
      } else if (diff < 2 * MINUTE_MILLIS) {
        return "1 " + getResources().getString(R.string.minuteString2);
      } else if (diff < 50 * MINUTE_MILLIS) {
        return diff / MINUTE_MILLIS + " " + getResources().getString(R.string.minuteString);
      } else if (diff < 90 * MINUTE_MILLIS) {
        return "1 " + getResources().getString(R.string.hourString2);
      } else if (diff < 24 * HOUR_MILLIS) {
        return diff / HOUR_MILLIS + " " + getResources().getString(R.string.hourString);
      } else if (diff < 48 * HOUR_MILLIS) {
        return "1 " + getResources().getString(R.string.dayString2);
      } else {
        return diff / DAY_MILLIS + " " + getResources().getString(R.string.dayString);
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Log.d("jouleeat", "getView " + position);
      // This is the same test that adds the extra row in getCount, so the "more" cell is the last
      // position while pages remain.
      if ((mTotalPage > mCurrentPage) && (position == mCurrentPage * PER_PAGE_COUNT)) {
        convertView = mInflator.inflate(R.layout.more_cell, null);
      } else {
        ViewHolder viewHolder;
        // The "more" cell carries no tag, so a recycled one fails this check and a fresh
        // notification cell is inflated in its place.
        if (convertView == null || (ViewHolder) convertView.getTag() == null) {
          viewHolder = new ViewHolder();
          convertView = mInflator.inflate(R.layout.joule_notification, null);
          viewHolder.title_text = (TextView) convertView
              .findViewById(R.id.joule_title);
          viewHolder.date_text = (TextView) convertView
              .findViewById(R.id.joule_date);
          viewHolder.icon = (SmartImageView) convertView
              .findViewById(R.id.icon_smart_image);

          convertView.setTag(viewHolder);
        } else {
          viewHolder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> data;
        String image_url;

        data = mArray.get(position);

        String ResultText = null;

        // Every known type except NOTI_NOTICE loads the sender's icon from ICON_BASE_URL plus
        // user_icon and puts the username before a type text. An unknown type leaves ResultText
        // null and the icon as the recycled view had it.
        int nType = Integer.parseInt(data.get("type"));
        Log.d("cyvotro", "NTYPE " + nType);
        if (nType == NOTI_FOLLOW_UPLOAD) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(
              R.string.FollowingUploadedNotification);
        } else if (nType == NOTI_BUY) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username") + " "
              + mActivity.getResources().getString(R.string.BuyNotification);
        } else if (nType == NOTI_LIKE) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username") + " "
              + mActivity.getResources().getString(R.string.LikeNotification);
        } else if (nType == NOTI_FOLLOW) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(R.string.FollowNotification);
        } else if (nType == NOTI_MISSION_NOTI) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(
              R.string.MissionNotification);
        } else if (nType == NOTI_EXPIRE) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(R.string.ExpireNotification);
        } else if (nType == NOTI_REFUND) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(R.string.RefundNotification);
        } else if (nType == NOTI_SELECT) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(R.string.SelectedNotification);
        } else if (nType == NOTI_APPLY) {
          image_url = ICON_BASE_URL + data.get("user_icon");
          viewHolder.icon.setImageUrl(image_url);
          ResultText = data.get("username")
              + " "
              + mActivity.getResources().getString(R.string.ApplyNotification);
        } else if (nType == NOTI_NOTICE) {
          // noti_msg holds "en|ko|ja|zh" variants of the notice
          viewHolder.icon.setImageResource(R.drawable.notice_noti);

          String sDefSystemLanguage = null;
          String en_str = null;
          String ko_str = null;
          String jp_str = null;
          String cn_str = null;

          // StringTokenizer skips empty tokens, so an empty variant shifts the later ones forward,
          // e.g. "A||C" gives en_str "A" and ko_str "C".
          StringTokenizer tok = new StringTokenizer(data.get("noti_msg"), "|");
          if (tok.hasMoreTokens()) {
            en_str = tok.nextToken();
          }
          if (tok.hasMoreTokens()) {
            ko_str = tok.nextToken();
          }
          if (tok.hasMoreTokens()) {
            jp_str = tok.nextToken();
          }
          if (tok.hasMoreTokens()) {
            cn_str = tok.nextToken();
          }

          // The default locale's language picks the variant; a missing variant, and any other
          // language, fall back to the first token.
          sDefSystemLanguage = Locale.getDefault().getLanguage();
          Log.d("cyvotro", "LANGUAGE " + sDefSystemLanguage);
          if (sDefSystemLanguage.equals("zh")) {
            if (cn_str != null) {
              ResultText = cn_str;
            } else {
              ResultText = en_str;
            }
          } else if (sDefSystemLanguage.equals("ja")) {
            if (jp_str != null) {
              ResultText = jp_str;
            } else {
              ResultText = en_str;
            }
          } else if (sDefSystemLanguage.equals("ko")) {
            if (ko_str != null) {
              ResultText = ko_str;
            } else {
              ResultText = en_str;
            }
          } else {
            ResultText = en_str;
          }
        }

        final MyApplication ma = new MyApplication();
        // server_time is passed as now, so ages are measured against the server's clock rather
        // than the device's.
        viewHolder.date_text.setText(getTimeAgo(data.get("server_time"),
            data.get("reg_time")));
        viewHolder.title_text.setText(ResultText);
      }

      return convertView;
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
   * Builds an HTTP/1.1 client with a UTF-8 content charset and a thread-safe connection manager,
   * with http on port 80 and https on 443 using the default SSL socket factory; any exception
   * during setup falls back to a default client.
   */
  public DefaultHttpClient getNewHttpClient() {
    DefaultHttpClient client;
    try {
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      // Register for port 80 and 443
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory
          .getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
          registry);

      client = new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      client = new DefaultHttpClient();
    }

    return client;
  }

  public class RequestTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... uri) {
      DefaultHttpClient httpclient = getNewHttpClient();
      String responseString = null;
      try {
        HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          response.getEntity().writeTo(out);
          out.close();
          responseString = out.toString();
        } else {
          // Closes the connection.
          response.getEntity().getContent().close();
          // Throwing here sends a non-200 status down the same IOException path as a network
          // failure.
          throw new IOException(statusLine.getReasonPhrase());
        }
      } catch (ClientProtocolException e) {
        // a failed request leaves the response null
      } catch (IOException e) {
        // a failed request leaves the response null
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
   * Holds a notification cell's three views in the cell's tag, so getView skips findViewById when
   * it reuses the cell.
   */
  public class ViewHolder {
    public TextView title_text = null;
    public TextView date_text = null;
    public SmartImageView icon = null;
  }

  private class NotiReceiver extends BroadcastReceiver {
    /**
     * The count arrives as a string extra and is converted by BadgeView.count before it reaches
     * SetBadge.
     */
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

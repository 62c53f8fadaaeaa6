/*
 * Builds a three-tab screen in which a TabHost strip and a ViewPager drive each other through
 * CyvotroPagerAdapter, under a custom action bar whose post button asks for confirmation before
 * starting ApplyActivity for a result. onCreate sets up the action bar and registers NotiReceiver
 * on the application context, and onDestroy unregisters it, so the two calls must stay paired.
 * onCreateView inflates the tab layout, builds the adapter over the child fragment manager, adds
 * the three tabs and then sizes and styles the tab titles, which exist only once the tabs are
 * added. Badge broadcasts carry a count string that NotiReceiver turns into an integer for
 * SetBadge.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.utils.BadgeView;

import java.util.ArrayList;

/**
 * Hosts three pages backed by a TabHost and a ViewPager kept in step by CyvotroPagerAdapter, and
 * listens for badge broadcasts while the fragment exists.
 */
public class CyvotroTabFragment extends Fragment implements
		ActionBar.TabListener {
	/**
	 * Set in onCreateView; the adapter keeps its own reference to the same host and listens on it.
	 */
	TabHost mTabHost;
	private ViewPager mViewPager;
	ActionBar mActionBar;
	private CyvotroPagerAdapter mPagerAdapter;
	private ImageButton mUpButton;
	private ImageButton mNotiButton;
	
	BadgeView badgeView;	
	public CyvotroFragment mAvailableListFragment;
	public CyvotroFragment mClosedListFragment;
	
	int category = 0;
	NotiReceiver Receiver;
	IntentFilter intentFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance skips onCreate and onDestroy when its activity is recreated, so the
		// receiver is registered once for the life of the fragment, not once per activity.
		setRetainInstance(true);
		mActionBar = getActivity().getActionBar();
		// setActionBar also runs from onResume, so the custom bar and its post button are wired
		// again each time the fragment comes back.
		setActionBar();

		Receiver = new NotiReceiver();
		// Only this action with the default category reaches NotiReceiver; adding the category
		// lets intents that carry Intent.CATEGORY_DEFAULT match.
		intentFilter = new IntentFilter("com.jouleeat.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered against the application, as the instance outlives its
		// activity, and is unregistered in onDestroy; SetBadge can be called after the view is gone.
		getActivity().getApplicationContext().registerReceiver(Receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Unregisters on the application context, the same one used for registering; another
		// context would not find the receiver.
		getActivity().getApplicationContext().unregisterReceiver(Receiver);
		super.onDestroy();
	}
	/**
	 * NotiReceiver calls this with the count only after it parsed to a non-null Integer.
	 */
	public void SetBadge(int Count)
	{
	}
	/**
	 * Puts the activity's action bar in custom-view mode, hides the home icon, inflates the custom
	 * bar and wires its post button; it needs an attached activity with an action bar.
	 */
	public void setActionBar() {
		mActionBar = getActivity().getActionBar();
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		// The home icon's parent is hidden so the custom view takes the bar; a null lookup throws
		// on the next line.
		View homeIcon = getActivity().findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);

		mActionBar.setCustomView(R.layout.cyvotro_actionbar2);
		// The title and post button are looked up only after setCustomView, since they live inside
		// cyvotro_actionbar2 and do not exist before it is inflated.
		TextView tv = (TextView) getActivity().findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.cyvotroGo));
		
		mUpButton = ((ImageButton) getActivity().findViewById(R.id.post));
		mUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only OK goes on; with setCancelable(true) and no negative button, back or an
				// outside tap just dismisses the dialog.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				
				dialogBuilder.setTitle("");
				dialogBuilder.setMessage(getResources().getString(R.string.postMsg));

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.d("jouleeat", "mNotiButton onResume");
	
						// Started from the activity with request code 100 and pic_no "0", so the
						// result arrives in the activity's onActivityResult, not this fragment's.
						Intent intent = new Intent(getActivity(), ApplyActivity.class);
						intent.putExtra("pic_no", "0");
						getActivity().startActivityForResult(intent, 100);
						// Must come right after the start call to apply to that transition.
						getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);	
					}
				});
				
				dialogBuilder.setCancelable(true);
				dialogBuilder.create().show();
			}
		});
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("jouleeat", "onCreateView JoulFragment");
		// Inflating with a null parent drops the root's own layout params, leaving sizing to the
		// container.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tabs_pager, null);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		// setup() has to run before any tab is added, since it finds the TabWidget and content
		// frame the host uses.
		mTabHost.setup();
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		// The constructor makes the adapter the pager's adapter and the listener of both host and
		// pager; the child fragment manager keeps the page fragments owned by this fragment.
		mPagerAdapter = new CyvotroPagerAdapter(
				getActivity(), mTabHost, mViewPager, getChildFragmentManager());
		
		// The tags and null args do not decide page content: getItem sets each page's flag from
		// its position, so the order of these three calls decides which page gets flag "1", "2" or
		// "3".
		mPagerAdapter
			.addTab(mTabHost.newTabSpec("1")
					.setIndicator(getResources().getString(R.string.missions)), 
					CyvotroFragment.class,
					null);

		mPagerAdapter
						.addTab(mTabHost.newTabSpec("2")
										.setIndicator(getResources().getString(R.string.reqics)), 
										CyvotroFragment.class,
										null);
		mPagerAdapter
				.addTab(mTabHost.newTabSpec("3")
						.setIndicator(getResources().getString(R.string.finished)),
						CyvotroFragment.class, null);
		
		// Children 0 to 2 exist only because three tabs were just added; the height is 80 raw
		// pixels whatever the screen density.
		mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80; 
		mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80; // tab의 높이
		mTabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 80;
		// Each title is the TextView with the framework id android.R.id.title inside the default
		// tab indicator.
		TextView Title1 = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		Title1.setGravity(Gravity.CENTER);
		Title1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		Title1.setTextSize(12);
		Title1.setTypeface(null, Typeface.NORMAL);
		TextView Title2 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		Title2.setGravity(Gravity.CENTER);
		Title2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		Title2.setTextSize(12);
		Title2.setTypeface(null, Typeface.NORMAL);
		TextView Title3 = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		Title3.setGravity(Gravity.CENTER);
		Title3.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		Title3.setTextSize(12);
		Title3.setTypeface(null, Typeface.NORMAL);
		
		return v;
	}

	public void onResume() {
		super.onResume();
		setActionBar();
		Log.d("jouleeat", "onResume");
	}

	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause");
		super.onPause();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabUnselected ");
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabSelected " + tab.getPosition());
		if (mViewPager == null) {
			Log.d("jouleeat", "mViewPager NULL");
		}
		// The action-bar tab position is used directly as the pager page index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabReselected ");
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("jouleeat", "onCreateOptionsMenu !!");
	}

	/**
	 * Keeps a TabHost and a ViewPager in step: a tab change moves the pager and a page selection
	 * moves the tab, and mTabs lists pages in the order tabs were added, so a tab index and a page
	 * position are the same number.
	 */
	public static class CyvotroPagerAdapter extends FragmentPagerAdapter
			implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		/**
		 * Holds what addTab was given; getItem reads the class and args from it.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Gives the host an empty zero-size view per tab, as the visible content comes from the
		 * ViewPager and not the host's content area.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		FragmentManager mFM;

		public CyvotroPagerAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager, FragmentManager fm) {
			super(fm);
			mFM = fm;
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			// Listening on both sides forms a loop, setCurrentItem firing onPageSelected which
			// calls setCurrentTab, but it ends because setting the index that is already current
			// fires nothing further.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// Content has to be set before mTabHost.addTab, which rejects a spec without a way to
			// build content.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			Log.d("cyvotro", "info tag " + tag);

			TabInfo info = new TabInfo(tag, clss, args);
			// The entry goes into mTabs before the host gets the tab, because the host's first
			// addTab selects tab 0 and calls onTabChanged, which moves the pager;
			// notifyDataSetChanged then gives the pager the new count.
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Every page is cast to CyvotroFragment, so any class passed to addTab must be one,
			// otherwise this throws ClassCastException.
			TabInfo info = mTabs.get(position);
			CyvotroFragment f = ((CyvotroFragment)Fragment.instantiate(mContext,
					info.clss.getName(), info.args));
			
		    // setArguments replaces the bundle passed to instantiate, so any args from addTab do
		    // not reach the page. Position 0 gets flag "1", position 1 gets "2" and any other
		    // position, such as 2, gets "3".
		    Bundle b = new Bundle();	   
		    if (position == 0 ) {
		    	b.putString("flag", "1");	    	
		    } else if (position == 1){
		    	b.putString("flag", "2");	       	
		    }
		    else {
		    	b.putString("flag", "3");
		    }
		    f.setArguments(b);	
		    return f;
		}

		@Override
		public void onTabChanged(String tabId) {
			// tabId is not used; the host's current index is taken as the page position.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// 포커스 조절
		@Override
		public void onPageSelected(int position) {
			TabWidget widget = mTabHost.getTabWidget();
			// Blocking descendant focus while the tab changes keeps a tab indicator from taking
			// focus from the swiped page; the earlier setting is restored right after.
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	/**
	 * Dynamically registered, so onReceive runs on the main thread and can hand the count straight
	 * on.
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

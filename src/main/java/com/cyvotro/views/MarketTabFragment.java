/*
 * Shows a market screen of three swipeable grid pages under a row of tabs. It also sets up a
 * custom action bar whose post button asks for confirmation before opening ApplyActivity.
 * MarketPagerAdapter keeps the TabHost and the ViewPager in step: a tab change moves the pager,
 * and a page swipe selects the matching tab. It creates each GridFragment with a "flag" argument
 * taken from its position. The fragment is retained, builds the action bar in onCreate and again
 * on every resume, and builds the tabs in onCreateView. A badge broadcast receiver stays on the
 * application context from onCreate until onDestroy and passes parsed counts to SetBadge.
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
 * As an ActionBar.TabListener, a selected action bar tab moves the pager to that tab's position;
 * the other two tab callbacks only log.
 */
public class MarketTabFragment extends Fragment implements ActionBar.TabListener {

	private ViewPager mViewPager;
	private MarketPagerAdapter mPagerAdapter;
	public GridFragment mLatestSoldFragment;

	public GridFragment mLatestUploadFragment;
	int category = 0;

	ActionBar mActionBar;

	private ImageButton mUpButton;
	private ImageButton mNotiButton;
	
	BadgeView badgeView;
	IntentFilter intentFilter;
	NotiReceiver Receiver;
	TabHost mTabHost;	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so onCreate runs once per fragment instance. The
		// receiver registered below is likewise registered only once, on the application so that it
		// outlives a recreated activity, and unregistered in onDestroy.
		setRetainInstance(true);
		mActionBar = getActivity().getActionBar();
		setActionBar();
		
		
		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter("com.jouleeat.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each badge broadcast with this action reaches NotiReceiver while the fragment lives.
		getActivity().getApplicationContext().registerReceiver(Receiver, intentFilter);	
	}

	@Override
	public void onDestroy() {
		// Must use the application context that registered the receiver in onCreate, or the
		// receiver would not be matched.
		getActivity().getApplicationContext().unregisterReceiver(Receiver);
		super.onDestroy();
	}
	
	/**
	 * Runs from onCreate and from each onResume. setCustomView has to come before the title and
	 * post lookups, because those views exist only inside the inflated custom layout.
	 */
	public void setActionBar() {
		mActionBar = getActivity().getActionBar();
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		// setDisplayOptions replaces the whole flag set with custom-view only, and the next call
		// turns home display back on.
		mActionBar.setDisplayOptions(mActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);
		View homeIcon = getActivity().findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		mActionBar.setCustomView(R.layout.cyvotro_actionbar2);		

		TextView tv = (TextView)getActivity().findViewById(R.id.title);		
		tv.setText(getResources().getString(R.string.Market));				
		mUpButton = (ImageButton) getActivity().findViewById(
				R.id.post);
		// Tapping post shows a cancelable dialog, and only its OK button goes on to ApplyActivity.
		mUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("jouleeat", "mNotiButton onResume");
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				
				dialogBuilder.setTitle("");
				dialogBuilder.setMessage(getResources().getString(R.string.postMsg));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("jouleeat", "mNotiButton onResume");
						
						Intent intent = new Intent(getActivity(), ApplyActivity.class);
						// The extra is passed as the string "0", not as an int.
						intent.putExtra("pic_no", "0");
						
						// Started through the activity, so the result for request code 100 is
						// delivered to the activity's onActivityResult, not to this fragment's.
						getActivity().startActivityForResult(intent, 100);
					    // Must follow the start call so the default transition is replaced by the
					    // slide-up animation.
					    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);
					}
					
				});
				dialogBuilder.setCancelable(true);
						
				dialogBuilder.create().show();
			}
		});
		
	}
	
	public void SetBadge(int Count) {
	}
	
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		Log.d("jouleeat", "onCreateView JoulFragment");		
		// Inflated with a null parent, so the layout params of the root come from whatever
		// container later adds it.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tabs_pager,null);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added to a TabHost taken from a layout.
		mTabHost.setup();
		mViewPager = (ViewPager) v.findViewById(R.id.pager);

		// The constructor hooks itself into both the TabHost and the ViewPager, so both must
		// already be found.
		mPagerAdapter = new MarketPagerAdapter(getActivity(), mTabHost,
				mViewPager, getChildFragmentManager());

		// Tab order fixes page order: tag "1" is position 0 and gets flag "1", and so on. All
		// three tabs use GridFragment with null args, so the flag alone tells the pages apart.
		mPagerAdapter.addTab(mTabHost.newTabSpec("1").setIndicator("Recently Liked"), GridFragment.class, null);
		mPagerAdapter.addTab(mTabHost.newTabSpec("2").setIndicator("Recently Sold"), GridFragment.class, null);
		mPagerAdapter.addTab(mTabHost.newTabSpec("3").setIndicator("Recently Added"), GridFragment.class, null);

		// Heights are in pixels, and child indexes follow the order of the addTab calls above.
		mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 80;
		
		// Each text indicator carries a TextView with id android.R.id.title; each one is restyled
		// to small, centered, normal-weight text.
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
	

	
	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first		
		// Installs the custom bar and the post button listener again each time the fragment comes
		// to the front.
		setActionBar();
		Log.d("jouleeat", "onResume");
		
	}

	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause");
			
		
		super.onPause();
	}
	
	public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabUnselected "); 
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabSelected "+tab.getPosition() ); 

		if(mViewPager==null)
			Log.d("jouleeat", "mViewPager NULL"); 
		
		mViewPager.setCurrentItem(tab.getPosition());

	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("jouleeat", "onTabReselected "); 
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("jouleeat", "onCreateOptionsMenu !!"); 
	}

	/**
	 * Pairs a TabHost with a ViewPager so that tab i and page i refer to the same entry in mTabs.
	 */
	public static class MarketPagerAdapter extends FragmentPagerAdapter
			implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		FragmentManager mFM;

		/**
		 * Holds what addTab received for one tab; getItem builds the page from clss and args.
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
		 * A TabHost needs content for each tab, so this returns an empty zero-size view while the
		 * ViewPager shows the real pages.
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

		public MarketPagerAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager, FragmentManager fm) {
			super(fm);
			mFM = fm;
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			// Each callback moves the other widget. The exchange stops because setting the tab or
			// page that is already current raises no further callback.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			Log.d("cyvotro", "info tag " + tag);
			TabInfo info = new TabInfo(tag, clss, args);
			// mTabs indexes stay equal to TabHost tab indexes only because both grow together
			// here, one entry per call.
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Lets the ViewPager see the larger getCount.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when its fragment manager holds no fragment yet
			// for this position.
			TabInfo info = mTabs.get(position);

			GridFragment f = (GridFragment) Fragment.instantiate(mContext,info.clss.getName(), info.args);
			Log.d("cyvotro", "position " + position);

			// The new bundle replaces info.args. For example, position 1 gets flag "2", and any
			// position past 1 gets "3".
			Bundle b = new Bundle();
			if (position == 0) {
				b.putString("flag", "1");
			} else if (position == 1) {
				b.putString("flag", "2");
			} else {
				b.putString("flag", "3");
			}
			f.setArguments(b);
			return f;
		}

		@Override
		public void onTabChanged(String tabId) {

			// Uses the current index rather than tabId, because tabId is the tag string, not a
			// position.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// Page 가 선택된 경우
		@Override
		public void onPageSelected(int position) {
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Blocks descendant focus while switching tabs so the tab widget does not take focus
			// from the page. The previous setting is restored afterwards.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}
	/**
	 * Non-static, so onReceive reaches this fragment's SetBadge.
	 */
	private class NotiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String Count = intent.getStringExtra("count");
			Log.d("jouleeat", "RECEIVE: " + Count);
			// A missing or non-numeric "count" is ignored.
			Integer nCount = BadgeView.count(Count);
			if (nCount == null)
				return;
			SetBadge(nCount);
		}		
	}	
	
}

/*
 * Shows four MyJouleListFragment tabs in a FragmentTabHost, each told its tab by a "tag" argument,
 * under a custom action bar with a notification button and a refresh button. onCreate loads the
 * active account from the shared JouleeatDB and builds the action bar. It then starts the refresh
 * spin and attaches a BadgeView to the notification button. onResume rebuilds the bar and badge
 * and shows the count kept by MyApplication. refresh re-initialises only the list in the current
 * tab. A badge broadcast receiver is registered with the activity in onCreate and in each onResume
 * and unregistered in onPause, and it hands parsed counts to SetBadge.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.NotificationActivity;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;

import java.util.ArrayList;
import java.util.HashMap;

public class MyJouleFragment extends Fragment {
	static final String KEY_ADDRESS = "address";
	static final String KEY_CLIENT_ID = "client_id";
	static final String KEY_CURRENT_PAGE = "page";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_DUE_DATE = "due_date";
	static final String KEY_JOULE = "joule";
	static final String KEY_JOULE_ID = "joule_id";
	static final String KEY_JOULE_LIST = "joule_list";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LOCATION_ID = "location_id";
	static final String KEY_LOCATION_NAME = "location_name";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_PRICE = "price";
	static final String KEY_TITLE = "title";
	static final String KEY_TOTAL_COUNT = "count";
	static final String KEY_TOTAL_PAGE = "totalpage";
	static final int PER_PAGE_COUNT = 20;
	static final String URL = "https://market.example/mobile/xml/get_my_joules.php";

	private RotateAnimation mRotateAnimation;
    double mLat=0;
    double mLong=0;
    int mTotalCount = 0;
    int mCurrentPage = 0;
    int mTotalPage = 0;

    
    NotiReceiver Receiver;
	private ImageButton mNotiButton;
	BadgeView badgeView;
	IntentFilter intentFilter;
	Account account;
	


	ArrayList<HashMap<String, String>> mArrayList;



	FragmentTabHost mTabHost;
	MyJouleListFragment mMyJouleListFragment0;
	MyJouleListFragment mMyJouleListFragment1;
	MyJouleListFragment mMyJouleListFragment2;
	MyJouleListFragment mMyJouleListFragment3;

	ListView list;
	FragmentManager mFM;

	private ImageButton mRefreshButton;// 새로고침버튼;
	ActionBar mActionBar;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("jouleeat", "onCreate MyJouleFragment");
		super.onCreate(savedInstanceState);

		
		// The shared database object is created here only if JouleeatGlobal does not hold one yet.
		if (JouleeatGlobal.jDB == null)
			JouleeatGlobal.jDB = new JouleeatDB(getActivity());					
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " +account.UserID);
				
				
		mArrayList = new ArrayList<HashMap<String, String>>();
		
		// Standard mode: the action bar shows no tabs or navigation list.
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		
		

		Receiver = new NotiReceiver();
		intentFilter = new IntentFilter("com.jouleeat.noti.badge");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(Receiver, intentFilter);	
		// setActionBar must run before the next two lines, because it assigns mRefreshButton,
		// mRotateAnimation and mNotiButton, which they use.
		setActionBar();
		startRefreshAnimation();
		badgeView = new BadgeView(getActivity(), mNotiButton);

		
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("jouleeat", "onCreateView MyJouleFragment");

		mTabHost = new FragmentTabHost(getActivity());
		// Tab fragments go into the child fragment manager, which refresh later searches by tab
		// tag.
		mFM = getChildFragmentManager();
		mTabHost.setup(getActivity(), mFM, R.layout.joule_fragment);
		Bundle arg1 = new Bundle();
		// Each list fragment gets a "tag" argument equal to its tab spec tag, "1" to "4".
		arg1.putString("tag", "1");

		mTabHost.addTab(mTabHost.newTabSpec("1").setIndicator("111"),MyJouleListFragment.class, arg1);
		Bundle arg2 = new Bundle();
		arg2.putString("tag", "2");
		mTabHost.addTab(mTabHost.newTabSpec("2").setIndicator("222"),MyJouleListFragment.class, arg2);

		Bundle arg3 = new Bundle();
		arg3.putString("tag", "3");
		mTabHost.addTab(mTabHost.newTabSpec("3").setIndicator("333"),MyJouleListFragment.class, arg3);
		Bundle arg4 = new Bundle();
		arg4.putString("tag", "4");

		mTabHost.addTab(mTabHost.newTabSpec("4").setIndicator("44444"),MyJouleListFragment.class, arg4);

		// Pixel heights, indexed in the order the tabs were added.
		mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(3).getLayoutParams().height = 80;
	
		return mTabHost;
	}
	
	/**
	 * FragmentTabHost adds each tab's fragment under its tab tag, so findFragmentByTag with the
	 * current tag finds it. The result is cached in one field per tab; for example, tab "3" uses
	 * mMyJouleListFragment2. A tag outside "1" to "4" only starts the spin.
	 */
	public void refresh(){
		startRefreshAnimation();
		if(mTabHost.getCurrentTabTag().equals("1")){
			 if(mMyJouleListFragment0==null){
				 mMyJouleListFragment0 =  (MyJouleListFragment)  getChildFragmentManager().findFragmentByTag("1");}
			 mMyJouleListFragment0.Initialize();
		}else if(mTabHost.getCurrentTabTag().equals("2")){
			 if(mMyJouleListFragment1==null){
				 mMyJouleListFragment1 =  (MyJouleListFragment)  getChildFragmentManager().findFragmentByTag("2");}
			 mMyJouleListFragment1.Initialize();
		}
		else if(mTabHost.getCurrentTabTag().equals("3")){
			 if(mMyJouleListFragment2==null){
				 mMyJouleListFragment2 =  (MyJouleListFragment)  getChildFragmentManager().findFragmentByTag("3");}
			 mMyJouleListFragment2.Initialize();
		}
		else if(mTabHost.getCurrentTabTag().equals("4")){
			 if(mMyJouleListFragment3==null){
				 mMyJouleListFragment3 =  (MyJouleListFragment)  getChildFragmentManager().findFragmentByTag("4");}
			 mMyJouleListFragment3.Initialize();
		}
	}
	
	
	@Override
	public void onPause() {
		Log.d("jouleeat", "onPause MyJouleFragment");
		super.onPause();
		// While paused, the spin is cleared and badge broadcasts are not received; onResume
		// catches up by reading MyApplication's count.
		stopRefreshAnimation();
		getActivity().unregisterReceiver(Receiver);	

	}
	

	
	@Override
	public void onResume() {
		Log.d("jouleeat", "onResume MyJouleFragment");
		super.onResume(); // Always call the superclass method first	
		
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
		setActionBar();
		// A new BadgeView is needed because setActionBar has just fetched the notification button
		// from the newly set custom view.
		badgeView = new BadgeView(getActivity(), mNotiButton);
		int nCount = MyApplication.getBadgeCount();
		// Shows the stored count before re-registering, so the badge reflects counts sent while
		// the fragment was paused.
		SetBadge(nCount);	
		getActivity().registerReceiver(Receiver, intentFilter);	
		
		
	}
	
	
	
	/**
	 * badgeView is created in onCreate, before the receiver can call this, and again in onResume.
	 * A count of zero or less hides the badge.
	 */
	public void SetBadge(int Count) {
		// For example, a count of 3 shows the text "3" at top right in size 10.
		if(Count>0) {
			badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badgeView.setText(String.valueOf(Count));
			badgeView.setTextSize(10);
			badgeView.show();
		}
		else
			badgeView.hide();
		
			
	}
	public void setActionBar() {
		mActionBar = getActivity().getActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(mActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		View homeIcon = getActivity().findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		// Must come before the title, noti_action and upload_action lookups, which exist only in
		// this custom layout.
		mActionBar.setCustomView(R.layout.joule_actionbar);

		TextView tv = (TextView) getActivity().findViewById(R.id.title);
		tv.setText("ddddddddddddddddddddddd");
		// Built once per setActionBar call and reused on every tap.
		final Intent intent = new Intent(getActivity(), NotificationActivity.class);		

		mNotiButton = (ImageButton) getActivity().findViewById(R.id.noti_action);
		mNotiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("jouleeat", "mNotiButton MAIN");
				
				
				
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.slide_up, R.anim.nothing);
				
			}
		});

		mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_anim);
		// Repeats without end, so the icon spins until stopRefreshAnimation clears it.
		mRotateAnimation.setRepeatCount(Animation.INFINITE);

		mRefreshButton = (ImageButton) getActivity().findViewById(R.id.upload_action);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("jouleeat", "mRefreshButton JouleFragment");
				refresh();
				
			}

		});
		
		
	}
	
	/**
	 * Depends on mRefreshButton and mRotateAnimation, which setActionBar assigns.
	 */
	public void startRefreshAnimation() {
		mRefreshButton.startAnimation(mRotateAnimation);
		
	}
	
	public void stopRefreshAnimation() {
		// Clearing the animation is what ends the endlessly repeating spin.
		mRefreshButton.clearAnimation();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Inner class, so each parsed count goes through this fragment's SetBadge and its current
	 * badgeView.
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

/*
 * Hosts five bottom tabs in a FragmentTabHost, each given the user id from the launch intent in
 * its own argument bundle. The tab tagged "2" acts as a placeholder: selecting it switches back to
 * the last other tab, recorded in BeforeTab. Fragments are captured as they attach so
 * MyInfoFragment can be rebuilt when a context menu closes on tab 4. It also reports resume and
 * pause to MyApplication, needs two back presses within two seconds to leave, and shows a message
 * when request 100 returns RESULT_OK.
 */
package com.cyvotro.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;

import java.util.List;

public class TabActivity extends FragmentActivity {
	private static final int LOGIN = 1;
	private static final int NEWACCOUNT_ACTYVITY = 0;
	public List<Account> accounts;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Static, so it holds the tab host of the most recently created instance.
	 */
	public static FragmentTabHost mTabHost;
	
	/**
	 * True during the two-second window after a first back press; the handler resets it.
	 */
	private boolean mFlag = false;
	private Handler mHandler;
	
	CyvotroFragment mCyvotroFragment;
	NotiFragment mNotiFragment;
	StoreFragment mStoreFragment;
	MyInfoFragment mMyInfoFragment;
	
	
	/**
	 * Tag of the last tab other than the placeholder; tags are the tab indexes as strings, so it
	 * parses back to an index.
	 */
	String BeforeTab = "0";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Message 0, posted two seconds after a first back press, ends the exit window.
        mHandler = new Handler(){ 
            @Override 
            public void handleMessage(Message msg) { 
                if(msg.what == 0)
                { 
                    mFlag = false; 
                    Log.d("", "handleMessage mFlag : " + mFlag);                        
                } 
            } 
        }; 

        // from_noti is compared with "1" below, so the launch intent must carry this extra.
        Bundle bndl = getIntent().getExtras();
        String UserID = (String) bndl.get("userid");
        from_noti = (String) bndl.get("from_noti");

        
        setContentView(R.layout.bottom_tabs);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Must run before any addTab call.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        Bundle b = new Bundle();
        b.putString("userid", UserID);
        // Tab 1
 
        View view1 = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab1, null);
        // Each tab's tag is its index as a string ("0" to "4"), which the change listener relies
        // on.
        mTabHost.addTab(mTabHost.newTabSpec("0").setIndicator(view1), CyvotroTabFragment.class, b);

        
        // Tab 2
        Bundle b1 = new Bundle();
        b1.putString("userid", UserID);
        
        View view2 = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab2, null);
        mTabHost.addTab(mTabHost.newTabSpec("1").setIndicator(view2), MarketTabFragment.class, b1);

        // Tab 3
        Bundle b2 = new Bundle();
        b2.putString("userid", UserID);
        
        View view3 = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab3, null);
        mTabHost.addTab(mTabHost.newTabSpec("2").setIndicator(view3), DummyFragment.class, b2);

        
        // Tab 4
        Bundle b3 = new Bundle();
        b3.putString("userid", UserID);
        
        View view4 = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab4, null);
        mTabHost.addTab(mTabHost.newTabSpec("3").setIndicator(view4), NotiFragment.class, b3);

        
        // Tab 5
        Bundle b4 = new Bundle();
        b4.putString("userid", UserID);
        
        View view5 = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab5, null);
        mTabHost.addTab(mTabHost.newTabSpec("4").setIndicator(view5), MyInfoFragment.class, b4);

        mTabHost.getTabWidget().setBackgroundColor(Color.WHITE);
        
        // Opening from a notification starts on tab 1; BeforeTab is set here by hand because the
        // change listener is attached only afterwards.
        if(from_noti.equals("1"))
        {
        	mTabHost.setCurrentTab(1);
        	BeforeTab = "1";
        }
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                Log.d("cyvotro", "TABID " + tabId);
                // the third tab is a placeholder; selecting it returns to the previous tab
                if(tabId.equals("2"))
                {
                	// For example, with BeforeTab "3", selecting the placeholder switches back to
                	// index 3.
                	mTabHost.setCurrentTab(Integer.parseInt(BeforeTab));
                }
                else
                {
                	BeforeTab = tabId;
                }
            }
        });
    }
    
    @Override
    public void onContextMenuClosed(Menu menu)
    {
    	super.onContextMenuClosed(menu);
    	
    	Log.d("cyvotro", "mTabHost.getCurrentTab() " + mTabHost.getCurrentTab());
    	
        // Tab index 4 holds MyInfoFragment (added at "4"); detach and attach rebuild its view,
        // which must already have been captured in onAttachFragment.
        if(mTabHost.getCurrentTab() == 4)
        {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.detach(mMyInfoFragment);
        	ft.attach(mMyInfoFragment);
        	ft.commit();
        }
    }
    
    @Override
    public void onAttachFragment(Fragment fragment)
    {
    	super.onAttachFragment(fragment);
    	
    	// Exact class comparison, so a subclass of any of these is not captured.
    	if(fragment.getClass() == CyvotroFragment.class)
    	{
    		mCyvotroFragment = (CyvotroFragment)fragment;
    	}
    	else if(fragment.getClass() == NotiFragment.class)
    	{
    		mNotiFragment = (NotiFragment)fragment;
    	}
    	else if(fragment.getClass() == StoreFragment.class)
    	{
    		mStoreFragment = (StoreFragment)fragment;
    	}
    	else if(fragment.getClass() == MyInfoFragment.class)
    	{
    		mMyInfoFragment = (MyInfoFragment)fragment;
    	}
    }
    String from_noti;
    
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch(item.getItemId()) {
	        case R.id.menu_new_post: 
	        {
	        	// Consumes the item without any action.
	        	return true;
	        }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
	protected void onResume() {
    	super.onResume();
    	// Lets the application track whether this activity is in the foreground.
    	MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}
    @Override 
    public void onBackPressed() { 
        if(!mFlag) 
        { 
            Toast.makeText(this, "Press back one more time to exit", Toast.LENGTH_SHORT).show(); 
            mFlag = true; 
            // A second back press within 2000 ms, before the handler clears mFlag, exits.
            mHandler.sendEmptyMessageDelayed(0, 2000); 
        } 
        else 
        {
            super.onBackPressed(); 
        } 
    } 
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Request 100 with RESULT_OK shows the upload-done message; other results for it are
		// ignored silently.
		case 100:
			if (resultCode == RESULT_OK) {
				String Msg = getResources().getString(R.string.uploadDone);
				AppMsg.Style style = new AppMsg.Style(2000, R.color.blue);
				AppMsg appMsg = AppMsg.makeText(this, Msg, style);
				appMsg.show();
			}
			break;
		default:
			// Any other request code is only logged.
			Log.e("jouleeat", "invalid requestCode: " + requestCode);
			break;	
		}
	}
	
	
}

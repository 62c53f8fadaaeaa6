/*
 * Shows notification switches for the signed-in user and sends each change to the server at once.
 * onCreate reads the user id and two bit masks from the intent extras, sets up a custom action bar
 * with a back button, then sets each Switch from its bit. Each toggle sets or clears one bit and
 * starts a RequestTask GET that carries the whole mask and the stored session key: two switches
 * edit nNotiFlag2 and use CHANGE_NOTI_URL2, four edit nNotiFlag and use CHANGE_NOTI_URL. Leaving
 * by the bar's back button or the back key returns nNotiFlag as the activity result; nNotiFlag2 is
 * not returned.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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

public class SettingActivity extends FragmentActivity {
	/**
	 * Bits of nNotiFlag, one per switch; a mask of 0xC means like and follow are on while buy and
	 * follow-upload are off.
	 */
	static final int NOTI_FOLLOW = 0x8;
	static final int NOTI_LIKE = 0x4;
	static final int NOTI_BUY = 0x2;
	static final int NOTI_FOLLOW_UPLOAD = 0x1;
	
	/**
	 * Bits of nNotiFlag2; the values overlap the ones above but apply to a separate mask sent to a
	 * separate endpoint.
	 */
	static final int NOTI_SELECT = 0x2;
	static final int NOTI_APPLY = 0x4;
	
	static final int TYPE_LOGOUT = 1;
	static final int TYPE_DELETE_ACCOUNT = 2;
	ProgressDialog pd = null;
	ActionBar mActionBar;

	Account account;
	String android_share;
	String android_review;
	String ios_share;
	String ios_review;
	private ShareActionProvider mShareActionProvider;
	private Button logout_button;
	/**
	 * Takes nNotiFlag changes; CHANGE_NOTI_URL2 takes nNotiFlag2 changes.
	 */
	static final String CHANGE_NOTI_URL = "https://api.example/mobile/xml/change_noti_flag.php";
	static final String CHANGE_NOTI_URL2 = "https://api.example/mobile/xml/change_noti_flag2.php";
	String UserID;
	int nNotiFlag = 0;
	int nNotiFlag2 = 0;
	int req_type = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Requires "user_id", "noti_flag" and "noti_flag2" extras as numeric strings; a missing
		// extra or bundle throws here.
		UserID = (String) b.get("user_id");
		String noti_flag = (String) b.get("noti_flag");
		nNotiFlag = Integer.parseInt(noti_flag);
		String noti_flag2 = (String) b.get("noti_flag2");
		nNotiFlag2 = Integer.parseInt(noti_flag2);

		// The shared database is created here only if nothing has set it yet.
		if (JouleeatGlobal.jDB == null) {
			JouleeatGlobal.jDB = new JouleeatDB(this);
		}

		// The active account is only logged; the requests use UserID from the extras.
		account = JouleeatGlobal.jDB.getActiveAccount();
		Log.d("jouleeat", "ID : " + account.UserID);
		mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

		// Same hiding of the home icon as on the other screens, so the custom view fills the bar.
		View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);

		mActionBar.setCustomView(R.layout.joule_actionbar2);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.notiSet));

		final ImageButton xButton = ((ImageButton) findViewById(R.id.close_action));
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	   			// Returns only nNotiFlag as a decimal string under noti_flag, as onBackPressed
	   			// does, so the caller sees the same result whichever way the screen closes.
	   			Intent mIntent = new Intent();
	   			Bundle extra = new Bundle();
	   			extra.putString("noti_flag", Integer.toString(nNotiFlag));
	   			mIntent.putExtras(extra);
	   			setResult(RESULT_OK,mIntent);
				finish();
				overridePendingTransition(R.anim.activity_open_scale,
						R.anim.activity_close_translate);
			}
		});


		// The switches live in this layout, so they can only be looked up after it is set.
		setContentView(R.layout.joule_setting);


		final Switch switch1 = (Switch) findViewById(R.id.switch1);
		switch1.setText(getResources().getString(R.string.selectedCyvotroNoti));
		switch1.setTextSize(14);
		// setChecked runs before a listener is attached, so the initial state sends no request.
		if ((nNotiFlag2 & NOTI_SELECT) != 0) {
			  switch1.setChecked(true);
		}
		
		switch1.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// buttonView.isChecked() equals isChecked here. |= and &= ~ touch only this bit;
				// e.g. 0x6 with this switch turned off becomes 0x4.
				if (buttonView.isChecked()) {
					nNotiFlag2 |= NOTI_SELECT;
				} else {
					nNotiFlag2 &= ~NOTI_SELECT;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				String session_key = session.GetSession();
				// The whole mask is sent, not just the changed bit; with nNotiFlag2 at 0 and this
				// switch on, flag=2 is sent. The email is URL-encoded, since an address may hold '+'.
				ReqURL = CHANGE_NOTI_URL2 + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag2 + "&session_key=" + session_key;
				// Each toggle starts its own task without waiting for earlier ones to finish.
				new RequestTask().execute(ReqURL);
			}
		});
		final Switch switch2 = (Switch) findViewById(R.id.switch2);
		switch2.setText(getResources().getString(R.string.appliedNoti));
		switch2.setTextSize(14);
		if ((nNotiFlag2 & NOTI_APPLY) != 0) {
			  switch2.setChecked(true);
		}
		switch2.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Same flow on the NOTI_APPLY bit; turning it on with nNotiFlag2 at 0x2 sends
				// flag=6.
				if (buttonView.isChecked()) {
					nNotiFlag2 |= NOTI_APPLY;
				} else {
					nNotiFlag2 &= ~NOTI_APPLY;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				// A new PersistentSession is read on each toggle rather than once in onCreate.
				String session_key = session.GetSession();
				ReqURL = CHANGE_NOTI_URL2 + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag2 + "&session_key=" + session_key;
				new RequestTask().execute(ReqURL);
			}
		});
		
		final Switch switch3 = (Switch) findViewById(R.id.switch3);
		switch3.setText(getResources().getString(R.string.purchaseSetting));
		switch3.setTextSize(14);
		// From here the switches edit nNotiFlag and send to CHANGE_NOTI_URL; only this mask is
		// handed back as the result.
		if ((nNotiFlag & NOTI_BUY) != 0) {
			  switch3.setChecked(true);
		}
		switch3.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (buttonView.isChecked()) {
					nNotiFlag |= NOTI_BUY;
				} else {
					nNotiFlag &= ~NOTI_BUY;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				String session_key = session.GetSession();
				ReqURL = CHANGE_NOTI_URL + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag + "&session_key=" + session_key;
				new RequestTask().execute(ReqURL);
			}
		});
		final Switch switch4 = (Switch) findViewById(R.id.switch4);
		switch4.setText(getResources().getString(R.string.followingUserUploaded));
		switch4.setTextSize(14);
		if ((nNotiFlag & NOTI_FOLLOW_UPLOAD) != 0) {
			  switch4.setChecked(true);
		}
		switch4.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (buttonView.isChecked()) {
					// With nNotiFlag at 0xC, turning this on gives 0xD and sends flag=13.
					nNotiFlag |= NOTI_FOLLOW_UPLOAD;
				} else {
					nNotiFlag &= ~NOTI_FOLLOW_UPLOAD;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				String session_key = session.GetSession();
				ReqURL = CHANGE_NOTI_URL + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag + "&session_key=" + session_key;
				new RequestTask().execute(ReqURL);
			}
		});
		final Switch switch5 = (Switch) findViewById(R.id.switch5);
		switch5.setText(getResources().getString(R.string.likePushSetting));
		switch5.setTextSize(14);
		if ((nNotiFlag & NOTI_LIKE) != 0) {
			  switch5.setChecked(true);
		}
		switch5.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (buttonView.isChecked()) {
					// With nNotiFlag at 0xF, turning this off gives 0xB and sends flag=11.
					nNotiFlag |= NOTI_LIKE;
				} else {
					nNotiFlag &= ~NOTI_LIKE;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				String session_key = session.GetSession();
				ReqURL = CHANGE_NOTI_URL + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag + "&session_key=" + session_key;
				new RequestTask().execute(ReqURL);
			}
		});
		final Switch switch6 = (Switch) findViewById(R.id.switch6);
		switch6.setText(getResources().getString(R.string.followPushSetting));
		switch6.setTextSize(14);
		if ((nNotiFlag & NOTI_FOLLOW) != 0) {
			  switch6.setChecked(true);
		}
		switch6.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (buttonView.isChecked()) {
					// With nNotiFlag at 0xF, turning this off gives 0x7 and sends flag=7.
					nNotiFlag |= NOTI_FOLLOW;
				} else {
					nNotiFlag &= ~NOTI_FOLLOW;
				}
				
				String ReqURL = new String();
				PersistentSession session = new PersistentSession(SettingActivity.this);
				String session_key = session.GetSession();
				ReqURL = CHANGE_NOTI_URL + "?email=" + Uri.encode(UserID) + "&flag="
						+ nNotiFlag + "&session_key=" + session_key;
				new RequestTask().execute(ReqURL);
			}
		});

		
	}
	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		Bundle extra = new Bundle();
		extra.putString("noti_flag", Integer.toString(nNotiFlag));
		mIntent.putExtras(extra);
		setResult(RESULT_OK,mIntent);
		// the result has to be set before finishing, or it is not delivered
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}
	/**
	 * Gets null when the request failed or the status was not 200; the result is only logged, so
	 * the switch and its mask keep the new state either way.
	 */
	private void ResponseProc(String Result) {
		Log.d("jouleeat", "Response: " + Result);
	}

    /**
     * Runs the GET off the main thread and passes the body, or null, to ResponseProc back on the
     * main thread.
     */
    public class RequestTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... uri) {
            // Each request builds a new client with its own connection manager.
            DefaultHttpClient httpclient = getNewHttpClient();
            String responseString = null;
            try {
 				HttpGet httpGet = new HttpGet(uri[0]);
                HttpResponse response = httpclient.execute(httpGet);
            	StatusLine statusLine = response.getStatusLine();
                // Only a 200 body is read; any other status closes the entity stream and throws,
                // and the catch below turns that into a null result.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole body is buffered in memory, and toString decodes it with the
                    // platform default charset.
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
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

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the application is told each time this screen
		// comes and goes.
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}

	
    /**
     * Builds an HTTP/1.1 client with UTF-8 content charset, plain sockets on port 80 and the
     * default SSL factory on 443, pooled by a thread-safe connection manager.
     */
    public DefaultHttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	       return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        // fall back to a plain client if the custom SSL setup fails
	        return new DefaultHttpClient();
	    }
	}
    
}

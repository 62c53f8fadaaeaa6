/*
 * Lets the user fill in a bank transfer form and submit it to a server after password entry.
 * onCreate reads the active account plus the funds and real-name extras, builds a custom action
 * bar with back and send buttons, and loads BankTab as the content of a tab host. The form fields
 * are static EditText references: each tab activity assigns them in its own onCreate, and the
 * outer activity reads them when sending. The send button checks the fields and the amount, then
 * asks for a password. Trans then runs TransReq on a new thread, which posts a multipart form to
 * URL and maps the reply's result code to a dialog that closes the screen.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpVersion;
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

public class TransactionActivity extends android.app.TabActivity implements ActionBar.TabListener  {
	
	/**
	 * Active account from the shared database, loaded in onCreate; its UserID is logged and put
	 * into the paypal request string.
	 */
	Account account;
	static final String URL = "https://mealapp.example/mobile/xml/transfer_request.php";
	/**
	 * Funds string passed in the "funds" extra; it stays null when the intent carries no extras,
	 * and it is also passed to BankTab as "totalfunds".
	 */
	String mTotalFunds;
	/**
	 * These static references are shared with the nested tab activities, which assign them; they
	 * stay null until the tab that owns them has run onCreate.
	 */
	static EditText bankEdit;
	static EditText bankNameEdit;
	static EditText bankAccountEdit;
	static EditText bankAmountEdit;
	/**
	 * Static so BankTab, a separate activity, can read it; it is assigned from the "real_name"
	 * extra before the bank tab is added.
	 */
	static String mRealName;
	
	static EditText paypalEmailEdit;
	static EditText paypalAmountEdit;
    /**
     * Delegates each check to the Apache browser-compatible hostname verifier, returning its
     * result unchanged.
     */
    static final HostnameVerifier BROWSER_COMPATIBLE_VERIFIER = new HostnameVerifier() {
    	public boolean verify(String hostname, SSLSession session) {
    		return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
    	}
    };

    
	ActionBar mActionBar;
	TabHost mTabHost;
	
    
	/**
	 * Selects the send branch: 0 runs the bank checks and password prompt, any other value runs
	 * the paypal checks; it changes only in onTabSelected.
	 */
	int g_nCurrentTab = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("mealapp", "onCreate MyJouleFragment");
        super.onCreate(savedInstanceState);

		// The database is created lazily and kept in a global, so other screens that already
		// opened it are reused here.
		if (JouleeatGlobal.jDB == null)
			JouleeatGlobal.jDB = new JouleeatDB(this);
	    account = JouleeatGlobal.jDB.getActiveAccount();
	    Log.d("mealapp", "ID : "+account.UserID);

        // Both extras are read with a cast to String; when there are no extras both fields keep
        // their previous values (null on first use).
        Bundle b = getIntent().getExtras();
        if(b != null) {
        	mTotalFunds = (String)b.get("funds");
        	mRealName = (String)b.get("real_name");
			Log.d("mealapp", "mRealName "+mRealName);
        }
        
        mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);

        // Hides the parent of the home icon view so only the custom action bar layout shows.
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);

		// custom actionbar layout.
        mActionBar.setCustomView(R.layout.joule_actionbar);

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText("ddddd" + mTotalFunds + "fffff");

		// The back button finishes with the same transition animations as onBackPressed, so both
		// exits look alike.
		ImageButton xButton = (ImageButton)findViewById(R.id.noti_action);
		xButton.setImageResource(R.drawable.back);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				TransactionActivity.this.finish();
				TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);

            }
        });

		ImageButton reqButton = (ImageButton)findViewById(R.id.upload_action);
		reqButton.setImageResource(R.drawable.send_btn);

        reqButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
				// The four bank fields are checked on every tab. They are static and are only
				// assigned in BankTab.onCreate. An amount that is not whole digits (e.g. "12,000")
				// counts as not filled in.
				if (bankEdit.getText().toString().length() == 0||bankNameEdit.getText().toString().length() == 0||bankAccountEdit.getText().toString().length() == 0||!bankAmountEdit.getText().toString().matches("[0-9]{1,18}"))
				{
					// Each failed check shows a short AppMsg notice with the same style and then
					// returns, so nothing is sent.
					String Msg = "asdfasfadfasd";
					AppMsg.Style style = new AppMsg.Style(2000, R.color.pink); //R.color.XXX adjusts the background color.
					AppMsg appMsg = AppMsg.makeText(TransactionActivity.this, Msg, style);
					appMsg.show();
				} else if ( g_nCurrentTab == 0 ) {
					// Amounts and funds are parsed as whole longs; funds that are missing or not
					// whole digits count as short. With funds 25000, an amount of 12000 passes,
					// 30000 fails this check and 9000 fails the minimum below.
					if ( !String.valueOf(mTotalFunds).matches("[0-9]{1,18}") || Long.parseLong(mTotalFunds) < Long.parseLong(bankAmountEdit.getText().toString()) ) {
						String Msg = "agsdhasdghjlfj";
						AppMsg.Style style = new AppMsg.Style(2000, R.color.pink); //R.color.XXX adjusts the background color.
						AppMsg appMsg = AppMsg.makeText(TransactionActivity.this, Msg, style);
						appMsg.show();
					} else if ( 10000 > Long.parseLong(bankAmountEdit.getText().toString())) {
						String Msg = "10,000dfkfg";
						AppMsg.Style style = new AppMsg.Style(2000, R.color.pink); //R.color.XXX adjusts the background color.
						AppMsg appMsg = AppMsg.makeText(TransactionActivity.this, Msg, style);
						appMsg.show();
					} else {
						
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);				        
				        // Prompts the user for a password
			            final EditText input = new EditText(TransactionActivity.this);
			            input.setHint("dffgjdfkdffg");
			            // The class and password variation are combined so the entered text is
			            // masked.
			            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
				  
				        dialogBuilder.setView(input);
				        dialogBuilder.setTitle("dgjhdffghdfhg");
				        dialogBuilder.setMessage("");
				  
				        // The negative button has no listener, so it only closes the dialog.
				        dialogBuilder.setNegativeButton("ddd", null);
				        dialogBuilder.setPositiveButton("fff", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
				                  // Passwords shorter than 6 characters close the dialog without
				                  // sending; for example, "abc12" does nothing and "abc123" calls
				                  // Trans.
				                  if ( input.getText().toString().length() >= 6 )
				                	  Trans(input.getText().toString());
				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
						
					}
				
				} else {
					// The paypal branch compares funds with the paypal amount field and then
					// applies the same 10000 minimum as the bank branch.
					if ( Long.parseLong(mTotalFunds) < Long.parseLong( paypalAmountEdit.getText().toString() ) ) {
						String Msg = "dddddddddddd";
						AppMsg.Style style = new AppMsg.Style(2000, R.color.pink); //R.color.XXX adjusts the background color.
						AppMsg appMsg = AppMsg.makeText(TransactionActivity.this, Msg, style);
						appMsg.show();
					} else if ( 10000 > Long.parseLong(paypalAmountEdit.getText().toString())) {
						String Msg = "ffffffffffffffffffffffffffff";
						AppMsg.Style style = new AppMsg.Style(2000, R.color.pink); //R.color.XXX adjusts the background color.
						AppMsg appMsg = AppMsg.makeText(TransactionActivity.this, Msg, style);
						appMsg.show();
					} else {
						
						// The session key is read here so it can be appended to the query string
						// together with the account ID, paypal email and amount.
						PersistentSession session = new PersistentSession(TransactionActivity.this);
						String session_key = session.GetSession();
						
						String s = URL + "?email="+account.UserID+"&name_or_email="+paypalEmailEdit.getText().toString()+"&amount="+paypalAmountEdit.getText().toString()+"&transaction_type=paypal&session_key="+session_key;
					}
				}
            }
            
        });
        
		// The tab host below is looked up in this layout, so setContentView must come before
		// findViewById for the tabhost.
		setContentView(R.layout.joule_trans);

        
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Intent-based tab content needs the local activity manager, so setup must receive it
		// before addTab.
		mTabHost.setup(getLocalActivityManager());
        
		// BankTab runs as a child activity of this one and fills the static bank fields when it is
		// created.
		Intent bankIntent = new Intent(this, BankTab.class);
		bankIntent.putExtra("totalfunds", mTotalFunds);
        mTabHost.addTab(mTabHost.newTabSpec("1")
                .setIndicator("ddddddddddddd")
                        .setContent(bankIntent));  
    	TabWidget tabw = mTabHost.getTabWidget();
		View tabLayout = tabw.getChildAt(0);
    	// The layout height is given in pixels, so the first tab indicator is 80 pixels tall
    	// whatever the screen density.
    	tabLayout.getLayoutParams().height=80;

    }
    
	 

    

    
    /**
     * Runs the network request off the UI thread and shows one dialog for the result; every
     * dialog's OK button finishes the activity.
     */
    public void Trans(String passwd) {
       	
        final String reqPass = passwd;
		Thread action = new Thread() {
			public void run() {
				// The thread needs a Looper so the dialogs built on it can create their handlers;
				// Looper.loop at the end then blocks this thread to process their messages.
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				try {
					final int nRet = TransReq(reqPass);
					// The result codes 0 to 3 each have their own dialog text; -1 and any other
					// value fall through to the last dialog.
					if ( nRet == 0 ) {

				        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
				        dialogBuilder.setTitle("asdgasf");
				        dialogBuilder.setMessage("asdg");
				  
				        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
								TransactionActivity.this.finish();
								TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
					} else 	if ( nRet == 1 ) {

				        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
				        dialogBuilder.setTitle("asgdasf");
				        dialogBuilder.setMessage("asdgasdfasdfs");
				  
				        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
								TransactionActivity.this.finish();
								TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
					} else 	if ( nRet == 2 ) {

				        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
				        dialogBuilder.setTitle("asdfasdgasdfasdf");
				        dialogBuilder.setMessage("asdgasdfasdf");
				  
				        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
								TransactionActivity.this.finish();
								TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
					} else 	if ( nRet == 3 ) {

				        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
				        dialogBuilder.setTitle("hfghsdfg");
				        dialogBuilder.setMessage("asdfasgsd");
				  
				        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
								TransactionActivity.this.finish();
								TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
					} else {

				        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
				        dialogBuilder.setTitle("ghjkghjjk");
				        dialogBuilder.setMessage("ghhjkghjk");
				  
				        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				              public void onClick(DialogInterface dialog, int whichButton) {
				                
								TransactionActivity.this.finish();
								TransactionActivity.this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);				                
				              }
				            });
				  
				        dialogBuilder.setCancelable(true);
				        dialogBuilder.create().show();
					}
				} catch (Exception ex) {
					Log.e(ex.getClass().getName(), ex.getMessage());
				}
				Looper.loop(); //Loop in the message queue
			}
		};
		action.start();
    }

    /**
     * Sends the bank form as multipart/form-data and returns 0 to 3 for the result codes found in
     * the reply, or -1 when none is found; any exception is logged and rethrown.
     */
    public int TransReq(String pass) throws Exception {
    	try{
    		  DataOutputStream dos = null;
    		  String lineEnd = "\r\n";
    		  String twoHyphens = "--";
    		  // Fixed boundary; each part below starts with CRLF, two hyphens, the boundary and
    		  // CRLF, then a Content-Disposition header, a blank line and the UTF-8 value.
    		  String boundary =  "*****";

      		  URL url = new URL(URL);
      		  HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      		// Allow Inputs & Outputs
    		  conn.setDoInput(true);
      		  conn.setDoOutput(true);
      		  conn.setUseCaches(false);

      		  // Enable POST method
      		  conn.setRequestMethod("POST");

      		  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
      		  dos = new DataOutputStream( conn.getOutputStream() );
              
              PersistentSession session = new PersistentSession(this);
              // The stored session key is the first form part, ahead of the bank fields and the
              // password.
              String session_key = session.GetSession();            

  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "session_key" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			dos.write(session_key.getBytes("UTF-8"));

  			// param is text <= 1
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "bank" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			// The bank values are read from the static fields that BankTab assigned, so that tab
  			// must have been created first.
  			dos.write(bankEdit.getText().toString().getBytes("UTF-8"));

  			// param is text <= 2
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "name_or_email" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			dos.write(bankNameEdit.getText().toString().getBytes("UTF-8"));
  			
  			// param is text <= 3
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "account" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			dos.write(bankAccountEdit.getText().toString().getBytes("UTF-8"));
  			
  			// param is text <= 4
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "amount" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			dos.write(bankAmountEdit.getText().toString().getBytes("UTF-8"));
  			
  			// param is text <= 5
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "transaction_type" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			// The transaction type is always sent as "bank" from this method, whichever tab is
  			// current.
  			dos.write("bank".getBytes("UTF-8"));
  			
			// param is text <= 6
  			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
  			dos.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + lineEnd);
  			dos.writeBytes(lineEnd);
  			dos.write(pass.getBytes("UTF-8"));


			dos.writeBytes(lineEnd);
			// The closing delimiter adds two trailing hyphens after the boundary, which ends the
			// multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			//Setup Response
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));            
            StringBuilder s= new StringBuilder();
            String sResponse;
            // readLine drops line breaks, so the reply lines are joined directly; the result
            // markers are still found as long as each sits on a single line.
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse);
            }

  			dos.flush();
		 	dos.close();
        
            Log.i("mealapp", "Response: "+s.toString());   
    		  // The codes are tested in the order 00, 01, 02, 03, so a reply containing
    		  // result="02" returns 2, and one with no marker returns -1.
    		  return (s.toString().contains("result=\"00\"")?0:s.toString().contains("result=\"01\"")?1:s.toString().contains("result=\"02\"")?2:s.toString().contains("result=\"03\"")?3:-1);
    		} catch (Exception ex) {
    			Log.e(ex.getClass().getName(), ex.getMessage());
    			throw ex;            	
    		}
    
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("mealapp", "onTabUnselected ");

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("mealapp", "onTabSelected " + tab.getPosition());
		// The tab position is stored for the send button, which uses it to choose the bank or
		// paypal checks.
		g_nCurrentTab = tab.getPosition();

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("mealapp", "onTabReselected ");

    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
    
    /**
     * Paypal form activity; it only sets its labels and assigns the two static paypal fields used
     * by the send button.
     */
    public static class PaypalTab extends Activity {
    	
    	/** Returns a new instance of this tab. */
        public static PaypalTab newInstance(){
    		return new PaypalTab();
    	}

		/** Called when the activity is first created. */
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.trans_paypal);

		    TextView textview1 = (TextView)findViewById(R.id.textView1);
			textview1.setText("PayPal");
			textview1.setTextSize(18);
		    TextView textview2 = (TextView)findViewById(R.id.textView2);
			textview2.setText("Amount");
			textview2.setTextSize(18);
					
			// These fields stay null until this activity's onCreate runs.
			paypalEmailEdit = (EditText)findViewById(R.id.editText1);
			paypalAmountEdit = (EditText)findViewById(R.id.editText2);

		    
		}
    	
    }
    
    /**
     * Bank form activity hosted in the first tab; its onCreate assigns the four static bank fields
     * that the outer activity validates and sends.
     */
    public static class BankTab extends Activity {
    	
    	/** Returns a new instance of this tab. */
        public static BankTab newInstance(){
    		return new BankTab();
    	}

		/** Called when the activity is first created. */
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.trans_bank);

		    TextView textview1 = (TextView)findViewById(R.id.textView1);
			textview1.setText("jjj");
			textview1.setTextSize(18);
		    TextView textview2 = (TextView)findViewById(R.id.textView2);
			textview2.setText("kkkk");
			textview2.setTextSize(18);
		    TextView textview3 = (TextView)findViewById(R.id.textView3);
			textview3.setText("llll");
			textview3.setTextSize(18);
		    TextView textview4 = (TextView)findViewById(R.id.textView4);
			textview4.setText("tttt");
			textview4.setTextSize(18);

					
			bankEdit = (EditText)findViewById(R.id.editText1);
			bankNameEdit = (EditText)findViewById(R.id.editText2);
			// The name field is filled from the real name passed to the outer activity and
			// disabled, so the sent name_or_email value cannot be edited here.
			bankNameEdit.setText(mRealName);
			bankNameEdit.setEnabled(false);
			bankAccountEdit = (EditText)findViewById(R.id.editText3);
			bankAmountEdit = (EditText)findViewById(R.id.editText4);
		    
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Asks for the soft keyboard with SHOW_IMPLICIT so the user can start typing into the
			// first bank field.
			imm.showSoftInput(bankEdit, InputMethodManager.SHOW_IMPLICIT);
			
		    
		}
    	
    }
    
    /**
     * Builds an Apache HTTP client that uses HTTP/1.1 and UTF-8, registers http on port 80 and
     * https on port 443 with the default SSL socket factory, and pools connections with a
     * thread-safe manager. If any step throws, a plain DefaultHttpClient is returned instead.
     */
    public DefaultHttpClient getNewHttpClient(){
    	try{

	        // Use the platform SSLSocketFactory with the system trusted CAs
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        // Set the new SSLSocketFactory as the default scheme
    		HttpParams params = new BasicHttpParams();
    		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

    		// Register the "http" and "https" scheme
    		SchemeRegistry registry = new SchemeRegistry();
    		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		registry.register(new Scheme("https", sf, 443));

    		// The thread-safe manager lets one client instance serve requests from several
    		// threads.
    		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

    		return new DefaultHttpClient(ccm, params);


    	} catch (Exception e) {
    		return new DefaultHttpClient();
    	}
    }

    @Override
	public void onPause() {
		// The pause and resume overrides only log and defer to the superclass.
		Log.d("mealapp", "onPause MyJouleFragment");
		super.onPause();
	}


	@Override
	public void onResume() {
		Log.d("mealapp", "onResume MyJouleFragment");
		super.onResume();
	}

}

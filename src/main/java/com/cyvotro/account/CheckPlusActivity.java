/*
 * Runs an identity check in a WebView, then turns its outcome into an activity result for the
 * caller. The auth page is loaded with all cookies cleared, and WebClient watches each URL for the
 * auth_success or auth_fail markers. On success, RequestTask copies the WebView's cookies into an
 * Apache HTTP client and fetches an XML reply in the background. ResponseProc maps the reply's
 * result code to RESULT_OK with req_num, or to RESULT_FIRST_USER with an error code, while back
 * navigation returns RESULT_CANCELED. The progress dialog pd is shared: onPageStarted creates it,
 * and the fail branch or RequestTask dismisses it, so a marker page must start loading before
 * either runs.
 */
package com.cyvotro.account;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckPlusActivity extends Activity {
    WebView webview;
	/**
	 * Stays null until a URL with a marker starts loading.
	 */
	ProgressDialog pd;	
	
    @SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkplus);

        Intent mIntent = getIntent();
		Bundle extra = mIntent.getExtras();
		// The launching intent must carry extras with a String "note"; without extras or without
		// the note, the lines below throw a NullPointerException.
		String note = (String)extra.get("note");
		
		 ActionBar mActionBar = getActionBar();
         getActionBar().setDisplayShowTitleEnabled(true);
         mActionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
          mActionBar.setDisplayShowHomeEnabled(true);
         // Hides the container of the home icon so only the custom title view shows.
         View home = findViewById(android.R.id.home);
         ((View)home.getParent()).setVisibility(View.GONE);

         mActionBar.setCustomView(R.layout.joule_actionbar_nobutton);
         TextView tv = (TextView)findViewById(R.id.title);
         // An empty note leaves only the fixed title; any other note goes on a second line.
         if(note.length() > 0)
        	 tv.setText("a\n" + note);
         else
        	 tv.setText("a");

        // The sync manager must be created before getInstance is used here, in onResume and
        // onPause, and in the WebView callbacks.
        CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();	
		// Every check starts with no stored cookies, so a session from an earlier run is not sent.
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().setAcceptCookie(true);   
		
	     webview = (WebView) findViewById(R.id.webView1);
	     webview.setWebViewClient(new WebClient());

        // Page scripts can call processHTML under the name HTMLOUT; it only logs the text it
        // receives.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

	     WebSettings webSettings = webview.getSettings();
	     webSettings.setJavaScriptEnabled(true);	 			
	     
	     // Loading the auth page starts the flow, and WebClient reacts to each URL the page
	     // reaches.
	     webview.loadUrl("https://service.example/mobile/xml/auth/auth_main.php"); 
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key sets a CANCEL result and finishes; false is returned for every key, so
			// no key is reported as handled here.
			if(keyCode  == KeyEvent.KEYCODE_BACK) {
				Bundle bundle = new Bundle();
				bundle.putString("returnStatus", "CANCEL");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
			return false;
	}
    
    @Override
	public void onBackPressed() 
	{
    	super.onBackPressed();
    	// Sends the caller the same CANCEL result as the back key does in onKeyDown.
    	Bundle extra = new Bundle();
		Intent mIntent = new Intent();
    	extra.putString("returnStatus", "CANCEL");
    	mIntent.putExtras(extra);
		setResult(RESULT_CANCELED, mIntent); 
		finish();
	}
    
    class WebClient extends WebViewClient {
    	 /**
    	  * Loads every link in this same WebView and reports it as handled, so no link opens
    	  * elsewhere.
    	  */
    	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		 Log.d("cookie", "shouldOverrideUrlLoading " + url);
    	     view.loadUrl(url);
    	     return true; 
    	 }
    	 
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	// Any SSL error cancels the load instead of proceeding with it.
        	handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d("web", "onPageStarted " + url); 
        	
            // Both markers end the check: the page is hidden and a spinner that can't be cancelled
            // covers the screen while the result is handled.
            if(url.contains("auth_success") || url.contains("auth_fail"))
            {
            	pd = ProgressDialog.show( CheckPlusActivity.this, "Loading", "", true, false);
            	view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	Log.d("cookie", "onPageFinished " + url); 
        	
        	// Flushes cookies set by the auth pages so that RequestTask can read them back from
        	// CookieManager.
        	CookieSyncManager.getInstance().sync();
        	 
        	// On success the dialog stays open until RequestTask finishes the real-name request.
        	if(url.contains("auth_success"))
            {
            	Log.d("web", "AUTH_SUCCESS");
            	 
            	String ReqURL = "https://service.example/mobile/xml/auth/get_realname_info.php";
            	new RequestTask().execute(ReqURL);         
            }
            else if(url.contains("auth_fail"))
            {
            	Log.d("web", "AUTH_FAIL"); 
            	
            	// Dismisses the dialog that onPageStarted opened for this same URL.
            	pd.dismiss();
            	
            	Bundle bundle = new Bundle();
				bundle.putString("returnStatus", "CANCEL");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// Failure returns RESULT_FIRST_USER, so the caller can tell it apart from a back
				// press, which returns RESULT_CANCELED.
				setResult(RESULT_FIRST_USER, mIntent);
				finish();
            }
        }
        
	    // Stylesheets are served from the bundled asset instead of the network
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	Log.d("web", "shouldInterceptRequest " + url);
	        // Any URL that contains ".css" anywhere, query strings included, gets the bundled
	        // style.css.
	        if (url.contains(".css")) {
	            return getCssWebResourceResponseFromAsset();
	        } else {
	            return super.shouldInterceptRequest(view, url);
	        }
	    }
	    private WebResourceResponse getCssWebResourceResponseFromAsset() {
	        try {
	            // A missing asset yields null, which lets the WebView fetch the stylesheet over
	            // the network as usual.
	            return getUtf8EncodedCssWebResourceResponse(getAssets().open("style.css"));
	        } catch (IOException e) {
	            return null;
	        }
	    }

	    private WebResourceResponse getUtf8EncodedCssWebResourceResponse(InputStream data) {
	        // Hands the WebView the stream opened from the assets for it to read.
	        return new WebResourceResponse("text/css", "UTF-8", data);
	    }
    }
    
    final class MyJavaScriptInterface {
        public void processHTML(String html) {
        	Log.d("web", "processHTML " + html);
        } 
    }

    @Override
	protected void onResume()
	{
	    super.onResume();
	    // Cookie syncing runs only while the activity is in the foreground.
	    CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    CookieSyncManager.getInstance().stopSync();
	    // Forces one last flush after syncing stops, so cookies are stored before the activity is
	    // paused.
	    CookieSyncManager.getInstance().sync();
	}
	
    public class RequestTask extends AsyncTask<String, String, String>{
    	@Override
        protected String doInBackground(String... uri) {
   			Log.d("web", "before getNewHttpClient");
   			DefaultHttpClient httpclient = getNewHttpClient();
   			Log.d("web", "after getNewHttpClient");
   			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
   					CookiePolicy.BROWSER_COMPATIBILITY);
   			Log.d("web", "after setParameter");
   			
   			// Carry the WebView's cookies (the session among them) over to the HTTP client; it may
   			// hold none for the host
   			String cookie_string = CookieManager.getInstance().getCookie("https://service.example");
   			Log.d("web", "cookie: " + cookie_string);

   			// A null cookie string gives an empty array, and then no cookies are added. Example:
   			// "A=1; B=x=y" splits into "A=1" and " B=x=y"; after trim and the split below, these
   			// give A with value 1 and B with value x=y.
   			String splitValue[] = cookie_string == null ? new String[0] : cookie_string.split(";");
   			CookieStore cookieStore = httpclient.getCookieStore();
   			for (int i = 0; i < splitValue.length; i++) {
   				Log.d("cookie", "splitValue[" + i + "]" + splitValue[i]);
   				// Split at the first '=' only, so a value that holds '=' stays whole
   				String keyValue[] = splitValue[i].trim().split("=", 2);
   				String key = keyValue[0];
   				// A part with no '=' becomes a cookie with that name and an empty value.
   				String value = "";
   				if(keyValue.length > 1)
   					value = keyValue[1];
   				Log.d("cookie", "KEY " + key + " VALUE " + value);
   				BasicClientCookie newCookie = new BasicClientCookie(key, value);
   				// Sets the domain and the root path so the client sends each cookie with requests
   				// to that host.
   				newCookie.setDomain("service.example");
   				newCookie.setPath("/");
   				cookieStore.addCookie(newCookie);
   			}
   			httpclient.setCookieStore(cookieStore);
   			Log.d("cookie", "SENDED " + httpclient.getCookieStore().getCookies().toString());
   			
            try {
                HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 returns a body; any other status closes the content stream and
                // turns into an IOException, which the catch below handles.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // Decodes the bytes with the platform's default charset.
                    String responseString = out.toString();
                    pd.dismiss();
                    return responseString;
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            	pd.dismiss();
            } catch (IOException e) {
            	pd.dismiss();
            }
            pd.dismiss();
            // Returns null on any non-200 status or I/O failure, and ResponseProc then throws on
            // Result and finishes with error "0".
            return null;
        }
     
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so ResponseProc can call setResult and finish from here.
            ResponseProc(result);
        }
    }
    
	private void ResponseProc(String Result) {
		try {
			Log.d("web", Result);
			// Searches the raw text for the code before any parsing, and only code 00 is parsed as
			// XML. Example: a reply containing result="01" gives error "1" with RESULT_FIRST_USER,
			// and any code other than 00, 01 or 02 gives error "0".
			if (Result.toString().contains("result=\"00\"")) {
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(Result);
				NodeList nl = doc.getElementsByTagName("get_realname_info");
				// Takes only the first get_realname_info element; if there is none, e is null and
				// the catch below finishes with error "0".
				Element e = (Element) nl.item(0);
				String req_num = parser.getValue(e, "req_num");				
				
				Log.d("web", "req_num: " + req_num);

				Bundle bundle = new Bundle();
				bundle.putString("req_num", req_num);
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// This is the only branch that returns RESULT_OK, and it carries req_num.
				setResult(RESULT_OK, mIntent);
				finish();
			} else if (Result.toString().contains("result=\"01\"")) {
				Bundle bundle = new Bundle();
				bundle.putString("error", "1");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_FIRST_USER, mIntent);
				finish();
			} else if (Result.toString().contains("result=\"02\"")) {
				Bundle bundle = new Bundle();
				bundle.putString("error", "2");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_FIRST_USER, mIntent);
				finish();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("error", "0");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_FIRST_USER, mIntent);
				finish();
			}
		} catch (Exception e) {
			Log.e("web", "Error in network call", e);	
			// Any exception while reading or parsing gives the same result as an unknown code.
			setResult(RESULT_FIRST_USER, new Intent().putExtra("error", "0"));
			finish();
		} 	
	}

	/**
	 * Builds a client for HTTP/1.1 with UTF-8 content, using a thread-safe connection manager for
	 * http on port 80 and https on port 443; if any step throws, a default client is returned
	 * instead.
	 */
	public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient httpclient;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// Accepts a host name that matches the certificate under the browser-compatible rules.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpclient = new DefaultHttpClient(ccm, params);

			httpclient.getCookieStore().getCookies();

		} catch (Exception e) {
			httpclient = new DefaultHttpClient();
			httpclient.getCookieStore().getCookies();
		}
		return httpclient;
	}
}

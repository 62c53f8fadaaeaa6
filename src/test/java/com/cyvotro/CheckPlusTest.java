package com.cyvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvotro.account.CheckPlusActivity;
import com.cyvotro.stub.StandInServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The real-name check. Robolectric's WebView loads nothing, so the run plays the page: it
 * fetches what the WebView was sent to with the WebView's cookies, and calls the activity's
 * WebViewClient back with the page it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPlusTest {
	StandInServer server;

	@Before
	public void signIn() {
		server = Seed.signIn(RuntimeEnvironment.getApplication());
	}

	static CheckPlusActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPlusActivity.class).putExtra("note", "for a transfer");
		return Robolectric.buildActivity(CheckPlusActivity.class, intent).setup().get();
	}

	/** One GET as the WebView makes it (its cookies sent, those set kept); the page it leads to. */
	static String load(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// One hop only: each reply's Set-Cookie is stored, and the Location is returned as the
		// page it leads to.
		c.setInstanceFollowRedirects(false);
		String cookie = CookieManager.getInstance().getCookie(url);
		// Set before getHeaderField below, which sends the request.
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (c.getHeaderField("Set-Cookie") != null) CookieManager.getInstance().setCookie(url, c.getHeaderField("Set-Cookie"));
		String to = c.getHeaderField("Location");
		return to == null ? url : new URL(new URL(url), to).toString();
	}

	/** The form page, then the form sent with name and birth; the page it ends on. */
	static String fill(CheckPlusActivity a, String name, String birth) throws IOException {
		String form = load(shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
		// Only spaces are encoded: "Alice Kim" is sent as "Alice+Kim".
		return load(form + "?name=" + name.replace(" ", "+") + "&birth=" + birth);
	}

	/** The WebView reports the page it landed on; waits for the activity's answer. */
	static void land(CheckPlusActivity a, String url) {
		WebView web = (WebView) a.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both callbacks in the order the WebView calls them.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		Seed.await(a::isFinishing);
	}

	@Test
	public void aPassedCheckReturnsItsReqNum() throws IOException {
		CheckPlusActivity a = open();
		land(a, fill(a, "Alice Kim", "19900101"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("REQ000001", shadowOf(a).getResultIntent().getStringExtra("req_num"));
	}

	@Test
	public void errorsTheFailurePageAndBack() throws IOException {
		// 01: the server no longer holds the check (it restarted); 02: the name is another member's
		CheckPlusActivity a = open();
		String page = fill(a, "Alice Kim", "19900101");
		// The reset drops the pending check, so landing on its page gives 01.
		server.reset();
		land(a, page);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("error"));

		a = open();
		land(a, fill(a, "Bob Lee", "19850505"));
		assertEquals("2", shadowOf(a).getResultIntent().getStringExtra("error"));

		a = open();
		// A four-digit birth is not accepted; the check ends as cancelled.
		land(a, fill(a, "Alice Kim", "1990"));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals("CANCEL", shadowOf(a).getResultIntent().getStringExtra("returnStatus"));

		// the success page without the check's cookie (the form never loaded): 01
		a = open();
		land(a, "https://service.example/mobile/xml/auth/auth_success.php");
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("error"));

		// the request fails (the server answers 404): 0
		a = open();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://service.example/mobile/xml/auth/auth_success.php", null);
		// The request runs directly against a page that answers 404.
		a.new RequestTask().execute("https://service.example/mobile/xml/auth/no_such_page.php");
		Seed.await(a::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals("0", shadowOf(a).getResultIntent().getStringExtra("error"));

		a = open();
		// Back needs both down and up to reach the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals("CANCEL", shadowOf(a).getResultIntent().getStringExtra("returnStatus"));
	}
}

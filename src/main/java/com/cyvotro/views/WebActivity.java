/*
 * Loads one fixed address into a WebView, under a custom action bar whose back button finishes the
 * screen.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvotro.R;

/**
 * Use points: the points site in a WebView (PointFragment opens the same address in the
 * browser); its links stay in the view.
 */
public class WebActivity extends Activity {

	final static String URL = "http://www.points.example";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The action bar's custom view is set before setContentView, and its title and back button
		// are looked up there.
		setActionBar();
		setContentView(R.layout.web);

		WebView webView = (WebView)findViewById(R.id.webview);
		// Without a WebViewClient set, tapping a link would hand the address to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(URL);
	}

	public void setActionBar(){
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.joule_actionbar2);

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.UsePoints));

		ImageButton xButton = (ImageButton)findViewById(R.id.close_action);
		xButton.setImageResource(R.drawable.back);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Shows one example image full screen. onCreate sets up a custom action bar with a title and a
 * close button, then loads the image named by the launching intent's "ex_image" extra into a
 * SmartImageView, from a fixed base URL. Closing with the button or with Back plays the same
 * slide-down exit animation.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.R;
import com.cyvotro.images.SmartImageView;

public class ExImageActivity extends Activity {
	static final String IMAGE_BASE_URL = "https://photos.example/mobile/ex_images/";
	ActionBar mActionBar;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fol", "onCreate NoticeActivity");
		
		super.onCreate(savedInstanceState);
		
		mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		// Passing DISPLAY_SHOW_CUSTOM alone replaces every display option, so the title flag set
		// just above is cleared. The next line turns the home flag back on.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);
		// hide default icon
		View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
	
		// assign custom action bar view
		mActionBar.setCustomView(R.layout.joule_actionbar2);
		
		// title and close_action are looked up before setContentView, so they are found in the
		// custom action bar view and not in the ex_image layout.
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(getResources().getString(R.string.exImage));
		
		ImageButton xButton = (ImageButton) findViewById(R.id.close_action);
		xButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();				
				// Called after finish() so the exit uses these animations instead of the default
				// transition.
				overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
			}
		});
								
		// The launching intent must carry extras with an "ex_image" string. That string is
		// appended to IMAGE_BASE_URL, so "a.jpg" gives IMAGE_BASE_URL + "a.jpg".
		String ex_image = (String) getIntent().getExtras().get("ex_image");
		
		
		setContentView(R.layout.ex_image);
		
		SmartImageView imageView = (SmartImageView)findViewById(R.id.imageView1); 
		String image_url = IMAGE_BASE_URL + ex_image;
		Log.d("cyvotro", "URL "+image_url);
		
		imageView.setImageUrl(image_url);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
	}
	


}

/*
 * Shows one question-and-answer pair, taken from the launching intent's "ask" and "answer" extras,
 * under a custom action bar titled "FAQ". The title and close button are looked up before
 * setContentView, so they resolve to views inside the action bar's custom layout. Both the close
 * button and the system back key leave with the same pair of transition animations.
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

public class NoticeDetailActivity extends Activity{
	ActionBar mActionBar;
	
	@Override
	public void onCreate(Bundle savedinstState) {
		Log.d("fol", "onCreate NoticeActivity");
		super.onCreate(savedinstState);

		Bundle extras = getIntent().getExtras();

		mActionBar = getActionBar();
		getActionBar().setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowHomeEnabled(true);
		
		// Hides the parent of the home icon view so only the custom bar layout shows at the left.
		View home = findViewById(android.R.id.home);
	    ((View)home.getParent()).setVisibility(View.GONE);
		
		mActionBar.setCustomView(R.layout.joule_actionbar2);
		TextView title = (TextView)findViewById(R.id.title);

		title.setText("FAQ");
		
		ImageButton b = (ImageButton)findViewById(R.id.close_action);
		b.setImageResource(R.drawable.back);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
			}
		});
		
		// Runs after the bar views are bound, so the later lookups find the body's title and
		// answer views.
		setContentView(R.layout.notice_detail);
		
		TextView joule_title = (TextView)findViewById(R.id.joule_title);
		joule_title.setText((String)extras.get("ask"));
		
		TextView joule_desc = (TextView)findViewById(R.id.joule_desc);
		joule_desc.setText((String)extras.get("answer"));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
}

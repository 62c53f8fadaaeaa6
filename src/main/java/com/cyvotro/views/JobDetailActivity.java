package com.cyvotro.views;

import android.app.Activity;

public class JobDetailActivity extends Activity {

	public void ApplyListRefresh() {
	}
}

package com.cyvotro.views;

import android.app.Activity;

public class WebActivity extends Activity {
}

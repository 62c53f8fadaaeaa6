package com.cyvotro.views;

import android.app.Activity;

public class OriginalViewActivity extends Activity {
}

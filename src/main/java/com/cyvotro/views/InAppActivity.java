package com.cyvotro.views;

import android.app.Activity;

public class InAppActivity extends Activity {
}

package com.cyvotro.views;

import android.app.Activity;

public class ApplyActivity2 extends Activity {
}

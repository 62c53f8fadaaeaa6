package com.cyvotro.views;

import android.app.Activity;

public class PasswordChangeActivity extends Activity {
}

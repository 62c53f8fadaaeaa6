package com.cyvotro.views;

import android.app.Activity;

public class UserListActivity extends Activity {
}

package com.devspark.appmsg;

// Stand-in for the AppMsg library (com.devspark.appmsg), only the members the app calls: a coloured
// bar with the text, shown at the top of the activity's content and removed after the duration.

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AppMsg {

	private final Activity mActivity;
	private final CharSequence mText;
	private final Style mStyle;

	private AppMsg(Activity activity, CharSequence text, Style style) {
		mActivity = activity;
		mText = text;
		mStyle = style;
	}

	public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
		return new AppMsg(activity, text, style);
	}

	public void show() {
		final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		final TextView bar = new TextView(mActivity);
		bar.setText(mText);
		bar.setTextColor(Color.WHITE);
		bar.setGravity(Gravity.CENTER);
		bar.setPadding(16, 16, 16, 16);
		bar.setBackgroundColor(mActivity.getResources().getColor(mStyle.background));
		// Bars show at once and may stack; the library queues them and shows one at a time.
		content.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				content.removeView(bar);
			}
		}, mStyle.duration);
	}

	public static class Style {
		final int duration;
		final int background;

		// duration in milliseconds; background is a colour resource id
		public Style(int duration, int background) {
			this.duration = duration;
			this.background = background;
		}
	}
}

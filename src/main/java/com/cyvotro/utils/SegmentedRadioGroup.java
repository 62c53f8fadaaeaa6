package com.cyvotro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup for segmented buttons, declared in layouts.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		// Layout inflation calls this (Context, AttributeSet) constructor.
		super(context, attrs);
	}
}

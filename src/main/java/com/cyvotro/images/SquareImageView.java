package com.cyvotro.images;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SmartImageView whose height always equals its width, for the cells of the photo grids.
 */
public class SquareImageView extends SmartImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measurement fixes the width; the height is then set to the same value,
		// whatever the height spec asked for.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}

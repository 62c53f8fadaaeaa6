package com.cyvotro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The market tab's photo grid, as declared in its layout. It adds nothing to GridView.
 */
public class HeaderGridView extends GridView {

	/**
	 * The layout inflater builds this view through this two-argument constructor.
	 */
	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.cyvotro.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red rounded count shown over a corner of a target view. The target is wrapped in a
 * FrameLayout that takes its place in its parent; the badge starts hidden. A null target leaves
 * the badge unattached.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int badgePosition = POSITION_TOP_RIGHT;

	/** A badge broadcast's "count" extra as a number, or null when it is missing or not one. */
	public static Integer count(String Count) {
		try {
			return Integer.valueOf(Count);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public BadgeView(Context context, View target) {
		super(context);

		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		// Radius and padding are in dp: at density 2, 8 dp is 16 px and 5 dp is 10 px.
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		int pad = (int) (5 * density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);

		if (target != null) {
			attachTo(target);
		}
	}

	private void attachTo(View target) {
		FrameLayout container;
		ViewGroup parent = (ViewGroup) target.getParent();
		// The tag marks wrappers made by this class, so a second badge on the same target reuses
		// the wrapper instead of nesting another one.
		if (parent instanceof FrameLayout && parent.getTag() == BadgeView.class) {
			// Already wrapped by an earlier badge: that badge is replaced by this one.
			container = (FrameLayout) parent;
			// Goes backwards so that removing a child does not shift the indexes still to be
			// visited.
			for (int i = container.getChildCount() - 1; i >= 0; i--) {
				if (container.getChildAt(i) instanceof BadgeView) container.removeViewAt(i);
			}
		} else {
			container = new FrameLayout(getContext());
			container.setTag(BadgeView.class);
			// The wrapper takes the target's index and layout params, so it sits where the target
			// was. The target must leave its parent before it can be added to the wrapper.
			if (parent != null) {
				int index = parent.indexOfChild(target);
				ViewGroup.LayoutParams lp = target.getLayoutParams();
				parent.removeView(target);
				parent.addView(container, index, lp);
			}
			// The target is added before the badge, so the badge is drawn on top of it.
			container.addView(target);
		}
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
	}

	private int gravity() {
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			return Gravity.TOP | Gravity.LEFT;
		case POSITION_BOTTOM_LEFT:
			return Gravity.BOTTOM | Gravity.LEFT;
		case POSITION_BOTTOM_RIGHT:
			return Gravity.BOTTOM | Gravity.RIGHT;
		// Any other value, 2 included, puts the badge top right.
		default:
			return Gravity.TOP | Gravity.RIGHT;
		}
	}

	/** 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
	public void setBadgePosition(int position) {
		badgePosition = position;
		// Only a badge already in its FrameLayout has params to update; an unattached badge just
		// stores the value.
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.gravity = gravity();
			// setLayoutParams requests a new layout, so the new gravity takes effect.
			setLayoutParams(lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}

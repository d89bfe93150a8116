// Stand-in for the SlidingMenu library, which no registry serves: a menu view behind the
// activity's content, which slides aside to show it. Written for this app.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;
	private int behindOffset;
	private boolean menuShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		shadow = new View(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A tap on the content while the menu shows closes the menu.
		above.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				if (menuShowing) {
					showContent();
					return true;
				}
				return false;
			}
		});
	}

	/** Only a menu on the left is offered. */
	public void setMode(int mode) {
	}

	/** The content takes its own touches; the menu opens with toggle and showMenu. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Moves the activity's content above the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		above.setBackgroundColor(0xFFFFFFFF);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Width of the content that stays in sight while the menu shows. */
	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setShadowWidthRes(int dimenRes) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setShadowDrawable(int drawableRes) {
		shadow.setBackgroundResource(drawableRes);
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu(true);
		}
	}

	/**
	 * animate is ignored and the content moves aside at once, where SlidingMenu would animate the
	 * slide.
	 */
	public void showMenu(boolean animate) {
		menuShowing = true;
		slide();
	}

	public void showContent() {
		menuShowing = false;
		slide();
	}

	private void slide() {
		float offset = menuShowing ? Math.max(0, getWidth() - behindOffset) : 0;
		above.setTranslationX(offset);
		shadow.setTranslationX(offset - shadow.getLayoutParams().width);
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}
}

package com.obdarix.manga.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager that pages up and down: pages are laid out one below the other and a vertical drag is
 * handed to the pager as the horizontal drag it understands.
 */
public class VerticalViewPager extends ViewPager implements ChapterHeader {
	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The glow would follow the pager's horizontal axis, which does not match the vertical
		// paging.
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Cancels the horizontal slide and moves the page vertically by as much.
				page.setTranslationX(page.getWidth() * -position);
				// At position -1 the page above moves back one width and up one height.
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		// Before layout both sizes are 0, and the event passes through unchanged.
		if (width > 0 && height > 0) {
			// Scales so that a full-height drag counts as a full-width one. For example, at
			// 480x800, y 400 becomes x 240.
			event.setLocation(event.getY() / height * width, event.getX() / width * height);
		}
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A second swap restores the original point, because each swap scales one axis onto the
		// other.
		boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
		// The event goes on to the children with its own coordinates.
		swapAxes(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Not swapped back, because the event ends here.
		return super.onTouchEvent(swapAxes(event));
	}
}

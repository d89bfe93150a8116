/*
 * A plain ViewPager paging sideways; ViewPager's own methods already meet every ChapterHeader
 * method.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager that pages left and right.
 */
public class HorizontalViewPager extends ViewPager implements ChapterHeader {
	public HorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

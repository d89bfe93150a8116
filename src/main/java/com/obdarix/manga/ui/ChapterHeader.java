package com.obdarix.manga.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The pager that shows a chapter's pages, whichever way it pages.
 */
public interface ChapterHeader {
	/**
	 * Both pagers take these from ViewPager, so the reader can drive either one through this
	 * interface.
	 */
	void setPageMargin(int marginPixels);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void setAdapter(PagerAdapter adapter);

	void setCurrentItem(int item, boolean smoothScroll);
}

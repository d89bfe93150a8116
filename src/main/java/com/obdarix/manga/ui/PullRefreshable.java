package com.obdarix.manga.ui;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A chapter pager that can be pulled past its first or last page.
 */
public interface PullRefreshable {
	void setMode(PullToRefreshBase.Mode mode);

	void setRefreshListener(PullRefreshListener listener);

	/**
	 * The pager inside, used to set its adapter and page.
	 */
	ChapterHeader getRefreshableView();

	/**
	 * Ends the pull, once what it started is done.
	 */
	void finishRefresh();

	/**
	 * Called when a pull passes the first page or the last page.
	 */
	interface PullRefreshListener {
		void onPullFromStart();

		void onPullFromEnd();
	}
}

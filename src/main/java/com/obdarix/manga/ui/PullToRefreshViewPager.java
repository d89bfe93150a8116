/*
 * Wraps a HorizontalViewPager in the pull-to-refresh base so a sideways pull past the first or
 * last page is reported to a PullRefreshListener. The base asks isReadyForPullStart and
 * isReadyForPullEnd whether a pull may begin; each looks up the current page by its fragment tag
 * and that page's image viewer, and allows the pull only on the first or last page when the viewer
 * cannot scroll further in that direction. finishRefresh ends the refresh through
 * onRefreshComplete.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdarix.manga.fragments.TilePageFragment;
import com.lordalia.mangahere.R;

public class PullToRefreshViewPager extends PullToRefreshBase<HorizontalViewPager>
        implements PullRefreshable {

    public PullToRefreshViewPager(Context context) {
        super(context);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.HORIZONTAL;
    }

    @Override
    public void finishRefresh() {
        onRefreshComplete();
    }

    @Override
    public void setRefreshListener(final PullRefreshListener listener) {
        // The base's pull-down callback maps to onPullFromStart and its pull-up callback to
        // onPullFromEnd; with a null listener both do nothing.
        setOnRefreshListener(new OnRefreshListener2<HorizontalViewPager>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HorizontalViewPager> refreshView) {
                if (listener != null) {
                    listener.onPullFromStart();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HorizontalViewPager> refreshView) {
                if (listener != null) {
                    listener.onPullFromEnd();
                }
            }
        });
    }

    @Override
    protected HorizontalViewPager createRefreshableView(Context context, AttributeSet attrs) {
        return createPager(context, attrs);
    }

    protected HorizontalViewPager createPager(Context context, AttributeSet attrs) {
        HorizontalViewPager pager = new HorizontalViewPager(context, attrs);
        // A fixed id gives the pager a stable identity, which Android needs to save and restore a
        // view's state.
        pager.setId(R.id.pager);
        return pager;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        boolean ready = false;
        HorizontalViewPager pager = getRefreshableView();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter there is no last page to compare against, so no pull from the end.
        if (adapter != null) {
            int currItem = pager.getCurrentItem();
            if (currItem == (adapter.getCount() - 1)) {
                View page = pager.findViewWithTag(TilePageFragment.tagForPosition(currItem));
                if (page != null) {
                    View viewer = page.findViewById(R.id.image_viewer);
                    if (viewer != null) {
                        // canScrollHorizontally(1) asks about scrolling right; the pull may start
                        // only once the viewer shows its right edge.
                        ready = !viewer.canScrollHorizontally(1);
                    }
                }
            }
        }
        return ready;
    }

    @Override
    protected boolean isReadyForPullStart() {
        boolean ready = false;
        HorizontalViewPager pager = getRefreshableView();
        int currItem = pager.getCurrentItem();
        if (currItem == 0) {
            // A page not yet found by its tag, or one lacking an image viewer, leaves ready false.
            View page = pager.findViewWithTag(TilePageFragment.tagForPosition(currItem));
            if (page != null) {
                View viewer = page.findViewById(R.id.image_viewer);
                if (viewer != null) {
                    // A negative direction asks about scrolling left, so the pull starts only at
                    // the viewer's left edge.
                    ready = !viewer.canScrollHorizontally(-1);
                }
            }
        }
        return ready;
    }
}

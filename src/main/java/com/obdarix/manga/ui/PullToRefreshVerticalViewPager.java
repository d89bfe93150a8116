/*
 * Wraps a VerticalViewPager in the pull-to-refresh base so a vertical pull past the first or last
 * page is reported to a PullRefreshListener. The base asks isReadyForPullStart and
 * isReadyForPullEnd whether a pull may begin; each finds the current page by its fragment tag,
 * then that page's image viewer, and allows the pull only on the first or last page once the
 * viewer cannot scroll further that way. finishRefresh ends the refresh through onRefreshComplete.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdarix.manga.fragments.TilePageFragment;
import com.lordalia.mangahere.R;

public class PullToRefreshVerticalViewPager
        extends PullToRefreshBase<VerticalViewPager> implements PullRefreshable {

    public PullToRefreshVerticalViewPager(Context context) {
        super(context);
    }

    public PullToRefreshVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    public void finishRefresh() {
        onRefreshComplete();
    }

    @Override
    public void setRefreshListener(final PullRefreshListener listener) {
        // Pulling down maps to onPullFromStart and pulling up to onPullFromEnd; a null listener
        // still installs the callbacks, which then do nothing.
        setOnRefreshListener(new OnRefreshListener2<VerticalViewPager>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<VerticalViewPager> refreshView) {
                if (listener != null) {
                    listener.onPullFromStart();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<VerticalViewPager> refreshView) {
                if (listener != null) {
                    listener.onPullFromEnd();
                }
            }
        });
    }

    @Override
    protected VerticalViewPager createRefreshableView(Context context, AttributeSet attrs) {
        return createPager(context, attrs);
    }

    protected VerticalViewPager createPager(Context context, AttributeSet attrs) {
        VerticalViewPager pager = new VerticalViewPager(context, attrs);
        // A fixed id gives the pager a stable identity, which Android needs to save and restore a
        // view's state.
        pager.setId(R.id.pager_vertical);
        return pager;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        boolean ready = false;
        VerticalViewPager pager = getRefreshableView();
        PagerAdapter adapter = pager.getAdapter();
        // Without an adapter there is no last page, so the pull is refused.
        if (adapter != null) {
            int currItem = pager.getCurrentItem();
            if (currItem == (adapter.getCount() - 1)) {
                View page = pager.findViewWithTag(TilePageFragment.tagForPosition(currItem));
                if (page != null) {
                    View viewer = page.findViewById(R.id.image_viewer);
                    if (viewer != null) {
                        // canScrollVertically(1) asks about scrolling down; the pull may start
                        // only once the viewer is already at its bottom edge.
                        ready = !viewer.canScrollVertically(1);
                    }
                }
            }
        }
        return ready;
    }

    @Override
    protected boolean isReadyForPullStart() {
        boolean ready = false;
        VerticalViewPager pager = getRefreshableView();
        int currItem = pager.getCurrentItem();
        if (currItem == 0) {
            // A page not found by its tag, or one without an image viewer, leaves ready false.
            View page = pager.findViewWithTag(TilePageFragment.tagForPosition(currItem));
            if (page != null) {
                View viewer = page.findViewById(R.id.image_viewer);
                if (viewer != null) {
                    // A negative direction asks about scrolling up, so the pull starts only when
                    // the viewer shows its top edge.
                    ready = !viewer.canScrollVertically(-1);
                }
            }
        }
        return ready;
    }
}

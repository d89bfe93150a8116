/*
 * A list view that hands drawing, touches, size changes and adapter changes to a FastScroller
 * while one exists. The scroller is created when fast scrolling is turned on and hidden and
 * dropped when it is turned off; a fling shows it. Because onInterceptTouchEvent always returns
 * true, touches are handled by this view's onTouchEvent rather than by the rows.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView {

    private boolean fastScrollOn = false;
    private FastScroller fastScroller = null;
    private GestureDetector gestureDetector = null;


    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reports this class's own flag; the platform fast-scroll setting is never changed, since
     * setFastScrollEnabled does not call super.
     */
    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollOn;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollOn = enabled;
        // Turning it on twice keeps the existing scroller.
        if (fastScrollOn) {
            if (fastScroller == null) {
                fastScroller = new FastScroller(getContext(), this);
            }
        } else {
            if (fastScroller != null) {
                fastScroller.hide();
                fastScroller = null;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The scroller is drawn after the list, so it appears on top of the rows.
        super.draw(canvas);
        if (fastScroller != null) {
            fastScroller.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {      
        // A touch the scroller claims reaches neither the gesture detector nor the list's own
        // scrolling.
        if (fastScroller != null) {
            boolean intercepted = fastScroller.onTouchEvent(ev);
            if (intercepted) {
                return true;
            }
        }

        // The detector is made on the first touch that reaches it and kept; it only watches the
        // events, and its return value is ignored.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (fastScroller != null) {
                        fastScroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
        gestureDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {        
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (fastScroller != null) {
            fastScroller.setAdapter(adapter);
            fastScroller.show();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); 

        if (fastScroller != null) {
            fastScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }
}

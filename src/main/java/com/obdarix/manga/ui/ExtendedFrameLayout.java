package com.obdarix.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame layout that offers every touch event to an optional listener before normal dispatch, so
 * the listener can consume gestures ahead of the children.
 */
public class ExtendedFrameLayout extends FrameLayout {
    private OnDispatchTouchEventListener dispatchTouchListener;

    public ExtendedFrameLayout(Context context) {
        super(context);
    }

    public ExtendedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedFrameLayout(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dispatch touch events to our custom onDispatchTouchEventListener
     *
     * @param event The touch event.
     * @return boolean true if the event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A true result from the listener ends dispatch here; children and this view's own touch
        // handling never see the event.
        if (dispatchTouchListener != null && dispatchTouchListener.onDispatchTouchEvent(this, event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Set our custom OnDispatchTouchEventListener interface.
     */
    public void setOnDispatchTouchEventListener(
            OnDispatchTouchEventListener onDispatchTouchEventListener) {
        dispatchTouchListener = onDispatchTouchEventListener;
    }
}

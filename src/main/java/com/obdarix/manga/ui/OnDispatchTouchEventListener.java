package com.obdarix.manga.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sees a view's touch events before the view dispatches them; returning true consumes the event.
 */
public interface OnDispatchTouchEventListener {
	/**
	 * The view is passed in, so one listener can serve several views.
	 */
	boolean onDispatchTouchEvent(View view, MotionEvent event);
}

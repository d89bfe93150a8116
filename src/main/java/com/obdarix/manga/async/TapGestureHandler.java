/*
 * Turns single taps on a view into previous, next or centre actions. Touch events dispatched to it
 * are fed to a GestureDetector. A confirmed single tap is classified by where it lands along the
 * view's horizontal axis, or along its vertical axis after setVertical(true).
 */
package com.obdarix.manga.async;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obdarix.manga.ui.OnDispatchTouchEventListener;

public final class TapGestureHandler implements OnDispatchTouchEventListener {
	private final View view;
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	return true;
	    }
	    
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	int size;
			if (vertical) {
				size = view.getHeight();
			} else {
				size = view.getWidth();
			}
			
			float axisPos = vertical ? e.getY() : e.getX();
			int point = Math.round(axisPos);
			
		    // The edge zones are a tenth of the axis, using integer division: with a width of
		    // 1080, x up to 108 is previous, x from 972 is next, and everything between is centre.
		    if (point <= (size / 10)) {
		    	if (tapListener != null)
		    		tapListener.onPreviousTap();
		    } else if (point >= (size - (size / 10))) {
		    	if (tapListener != null)
		    		tapListener.onNextTap();
		    } else {
		    	if (tapListener != null)
		    		tapListener.onCenterTap();
		    }
	    	return super.onSingleTapConfirmed(e);
	    }
	};
	
	private final GestureDetector gestureDetector;
	private boolean vertical;
	/**
	 * May stay null, in which case taps are detected but no action is called.
	 */
	private TapZoneListener tapListener = null;
	
	public TapGestureHandler(View view) {
		this.view = view;
	    this.gestureDetector = new GestureDetector(view.getContext(), gestureListener);
	}

	@Override
	public boolean onDispatchTouchEvent(View v, MotionEvent event) {
	    gestureDetector.onTouchEvent(event);
	    // Returning false lets the event continue through normal dispatch, so the view's own
	    // handling still receives it.
	    return false;
	}
	
	public void setTapListener(TapZoneListener listener) {
		this.tapListener = listener;
	}
	
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
}

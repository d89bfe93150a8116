// Stand-in for ImageViewTouch (see ImageViewTouchBase): pinch to zoom, drag to pan and double tap
// to zoom in or back out, telling the zoom-change listener. Written for this app.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				panBy(-dx, -dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() * 2 > getMaxScale() ? getMinScale() : getScale() * 2;
				// The double-tap zoom takes effect at once in this stub, unlike the library's
				// ImageViewTouch, which animates it.
				userZoom(target, e.getX(), e.getY());
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				userZoom(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	private void userZoom(float target, float x, float y) {
		zoomTo(target, x, y);
		if (zoomChangeListener != null) {
			zoomChangeListener.onZoomChanged(getScale());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		float[] values = new float[9];
		displayMatrix.getValues(values);
		float width = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * values[0];
		return direction < 0 ? values[2] < 0 : values[2] + width > getWidth();
	}
}

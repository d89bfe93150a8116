// Stand-in for ImageViewTouch's base view (the registry's ImageViewTouch builds lack setScale and
// the zoom-change listener this app calls): an ImageView drawn through a scale and pan matrix,
// within scale limits. Written for this app.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	/** How a new image is first fitted to the view; NONE leaves it at its own size. */
	public enum DisplayType {
		NONE
	}

	/** Told when the user changes the zoom. */
	public interface OnZoomChangeListener {
		void onZoomChanged(float scale);
	}

	protected final Matrix displayMatrix = new Matrix();
	protected OnZoomChangeListener zoomChangeListener;
	private DisplayType displayType = DisplayType.NONE;
	private float scale = 1f;
	private float minScale = 1f;
	private float maxScale = 3f;

	public ImageViewTouchBase(Context context) {
		this(context, null);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		zoomChangeListener = listener;
	}

	public void setDisplayType(DisplayType type) {
		// The type is only stored and nothing here reads it, whereas the library fits each new
		// image to the view according to it.
		displayType = type;
	}

	/** Shows the drawable at scale 1 with the given limits; a matrix, if given, is applied first. */
	public void setImageDrawable(Drawable drawable, Matrix initialMatrix, float minZoom, float maxZoom) {
		super.setImageDrawable(drawable);
		minScale = minZoom;
		maxScale = Math.max(minZoom, maxZoom);
		scale = 1f;
		displayMatrix.reset();
		if (initialMatrix != null) {
			displayMatrix.set(initialMatrix);
		}
		setImageMatrix(displayMatrix);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		scale = 1f;
		displayMatrix.reset();
		setImageMatrix(displayMatrix);
	}

	public float getScale() {
		return scale;
	}

	public float getMinScale() {
		return minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	/** Scales about the middle of the view, within the limits. */
	public void setScale(float newScale) {
		zoomTo(newScale, getWidth() / 2f, getHeight() / 2f);
	}

	protected void zoomTo(float newScale, float centerX, float centerY) {
		float limited = Math.max(minScale, Math.min(maxScale, newScale));
		if (limited <= 0) {
			return;
		}
		displayMatrix.postScale(limited / scale, limited / scale, centerX, centerY);
		scale = limited;
		panBy(0, 0);
	}

	/** Once the view has its size, the image is placed by the same rule as a pan. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		panBy(0, 0);
	}

	/** Moves the image, keeping it over the view when it is larger and centred when smaller. */
	protected void panBy(float dx, float dy) {
		displayMatrix.postTranslate(dx, dy);
		Drawable drawable = getDrawable();
		if (drawable != null) {
			float[] values = new float[9];
			displayMatrix.getValues(values);
			float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
			float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
			displayMatrix.postTranslate(correction(values[Matrix.MTRANS_X], width, getWidth()),
					correction(values[Matrix.MTRANS_Y], height, getHeight()));
		}
		setImageMatrix(displayMatrix);
	}

	private static float correction(float offset, float size, float viewSize) {
		if (size <= viewSize) {
			return (viewSize - size) / 2f - offset;
		}
		if (offset > 0) {
			return -offset;
		}
		return offset + size < viewSize ? viewSize - (offset + size) : 0;
	}
}

// Stand-in for the TileView library (com.qozix.tileview), which no registry serves: a view that
// draws an image as tiles at detail levels, and pans and zooms with touch. Written for this app.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, which renders tiles on background threads, here each tile is decoded on the
 * UI thread inside onDraw and kept, even a null result, until the shown level changes; the whole
 * view scrolls as one canvas over the scaled image, with the downsample stretched beneath the
 * tiles.
 */
public class TileView extends View {

	/** Gives the bitmap for a tile name (or for the downsampled whole image). */
	public interface TileDecoder {
		Bitmap decode(String fileName, Context context);
	}

	/** Told of every scale and scroll change and of the start and end of a zoom gesture. */
	public interface ZoomPanListener {
		void onScaleChanged(double scale);

		void onScrollChanged(int x, int y);

		void onZoomStart(double scale);

		void onZoomComplete(double scale);

		void onZoomPanEvent();
	}

	private static final class DetailLevel {
		final double scale;
		final String pattern;
		final int tileWidth;
		final int tileHeight;

		DetailLevel(double scale, String pattern, int tileWidth, int tileHeight) {
			this.scale = scale;
			this.pattern = pattern;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}
	}

	private final List<DetailLevel> detailLevels = new ArrayList<DetailLevel>();
	private final List<ZoomPanListener> listeners = new ArrayList<ZoomPanListener>();
	private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private TileDecoder tileDecoder;
	private TileDecoder downsampleDecoder;
	private Bitmap downsample;
	private DetailLevel shownLevel;
	private int baseWidth;
	private int baseHeight;
	private double scale = 1;
	private double minScale = 0;
	private double maxScale = Double.MAX_VALUE;
	private double defaultScale = 1;
	private boolean scaleToFit = true;
	private boolean doubleTapZoomOut;
	private boolean paused;

	public TileView(Context context) {
		super(context);
		// Drags scroll by the gesture's distance only; unlike the library, there is no fling.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollBy((int) dx, (int) dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				double target = (doubleTapZoomOut && scale * 2 > maxScale) ? Math.max(minScale, defaultScale) : scale * 2;
				zoomGesture(target);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				for (ZoomPanListener listener : listeners) {
					listener.onZoomStart(scale);
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScaleFromCenter(scale * detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				for (ZoomPanListener listener : listeners) {
					listener.onZoomComplete(scale);
				}
			}
		});
	}

	private void zoomGesture(double target) {
		for (ZoomPanListener listener : listeners) {
			listener.onZoomStart(scale);
		}
		setScaleFromCenter(target);
		for (ZoomPanListener listener : listeners) {
			listener.onZoomComplete(scale);
		}
	}

	public boolean addZoomPanListener(ZoomPanListener listener) {
		return listeners.add(listener);
	}

	public void setTileDecoder(TileDecoder decoder) {
		tileDecoder = decoder;
		tiles.clear();
	}

	public void setDownsampleDecoder(TileDecoder decoder) {
		downsampleDecoder = decoder;
		downsample = null;
	}

	public void resetDetailLevels() {
		detailLevels.clear();
		tiles.clear();
		shownLevel = null;
	}

	/** Adds a level whose tiles are named by pattern, with %col% and %row% filled in. */
	public void addDetailLevel(double levelScale, String pattern, String downsampleName, int tileWidth, int tileHeight) {
		// The downsampleName argument is ignored here, unlike the library, which decodes the
		// downsample by that name; this view always asks its downsample decoder for the name
		// downsample.
		detailLevels.add(new DetailLevel(levelScale, pattern, tileWidth, tileHeight));
		invalidate();
	}

	public void setSize(int width, int height) {
		baseWidth = width;
		baseHeight = height;
		scrollTo(getScrollX(), getScrollY());
		invalidate();
	}

	public int getBaseWidth() {
		return baseWidth;
	}

	public int getBaseHeight() {
		return baseHeight;
	}

	public int getScaledWidth() {
		return (int) (baseWidth * scale);
	}

	public int getScaledHeight() {
		return (int) (baseHeight * scale);
	}

	public double getScale() {
		return scale;
	}

	public void setScaleLimits(double min, double max) {
		minScale = min;
		maxScale = max;
		setScale(scale);
	}

	public void setDefaultScale(double defaultScale) {
		this.defaultScale = defaultScale;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public void setDoubleTapZoomOut(boolean zoomOut) {
		doubleTapZoomOut = zoomOut;
	}

	public void setScale(double newScale) {
		double limited = Math.max(minScale, Math.min(maxScale, newScale));
		if (limited <= 0) {
			return;
		}
		scale = limited;
		scrollTo(getScrollX(), getScrollY());
		for (ZoomPanListener listener : listeners) {
			listener.onScaleChanged(scale);
			listener.onZoomPanEvent();
		}
		invalidate();
	}

	/** Changes the scale keeping the point at the middle of the view where it is. */
	public void setScaleFromCenter(double newScale) {
		double centerX = (getScrollX() + getWidth() / 2.0) / scale;
		double centerY = (getScrollY() + getHeight() / 2.0) / scale;
		setScale(newScale);
		scrollTo((int) (centerX * scale - getWidth() / 2.0), (int) (centerY * scale - getHeight() / 2.0));
	}

	@Override
	public void scrollTo(int x, int y) {
		int limitedX = Math.max(0, Math.min(x, getScaledWidth() - getWidth()));
		int limitedY = Math.max(0, Math.min(y, getScaledHeight() - getHeight()));
		if (limitedX != getScrollX() || limitedY != getScrollY()) {
			super.scrollTo(limitedX, limitedY);
			for (ZoomPanListener listener : listeners) {
				listener.onScrollChanged(limitedX, limitedY);
				listener.onZoomPanEvent();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (scaleToFit && baseWidth > 0 && baseHeight > 0) {
			setScale(Math.min((double) w / baseWidth, (double) h / baseHeight));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** The level drawn at the current scale: the smallest level scale not below it. */
	private DetailLevel levelForScale() {
		DetailLevel best = null;
		for (DetailLevel level : detailLevels) {
			if (best == null
					|| (level.scale >= scale && (best.scale < scale || level.scale < best.scale))
					|| (best.scale < scale && level.scale > best.scale)) {
				best = level;
			}
		}
		return best;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (paused || baseWidth == 0 || baseHeight == 0) {
			return;
		}
		Rect target = new Rect(0, 0, getScaledWidth(), getScaledHeight());
		if (downsample == null && downsampleDecoder != null) {
			downsample = downsampleDecoder.decode("downsample", getContext());
		}
		if (downsample != null) {
			canvas.drawBitmap(downsample, null, target, null);
		}
		DetailLevel level = levelForScale();
		if (level == null || tileDecoder == null) {
			return;
		}
		if (level != shownLevel) {
			tiles.clear();
			shownLevel = level;
		}
		// Base pixels one tile of this level covers.
		double tileBaseWidth = level.tileWidth / level.scale;
		double tileBaseHeight = level.tileHeight / level.scale;
		int firstCol = (int) (getScrollX() / scale / tileBaseWidth);
		int lastCol = (int) Math.min((getScrollX() + getWidth()) / scale, baseWidth - 1) / (int) tileBaseWidth;
		int firstRow = (int) (getScrollY() / scale / tileBaseHeight);
		int lastRow = (int) Math.min((getScrollY() + getHeight()) / scale, baseHeight - 1) / (int) tileBaseHeight;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				String name = level.pattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
				Bitmap tile = tiles.get(name);
				if (tile == null && !tiles.containsKey(name)) {
					tile = tileDecoder.decode(name, getContext());
					tiles.put(name, tile);
				}
				if (tile != null) {
					int left = (int) (col * tileBaseWidth * scale);
					int top = (int) (row * tileBaseHeight * scale);
					// A tile's pixels stand for 1 / level.scale base pixels each.
					double pixelScale = scale / level.scale;
					canvas.drawBitmap(tile, null, new Rect(left, top,
							left + (int) Math.ceil(tile.getWidth() * pixelScale),
							top + (int) Math.ceil(tile.getHeight() * pixelScale)), null);
				}
			}
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		invalidate();
	}

	public void destroy() {
		paused = true;
		tiles.clear();
		downsample = null;
		tileDecoder = null;
		downsampleDecoder = null;
		listeners.clear();
	}
}

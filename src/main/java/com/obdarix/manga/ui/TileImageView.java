/*
 * A FrameLayout whose only child, added by the constructor, is a TileView that receives its zoom,
 * scale, scroll and lifecycle calls, while this class keeps the scale limits and listeners. The
 * image comes from a BitmapRegionDecoder: setBitmapRegionDecoder wraps it in a RegionTileDecoder,
 * which sizes the tile view and decodes tiles by region at power-of-two sample sizes, and a null
 * decoder installs a BlankTileDecoder that yields a 0x0 image. Touches go to an optional listener
 * first, then straight to the tile view. destroy releases the current decoder before destroying
 * the tile view.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({ "deprecation", "unused" })
public final class TileImageView extends FrameLayout {

    private OnDispatchTouchEventListener touchListener;
    private OnSizeChangedListener sizeChangedListener;

    // Kept here so getMinScale and getMaxScale return what setScaleLimits last set; both are 0
    // until then.
    private double minScale;
    private double maxScale;

    public interface OnSizeChangedListener {
        void onSizeChanged(View view, int w, int h, int oldw, int oldh);
    }

    // Composition
    private final com.qozix.tileview.TileView tileView;
    private RegionTileDecoder regionDecoder;

    public TileImageView(final Context context) {
        this(context, null);
    }

    public TileImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileImageView(final Context context, final AttributeSet attrs, final int styleRes) {
        super(context, attrs, styleRes);
        tileView = new com.qozix.tileview.TileView(context);
        tileView.setDoubleTapZoomOut(true);
        // super.addView skips this class's addView overrides, which throw for every caller so no
        // other child can be added.
        super.addView(tileView, 0, generateDefaultLayoutParams());
    }

    @Override
    public void addView(final View child) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addView(final View child, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addView(final View child, final int width, final int height) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addView(final View child, final ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException();
    }

    public boolean addZoomPanListener(final com.qozix.tileview.TileView.ZoomPanListener listener) {
        return tileView.addZoomPanListener(listener);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        final double scaledWidth = tileView.getScaledWidth();
        final int currentPos = tileView.getScrollX();
        // Example: with scaled width 2000, view width 800 and scroll 0, direction -1 gives -1 > 0,
        // false, so no scrolling left, while direction 1 gives 1 > 0 and 801 < 2000, so true.
        return ((currentPos + direction > 0) && ((currentPos + tileView.getWidth() + direction) < scaledWidth ));
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        final double scaledHeight = tileView.getScaledHeight();
        final int currentPos = tileView.getScrollY();
        // Same test on the vertical axis, using the scaled height and the vertical scroll.
        return ((currentPos + direction > 0) && ((currentPos + tileView.getHeight() + direction) < scaledHeight ));
    }

    public void destroy() {
        // Passing null recycles the current region decoder and installs a blank one before the
        // tile view is torn down.
        setBitmapRegionDecoder(null);
        tileView.destroy();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // When the listener returns true the tile view never sees the event; FrameLayout's own
        // dispatch is not called in either case.
        return (touchListener != null && touchListener.onDispatchTouchEvent(this, ev)) || tileView.dispatchTouchEvent(ev);
    }

    public void setDefaultScale(final double defaultScale) {
        tileView.setDefaultScale(defaultScale);
    }

    public int getBaseHeight() {
        return tileView.getBaseHeight();
    }

    public int getBaseWidth() {
        return tileView.getBaseWidth();
    }

    public BitmapRegionDecoder getBitmapRegionDecoder() {
        // The raw decoder is held inside the RegionTileDecoder, so none is returned after a null
        // decoder was set.
        return regionDecoder == null ? null : regionDecoder.decoder;
    }

    public Point getCenter() {
        // The point is in the tile view's scrolled content coordinates: scroll offset plus half
        // the view size on each axis.
        return new Point(tileView.getScrollX() + tileView.getWidth() / 2, tileView.getScrollY() + tileView.getHeight() / 2);
    }

    public double getMaxScale() {
        return maxScale;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getScale() {
        return tileView.getScale();
    }

    public void pause() {
        tileView.pause();
    }

    public void resume() {
        tileView.resume();
    }

    public void scrollBy(final int distanceX, final int distanceY) {
        tileView.scrollBy(distanceX, distanceY);
    }

    public void scrollTo(final int destX, final int destY) {
        tileView.scrollTo(destX, destY);
    }

    public void setBitmapRegionDecoder(final BitmapRegionDecoder decoder) {
        // Passing the decoder already held does nothing, so its tiles and levels stay; with no
        // region decoder held, even a null call reinstalls the blank decoder.
        if ((regionDecoder == null) || !regionDecoder.isSameDecoder(decoder)) {
            if (regionDecoder != null) {
                // The old decoder is recycled here, so a caller cannot decode with it after
                // swapping.
                regionDecoder.recycle();
                regionDecoder = null;
            }

            if (decoder == null) {
                new BlankTileDecoder().configure(tileView);
            } else {
                regionDecoder = new RegionTileDecoder(decoder);
                regionDecoder.configure(tileView);
            }
        }
    }

    /**
     * Set our custom OnDispatchTouchEventListener interface.
     */
    public void setOnDispatchTouchEventListener(final OnDispatchTouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setOnSizeChangedListener(final OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public void setScale(final double scale) {
        tileView.setScale(scale);
    }

    public void setScaleFromCenter(final double scale) {
        tileView.setScaleFromCenter(scale);
    }

    public void setScaleLimits(final double minLimit, final double maxLimit) {
        minScale = minLimit;
        maxScale = maxLimit;
        tileView.setScaleLimits(minLimit, maxLimit);
    }

    public void setScaleToFit(final boolean scaleToFit) {
        tileView.setScaleToFit(scaleToFit);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        // Default params wrap the content and centre it, so the tile view added in the constructor
        // sits centred in this layout.
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener gets this view, not the tile view, with the new and old sizes.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * Tile decoder which handles a blank image by supplying null bitmaps.
     */
    public static final class BlankTileDecoder implements com.qozix.tileview.TileView.TileDecoder {

        /**
         * Installs itself as both tile and downsample decoder, clears the detail levels and sets a
         * 0x0 size, so every tile and the downsampled copy come back null.
         */
        public void configure(final com.qozix.tileview.TileView tileView) {
            tileView.setTileDecoder(this);
            tileView.setDownsampleDecoder(this);
            tileView.resetDetailLevels();
            tileView.setSize(0, 0);
        }

        @Override
        public Bitmap decode(final String fileName, final Context context) {
            return null;
        }

    }

    /**
     * Tile decoder backed by a {@link BitmapRegionDecoder}. Tiles are addressed by keys of the form
     * "sample:col-row", and a separate decoder supplies a downsampled copy of the whole image.
     */
    public static final class RegionTileDecoder implements com.qozix.tileview.TileView.TileDecoder {

        private final BitmapRegionDecoder decoder;
        private final int tileSize;
        private final com.qozix.tileview.TileView.TileDecoder downsampleDecoder;

        private static final Pattern pattern;

        static {
            // Matches whole keys of digits, colon, digits, dash, digits, capturing sample, column
            // and row in that order.
            pattern = Pattern.compile("(\\d+)\\:(\\d+)\\-(\\d+)", Pattern.CASE_INSENSITIVE);
        }

        public RegionTileDecoder(final BitmapRegionDecoder decoder) {
            // Defaults: 256-pixel tiles and a downsample target of 512 pixels on the longer side.
            this(decoder, 256, 512);
        }

        public RegionTileDecoder(final BitmapRegionDecoder decoder, final int tileSize, final int downsampleSize) {
            this.decoder = decoder;
            this.tileSize = tileSize;
            final int max = Math.max(getImageWidth(), getImageHeight());
            // Example: a 3000x2000 image gives factor 3000/512 = 5, rounded up to 8, so the
            // downsampled copy is 375x250; an image under 512 pixels gives factor 0, raised to 1
            // because nextPowerOfTwo(0) returns 0.
            final int factor = max / downsampleSize;
            final int sampleSize = nextPowerOfTwo(Math.max(1, factor));
            downsampleDecoder = new DownsampleRegionDecoder(decoder, sampleSize);
        }

        /**
         * Installs this decoder and its downsample decoder on the tile view, sizes the tile view
         * to the image and adds a detail level for every power-of-two sample size.
         */
        public void configure(final com.qozix.tileview.TileView tileView) {
            // A recycled decoder leaves the tile view's decoders, levels and size untouched.
            if (!isReleased()) {

                tileView.setTileDecoder(this);
                tileView.setDownsampleDecoder(getDownsampleDecoder());

                tileView.resetDetailLevels();

                final int width = getImageWidth();
                final int height = getImageHeight();
                final int tileSize = getTileSize();

                tileView.setSize(width, height);

                final int max = Math.max(width, height);
                // Example: 3000x2000 with 256-pixel tiles gives tileMax 11, and levels 1, 2, 4 and
                // 8 pass the power-of-two test, adding scales 1, 0.5, 0.25 and 0.125 with
                // templates like "4:%col%-%row%". A longer side under 256 gives tileMax 0 and adds
                // no level.
                final int tileMax = max / tileSize;
                // offer lower zoom levels at powers of two
                for (int i = 0; i < tileMax; i++) {
                    final int level = i + 1;
                    if (isPowerOfTwo(level)) {
                        final double scale = 1.0f / level;
                        tileView.addDetailLevel(scale, tileTemplate(level), "sample", tileSize, tileSize);
                    }
                }

            }
        }

        @Override
        public Bitmap decode(final String key, final Context context) {
            Bitmap bitmap = null;

            if (!isReleased()) {
                // matches() needs the whole key to fit; any other key, or a released decoder,
                // yields null.
                final Matcher matcher = pattern.matcher(key);
                if (matcher.matches()) {
                    try {
                        final int sample = Integer.parseInt(matcher.group(1));
                        final int col = Integer.parseInt(matcher.group(2));
                        final int row = Integer.parseInt(matcher.group(3));

                        // Tile bounds are in full-image pixels, each tile covering tileSize times
                        // sample. Example, 256-pixel tiles on 3000x2000: key "4:2-1" gives size
                        // 1024, x 2048, y 1024, clipped to 3000 and 2000, so the region 2048,1024
                        // to 3000,2000 decodes at sample 4 to about 238x244.
                        final int size = tileSize * sample;
                        final int x = col * size;
                        final int y = row * size;

                        final int iw = getImageWidth();
                        final int ih = getImageHeight();
                        final int right = Math.min(x + size, iw);
                        // Clipping keeps edge tiles inside the image, so they come out smaller
                        // than full tiles.
                        final int bottom = Math.min(y + size, ih);

                        final Rect rect = new Rect(x, y, right, bottom);
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sample;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;

                        // A number too large for an int, or a failing decode, ends in the empty
                        // catch with a null tile.
                        bitmap = decoder.decodeRegion(rect, options);
                    } catch (final Exception ignored) {
                    }
                }
            }

            return bitmap;
        }

        public com.qozix.tileview.TileView.TileDecoder getDownsampleDecoder() {
            return isReleased() ? null : downsampleDecoder;
        }

        public int getImageHeight() {
            return isReleased() ? 0 : decoder.getHeight();
        }

        public int getTileSize() {
            return tileSize;
        }

        public int getImageWidth() {
            return isReleased() ? 0 : decoder.getWidth();
        }

        public boolean isReleased() {
            // Released means no decoder or a recycled one; the size getters then return 0 and the
            // downsample getter null.
            return (decoder == null) || decoder.isRecycled();
        }

        public boolean isSameDecoder(final BitmapRegionDecoder decoder) {
            // Two nulls count as the same decoder; a null against a held decoder does not.
            return decoder == null ? decoder == this.decoder : decoder.equals(this.decoder);
        }

        public void recycle() {
            if (!isReleased()) {
                decoder.recycle();
            }
        }

        public static String tileTemplate(final int sample) {
            // Only the sample is filled in; %col% and %row% stay as literal placeholders, so
            // tileTemplate(2) gives "2:%col%-%row%".
            return String.format(Locale.US, "%d:%s-%s", sample, "%col%", "%row%");
        }

        // true when value is a power of two
        private static boolean isPowerOfTwo(final int value) {
            // Example: 8 gives 7 & 8 = 0, true; 6 gives 5 & 6 = 4, false; 0 is excluded because -1
            // & 0 is also 0.
            return (value != 0) && (((value - 1) & value) == 0);
        }

        // rounds up to the next power of two
        private static int nextPowerOfTwo(int v) {
            // Spreading the highest set bit into every lower bit and then adding one carries up to
            // the next power: 5 becomes 4, then 7, then 8, while 4 becomes 3, then 4, so exact
            // powers stay.
            v--;
            v |= v >> 1;
            v |= v >> 2;
            v |= v >> 4;
            v |= v >> 8;
            v |= v >> 16;
            v++;
            return v;
        }

        /**
         * Default downsample decoder which applies the max downsample size.
         */
        private static final class DownsampleRegionDecoder implements com.qozix.tileview.TileView.TileDecoder {

            private final BitmapRegionDecoder decoder;
            private final int sampleSize;

            private DownsampleRegionDecoder(final BitmapRegionDecoder decoder, final int sampleSize) {
                this.decoder = decoder;
                this.sampleSize = sampleSize;
            }

            @Override
            public Bitmap decode(final String fileName, final Context context) {
                // The whole image is decoded at the fixed sample size; the key argument is not
                // used.
                final Rect rect = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                return decoder.decodeRegion(rect, options);
            }

        }
    }
}

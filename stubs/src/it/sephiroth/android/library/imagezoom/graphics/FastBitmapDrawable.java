// Stand-in for ImageViewTouch's FastBitmapDrawable (the registry's ImageViewTouch builds lack the
// calls this app makes): a drawable that draws one bitmap at its own size. Written for this app.
package it.sephiroth.android.library.imagezoom.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable {
	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

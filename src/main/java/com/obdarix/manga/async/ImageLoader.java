/*
 * Produces a displayable image on a worker thread: a valid file already on disk is reused,
 * otherwise an HTTP URL is downloaded into that file, checked and decoded. fetchImage chooses the
 * file and does the download, then decodeSampled reads the bounds and either decodes one bitmap or
 * tiles an oversized image into a LayerDrawable. Results come back as an ImageResult holding a
 * drawable or an error.
 */
package com.obdarix.manga.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.AsyncTaskLoader;
import android.view.Gravity;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.squareup.okhttp.OkHttpClient;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ImageLoader extends AsyncTaskLoader<ImageLoader.ImageResult>{

  private final Context context;
  private final File cacheDir;
  private final String url;
  private final String localPath;
  

  public ImageLoader(Context context, String url, String localPath, IoUtils.CopyListener callback) {
    super(context);
    this.context = context;
    this.url = url;
    this.localPath = localPath;
    cacheDir = FileCache.getCacheDirectory(context);
  }

  @Override
  protected void onStartLoading() {
    // Starts a new background load every time the loader is started; no earlier result is kept for
    // reuse.
    forceLoad();
  }

  @Override
  public ImageResult loadInBackground() {
    return fetchImage();
  }
  
  public ImageResult fetchImage() {
    FileCache.cleanOldFiles(context);
    String name = FileCache.urlImageName(url);
    
    final File file = new File(cacheDir, name);
    // Images are read from and downloaded into localfile, which is the cache entry unless a
    // parseable file URL replaces it.
    File localfile = file; 
    
    // a local file URL replaces the cached file
    if(StringUtils.isFileUrl(localPath))
    	try {
    		localfile = new File(new URI(localPath));
    	} catch (URISyntaxException e) {	}

    final String filePath = localfile.getAbsolutePath();
    
    // A file that exists but fails validation is deleted before downloading again.
    if (localfile.exists() && ImageValidator.isValidImage(localfile)){
      return ImageResult.success(decodeSampled(context, filePath, 2048));
    } else if (localfile.exists()) {
      localfile.delete();
    }

    // Only HTTP URLs can be downloaded; anything else ends as a failure with a bare Exception.
    final boolean isHttp = StringUtils.isHttpUrl(url);
    if (!isHttp) {
      return ImageResult.failure(new Exception());
    }
 
    try {
      final OkHttpClient okHttpClient = new OkHttpClient();
      final URL urlImg = new URL(url);

      okHttpClient.setConnectTimeout(3000, TimeUnit.MILLISECONDS);
      okHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);

      final HttpURLConnection connection = okHttpClient.open(urlImg);
      // One host gets a Referer header naming its own site; it must be set before getInputStream
      // opens the connection.
      if (url.contains("centraldemangas.com.br"))
        connection.setRequestProperty("Referer", "http://centraldemangas.com.br");
      
      InputStream input = connection.getInputStream();
      FileOutputStream out = new FileOutputStream(localfile);
      
      try {
        // Copies in 8192-byte chunks; the finally block closes both streams even if the copy
        // throws.
        IoUtils.copyStream(input, out, null, 0x2000);
      } finally {
        IoUtils.closeSilently(out);
        IoUtils.closeSilently(input);
      }
      
      boolean isValid = ImageValidator.isValidImage(localfile);
      if (!isValid) {
        return ImageResult.failure(new Exception());
      }
      return ImageResult.success(decodeSampled(context, filePath, 2048));
    } catch (IOException e) {
      return ImageResult.failure(e);
    } catch (OutOfMemoryError e) {
      return ImageResult.failure(e);
    }
  }

  /**
   * Returns null when the bounds cannot be read; the first decode with inJustDecodeBounds only
   * fills outWidth and outHeight without allocating pixels.
   */
  private Drawable decodeSampled(Context context, String filePath, int maxSize) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);
    final int width = options.outWidth;
    final int height = options.outHeight;
    Drawable drawable = null;
    if (width > 0 && height > 0) {
      if (width > maxSize || height > maxSize) {
        // large images are decoded as tiles of at most maxSize pixels
        BitmapRegionDecoder decoder = null;
        try {
          decoder = BitmapRegionDecoder.newInstance(filePath, true);
          options.inJustDecodeBounds = false;
          options.inPreferredConfig = Bitmap.Config.RGB_565;
          options.inPurgeable = true;
          options.inInputShareable = true;
          options.inSampleSize = 1;
          options.inTempStorage = new byte[256];
          // Example with maxSize 2048 and a 3000x5000 image: xCount = ceil(3000/2048) = 2 and
          // yCount = ceil(5000/2048) = 3, so six tiles; the last row spans 4096 to 5000 and the
          // last column 2048 to 3000.
          int yCount = (int) Math.ceil((float) decoder.getHeight() / (float) maxSize);
          int xCount = (int) Math.ceil((float) decoder.getWidth() / (float) maxSize);
          final BitmapDrawable[] layers = new BitmapDrawable[yCount * xCount];
          for (int y = 0; y < yCount; y++) {
            int top = y * maxSize;
            final int bottom = (y == yCount - 1) ? decoder.getHeight() : top + maxSize;
            for (int x = 0; x < xCount; x++) {
              final int left = x * maxSize;
              final int right = (x == xCount - 1) ? decoder.getWidth() : left + maxSize;
              Bitmap bitmap = decoder.decodeRegion(new Rect(left, top, right, bottom), options);
              BitmapDrawable layer = new BitmapDrawable(context.getResources(), bitmap);
              layer.setGravity(Gravity.TOP | Gravity.LEFT);
              layers[x + y * xCount] = layer;
            }
          }
          final LayerDrawable layerDrawable = new LayerDrawable(layers);
          drawable = layerDrawable;
          for (int y = 0; y < yCount; y++) {
            for (int x = 0; x < xCount; x++) {
              // Tiles are found by their row-major index and offset by their grid position, so the
              // tile at x 1, y 2 sits at left 2048, top 4096.
              layerDrawable.setLayerInset(x + y * xCount, 
                  (maxSize * x) / options.inSampleSize, 
                  (maxSize * y) / options.inSampleSize, 0, 0);
            }
          }
        } catch (IOException e) {} finally {
          // The decoder is released in every case; after an IOException drawable stays null.
          if (decoder != null) {
            decoder.recycle();
          }
        }
      } else {
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Both sides are at most maxSize here, so the result is 1 unless the longer side equals
        // maxSize: 1500/2048 + 0.5 is about 1.23 and rounds to 1, while 2048/2048 + 0.5 = 1.5
        // rounds to 2.
        options.inSampleSize = (int) Math.round(Math.max(width, height) / (double) maxSize + 0.5);
        drawable = new FastBitmapDrawable(BitmapFactory.decodeFile(filePath, options));
      }
    }
    return drawable;
  }

  /**
   * Either the drawable or the error is set; a success may still hold a null drawable, which
   * hasDrawable reports as false.
   */
  public static final class ImageResult {
    private final Drawable drawable;
    private final Throwable error;

    private ImageResult(Drawable drawable, Throwable error) {
      this.drawable = drawable;
      this.error = error;
    }

    public Drawable getDrawable() {
      return drawable;
    }

    public Throwable getError() {
      return error;
    }

    public boolean hasDrawable() {
      return drawable != null;
    }

    public static ImageResult success(Drawable drawable) {
      return new ImageResult(drawable, null);
    }

    private static ImageResult failure(Throwable error) {
      return new ImageResult(null, error);
    }
  }

}

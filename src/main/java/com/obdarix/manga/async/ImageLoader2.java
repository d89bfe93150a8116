/*
 * Loads one page image as a BitmapRegionDecoder on a support-library loader thread. loadImage
 * first prunes old cache files, then looks for the image locally. A file: path given by the caller
 * takes precedence; otherwise the hash-named file in the cache directory is used. A local file
 * that passes ImageValidator is opened directly; an invalid one is deleted, and the image is
 * fetched over HTTP into that same file, validated and opened. When the region decoder cannot open
 * a file that passed validation, the file is re-encoded in place as JPEG and opened again. Checked
 * failures come back as LoadResult values instead of being thrown.
 */
package com.obdarix.manga.async;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.support.v4.content.AsyncTaskLoader;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import magick.ImageInfo;
import magick.MagickImage;

public class ImageLoader2 extends AsyncTaskLoader<ImageLoader2.LoadResult>
{
    private final Context context;
    private final String url;
    private final File cacheDir;
    private final String path;
    /**
     * When set, onStartLoading delivers this result without loading again.
     */
    private LoadResult cachedResult;

    public ImageLoader2(Context context, String url, String path, IoUtils.CopyListener callback)
    {
        super(context);
        this.context = context;
        this.url = url;
        this.path = path;
        // Resolved once at construction, so a later change of storage does not move this loader's
        // cache file.
        this.cacheDir = FileCache.getCacheDirectory(context);
    }

    public LoadResult loadInBackground()
    {
        return loadImage();
    }

    public LoadResult loadImage()
    {
        FileCache.cleanOldFiles(context);
        String imageName = FileCache.urlImageName(url);
        File cached = new File(cacheDir, imageName);
        // A file: path replaces the cache file; if the URI is malformed, the cache file is kept.
        if (StringUtils.isFileUrl(path)) {
          try {
            File possibleFile = new File(new URI(path));
            cached = possibleFile;
          } catch (URISyntaxException ignore) {
            // No-op
          }
        }
        String cachedPath = cached.getAbsolutePath();
        // Both checks are needed: a file that exists but is truncated or cannot be decoded falls
        // through and is deleted below.
        if ((cached.exists()) && (ImageValidator.isValidImage(cached))) {
          try {
            return LoadResult.success(BitmapRegionDecoder.newInstance(cachedPath, true));
          } catch (IOException ex) {
            // Region decoding failed on a file that passed validation, so the file is re-encoded
            // as JPEG and opened again.
            return convertToJpeg(cachedPath);
          }
        }
        if (cached.exists()) {
          // Removes the invalid file, including a local file: path that failed validation.
          cached.delete();
        }
        if (!StringUtils.isHttpUrl(url)) {
          // A non-HTTP URL cannot be fetched, so a missing or invalid local image ends here.
          return LoadResult.failure(new Exception());
        }
        try {
          OkHttpClient client = new OkHttpClient();
       	  URL urlObj = new URL(url);
          // These timeouts are shorter than the 5 s and 20 s that Downloader uses.
          client.setConnectTimeout(3000, TimeUnit.MILLISECONDS);
          client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
          HttpURLConnection con = client.open(urlObj);
          // The header must be set before getInputStream, which sends the request.
          if (url.contains("centraldemangas.com.br")) {
            con.setRequestProperty("Referer", "http://centraldemangas.com.br");
          }
          
          InputStream input = con.getInputStream();
          // Writes into the resolved file, which is the local file: path when one was given.
          FileOutputStream output = new FileOutputStream(cached);
          try {
            IoUtils.copyStream(input, output, null, 8192);
          } finally {
            IoUtils.closeSilently(output);
            IoUtils.closeSilently(input);
          }

          // A downloaded file that fails validation is kept and reported as a generic failure; the
          // next load deletes it at the existence check above.
          if (ImageValidator.isValidImage(cached)) {
            try {
              return LoadResult.success(BitmapRegionDecoder.newInstance(cachedPath, true));
            } catch (IOException ex) {
              return convertToJpeg(cachedPath);
            }
          }
        } catch (IOException ex) {
          // Covers malformed URLs, connection errors and write failures.
          return LoadResult.failure(ex);
        }
        return LoadResult.failure(new Exception());
  }

    /**
     * Reuses a result already held instead of starting another load; otherwise it triggers
     * loadInBackground.
     */
    protected void onStartLoading()
    {
        if (this.cachedResult != null) {
            deliverResult(this.cachedResult);
        } else {
            forceLoad();
        }
    }

    /**
     * Re-encodes the image in place: the ImageInfo built from path is also the write target, with
     * format jpeg and quality 85, and path is then reopened through fromFile. Any exception from
     * the Magick bindings becomes a failure result.
     */
    private LoadResult convertToJpeg(String path)
    {
        try
        {
        	ImageInfo info = new ImageInfo(path);
            MagickImage image = new MagickImage(info);
            image.setMagick("jpeg");
            info.setQuality(85);
            image.writeImage(info);
            return LoadResult.fromFile(path, true);
        }
        catch (Exception e)
        {
            return LoadResult.failure(e);
        }
    }

    /**
     * Holds either a decoder or an error; the constructor is private, so the factories below are
     * the only way to build one.
     */
    public static final class LoadResult
    {
        private final BitmapRegionDecoder decoder;
        private final Throwable error;

        private LoadResult(BitmapRegionDecoder decoder, Throwable error)
        {
            this.decoder = decoder;
            this.error = error;
        }

        public BitmapRegionDecoder getDecoder()
        {
            return this.decoder;
        }

        public Throwable getError()
        {
            return this.error;
        }

        public boolean isSuccess()
        {
            // Success is defined only by a non-null decoder; error is null exactly when decoder is
            // set.
            return this.decoder != null;
        }

        private static LoadResult success(BitmapRegionDecoder decoder)
        {
            return new LoadResult(decoder, null);
        }

        /**
         * If the rewritten file still cannot be opened, the result is a failure that carries the
         * IOException.
         */
        private static LoadResult fromFile(String path, boolean shareable)
        {
            try
            {
                return success(BitmapRegionDecoder.newInstance(path, shareable));
            }
            catch (IOException ioException)
            {
                return new LoadResult(null, ioException);
            }
        }

        private static LoadResult failure(Throwable error)
        {
            return new LoadResult(null, error);
        }
    }
}

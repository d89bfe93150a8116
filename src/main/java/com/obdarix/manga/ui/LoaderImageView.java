/*
 * A layout that shows a spinner while a bitmap for a URL loads on a background thread, then shows
 * the bitmap or a fallback cover drawable. setImageDrawable records the URL and starts the thread.
 * The thread reads the cache file for that URL, or downloads into it, decodes it with a sample
 * size fitted to this view, and posts the result to a handler that updates the views. imageUrl is
 * shared between the threads, and the handler compares each result's URL with it.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obdarix.manga.async.BitmapCache;
import com.obdarix.manga.async.Downloader;
import com.lordalia.mangahere.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LoaderImageView extends LinearLayout {

    private Context context;
    private ImageView imageView;
    private DiskCache cache;
    private BitmapCache memoryCache;
    private ProgressBar progressBar;
    private View progressContainer;
    private String imageUrl;
    private Bitmap bitmap;

    public LoaderImageView(Context context, String imageUrl) {
        super(context);
        init(context, imageUrl);
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The URL may come from an attribute named "image" with no namespace; without it the view
        // only builds its children.
        String url = attrs.getAttributeValue(null, "image");
        if (url != null) {
            init(context, url);
        } else {
            init(context, null);
        }

    }

    public void setDownloadDir(String directory) {
        // The directory argument is not used; the cache location comes only from the context, as in
        // the cache that init makes.
        this.cache = new DiskCache(context);
    }

    private void init(Context context, String imageUrl) {
        memoryCache = new BitmapCache();
        cache = new DiskCache(context);

        this.context = context;
        this.setGravity(Gravity.CENTER);

        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        progressBar = new ProgressBar(this.context);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        // The spinner sits centred in a container that fills this layout and is added before the
        // image view; the two take turns being visible.
        RelativeLayout container = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setGravity(Gravity.CENTER);
        container.addView(progressBar);
        this.addView(container, relParams);
        this.progressContainer = container;
        this.addView(imageView);

        if (imageUrl != null) {
            setImageDrawable(imageUrl);
        }

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageDrawable(String imageUrl) {
        this.imageUrl = imageUrl;
        bitmap = null;

        progressBar.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        // Each call starts a new thread; a result for an URL other than the latest is dropped.
        final String url = imageUrl;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Bitmap loaded = loadBitmap(url);
                // what 0 carries a decoded bitmap and what 1 a failure, a null URL included; the
                // URL travels with the bitmap so the handler can match it.
                handler.obtainMessage(loaded != null ? 0 : 1, Pair.create(url, loaded)).sendToTarget();
            }
        };
        thread.start();
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs this view, so
     * handleMessage and its view changes run there and not on the loading thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            Pair<String, Bitmap> result = (Pair<String, Bitmap>) msg.obj;
            if (!TextUtils.equals(result.first, imageUrl)) {
                return true;
            }
            bitmap = result.second;
            switch (msg.what) {
                case 0:
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    break;
                default:
                    // A failed load shows the cover resource instead of leaving the image empty.
                    imageView.setImageResource(R.drawable.cover);
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    });

    private Bitmap loadBitmap(String url) {
        return url == null ? null : fetchBitmap(url);
    }

    public Bitmap fetchBitmap(String urlString) {
        Bitmap bitmap = null;
        // The same URL always maps to the same file, so a file from an earlier download is reused;
        // one that no longer decodes is downloaded again over it.
        File file = cache.fileFor(urlString);

        if (file.exists()) {
            bitmap = decodeFile(file);
            if (bitmap != null) {
                return bitmap;
            }
        }

        int attempts = 0;
        int maxAttempts = 3;
        // A download that returns normally ends the loop through the break, even when the file
        // then fails to decode; only an exception leads to another try, at most three in all.
        while (attempts++ < maxAttempts && bitmap == null) {
            try {
                Downloader.downloadTo(urlString, file);
                bitmap = decodeFile(file);

                if (bitmap != null) {
                    // Only freshly downloaded bitmaps go to the memory cache's trackBitmap; one
                    // read back from disk does not.
                    memoryCache.trackBitmap(bitmap);
                }
                // Success!
                break;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return bitmap;
    }

    private Bitmap decodeFile(File file) {
        return decodeFileSampled(file, 0);
    }

    // Get the suggested sample size for this image + screen
    public static int calculateInSampleSize(BitmapFactory.Options opt,
                                            int targetWidth, int targetHeight) {
        // The result is the smaller of the rounded height and width ratios: a 1000x2000 image for
        // a 500x500 view gives round(4.0)=4 and round(2.0)=2, so 2.
        int height = opt.outHeight;
        int width = opt.outWidth;
        int inSampleSize = 1;

        // A view not yet laid out has no size, and its image is not sampled.
        if (targetWidth > 0 && targetHeight > 0 && (height > targetHeight || width > targetWidth)) {
            inSampleSize = Math.round((float) height / targetHeight);

            int widthInSample = Math.round((float) width / targetWidth);

            // Pick the smaller sample size
            inSampleSize = inSampleSize < widthInSample ? inSampleSize
                    : widthInSample;
        }

        return inSampleSize;
    }

    private Bitmap decodeFileSampled(File file, int sampleFactor) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        BitmapFactory.Options options = null;

        // sampleFactor counts attempts: calls with 0, 1 and 2 decode, and the one with 3 returns
        // null, so out-of-memory retries stop after three decodes.
        if (sampleFactor > 2) {
            // give up after three attempts
            return null;
        }
        try {
            options = new BitmapFactory.Options();
            // The first pass reads only the image bounds into options without allocating pixels;
            // those bounds feed the sample-size calculation.
            options.inJustDecodeBounds = true;

            inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, options);
            // The stream is closed and opened again because the bounds pass has already read
            // through it.
            closeQuietly(inputStream);

            // The view's current size is the target; before layout both are 0 and the image is
            // decoded at full size.
            options.inSampleSize = calculateInSampleSize(options, getWidth(), getHeight());

            options.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel instead of four, with no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            inputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        } catch (FileNotFoundException e) {
            // file is missing
        } catch (OutOfMemoryError ome) {
            // Closing here frees the file before the retry opens it again; the finally block would
            // close it only after that retry returns.
            closeQuietly(inputStream);
            if (bitmap != null) {
                bitmap.recycle();
            }
            options.inSampleSize *= 2;
            bitmap = decodeFileSampled(file, sampleFactor + 1);
        } finally {
            closeQuietly(inputStream);
        }
        return bitmap;
    }

    /**
     * Any Throwable from close is swallowed, and null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}

/*
 * Shows one viewer page: it loads a single image through ImageLoader and displays it in a zoomable
 * ImageViewTouch. A progress bar shows while loading and a retry button appears on failure. Views
 * are looked up in onViewCreated and configured in onActivityCreated, which starts loader 0 with
 * the fragment arguments (uri, uri_offline and an optional position). When the host is a
 * content_Activity, the page registers as its scale listener. The page the user sees passes its
 * zoom changes to the activity, and pages not on screen accept scale requests so their zoom can
 * follow. A loaded image is fitted to the viewer size that the activity reports, with the scale
 * capped at 3.
 */
package com.obdarix.manga.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdarix.manga.async.ImageLoader;
import com.obdarix.manga.screens.content_Activity;
import com.lordalia.mangahere.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class FallbackPageFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<ImageLoader.ImageResult>, View.OnClickListener, com.nostra13.universalimageloader.utils.IoUtils.CopyListener,
        content_Activity.ScaleListener, it.sephiroth.android.library.imagezoom.ImageViewTouchBase.OnZoomChangeListener {

    private ImageViewTouch imageView;
    private ProgressBar progressBar;
    private ImageButton retryButton;

    /**
     * Set whenever the zoom changes, either through onZoomChanged or through an applied sync
     * request. It is saved and restored with the instance state.
     */
    private boolean scaleChanged;
    private boolean centerChanged;

    @Override
    public void onLoadFinished(Loader<ImageLoader.ImageResult> loader, ImageLoader.ImageResult result) {
        displayResult(loader, result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != savedInstanceState) {
            scaleChanged = savedInstanceState.getBoolean("scale_changed");
        }
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnZoomChangeListener(this);
        progressBar.setVisibility(View.GONE);
        // initLoader reuses an existing loader with id 0 if there is one; it calls onCreateLoader
        // only when no such loader exists.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This registration is undone in onDetach, so the activity only holds listeners for pages
        // that are attached.
        if (activity instanceof content_Activity) {
            ((content_Activity) activity).addScaleListener(this);
        }
    }

    /**
     * Progress callback from the loader; always returns true.
     */
    @Override
    public boolean onBytesCopied(int current, int total) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Restarting discards the previous result and runs onCreateLoader again, which brings the
        // progress bar back.
        getLoaderManager().restartLoader(0, getArguments(), this);
    }

    @Override
    public Loader<ImageLoader.ImageResult> onCreateLoader(int id, Bundle args) {
        // Hides the image and the retry button while loading; displayResult reverses this.
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        retryButton.setVisibility(View.GONE);
        // The loader receives both the online and the offline URI, plus this fragment as its
        // byte-copy listener.
        return new ImageLoader(getActivity(), args.getString("uri"), args.getString("uri_offline"), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fallback_viewer_page, container, false);
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey("position")) {
                // The tag lets other code find this page's view by position. For example, position
                // 4 gives image_view_page_4.
                view.setTag(tagForPosition(bundle.getInt("position")));
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        imageView.setImageBitmap(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (activity instanceof content_Activity) {
            ((content_Activity) activity).removeScaleListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onLoaderReset(Loader<ImageLoader.ImageResult> loader) {
        imageView.setImageBitmap(null);
    }

    /**
     * Compute the scaling factor for fit to screen
     *
     * @param w     Container width
     * @param h     Container height
     * @param decoderWidth     Image width
     * @param decoderHeight     Image height
     * @return a scale that presents the image to fit in the container
     */
    private float computeFitScale(float w, float h, float decoderWidth, float decoderHeight) {
        // Example: a 1080x1920 viewer and an 800x1600 image give sw 1.35 and sh 1.2. The viewer is
        // taller than it is wide, so the smaller value, 1.2, is used. A 1920x1080 viewer with the
        // same image gives 2.4 and 0.675; being wider than tall, it takes the larger 2.4. Either
        // result is then capped at 3.
        float sw = w / decoderWidth;
        float sh = h / decoderHeight;
        final float sr = w > h ? Math.max(sw, sh) : Math.min(sw, sh);
        return Math.min(sr, 3.0F);
    }

    public void displayResult(Loader<ImageLoader.ImageResult> loader, ImageLoader.ImageResult result) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        if (result.hasDrawable()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof content_Activity) {
                content_Activity contentActivity = (content_Activity) activity;
                float scaleFit = computeFitScale(contentActivity.getViewerWidth(), contentActivity.getViewerHeight(), result.getDrawable().getIntrinsicWidth(), result.getDrawable().getIntrinsicHeight());
                // The fit scale becomes the lower zoom bound only when it is below 1. Otherwise
                // the lower bound stays at 1, and the upper bound is 3 in both branches.
                if (1.0F > scaleFit) {
                    imageView.setImageDrawable(result.getDrawable(), null, scaleFit, 3.0F);
                } else {
                    imageView.setImageDrawable(result.getDrawable(), null, 1.0F, 3.0F);
                }
                imageView.setDisplayType(it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType.NONE);

                // With sync enabled and a non-zero scale from the activity, the page starts at the
                // shared zoom. Otherwise it starts at its own fit scale.
                float currentScale = (float) contentActivity.getCurrentScale();
                if ((contentActivity.isScaleSyncEnabled() && 0 != currentScale) ) {
                    imageView.setScale(currentScale);
                } else {
                    imageView.setScale(scaleFit);
                }
            }
        } else {
            // On failure only the retry button is visible, and the loader's error message is
            // logged.
            imageView.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            Log.w("MangaReader", result.getError());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("scale", imageView.getScale());
        outState.putBoolean("scale_changed", scaleChanged);
        outState.putBoolean("center_changed", centerChanged);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageViewTouch) view.findViewById(R.id.image_viewer);
        progressBar = (ProgressBar) view.findViewById(R.id.image_viewer_progress);
        retryButton = (ImageButton) view.findViewById(R.id.image_viewer_retry);
    }


    /**
     * Notifies the class that the adjacent fragment zoom level has changed and
     * this fragment needs to be updated accordingly
     *
     * @param scale
     */
    @Override
    public void onScaleRequested(double scale) {

        FragmentActivity activity = getActivity();

        // Only pages the user is not looking at follow these requests.
        if (null != imageView && !getUserVisibleHint() && activity instanceof content_Activity) {

            content_Activity contentActivity = (content_Activity) activity;

            if (contentActivity.isScaleSyncEnabled()) {
                scaleChanged = true;
                double low = imageView.getMinScale();
                double high = imageView.getMaxScale();
                // Clamps the request into the view's zoom range. For example, with bounds 0.5 and
                // 3, a request of 4 becomes 3 and a request of 0.2 becomes 0.5.
                scale = Math.min(high, Math.max(low, scale));
                // A clamped value of 0 is skipped, so notifyScaleApplied is sent only after a
                // scale was actually set.
                if (0 != scale) {
                    imageView.setScale((float)scale);
                    contentActivity.notifyScaleApplied();
                }
            }
        }
    }

    /**
     * Generate a tag string for a position in the layout. Useful for accessing views within a ViewPager.
     *
     * @param position
     * @return a string
     */
    @SuppressLint("DefaultLocale")
    public static String tagForPosition(int position) {
        return String.format("image_view_page_%d", position);
    }


    @Override
    public void onZoomChanged(float value) {
        scaleChanged = true;
        FragmentActivity activity = getActivity();
        // Only the visible page passes its zoom to the activity's setScale. Hidden pages change
        // their zoom through onScaleRequested instead.
        if (getUserVisibleHint() && activity instanceof content_Activity) {
            ((content_Activity) activity).setScale(value);
        }
    }
}

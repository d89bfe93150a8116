/*
 * Shows one viewer page for a large image: ImageLoader2 supplies a BitmapRegionDecoder, which is
 * displayed in a tiled TileImageView. A progress bar shows while loading and a retry button
 * appears on failure. Views are bound in onViewCreated, and onActivityCreated configures them and
 * starts loader 0 from the fragment arguments. displayResult then installs the decoder and sets
 * the zoom limits and the starting scale. With a content_Activity host, the visible page sends its
 * finished zooms to the activity through setScale, and pages not on screen accept scale requests.
 * The tile view is paused and resumed with the fragment and destroyed together with its view.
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
import android.widget.ProgressBar;

import com.obdarix.manga.async.ImageLoader2;
import com.obdarix.manga.screens.content_Activity;
import com.obdarix.manga.ui.TileImageView;
import com.lordalia.mangahere.R;

public class TilePageFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<ImageLoader2.LoadResult>, View.OnClickListener, com.nostra13.universalimageloader.utils.IoUtils.CopyListener,
        content_Activity.ScaleListener, com.qozix.tileview.TileView.ZoomPanListener {

    private TileImageView imageView;
    private ProgressBar progressBar;
    private ImageButton retryButton;
    /**
     * The instance state received in onActivityCreated; the same bundle is handed to the
     * LayoutListener.
     */
    private Bundle savedState;
    /**
     * Define minimum and maximum zoom levels
     */
    private static final Double MIN_SCALE = 1d;
    private static final Double MAX_SCALE = 3d;

    /**
     * Set by completed zooms and by applied sync requests. It is saved and restored with the
     * instance state.
     */
    private boolean scaleChanged;
    /**
     * Set by any scroll and saved with the instance state.
     */
    private boolean centerChanged;

    @Override
    public void onLoadFinished(Loader<ImageLoader2.LoadResult> loader, ImageLoader2.LoadResult result) {
        displayResult(loader, result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.savedState = savedInstanceState;

        if (null != savedInstanceState) {
            scaleChanged = savedInstanceState.getBoolean("scale_changed");
        }
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(this);
        // Fitting is switched off in the view; displayResult sets the scale explicitly instead.
        imageView.setScaleToFit(false);
        imageView.setOnSizeChangedListener(new LayoutListener(savedInstanceState));
        imageView.addZoomPanListener(this);
        progressBar.setVisibility(View.GONE);
        // As with the fallback page, an existing loader 0 is reused and onCreateLoader runs only
        // when none exists.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        getLoaderManager().restartLoader(0, getArguments(), this);
    }

    @Override
    public Loader<ImageLoader2.LoadResult> onCreateLoader(int id, Bundle args) {
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        retryButton.setVisibility(View.GONE);
        // ImageLoader2's result carries a region decoder, which displayResult installs into the
        // tile view.
        return new ImageLoader2(getActivity(), args.getString("uri"), args.getString("uri_offline"), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_viewer_page, container, false);
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey("position")) {
                view.setTag(tagForPosition(bundle.getInt("position")));
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the decoder first, then destroys the tile view, before the base class tears
        // down the view.
        imageView.setBitmapRegionDecoder(null);
        imageView.destroy();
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
    public void onLoaderReset(Loader<ImageLoader2.LoadResult> loader) {
        imageView.setBitmapRegionDecoder(null);
    }

    public void displayResult(Loader<ImageLoader2.LoadResult> loader, ImageLoader2.LoadResult result) {
        if (result.isSuccess()) {
            // The decoder is installed before computeFitScale runs, because that method returns 0
            // without one.
            imageView.setBitmapRegionDecoder(result.getDecoder());
            retryButton.setVisibility(View.GONE);

            FragmentActivity activity = getActivity();

            if (activity instanceof content_Activity) {

                content_Activity contentActivity = (content_Activity) activity;

                // A viewer width or height of 0 also gives 0 here. The default scale then becomes
                // 0 and, since 1 > 0, the limits become 0 to 3.
                double scaleFit = computeFitScale(contentActivity.getViewerWidth(), contentActivity.getViewerHeight());

                imageView.setDefaultScale(scaleFit);

                // Example: a fit of 0.6 gives limits 0.6 to 3. A fit of 1.4 gives limits 1 to 3,
                // so the image can be zoomed out below its fit scale, but not below 1.
                if (MIN_SCALE > scaleFit) {
                    imageView.setScaleLimits(scaleFit, MAX_SCALE);
                } else {
                    imageView.setScaleLimits(MIN_SCALE, MAX_SCALE);
                }

                double currentScale = contentActivity.getCurrentScale();

                // With sync enabled and a non-zero shared scale, the page joins the other pages'
                // zoom. Otherwise it starts at its fit scale.
                if ((contentActivity.isScaleSyncEnabled() && 0 != currentScale) ) {
                    imageView.setScale(currentScale);
                } else {
                    imageView.setScale(scaleFit);
                }
            }

            // Made visible only after the decoder and the scale are in place.
            imageView.setVisibility(View.VISIBLE);

        } else {
            imageView.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            Log.w("MangaReader", result.getError());
        }
        // Hidden in both branches once the result has been handled.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming are passed on so the tile view follows the fragment's lifecycle.
        imageView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageView.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("scale", imageView.getScale());
        // Unlike the fallback page, the tile page also saves the view's center point.
        outState.putParcelable("center", imageView.getCenter());
        outState.putBoolean("scale_changed", scaleChanged);
        outState.putBoolean("center_changed", centerChanged);
    }

    @Override
    public void onScaleChanged(double scale) {
    }

    @Override
    public void onScrollChanged(int x, int y) {
        centerChanged = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (TileImageView) view.findViewById(R.id.image_viewer);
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
                // Clamps the request into the view's zoom range. For example, with limits 0.6 and
                // 3, a request of 5 becomes 3 and a request of 0.4 becomes 0.6.
                scale = Math.min(high, Math.max(low, scale));
                if (0 != scale) {
                    // Here the activity is told the scale was applied before setScale runs. A
                    // clamped value of 0 sends no notice.
                    contentActivity.notifyScaleApplied();
                    imageView.setScale(scale);
                }
            }
        }
    }

    /**
     * Generate a tag string for a position in the layout
     * Useful for accessing views within a ViewPager
     *
     * @param position
     * @return a string
     */
    @SuppressLint("DefaultLocale")
    public static String tagForPosition(int position) {
        return String.format("image_view_page_%d", position);
    }


    @Override
    public void onZoomComplete(double value) {
        // Runs when a zoom finishes. Only the page the user sees passes its final scale to the
        // activity.
        scaleChanged = true;
        FragmentActivity activity = getActivity();
        if (getUserVisibleHint() && activity instanceof content_Activity) {
            ((content_Activity) activity).setScale(value);
        }
    }

    @Override
    public void onZoomPanEvent() {
    }

    @Override
    public void onZoomStart(double value) {
    }

    /**
     * Size change listener holding the saved state; size changes are currently ignored.
     */
    private class LayoutListener implements TileImageView.OnSizeChangedListener {

        private final Bundle state;

        /**
         * The bundle is null when the fragment is created without saved state.
         */
        LayoutListener(final Bundle state) {
            this.state = state;
        }

        @Override
        public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
        }
    }

    private double computeFitScale(int w, int h) {
        double scaleFit = 0d;
        // Returns 0 unless the view, its decoder and a non-zero viewer size are all present.
        // Callers treat 0 as the case where no fit could be computed.
        if (null != imageView && null != imageView.getBitmapRegionDecoder() && 0 != w && 0 != h) {
            double sw = imageView.getBaseWidth();
            double sh = imageView.getBaseHeight();
            // The ratios are viewer size over the view's base size. For example, a 1080x1920
            // viewer and a 2000x3000 base give 0.54 and 0.64. A viewer taller than it is wide
            // takes the smaller 0.54, and any result is capped at MAX_SCALE.
            sw = w / sw;
            sh = h / sh;
            double sr = w > h ? Math.max(sw, sh) : Math.min(sw, sh);
            scaleFit = Math.min(sr, MAX_SCALE);
        }
        return scaleFit;
    }
}

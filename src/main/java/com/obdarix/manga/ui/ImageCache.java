/*
 * Puts one picture centred over the activity's content and takes it down after SHOW_MILLIS, or
 * sooner through release. A new show first removes any picture still up together with its pending
 * removal, so at most one picture shows and the timed removal always belongs to the latest one.
 */
package com.obdarix.manga.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a notification picture over the reader for a moment.
 */
public class ImageCache {
	static final long SHOW_MILLIS = 1500;

	private final Activity activity;
	private final Handler handler = new Handler();
	private ImageView pictureView;

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			removePicture();
		}
	};

	public ImageCache(Activity activity) {
		this.activity = activity;
	}

	public void show(int drawableResourceId) {
		removePicture();
		pictureView = new ImageView(activity);
		pictureView.setImageResource(drawableResourceId);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(pictureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The removal runs on the thread whose looper the handler took when this object was built.
		handler.postDelayed(hideRunnable, SHOW_MILLIS);
	}

	public void release() {
		removePicture();
	}

	private void removePicture() {
		// Cancelling first keeps an older pending removal from firing after release or a newer
		// show.
		handler.removeCallbacks(hideRunnable);
		if (pictureView != null) {
			((ViewGroup) pictureView.getParent()).removeView(pictureView);
			pictureView = null;
		}
	}
}

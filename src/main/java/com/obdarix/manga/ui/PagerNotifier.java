package com.obdarix.manga.ui;

import android.view.LayoutInflater;

/**
 * Keeps the reader's notifier state: the reading direction it reports and whether it shows.
 */
public class PagerNotifier {

	/**
	 * What the reader offers its controls: chapter changes, screen, zoom and direction settings.
	 */
	public interface NotifierListener {
		void goPrevChapter();

		void goNextChapter();

		void setKeepScreenOn(boolean keepScreenOn);

		void setZoomLocked(boolean locked);

		void setReadingDirection(boolean rightToLeft);
	}

	private final LayoutInflater inflater;
	private NotifierListener listener;
	/**
	 * Right-to-left until setRightToLeft says otherwise.
	 */
	private boolean rightToLeft = true;
	private boolean visible = false;

	public PagerNotifier(LayoutInflater inflater, NotifierListener listener) {
		this.inflater = inflater;
		this.listener = listener;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Pausing only hides and keeps the listener.
	 */
	public void pause() {
		hide();
	}

	public void release() {
		hide();
		// Cleared so the notifier holds no reference to the reader after release.
		listener = null;
	}
}

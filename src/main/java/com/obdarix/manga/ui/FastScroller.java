/*
 * Draws an index bar of the adapter's sections along the list's right edge and turns touches on it
 * into jumps of the list. setAdapter fetches the sections, show and hide set the drawing flag and
 * redraw the list, and onSizeChanged places the bar. draw and onTouchEvent act only while the flag
 * is set and the bar has been placed, so nothing shows until setAdapter, onSizeChanged and show
 * have all been called.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Index bar along the right edge of a list: it draws the adapter's sections and, when one is
 * touched, jumps the list to that section's first position.
 */
public class FastScroller {
	private final ListView listView;
	private final float density;
	private SectionIndexer indexer;
	private Object[] sections;
	private boolean showing = false;
	private RectF barRect;

	public FastScroller(Context context, ListView listView) {
		this.listView = listView;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void setAdapter(Adapter adapter) {
		// A list with header or footer views wraps its adapter, so the sections are taken from the
		// wrapped one.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// An adapter that is no SectionIndexer leaves indexer and sections null, and show then
		// keeps the bar off.
		indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
		sections = indexer == null ? null : indexer.getSections();
	}

	public void show() {
		// A missing or empty section array keeps the bar off, so draw and onTouchEvent never work
		// with zero sections.
		showing = sections != null && sections.length > 0;
		listView.invalidate();
	}

	public void hide() {
		showing = false;
		listView.invalidate();
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		float margin = 4 * density;
		// The bar is 32 dp wide and inset 4 dp from the right, top and bottom; at density 2 and
		// width 720 it spans x 648 to 712.
		barRect = new RectF(w - 32 * density - margin, margin, w - margin, h - margin);
	}

	public void draw(Canvas canvas) {
		if (!showing || barRect == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(96, 0, 0, 0));
		canvas.drawRoundRect(barRect, 5 * density, 5 * density, paint);

		paint.setColor(Color.WHITE);
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Each section gets an equal slice of the bar's height; the label's baseline sits half a
		// text size below the slice's middle, which roughly centres the text.
		float sectionHeight = barRect.height() / sections.length;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), barRect.centerX(),
					barRect.top + sectionHeight * i + (sectionHeight + paint.getTextSize()) / 2, paint);
		}
	}

	/**
	 * Consumes a touch on the bar while it shows, and moves the list to the touched section.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!showing || barRect == null || !barRect.contains(event.getX(), event.getY())) {
			return false;
		}
		// Only down and move jump the list; up and other actions inside the bar are still
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			listView.setSelection(indexer.getPositionForSection(sectionAt(event.getY())));
		}
		return true;
	}

	int sectionAt(float y) {
		// Maps the touch height to a slice and clamps it into range: a bar from y 8 to 408 with 4
		// sections has slices of 100, so y 258 gives section 2 and a y past the bottom stays at 3.
		int section = (int) ((y - barRect.top) / (barRect.height() / sections.length));
		return Math.max(0, Math.min(sections.length - 1, section));
	}
}

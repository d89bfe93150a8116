/*
 * Robolectric tests of the reader screen, content_Activity, driven through its views and touch
 * events against the TestServer rule. They cover showing and centring a page, the ad fallback and
 * the tap zones. They also cover the chapter controls, going back a chapter by pulling past the
 * first page, the zoom lock, and saving the place. The static helpers are also used by
 * ReaderRulesTest and SettingsTest.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.fragments.FallbackPageFragment;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.models.MangaChapterList;
import com.obdarix.manga.models.MangaRecent;
import com.obdarix.manga.screens.content_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Loads the chapter list of manga 10 on source "1" from the test server and builds the intent
	 * that opens the reader on the chapter at the given index of that list.
	 */
	static Intent readerIntent(Context context, int chapter) {
		ArrayList<MangaChapter> chapters =
				new ArrayList<MangaChapter>(new MangaChapterList(context, TestServer.API + "1/10", "10", "1").get());
		return new Intent(context, content_Activity.class).putExtra("MANGA_CHAPTER_ARRAY", chapters)
				.putExtra("CHAPTER_POS", chapter).putExtra("MANGA_NAME", "Sky Pirates").putExtra("MANGA_ID", "10")
				.putExtra("MSID", "1");
	}

	static ViewPager pager(content_Activity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	static String label(content_Activity activity) {
		return ((TextView) activity.findViewById(R.id.photopage_bottom_label)).getText().toString();
	}

	/**
	 * Sends a down and an up 50 ms apart at one point, then runs the main looper 400 ms so any
	 * delayed tap handling finishes before the caller checks.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** Drags across the view from one x to another, as a finger pulling the pager. */
	static void pull(View view, float fromX, float toX) {
		// Ten move events split the drag evenly: from x 10 to 420 each step adds 41 pixels, 20 ms
		// apart, and the up event follows at 250 ms.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int step = 1; step <= 10; step++) {
			float x = fromX + (toX - fromX) * step / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/**
	 * Finds the attached page fragment whose "position" argument matches and that has a view, or
	 * null if none does yet.
	 */
	static Fragment page(content_Activity activity, int position) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.getView() != null && fragment.getArguments().getInt("position") == position) {
				return fragment;
			}
		}
		return null;
	}

	@Test
	public void readerShowsPagesTurnsThemAndChangesChapter() {
		ActivityController<content_Activity> controller =
				Robolectric.buildActivity(content_Activity.class, readerIntent(context, 0)).setup().visible();
		content_Activity activity = controller.get();
		TestServer.waitFor(() -> pager(activity).getAdapter() != null);
		assertEquals("1/3", label(activity));
		TestServer.waitFor(() -> page(activity, 0) != null
				&& page(activity, 0).getView().findViewById(R.id.image_viewer).getVisibility() == View.VISIBLE
				&& ((ImageViewTouch) page(activity, 0).getView().findViewById(R.id.image_viewer)).getDrawable() != null);
		// The progress bar reaching 100 marks the chapter's pages as loaded.
		TestServer.waitFor(() -> ((ProgressBar) activity.findViewById(R.id.photoviewer_progress_bar)).getProgress() == 100);

		// the page (60 wide) is centred in the viewer once the viewer has its size
		ImageViewTouch first = (ImageViewTouch) page(activity, 0).getView().findViewById(R.id.image_viewer);
		float[] matrix = new float[9];
		// matrix[0] is the horizontal scale and matrix[2] the x translation; a centred page 60
		// wide leaves (view width - 60 * scale) / 2 on the left, within half a pixel.
		first.getImageMatrix().getValues(matrix);
		assertEquals((first.getWidth() - 60 * matrix[0]) / 2, matrix[2], 0.5);

		// the failed banner gives way to the fallback banner
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adViewContainer);
		// The last child of the ad container must be the fallback AdView.
		assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof com.facebook.ads.AdView);

		// tap zones: next at the right edge, previous at the left, bars in the middle
		View container = activity.findViewById(R.id.viewer_container);
		int width = container.getWidth();
		// Five pixels in from the right edge lands in the next zone and from the left edge in the
		// previous zone, so the pager goes to item 1 and back to 0.
		tap(container, width - 5, 100);
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals("2/3", label(activity));
		tap(container, 5, 100);
		assertEquals(0, pager(activity).getCurrentItem());
		// After six idle seconds the bottom bar is hidden, and a tap in the middle shows it again.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.bottombar).getVisibility());
		tap(container, width / 2, 100);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombar).getVisibility());

		// the newest chapter has no next; pulling past the start goes to the previous one
		activity.findViewById(R.id.photopage_bottom_control_next).performClick();
		assertEquals(activity.getString(R.string.photoviewer_no_next_chapter), ShadowToast.getTextOfLatestToast());
		// A rightward drag on the first page pulls past the start.
		pull(activity.findViewById(R.id.image_pager), 10, 420);
		// The chapter title shows "Chapter 1" once the older chapter has loaded.
		TestServer.waitFor(() -> "Chapter 1".equals(((TextView) activity.getSupportActionBar().getCustomView()
				.findViewById(R.id.photoview_top_chapter_title)).getText().toString()));
		// going back a chapter opens it on its last page
		TestServer.waitFor(() -> pager(activity).getAdapter() != null && pager(activity).getCurrentItem() == 2);
		assertEquals("3/3", label(activity));

		// the zoom lock keeps a page's zoom for the next page
		activity.getSupportActionBar().getCustomView().findViewById(R.id.photoviewer_btnLockZoom).performClick();
		assertTrue(activity.isScaleSyncEnabled());
		TestServer.waitFor(() -> page(activity, 1) != null && page(activity, 2) != null
				&& ((ImageViewTouch) page(activity, 1).getView().findViewById(R.id.image_viewer)).getDrawable() != null);
		((FallbackPageFragment) page(activity, 2)).onZoomChanged(2f);
		assertEquals(2.0, activity.getCurrentScale(), 0.001);
		assertEquals(2f, ((ImageViewTouch) page(activity, 1).getView().findViewById(R.id.image_viewer)).getScale(), 0.001);

		// the place is saved on stop and returned on back
		tap(container, 5, 100);
		controller.pause().stop();
		MangaRecent recent = MangaRecent.get(context, 1, 10);
		// The recent entry keeps the chapter as the hash code of its url, with the page index next
		// to it.
		assertEquals((TestServer.API + "1/10/Chapter_1").hashCode(), recent.getChapter_pos());
		assertEquals(1, recent.getImg_pos());
		activity.onBackPressed();
		Intent result = shadowOf(activity).getResultIntent();
		// The result carries the index of Chapter 1 in the list passed in and the page index.
		assertEquals(1, result.getIntExtra("CHAPTER_POS", -1));
		assertEquals(1, result.getIntExtra("IMAGES_POS", -1));
	}
}

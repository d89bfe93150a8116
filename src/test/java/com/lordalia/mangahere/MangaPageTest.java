/*
 * Tests the manga page and the loaders, caches and views behind it, against the TestServer rule.
 * It covers List_Chapter_Activity's summary and chapter fragments, opening the reader, favoriting
 * and the read-now result. It also covers MangaChapterList's hour-long cache and offline message,
 * LoaderImageView showing only its latest image, and BitmapCache and three load tasks letting go
 * of what they hold. ChapterListAdapter's section index is tested last. mangaIntent and chapters
 * are shared with DownloadTest, which opens the same page. Some tests force garbage collection in
 * a bounded loop and assert that a weak reference cleared.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarix.manga.adapters.ChapterListAdapter;
import com.obdarix.manga.async.BitmapCache;
import com.obdarix.manga.fragments.ChapterListFragment;
import com.obdarix.manga.loaders.ChaptersLoadTask;
import com.obdarix.manga.loaders.ImagesLoadTask;
import com.obdarix.manga.loaders.ItemsLoadTask;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.MangaCache;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.models.MangaChapterList;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.models.MangaItem;
import com.obdarix.manga.models.MangaList;
import com.obdarix.manga.models.MangaRecent;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.obdarix.manga.screens.content_Activity;
import com.obdarix.manga.ui.IndexableListView;
import com.obdarix.manga.ui.LoaderImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MangaPageTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	static Intent mangaIntent(Context context) {
		// Extras that open manga 10 of source 1; MANGA_URL is the address its chapter list is
		// fetched from.
		return new Intent(context, List_Chapter_Activity.class).putExtra("MANGA_ID", "10")
				.putExtra("MANGA_NAME", "Sky Pirates").putExtra("MSNAME", "Alpha").putExtra("MSID", "1")
				.putExtra("MANGA_URL", TestServer.API + "1/10").putExtra("MANGA_CAT", ",0,2,");
	}

	static ChapterListAdapter chapters(List_Chapter_Activity activity) {
		// The chapter list is fragment 1 of the activity; null until it exists, which is what
		// callers poll on.
		ChapterListFragment fragment = (ChapterListFragment) activity.getFragment(1);
		return fragment == null ? null : fragment.getChapterAdapter();
	}

	@Test
	public void mangaPageShowsSummaryChaptersAndKeepsFavoriteAndReadingPlace() {
		// Sources and catalogue are fetched first for what they store, as in DownloadTest.
		new SourcesList(context);
		new MangaList(context, TestServer.API + "1/catalogue.json", "1", "Alpha", 1);
		List_Chapter_Activity activity = Robolectric.buildActivity(List_Chapter_Activity.class, mangaIntent(context))
				.setup().visible().get();
		TestServer.waitFor(() -> chapters(activity) != null);

		View summary = activity.getFragment(0).getView();
		TestServer.waitFor(() -> ((TextView) summary.findViewById(R.id.txtTitle)).getText().length() > 0);
		assertEquals("Sky Pirates", ((TextView) summary.findViewById(R.id.txtTitle)).getText().toString());
		// Author and status are joined by a newline.
		assertEquals("Ana Lima\nOngoing", ((TextView) summary.findViewById(R.id.txtSummary)).getText().toString());
		assertEquals("Action, Drama", ((TextView) summary.findViewById(R.id.manga_categories)).getText().toString());
		assertEquals("Airship crew.", ((TextView) summary.findViewById(R.id.txtContent)).getText().toString());

		ChapterListAdapter adapter = chapters(activity);
		assertEquals(2, adapter.getCount());
		assertEquals("Chapter 2", adapter.getChapter(0).getNAME());
		assertEquals(TestServer.API + "1/10/Chapter_2", adapter.getChapter(0).getID());
		IndexableListView list = (IndexableListView) activity.getFragment(1).getView().findViewById(R.id.lvMain);
		TextView first = (TextView) adapter.getView(0, null, list).findViewById(R.id.tvTitle);
		TextView last = (TextView) adapter.getView(1, null, list).findViewById(R.id.tvTitle);
		assertEquals(context.getResources().getColor(R.color.mycolor3), first.getCurrentTextColor());
		assertEquals(context.getResources().getColor(R.color.chapter_text_read), last.getCurrentTextColor());

		// a tap opens the reader at that chapter
		list.performItemClick(first, 0, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(content_Activity.class.getName(), reader.getComponent().getClassName());
		assertEquals(0, reader.getIntExtra("CHAPTER_POS", -1));
		assertEquals(2, reader.getParcelableArrayListExtra("MANGA_CHAPTER_ARRAY").size());

		// favorite on and off
		View favorite = activity.findViewById(R.id.favorite);
		favorite.performClick();
		assertEquals(activity.getString(R.string.common_Favorited), ShadowToast.getTextOfLatestToast());
		MangaFavoriteV2 saved = MangaFavoriteV2.getFromDatabase(context, "10", "1");
		assertEquals("Sky Pirates", saved.Title());
		assertEquals(TestServer.API + "1/10/cover.png", saved.getImage());
		assertEquals(TestServer.API + "1/10", saved.getIDurl());
		favorite.performClick();
		assertEquals(activity.getString(R.string.common_Unfavorited), ShadowToast.getTextOfLatestToast());
		assertNull(MangaFavoriteV2.getFromDatabase(context, "10", "1"));

		// read now opens the last read chapter, and the reader's result moves it
		activity.findViewById(R.id.read_now).performClick();
		Intent readNow = shadowOf(activity).getNextStartedActivityForResult().intent;
		// With no saved place the read chapter is the last row, here position 1 (Chapter 1), as
		// the 49-chapter case below also shows.
		assertEquals(1, readNow.getIntExtra("CHAPTER_POS", -1));
		// The reader's result, CHAPTER_POS 0 and IMAGES_POS 2, becomes the adapter's read chapter
		// and page.
		shadowOf(activity).receiveResult(readNow, Activity.RESULT_OK,
				new Intent().putExtra("CHAPTER_POS", 0).putExtra("IMAGES_POS", 2));
		assertEquals(0, adapter.getReadChapter());
		assertEquals(2, adapter.getImagePos());
	}

	@Test
	public void chapterListsAreCachedForAnHourAndFailWithAMessage() throws Exception {
		String url = TestServer.API + "1/10";
		MangaChapterList loaded = new MangaChapterList(context, url, "10", "1");
		assertEquals(2, loaded.get().size());
		assertEquals("Airship crew.", loaded.description);
		// a list refetched after its hour is new again, and served from the cache for the next hour
		MangaCache row = MangaCache.getFromDatabase(context, "101CHAPTER".hashCode());
		java.lang.reflect.Field time = MangaCache.class.getDeclaredField("time");
		time.setAccessible(true);
		time.setLong(row, System.currentTimeMillis() - 2 * android.text.format.DateUtils.HOUR_IN_MILLIS);
		MangaCache.updateToDatabase(context, row);
		assertEquals(2, new MangaChapterList(context, url, "10", "1").get().size());
		// With the server stopped, the list refetched just before is still served from the cache
		// without error.
		server.stop();

		MangaChapterList cached = new MangaChapterList(context, url, "10", "1");
		assertFalse(cached.is_error());
		assertEquals(2, cached.get().size());

		// Manga 11 was never fetched, so with neither server nor cache get() is null and the
		// message is common_no_internet.
		MangaChapterList missing = new MangaChapterList(context, TestServer.API + "1/11", "11", "1");
		assertNull(missing.get());
		assertEquals(context.getString(R.string.common_no_internet), missing.get_error_message());
	}

	private static android.graphics.Bitmap shown(LoaderImageView cover) {
		// The cover's second child holds the image; null until a BitmapDrawable is set.
		android.graphics.drawable.Drawable image = ((ImageView) cover.getChildAt(1)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCoverViewShowsTheWholeImageItWasLastGiven() throws Exception {
		java.io.ByteArrayOutputStream other = new java.io.ByteArrayOutputStream();
		// A 20 by 30 PNG for a one-shot answer that replies only after release is counted down, so
		// the first load stays in flight.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", other);
		try (TestServer.OneAnswer slow = new TestServer.OneAnswer(0, "200 OK", other.toByteArray(), other.size())) {
			// made with an address, before any layout
			LoaderImageView cover = new LoaderImageView(context, slow.url("/other.png"));
			// Waits until the slow request arrives, so the first load has begun before the second
			// address is given.
			assertTrue(slow.asked.await(15, java.util.concurrent.TimeUnit.SECONDS));
			cover.setImageDrawable(TestServer.API + "1/10/cover.png");
			TestServer.waitFor(() -> shown(cover) != null);
			// The test server's cover is 40 wide, which tells it from the 20-wide slow image.
			assertEquals(40, shown(cover).getWidth());

			// the earlier load ends last, and is not shown
			slow.release.countDown();
			slow.join(5000);
			// The pause and idle let the late load finish and post to the main thread before the
			// width is checked again.
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertEquals(40, shown(cover).getWidth());
		}
	}

	@Test
	public void theCoverCacheLetsGoOfTheImagesItCounted() throws Exception {
		BitmapCache cache = new BitmapCache();
		// trackBitmap hands back the bitmap, and the test keeps only a weak hold on it; up to 50
		// collections, 20 ms apart, must clear it while the cache is alive.
		WeakReference<android.graphics.Bitmap> tracked = new WeakReference<android.graphics.Bitmap>(
				cache.trackBitmap(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < 50 && tracked.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(tracked.get());
		// Keeps the cache reachable until after the check, so the bitmap is cleared while the
		// cache still exists.
		assertNotNull(cache);
	}

	/** Starts the three loads on a context that nothing else holds, and hands back a weak hold on it. */
	private static WeakReference<Context> loadsOnAContextSoonGone(Context application, List<Object> callbacks) {
		// A wrapper only this method references, so it can be collected once the method returns;
		// the callbacks stay strongly held in the caller's list, so only the context can go.
		Context context = new android.content.ContextWrapper(application);
		final List<String> delivered = new ArrayList<String>();
		callbacks.add(delivered);
		ItemsLoadTask.ItemsCallback items = new ItemsLoadTask.ItemsCallback() {
			public void onStart() {}
			public void onItemLoaded(MangaItem item) { delivered.add("item"); }
			public void onError(String errorMessage) { delivered.add("item error"); }
		};
		ChaptersLoadTask.ChaptersCallback chapters = new ChaptersLoadTask.ChaptersCallback() {
			public void onStart() {}
			public void onChaptersLoaded(List<MangaChapter> chaptersCollection) { delivered.add("chapters"); }
			public void onError(String errorMessage) { delivered.add("chapters error"); }
		};
		ImagesLoadTask.ImagesCallback images = new ImagesLoadTask.ImagesCallback() {
			public void onImagesLoadStart() {}
			public void onImagesLoaded(List<ImageItem> imagesCollection) { delivered.add("images"); }
			public void onError(String errorMessage) { delivered.add("images error"); }
		};
		callbacks.addAll(List.of(items, chapters, images));
		ItemsLoadTask.execute(context, items, "1", "10");
		ChaptersLoadTask.execute(context, chapters, null, "10", "1", TestServer.API + "1/10");
		ImagesLoadTask.execute(context, images, TestServer.API + "1/10/Chapter_1", "10");
		return new WeakReference<Context>(context);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loadsWhoseContextIsGoneEndQuietly() throws Exception {
		List<Object> callbacks = new ArrayList<Object>();
		WeakReference<Context> gone = loadsOnAContextSoonGone(context, callbacks);
		// Collects until the wrapper is gone, then runs the main looper around a pause so a
		// finished load would have posted its result.
		for (int i = 0; i < 50 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(gone.get());
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// Index 0 is the delivered list: no callback, success or error, may have run.
		assertEquals(List.of(), callbacks.get(0));
	}

	private static List<MangaChapter> chapterList(int count) {
		// Builds chapters through the Parcelable creator with ids c0, c1 and so on and names
		// counting down from count, so row 0 holds the highest chapter number.
		List<MangaChapter> chapters = new ArrayList<MangaChapter>();
		for (int i = 0; i < count; i++) {
			android.os.Parcel parcel = android.os.Parcel.obtain();
			parcel.writeString("c" + i);
			parcel.writeString("Chapter " + (count - i));
			parcel.setDataPosition(0);
			chapters.add(MangaChapter.CREATOR.createFromParcel(parcel));
		}
		return chapters;
	}

	@Test
	public void chapterSectionsCountDownAndTheReadChapterComesFromTheSavedPlace() {
		// 49 chapters get no sections, and with no saved place the read chapter is the last row,
		// 48.
		ChapterListAdapter few = new ChapterListAdapter(null, chapterList(49), context, "10", "1");
		assertNull(few.getSections());
		assertEquals(48, few.getReadChapter());

		// Saves a place for source 1, manga 10 at the chapter whose id is c7, page 4; the adapter
		// finds it at row 7.
		MangaRecent.save(context, 1, 10, "c7".hashCode(), 4);
		ChapterListAdapter many = new ChapterListAdapter(null, chapterList(120), context, "10", "1");
		// For 120 chapters the sections are 120, 50 and 1, at rows 0, 70 and 119: row 70 holds
		// Chapter 50 because names count down from 120 (120 − 70 = 50).
		assertEquals(List.of("120", "50", "1"), List.of(many.getSections()));
		assertEquals(0, many.getPositionForSection(0));
		assertEquals(70, many.getPositionForSection(1));
		assertEquals(119, many.getPositionForSection(2));
		assertEquals(7, many.getReadChapter());
		assertEquals(4, many.getImagePos());

		// the index bar jumps the list to the section touched
		IndexableListView list = new IndexableListView(context);
		list.setFastScrollEnabled(true);
		list.setAdapter(many);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 900);
		long now = SystemClock.uptimeMillis();
		// A touch at x 470 of a 480-wide list and y 450, halfway down 900, is expected to hit the
		// middle section, 50; the second layout applies the jump to row 70.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 470, 450, 0));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 900);
		assertEquals(70, list.getFirstVisiblePosition());
	}
}

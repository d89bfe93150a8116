/*
 * Robolectric tests of the reader's lower-level rules. They cover which image files count as
 * whole, how a chapter's pages map to downloaded files, the prefetch into the cache, the tap zones
 * and right-to-left paging. They also check that the place survives refresh and recreation, that
 * the tile viewer decodes pages, and how both image loaders pick a local file or a download. Pages
 * come from the TestServer rule. Images are drawn into its directory with ImageIO, and native
 * graphics mode lets the decoders read them.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.async.ImageLoader;
import com.obdarix.manga.async.ImageLoader2;
import com.obdarix.manga.async.ImageValidator;
import com.obdarix.manga.async.TapGestureHandler;
import com.obdarix.manga.async.TapZoneListener;
import com.obdarix.manga.download.ImageDownloader;
import com.obdarix.manga.fragments.TilePageFragment;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.ImagesList;
import com.obdarix.manga.screens.content_Activity;
import com.obdarix.manga.ui.TileImageView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes a 30 by 20 RGB image in the given ImageIO format into the server directory and
	 * returns the file.
	 */
	private File image(String name, String format) throws Exception {
		File file = new File(server.dir, name);
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	/**
	 * Copies the file with its last four bytes dropped into a "cut-" file next to it, so the image
	 * data stops before its proper end.
	 */
	private static File truncated(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		File cut = new File(file.getParent(), "cut-" + file.getName());
		Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 4));
		return cut;
	}

	@Test
	public void theValidatorTakesWholeImagesOnly() throws Exception {
		File png = image("page.png", "png");
		File jpeg = image("page.jpg", "jpeg");
		assertTrue(ImageValidator.isValidImage(png));
		assertTrue(ImageValidator.isValidImage(jpeg));
		assertFalse(ImageValidator.isValidImage(truncated(png)));
		assertFalse(ImageValidator.isValidImage(truncated(jpeg)));
		// A file that does not exist is refused like a broken one.
		assertFalse(ImageValidator.isValidImage(new File(server.dir, "missing.png")));
	}

	@Test
	public void downloadedPagesAreReadFromTheirFiles() throws Exception {
		String chapter = TestServer.API + "1/10/Chapter_1";
		// The true flag creates the chapter's folder under manga id 10 if it is missing.
		File dir = FileCache.findSubDir(context, "10", chapter, true);
		// Page one is saved under the name "0", page three under the hash code of its online url,
		// and page two is not saved. The chapter is expected to list three pages, so ImagesList
		// must match both naming schemes and fall back to the online url when neither file exists.
		Files.write(new File(dir, "0").toPath(), new byte[] {1});
		Files.write(new File(dir, String.valueOf((chapter + "/003.png").hashCode())).toPath(), new byte[] {1});
		List<ImageItem> pages = new ImagesList(context, chapter, "10").get();
		assertEquals(3, pages.size());
		assertEquals("file://" + new File(dir, "0").getAbsolutePath(), pages.get(0).getOfflineUrl());
		assertNull(pages.get(1).getOfflineUrl());
		assertTrue(pages.get(2).getOfflineUrl().startsWith("file://"));
		assertEquals(chapter + "/002.png", pages.get(1).getOnlineUrl());
	}

	@Test
	public void thePrefetchCachesEveryPageOfAChapterOfOverAHundred() throws Exception {
		for (int p = 1; p <= 150; p++) {
			// Pages are named 001.png to 150.png; %03d pads to three digits, so 150 pages still
			// sort and address correctly past a hundred.
			server.write(String.format("api.comics.example/apiv1/1/10/Chapter_3/%03d.png", p), "page " + p);
		}
		List<ImageItem> pages = new ImagesList(context, TestServer.API + "1/10/Chapter_3", "10").get();
		assertEquals(150, pages.size());
		final List<Integer> progress = new ArrayList<Integer>();
		// Downloads every page from index 0; each progress value the downloader reports is
		// appended to the list.
		new ImageDownloader(context, progress::add).download(pages, 0);
		// The test waits for the value 100 to appear twice in the progress list before checking
		// the cache.
		TestServer.waitFor(() -> java.util.Collections.frequency(progress, 100) == 2);
		File cache = FileCache.getCacheDirectory(context);
		for (ImageItem page : pages) {
			// The page url is the assert message, so a failure names the page that was not cached;
			// each cached file is named by FileCache.urlImageName.
			assertTrue(page.getOnlineUrl(), new File(cache, FileCache.urlImageName(page.getOnlineUrl())).exists());
		}
	}

	@Test
	public void aPageCutShortIsNotCachedByThePrefetch() throws Exception {
		// A single canned answer: 200 OK with a 10-byte body. The release latch is counted down
		// before the download so the answer is not held back.
		try (TestServer.OneAnswer cut = new TestServer.OneAnswer(0, "200 OK", new byte[10], 1000)) {
			cut.release.countDown();
			final List<Integer> progress = new ArrayList<Integer>();
			String page = cut.url("/001.png");
			new ImageDownloader(context, progress::add).download(List.of(new ImageItem(page, null)), 0);
			// The test waits for 100 to be reported with exactly two progress values in all, then
			// expects no cache file for the short page.
			TestServer.waitFor(() -> progress.contains(100) && progress.size() == 2);
			assertFalse(new File(FileCache.getCacheDirectory(context), FileCache.urlImageName(page)).exists());
		}
	}

	@Test
	public void tapsFallIntoTheEdgeTenthsOrTheMiddle() {
		View view = new View(context);
		// The view is laid out 1000 wide and 500 tall, so a tenth is 100 pixels across and 50
		// pixels down.
		view.layout(0, 0, 1000, 500);
		final List<String> taps = new ArrayList<String>();
		TapGestureHandler handler = new TapGestureHandler(view);
		handler.setTapListener(new TapZoneListener() {
			public void onNextTap() {
				taps.add("next");
			}

			public void onPreviousTap() {
				taps.add("previous");
			}

			public void onCenterTap() {
				taps.add("center");
			}
		});
		// x = 100 lies in the left tenth (previous). x = 101 and 899 are in the middle. x = 900
		// lies in the right tenth (next), so the edge bands include their inner boundary.
		for (float x : new float[] {100, 101, 899, 900}) {
			long now = SystemClock.uptimeMillis();
			handler.onDispatchTouchEvent(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
			handler.onDispatchTouchEvent(view, MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
			// Idling the main looper 400 ms after each tap lets any delayed tap delivery happen
			// before the next tap.
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		}
		// In vertical mode the zones run down the height: y = 460 is past 450, the start of the
		// bottom tenth of 500, so it counts as next.
		handler.setVertical(true);
		long now = SystemClock.uptimeMillis();
		handler.onDispatchTouchEvent(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 460, 0));
		handler.onDispatchTouchEvent(view, MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 460, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("previous", "center", "center", "next", "next"), taps);
	}

	@Test
	public void rightToLeftReversesPagesKeepingLabelsAndPlacesInReadingOrder() {
		// false selects right-to-left, so the pager items run in reverse order to the pages.
		new AppPreferences(context).setReadingDirection(false);
		content_Activity activity = Robolectric.buildActivity(content_Activity.class,
				ReaderTest.readerIntent(context, 1)).setup().visible().get();
		TestServer.waitFor(() -> ReaderTest.pager(activity).getAdapter() != null);
		// With three pages reversed, item = 2 - page index. The reader opens on page one at item
		// 2, and item 1 is page two, so the label reads "2/3".
		assertEquals(2, ReaderTest.pager(activity).getCurrentItem());
		assertEquals("1/3", ReaderTest.label(activity));
		ReaderTest.pager(activity).setCurrentItem(1, false);
		assertEquals("2/3", ReaderTest.label(activity));

		// the oldest chapter has no previous one in either direction
		activity.findViewById(R.id.photopage_bottom_control_next).performClick();
		// In right-to-left order the next control moves towards the older chapter, so on chapter 1
		// it reports that there is no previous chapter.
		assertEquals(activity.getString(R.string.photoviewer_no_prev_chapter), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		// Item 1 of three is page index 1 in either order, and that page index is what goes back
		// to the caller.
		assertEquals(1, org.robolectric.Shadows.shadowOf(activity).getResultIntent().getIntExtra("IMAGES_POS", -1));
	}

	/**
	 * Clicks the action bar refresh and waits until the pager holds a different adapter object,
	 * which marks the reload as done.
	 */
	private static void refresh(content_Activity reader) {
		Object loaded = ReaderTest.pager(reader).getAdapter();
		reader.getSupportActionBar().getCustomView().findViewById(R.id.photoviewer_btn_refresh).performClick();
		TestServer.waitFor(() -> ReaderTest.pager(reader).getAdapter() != loaded);
	}

	@Test
	public void refreshAndRotationKeepThePageInEitherDirection() {
		// the first page, in a chapter that going back opened on its last page
		content_Activity reader = Robolectric.buildActivity(content_Activity.class,
				ReaderTest.readerIntent(context, 0)).setup().visible().get();
		TestServer.waitFor(() -> ReaderTest.pager(reader).getAdapter() != null);
		// The previous control opens the older chapter on its last page, item 2, and the test then
		// moves to item 0 before refreshing.
		reader.findViewById(R.id.photopage_bottom_control_prev).performClick();
		TestServer.waitFor(() -> ReaderTest.pager(reader).getCurrentItem() == 2);
		ReaderTest.pager(reader).setCurrentItem(0, false);
		refresh(reader);
		assertEquals(0, ReaderTest.pager(reader).getCurrentItem());

		// right to left, the last page is item 0
		new AppPreferences(context).setReadingDirection(false);
		ActivityController<content_Activity> controller = Robolectric.buildActivity(content_Activity.class,
				ReaderTest.readerIntent(context, 1)).setup().visible();
		TestServer.waitFor(() -> ReaderTest.pager(controller.get()).getAdapter() != null);
		// Item 0 is the last page here. The refresh and then the activity recreation must both put
		// the pager back on item 0, not on the first page.
		ReaderTest.pager(controller.get()).setCurrentItem(0, false);
		refresh(controller.get());
		assertEquals(0, ReaderTest.pager(controller.get()).getCurrentItem());
		controller.recreate();
		TestServer.waitFor(() -> ReaderTest.pager(controller.get()).getAdapter() != null);
		assertEquals(0, ReaderTest.pager(controller.get()).getCurrentItem());
	}

	@Test
	public void theVerticalTileViewerShowsPagesThroughTheRegionDecoder() {
		AppPreferences prefs = new AppPreferences(context);
		// Left-to-right in the vertical mode together with the tile viewer makes the reader use
		// the vertical pager and tile page fragments.
		prefs.setReadingDirectionVh(false);
		prefs.setViewer(true);
		content_Activity activity = Robolectric.buildActivity(content_Activity.class,
				ReaderTest.readerIntent(context, 0)).setup().visible().get();
		// The wait ends only once page 0 has its region decoder, because the tile view reads its
		// base size from that decoder.
		TestServer.waitFor(() -> activity.findViewById(R.id.pager_vertical) != null
				&& ReaderTest.page(activity, 0) instanceof TilePageFragment
				&& ((TileImageView) ReaderTest.page(activity, 0).getView().findViewById(R.id.image_viewer))
						.getBitmapRegionDecoder() != null);
		TileImageView tiles = (TileImageView) ReaderTest.page(activity, 0).getView().findViewById(R.id.image_viewer);
		// 60 by 80 is the size of the first page the server holds for this chapter.
		assertEquals(60, tiles.getBaseWidth());
		assertEquals(80, tiles.getBaseHeight());
		assertEquals(View.VISIBLE, tiles.getVisibility());
	}

	private ImageLoader.ImageResult load(String url, File local) {
		return new ImageLoader(context, url, local == null ? null : "file://" + local.getAbsolutePath(), null).fetchImage();
	}

	@Test
	public void theDefaultViewerPrefersAValidFileAndRefusesWhatItCannotRead() throws Exception {
		String page = TestServer.API + "1/10/Chapter_1/001.png";
		File local = image("local.png", "png");
		// The online url cannot resolve, so the drawable can only come from the valid local file.
		assertTrue(load("http://nowhere.invalid/x.png", local).hasDrawable());

		File broken = truncated(image("broken.png", "png"));
		// A truncated local file is not used. The page is downloaded, and afterwards the same file
		// passes validation, so the download is written over the broken copy.
		assertTrue("a broken file is fetched again", load(page, broken).hasDrawable());
		assertTrue(ImageValidator.isValidImage(broken));

		// A non-http url with no local file gives no drawable, and neither do bytes that do not
		// decode as an image.
		assertFalse(load("content://not-http", null).hasDrawable());
		server.write("api.comics.example/apiv1/1/10/Chapter_1/bad.png", "not an image");
		assertFalse(load(TestServer.API + "1/10/Chapter_1/bad.png", null).hasDrawable());
		assertTrue(load(page, null).hasDrawable());
		// The served first page of Chapter_1 is 60 pixels wide.
		assertEquals(60, load(page, null).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void theTileViewerPrefersAValidFileAndRefusesWhatItCannotFetch() throws Exception {
		File local = image("local.png", "png");
		ImageLoader2.LoadResult fromFile =
				new ImageLoader2(context, "http://nowhere.invalid/p.png", "file://" + local.getAbsolutePath(), null).loadImage();
		assertEquals(30, fromFile.getDecoder().getWidth());

		// Failures come back as a result with isSuccess false, for a non-http url and for an
		// undecodable download alike.
		assertFalse(new ImageLoader2(context, "content://x", null, null).loadImage().isSuccess());
		server.write("api.comics.example/apiv1/1/10/Chapter_1/bad.png", "not an image");
		assertFalse(new ImageLoader2(context, TestServer.API + "1/10/Chapter_1/bad.png", null, null).loadImage().isSuccess());
		ImageLoader2.LoadResult downloaded =
				new ImageLoader2(context, TestServer.API + "1/10/Chapter_2/001.png", null, null).loadImage();
		// The served first page of Chapter_2 is 80 pixels tall.
		assertEquals(80, downloaded.getDecoder().getHeight());
	}
}

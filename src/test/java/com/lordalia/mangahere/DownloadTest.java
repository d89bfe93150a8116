/*
 * Drives chapter downloads end to end under Robolectric against the TestServer rule. Chapters
 * checked in the manga page's ChapterListAdapter are queued through its action menu, and the
 * recorded MangaDownloadTaskService start is built and run by hand. The test then polls until the
 * adapter's download mark flips, and checks the result in three places: page files in a FileCache
 * subdirectory, MangaDownload rows, and notification 42. A second test opens the download screen
 * from that notification before the service runs. A third runs DownloadJob directly with a
 * recording callback to pin its exact progress sequence and two failure paths.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.obdarix.manga.adapters.ChapterListAdapter;
import com.obdarix.manga.adapters.DownloadAdapter;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.download.DownloadJob;
import com.obdarix.manga.download.MangaDownloadTaskService;
import com.obdarix.manga.models.Download_Struct;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.ImagesList;
import com.obdarix.manga.models.MangaChapterList;
import com.obdarix.manga.models.MangaDownload;
import com.obdarix.manga.models.MangaList;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.obdarix.manga.screens.download_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public final TestServer server = new TestServer();
	/**
	 * The Robolectric application, shared by the services, activities and caches these tests
	 * create, so files and database rows written by one step are visible to the next.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Chapter address served by the test server under manga 10 of source 1; it is the chapter id
	 * the adapter holds and the key FileCache and MangaDownload use for its files and row.
	 */
	private static final String CHAPTER_2 = TestServer.API + "1/10/Chapter_2";

	private ServiceController<MangaDownloadTaskService> runService() {
		// Robolectric only records startService calls, so the service is pulled from the recorded
		// intents and driven through create and one startCommand. The assertion catches a
		// different service being started. Each call consumes one recorded intent, so it must
		// follow exactly one menu action.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MangaDownloadTaskService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(MangaDownloadTaskService.class, started).create().startCommand(0, 1);
	}

	private List_Chapter_Activity mangaPage() {
		// SourcesList and MangaList are built only so the source list and catalogue are fetched
		// and stored before the chapter page opens; the page is then polled until its chapter
		// fragment has an adapter.
		new SourcesList(context);
		new MangaList(context, TestServer.API + "1/catalogue.json", "1", "Alpha", 1);
		List_Chapter_Activity activity = Robolectric.buildActivity(List_Chapter_Activity.class,
				MangaPageTest.mangaIntent(context)).setup().visible().get();
		TestServer.waitFor(() -> MangaPageTest.chapters(activity) != null);
		return activity;
	}

	@Test
	public void selectedChaptersDownloadMarkAndDeleteAgain() {
		List_Chapter_Activity activity = mangaPage();
		ChapterListAdapter adapter = MangaPageTest.chapters(activity);

		// Row 0 is Chapter 2 (CHAPTER_2); the menu_share item is the one that queues the checked
		// rows for download here.
		adapter.setItemChecked(0, true);
		adapter.onActionItemClicked(null, new ActionMenuItem(activity, 0, R.id.menu_share, 0, 0, "Download"));
		ServiceController<MangaDownloadTaskService> service = runService();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 42 is up while the queue is being worked; it must be gone once the queue
		// empties, as checked below.
		assertNotNull(shadowOf(notifications).getNotification(42));
		// The download runs off the main thread, so the test polls for the mark rather than
		// asserting at once.
		TestServer.waitFor(() -> adapter.getChapter(0).isDownload());

		File dir = FileCache.findSubDir(context, "10", CHAPTER_2, false);
		// The chapter has three pages, stored under the names 0, 1 and 2; list() gives no order,
		// hence the sort.
		assertEquals(Arrays.asList("0", "1", "2"), sorted(dir.list()));
		assertEquals(CHAPTER_2, MangaDownload.getFromDatabase(context, "10").get(0).path());
		assertNull("the notification goes with the empty queue", shadowOf(notifications).getNotification(42));
		// The service stops itself once its queue is empty.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// the reader reads the downloaded pages from their files, and a restart keeps the mark
		for (ImageItem page : new ImagesList(context, CHAPTER_2, "10").get()) {
			assertTrue(page.getOfflineUrl().startsWith("file://"));
		}
		// A fresh MangaChapterList, not the adapter, proves the mark is read back from storage;
		// only chapter 0 is marked.
		List<com.obdarix.manga.models.MangaChapter> again =
				new MangaChapterList(context, TestServer.API + "1/10", "10", "1").get();
		assertTrue(again.get(0).isDownload());
		assertFalse(again.get(1).isDownload());

		adapter.setItemChecked(0, true);
		// menu_discard on the same checked row goes through the service again, so a second
		// recorded start must be run.
		adapter.onActionItemClicked(null, new ActionMenuItem(activity, 0, R.id.menu_discard, 0, 0, "Delete"));
		runService();
		TestServer.waitFor(() -> !adapter.getChapter(0).isDownload());
		assertNull(FileCache.findSubDir(context, "10", CHAPTER_2, false));
		assertTrue(MangaDownload.getFromDatabase(context, "10").isEmpty());
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}

	/**
	 * Builds the queue entry DownloadJob takes, with the display name made from the position,
	 * manga id 10, and "10".hashCode() as the last argument.
	 */
	private Download_Struct struct(String chapter, int position, boolean download) {
		return new Download_Struct("Sky Pirates", "Chapter " + position, chapter, "10", position, download, "10".hashCode());
	}

	@Test
	public void theNotificationOpensTheDownloadScreenAndUpGoesHome() throws Exception {
		List_Chapter_Activity activity = mangaPage();
		ChapterListAdapter chapters = MangaPageTest.chapters(activity);
		chapters.setItemChecked(0, true);
		chapters.setItemChecked(1, true);
		chapters.onActionItemClicked(null, new ActionMenuItem(activity, 0, R.id.menu_share, 0, 0, "Download"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Created but not started, so the notification and the download screen can be checked
		// while both chapters are still queued.
		ServiceController<MangaDownloadTaskService> service = Robolectric.buildService(MangaDownloadTaskService.class, started).create();

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's content intent records the activity it opens, which is then
		// built from that intent.
		shadowOf(notifications).getNotification(42).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		download_Activity screen = Robolectric.buildActivity(download_Activity.class, opened).setup().get();
		DownloadAdapter adapter = (DownloadAdapter) ((ListView) screen.findViewById(R.id.lvMain)).getAdapter();
		// Two queued chapters give four rows, of which only rows 1 and 3 hold a download; Chapter
		// 2 comes before Chapter 1.
		assertEquals(4, adapter.getCount());
		assertNull(adapter.getDownload(0));
		assertEquals("Chapter 2", adapter.getDownload(1).get_ChapterName());
		assertNull(adapter.getDownload(2));
		assertEquals("Chapter 1", adapter.getDownload(3).get_ChapterName());

		service.startCommand(0, 1);
		// Starting the service lets the queue drain; the screen's adapter is expected to shrink to
		// one row.
		TestServer.waitFor(() -> adapter.getCount() == 1);

		// Up goes to the parent the manifest names (Robolectric's task has no stack to return through)
		assertTrue(screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, android.R.id.home, 0, 0, "Up")));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
	}

	/**
	 * Logs every JobCallback call in order, titles as strings and progress as integers, so one
	 * list comparison checks both sequence and values; either terminal callback sets finished,
	 * which the test polls on.
	 */
	private static class Recorder implements DownloadJob.JobCallback {
		final List<Object> events = new ArrayList<Object>();
		boolean finished;

		public void onChapterStarted(String title) {
			events.add(title);
		}

		public void onProgress(int progress) {
			events.add(progress);
		}

		public void onComplete(Download_Struct struct) {
			events.add("complete");
			finished = true;
		}

		public void onFailed() {
			events.add("failed");
			finished = true;
		}
	}

	@Test
	public void aJobReportsProgressAndFailsOnAPageThatFailsTwiceOrWithoutAList() throws Exception {
		Recorder recorder = new Recorder();
		new DownloadJob(context, struct(CHAPTER_2, 0, true)).startDownload(recorder);
		TestServer.waitFor(() -> recorder.finished);
		// Chapter 2 has three pages, so after the title, built as name plus manga title in
		// parentheses, progress is 33, 66 and 100 (100·1/3 and 100·2/3 truncated).
		assertEquals(Arrays.asList("Chapter 0(Sky Pirates)", 33, 66, 100, "complete"), recorder.events);

		// a page the server lists but cannot serve
		File unserved = new File(server.dir, "api.comics.example/apiv1/1/10/Chapter_1/002.png");
		// Swapping the third page's file for a directory of the same name keeps the page listed
		// while its fetch fails.
		unserved.delete();
		unserved.mkdir();
		Recorder missingPage = new Recorder();
		new DownloadJob(context, struct(TestServer.API + "1/10/Chapter_1", 1, true)).startDownload(missingPage);
		TestServer.waitFor(() -> missingPage.finished);
		// The first two pages report 33 and 66, then the job reports failed and never complete;
		// the directory is left holding only the file named 0.
		assertEquals(Arrays.asList("Chapter 1(Sky Pirates)", 33, 66, "failed"), missingPage.events);
		File dir = FileCache.findSubDir(context, "10", TestServer.API + "1/10/Chapter_1", false);
		assertEquals(Arrays.asList("0"), sorted(dir.list()));

		// With the server stopped the page list for Chapter_9 cannot be fetched, so the job fails
		// before any title or progress callback.
		server.stop();
		Recorder noList = new Recorder();
		new DownloadJob(context, struct(TestServer.API + "1/10/Chapter_9", 2, true)).startDownload(noList);
		TestServer.waitFor(() -> noList.finished);
		assertEquals(Arrays.asList("failed"), noList.events);
	}
}

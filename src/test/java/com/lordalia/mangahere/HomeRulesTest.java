/*
 * Checks how SourcesList chooses between a stored sources.json in FileCache's storage directory
 * and a fresh download, and when AppRater shows its prompt. storedSources writes the stored copy
 * and backdates its modification time, which sets its age. A copy one second old is read as is. A
 * two-day-old copy is refetched when the server is up, and is the fallback when it is not. No
 * TestServer rule is declared here, so each test that wants the server starts it itself and stops
 * it in finally.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.ui.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private File storedSources(String json, long ageMillis) throws Exception {
		File stored = new File(FileCache.getStorageDir(context), "sources.json");
		Files.write(stored.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// The age comes from the modified time: 1000 makes the copy one second old, 2·24·3600·1000
		// makes it two days old.
		stored.setLastModified(System.currentTimeMillis() - ageMillis);
		return stored;
	}

	/**
	 * One source with id 7; its url and cats values are expected in AppPreferences under that id.
	 */
	private static final String ONE_SOURCE = "[{\"id\":7,\"name\":\"Stored\",\"url\":\"u7\",\"version\":1,\"cats\":\"A,B\"}]";

	@Test
	public void aFreshStoredCopyIsReadWithoutAsking() throws Exception {
		storedSources(ONE_SOURCE, 1000);
		SourcesList list = new SourcesList(context);
		assertFalse(list.is_error());
		assertEquals("Stored", list.getList().get(0).getName());
		assertEquals("u7", new AppPreferences(context).getSourceUrl("7"));
		assertEquals("A,B", new AppPreferences(context).getSourceCategory("7"));
	}

	@Test
	public void aDayOldCopyIsRefreshedAndReplaced() throws Exception {
		File stored = storedSources(ONE_SOURCE, 2 * 24 * 3600 * 1000L);
		TestServer server = new TestServer().start();
		try {
			SourcesList list = new SourcesList(context);
			// The server's list has two sources, one named Beta, and it overwrites the stored
			// file.
			assertEquals(2, list.getList().size());
			assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("Beta"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withoutTheServerTheStoredCopyIsTheFallback() throws Exception {
		storedSources(ONE_SOURCE, 2 * 24 * 3600 * 1000L);
		// No server is started here, so the refresh fails and the stale copy is read without an
		// error.
		SourcesList list = new SourcesList(context);
		assertFalse(list.is_error());
		assertEquals("Stored", list.getList().get(0).getName());
	}

	@Test
	public void withNeitherServerNorCopyTheErrorIsKept() {
		// With no stored file and no server the list stays null and is_error is set.
		SourcesList list = new SourcesList(context);
		assertTrue(list.is_error());
		assertNull(list.getList());
	}

	@Test
	public void aDownloadThatDoesNotParseIsDeleted() throws Exception {
		TestServer server = new TestServer();
		// The served sources file is replaced with text that does not parse before the server
		// starts.
		server.write(TestServer.SOURCES, "{not json");
		server.start();
		try {
			SourcesList list = new SourcesList(context);
			assertTrue(list.is_error());
			assertEquals(context.getString(R.string.photoviewer_download_failed), list.get_error_message());
			// The download's cache file, named by FileCache.urlImageName from the config address,
			// must be gone, and no sources.json may have been stored.
			String cached = FileCache.urlImageName("https://config-host.example/assets/images/android/com.lordalia.mangahere.2");
			assertFalse(new File(FileCache.getCacheDirectory(context), cached).exists());
			assertFalse(new File(FileCache.getStorageDir(context), "sources.json").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theRatingPromptWaitsForLaunchesAndDays() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppRater rater = new AppRater(activity);
		// With criteria 2, 0, 2, 0 the first showIfReady returns false and the second shows the
		// dialog; with 1, 14, 1, 14 even the first call is held back.
		rater.setCriteria(2, 0, 2, 0);
		assertFalse(rater.showIfReady());
		assertTrue(rater.showIfReady());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		AppRater waitsForDays = new AppRater(activity);
		waitsForDays.setCriteria(1, 14, 1, 14);
		assertFalse(waitsForDays.showIfReady());
	}
}

/*
 * Runs the backup screen against the test server, with the sign-in user given as system
 * properties. signedIn opens the screen, logs in if needed and checks the shown name, ID and
 * clickable backup button. press clicks a button and waits for the expected toast, so each step
 * goes on only once its background request has answered. One test backs favorites up and restores
 * them; the other checks the failure messages with no favorites, nothing kept and no reachable
 * server.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.screens.backup_Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signInSetting() {
		// signedIn expects the name and ID shown on screen to be made from these values.
		System.setProperty("facebook.user.id", "42");
		System.setProperty("facebook.user.first_name", "Ana");
		System.setProperty("facebook.user.last_name", "Lima");
	}

	private static String text(backup_Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private backup_Activity signedIn() {
		backup_Activity activity = Robolectric.buildActivity(backup_Activity.class).setup().get();
		// Runs the work posted on the main thread so the sign-in state is on screen before it is
		// read.
		ShadowLooper.idleMainLooper();
		// Either state is accepted when the screen opens; a signed-out screen must show the login
		// prompt and a disabled backup button before its login button is pressed.
		if (!text(activity, R.id.username).equals("Ana Lima")) {
			assertEquals("Please Login Facebook first", text(activity, R.id.username));
			assertFalse(activity.findViewById(R.id.btn_backup).isClickable());
			activity.findViewById(R.id.btnLogin).performClick();
		}
		assertEquals("Ana Lima", text(activity, R.id.username));
		assertEquals("(User ID: 42)", text(activity, R.id.userid));
		assertTrue(activity.findViewById(R.id.btn_backup).isClickable());
		return activity;
	}

	private static void press(backup_Activity activity, int button, String expectedToast) {
		activity.findViewById(button).performClick();
		// Waiting on the toast text is what makes the test wait for the request's answer.
		TestServer.waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void saveFavorite(int mid, String name) {
		// Each favorite belongs to source 1, with its cover and page addresses under the server's
		// API root.
		MangaFavoriteV2.saveToDatabase(context, new MangaFavoriteV2(mid, 1, name, "Alpha", ",0,", false,
				TestServer.API + "1/" + mid + "/cover.png", TestServer.API + "1/" + mid, 2));
	}

	@Test
	public void favoritesBackUpAndRestoreThroughTheSyncServer() {
		backup_Activity activity = signedIn();
		Dialog playServices = ShadowDialog.getLatestDialog();
		assertTrue("no Play services: the sign-in client fails and says so", playServices.isShowing());
		activity.findViewById(R.id.sign_in_google_button).performClick();

		saveFavorite(10, "Sky Pirates");
		saveFavorite(11, "Café Duel");
		press(activity, R.id.btn_backup, "Back up successfully!");
		// After the backup both favorites are deleted and a third is added, so the restore's
		// result shows the local list is replaced by the backed-up one: two titles, without Bold
		// Hearts.
		MangaFavoriteV2.delFromDatabase(context, "10", "1");
		MangaFavoriteV2.delFromDatabase(context, "11", "1");
		saveFavorite(12, "Bold Hearts");

		press(activity, R.id.btn_restore, "Restore successfully!");
		List<MangaFavoriteV2> restored = MangaFavoriteV2.getFromDatabase(context);
		assertEquals(2, restored.size());
		assertEquals("Café Duel", restored.get(0).Title());
		assertEquals("Sky Pirates", restored.get(1).Title());
	}

	@Test
	public void backupAndRestoreFailWithoutFavoritesKeptDataOrServer() throws Exception {
		backup_Activity activity = signedIn();
		press(activity, R.id.btn_backup, "Back up failed!");
		press(activity, R.id.btn_restore, "Restore failed!");

		saveFavorite(10, "Sky Pirates");
		// With the server stopped, a single answer with status 500 is served, and the backup must
		// report failure on that error status too.
		server.stop();
		try (TestServer.OneAnswer refused = new TestServer.OneAnswer(80, "500 Internal Server Error", new byte[0], 0)) {
			refused.release.countDown();
			// Toasts are reset before each press so the wait sees the new toast and not the same
			// text left by the press before.
			ShadowToast.reset();
			press(activity, R.id.btn_backup, "Back up failed!");
		}
		ShadowToast.reset();
		// Once the single answer is closed nothing answers at all, and backup and restore must
		// still fail.
		press(activity, R.id.btn_backup, "Back up failed!");
		ShadowToast.reset();
		press(activity, R.id.btn_restore, "Restore failed!");
		// Failed backups and restores leave the one saved favorite in place.
		assertEquals(1, MangaFavoriteV2.getFromDatabase(context).size());
	}
}

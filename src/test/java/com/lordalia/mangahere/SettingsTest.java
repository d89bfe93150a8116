/*
 * Robolectric tests of the settings screen, Prefs_Activity. Each control is checked against
 * AppPreferences and against where the app acts on it: the alarm, the reader window, the sources
 * dialog and the outgoing intents. Saved choices must reappear when the screen opens again. The
 * first test starts its own TestServer and stops it in finally, because only that test needs the
 * server.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.screens.Prefs_Activity;
import com.obdarix.manga.screens.backup_Activity;
import com.obdarix.manga.screens.content_Activity;
import com.obdarix.manga.ui.DiskCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The preferences read here are the ones the screen writes, since both use the application
	 * context.
	 */
	private final AppPreferences prefs = new AppPreferences(context);

	private Prefs_Activity open() {
		return Robolectric.buildActivity(Prefs_Activity.class).setup().get();
	}

	@Test
	public void everySettingTakesEffectWhereTheAppUsesIt() throws Exception {
		TestServer server = new TestServer().start();
		try {
			// Building SourcesList while the server runs stores the sources the dialog lists; the
			// test without it expects no dialog.
			new SourcesList(context);
			Prefs_Activity activity = open();
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// spinners: the tile viewer, and the reading modes in their order
			((Spinner) activity.findViewById(R.id.viewer_spinner)).setSelection(1);
			((Spinner) activity.findViewById(R.id.planets_spinner)).setSelection(1);
			// The spinner reports its selection through the main looper, so the looper is run
			// before the preferences are read.
			ShadowLooper.idleMainLooper();
			assertTrue(prefs.isViewer());
			assertTrue(prefs.isReadingDirectionVh());
			assertFalse(prefs.isReadingDirection());

			// switches
			((Switch) activity.findViewById(R.id.switch_keep_screen)).setChecked(true);
			assertTrue(prefs.isKeepScreen());
			((Switch) activity.findViewById(R.id.switch_noti_new_chapter)).setChecked(false);
			// Turning new-chapter notifications off removes the alarm, and turning them back on
			// schedules exactly one.
			assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
			((Switch) activity.findViewById(R.id.switch_noti_new_chapter)).setChecked(true);
			assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
			content_Activity reader = Robolectric.buildActivity(content_Activity.class,
					ReaderTest.readerIntent(context, 0)).setup().get();
			// The keep-screen choice shows up as FLAG_KEEP_SCREEN_ON on a reader opened
			// afterwards.
			assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

			// the sources dialog saves every source and restarts through the splash
			activity.findViewById(R.id.btn_manga_sources).performClick();
			AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
			ListView items = sources.getListView();
			// Two sources are listed, with "Beta" second.
			assertEquals(2, items.getAdapter().getCount());
			assertEquals("Beta", items.getAdapter().getItem(1));
			ShadowLooper.idleMainLooper();
			// Clicking item 1 unchecks Beta; the positive button saves the choices, so Beta is
			// disabled, Alpha stays enabled, the splash is started and the screen finishes.
			shadowOf(items).performItemClick(1);
			sources.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(prefs.isSourceEnabled("Beta"));
			assertTrue(prefs.isSourceEnabled("Alpha"));
			assertEquals(SplashScreen.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void savedChoicesAreRestoredWhenTheScreenOpens() {
		prefs.setViewer(true);
		prefs.setReadingDirectionVh(false);
		Prefs_Activity activity = open();
		// Viewer on gives position 1, and vertical off gives mode position 2.
		assertEquals(1, ((Spinner) activity.findViewById(R.id.viewer_spinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.planets_spinner)).getSelectedItemPosition());
		prefs.setReadingDirectionVh(true);
		prefs.setReadingDirection(false);
		// Vertical on with direction false gives mode position 1, the same position that stores
		// those values when selected.
		assertEquals(1, ((Spinner) open().findViewById(R.id.planets_spinner)).getSelectedItemPosition());
	}

	@Test
	public void withoutAStoredSourcesFileNoDialogShows() {
		open().findViewById(R.id.btn_manga_sources).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theButtonsClearTheCacheAndOpenMailMarketSiteDisclaimerAndBackup() throws Exception {
		// The reset button deletes cached files off the main thread, so the test polls until the
		// file is gone.
		File cached = new DiskCache(context).fileFor("http://x/y.png");
		assertTrue(cached.createNewFile());
		Prefs_Activity activity = open();
		activity.findViewById(R.id.btn_reset).performClick();
		TestServer.waitFor(() -> !cached.exists());

		activity.findViewById(R.id.btn_email_support).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The support button starts a chooser that wraps the mail intent in EXTRA_INTENT; the mail
		// body starts with the device model line.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("MODEL: "));

		activity.findViewById(R.id.btn_rate).performClick();
		// The rate button opens the store page for the app's id, and the about button opens the
		// site.
		assertEquals("market://details?id=com.lordalia.mangahere",
				shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.btn_about).performClick();
		assertEquals("http://app-site.example", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.btnCloud).performClick();
		assertEquals(backup_Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_disclaimer).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}

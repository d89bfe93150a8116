/*
 * Robolectric tests of the new-chapter check, from the alarm to the notification. Starting the
 * splash screen schedules one repeating alarm. Firing the alarm starts MyScheduled_Service under a
 * wake lock. The service compares each favorite's stored chapter count with the count the
 * TestServer rule serves, saves the new counts and posts one notification. A second test turns the
 * preference off and expects the splash to schedule no alarm.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.scheduled.MyScheduled_Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewChapterTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Saves a favorite under source id 1 ("Alpha") with the given url and stored chapter count;
	 * stored reads it back by the same id and source "1".
	 */
	private void favorite(int mid, String name, String url, int chapters) {
		MangaFavoriteV2.saveToDatabase(context, new MangaFavoriteV2(mid, 1, name, "Alpha", ",0,", false, null, url, chapters));
	}

	private static MangaFavoriteV2 stored(Context context, int mid) {
		return MangaFavoriteV2.getFromDatabase(context, String.valueOf(mid), "1");
	}

	@Test
	public void theAlarmChecksFavoritesAndNotifiesTheNewChapters() throws Exception {
		// Favorites 20 and 21 get a checksum that is empty or not a number; the asserts at the end
		// expect both to keep their stored count of 1.
		server.write("api.comics.example/apiv1/1/20/checksum", "");
		server.write("api.comics.example/apiv1/1/21/checksum", "many");
		// Cases for the check: 10 goes from 1 to the served count of 2 and notifies; 11 starts at
		// 0; 12 already has 2; 13 points at a manga the server does not have and keeps 1.
		favorite(10, "Sky Pirates", TestServer.API + "1/10", 1);
		favorite(11, "First Sync", TestServer.API + "1/10", 0);
		favorite(12, "Same Count", TestServer.API + "1/10", 2);
		favorite(13, "Gone", TestServer.API + "1/99", 1);
		favorite(20, "Empty", TestServer.API + "1/20", 1);
		favorite(21, "Not A Number", TestServer.API + "1/21", 1);

		Robolectric.buildActivity(SplashScreen.class).setup();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		// One alarm, repeating every 30 * 60 * 1000 = 1,800,000 ms, first firing one minute after
		// the current elapsed realtime, within a one-second tolerance.
		assertEquals(1, scheduled.size());
		assertEquals(30 * 60 * 1000, scheduled.get(0).getIntervalMs());
		assertEquals(android.os.SystemClock.elapsedRealtime() + 60000, scheduled.get(0).getTriggerAtMs(), 1000);

		// the alarm fires: the listener starts the service under a wake lock
		scheduled.get(0).operation.send();
		// The service is started off the calling thread, so the test polls until the start request
		// shows up.
		TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyScheduled_Service.class.getName(), work.getComponent().getClassName());
		android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Robolectric records a started service but does not run it, so the test builds the
		// service from the recorded intent and delivers the start command itself.
		Robolectric.buildService(MyScheduled_Service.class, work).create().startCommand(0, 1);
		// the check is done by the time the wake lock goes
		TestServer.waitFor(() -> !lock.isHeld());
		// Favorite 10 already holds the served count once the wake lock is released.
		assertEquals(2, stored(context, 10).numChapters());

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only favorite 10 is notified: 11 holds its first count, 12 has no change, and 13, 20 and
		// 21 keep their counts.
		TestServer.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The expected text has two spaces between the manga name and "has".
		assertEquals("Sky Pirates  has released new chapter",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, notification.number);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Favorite 10 is marked new as well as updated, so the app can flag it apart from the
		// others.
		assertTrue(stored(context, 10).isNew());
		assertEquals(2, stored(context, 10).numChapters());
		assertFalse("the first count is only stored", stored(context, 11).isNew());
		assertEquals(2, stored(context, 11).numChapters());
		assertEquals(2, stored(context, 12).numChapters());
		assertFalse(stored(context, 12).isNew());
		assertEquals(1, stored(context, 13).numChapters());
		assertEquals(1, stored(context, 20).numChapters());
		assertEquals(1, stored(context, 21).numChapters());
	}

	@Test
	public void withNotificationsOffTheSplashSetsNoAlarm() {
		// The preference is stored before the splash starts, so the splash sees it when deciding
		// whether to schedule.
		new AppPreferences(context).setNotiNewChapters(false);
		Robolectric.buildActivity(SplashScreen.class).setup();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}

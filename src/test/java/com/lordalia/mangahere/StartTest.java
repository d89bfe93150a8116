/*
 * Robolectric tests of the start-up path: the application is MainApp, its object graph can inject
 * an activity, and the splash screen opens MainActivity after two seconds and finishes. Pressing
 * back during the splash and destroying it must leave nothing started.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensMainActivityAfterTwoSeconds() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		// the object graph is built: injection needs the generated adapters
		MainApp.from(RuntimeEnvironment.getApplication()).inject(new com.obdarix.manga.screens.download_Activity());
		// Running the main looper for two seconds releases the delayed start of MainActivity.
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void backDuringTheSplashOpensNothing() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// Back is pressed and the splash destroyed before the two seconds pass, so the delayed
		// start must not open anything once the looper runs.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}

package com.lordalia.mangahere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The README's start: the server stand-in on the sample data, then the app started from its
 * launcher as Android would, into the home screen with the sources loaded. A picture of each
 * screen reached is left in target/screens. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * The activity must be laid out, or its size is 0 and createBitmap throws.
	 */
	private static void picture(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		// Creates target/screens on first use.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
	}

	@Test
	public void start() throws Exception {
		// Serves the files under stubs/sample-data.
		StubServer server = new StubServer(new File("stubs/sample-data")).start();
		try {
			Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().visible().get();
			picture(splash, "1-splash");
			// Runs two seconds of the splash's delayed work, so it starts the next activity.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// The home screen is built from the very intent the splash sent.
			Intent next = shadowOf(splash).getNextStartedActivity();
			MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
			// The sources list fills in asynchronously from the server.
			TestServer.waitFor(() -> home.catalogList.getAdapter() != null);
			for (int i = 0; i < home.catalogList.getAdapter().getCount(); i++) {
				System.out.println("source: " + ((com.obdarix.manga.models.SourcesData) home.catalogList.getAdapter().getItem(i)).getName());
			}
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			picture(home, "2-home-sources-menu");
			// Toggling the sliding menu brings up the favorites for the third picture.
			home.slidingMenu.toggle();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			picture(home, "3-home-favorites");
		} finally {
			// Stopped even when a step fails, so the server does not outlive the run.
			server.stop();
		}
	}
}

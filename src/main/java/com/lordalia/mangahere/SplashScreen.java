/*
 * Shows the launch screen. If new-chapter notifications are enabled in preferences, it schedules
 * the wakeful alarms. It then posts a delayed task that clears the file cache on the first run
 * under the V2 flag, starts MainActivity and finishes the splash. onDestroy drops anything still
 * pending on the handler.
 */
package com.lordalia.mangahere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.scheduled.MyScheduledReceiver;

public class SplashScreen extends SherlockActivity {

	/**
	 * Created when the activity is created on the main thread, so its posted runnables run there.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onResume() {
		super.onResume();

	}

	public static void scheduleWakefulAlarms(Context ctxt) {
		// Uses MyScheduledReceiver to schedule the alarms through the wakeful library.
		WakefulIntentService.scheduleAlarms(new MyScheduledReceiver(), ctxt, false);
	}

	public static void cancelWakefulAlarms(Context ctxt) {
		WakefulIntentService.cancelAlarms(ctxt);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringUtils.noOp(getApplicationContext());
		setContentView(R.layout.splash_activity);

		// Set the New chapter notification alarm
		AppPreferences prefs = new AppPreferences(getApplicationContext());
		// Runs on every splash launch while the preference is on.
		if (prefs.isNotiNewChapters()) {
			scheduleWakefulAlarms(getApplicationContext());
		}

		// The main screen opens after a fixed 2000 ms, posted on the main thread; leaving the splash first cancels it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppPreferences prefs = new AppPreferences(SplashScreen.this);

				// One-time cleanup of cached data
				if (prefs.isFirstTimeV2()) {
					// The flag is cleared only after clearAll returns.
					FileCache.clearAll(SplashScreen.this);
					prefs.setFirstTimeV2(false);
				}

				Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
				SplashScreen.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so Back in MainActivity does
				// not return here.
				SplashScreen.this.finish();
			}
		}, 2000);

	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback and message on this handler.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

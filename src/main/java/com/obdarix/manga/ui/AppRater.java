package com.obdarix.manga.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating once the app has been used on enough occasions over enough days. "Later"
 * starts the count again with the remind criteria; "Never" and "Rate" end the asking.
 */
public class AppRater {
	private static final String PREFS = "app_rater";
	private static final String LAUNCHES = "launches";
	private static final String FIRST_TIME = "first_time";
	private static final String REMINDED = "reminded";
	private static final String DONE = "done";

	private final Activity activity;
	private final SharedPreferences prefs;
	/**
	 * Defaults apply unless setCriteria is called before showIfReady.
	 */
	private int launches = 10;
	private int days = 14;
	private int remindLaunches = 10;
	private int remindDays = 30;

	public AppRater(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @param launches       uses before the first prompt
	 * @param days           days from the first use before the first prompt
	 * @param remindLaunches uses after "Later" before the next prompt
	 * @param remindDays     days after "Later" before the next prompt
	 */
	public void setCriteria(int launches, int days, int remindLaunches, int remindDays) {
		this.launches = launches;
		this.days = days;
		this.remindLaunches = remindLaunches;
		this.remindDays = remindDays;
	}

	/**
	 * Counts this use and shows the prompt when the criteria are met.
	 */
	public boolean showIfReady() {
		// "Rate" and "Never" set this, and after that nothing is counted any more.
		if (prefs.getBoolean(DONE, false)) {
			return false;
		}
		long now = System.currentTimeMillis();
		long firstTime = prefs.getLong(FIRST_TIME, 0);
		// With no first use stored yet, this use starts the day count.
		if (firstTime == 0) {
			firstTime = now;
		}
		int count = prefs.getInt(LAUNCHES, 0) + 1;
		// Stored before the check, so this use counts even when no prompt shows.
		prefs.edit().putInt(LAUNCHES, count).putLong(FIRST_TIME, firstTime).commit();

		boolean reminded = prefs.getBoolean(REMINDED, false);
		int neededLaunches = reminded ? remindLaunches : launches;
		long neededMillis = TimeUnit.DAYS.toMillis(reminded ? remindDays : days);
		// With the defaults, the first prompt needs the 10th use and 14 days since the first use.
		// After "Later" it needs 10 more uses and 30 days. Dismissing without a button changes
		// nothing, so the next use prompts again.
		if (count < neededLaunches || now - firstTime < neededMillis) {
			return false;
		}
		buildDialog().show();
		return true;
	}

	private AlertDialog buildDialog() {
		return new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy reading with this app, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Marked done before going to the store, so the prompt never comes back,
						// even when no store opens.
						prefs.edit().putBoolean(DONE, true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// no store on the device
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the count and the start time makes the remind criteria count
						// from this moment.
						prefs.edit().putBoolean(REMINDED, true).putInt(LAUNCHES, 0)
								.putLong(FIRST_TIME, System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONE, true).commit();
					}
				})
				.create();
	}
}

package com.obdarix.manga.scheduled;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Supplies the alarm schedule and the work to run when it fires for the wakeful service.
 */
public class MyScheduledReceiver implements WakefulIntentService.AlarmListener {
    @Override
    public long getMaxAge() {
        // Interval expressed for one hour
        return(AlarmManager.INTERVAL_HOUR);
    }

    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi,
                               Context context) {
        // First alarm fires about one minute after boot-relative now, then roughly every 30
        // minutes; inexact lets the system batch it.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS,
                AlarmManager.INTERVAL_HALF_HOUR, pi);
    }

    @Override
    public void sendWakefulWork(Context context) {
        // Hands the work to MyScheduled_Service while a wake lock is held.
        WakefulIntentService.sendWakefulWork(context,
                MyScheduled_Service.class);
    }
}

// Stand-in for CWAC-Wakeful, which no registry serves: a repeating alarm that a listener sets up
// and whose firing hands work to an IntentService under a wake lock. Written for this app.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	/** Sets the alarm, says how long it may go unfired, and sends the work when it fires. */
	public interface AlarmListener {
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

		void sendWakefulWork(Context context);

		long getMaxAge();
	}

	static final String LISTENER_EXTRA = "com.commonsware.cwac.wakeful.LISTENER";
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	/** Holds the wake lock and starts the service, which lets the lock go when its work is done. */
	public static void sendWakefulWork(Context context, Class<?> serviceClass) {
		getLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}

	private static PendingIntent alarmIntent(Context context, AlarmListener listener, int flags) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		if (listener != null) {
			intent.putExtra(LISTENER_EXTRA, listener.getClass().getName());
		}
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/** Lets the listener set its alarm, unless one is set already and force is false. */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force) {
		if (!force && alarmIntent(context, null, PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		listener.scheduleAlarms(mgr, alarmIntent(context, listener, PendingIntent.FLAG_UPDATE_CURRENT), context);
	}

	public static void cancelAlarms(Context context) {
		PendingIntent pi = alarmIntent(context, null, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
			pi.cancel();
		}
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock wakeLock = getLock(getApplicationContext());
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
}

// Part of the CWAC-Wakeful stand-in: the receiver the alarm fires, which asks the listener that
// scheduled it to send its work. Written for this app.
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String listenerClass = intent.getStringExtra(WakefulIntentService.LISTENER_EXTRA);
		if (listenerClass == null) {
			return;
		}
		try {
			WakefulIntentService.AlarmListener listener =
					(WakefulIntentService.AlarmListener) Class.forName(listenerClass).newInstance();
			listener.sendWakefulWork(context);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create alarm listener " + listenerClass, e);
		}
	}
}

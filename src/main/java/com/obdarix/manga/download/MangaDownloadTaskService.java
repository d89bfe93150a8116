/*
 * Runs queued chapter download jobs one at a time and shows an ongoing progress notification while
 * it works. When the head job completes or fails, the service removes it and starts the next one.
 * Once the queue is empty, it cancels the notification, posts QueueEmptyEvent and stops itself.
 */
package com.obdarix.manga.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obdarix.manga.models.Download_Struct;
import com.obdarix.manga.models.MangaDownload;
import com.obdarix.manga.screens.download_Activity;
import com.lordalia.mangahere.MainApp;
import com.lordalia.mangahere.R;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class MangaDownloadTaskService extends Service implements
		DownloadJob.JobCallback {
	private Context context;

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		((MainApp)getApplication()).inject(this);
		
		context = getApplicationContext();

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(context);
		
		// A tap on the notification opens the download screen with the current and queued jobs.
		Intent notificationIntent = new Intent(context, download_Activity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);

		notificationBuilder.setContentTitle("Manga Reader download")
				.setContentText("Download in progress")
				.setSmallIcon(R.drawable.ic_launcher).setOngoing(true);

		notificationBuilder.setProgress(100, 0, false);
		// The progress updates and the cancel in startNextDownload all use notification id 42, so
		// they act on this one notification.
		notificationManager.notify(42, notificationBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startService call from the queue lands here. While a job is running, the
		// downloading flag makes this call do nothing.
		startNextDownload();
		return START_STICKY;
	}

	@Inject DownloadQueue queue;
	@Inject Bus bus;
	private boolean downloading;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;
	
	
	private void startNextDownload() {
		if (downloading)
			return;
		// peek leaves the job in the queue; it is removed only in onComplete or onFailed, so the
		// head of the queue stays the running job.
		DownloadJob job = (DownloadJob) queue.peek();
		if (job != null) {
			downloading = true;
			job.startDownload(this);
		} else {
			notificationManager.cancel(42);
			bus.post(new QueueEmptyEvent());
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onProgress(int progress) {
		notificationBuilder.setProgress(100, progress, false);
		notificationManager.notify(42, notificationBuilder.build());
	}

	@Override
	public void onFailed() {
		// A failed job is dropped without a retry, and no DownloadEvent is posted for it.
		downloading = false;
		queue.remove();
		startNextDownload();
	}

	@Override
	public void onChapterStarted(String chapterName) {
		// Only the builder changes here; the new text appears with the next onProgress notify.
		notificationBuilder.setContentText(
				"Downloading " + chapterName);
	}
	
	@Override
	public void onComplete(Download_Struct struct) {
		downloading = false;
		queue.remove();
		
		// A download job is recorded in the database. A deletion job, whose files the job has
		// already removed, has its record deleted instead.
		if(struct.isDownload()) {
			MangaDownload.saveToDatabase(context, new MangaDownload(struct.get_MANGA_ID(), struct.get_CHAP_ID()));
		} else{
			MangaDownload.delFromDatabase(context, struct.get_MANGA_ID(), struct.get_CHAP_ID());
		}
		
		bus.post(new DownloadEvent(struct));

		startNextDownload();
	}

}

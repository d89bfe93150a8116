/*
 * Fetches a chapter's page images ahead of time into the app cache directory on a background task
 * and reports percent progress to a listener. download cancels whatever the shared task manager is
 * running, then gives it a new task. That task downloads each remote image through one temporary
 * file and renames it to the name FileCache derives from the image's URL.
 */
package com.obdarix.manga.download;

import android.content.Context;

import com.obdarix.manga.async.BroadcastTask;
import com.obdarix.manga.async.Downloader;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.async.TaskManager;
import com.obdarix.manga.models.ImageItem;
import com.lordalia.mangahere.MainApp;

import java.io.File;
import java.util.List;

public class ImageDownloader {

	public interface ProgressListener {
		void onProgress(int progress);
	}

	private final ProgressListener listener;
	private final TaskManager taskManager;
	private Context context;

	public ImageDownloader(Context context, ProgressListener listener) {
		this.context = context;
		this.listener = listener;
		this.taskManager = MainApp.from(context).getAppComponent();
	}

	public int download(List<ImageItem> images, int chapterIndex) {

		// Calls cancelAll on the shared task manager, so an earlier prefetch stops before the new
		// one is added.
		cancel();
		DownloadImagesTask task = new DownloadImagesTask(images, chapterIndex);
		return taskManager.addTask(task, true);
	}

	public void cancel() {
		taskManager.cancelAll();

	}
	
	
	class DownloadImagesTask extends BroadcastTask<Void, Integer, Void> {

		private final List<ImageItem> images;
		private final int chapterIndex;

		public DownloadImagesTask(List<ImageItem> images, int chapterIndex) {
			super(context, taskManager);
			this.images = images;
			this.chapterIndex = chapterIndex;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			notifyProgress(values);
		}

		protected void notifyProgress(Integer... values) {
			listener.onProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			int size = images.size();
			
			File directory = FileCache.getCacheDirectory(context);
			File tmpFile = new File(directory, "tmpCache.urlimage");
			
			int i = 0;
			int progress;
			int prevProgress = 0;
			
			for (ImageItem image : images) {
				if (isCancelled())
					break;
				
				// Percent reached after this image. For example, three images give 33, 66 and 100.
				// i is counted before any skip, so skipped images still move the progress on.
				progress = (++i) * 100 / size;
				
				// Progress is published only when the percentage rises; every image is still fetched.
				if (progress > prevProgress) {
					publishProgress(progress);
					prevProgress = progress;
				}
				File file = new File(directory, FileCache.urlImageName(image
						.getOnlineUrl()));
				// An image is skipped if it is already cached, if its online URL is not HTTP, or
				// if it is already stored as a local file URL.
				if (file.exists()) {
					continue;
				}

				if (!StringUtils.isHttpUrl(image.getOnlineUrl())) {
					continue;
				}
				if (StringUtils.isFileUrl(image.getOfflineUrl())) {
					continue;
				}

				// Download failures are ignored; the image is simply left uncached. Every download
				// goes to the same tmpFile, and a failed one is deleted, so renaming it moves only a
				// complete file into place.
				try {
					Downloader.downloadTo(image.getOnlineUrl(), tmpFile);
				} catch (Exception consumed) {
					tmpFile.delete();
				}
				if (tmpFile.exists()) {
					tmpFile.renameTo(file);
				}

			}
			// Sends a final 100 even for an empty list, which never enters the loop, and after a
			// cancel ends the loop early.
			publishProgress(100);
			return null;
		}
	}
}

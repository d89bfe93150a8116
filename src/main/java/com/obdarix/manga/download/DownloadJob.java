package com.obdarix.manga.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdarix.manga.async.Downloader;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.models.Download_Struct;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.ImagesList;
import com.squareup.tape.Task;

import java.io.File;
import java.util.List;

/**
 * Download task that download all the images in another thread and notifies
 * the object with callback interface (more important when all the images are downloaded)
 *
 */
public class DownloadJob implements Task {

	/**
	 * Needed because Tape tasks are serializable.
	 */
	private static final long serialVersionUID = 12614212146165256L;
	
	@Override
    public void execute(Object callback) {
    	startDownload((JobCallback) callback);
    }
	
	public DownloadJob(Context context,Download_Struct struct) {
		this.struct = struct;
		this.context = context;
	}

	private final Download_Struct struct;
	
	private final Context context;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    

    public Download_Struct getStruct() {
        return struct;
    }
	
    
	/**
	 * Runs on a new background thread, and every callback is posted to the main looper. Each run
	 * ends with exactly one onComplete or onFailed.
	 */
	public void startDownload(final JobCallback callback) {
		
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// A job that is not a download deletes the chapter's cached folder and then
				// reports completion.
				if(!struct.isDownload()){
				FileCache.deleteHashedSubDir(context, struct.get_MANGA_ID(), struct.get_CHAP_ID());
				
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						callback.onComplete(struct);
						
					}
				});
			
				return;
				}
		        ImagesList imagesList = new ImagesList( context, struct.get_CHAP_ID(), struct.get_MANGA_ID());
		        
		        if(imagesList.is_error()) {
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onFailed();
						}
					});				
				}else {

				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						callback.onChapterStarted(struct.get_ChapterName() + "("+ struct.get_MangaName()+")");
						
					}
				});
				
				int prevProgress = 0;
				File file = FileCache.findSubDir(context, struct.get_MANGA_ID(), struct.get_CHAP_ID(), true);
				List<ImageItem> images = imagesList.get();
				if(images != null){
				int i = 0;
				int size = images.size();
				int progress;
				
					for (final ImageItem image : images) {
						

						// Percent after this image, for example image 1 of 3 gives 33; progress is
						// reported only when the value rises.
						progress = (i+1) * 100 / size;
						if (progress > prevProgress) {
							final int reportedProgress = progress;
							mainHandler.post(new Runnable() {
								public void run() {
									callback.onProgress(reportedProgress);
								}
							});
							prevProgress = progress;
						}
					// each image gets up to two download attempts
					boolean downloaded = false;
					// After two failed attempts the partial page is deleted and the job reports
					// failure, so onComplete does not fire.
					int attempts = 0;
					
					while(!downloaded && attempts <2) {
						try {
							Downloader.downloadTo(	image.getOnlineUrl(),
								new File(file, String.valueOf(i)));
							downloaded=true;
						}catch (Exception e) {
							attempts++;
						}
					}
					if (!downloaded) {
						new File(file, String.valueOf(i)).delete();
						mainHandler.post(new Runnable() {
							public void run() {
								callback.onFailed();
							}
						});
						return;
					}
						i++;
					}

					mainHandler.post(new Runnable() {
						public void run() {
							callback.onComplete(struct);
						}
					});
				}else {
					 mainHandler.post(new Runnable() {
						public void run() {
								callback.onFailed();
						}
					});
				}
			}
				
			}
		}).start();
	}

	/**
	 * Callback useful to manage download events
	 *
	 */
	public interface JobCallback {
		/*
		 * Notify that we are at the next chapter
		 */
		public void onChapterStarted(final String title);

		/**
		 * Notify the progress of the download process in percent
		 * 
		 * @param progress
		 */
		void onProgress(int progress);

		/**
		 * Notify that it has finished
		 * 
		 * @param struct The Download Object that has just been finished
		 */
		void onComplete(Download_Struct struct);

		/**
		 * Notify that something is gone wrong
		 */
		void onFailed();
	}
}

/*
 * Loads the image list of one chapter in the background and reports it to an ImagesCallback. The
 * constructor signals onImagesLoadStart synchronously, doInBackground builds an ImagesList from a
 * weakly held context, and onPostExecute forwards either the images or the list's error message.
 */
package com.obdarix.manga.loaders;

import android.content.Context;

import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.models.ImageItem;
import com.obdarix.manga.models.ImagesList;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagesLoadTask extends BackgroundTask<Void, Void, ImagesList>{

  private final WeakReference<Context> contextRef;
  private final WeakReference<ImagesCallback> callbackRef;
  private final String mangaId;
  private final String chapterId;

  public static void execute(Context context, ImagesCallback callback, String mangaId, String chapterId){
    new ImagesLoadTask(context, callback, mangaId, chapterId).execute();
  }

  /**
   * Returns null if the context was collected; onPostExecute then delivers nothing.
   */
  @Override
protected ImagesList doInBackground(Void... params) {
    Context context = contextRef.get();
    return (context == null) ? null : new ImagesList(context, mangaId, chapterId);
  }

  public static interface ImagesCallback {
    public void onImagesLoadStart();
    public void onImagesLoaded(List<ImageItem> imagesCollection);
    public void onError(String errorMessage);
  }

  private ImagesLoadTask(Context context, ImagesCallback callback, String mangaId, String chapterId) {
    // Called on the caller's thread before the task starts; callback must not be null.
    callback.onImagesLoadStart();
    this.contextRef = new WeakReference<Context>(context);
    this.callbackRef = new WeakReference<ImagesCallback>(callback);
    this.mangaId = mangaId;
    this.chapterId = chapterId;
  }

	@Override
	protected void onPostExecute(ImagesList result) {
		super.onPostExecute(result);
		ImagesCallback imagesCallback = callbackRef.get();
		// Nothing is delivered when the callback was collected or doInBackground returned null.
		if (imagesCallback != null && result != null) {
			// A null list from get() means failure, and its error message goes to onError instead.
			if (result.get() == null)
				imagesCallback.onError(result.get_error_message());
			else
				imagesCallback.onImagesLoaded(result.get());
		}
	}
}

/*
 * Loads one manga item in the background and reports it to an ItemsCallback. execute builds the
 * request URL from the source URL stored for msid, a slash and mangaId. The constructor then calls
 * onStart, doInBackground builds a MangaItemList from a weakly held context, and onPostExecute
 * delivers either the item or an error.
 */
package com.obdarix.manga.loaders;

import android.content.Context;

import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.models.MangaItem;
import com.obdarix.manga.models.MangaItemList;

import java.lang.ref.WeakReference;

public class ItemsLoadTask extends BackgroundTask<Void, Void, MangaItemList> {

  private final WeakReference<Context> contextRef;
  private final WeakReference<ItemsCallback> callbackRef;
  private final String url;
  private final String mangaId;
  private final String msid;
  
  public static void execute(Context context, ItemsCallback callback, String msid, String mangaId){
    AppPreferences preferences = new AppPreferences(context);
    // The URL is read from preferences on the calling thread when execute is called, so a running
    // task is not affected by later preference changes.
    String url = preferences. getSourceUrl(msid)+"/"+mangaId;
    new ItemsLoadTask(context, callback, url, mangaId, msid).execute();
  }

  @Override
protected MangaItemList doInBackground(Void... params) {
    Context context = contextRef.get();
    return (context == null) ? null : new MangaItemList(context, url, mangaId, msid);
  }

  public static interface ItemsCallback {
    public void onStart();
    public void onItemLoaded(MangaItem item);
    public void onError(String errorMessage);
  }

  private ItemsLoadTask(Context context, ItemsCallback callback, String url, String mangaId, String msid) {
    // onStart fires synchronously before the task is started, so callbacks see it even if the task
    // is cancelled before running.
    callback.onStart();
    this.contextRef = new WeakReference<Context>(context);
    this.callbackRef = new WeakReference<ItemsCallback>(callback);
    this.url = url;
    this.mangaId = mangaId;
    this.msid = msid;
  }

  
	@Override
	protected void onPostExecute(MangaItemList result) {
		super.onPostExecute(result);
		// If the callback or the context was collected, the result is silently dropped.
		ItemsCallback itemsCallback = callbackRef.get();
		if (itemsCallback != null && result != null) {
			// A null item from get() is treated as an error carrying the list's message.
			if (result.get() == null)
				itemsCallback.onError(result.get_error_message());
			else
				itemsCallback.onItemLoaded(result.get());
		}
	}
}

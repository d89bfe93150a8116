/*
 * Loads a manga's chapter list off the main thread and reports it through two callbacks. execute
 * builds the task, whose constructor calls onStart immediately, and starts it. doInBackground then
 * builds a MangaChapterList from the context, and onPostExecute hands the chapters or an error to
 * the chapter callback and any description to the description callback. The context and both
 * callbacks are held weakly, so a result whose receiver was collected is dropped.
 */
package com.obdarix.manga.loaders;

import android.content.Context;

import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.models.MangaChapterList;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChaptersLoadTask extends BackgroundTask<Void, Void, MangaChapterList> {

	private final WeakReference<Context> contextRef;
	private final WeakReference<ChaptersCallback> chaptersCallbackRef;
	private final WeakReference<DescriptionCallback> descriptionCallbackRef; 
	private final String mangaId;
	private final String msid;
	private final String url;

	public static void execute(Context context, 
			ChaptersCallback loaderCallback, 
			DescriptionCallback descriptionCallback, 
			String mangaId, String msid, String url)
	{
		new ChaptersLoadTask(
				context,
				loaderCallback,
				descriptionCallback,
				mangaId, msid, url).execute();
	}

	@Override
	protected MangaChapterList doInBackground(Void... params) {
		Context context = contextRef.get();
		// Null when the context is gone; onPostExecute then delivers nothing.
		return (context == null) ? null : new MangaChapterList(context, mangaId, msid, url);
	}

	public static interface ChaptersCallback {
		public void onStart();
		public void onChaptersLoaded(List<MangaChapter> chaptersCollection);
		public void onError(String errorMessage);
	}

	public static interface DescriptionCallback {
		public void onDescription(String description);
	}

	private ChaptersLoadTask(Context context, ChaptersCallback loaderCallback, 
			DescriptionCallback descriptionCallback,
			String mangaId, String msid, String url) {
		// onStart runs synchronously on the calling thread before the task is started, so
		// loaderCallback must not be null.
		loaderCallback.onStart();
		this.contextRef = new WeakReference<Context>(context);
		this.chaptersCallbackRef = new WeakReference<ChaptersCallback>(loaderCallback);
		this.descriptionCallbackRef = new WeakReference<DescriptionCallback>(descriptionCallback);
		this.mangaId = mangaId;
		this.msid = msid;
		this.url = url;
	}

	@Override
	protected void onPostExecute(MangaChapterList result) {
		super.onPostExecute(result);
		if (result == null)
			return;
		ChaptersCallback chapterCallback = chaptersCallbackRef.get();
		if (chapterCallback != null) {
			// A list whose get() is null counts as a failure, and its error message is passed on.
			if (result.get() == null)
				chapterCallback.onError(result.get_error_message());
			else
				chapterCallback.onChaptersLoaded(result.get());
		}
		DescriptionCallback descriptionCallback = descriptionCallbackRef.get();
		// The description is delivered independently of the chapter callback, even after an error.
		if (descriptionCallback != null && result.description != null)
			descriptionCallback.onDescription(result.description);
	}
}

/*
 * Loads a manga's chapter list and description from a JSON object with the keys "chapters" and
 * "des", using ListBase's cache with a one-hour lifetime. After parsing, each chapter's downloaded
 * flag is set from the download rows for mid, and fresh network JSON is written back to the cache.
 * get returns null when parsing failed.
 */
package com.obdarix.manga.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class MangaChapterList extends ListBase
{

	private List<MangaChapter> main_list = null;
	public String description = null;

	public MangaChapterList(Context context, String jsonUrl, String mid,
			String id)
	{
		// The cache key joins mid, id and the literal CHAPTER; for example, mid "12" and id "5"
		// give "125CHAPTER", which ListBase then hashes.
		String jsonString = get(context, mid + id + "CHAPTER", jsonUrl,
				DateUtils.HOUR_IN_MILLIS);

		try
		{
			Type collectionType = new TypeToken<Map<String, JsonElement>>()
			{
			}.getType();
			final Map<String, JsonElement> fields = new Gson().fromJson(
					jsonString, collectionType);

			JsonElement json = fields.get("chapters");

			Type chapterListType = new TypeToken<List<MangaChapter>>()
			{
			}.getType();
			main_list = new Gson().fromJson(json, chapterListType);

			json = fields.get("des");
			if (json != null)
				description = json.getAsString();

		} catch (Exception ex)
		{
			// A null response makes fields null, so the lookup throws and lands here, keeping any
			// network error that was already set.
			if (!is_error())
				set_error(jsonString);
			return;
		}

		// A chapter is marked as downloaded when a download row for mid has a path equal to its
		// id.
		List<MangaDownload> downloadList = MangaDownload.getFromDatabase(
				context, mid);

		if (main_list != null)
		{
			for (MangaChapter mi : main_list)
			{
				if (downloadList != null && findId(mi.getID(), downloadList))
					mi.setDownload(true);
				else
					mi.setDownload(false);
			}
			if (downloadList != null)
				downloadList.clear();

			if (!isCache)
				save(context, mid + id + "CHAPTER", jsonString);

		}
	}

	public List<MangaChapter> get()
	{
		if (main_list != null)
			clearError();

		return main_list;
	}

	private boolean findId(String id, List<MangaDownload> downloads)
	{
		boolean found = false;
		for (MangaDownload download : downloads)
		{
			if (download.path().equals(id))
			{
				found = true;
				break;
			}
		}

		return found;
	}
}

/*
 * Loads a chapter's page-image URLs as JSON through ListBase's cache, then pairs each URL with a
 * local file if one exists. The constructor does all the work: it fetches or reuses the JSON,
 * parses it with Gson, builds main_list in check, and saves fresh network JSON. get returns null
 * when parsing failed.
 */
package com.obdarix.manga.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.obdarix.manga.async.FileCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ImagesList extends ListBase
{
	private String MID;
	private String url;

	private List<ImageItem> main_list = null;

	private Context mContext;

	public ImagesList(Context context, String _url, String mid)
	{
		mContext = context;
		MID = mid;
		url = _url;

		// The url serves as both the cache key and the fetch address, and a cached entry older
		// than one day is fetched again.
		String jsonString = get(context, url, url, DateUtils.DAY_IN_MILLIS);

		List<String> images;
		try
		{
			Type collectionType = new TypeToken<List<String>>()
			{
			}.getType();

			images = new Gson().fromJson(jsonString, collectionType);

			if (images == null)
				return;

		} catch (Exception ex)
		{
			if (!is_error())
				set_error(jsonString);
			return;
		}

		check(images);
		if (!isCache)
			save(context, url, jsonString);

	}

	public List<ImageItem> get()
	{
		if (main_list != null)
			clearError();

		return main_list;
	}

	private void check(List<String> images)
	{
		File subPath = FileCache.findSubDir(mContext, MID, url, false);

		main_list = new ArrayList<ImageItem>();

		for (int i = 0; i < images.size(); i++)
		{
			if (subPath == null){
				main_list.add(new ImageItem(images.get(i),null));
			}
			else
			{
				// A local page is looked up first by its index ("0", "1", ...), then by its URL's
				// hashCode; if neither exists, or there is no subdirectory, the offline URL stays
				// null.
				File _newFile = new File(subPath,String.valueOf(i));
				if (_newFile.exists())
				{
					main_list.add(new ImageItem(images.get(i),"file://" + _newFile.getAbsolutePath()));
				}
				else
				{
					_newFile = new File(subPath,String.valueOf(images.get(i).
							hashCode()));
					if (_newFile.exists())
						main_list.add(new ImageItem(images.get(i),"file://" + _newFile.getAbsolutePath()));
					else
						main_list.add(new ImageItem(images.get(i),null));
				}	
			}
		}
	}

}

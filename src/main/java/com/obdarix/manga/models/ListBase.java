/*
 * Base for lists that load JSON from a database-backed cache or from the network and record any
 * errors. Subclasses call get to obtain the JSON, then call save once parsing succeeds. get leaves
 * mangaCache set, so save knows whether to insert a new row or update that one. isCache is cleared
 * only when get goes to the network.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.obdarix.manga.async.Downloader;
import com.lordalia.mangahere.R;

import java.net.SocketTimeoutException;

public class ListBase
{
	protected MangaCache mangaCache = null;
	protected boolean isCache = true; //is get from cache or from online?
	protected boolean error = false; //have error or not
	protected String error_message;	
	
	protected void set_error(String mess)
	{
		error = true;
		error_message = mess;
	}
	
	public void clearError(){
		error = false;
	}
	
	public boolean is_error(){
		return error;
	}
	
	/**
	 * Falls back to a generic message when none was set; clearError resets only the flag, so an
	 * older message remains.
	 */
	public String get_error_message(){
		return (error_message==null)? "Errors happen while loading. Please reload or contact us.":error_message;
	}
	
	/**
	 * The key is reduced to its hashCode, so two keys with equal hashes share one cache row.
	 */
	protected String get(Context context,String mid,String url,long maxAge){
		String jsonString = null;

		mangaCache = MangaCache.getFromDatabase(context, mid.hashCode());
		if (mangaCache != null)
			jsonString = mangaCache.JSON();

		// If the fetch fails, an expired row's JSON is still returned, because jsonString already
		// holds it.
		if (mangaCache == null
				|| mangaCache.isExpired(maxAge))
		{
			try
			{
				isCache = false;
				jsonString = Downloader.fetchText(url);
			} 
			catch (SocketTimeoutException e)
			{
				set_error("Socket Timeout");
			} 
			catch (Exception ex)
			{
				set_error(context.getString(R.string.common_no_internet));
			}

		}
		
		return jsonString;
	}
	
	protected void save(Context context,String mid,String jsonString){
		if (mangaCache == null)
		{
			MangaCache.saveToDatabase(
					context,
					new MangaCache(mid.hashCode(),
							jsonString));
		} else
		{
			mangaCache.setJson(jsonString);
			MangaCache.updateToDatabase(context,
					mangaCache);
		}
	}
	

}

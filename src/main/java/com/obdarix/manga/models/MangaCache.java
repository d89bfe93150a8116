/*
 * Stores a JSON response in the database under an int hash key, along with when it was last
 * written, so callers can test freshness with isExpired. Each of the three static helpers borrows
 * the shared database helper and releases it in finally. Insert and update run as batch tasks and
 * drop any failure, while the lookup returns null on a missing row or an SQL error.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.lordalia.mangahere.MangaDatabaseHelper;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class MangaCache 
{
	@DatabaseField(id = true)
	private int hashcode;
	@DatabaseField
	private String json;
	@DatabaseField
	private long time;
	
	/**
	 * No-argument constructor that the ORM uses when it builds objects from query results.
	 */
	MangaCache(){
	}
	
	public MangaCache(int hashcode,String json){
		this.hashcode = hashcode;
		this.json = json;
		// The timestamp is renewed whenever the JSON is replaced (setJson), so an updated row is new.
		this.time = System.currentTimeMillis();
	}
	
	public void setJson(String json){
		this.json = json;
		this.time = System.currentTimeMillis();
	}
	
	public int hashcode(){
		return hashcode;
	}
	
	public String JSON(){
		return json;
	}
	
	public long time(){
		return time;
	}
	
	/**
	 * Strictly greater than: an entry exactly maxAge milliseconds old is still fresh.
	 */
	public boolean isExpired(long maxAge){
		// Example: for an entry written at t=1000 with maxAge 500, the age at t=1500 is 500, so it
		// is not expired; at t=1501 it is.
		return (System.currentTimeMillis() - time) > maxAge;
	}

	public static void updateToDatabase(Context context, final MangaCache item)
	{

		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context,
				MangaDatabaseHelper.class);

		try
		{
			final Dao<MangaCache, Integer> dao = dbHelper.getCacheDao();
			dao.callBatchTasks(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					// update finds the row by its id field, hashcode, so the item must come from
					// getFromDatabase or carry the same key.
					dao.update(item);
					return null;
				}
			});
		} catch (Exception ex)
		{
		} finally
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	public static void saveToDatabase(Context context, final MangaCache item)
	{
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final Dao<MangaCache, Integer> dao = dbHelper.getCacheDao();
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					dao.create(item);
					return null;
				}
			});
		} 
		catch (Exception ex) 
		{
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	public static MangaCache getFromDatabase(Context context,int id) 		
	{
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			return dbHelper.getCacheDao().queryForId(id);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}

		return null;
	}

	
}

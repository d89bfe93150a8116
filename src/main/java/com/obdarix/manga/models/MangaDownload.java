/*
 * Records downloaded chapters as rows that link a manga id to a second value, with static helpers
 * to add, list and remove rows. The field id holds the manga id and is stored in the column
 * "name". The field path is stored in the column "id", and MangaChapterList compares it with
 * chapter ids to mark chapters as downloaded. Queries use the column constants, so each constant
 * must stay paired with its field.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.lordalia.mangahere.MangaDatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MangaDownload 
{
	private static final String LINK_ID_FIELD_NAME = "name";
	private static final String LINK_PATH_FIELD_NAME = "id";
	
	@DatabaseField(columnName = LINK_ID_FIELD_NAME)
	private String id;

	@DatabaseField(columnName = LINK_PATH_FIELD_NAME)
	private String path;
	
	MangaDownload(){
	}
	
	public MangaDownload(String mid,String path){
		this.id = mid;
		this.path = path;		
	}
	
	public String path(){
		return path;
	}
	
	/**
	 * name is matched against the manga-id column and id against the path column. A row is removed
	 * only when both match, and every row matching the pair is removed.
	 */
	public static void delFromDatabase(Context context,String name,String id) 		
	{
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			DeleteBuilder<MangaDownload, Integer> builder = dbHelper.getDownloadDao().deleteBuilder();
			
			builder.where().eq(LINK_PATH_FIELD_NAME,id).and().eq(LINK_ID_FIELD_NAME,name);
	
			builder.delete();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	public static void saveToDatabase(Context context, final MangaDownload item){
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final Dao<MangaDownload, Integer> dao = dbHelper.getDownloadDao();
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
	
	public static List<MangaDownload> getFromDatabase(Context context,String id)
	{		
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final Dao<MangaDownload, Integer> dao = dbHelper.getDownloadDao();			
			
			QueryBuilder<MangaDownload, Integer> builder = dao.queryBuilder();
			Where<MangaDownload, Integer> where = builder.where();
			
			// The argument is bound after prepare. The query returns every row for this manga id,
			// an empty list when there are none, or null on an SQL error.
			final SelectArg selectArg = new SelectArg();
			
			where.eq(LINK_ID_FIELD_NAME,selectArg);
			
			PreparedQuery<MangaDownload> pq = builder.prepare();
			selectArg.setValue(id);
			
			return dao.query(pq);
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

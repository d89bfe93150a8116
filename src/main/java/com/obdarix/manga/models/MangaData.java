/*
 * A table of manga records, each tagged with a source id msid, with static helpers that query,
 * bulk-save and delete them. A search combines an msid match with an optional keyword, checked
 * against name or author, and with optional category terms. It returns raw Android results sorted
 * by name or by rank. Each public helper obtains the shared database helper and releases it in
 * finally; errors are printed or dropped, and the helper then yields null, false or nothing.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;
import com.lordalia.mangahere.MangaDatabaseHelper;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;

public class MangaData {

	private static final String MID_FIELD_NAME = "id";
	private static final String MSID_FIELD_NAME = "msid";
	private static final String NAME_FIELD_NAME = "name";	
	private static final String AUTHOR_FIELD_NAME = "author";
	/**
	 * A row matches category X only if its categories string contains ",X,"; for example,
	 * ",Action,Comedy," matches Action, but "Action,Comedy" does not.
	 */
	private static final String CAT_FIELD_NAME = "categories";
	private static final String RANK_FIELD_NAME = "rank";
	
	@DatabaseField(columnName=NAME_FIELD_NAME, index = true)
	private String  name;
	@DatabaseField(columnName=MID_FIELD_NAME, index = true)
	private int id;
	/**
	 * Stays -1 until setMSID assigns the source id; every query filters on this column.
	 */
	@DatabaseField(columnName=MSID_FIELD_NAME, index = true)
	private int msid = -1;
	@DatabaseField(columnName=AUTHOR_FIELD_NAME, index = true)
	private String author;
	@DatabaseField(columnName=CAT_FIELD_NAME, index = true)
	private String categories;
	@DatabaseField
	private String image;
	@DatabaseField
	private String des;
	@DatabaseField
	private int version;
	@DatabaseField
	private int status;
	@DatabaseField(columnName = RANK_FIELD_NAME, canBeNull = true)
	private int rank = 0;
	
	@DatabaseField(generatedId = true)
    private int _id;
	
	public static boolean isCacheManga(Context context,int msid)
	{
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final QueryBuilder<MangaData, Integer> builder = dbHelper.getDataDao().queryBuilder();
			builder.where().eq(MSID_FIELD_NAME,msid);
			return (builder.countOf() != 0);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public static AndroidDatabaseResults getFromDatabase(Context context,int msid,final String keyword,String[] cat,boolean byName)
	{
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final Dao<MangaData, Integer> dao = dbHelper.getDataDao();			
			final QueryBuilder<MangaData, Integer> builder = dao.queryBuilder();
			final Where<MangaData, Integer> where = builder.where();
			
			/*
			 * Main
			 */			
			where.eq(MSID_FIELD_NAME, msid);
			
			int countArgs = 0;
			/*
			 * KEY
			 */
			if (keyword != null && keyword.length()>0)
			{
				final SelectArg selectArg_author = new SelectArg('%' + keyword + '%');
				final SelectArg selectArg_manga = new SelectArg('%' + keyword + '%');
			
				where.like(AUTHOR_FIELD_NAME, selectArg_author);
				where.like(NAME_FIELD_NAME, selectArg_manga);
				where.or(2);
				countArgs++;
			}

			/*
			 * CATEGORIES
			 */
			if (cat != null)
			{
				int i = 0;
				for (i=0;i<cat.length;i++)
					 where.like(CAT_FIELD_NAME, "%," + cat[i] + ",%");

				// With more than one category, all of the LIKE clauses must hold; a single
				// category is already one clause.
				if(cat.length > 1)
					where.and(cat.length);
				
				countArgs++;
			}
			
			// countArgs counts the grouped clauses beyond msid. Example: a keyword plus categories
			// gives countArgs 2, so and(3) joins msid, the keyword OR group and the category
			// group.
			if (countArgs > 0)
				where.and(countArgs + 1);
			
			if (byName)
				builder.orderBy(NAME_FIELD_NAME, true);
			else
				builder.orderBy(RANK_FIELD_NAME, true);
			// Returns the raw Android results behind the iterator rather than a list of mapped
			// objects.
			return (AndroidDatabaseResults) dao.iterator(builder.prepare()).getRawResults();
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
	
	public static MangaData getFromDatabase(Context context,String id,String msid)
	{

		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final QueryBuilder<MangaData, Integer> builder = dbHelper.getDataDao().queryBuilder();
			final Where<MangaData, Integer> where = builder.where();
			where.eq(MID_FIELD_NAME, Integer.parseInt(id));
			where.eq(MSID_FIELD_NAME, Integer.parseInt(msid));
			where.and(2);
			return builder.queryForFirst();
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
	
	public static void saveToDatabase(Context context, final List<MangaData> results)
	{

		Savepoint savePoint = null;
		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			final Dao<MangaData, Integer> dao = dbHelper.getDataDao();						
			DatabaseConnection conn = dao.startThreadConnection();		
			
			try
			{
				// All inserts run on one thread connection between a savepoint and a commit, so
				// they form one transaction; the commit runs in finally even if something throws.
				savePoint = conn.setSavePoint(null);
				doInsert(results, dao);
			}				
			finally
			{
				conn.commit(savePoint);
				dao.endThreadConnection(conn);
			}	
						
		} 
		catch (Exception ex) 
		{
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	public static void deleteToDatabase(Context context,int msid)
	{

		MangaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);

		try 
		{
			Dao<MangaData, Integer> dao = dbHelper.getDataDao();
			DeleteBuilder<MangaData, Integer> builder = dao.deleteBuilder();
			builder.where().eq(MSID_FIELD_NAME, msid);
			builder.delete();
		} 
		catch (Exception ex) 
		{
		} 
		finally 
		{
			OpenHelperManager.releaseHelper();
		}
	}
	
	private static void doInsert(List<MangaData> results, Dao<MangaData, Integer> dao)
	{
		for (MangaData result : results) 
		{
			// Null entries are skipped, and a failing row is printed and skipped, so one bad
			// record does not stop the rest.
			if (result == null)
				continue;

			try 
			{				
				dao.createOrUpdate(result);					
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	public int status(){
		return status;
	}
	public int rank(){
		return rank;
	}
	
	public String get_Name()
	{
		return name;
	}
	public String get_Author()
	{
		return author;
	}
	public int getMID(){
		return id;
	}
	public String getURL(){
		// Built from msid and then id; for example, msid 3 and id 42 end the path with /3/42.
		return "http://api.comics.example/apiv1/" + msid + "/" + id;
	}
	public String getCategories(){
		return categories;
	}
	public String getImage(){
		return image;
	}
	public String getDes(){
		return des;
	}
	public int getStatus(){
		return status;
	}
	public void setMSID(int msid){
		this.msid = msid;
	}
	
	public MangaData(){
		//not use, using for Database Manager
	}
}

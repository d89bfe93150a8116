/*
 * Maps favorite manga rows, keyed by mid, through ORMLite, with static helpers for the table's
 * reads and writes. Each helper gets the shared MangaDatabaseHelper from OpenHelperManager and
 * releases it in a finally block, so every get is paired with a release even when a call throws.
 * unFavorite removes the manga's cached files before its row, and the list save replaces the whole
 * table rather than merging into it.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.obdarix.manga.async.FileCache;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lordalia.mangahere.MangaDatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MangaFavorite {
  /**
   * mid is the primary key, so the table holds at most one row per mid, whatever msid that row
   * carries.
   */
  @DatabaseField(id = true) private int mid;
  @DatabaseField private int msid;
  @DatabaseField private String MSNAME;
  @DatabaseField(index = true) private String name;
  /**
   * Sorted before name in the full listing, so entries flagged new come first.
   */
  @DatabaseField private boolean isNew;
  @DatabaseField private String idurl;
  @DatabaseField private String categories;
  @DatabaseField private String imgPath;
  @DatabaseField private int numberChapter;

  @SuppressWarnings("unused")
  public MangaFavorite() {
    // needed by ormlite

  }

  public MangaFavorite(int mid, int msid, String name, String MSNAME, String categories, boolean isNew, String imgPath, String idurl, int numberChapter) {
    this.mid = mid;
    this.msid = msid;
    this.name = name;
    this.isNew = isNew;
    this.imgPath = imgPath;
    this.idurl = idurl;
    this.numberChapter = numberChapter;
    this.MSNAME = MSNAME;
    this.categories = categories;
  }
  
  public int numChapters(){
    return numberChapter;
  }
  /**
   * This overload changes only the in-memory count; updateToDatabase must be called to persist it.
   */
  public void numChapters(int num){
    numberChapter = num;
  }

  public int getMSID() {
    return msid;
  }
  public int getMID() {
    return mid;
  }
  public String getCategories() {
    return categories;
  }
  
  public String getImage() {
    return imgPath;
  }
  public String Title() {
    return name;
  }
  public String MSNAME() {
    return MSNAME;
  }
  public boolean isNew() {
    return isNew;
  }
  public void setOld() {
    isNew = false;
  }
  public void setNew() {
    isNew = true;
  }
  public String getIDurl(){
    return idurl;
  }

  /**
   * id names the cache directory and, parsed as an int, is the row key. A non-numeric id throws
   * NumberFormatException only after the directory is already gone.
   */
  public static void unFavorite(Context context, String id) {
    FileCache.deleteDirectory(context, id);
    delFromDatabase(context, id); 
  }


  public static void updateToDatabase(Context context, final MangaFavorite item){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavorite, Integer> dao = helper.getFavoriteDao();
      // update matches the row by mid, so changing mid on the object targets a different row; a
      // mid with no row updates nothing.
      dao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          dao.update(item);
          return null;
        }
      }); 
    } catch (Exception e) {}
    finally {
      OpenHelperManager.releaseHelper();
    }
  }


  /**
   * Both strings are parsed as ints before the query. A non-numeric value throws
   * NumberFormatException, which the SQLException handler does not catch.
   */
  public static MangaFavorite getFromDatabase(Context context, String mid, String msid){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      QueryBuilder<MangaFavorite, Integer> queryBuilder = helper.getFavoriteDao().queryBuilder();
      // define the where clause by passing in the result object builder
      Where<MangaFavorite, Integer> where = queryBuilder.where();

      where.eq("mid", Integer.parseInt(mid));
      where.eq("msid", Integer.parseInt(msid));
      where.and(2);
      
      // The two eq clauses are joined by and(2), so a row must match both mid and msid. Since mid
      // is unique there is at most one match, and a msid mismatch returns null.
      return queryBuilder.queryForFirst();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
    return null;
  }

  public static void delFromDatabase(Context context, String mid) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      // Deletes by mid alone; msid plays no part here.
      helper.getFavoriteDao().deleteById(Integer.parseInt(mid)); 
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

  public static List<MangaFavorite> getFromDatabase(Context context) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      // create a data access object which gives us access to the database
      Dao<MangaFavorite, Integer> dao = helper.getFavoriteDao();
      // create a query builder, the class T is the table to build the query for
      QueryBuilder<MangaFavorite, Integer> queryBuilder = dao.queryBuilder();
      // set the order for the query, the last parameter is whether it should be ascending
      queryBuilder.orderBy("isNew", false).orderBy("name", true);
      
      return dao.query(queryBuilder.prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
    // null rather than an empty list marks a failed query, so callers must check for it.
    return null;
  }

  public static void saveToDatabase(Context context, final MangaFavorite item){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavorite, Integer> dao = helper.getFavoriteDao();
      dao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // create inserts a new row; a mid that already exists violates the key and the insert
          // fails.
          dao.create(item);
          return null;
        }
      }); 
    } catch (Exception e) {}
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

  public static void saveToDatabase(Context context, final List<MangaFavorite> items) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavorite, Integer> dao = helper.getFavoriteDao();
      dao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // Every existing row is deleted before the list is inserted, so favorites missing from
          // items are dropped; two items sharing a mid collide on the key.
          dao.delete(dao.deleteBuilder().prepare());
          for (MangaFavorite i : items) {
            dao.create(i);
          }
          return null;
        }
      }); 
    } catch (Exception e) {}
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

}

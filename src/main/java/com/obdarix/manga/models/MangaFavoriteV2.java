/*
 * Keeps favorites in a second ORMLite table whose rows get a generated id, so several rows may
 * share a mid; lookups and deletes match on the mid and msid pair instead. Each static method
 * borrows the MangaDatabaseHelper from OpenHelperManager and releases it in finally. unFavorite
 * clears the cache directory named by mid, then deletes the matching rows. The list save swaps out
 * the whole table's contents.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.obdarix.manga.async.FileCache;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lordalia.mangahere.MangaDatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MangaFavoriteV2 {
  /**
   * Assigned by the database on create; an object built with the constructor carries 0 until then.
   */
  @DatabaseField(generatedId = true) private int id;
  /**
   * Indexed because every lookup and delete filters on it together with msid.
   */
  @DatabaseField(index = true) private int mid;
  @DatabaseField private int msid;
  @DatabaseField private String MSNAME;
  @DatabaseField(index = true) private String name;
  @DatabaseField private boolean isNew;
  @DatabaseField private String idurl;
  @DatabaseField private String categories;
  @DatabaseField private String imgPath;
  @DatabaseField private int numberChapter;

  @SuppressWarnings("unused")
  public MangaFavoriteV2() {
    // needed by ormlite

  }

  public MangaFavoriteV2(int mid, int msid, String name, String MSNAME, String categories, boolean isNew, String imgPath, String idurl, int numberChapter) {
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
   * Only the object changes; updateToDatabase must run to persist the count.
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
    // The stored row keeps its old flag until updateToDatabase writes this object.
    isNew = false;
  }
  public void setNew() {
    isNew = true;
  }
  public String getIDurl(){
    return idurl;
  }

  /**
   * The cache directory is keyed by mid only, so it is removed even when rows for the same mid
   * remain under other msid values.
   */
  public static void unFavorite(Context context, String mid, String msid) {
    FileCache.deleteDirectory(context, mid);
    delFromDatabase(context, mid, msid);
  }


  public static void updateToDatabase(Context context, final MangaFavoriteV2 item){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavoriteV2, Integer> dao = helper.getFavoriteV2Dao();
      // update matches on the generated id, so item must carry the id it was read with; a
      // constructed object still has 0.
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
   * mid and msid are parsed as ints first; a non-numeric value throws NumberFormatException past
   * the SQLException handler. When duplicates exist, queryForFirst returns only one of them.
   */
  public static MangaFavoriteV2 getFromDatabase(Context context, String mid, String msid){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      QueryBuilder<MangaFavoriteV2, Integer> queryBuilder = helper.getFavoriteV2Dao().queryBuilder();
      // define the where clause by passing in the result object builder
      Where<MangaFavoriteV2, Integer> where = queryBuilder.where();

      where.eq("mid", Integer.parseInt(mid));
      where.eq("msid", Integer.parseInt(msid));
      where.and(2);

      return queryBuilder.queryForFirst();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
    return null;
  }

  /**
   * Removes every row with this mid and msid pair, duplicates included, in one DELETE; and(2)
   * joins the two eq clauses as in the lookup.
   */
  public static void delFromDatabase(Context context, String mid, String msid) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      DeleteBuilder<MangaFavoriteV2, Integer> deleteBuilder = helper.getFavoriteV2Dao().deleteBuilder();
      // define the where clause by passing in the result object builder
      Where<MangaFavoriteV2, Integer> where = deleteBuilder.where();
      
      where.eq("mid", Integer.parseInt(mid));
      where.eq("msid", Integer.parseInt(msid));
      where.and(2);
      
      deleteBuilder.delete();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

  public static List<MangaFavoriteV2> getFromDatabase(Context context) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      // create a data access object which gives us access to the database
      Dao<MangaFavoriteV2, Integer> dao = helper.getFavoriteV2Dao();
      // create a query builder, the class T is the table to build the query for
      QueryBuilder<MangaFavoriteV2, Integer> queryBuilder = dao.queryBuilder();
      // set the order for the query, the last parameter is whether it should be ascending
      queryBuilder.orderBy("isNew", false).orderBy("name", true);

      // isNew descending puts new favorites first, and ties are ordered by name ascending.
      return dao.query(queryBuilder.prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
    // null rather than an empty list marks a failed query.
    return null;
  }

  /**
   * The generated id is assigned on create; nothing checks for an existing mid and msid pair, so
   * repeated calls add duplicates. Returns false when the database refused it.
   */
  public static boolean saveToDatabase(Context context, final MangaFavoriteV2 item){
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavoriteV2, Integer> dao = helper.getFavoriteV2Dao();
      dao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          dao.create(item);
          return null;
        }
      }); 
      return true;
    } catch (Exception e) {
      return false;
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

  /**
   * Clears the table and reinserts the list in one batch; an empty list leaves the table empty.
   * Returns false when the database refused the batch.
   */
  public static boolean saveToDatabase(Context context, final List<MangaFavoriteV2> items) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      final Dao<MangaFavoriteV2, Integer> dao = helper.getFavoriteV2Dao();
      dao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          // The old rows are deleted inside the same batch as the inserts, and each create assigns
          // its item a fresh generated id.
          dao.delete(dao.deleteBuilder().prepare());
          for (MangaFavoriteV2 i : items) {
            dao.create(i);
          }
          return null;
        }
      }); 
      return true;
    } catch (Exception e) {
      return false;
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
  }

}

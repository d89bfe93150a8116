/*
 * Stores the reading position, as a chapter and an image index, for each manga of each source.
 * save keeps one row per msid and mid pair by updating the first match or creating a new row, and
 * get reads that row back. Both borrow the shared database helper and release it in finally.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lordalia.mangahere.MangaDatabaseHelper;

public class MangaRecent {
  @DatabaseField(generatedId = true) private int id;
  @DatabaseField(index = true) private int msid;
  @DatabaseField(index = true) private int mid;
  @DatabaseField private int img_pos;
  @DatabaseField private int chapter_pos;
  /**
   * Milliseconds since the epoch, refreshed by both setRecent overloads.
   */
  @DatabaseField(dataType = DataType.LONG) private long last_update;

  public int getChapter_pos() {
    return chapter_pos;
  }

  public int getImg_pos() {
    return img_pos;
  }
  
  public int getMID() {
    return mid;
  }

  public int getMSID() {
    return msid;
  }
  
  /**
   * Leaves msid and mid unchanged, for a row that already has them.
   */
  public void setRecent(int chapter_pos, int img_pos) {
    this.chapter_pos = chapter_pos;
    this.img_pos = img_pos;
    this.last_update = System.currentTimeMillis();
  }
  
  public void setRecent(int msid, int mid, int chapter_pos, int img_pos) {
    this.msid = msid;
    this.mid = mid;
    this.chapter_pos = chapter_pos;
    this.img_pos = img_pos;
    this.last_update = System.currentTimeMillis();
  }
  
  /**
   * Returns null when no row matches the pair or the query fails.
   */
  public static MangaRecent get(Context context, int msid, int mid) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    MangaRecent recent = null;
    try {
      QueryBuilder<MangaRecent, Integer> queryBuilder = helper.getRecentDao().queryBuilder();
      Where<MangaRecent, Integer> where = queryBuilder.where();
      where.eq("msid", msid).and().eq("mid", mid);
      recent = queryBuilder.queryForFirst();
      System.out.println("imgPos:"+recent.getImg_pos());
    } catch (Exception e) {
      
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
    return recent;
  }
  
  public static void save(Context context, int msid, int mid, int chapter_pos, int img_pos) {
    MangaDatabaseHelper helper = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class);
    try {
      Dao<MangaRecent, Integer> recentDao = helper.getRecentDao();
      
      MangaRecent recent = null;
      QueryBuilder<MangaRecent, Integer> queryBuilder = recentDao.queryBuilder();
      Where<MangaRecent, Integer> where = queryBuilder.where();
      where.eq("msid", msid).and().eq("mid", mid);
      // The existing row is looked up first so repeated saves for the same pair overwrite one row
      // instead of adding another. For example, saving chapter 2 image 5 and then chapter 3 image
      // 0 leaves one row holding 3 and 0.
      recent = queryBuilder.queryForFirst();
      if (recent != null) {
        recent.setRecent(chapter_pos, img_pos);
        recentDao.update(recent);
      } else {
        recent = new MangaRecent();
        recent.setRecent(msid, mid, chapter_pos, img_pos);
        recentDao.create(recent);
      }
    } catch (Exception e) {
      
    }
    finally {
      OpenHelperManager.releaseHelper();
    }
  }
}

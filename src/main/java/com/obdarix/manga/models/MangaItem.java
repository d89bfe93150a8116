/*
 * Holds one manga's details and caches them per mid as a Java-serialized file named MANGA_INFO
 * inside that manga's cache directory. save writes the file and load reads it back. isExpired
 * judges the file's age by its modification time, so callers can decide whether to refresh.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.obdarix.manga.async.FileCache;
import com.lordalia.mangahere.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MangaItem implements Serializable{
  
  /**
   * Fixed at 1, so files written earlier still deserialize after compatible field changes; after
   * an incompatible change, load returns null for old files.
   */
  private static final long serialVersionUID = 1;
  
  private int rank;
  private String categories;
  private String author;
  private String name;
  private String url;
  private String image;
  private String des;
  private int status;

  public MangaItem() {
  }
  
  public MangaItem(int rank, String categories, String author, String name, String url, String image, String des, int status) {
    this.rank = rank;
    this.categories = categories;
    this.author = author;
    this.name = name;
    this.url = url;
    this.image = image;
    this.des = des;
    this.status = status;
  }
  
  public String getName() {
    return name;
  }

  public String getStatus(Context context) {
    if (context == null) {
      return "";
    }
    // A status of 0 reads as ongoing; any other value, not just 1, reads as completed.
    return this.status == 0 ? context.getString(R.string.ongoing) : context.getString(R.string.completed);
  }

  public String getImage() {
    return image;
  }

  public String getDes() {
    return des;
  }

  public String getAuthor() {
    return author;
  }

  public String getCategories() {
    return categories;
  }
  
  /**
   * The stream is always closed; an exception is swallowed.
   */
  public void save(Context context, String mid) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(FileCache.getSubDir(context, mid, "MANGA_INFO"));
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(this);
      oos.close();
    } catch (Exception e){}
    finally {
      IoUtils.closeSilently(fos);
    }
  }
  
  public static boolean isExpired(Context context, String mid, long interval) {
    File f = FileCache.getSubDir(context, mid, "MANGA_INFO");
    if (f.exists()) {
      // The file is fresh only when younger than interval. With a one-day interval, a file written
      // two hours ago gives false and one written 25 hours ago gives true; a missing file also
      // counts as expired.
      if (System.currentTimeMillis() - f.lastModified() < interval) {
        return false;
      } else {
        return true;
      }
    }
    return true;
  }

  public static MangaItem load(Context context, String mid) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(FileCache.getSubDir(context, mid, "MANGA_INFO"));
      ObjectInputStream ois = new ObjectInputStream(fis);
      MangaItem m = (MangaItem) ois.readObject();
      ois.close();
      return m;
    } catch (Exception e) {
      // Any failure, whether a missing file, a corrupt stream or a class mismatch, gives null
      // rather than an exception.
      return null;
    } finally {
      IoUtils.closeSilently(fis);
    }
  }
}

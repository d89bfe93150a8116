package com.obdarix.manga.models;

import android.content.Context;

public class MangaItemList extends ListBase {
  private MangaItem manga = null;

  /**
   * url is not used; a null result from the lookup throws NullPointerException here.
   */
  public MangaItemList(Context context, String url, String mid, String msid) { 
    MangaData mangaData = MangaData.getFromDatabase(context, mid, msid);
    manga = new MangaItem(mangaData.rank(), mangaData.getCategories(), mangaData.get_Author(), mangaData.get_Name(), mangaData.getURL(), mangaData.getImage(), mangaData.getDes(), mangaData.getStatus());
  }

  /**
   * The error state is cleared only when a manga was built.
   */
  public MangaItem get() {
    if (manga != null) {
      clearError();
    }
    return manga;
  }
}

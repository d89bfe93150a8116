package com.obdarix.manga.models;

import android.content.Context;

public class MangaItemList extends ListBase {
  private MangaItem manga = null;

  /**
   * sid is not used; a null result from the lookup throws NullPointerException here.
   */
  public MangaItemList(Context context, String sid, String mid, String msid) { 
    MangaData manga_data = MangaData.getFromDatabase(context, mid, msid);
    manga = new MangaItem(manga_data.rank(), manga_data.getCategories(), manga_data.get_Author(), manga_data.get_Name(), manga_data.getURL(), manga_data.getImage(), manga_data.getDes(), manga_data.getStatus());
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

/*
 * Refreshes one source's manga catalog. It downloads a JSON list only when the source has nothing
 * cached or the given version is newer than the stored one, then replaces that source's rows with
 * the parsed entries. Failures are recorded in the ListBase error state.
 */
package com.obdarix.manga.models;

import android.content.Context;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.Downloader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordalia.mangahere.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MangaList extends ListBase {
  
  public MangaList( Context context, String url, String msid, String msName, int version) {
    File filedownload = null;
    AppPreferences preferences = new AppPreferences(context);
    
    // With stored version 3, passing 4 forces a download even when a cache exists. Passing 3 with
    // a cache reads nothing and leaves the error state as it was.
    if (!MangaData.isCacheManga(context, Integer.valueOf(msid))
        || version > preferences.getPreSourcesVersion(msid)) {
      try {
        filedownload = Downloader.downloadCached(context, url);
      } catch (Exception e) {
        set_error(e.getMessage());
        return;
      }
    }
    
    if (filedownload != null) {
      InputStream is = null;
      try {
        is = new FileInputStream(filedownload);
      } catch (FileNotFoundException e) {
        set_error(e.getMessage());
      }
    
      Gson gson = new Gson();
      List<MangaData> manga_list = null;
      Type listType = new TypeToken<ArrayList<MangaData>>(){}.getType();

      try {
        manga_list = gson.fromJson(new InputStreamReader(is, "UTF-8"), listType);
      } catch(Exception e){
        set_error(e.getMessage());
      }
      
      try {
        is.close();
        if (is_error()) {
          filedownload.delete();
        }
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (manga_list != null) {
        // Each entry is stamped with msid before the source's old rows are deleted and the new
        // list is saved.
        int m = Integer.parseInt(msid);
        for (MangaData manga : manga_list) {
          manga.setMSID(m);
        }
        MangaData.deleteToDatabase(context, Integer.valueOf(msid));
        MangaData.saveToDatabase(context, manga_list);
        manga_list.clear();
        clearError();
        // The version is stored only after the rows are saved, so a failed run downloads again
        // next time.
        preferences.setPreSourcesVersion(msid, version);
      } else {
        set_error(context.getString(R.string.photoviewer_download_failed));
      }
    }
  }

}

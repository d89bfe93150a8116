/*
 * Loads the list of manga sources from sources.json in the storage directory, downloading a fresh
 * copy when FileCache.isExpired reports the local file expired against a one-day interval. A
 * parsed download is copied over sources.json. Each source's URL and categories are then written
 * to the preferences under its id. getList returns the parsed list, or null when nothing could be
 * read.
 */
package com.obdarix.manga.models;

import android.app.AlarmManager;
import android.content.Context;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.Downloader;
import com.obdarix.manga.async.FileCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordalia.mangahere.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SourcesList extends ListBase {

  private List<SourcesData> main_list = null;

  public SourcesList(Context context) {
    File path = FileCache.getStorageDir(context);
    File source = new File(path, "sources.json");
    
    File filedownload = null;
    if (FileCache.isExpired(source, AlarmManager.INTERVAL_DAY)) {
      try {
        filedownload = Downloader.downloadCached(context, "https://config-host.example/assets/images/android/com.lordalia.mangahere.2");
      } catch (Exception e) {
        set_error(e.getMessage());
      }
    }
    
    // A failed download still falls back to an existing older sources.json, and the download error
    // is cleared once that file parses.
    if (source.exists() || filedownload != null) {
      File read_file;
      if (filedownload == null) {
        read_file = source;
      } else {
        read_file = filedownload;
      }
      
      InputStream is = null;
      try {
        is = new FileInputStream(read_file);
      } catch (FileNotFoundException e) {
        set_error(e.getMessage());
        return;
      }
    
      Gson gson = new Gson();
      List<SourcesData> list = null;
      Type listType = new TypeToken<ArrayList<SourcesData>>(){}.getType();

      try {
        list = gson.fromJson(new InputStreamReader(is, "UTF-8"), listType);
      } catch(Exception e){
        set_error(e.getMessage());
      }
      
      try {
        is.close();
        // Only a downloaded file is deleted on a parse error; the local sources.json is kept.
        if (is_error() && filedownload != null) {
          read_file.delete();
        }
      } catch (IOException e) {

      }
      
      if (list != null) {
        main_list = list;
        
        // This is a reference comparison, true exactly when the list came from the download.
        if (read_file != source) {
          try {
            FileCache.copyFile(read_file, source);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        
        clearError();
        
        AppPreferences preferences = new AppPreferences(context);
        for (SourcesData list_data : list) {
          preferences.setSourceUrl(list_data.getId(), list_data.getURL());
          preferences.setSourceCategory(list_data.getId(), list_data.getCats());
        }
      } else {
        set_error(context.getString(R.string.photoviewer_download_failed));
        return;
      }
    } else {
      // Neither file is available, so main_list stays null; an error is set only if the download
      // threw.
      return;
    }

  }
  
  public List<SourcesData> getList() {
    return main_list;
  }
}

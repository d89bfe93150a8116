/*
 * Describes one chapter by id and name, plus a downloaded flag that is set after loading. It
 * passes between Android components as a Parcelable, which carries only id and name. Whole lists
 * are written to and read from one file per manga through Java serialization, which keeps all
 * three fields. isExpired checks that file's modification time, so callers can decide whether load
 * is recent enough.
 */
package com.obdarix.manga.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.obdarix.manga.async.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class MangaChapter implements Parcelable, Serializable{
		
	/**
	 * Fixed, so that files written by save stay readable by load as long as the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 6045811376877976177L;
	
	private boolean download;
	private String id,name;
	
	public String getID(){return id;}
	public String getNAME(){return name;}
	public boolean isDownload(){return download;}
	
	@Override
	public int describeContents() {return 0;}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order matters: the Parcel constructor reads id and then name in this same order.
		// download is not written, so it arrives as false.
		dest.writeString(id);
		dest.writeString(name);		
	}
	public MangaChapter(){
	}
	
	public void setDownload(boolean download){
		this.download = download;
	}
	
	public MangaChapter(Parcel p){
		id = p.readString();
		name = p.readString();
		
	}
		
	public static void save(Context context,String mid,List<MangaChapter> mangaList)
	{
		FileOutputStream fos = null;
		try {
		    // All chapters of one manga go into a single MANGA_CHAPTERS file per mid. Errors are
		    // silently dropped, and the stream is closed either way.
		    fos = new FileOutputStream(FileCache.getSubDir(context,mid,"MANGA_CHAPTERS"));
		    ObjectOutputStream oos = new ObjectOutputStream(fos);
		    oos.writeObject(mangaList);		    
		    oos.close();
		} catch (Exception e) {
		} finally {
		    IoUtils.closeSilently(fos);
		}
	}
		
	/**
	 * Unlike MangaCache.isExpired, this uses >=, so a file exactly timeout milliseconds old counts
	 * as expired; a missing file is always expired.
	 */
	public static boolean isExpired(Context context,String mid,long timeout){
		
		File file = FileCache.getSubDir(context,mid,"MANGA_CHAPTERS");
		
		if (!file.exists())		
			return true;
		else			
			return (System.currentTimeMillis() - file.lastModified() >= timeout);			
	}
	
	@SuppressWarnings("unchecked")
	public static List<MangaChapter> load(Context context,String mid){
		List<MangaChapter> chapters = null;
		
		FileInputStream fis = null;
		try {
	    	fis = new FileInputStream(FileCache.getSubDir(context,mid,"MANGA_CHAPTERS"));
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        chapters  = (List<MangaChapter>)ois.readObject();
	        ois.close();
	    } catch (Exception e) {

	    } finally {
	        IoUtils.closeSilently(fis);
	    }
		
		
		return chapters;
	}
	
	public static final Parcelable.Creator<MangaChapter> CREATOR = 
        new Parcelable.Creator<MangaChapter>() {
            @Override
            public MangaChapter createFromParcel(Parcel in) {
                return new MangaChapter(in);
            }
            
            @Override
            public MangaChapter[] newArray(int size) {
                return new MangaChapter[size];
            }
        };

}

package com.obdarix.manga.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Thin wrapper over the default shared preferences; every setter writes with commit(), so it
 * blocks until the value is on disk.
 */
public class AppPreferences {

	SharedPreferences prefs;
	Context context;

	public AppPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	
	public int getDrivePos() {
		return prefs.getInt("DrivePos", 0);
	}
	
	/**
	 * Returns true only when the stored "isPrenium" string equals this device's ANDROID_ID, so a
	 * stored value does not carry over to another device. The key spelling must stay as it is or
	 * stored values are no longer read.
	 */
	public boolean isPremium() {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Calling equals on android_id throws if ANDROID_ID comes back null; with nothing stored
		// the empty default never equals a real id, so the result is false.
		return android_id.equals(prefs.getString("isPrenium", ""));
	}
	
	public boolean isSourceEnabled(String id) {
		// Sources are enabled unless explicitly turned off, so a new id counts as enabled.
		return prefs.getBoolean("source_" + id, true);
	}
	
	public void setSourceEnabled(String id, boolean enabled) {
		prefs.edit().putBoolean("source_" + id, enabled).commit();
	}
	
	public boolean isFirstTimeV2() {
		return prefs.getBoolean("FIRST_TIMEv2", true);
	}

	public void setFirstTimeV2(boolean val) {
		prefs.edit().putBoolean("FIRST_TIMEv2", val).commit();
	}	
	
	public boolean isFirstTime() {
		return prefs.getBoolean("FIRST_TIME", true);
	}

	public void setFirstTime(boolean val) {
		prefs.edit().putBoolean("FIRST_TIME", val).commit();
	}
	
	public void setViewer(boolean value){
		prefs.edit().putBoolean("VIEWER", value).commit();
	}
	
	/**
	 * Both branches read the same key with the same default, so the SDK check does not change the
	 * result.
	 */
	public boolean isViewer(){
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return prefs.getBoolean("VIEWER", false);
		}else {
			return prefs.getBoolean("VIEWER", false);
		}
	
	}

	public void setPreSourcesVersion(String name, int val) {
		prefs.edit().putInt("PRE_SOURCES_VERSION_" + name, val).commit();
	}
	
	public int getPreSourcesVersion(String name) {
		// A source with no stored version reads as 0.
		return prefs.getInt("PRE_SOURCES_VERSION_" + name, 0);
	}
	
	
	/**
	 * 
	 * @param keepScreen true to keep the screen on while reading (default is false)
	 */
	public void setKeepScreen(boolean keepScreen) {
		prefs.edit().putBoolean("PRE_KEEP_SCREEN", keepScreen).commit();
	}
	
	public boolean isThumb() {
		return prefs.getBoolean("PRE_IS_THUMB", true);
	}
	public boolean setThumb(boolean val) {
		return prefs.edit().putBoolean("PRE_IS_THUMB", val).commit();
	}	
	
	public boolean isFullScreen() {
		return prefs.getBoolean("PRE_IS_FULL_SCREEN", true);
	}
	
	/**
	 * 
	 * @param isFullScreen true(default) fullscreen in reading mode
	 */
	public void setFullScreen(boolean isFullScreen) {
		prefs.edit().putBoolean("PRE_IS_FULL_SCREEN", isFullScreen).commit();
	}

	/**
	 * 
	 * @return Whether manga viewer will keep screen on (default is false)
	 */
	public boolean isKeepScreen() {
		return prefs.getBoolean("PRE_KEEP_SCREEN", false);
	}	
	
	/**
	 * 
	 * @param lockScreen whether to lock screen orientation (default is true)
	 */
	public void setLockScreen(boolean lockScreen) {
		prefs.edit().putBoolean("PRE_LOCK_SCREEN", lockScreen).commit();
	}
	
	/**
	 * The parameter of the setter is named rtl, but the stored key and the true default are what
	 * this getter reads.
	 */
	public boolean isReadingDirectionVh() {
		return prefs.getBoolean("PRE_READING_DIRECTION_VH", true);
	}
	public void setReadingDirectionVh(boolean rtl) {
		prefs.edit().putBoolean("PRE_READING_DIRECTION_VH", rtl).commit();
	}
	
	public boolean isReadingDirection() {
		return prefs.getBoolean("PRE_READING_DIRECTION", true);
	}
	public void setReadingDirection(boolean rtl) {
		prefs.edit().putBoolean("PRE_READING_DIRECTION", rtl).commit();
	}
	
	
	/**
	 * 
	 * @return true(default) Whether manga viewer will lock screen orientation
	 */
	public boolean isLockScreen() {
		return prefs.getBoolean("PRE_LOCK_SCREEN", true);
	}
	
	/**
	 * Drops the reader's saved page and chapter, so the next chapter opens by its direction.
	 */
	public void clearSavedPosition() {
		prefs.edit().remove("IMAGES_POS").remove("CHAPTER_POS").commit();
	}

	public void setNotiNewChapters(boolean val) {
		prefs.edit().putBoolean("PRE_NOTI_NEW_CHAPTERS_", val).commit();
	}
	
	
	/**
	 * 
	 * @return true(default) whether it is allowed to show notifications for new chapters
	 */
	public boolean isNotiNewChapters() {
		return prefs.getBoolean("PRE_NOTI_NEW_CHAPTERS_", true);
	}
	
	/**
	 * 	
	 * @param pos  Position of source in lists
	 * @param url  Url of the source
	 */
	public void setSourceUrl(int pos, String url) {
		// Writes take an int position while the getters take a String, so callers must pass
		// String.valueOf(pos) to read back the same key.
		prefs.edit().putString("PRE_SOURCES_URL_" + String.valueOf(pos), url).commit();
	} 
	
	/**
	 * 
	 * @param pos  Position of source in lists
	 * @param url  Category url of the source
	 */
	public void setSourceCategory(int pos, String url) {
		prefs.edit().putString("PRE_SOURCES_CAT_" + String.valueOf(pos), url).commit();
	} 
	
	/**
	 * 
	 * @param pos  Position of source in lists
	 * @return Url of manga source
	 */
	public String getSourceUrl(String pos) {
		// Returns null when nothing has been stored for this position.
		return prefs.getString("PRE_SOURCES_URL_" + pos, null);
	} 	
	
	/**
	 * 
	 * @param pos  Position of source in lists
	 * @return  Category url of source
	 */
	public String getSourceCategory(String pos) {
		return prefs.getString("PRE_SOURCES_CAT_" + pos, null);
	} 	
}

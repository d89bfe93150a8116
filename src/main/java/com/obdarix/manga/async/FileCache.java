/*
 * Resolves the app's storage and cache directories and manages the files in them. Both roots
 * prefer external storage when it is mounted, choosing the external volume by the position stored
 * in AppPreferences on KitKat and later. They fall back to internal storage when external storage
 * is unavailable or null, and each resolver creates its directory if it is missing. Downloaded
 * images sit flat in the cache root under hash-based .urlimage names and are aged out by
 * deleteExpiredFiles. Per-item data sits under a folder of the storage root, in subdirectories
 * named by the MD5 hex of a key, which findSubDir creates or finds and deleteHashedSubDir removes.
 */
package com.obdarix.manga.async;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class FileCache {
	/**
	 * Static and set only to true, so the expiry sweep runs at most once per process.
	 */
	private static boolean cleanupDone = false;
	
	public static File getStorageDir(Context context) {
		File rootDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	rootDir = getExternalFilesDir(context);
		    
        } else {
		    rootDir = context.getFilesDir();
	    }
        
        // If folder is not writable, avoid null result.
		if (rootDir == null) {
	        rootDir = context.getFilesDir();
		}
               
        if (!rootDir.exists())
        	rootDir.mkdirs();
        
        return rootDir;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static File getExternalFilesDir(Context context) {
		File rootDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Picks the volume at the stored drive position; an entry in this array can be null
			// when that volume is unavailable, and the null check below covers that case.
			rootDir = context.getExternalFilesDirs(null)[new AppPreferences(context).getDrivePos()];
	    } else {
	        rootDir = context.getExternalFilesDir(null);
	    }
		
		return rootDir == null ? context.getFilesDir() : rootDir;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static File getExternalCacheDir(Context context) {
		File cacheRootDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			cacheRootDir = context.getExternalCacheDirs()[new AppPreferences(context).getDrivePos()];
	    } else {
	        cacheRootDir = context.getExternalCacheDir();
	    }
		
		return cacheRootDir == null ? context.getCacheDir() : cacheRootDir;
	}

    public static void cleanOldFiles(Context context) {
        // One day is 86,400,000 ms, so a .urlimage file last modified 25 hours ago is deleted and
        // one modified 23 hours ago is kept.
        deleteExpiredFiles(context, TimeUnit.DAYS.toMillis(1));
    }
    
    public static String urlImageName(String str){
    	// Must match the naming in Downloader.downloadCached and the suffix filter in
    	// deleteExpiredFiles; otherwise cached images would not be found or would never expire.
    	return Integer.toString(str.hashCode()) + ".urlimage";
    }

    public static void deleteExpiredFiles(Context context, long expiryMillis) {
        if (cleanupDone) {
            return;
        }
        // Set before the sweep starts, so a sweep that fails or finds nothing still counts as
        // done.
        cleanupDone = true;

        try {
            String[] filenames = getCacheDirectory(context).list();
            if (filenames == null) {
                return;
            }
            for (String filename : filenames) {
                // Only hash-named image downloads are aged out; other files in the cache directory
                // stay.
                if (!filename.endsWith(".urlimage")) {
                    continue;
                }

                // getCacheFile resolves the same root as getCacheDirectory, so each listed name
                // maps back to the listed file.
                File file = getCacheFile(context, filename);
                long age = System.currentTimeMillis() - file.lastModified();
                if (age > expiryMillis) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so cleanup does not abort the calling load.
            e.printStackTrace();
        }
    }
    
    public static void clearAll(Context context) {
        try {
            // Clears only the top level of the storage root: File.delete removes files and empty
            // directories, so non-empty subdirectories remain.
            String[] filenames = getStorageDir(context).list();
            if (filenames == null) {
                return;
            }
            for (String filename : filenames) {
                new File(getStorageDir(context), filename).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Creates the folder but not the file, so the returned File may not exist yet.
	 */
	public static File getSubDir(Context context, String folder, String filename) {
		File storageDir = getStorageDir(context);
		File result = new File(storageDir.getAbsolutePath() + File.separator + folder);
		
		if (!result.exists()) {
			result.mkdirs();
		}
		
		result = new File(result, filename);
		
	    return result;
	}
	
	/**
	 * Builds storageDir/folder/md5Hex(md5Input). When createIfNotExists is false it returns null
	 * if either level is missing; when it is true, it creates any missing level and returns the
	 * path.
	 */
	public static File findSubDir(Context context, String folder, String md5Input, boolean createIfNotExists) {
		File storageDir = getStorageDir(context);
		
	    File dataDir = new File(storageDir.getAbsolutePath() + File.separator + folder);
	    if (!dataDir.exists() && !createIfNotExists)
	    	return null;
	    
	    if (!dataDir.exists()) {
	    	dataDir.mkdirs();
	    }
	    
	    File result = new File(dataDir.getAbsolutePath() + File.separator + StringUtils.md5Hex(md5Input));
	    if (!result.exists() && !createIfNotExists) {
	    	return null;
	    }
	    
	    if (!result.exists()) {
	    	result.mkdirs();
	    }
		
	    return result;
	}
	
	public static File getCacheDirectory(Context context) {
		File result;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			result =  getExternalCacheDir(context);
		} else {
			result = context.getCacheDir();
		}
		
		// If folder is not writable, avoid null result.
		if (result == null) {
	        result = context.getCacheDir();
		}
		
	    if (!result.exists()) {
	    	result.mkdirs();
        }
	    	
	    return result;
	}
	
	public static void deleteDirectory(Context context, String folder) {
		File storageDir = getStorageDir(context);
		File workDir = new File(storageDir.getAbsolutePath() + File.separator + folder);
		// With deleteRoot false, subdirectories are not descended into, so only plain files and
		// empty subdirectories are removed, followed by the folder itself if that left it empty.
		deleteRecursively(workDir, false);  
	}
	
	public static void deleteHashedSubDir(Context context, String dataDir, String fileName) {
		File storageDir = getStorageDir(context); 
	    File dir = new File(storageDir.getAbsolutePath() + File.separator + dataDir);
		// This is the same path that findSubDir builds for dataDir and fileName.
		File hashedDir = new File(dir.getAbsolutePath() + File.separator + StringUtils.md5Hex(fileName));  
		// Passing true makes the deletion recurse through every nested level.
		deleteRecursively(hashedDir, true);  
	}

	/**
	 * Deletes the children of dir, recursing into subdirectories only when deleteRoot is true,
	 * then tries to delete dir itself; if an existing dir cannot be listed, nothing is deleted.
	 */
	public static void deleteRecursively(File dir, boolean deleteRoot) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
            if (files == null) { 
				return; 
			}
			for (int i = 0; i < files.length; i++) {
			    if (files[i].isDirectory() && deleteRoot) {
			    	deleteRecursively(files[i], deleteRoot);
			    } else {
				    files[i].delete();
			    }
			}
		}
        dir.delete();
	}

	/**
	 * Copies the contents of one file into another.
	 * @param srFile Source file.
	 * @param destFile Destination file.
	 * @throws IOException
	 */
	public static void copyFile(File srFile, File destFile) throws IOException {
    	
    	InputStream input = new FileInputStream(srFile);
    	OutputStream output = new FileOutputStream(destFile);    		
    	byte[] buf = new byte[1024];
    	int len;
    	try {
    		while ((len = input.read(buf)) > 0) {
    			output.write(buf, 0, len);
    		}
    	} finally {
    		input.close();
    		output.close();
    	}
	}

	/**
	 * Get a cache file for the given filename.
	 *
	 * @param context  Context to work with.
	 * @param fileName Filename of the file.
	 * @return Generated cache file.
	 */
	public static File getCacheFile(final Context context, final String fileName) {
		// Repeats getCacheDirectory's root selection, including the null fallback and mkdirs, so
		// for the same storage state both methods resolve to the same directory.
		File rootDir;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			rootDir = getExternalCacheDir(context);
		} else {
			rootDir = context.getCacheDir();
		}

		// If folder is not writable, avoid null result.
		if (rootDir == null) {
			rootDir = context.getCacheDir();
		}

		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}

		return new File(rootDir, fileName);
	}

	/**
	 * Checks whether the given file is already expired.
	 *
	 * @param file   File to check.
	 * @param maxAge Expire time in milliseconds.
	 * @return True if file is expired, false if not.
	 */
	public static boolean isExpired(final File file, final long maxAge) {
		// A missing file counts as expired. Otherwise age is now minus lastModified: a file
		// modified 2 minutes ago has an age of 120000, so with a maxAge of 60000 it is expired.
		if (!file.exists()) {
			return true;
		}

		final long age = System.currentTimeMillis() - file.lastModified();
		return age > maxAge;
	}
}

/*
 * Pins an Activity to the orientation it is currently showing and later releases it.
 * lockOrientation combines the configuration's portrait or landscape value with the display
 * rotation to request a fixed or reversed screen orientation. unlockOrientation lets the system
 * choose again by requesting an unspecified orientation.
 */
package com.obdarix.manga.async;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

public class OrientationLock {	
	private Activity activity;
	/**
	 * These hold Configuration orientation values, which are compared with the configuration and
	 * returned by lockOrientation; they are not ActivityInfo request constants.
	 */
	public final int landscapeMode = Configuration.ORIENTATION_LANDSCAPE;
	public final int portraitMode = Configuration.ORIENTATION_PORTRAIT;
	public final int autoMode = 0; 
	   
	public OrientationLock(Activity activity) {
		this.activity = activity;
	}
	
	public int lockOrientation() {
		int currentOrientation = activity.getResources().getConfiguration().orientation;   
		int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		int portraitRevOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		int landscapeRevOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int screenOrientation = portraitMode;
	    
	    // The reverse constants are used only above Froyo; on older releases, rotations of 180 and
	    // 270 fall back to the normal portrait and landscape locks.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
	    	portraitRevOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    	landscapeRevOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    }
	    
	    
	    if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
	        if (currentOrientation == portraitMode) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else if (currentOrientation == landscapeMode) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                screenOrientation = landscapeMode;
	        }
	    } else if ((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270)) {
	    	if (currentOrientation == portraitMode) {
                activity.setRequestedOrientation(portraitRevOrientation);
	        } else if (currentOrientation == landscapeMode) {
                activity.setRequestedOrientation(landscapeRevOrientation);
                screenOrientation = landscapeMode;
	        }
	    }
	    
	    // Returns landscapeMode when landscape was locked and portraitMode otherwise, including
	    // when the configuration reports neither value and no orientation was requested.
	    return screenOrientation;
	}
	
	public void unlockOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}

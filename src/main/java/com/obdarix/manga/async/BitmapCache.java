package com.obdarix.manga.async;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class is used to track bitmap objects. Used for managing
 * memory
 */
public class BitmapCache {
  
  private Set<Bitmap> bitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
  private boolean enabled = true;
  /**
   * Tracks a {@link Bitmap} and counts its size.
   */
  public Bitmap trackBitmap(Bitmap bitmap) {
    if (bitmap != null && enabled) {
      // Size is row bytes times height; for example a 100-pixel-high bitmap with 400-byte rows
      // counts 40000 bytes.
      int numBytes = bitmap.getRowBytes() * bitmap.getHeight(); 
      MemoryTracker.addBytes(numBytes);
      // Bitmaps are held weakly by the set, so tracking keeps no bitmap reachable.
      bitmaps.add(bitmap);
    }

    return bitmap;
  }

}

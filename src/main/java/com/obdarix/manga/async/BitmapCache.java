package com.obdarix.manga.async;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to track bitmap objects. Used for managing
 * memory
 */
public class BitmapCache {
  
  private Set<Bitmap> bitmaps = new HashSet<Bitmap>();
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
      // Bitmaps are held strongly by the set, so tracked bitmaps stay reachable.
      bitmaps.add(bitmap);
    }

    return bitmap;
  }

}

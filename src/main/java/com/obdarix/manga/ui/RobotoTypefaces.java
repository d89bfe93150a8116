package com.obdarix.manga.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * The typefaces of RobotoTextView's typeface attribute, loaded from the assets once each.
 */
public class RobotoTypefaces {
	private static final String[] FILES = {
			"fonts/Roboto-Regular.ttf", "fonts/Roboto-Light.ttf", "fonts/Roboto-Bold.ttf"};

	private static final SparseArray<Typeface> loaded = new SparseArray<Typeface>();

	/**
	 * An unknown value gives the regular face.
	 */
	public static Typeface obtainTypeface(Context context, int typefaceValue) {
		// Values outside 0 to 2 fall back to index 0, so an unknown attribute value never throws.
		int index = (typefaceValue >= 0 && typefaceValue < FILES.length) ? typefaceValue : 0;
		// Locked so two threads never load the same file twice.
		synchronized (loaded) {
			Typeface typeface = loaded.get(index);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), FILES[index]);
				loaded.put(index, typeface);
			}
			return typeface;
		}
	}
}

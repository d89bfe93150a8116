package android.support.v4.app;

import android.os.Bundle;

/**
 * Reads a fragment's package-private saved state; it lives in the fragment's package for that.
 */
public class FragmentTrojan {
	/**
	 * Hands out the field itself rather than a copy, so changes to the bundle reach the fragment.
	 */
	public static Bundle getSavedFragmentState(Fragment fragment) {
		return fragment.mSavedFragmentState;
	}
}

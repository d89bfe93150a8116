/*
 * Fragment state pager adapter that, after each page fragment is created or restored, points the
 * saved-state bundle returned by FragmentTrojan at the fragment's class loader.
 */
package com.obdarix.manga.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTrojan;
import android.view.ViewGroup;

public abstract class SavedStatePagerAdapter extends FragmentStatePagerAdapter {
    public SavedStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        Bundle savedFragmentState = fragment != null ? FragmentTrojan.getSavedFragmentState(fragment) : null;
        // Without that class loader, unparcelling custom classes stored in the restored bundle can
        // fail to find them.
        if (savedFragmentState != null && fragment != null) {
            savedFragmentState.setClassLoader(fragment.getClass().getClassLoader());
        }
        return fragment;
    }
}

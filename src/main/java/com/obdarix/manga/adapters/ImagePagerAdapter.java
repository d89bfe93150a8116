package com.obdarix.manga.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obdarix.manga.async.TapZoneListener;
import com.obdarix.manga.fragments.FallbackPageFragment;
import com.obdarix.manga.fragments.TilePageFragment;
import com.obdarix.manga.models.ImageItem;

import java.util.Collections;
import java.util.List;

/** The pager adapter, which provides the pages to the view pager widget. */
public class ImagePagerAdapter extends SavedStatePagerAdapter implements
        TapZoneListener {
	
    public interface PageCallback {
        void onPreviousPage();
        void onNextPage();
        void onShowBars();
    }

    private final List<ImageItem> images;
    private final PageCallback callback;
	private final Context context;

    /**
     * The image list is held by reference, so reverseImages also reorders the caller's list.
     */
    public ImagePagerAdapter(Context context,FragmentManager fm, List<ImageItem> images, PageCallback callback) {
        super(fm);
        this.images = images;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    private boolean tileViewer = false;
    
    @Override
    public Fragment getItem(int position) {
    	Fragment fragment = null;
    	// The tile viewer flag chooses the fragment class. It only affects pages created after it is
    	// set, because existing fragments are not rebuilt.
    	if(!isTileViewer())
    	{
    		fragment = Fragment.instantiate(context, FallbackPageFragment.class.getName());
    	}
    	else
    	{
    		fragment = Fragment.instantiate(context, TilePageFragment.class.getName());
    	}
        // Each page gets both URLs, so either fragment type can pick the one it needs.
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("uri", images.get(position).getOnlineUrl());
        args.putString("uri_offline", images.get(position).getOfflineUrl());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tap zones map to the callback: previous and next turn the page, and center shows the bars.
     */
    @Override
    public void onNextTap() {
        callback.onNextPage();
    }

    @Override
    public void onPreviousTap() {
    	callback.onPreviousPage();
    }

    @Override
    public void onCenterTap() {
        callback.onShowBars();
    }

	public void reverseImages() {
		Collections.reverse(images);
		notifyDataSetChanged();
	}
	
	public boolean isTileViewer() {
		return tileViewer;
	}

	public void setTileViewer(boolean tileViewer) {
		this.tileViewer = tileViewer;
	}
}

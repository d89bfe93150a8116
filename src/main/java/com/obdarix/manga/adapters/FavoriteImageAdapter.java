/*
 * Shows favorite manga as rows with a cover image, title, source and "new" badge, loading covers
 * through Universal Image Loader. The constructor builds display options and a loader
 * configuration. It then re-initializes the process-wide ImageLoader singleton with them, so each
 * new adapter resets that shared loader for every other user of it. getView binds each row and
 * passes the cover URL to the loader.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.lordalia.mangahere.R;

import java.io.File;
import java.util.List;

public class FavoriteImageAdapter extends BaseAdapter{
	List<MangaFavoriteV2> favorites;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	public FavoriteImageAdapter(Context context,List<MangaFavoriteV2> favorites) {
		super();
		this.favorites = favorites;
		// Shows the cover drawable while an image loads and when loading fails, keeps images on
		// disk, and decodes them in RGB_565, which uses 2 bytes per pixel instead of 4.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover)
										.showImageOnFail(R.drawable.cover).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		File cacheDir = FileCache.getCacheDirectory(context);
		// Three loader threads take tasks in FIFO order. The disk cache in the FileCache directory
		// has no size limit and names files by the hash code of the image URI. Only one size of
		// each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).threadPriority(4).denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiskCache(cacheDir)).diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader ignores init on a loader that is already set up, so an existing one is
		// destroyed first for the new configuration to take effect.
		if(imageLoader.isInited())
		{
			imageLoader.destroy();
		}
		imageLoader.init(config);
 	}

     public void clearFavorites()
     {
    	 // Drops the decoded bitmaps held in memory before emptying the shared list; files in the
    	 // disk cache stay. The caller still has to notify the list view.
    	 imageLoader.clearMemoryCache();
    	 favorites.clear();
     }
    
	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class FavoriteImageViewHolder {
		TextView title;
		TextView source;
		ImageView cover;
		ImageView newBadge;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		FavoriteImageViewHolder viewHolder;
		MangaFavoriteV2 favorite = favorites.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_fa, null);
			viewHolder = new FavoriteImageViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.newBadge = (ImageView) convertView.findViewById(R.id.img_new);
			viewHolder.source = (TextView) convertView.findViewById(R.id.txtSource);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FavoriteImageViewHolder) convertView.getTag();
		}
		// Both branches are needed because a recycled row may carry the badge state of another
		// favorite.
		if(!favorite.isNew())
		{
			viewHolder.newBadge.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.newBadge.setVisibility(View.VISIBLE);
		}
		convertView.setBackgroundResource(R.drawable.main_list_selector);
		viewHolder.source.setText(favorite.MSNAME());
		viewHolder.title.setText(favorite.Title());
		// Each bind requests the cover again, and the placeholder shows until the image is ready.
		imageLoader.displayImage(favorite.getImage(), viewHolder.cover,displayOptions);
		return convertView;
	}

}

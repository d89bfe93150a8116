package com.obdarix.manga.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.a.j;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.lordalia.mangahere.R;

import java.io.File;
import java.util.List;

/**
 * Grid adapter for favorites with cover images loaded through a shared image loader.
 */
public class FavoriteImageAdapter extends BaseAdapter{
	List<MangaFavoriteV2> favorites;
	d_2 imageLoader;
	c_2 displayOptions;
	public FavoriteImageAdapter(Context context,List<MangaFavoriteV2> favorites) {
		super();
		this.favorites = favorites;
		// The cover drawable is shown while loading and on failure, and RGB_565 halves bitmap
		// memory compared with ARGB_8888.
		displayOptions = new c_2.a_2().a(R.drawable.cover)
										.b(R.drawable.cover).a(true).a(Bitmap.Config.RGB_565).a();
		File cacheDir = FileCache.getCacheDirectory(context);
		e_2 config = new e_2.a_2(context).a(3).b(4).a()
				.a(new com.b.a.a.a.a.c(cacheDir)).a(new com.b.a.a.a.b.b()).a(j.FIFO).b();
		imageLoader = d_2.a();
		// The loader is a singleton, so it is shut down and reconfigured each time an adapter is
		// built, with a disk cache in the app cache directory and FIFO task order.
		if(imageLoader.b())
		{
			imageLoader.e();
		}
		imageLoader.a(config);
 	}

     public void clearFavorites()
     {
    	 // The loader is cleared before the list is emptied. The caller must still call
    	 // notifyDataSetChanged.
    	 imageLoader.c();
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
		MangaFavoriteV2 mF = favorites.get(position);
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
		// Visibility is set both ways because recycled views keep the badge state of the previous
		// row.
		if(!mF.isNew())
		{
			viewHolder.newBadge.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.newBadge.setVisibility(View.VISIBLE);
		}
		convertView.setBackgroundResource(R.drawable.main_list_selector);
		viewHolder.source.setText(mF.MSNAME());
		viewHolder.title.setText(mF.Title());
		imageLoader.a(mF.getImage(), viewHolder.cover,displayOptions);
		return convertView;
	}

}

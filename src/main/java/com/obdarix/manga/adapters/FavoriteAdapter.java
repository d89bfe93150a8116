/*
 * Shows favorite manga as text rows, each with the title in upper case, the source name and a
 * "new" badge. The adapter uses the caller's own list, not a copy.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.ui.RobotoTextView;
import com.lordalia.mangahere.R;

import java.util.List;

public class FavoriteAdapter extends BaseAdapter{
	List<MangaFavoriteV2> favorites;
	public FavoriteAdapter(Context context,List<MangaFavoriteV2> favorites) {
		super();
		this.favorites = favorites;
 	}

    /**
     * Empties the shared list, which the caller also sees. It does not call notifyDataSetChanged,
     * so the list view refreshes only when the caller notifies it.
     */
    public void clearFavorites()
    {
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
	
	private class FavoriteViewHolder {
		RobotoTextView title;
		RobotoTextView source;
		RobotoTextView newBadge;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		FavoriteViewHolder viewHolder;
		MangaFavoriteV2 favorite = favorites.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_favorites_item, null);
			viewHolder = new FavoriteViewHolder();
			viewHolder.title = (RobotoTextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.source = (RobotoTextView) convertView.findViewById(R.id.txtSource);
			viewHolder.newBadge = (RobotoTextView) convertView.findViewById(R.id.tvNew);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FavoriteViewHolder) convertView.getTag();
		}
		// The background is reset on each bind, since convertView may come from another row.
		convertView.setBackgroundResource(R.drawable.main_list_selector);
		// Visibility is set in both branches because a recycled row may still show the badge of an
		// earlier favorite.
		if(favorite.isNew())
		{
			viewHolder.newBadge.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.newBadge.setVisibility(View.GONE);
		}
		viewHolder.source.setText(favorite.MSNAME());
		viewHolder.title.setText(StringUtils.toUpperCaseUs(favorite.Title()));
		return convertView;
	}

}

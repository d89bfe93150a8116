/*
 * Lists manga sources as text rows on alternating backgrounds. Only the sources enabled in
 * AppPreferences at the time the adapter is built are shown.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.models.SourcesData;
import com.obdarix.manga.ui.RobotoTextView;
import com.lordalia.mangahere.R;

import java.util.ArrayList;
import java.util.List;

public class ProviderAdapter extends BaseAdapter{

	private List<SourcesData> providers;
	private Context context;
	public ProviderAdapter(Context context,List<SourcesData> providers) {
		super();
		this.context = context;
		AppPreferences appPreferences = new AppPreferences(context);
		// Copies into a new list, so the caller's list is left whole. A source enabled or disabled
		// later shows up only in a new adapter.
		this.providers = new ArrayList<SourcesData>();
		for(SourcesData provider:providers)
		{
			if(appPreferences.isSourceEnabled(provider.getName()))
			{
				this.providers.add(provider);
			}
		}
 	}

	@Override
	public int getCount() {
		return providers.size();
	}

	@Override
	public Object getItem(int position) {
		return providers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private class ProviderViewHolder {
		RobotoTextView title;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		ProviderViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_provider, null);
			viewHolder = new ProviderViewHolder();
			viewHolder.title = (RobotoTextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ProviderViewHolder) convertView.getTag();
		}
		// Even rows use one selector and odd rows another, and the background is set on every
		// bind, so a recycled row takes the color of its new position.
		if(position%2==0)
		{
			convertView.setBackgroundResource(R.drawable.main_list_selector_4);
		}
		else
		{
			convertView.setBackgroundResource(R.drawable.main_list_selector_2);
		}
		viewHolder.title.setText(providers.get(position).getName());
		return convertView;
	}

}

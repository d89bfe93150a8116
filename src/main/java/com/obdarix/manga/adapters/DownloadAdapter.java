/*
 * Shows downloads as two headed groups: a "Downloading" header, the first download, a "Queue"
 * header, then the remaining downloads. getDownload maps list rows onto that layout. The two view
 * types keep header rows and item rows from being recycled into each other.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.manga.models.Download_Struct;
import com.lordalia.mangahere.R;

import java.util.List;

public class DownloadAdapter extends BaseAdapter{
	List<Download_Struct> downloads;
	
	public Object getItem(int position) {
		return getDownload(position);
	}
	
	public DownloadAdapter(Context context,List<Download_Struct> downloads) {
		super();
		this.downloads = downloads;
 	}

	@Override
	public int getCount() {
		// An empty list still shows the "Downloading" header on its own; otherwise the two headers
		// add 2 rows, so three downloads give 5 rows.
		if(downloads.size()==0)
			return 1;
		return downloads.size()+2;
	}

	public Download_Struct getDownload(int position)
	{
		// Header rows have no download. Row 1 is the first download, and rows from 3 on map back
		// by 2, so row 3 is download 1 and row 4 is download 2.
		if(position==0||position==2)
		{
			return null;
		}
		else if(position==1)
		{
			return downloads.get(0);
		}
		else
		{
			return downloads.get(position-2);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class DownloadViewHolder {
		TextView title;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// This must agree with the header test in getView and getDownload, or a header view could
		// be handed back for an item row.
		return (position==0||position==2) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		DownloadViewHolder viewHolder;
		Download_Struct download = getDownload(position);
		if (convertView == null) {
			viewHolder = new DownloadViewHolder();
			// Row layouts differ between headers and items; the view types below make the list hand
			// back a view of the matching kind.
			if(position==0||position==2)
			{
				convertView = mInflater.inflate(R.layout.list_item_download_header, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			}
			else
			{
				convertView = mInflater.inflate(R.layout.list_item_download, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DownloadViewHolder) convertView.getTag();
		}
		if (position==0)
		{
			viewHolder.title.setText("Downloading");
		}
		else if(position==2)
		{
			viewHolder.title.setText("Queue");
		}
		else
		{
			// Only item rows get the list selector background.
			convertView.setBackgroundResource(R.drawable.main_list_selector_1);
			viewHolder.title.setText(download.get_ChapterName());
		}
		return convertView;
	}

}

/*
 * Lists a manga's chapters in a multi-choice list, marks the last-read chapter, and offers a
 * fast-scroll index in blocks of 50. The constructor looks up the saved reading record to pick the
 * read row and the image position. getViewImpl colors each row from that state. The contextual
 * action mode turns menu taps into calls on the registered ChapterActionListener.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.models.MangaRecent;
import com.obdarix.manga.ui.RobotoTextView;
import com.lordalia.mangahere.R;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChapterListAdapter extends MultiChoiceBaseAdapter implements SectionIndexer {

	protected static final String TAG = ChapterListAdapter.class.getSimpleName();
	/**
	 * The adapter keeps the caller's list rather than a copy, so changes the caller makes to it
	 * appear on the next redraw.
	 */
	List<MangaChapter> chapters;
	/**
	 * readChapter is the row index drawn in the read color; imagePos is only stored here for
	 * callers to read and update.
	 */
	int imagePos,readChapter;
	public Object getItem(int position) {
		return getChapter(position);
	}
	
	public void setReadChapter(int readChapter)
	{
		this.readChapter = readChapter;
		// Redraws the rows so the read color moves to the new index; setImagePos, by contrast,
		// triggers no redraw.
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list holding the same chapter objects, so the caller can add or remove entries
	 * without changing the adapter's list.
	 */
	public ArrayList<MangaChapter> copyChapters()
	{
		ArrayList<MangaChapter> copy = new ArrayList<MangaChapter>();
		for(MangaChapter chapter : chapters)
		{
			copy.add(chapter);
		}
		return copy;
	}
	
	public ChapterListAdapter(Bundle savedInstanceState, List<MangaChapter> chapters,Context context,String mangaId,String msId) {
		super(savedInstanceState);
		this.chapters = chapters;
		// With no saved record, the last row counts as read; an empty list gives -1, which matches
		// no row.
		readChapter = chapters.size()-1;
		imagePos = 0;
		// msId and mangaId must be numeric strings, or parseInt throws NumberFormatException.
		MangaRecent recent = MangaRecent.get(context, Integer.parseInt(msId), Integer.parseInt(mangaId));
		if(recent!=null)
		{
			imagePos = recent.getImg_pos();
			// The record stores the hash code of the read chapter's ID, not its index, so the loop
			// picks the first row whose ID hashes to that value. If no row matches, the default
			// set above stays.
			int readChapterHash = recent.getChapter_pos();
			for(int i = 0; i<chapters.size();i++)
			{
				if(readChapterHash == chapters.get(i).getID().hashCode())
				{
					this.readChapter = i;
					break;
				}
			}
		}
	}
	
	public interface ChapterActionListener
	{
		public void onDownload();
		public void onDiscard();
	}

	private ChapterActionListener actionListener = null;
	public void setActionListener(ChapterActionListener actionlistener)
	{
		this.actionListener = actionlistener;
	}
	public int getReadChapter()
	{
		return this.readChapter;
	}
	
	public int getImagePos()
	{
		return imagePos;
	}
	
	public void setImagePos(int imagePos)
	{
		this.imagePos = imagePos;
	}
	
	@Override
	public int getCount() {
		return chapters.size();
	}
	
	public MangaChapter getChapter(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		MenuInflater inflater = actionMode.getMenuInflater();
		inflater.inflate(R.menu.my_action_mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Returning false tells the action mode that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		boolean shouldFinish = false;
		// Selecting all keeps the action mode open, while download and discard finish it after
		// calling the listener, which must have been set first.
		if (menuItem.getItemId() == R.id.menu_select) {
			for (int i = 0; i < chapters.size(); i++) {
				setItemChecked(i, true);
			}
			return true;
		} else if (menuItem.getItemId() == R.id.menu_share) {
			actionListener.onDownload();
			shouldFinish = true;
		} else if (menuItem.getItemId() == R.id.menu_discard) {
			actionListener.onDiscard();
			shouldFinish = true;
		}
		if (shouldFinish) {
			finishActionMode();
		}
		return shouldFinish;
	}

	private class ChapterViewHolder {
		RobotoTextView title;
	}

	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {
		ChapterViewHolder viewHolder;
		LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);
			viewHolder = new ChapterViewHolder();
			viewHolder.title = (RobotoTextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChapterViewHolder) convertView.getTag();
		}
		// Set background color to default
		convertView.setBackgroundResource(R.drawable.main_list_selector_1);
		viewHolder.title.setText(chapters.get(position).getNAME());
		if (chapters.get(position).isDownload()) {
			viewHolder.title.setTextColor(parent.getContext().getResources().getColor(R.color.mycolor1));
		}
		else
		{
			viewHolder.title.setTextColor(parent.getContext().getResources().getColor(R.color.mycolor3));
		}
		// The read color is applied last so it overrides both the downloaded and the
		// not-downloaded colors.
		if(readChapter == position)
		{
			viewHolder.title.setTextColor(parent.getContext().getResources().getColor(R.color.chapter_text_read));
		}
		return convertView;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Turns a section label, which is a chapter count, into a row offset from the end. With
		// 120 chapters the labels are "120", "50" and "1", giving rows 0, 70 and 119. Until
		// getSections has built the labels, this returns 0.
		return sections == null ? 0 : getCount() - Integer.valueOf(sections[sectionIndex]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	private String[] sections = null;

	@Override
	public Object[] getSections() {
		// There is one section per full 50 chapters plus a final "1" label. Fewer than 50 chapters
		// returns null, meaning no index, and leaves the labels field as it was. Example: 120
		// chapters gives sectionCount 2 and an array of 3, where index 0 is "120", index 2 is "1",
		// and the loop fills index 1 with "50".
		int sectionCount = getCount() / 50;
		if (sectionCount != 0) {
			sections = new String[sectionCount + 1];
			sections[sectionCount] = "1";
			sections[0] = String.valueOf(getCount());
			int count = 1;
			sectionCount--;
			while (sectionCount > 0) {
				sections[count] = String.valueOf(sectionCount * 50);
				sectionCount--;
				count++;
			}
		} else {
			return null;
		}
		return sections;
	}
}

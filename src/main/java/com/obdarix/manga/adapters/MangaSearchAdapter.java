/*
 * Lists the manga of one source from a database cursor, narrows them by a name search and a genre
 * set, and highlights the search text in titles and authors. The two Filter objects and
 * setSortOrder each re-run MangaData.getFromDatabase with the latest search text, genres and sort
 * flag. These are shared fields, so changing one keeps the other two in effect. Each new cursor
 * replaces the old one, which is closed first. getManga then moves that cursor to a row and maps
 * the row into a MangaData through the DAO.
 */
package com.obdarix.manga.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.obdarix.manga.async.StringTransforms;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.models.MangaData;
import com.obdarix.manga.ui.RobotoTextView;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lordalia.mangahere.MangaDatabaseHelper;
import com.lordalia.mangahere.R;

import java.util.Locale;

/**
 * Searchable manga list backed by a database cursor, filtered by name and genre and sorted by
 * name or rank.
 */
public class MangaSearchAdapter extends BaseAdapter implements Filterable{

	private RuntimeExceptionDao<MangaData, Integer> dao;
	private int sourceType;
	private Filter nameFilter,genreFilter;
	private TextAppearanceSpan highlightSpan;
	private String searchText;
	private AndroidDatabaseResults results;
	private String[] genres = null;
	/**
	 * Starts as false, the same order that sort id 1 selects, so the first query matches that
	 * sort.
	 */
	private boolean sortByName = false;
	private Context context;
	public MangaSearchAdapter(Context context,int sourceType) {
		super();
		this.context = context;
		this.sourceType = sourceType;
		highlightSpan = new TextAppearanceSpan(context,R.style.searchTextHiglight);
		dao = OpenHelperManager.getHelper(context, MangaDatabaseHelper.class).getDataRuntimeDao();
		// The initial query has no search text and no genres.
		results = MangaData.getFromDatabase(context, sourceType, null,null,sortByName);
 	}
	
	/** Closes the cursor that is about to be replaced. */
	private void closeResults() {
		if (results != null) {
			results.close();
		}
	}

	/**
	 * Compares after normalizing and lower-casing both strings. Returns -1 when there is no search
	 * text or no match. The index found in the normalized text is applied to the displayed text.
	 */
	private int findMatchIndex(String text) {
        int index = -1;
        if (!TextUtils.isEmpty(searchText)) {
            index = StringUtils.toLowerCaseUs(StringTransforms.normalize(text)).indexOf(
            		StringUtils.toLowerCaseUs(StringTransforms.normalize(searchText)));
        }
        return index;
    }
	private void highlightText(RobotoTextView textView, String text, boolean makeUppercase) {
        int highlightIndex = findMatchIndex(text);
        if (highlightIndex == -1) {
            if (makeUppercase) {
            	textView.setText(text.toUpperCase(Locale.getDefault()));
            }
            else
            {
            	textView.setText(text);
            }
        } else {
            SpannableString ss; 
            if (makeUppercase) {
            	ss = new SpannableString(text.toUpperCase(Locale.getDefault()));
            }
            else
            {
            	ss = new SpannableString(text);
            }
            try
            {
            	// Example, assuming normalizing leaves both strings unchanged: searching "pie" in
            	// "One Piece" gives index 4, so the span covers characters 4 to 7 of "ONE PIECE".
            	// If the range falls outside the text, setSpan throws and the row shows the
            	// original text with no highlight and no upper-casing.
            	ss.setSpan(highlightSpan, highlightIndex, highlightIndex + searchText.length(), 0);
            	textView.setText(ss);
            }
            catch(Exception ex)
            {
            	textView.setText(text);
            }
        }
    }
	
	private class GenreFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence keyword) {
			final FilterResults results = new FilterResults();
			if (keyword != null && keyword.length() > 0) {
				genres = ((String)keyword).split(",");
			} 
			else
			{
				genres = null;
			}
			// Uses searchText as stored, and NameFilter saves that before lower-casing it.
			AndroidDatabaseResults fullManga = MangaData.getFromDatabase(context, sourceType, searchText,genres,sortByName);
			results.values=fullManga;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The cursor swap happens here on the main thread, and the old cursor is closed before
			// the list reads the new one.
			if (results != null && results.values != null) {
				closeResults();
				MangaSearchAdapter.this.results = (AndroidDatabaseResults)results.values;
				notifyDataSetChanged();
			}
		}
		
	}
	
	private class NameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence keyword) {
			// Keeps the raw keyword for highlighting and later queries, while this query gets the
			// lower-cased form. The keyword must not be null.
			searchText = keyword.toString();
			keyword = StringUtils.toLowerCaseUs(searchText);
			final FilterResults results = new FilterResults();
			AndroidDatabaseResults fullManga = MangaData.getFromDatabase(context, sourceType, keyword.toString(),genres,sortByName);
			results.values=fullManga;
			results.count=fullManga.getCount();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.values != null) {
				closeResults();
				MangaSearchAdapter.this.results = (AndroidDatabaseResults)results.values;
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		// Before any cursor exists, the list counts as empty.
		return results==null?0:results.getCount();
	}

	public MangaData getManga(int position)
	{
		// Rows are read by moving the shared cursor, so each call changes its position; position
		// must be below getCount.
		results.moveAbsolute(position);
	 	return dao.mapSelectStarRow(results);
	}
	
	@Override
	public Object getItem(int position) {
		return getManga(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class MangaViewHolder {
		RobotoTextView title;
		RobotoTextView author;
		ImageView cover;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		MangaViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_manga_item, null);
			viewHolder = new MangaViewHolder();
			viewHolder.title = (RobotoTextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.author = (RobotoTextView) convertView.findViewById(R.id.tvAuthor);
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MangaViewHolder) convertView.getTag();
		}
		convertView.setBackgroundResource(R.drawable.main_list_selector_1);
		MangaData manga = getManga(position);
		if(manga.status()==1)
		{
			viewHolder.cover.setImageResource(R.drawable.ic_book_closed);
		}
		else
		{
			viewHolder.cover.setImageResource(R.drawable.ic_book);
		}
		highlightText(viewHolder.author,manga.get_Author(),false);
		highlightText(viewHolder.title,manga.get_Name(),true);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Each filter is created once and then reused, so repeated filtering goes through the same
		// Filter instance.
		if (nameFilter == null)
		{
			nameFilter = new NameFilter();
		}
		return nameFilter;
	}
	
	public Filter getGenreFilter() {
		if (genreFilter == null)
		{
			genreFilter = new GenreFilter();
		}
		return genreFilter;
	}
	public void setSortOrder(int currentSortId) {
		// Only sort id 1 sorts by rank; every other id sorts by name. The query is re-run
		// with the current search and genres.
		if(currentSortId==1)
		{
			sortByName = false;
		}
		else
		{
			sortByName = true;
		}
		closeResults();
		results = MangaData.getFromDatabase(context, sourceType, searchText,genres,sortByName);
		notifyDataSetChanged();
	}
}

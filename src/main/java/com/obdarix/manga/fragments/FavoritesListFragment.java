/*
 * Same flow as the favorites grid, but shown as a text list built with FavoriteAdapter. The
 * favorites are loaded from the database in onCreateView and again in each onResume, after the
 * previous adapter is dropped. A null or empty result shows the empty placeholder instead of the
 * list. Tapping a row clears the favorite's new flag in the database and opens
 * List_Chapter_Activity with the manga's ids, name, source, URL and categories.
 */
package com.obdarix.manga.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obdarix.manga.adapters.FavoriteAdapter;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.lordalia.mangahere.R;

import java.util.List;

public class FavoritesListFragment extends SherlockFragment
{
    public static FavoritesListFragment newInstance()
    {
        return new FavoritesListFragment();
    }

    Context context;
    Activity activity;
    FavoriteAdapter adapter;

    ListView favoritesList;
    LinearLayout contentLayout;
    LinearLayout emptyPlaceholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_favorites_text, container, false);

        // Bindings
        favoritesList = (ListView) rootView.findViewById(R.id.lvMain);
        favoritesList.setOnItemClickListener(itemClickListener);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.lyList_Main);
        emptyPlaceholder = (LinearLayout) rootView.findViewById(R.id.empty_placeholder);

        activity = getActivity();
        context = rootView.getContext();

        // Loader
        new FavoritesLoadTask().execute();

        return rootView;
    }

    @Override
    public void onResume()
    {
        // The list is emptied before the reload, so it stays blank until FavoritesLoadTask
        // delivers.
        favoritesList.setAdapter(null);
        adapter = null;
        new FavoritesLoadTask().execute();
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // adapter stays null when the last load found nothing, so there is nothing to clear.
        if (adapter != null) {
            adapter.clearFavorites();
        }
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent intent = new Intent(activity, List_Chapter_Activity.class);
            MangaFavoriteV2 favorite = (MangaFavoriteV2) parent.getItemAtPosition(position);
            // The new flag is cleared and saved only once; favorites that are already old skip the
            // database update.
            if (favorite.isNew()) {
                favorite.setOld();
                MangaFavoriteV2.updateToDatabase(context, favorite);
            }

            // Numeric ids become strings to match the getStringExtra reads in ChapterListFragment.
            intent.putExtra("MANGA_ID", String.valueOf(favorite.getMID()));
            intent.putExtra("MANGA_NAME", favorite.Title());
            intent.putExtra("MSNAME", favorite.MSNAME());
            intent.putExtra("MSID", String.valueOf(favorite.getMSID()));
            intent.putExtra("MANGA_URL", favorite.getIDurl());
            intent.putExtra("MANGA_CAT", favorite.getCategories());

            // With CLEAR_TOP, an existing List_Chapter_Activity in the task is brought back, and
            // the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private class FavoritesLoadTask extends BackgroundTask<Void, Void, List<MangaFavoriteV2>>
    {

        @Override
        protected List<MangaFavoriteV2> doInBackground(Void... params)
        {
            // The database read goes through the fragment's context; a null return is handled like
            // an empty one.
            return MangaFavoriteV2.getFromDatabase(context);
        }

        @Override
        protected void onPostExecute(List<MangaFavoriteV2> favorites)
        {
            // One or more favorites shows the list and hides the placeholder with GONE; an empty
            // result does the opposite.
            if (favorites != null && favorites.size() != 0) {
                contentLayout.setVisibility(View.VISIBLE);
                emptyPlaceholder.setVisibility(View.GONE);
                adapter = new FavoriteAdapter(context, favorites);
                favoritesList.setAdapter(adapter);
            } else {
                contentLayout.setVisibility(View.GONE);
                emptyPlaceholder.setVisibility(View.VISIBLE);
            }
        }

    }
}

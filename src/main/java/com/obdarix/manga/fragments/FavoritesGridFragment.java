/*
 * Shows the saved favorites as a grid and opens a manga's chapter list when one is tapped.
 * FavoritesLoadTask reads the favorites from the database. Its onPostExecute installs a
 * FavoriteImageAdapter, or shows the empty placeholder when the result is null or empty. The load
 * starts in onCreateView and again in every onResume, each time after the old adapter is removed,
 * so the grid is rebuilt from the database whenever the fragment resumes. A tap clears the
 * favorite's new flag in the database, then launches List_Chapter_Activity with the manga's
 * identifiers.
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
import android.widget.GridView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.obdarix.manga.adapters.FavoriteImageAdapter;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.lordalia.mangahere.R;

import java.util.List;

public class FavoritesGridFragment extends SherlockFragment
{
    public static FavoritesGridFragment newInstance()
    {
        return new FavoritesGridFragment();
    }

    Context context;
    Activity activity;
    FavoriteImageAdapter adapter;

    GridView favoritesGrid;
    LinearLayout contentLayout;
    LinearLayout emptyPlaceholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_favorites, container, false);

        // Bindings
        favoritesGrid = (GridView) rootView.findViewById(R.id.lvMain);
        favoritesGrid.setOnItemClickListener(itemClickListener);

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
        // The old adapter is removed before the reload, so the grid stays empty until the new task
        // finishes.
        favoritesGrid.setAdapter(null);
        adapter = null;
        new FavoritesLoadTask().execute();
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // adapter is still null if no load has finished or the last one found no favorites.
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
            // A database write is made only when the tapped favorite is still marked new.
            if (favorite.isNew()) {
                favorite.setOld();
                MangaFavoriteV2.updateToDatabase(context, favorite);
            }

            // The ids are sent as strings because ChapterListFragment reads MANGA_ID and MSID with
            // getStringExtra.
            intent.putExtra("MANGA_ID", String.valueOf(favorite.getMID()));
            intent.putExtra("MANGA_NAME", favorite.Title());
            intent.putExtra("MSNAME", favorite.MSNAME());
            intent.putExtra("MSID", String.valueOf(favorite.getMSID()));
            intent.putExtra("MANGA_URL", favorite.getIDurl());
            intent.putExtra("MANGA_CAT", favorite.getCategories());

            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing List_Chapter_Activity in the task and
            // closes the activities above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private class FavoritesLoadTask extends BackgroundTask<Void, Void, List<MangaFavoriteV2>>
    {

        @Override
        protected List<MangaFavoriteV2> doInBackground(Void... params)
        {
            // Returns every stored favorite; onPostExecute treats null and an empty list the same
            // way.
            return MangaFavoriteV2.getFromDatabase(context);
        }

        @Override
        protected void onPostExecute(List<MangaFavoriteV2> favorites)
        {
            // With at least one favorite, the grid is shown and the placeholder removed from
            // layout; otherwise the reverse.
            if (favorites != null && favorites.size() != 0) {
                contentLayout.setVisibility(View.VISIBLE);
                emptyPlaceholder.setVisibility(View.GONE);
                adapter = new FavoriteImageAdapter(context, favorites);
                favoritesGrid.setAdapter(adapter);
            } else {
                contentLayout.setVisibility(View.GONE);
                emptyPlaceholder.setVisibility(View.VISIBLE);
            }
        }

    }
}

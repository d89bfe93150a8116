/*
 * Lists the mangas of one source and offers text search, a category and sort filter panel, and
 * reload. onCreateView reads the source id, name, URL and version from the activity's intent, then
 * starts a MangaLoadTask. The task shows a progress dialog, builds a MangaList and, on success,
 * installs a MangaSearchAdapter. The filter menu item toggles a MangaFilterFragment that is added
 * on the first open and only shown or hidden after that. Closing the panel pushes its sort order
 * and categories into the adapter. Tapping a row opens List_Chapter_Activity for that manga.
 */
package com.obdarix.manga.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obdarix.manga.adapters.MangaSearchAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.models.MangaData;
import com.obdarix.manga.models.MangaList;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.lordalia.mangahere.R;

/**
 * List Manga
 * 
 */
public class MangaListFragment extends SherlockFragment
{
    public static Bundle createArguments(String test)
    {
        Bundle arguments = new Bundle();
        arguments.putString("TEST", test);
        return arguments;
    }

    /**
     * Kontext
     */
    private Context context;
    private Activity activity;

    private ListView mangaList;
    private MangaSearchAdapter adapter;

    private int msId;
    private int msVersion;

    private String msName;
    private String mangaUrl;

    private ProgressDialog progressDialog;

    private MangaLoadTask loadTask;
    private AppPreferences prefs;
    private MangaFilterFragment filterFragment;

    /**
     * These ids are matched in onOptionsItemSelected; the order values 9 and 10 put filter before
     * reload.
     */
    private final int reloadItemId = 1;
    private final int filterItemId = 2;
    /**
     * Set only when the filter panel is opened from the menu; hideFilterPanel changes its icon, so
     * a close must follow an open.
     */
    MenuItem filterMenuItem;

    /**
     * True while the filter panel is showing; the filter menu item checks it to choose between
     * opening and closing.
     */
    private boolean filterActive = false;

    public MangaListFragment()
    {
    }

    public boolean isFilterActive()
    {
        return filterActive;
    }

    /**
     * View Bind
     */
    private void bindViews(ViewGroup v)
    {
        Intent i = activity.getIntent();
        // Defaults when an extra is missing: msId 0 and msVersion 1.
        msId = i.getIntExtra("MSID", 0);
        msName = i.getStringExtra("MSNAME");
        mangaUrl = i.getStringExtra("MANGA_URL");
        msVersion = i.getIntExtra("MSVERSION", 1);

        mangaList = (ListView) v.findViewById(R.id.lvMain);
        mangaList.setFastScrollEnabled(true);
        mangaList.setOnItemClickListener(itemClickListener);

        prefs = new AppPreferences(context);
    }

    /**
     * Inflates the list layout and starts loading the manga list
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_manga, null);
        setHasOptionsMenu(true);
        context = rootView.getContext();
        activity = getActivity();

        // Bindings
        bindViews(rootView);

        // Loader
        loadTask = new MangaLoadTask();
        // The order URL, source id as a string, source name matches params[0], params[1] and
        // params[2] in doInBackground.
        loadTask.execute(new String[] {mangaUrl, String.valueOf(msId), msName});

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        MenuItem reloadItem = menu.add(0, reloadItemId, 10, "RELOAD");
        reloadItem.setIcon(R.drawable.ic_menu_refresh_normal);
        reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem filterItem = menu.add(0, filterItemId, 9, "FILTER");
        filterItem.setIcon(R.drawable.ic_menu_filter);
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem search = menu.add(getString(R.string.menu_Search));
        search.setIcon(android.R.drawable.ic_menu_search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Returning false lets the SearchView handle submit itself; results come from
                    // the filtering done in onQueryTextChange.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Typing before the list loads does nothing, because there is no adapter to
                    // filter yet.
                    if (newText != null && adapter != null) {
                        adapter.getFilter().filter(newText);
                        return true;
                    }
                    return false;
                }
            });
            search.setActionView(searchView);
        }
    }

    /**
     * Hides the filter fragment
     */
    public void hideFragment(MangaFilterFragment fragment, int transitionIn, int transitionOut)
    {
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(transitionIn, transitionOut);
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hide the filter panel
     */
    public void hideFilterPanel()
    {
        // 0 means no enter animation; the panel leaves with slide_out_top.
        hideFragment(filterFragment, 0, R.anim.slide_out_top);
        filterMenuItem.setIcon(R.drawable.ic_menu_filter);
        // filterActive flips back whether or not an adapter exists.
        filterActive = !filterActive;
        if (adapter != null) {
            // The sort order is set first, then the category filter runs on the comma-joined tags,
            // for example "2,5".
            adapter.setSortOrder(filterFragment.getSortOrder());
            adapter.getGenreFilter().filter(filterFragment.getSelectedCategoriesText());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the filter fragment
     */
    private void showFilterPanel(String[] categoryNames)
    {
        // Only the first open passes categoryNames; later opens show the existing panel, so its
        // checkboxes keep their first set of names and checked state.
        if (filterFragment == null) {
            filterFragment = MangaFilterFragment.newInstance();
            filterFragment.setCategoryNames(categoryNames);
            addFragment(filterFragment, R.anim.slide_in_top, 0);
        } else {
            showFragment(filterFragment, R.anim.slide_in_top, 0);
        }
    }

    /**
     * Shows a hidden fragment
     */
    public void showFragment(MangaFilterFragment fragment, int transitionIn, int transitionOut)
    {
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(transitionIn, transitionOut);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * add fragment to layout
     */
    public void addFragment(MangaFilterFragment fragment, int transitionIn, int transitionOut)
    {
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(transitionIn, transitionOut);
            // The panel is added into the container with id R.id.fragment_list_manga, so the host
            // layout must contain it.
            fragmentTransaction.add(R.id.fragment_list_manga, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The dialog is dismissed when the fragment is destroyed, so a load still in progress does
        // not leave it on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent intent = new Intent(context, List_Chapter_Activity.class);
            MangaData md = (MangaData) parent.getItemAtPosition(position);
            intent.putExtra("MANGA_ID", String.valueOf(md.getMID()));
            intent.putExtra("MANGA_NAME", md.get_Name());
            intent.putExtra("MSNAME", msName);
            // msId is stored as an int but sent as a string, because ChapterListFragment reads
            // MSID with getStringExtra.
            intent.putExtra("MSID", String.valueOf(msId));
            intent.putExtra("MANGA_URL", md.getURL());
            intent.putExtra("MANGA_CAT", md.getCategories());

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        case reloadItemId:
            // Each reload starts a new task and overwrites loadTask.
            loadTask = new MangaLoadTask();
            loadTask.execute(new String[] {mangaUrl, String.valueOf(msId), msName});
            handled = true;
            break;

        case filterItemId:
            if (filterActive) {
                hideFilterPanel();
            } else {
                filterMenuItem = item;
                item.setIcon(R.drawable.ic_menu_filter_close);
                // The categories stored for this source are split on commas: "A,B,C" gives three
                // checkboxes, tagged "0", "1" and "2".
                showFilterPanel(prefs.getSourceCategory(String.valueOf(msId)).split(","));
                // Flipped after the panel is shown; hideFilterPanel flips it back.
                filterActive = !filterActive;
            }
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    private class MangaLoadTask extends BackgroundTask<String, Void, MangaList>
    {

        @Override
        protected void onPreExecute()
        {
            // The isAdded check is needed because getString throws when the fragment is not
            // attached to an activity.
            if (isAdded()) {
                progressDialog = ProgressDialog.show(context, "", getString(R.string.download_mangas));
            }
        }

        @Override
        protected MangaList doInBackground(String... params)
        {
            // msVersion comes from the field set in bindViews, not from params.
            return new MangaList(context, params[0], params[1], params[2], msVersion);
        }

        @Override
        protected void onPostExecute(MangaList list)
        {
            // On error a toast is shown, and any adapter from an earlier load stays in place.
            if (list.is_error()) {
                Toast.makeText(activity, list.get_error_message(), Toast.LENGTH_SHORT).show();
            } else {
                adapter = new MangaSearchAdapter(context, msId);
                mangaList.setAdapter(adapter);
            }
            // The dialog is dismissed after both success and error; it is null when onPreExecute
            // ran while the fragment was detached.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }
}

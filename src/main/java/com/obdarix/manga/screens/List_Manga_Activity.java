/*
 * Lists the manga of one source in a single tab whose title is the source name from the MSNAME
 * extra in upper case, while the action bar shows the app name. Back first closes the list's
 * filter panel if it is open, and only a further back leaves the screen.
 */
package com.obdarix.manga.screens;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.fragments.MangaListFragment;
import com.obdarix.manga.ui.BaseMangaListActivity;
import com.lordalia.mangahere.R;

public class List_Manga_Activity extends BaseMangaListActivity {

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringUtils.noOp(getApplicationContext());
        String msName;
        Intent sourcesIntent = getIntent();
        msName = sourcesIntent.getStringExtra("MSNAME");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addTab(StringUtils.toUpperCaseUs(msName), MangaListFragment.class, MangaListFragment.createArguments("Fragment 1"));
        getSupportActionBar().setTitle(getString(R.string.app_name_upper));
    }

    @Override
    public void onBackPressed(){
        // Fragment 0 is the only tab, the MangaListFragment added in onCreate.
        MangaListFragment frag = (MangaListFragment)(getFragment(0));
        if (frag.isFilterActive()) {
            frag.hideFilterPanel();
            return;
        }
        super.onBackPressed();
    }
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){

           // Home closes the screen directly.
           case android.R.id.home:
                finish();
                return true;
           default:
                return super.onOptionsItemSelected(item);

        }
    }
}

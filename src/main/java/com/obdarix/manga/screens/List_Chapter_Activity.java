/*
 * Shows one manga from a given source as two tabs, a summary at index 0 and a chapter list at
 * index 1, and lets the user favorite it or continue reading. onCreate reads the manga name, id
 * and source id from the launching intent, marks the favorite button from the database and adds
 * both tabs. The chapter load that fills both fragments starts once from onPreparePanel when both
 * fragments exist, and again from the reload menu item. Read now starts the reader for a result,
 * and onActivityResult writes the returned chapter and image positions back into the chapter list
 * adapter.
 */
package com.obdarix.manga.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.adapters.ChapterListAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.fragments.ChapterListFragment;
import com.obdarix.manga.fragments.SummaryFragment;
import com.obdarix.manga.loaders.ChaptersLoadTask;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.ui.BaseMangaActivity;
import com.lordalia.mangahere.R;

public class List_Chapter_Activity extends BaseMangaActivity {
    private String mangaName;
    private String msName;
    private AppPreferences prefs;
    /**
     * Becomes true once the initial chapter load has been started, so later panel preparations do
     * not start it again.
     */
    Boolean panelPrepared = false;
    private ImageButton favoriteButton;
    private ImageButton readNowButton;
    private String sourceId;
    private String mangaId;

    @Override
    public void onStart()
    {
        super.onStart();
    }
    /**
     * Request code that onActivityResult uses to recognise the reader's reply; it is checked
     * together with expectedResultCode.
     */
    public static int chapterRequestCode = 100;
    public static int expectedResultCode = RESULT_OK;

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringUtils.noOp(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new AppPreferences(getApplicationContext());

        Intent intent = getIntent();
        mangaName = intent.getStringExtra("MANGA_NAME");
        mangaId = intent.getStringExtra("MANGA_ID");
        sourceId = intent.getStringExtra("MSID");

        favoriteButton = (ImageButton) findViewById(R.id.favorite);
        // A stored favorite for this manga id and source id marks the button selected; isFavorite
        // must be set here, before the tabs are added below, because both fragments receive it in
        // their arguments.
        if (MangaFavoriteV2.getFromDatabase(getApplicationContext(),mangaId,sourceId) != null) {
            favoriteButton.setSelected(true);
            isFavorite = true;
        }

        readNowButton = (ImageButton) findViewById(R.id.read_now);
        readNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment 1 is the chapter list; while its adapter is null the tap does nothing.
                ChapterListAdapter adapter = ((ChapterListFragment)getFragment(1)).getChapterAdapter();
                if(adapter != null)
                {
                    int chapter_pos = adapter.getReadChapter();
                    int images_pos  = adapter.getImagePos();
                    Intent i;
                    if(prefs.isReadingDirectionVh())
                    {
                        i = new Intent(getApplicationContext(),content_Activity.class);
                    }else
                    {
                        i = new Intent(getApplicationContext(),content_Activity.class);
                    }
                    // The reader gets a copy of the chapter list plus the saved chapter and image
                    // positions, so it can resume where the adapter says reading stopped.
                    i.putExtra("MANGA_CHAPTER_ARRAY", adapter.copyChapters());
                    i.putExtra("CHAPTER_POS", chapter_pos);
                    i.putExtra("MANGA_NAME", mangaName);
                    i.putExtra("MANGA_ID", mangaId);
                    i.putExtra("MSID",sourceId);
                    i.putExtra("IMAGES_POS", images_pos);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivityForResult(i,chapterRequestCode);
                }
            }
        });

        addTab(getString(R.string.summary), SummaryFragment.class, SummaryFragment.createArguments(isFavorite));
        addTab(getString(R.string.list_chapters), ChapterListFragment.class, ChapterListFragment.createArguments(isFavorite));
        Intent mainIntent = getIntent();
        mangaName = mainIntent.getStringExtra("MANGA_NAME");
        msName = mainIntent.getStringExtra("MSNAME");
        getSupportActionBar().setTitle(StringUtils.toUpperCaseUs(msName));
        getSupportActionBar().setSubtitle(mangaName);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state, not isFavorite, decides the action. Selecting
                // builds the favorite from the summary fragment and turns the button on only when
                // saving to the database succeeds.
                if (favoriteButton.isSelected()) {
                    favoriteButton.setSelected(false);
                    MangaFavoriteV2.unFavorite(getApplicationContext(),mangaId,sourceId);
                    Toast.makeText(List_Chapter_Activity.this, R.string.common_Unfavorited, Toast.LENGTH_SHORT).show();
                }
                else {
                    SummaryFragment summaryFragment = ((SummaryFragment) getFragment(0));
                    MangaFavoriteV2 mangaFavorite = summaryFragment.buildFavorite();
                    if (MangaFavoriteV2.saveToDatabase(getApplicationContext(), mangaFavorite)) {
                        Toast.makeText(List_Chapter_Activity.this, R.string.common_Favorited, Toast.LENGTH_SHORT).show();
                        favoriteButton.setSelected(true);
                    }
                }
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Starts the same chapter load as onPreparePanel from the fragments' URL, ids and listeners;
     * it does nothing if either fragment does not exist yet.
     */
    private void syncFragments() {
        SummaryFragment summaryFragment = (SummaryFragment) getFragment(0);
        ChapterListFragment chapterListFragment = (ChapterListFragment) getFragment(1);
        if (summaryFragment != null && chapterListFragment != null)
            ChaptersLoadTask.execute(chapterListFragment.context, chapterListFragment.chapterLoadListener, summaryFragment.descriptionCallback,
                    chapterListFragment.mangaUrl, chapterListFragment.mangaId, chapterListFragment.msId);
    }

    private boolean isFavorite = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Item id 1 is the reload action handled in onOptionsItemSelected.
        MenuItem reloadItem = menu.add(0, 1, 0, "RELOAD");
        reloadItem.setIcon(R.drawable.ic_menu_refresh_normal);
        reloadItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item){
        switch (item.getItemId()){
            case 1:
                syncFragments();
                return true;
            case android.R.id.home:
                finish();
                return true;
           default:
                return super.onOptionsItemSelected(item);

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == chapterRequestCode &&
                resultCode == expectedResultCode){
            ChapterListAdapter adapter = ((ChapterListFragment)getFragment(1)).getChapterAdapter();
            if(adapter != null) {
                // A missing CHAPTER_POS gives -1, which leaves the read chapter unchanged, while
                // the image position is always written, defaulting to 0.
                int read_chapter = data.getIntExtra("CHAPTER_POS",-1);
                int image_pos = data.getIntExtra("IMAGES_POS",0);
                adapter.setImagePos(image_pos);
                if(read_chapter != -1)
                {
                    adapter.setReadChapter(read_chapter);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (!panelPrepared) {
            SummaryFragment summaryFragment = (SummaryFragment) getFragment(0);
            ChapterListFragment chapterListFragment = (ChapterListFragment) getFragment(1);
            // While either fragment is still missing the flag stays false, so the load is tried
            // again on the next panel preparation.
            if (summaryFragment != null && chapterListFragment != null) {
                panelPrepared = true;
                ChaptersLoadTask.execute(chapterListFragment.context, chapterListFragment.chapterLoadListener, summaryFragment.descriptionCallback,
                        chapterListFragment.mangaUrl, chapterListFragment.mangaId, chapterListFragment.msId);
            }
        }
        return super.onPreparePanel(featureId, view, menu);
    }
}

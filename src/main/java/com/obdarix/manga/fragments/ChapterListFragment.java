/*
 * Shows one manga's chapters and lets the user open, download or delete them. onCreateView copies
 * the manga's URL, name, id and source id from the host activity's intent and puts the screen in
 * its loading state. chapterLoadListener, a ChaptersLoadTask callback, builds the adapter when the
 * chapters arrive and swaps the progress bar for the list. onDownload and onDiscard enqueue one
 * DownloadJob per checked row, each tagged with mangaId.hashCode(). DownloadEvent posts on the
 * Otto bus that carry the same tag update that row's download flag, and they are received only
 * between onResume and onPause.
 */
package com.obdarix.manga.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.obdarix.manga.adapters.ChapterListAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.download.DownloadEvent;
import com.obdarix.manga.download.DownloadJob;
import com.obdarix.manga.download.DownloadQueue;
import com.obdarix.manga.loaders.ChaptersLoadTask;
import com.obdarix.manga.models.Download_Struct;
import com.obdarix.manga.models.MangaChapter;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.obdarix.manga.screens.content_Activity;
import com.obdarix.manga.ui.IndexableListView;
import com.lordalia.mangahere.MainApp;
import com.lordalia.mangahere.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class ChapterListFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        ChapterListAdapter.ChapterActionListener
{
    /**
     * The "title" flag is read back by bindViews into showTitle; when the fragment has no
     * arguments, showTitle stays false.
     */
    public static Bundle createArguments(boolean showTitle)
    {
        Bundle arguments = new Bundle();
        arguments.putBoolean("title", showTitle);
        return arguments;
    }

    public Context context;
    Activity activity;

    IndexableListView chapterList;
    ProgressBar progressBar;
    LinearLayout contentLayout;

    public String mangaUrl;
    String mangaName;
    ChapterListAdapter chapterAdapter;
    /**
     * The savedInstanceState from onCreateView, kept until the chapters load so it can be handed
     * to the ChapterListAdapter.
     */
    Bundle savedState;
    public String mangaId;
    public String msId;

    AppPreferences prefs;

    /**
     * Filled by MainApp.inject in onCreateView; onDownload and onDiscard put their jobs on this
     * queue.
     */
    @Inject
    DownloadQueue downloadQueue;

    /**
     * Also injected; onResume registers and onPause unregisters, so onDownloadEvent fires only
     * while the fragment is resumed.
     */
    @Inject
    Bus eventBus;

    int scrollPosition = 0;
    boolean loading = false;
    boolean showTitle = false;
    /**
     * Null until onChaptersLoaded; checked-item ids and event positions are used directly as
     * indexes into this list.
     */
    List<MangaChapter> chapters = null;

    @Override
    public void onPause()
    {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        eventBus.register(this);
    }

    /**
     * Puts the screen in its loading state, with the content hidden and the progress bar visible;
     * each view is null-checked so a layout without it does not crash here.
     */
    private void bindViews(ViewGroup v)
    {
        chapterList = (IndexableListView) v.findViewById(R.id.lvMain);
        chapterList.setFastScrollEnabled(true);
        progressBar = (ProgressBar) v.findViewById(R.id.idProgressBar);
        contentLayout = (LinearLayout) v.findViewById(R.id.lyList_Main);
        if (contentLayout != null) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Needs context, so onCreateView must set context before calling bindViews.
        prefs = new AppPreferences(context);

        if (getArguments() != null && getArguments().containsKey("title")) {
            showTitle = getArguments().getBoolean("title");
        }
    }

    /**
     * Injection runs first because onResume, which comes after onCreateView, registers with
     * eventBus; the method then inflates the layout, binds the views and copies the manga
     * identifiers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((MainApp) getActivity().getApplication()).inject(this);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_chapter, container, false);
        setHasOptionsMenu(true);
        context = rootView.getContext();
        activity = getActivity();
        savedState = savedInstanceState;

        bindViews(rootView);

        // A missing extra leaves its field null; mangaId must be present, since onDownload,
        // onDiscard and onDownloadEvent all call mangaId.hashCode().
        Intent i = activity.getIntent();
        mangaUrl = i.getStringExtra("MANGA_URL");
        mangaName = i.getStringExtra("MANGA_NAME");
        mangaId = i.getStringExtra("MANGA_ID");
        msId = i.getStringExtra("MSID");

        return rootView;
    }

    public ChapterListAdapter getChapterAdapter()
    {
        return chapterAdapter;
    }

    public ChaptersLoadTask.ChaptersCallback chapterLoadListener = new ChaptersLoadTask.ChaptersCallback()
    {
        @Override
        public void onChaptersLoaded(List<MangaChapter> loadedChapters)
        {
            chapters = loadedChapters;
            // The adapter exists only after this callback, so click, download and discard before the
            // load would hit a null adapter.
            chapterAdapter = new ChapterListAdapter(savedState, chapters, context, mangaId, msId);
            chapterAdapter.setActionListener(ChapterListFragment.this);
            chapterAdapter.setAdapterView(chapterList);
            chapterAdapter.setOnItemClickListener(ChapterListFragment.this);

            // The content fades in as it becomes visible, while the progress bar is hidden.
            Animation fadein = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            if (contentLayout != null) {
                contentLayout.setAnimation(fadein);
                contentLayout.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onError(String message)
        {
            // Only a toast is shown; the views keep the loading state set by onStart.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart()
        {
            // Returns the views to the loading state, so the old list is hidden while a reload
            // runs.
            if (contentLayout != null) {
                contentLayout.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        Intent intent;
        if (prefs.isReadingDirectionVh()) {
            intent = new Intent(context, content_Activity.class);
        } else {
            intent = new Intent(context, content_Activity.class);
        }

        // The reader gets a copy of the whole chapter array and the tapped position, not just the
        // one chapter.
        intent.putExtra("MANGA_CHAPTER_ARRAY", chapterAdapter.copyChapters());
        intent.putExtra("CHAPTER_POS", position);
        intent.putExtra("MANGA_NAME", mangaName);
        intent.putExtra("MANGA_ID", mangaId);
        intent.putExtra("MSID", msId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The activity starts the reader, so the result for chapterRequestCode goes to the
        // activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, List_Chapter_Activity.chapterRequestCode);
    }

    @Override
    public void onDownload()
    {
        // The checked ids are copied into a new list, so the loop runs over a snapshot rather than
        // the adapter's live collection.
        Iterator<Long> checked =
                new ArrayList<Long>(chapterAdapter.getCheckedItems()).iterator();

        while (checked.hasNext()) {
            long pos = checked.next();

            // Each checked id is used as a list position: id 4 becomes chapters.get(4). The true
            // flag marks a download, and the position and mangaId hash go with the job so the
            // DownloadEvent it produces can find the row.
            Download_Struct ds =
                    new Download_Struct(mangaName, chapters.get((int) pos).getNAME(),
                            chapters.get((int) pos).getID(), mangaId, (int) pos, true,
                            mangaId.hashCode());
            downloadQueue.enqueue(new DownloadJob(context, ds));
        }
        Toast.makeText(activity, R.string.download_progress_section_downloading, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onDiscard()
    {
        Iterator<Long> checked =
                new ArrayList<Long>(chapterAdapter.getCheckedItems()).iterator();

        while (checked.hasNext()) {
            long pos = checked.next();
            // Same as onDownload, but the false flag asks the queue to delete the chapter.
            Download_Struct ds =
                    new Download_Struct(mangaName, chapters.get((int) pos).getNAME(), chapters
                            .get((int) pos).getID(), mangaId, (int) pos, false, mangaId.hashCode());
            downloadQueue.enqueue(new DownloadJob(context, ds));
        }
        Toast.makeText(activity, R.string.download_progress_section_deleting, Toast.LENGTH_SHORT)
                .show();
    }

    @Subscribe
    public void onDownloadEvent(DownloadEvent event)
    {
        // Only events tagged with this manga's hash are handled; events for other mangas' jobs are
        // ignored.
        if (event.getTag() == mangaId.hashCode()) {
            // Events that arrive before the chapters load are dropped.
            if (event != null && chapters != null) {
                if (event.isDownload()) {
                    chapters.get(event.getPos()).setDownload(true);
                } else {
                    chapters.get(event.getPos()).setDownload(false);
                }
                // Redraws the rows so the new download state shows.
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }
}

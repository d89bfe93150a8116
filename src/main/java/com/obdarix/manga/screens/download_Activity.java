/*
 * Lists the download queue's pending items and redraws the list on each DownloadEvent posted to
 * the injected Otto bus. The activity is registered on the bus only between onResume and onPause,
 * so events posted while it is paused do not reach it.
 */
package com.obdarix.manga.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.adapters.DownloadAdapter;
import com.obdarix.manga.download.DownloadEvent;
import com.obdarix.manga.download.DownloadQueue;
import com.lordalia.mangahere.MainApp;
import com.lordalia.mangahere.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class download_Activity extends SherlockActivity {

	@Inject
	DownloadQueue downloadQueue;

	@Inject
	Bus bus;

	private Context context;
	private ListView listView;
	private DownloadAdapter adapter;

	/**
	 * Registration pairs with onResume, so the bus never holds this activity once it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Unregister
		this.bus.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register
		this.bus.register(this);
	}

	/**
	 * The event's contents are not read; each event only triggers a redraw.
	 */
	@Subscribe
	public void onDownloadEvent(DownloadEvent event) {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((MainApp) getApplication()).inject(this);

		setContentView(R.layout.download_activity);

		this.context = getApplicationContext();
		this.listView = (ListView) findViewById(R.id.lvMain);
		// downloadQueue is set only by the inject call above, so that call must stay before this
		// line.
		this.adapter = new DownloadAdapter(this.context, this.downloadQueue.getPendingStructs());

		this.listView.setAdapter(this.adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Back
				NavUtils.navigateUpFromSameTask(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}

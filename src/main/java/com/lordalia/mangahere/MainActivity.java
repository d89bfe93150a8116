/*
 * Shows the favorites screen. A favorites fragment, grid or list according to a stored preference,
 * fills the main_page container, and a left sliding menu lists the manga sources. onCreate builds
 * the sliding menu first, because that step sets the content view and the static context used
 * later. It then reads the URL and HEADER extras, adds the fragment only on a fresh start, and
 * launches SourcesLoadTask. When the task finishes it fills the source list, closes its progress
 * dialog, then may show a link dialog, a rating prompt and, on first run, the open menu. Tapping a
 * source opens List_Manga_Activity for it.
 */
package com.lordalia.mangahere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.adapters.ProviderAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.fragments.FavoritesGridFragment;
import com.obdarix.manga.fragments.FavoritesListFragment;
import com.obdarix.manga.models.SourcesData;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.screens.List_Manga_Activity;
import com.obdarix.manga.screens.Prefs_Activity;
import com.obdarix.manga.ui.AppRater;
import com.obdarix.manga.ui.LinkDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Static, so the last press time is kept across instances of this activity in one process;
	 * starting at 0 means the first back press always shows the toast.
	 */
	private static long lastBackPressTime = 0;

	SherlockFragment contentFragment;
	boolean isThumbMode = true;
	ListView catalogList;
	/**
	 * Read by SourcesLoadTask and the catalog click listener, which both check it for null before
	 * using the activity.
	 */
	WeakReference<MainActivity> activityRef;
	/**
	 * Assigned in initSlidingMenu, so anything that reads it must run after that call.
	 */
	private static Context activityContext;
	SlidingMenu slidingMenu;
	AppPreferences prefs;

	SourcesLoadTask refreshTask;
	ProviderAdapter sourcesAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Both extras must be non-null for the link dialog to appear after the sources load.
	 */
	String pendingUrl = null;
	String pendingHeader = null;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringUtils.noOp(getApplicationContext());
		initSlidingMenu();
		pendingUrl = getIntent().getStringExtra("URL");
		pendingHeader = getIntent().getStringExtra("HEADER");
		getSupportActionBar().setTitle(getString(R.string.actionbar_title_Favorites));
		prefs = new AppPreferences(activityContext);
		isThumbMode = prefs.isThumb();
		// On recreation the fragment manager restores the earlier fragment, so adding one here
		// would stack a second copy; contentFragment then stays null.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();

			// isThumbMode true selects the grid fragment; the toggle and the menu icon follow the
			// same mapping.
			if (isThumbMode) {
				contentFragment = FavoritesGridFragment.newInstance();
			} else {
				contentFragment = FavoritesListFragment.newInstance();
			}
			fm.beginTransaction().add(R.id.main_page, contentFragment).commit();
		}
		// Runs on every creation, including recreation after a configuration change.
		refreshTask = new SourcesLoadTask();
		refreshTask.execute();
	}

	private void initSlidingMenu() {
		activityContext = this;
		activityRef = new WeakReference<MainActivity>(this);
		setContentView(R.layout.activity_main_);

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setMenu(R.layout.fragment_catalog);
		// lvCatalog belongs to the menu layout set on the line before, so this lookup has to
		// follow setMenu.
		catalogList = (ListView) findViewById(R.id.lvCatalog);
		catalogList.setOnItemClickListener(catalogItemClickListener);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem switchThumb = menu.findItem(R.id.main_menu_switch);

		// change switch view icon based on isThumbMode
		if (isThumbMode)
			switchThumb.setIcon(R.drawable.ic_menu_switch_listview_normal);
		else
			switchThumb.setIcon(R.drawable.ic_menu_switch_thumbview_normal);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent i;
		switch (item.getItemId()) {
		case android.R.id.home:
			slidingMenu.toggle();
			break;

		case R.id.main_menu_switch:
			// The new mode is saved, the fragment is swapped, and invalidateOptionsMenu makes
			// onPrepareOptionsMenu run again so the icon matches.
			isThumbMode = !isThumbMode;
			prefs.setThumb(isThumbMode);
			if (isThumbMode) {
				contentFragment = FavoritesGridFragment.newInstance();
			} else {
				contentFragment = FavoritesListFragment.newInstance();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.main_page, contentFragment).commit();
			invalidateOptionsMenu();
			break;

		case R.id.main_menu_refresh:
			// Each refresh builds a new task; on success it replaces the catalog adapter.
			refreshTask = new SourcesLoadTask();
			refreshTask.execute();

			break;

		case R.id.main_menu_setting:
			i = new Intent(activityContext, Prefs_Activity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			break;

		default:
			// Ids not matched above go to the superclass, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() { 

		// Example: a press at 10,000 ms stores the time and shows the toast; a press at 11,500 ms
		// passes the check (12,000 > 11,500) and exits; a press at 12,500 ms would show the toast
		// again and reset the time.
		if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(activityContext, R.string.toast_back_to_exit, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing from a running load, so it does not outlive the activity
		// window.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener catalogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (activityRef.get() == null)
				return;

			Intent i = new Intent(activityRef.get(), List_Manga_Activity.class);
			// Adapter items are SourcesData; their id, name, URL and version go to the next screen
			// as extras.
			SourcesData keys = (SourcesData) parent.getItemAtPosition(position);
			i.putExtra("MSID", keys.getId());
			i.putExtra("MSNAME", keys.getName());
			i.putExtra("MANGA_URL", keys.getURL());
			i.putExtra("MSVERSION", keys.version());
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		}
	};

	private class SourcesLoadTask extends BackgroundTask<String, Void, SourcesList> {
		@Override
		protected void onPreExecute() {

			if (activityRef.get() == null || activityRef.get().isFinishing())
				return;
			progressDialog = ProgressDialog.show(activityRef.get(), "", getString(R.string.download_mangas));

		}

		@Override
		protected SourcesList doInBackground(String... params) {
			// Runs off the main thread; failures come back in the result's error flag, which
			// onPostExecute checks.
			return new SourcesList(activityContext);
		}

		@Override
		protected void onPostExecute(SourcesList result) {

			// On error only a toast is shown, and any earlier adapter stays in place.
			if (result.is_error()) {
				Toast.makeText(activityRef.get(), result.get_error_message(), Toast.LENGTH_SHORT).show();

			} else {
				sourcesAdapter = new ProviderAdapter(activityContext, result.getList());
				catalogList.setAdapter(sourcesAdapter);
			}

			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						// the dialog may no longer be attached to a window
					}
				}
			}

			// pendingUrl and pendingHeader are never cleared, so the dialog appears after every
			// load, refreshes included, when the activity was started with both extras.
			if (pendingHeader != null && pendingUrl != null) {
				LinkDialog linkDialog = new LinkDialog(activityContext, pendingHeader, pendingUrl);
				linkDialog.create().show();
			}

			// Exceptions from the rater are swallowed so that the first-run step below still runs.
			try {
				AppRater rater = new AppRater(MainActivity.this);
				rater.setCriteria(10, 14, 10, 30);
				rater.showIfReady();
			} catch (Exception e) {
			}

			if (prefs.isFirstTime()) {
				// The flag is cleared before the menu opens, so the menu opens automatically only
				// once.
				prefs.setFirstTime(false);
				slidingMenu.showMenu(true);
			}

		}
	}

}

/*
 * Exercises the home screen as the launcher opens it. SplashScreen is set up, and its start of
 * MainActivity is released by idling the main looper for two seconds. MainActivity is built from
 * the recorded intent and polled until its catalog list has an adapter, which marks that sources
 * have loaded. The tests cover the source list with one source disabled in AppPreferences, the
 * favorites grid and its switch to a list, and the empty placeholder. They also cover back-press
 * exit, the settings screen, and the link dialog shown from URL and HEADER extras.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.fragments.FavoritesGridFragment;
import com.obdarix.manga.fragments.FavoritesListFragment;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.obdarix.manga.screens.List_Manga_Activity;
import com.obdarix.manga.screens.Prefs_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public final TestServer server = new TestServer();

	private MainActivity startFromLauncher() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// Two seconds of main-looper time lets the splash screen start MainActivity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent main = shadowOf(splash.get()).getNextStartedActivity();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		TestServer.waitFor(() -> activity.catalogList.getAdapter() != null);
		return activity;
	}

	@Test
	public void homeListsSourcesAndOpensTheirCatalogue() {
		// Disabling Beta before launch leaves only Alpha of the two sources the server lists.
		new AppPreferences(RuntimeEnvironment.getApplication()).setSourceEnabled("Beta", false);
		MainActivity activity = startFromLauncher();

		ListView catalog = activity.catalogList;
		assertEquals(1, catalog.getAdapter().getCount());
		// On a first run the sliding menu opens by itself.
		assertTrue("the first run opens the menu", activity.slidingMenu.isMenuShowing());
		// Clicking Alpha starts List_Manga_Activity with the source's id, name, catalogue address
		// and version as extras.
		catalog.performItemClick(catalog.getAdapter().getView(0, null, catalog), 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(List_Manga_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("MSID", 0));
		assertEquals("Alpha", open.getStringExtra("MSNAME"));
		assertEquals(TestServer.API + "1/catalogue.json", open.getStringExtra("MANGA_URL"));
		assertEquals(1, open.getIntExtra("MSVERSION", 0));
	}

	@Test
	public void favoritesShowAndOpenTheirMangaPage() {
		// Favorite for manga 10 of source 1, saved with its flag set true; the grid shows img_new
		// for it, and opening it leaves isNew false.
		MangaFavoriteV2 favorite = new MangaFavoriteV2(10, 1, "Sky Pirates", "Alpha", ",0,", true,
				TestServer.API + "1/10/cover.png", TestServer.API + "1/10", 2);
		MangaFavoriteV2.saveToDatabase(RuntimeEnvironment.getApplication(), favorite);
		MainActivity activity = startFromLauncher();

		FavoritesGridFragment grid = (FavoritesGridFragment) activity.contentFragment;
		// The grid view and its adapter only appear after favorites load, so both are polled.
		TestServer.waitFor(() -> grid.getView().findViewById(R.id.lvMain) != null
				&& ((android.widget.GridView) grid.getView().findViewById(R.id.lvMain)).getAdapter() != null);
		android.widget.GridView gridView = (android.widget.GridView) grid.getView().findViewById(R.id.lvMain);
		View cell = gridView.getAdapter().getView(0, null, gridView);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.img_new).getVisibility());
		gridView.performItemClick(cell, 0, 0);

		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(List_Chapter_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("10", open.getStringExtra("MANGA_ID"));
		assertEquals("1", open.getStringExtra("MSID"));
		assertEquals(TestServer.API + "1/10", open.getStringExtra("MANGA_URL"));
		assertFalse(MangaFavoriteV2.getFromDatabase(activity, "10", "1").isNew());

		// the switch menu swaps to the text list and remembers it
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.main_menu_switch, 0, 0, "switch"));
		// The fragment swap is committed on the main looper, so it must be idled before the
		// lookup.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_page) instanceof FavoritesListFragment);
		assertFalse(new AppPreferences(activity).isThumb());
	}

	@Test
	public void emptyFavoritesShowThePlaceholder() {
		MainActivity activity = startFromLauncher();
		View root = activity.contentFragment.getView();
		// With no favorites the placeholder shows and the list layout is hidden.
		TestServer.waitFor(() -> root.findViewById(R.id.empty_placeholder).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, root.findViewById(R.id.lyList_Main).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesAndSettingsOpen() {
		MainActivity activity = startFromLauncher();
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.main_menu_setting, 0, 0, "settings"));
		assertEquals(Prefs_Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The first back press only shows toast_back_to_exit; a second press straight after
		// finishes the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.toast_back_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkExtrasShowTheLinkDialogAfterTheSourcesLoad() {
		// URL and HEADER ask for a link dialog, which shows once the sources load, so the catalog
		// adapter is polled first.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("URL", "http://app-site.example/news").putExtra("HEADER", "News");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestServer.waitFor(() -> activity.catalogList.getAdapter() != null);
		assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}

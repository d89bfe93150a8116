/*
 * Checks a source's catalogue from download to display: the list screen with search, category
 * filter, sort and opening a manga, MangaList's caching by version, removal of a catalogue that
 * fails to parse, the database query behind the list, cursor closing in the search adapter,
 * locale-independent case helpers and the filter's category text. The catalogue of source 1 holds
 * three manga, ids 10, 11 and 12, served by the test server; most tests load it through MangaList
 * first so the database holds it.
 */
package com.lordalia.mangahere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.obdarix.manga.adapters.MangaSearchAdapter;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.FileCache;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.fragments.MangaFilterFragment;
import com.obdarix.manga.fragments.MangaListFragment;
import com.obdarix.manga.models.MangaData;
import com.obdarix.manga.models.MangaList;
import com.obdarix.manga.models.SourcesList;
import com.obdarix.manga.screens.List_Chapter_Activity;
import com.obdarix.manga.screens.List_Manga_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	@Rule
	public final TestServer server = new TestServer();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the names of the adapter's rows in their current order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((MangaData) list.getAdapter().getItem(i)).get_Name());
		}
		return names;
	}

	@Test
	public void catalogueLoadsSearchesFiltersSortsAndOpensAManga() {
		// Built for its side effect of loading the sources before the screen opens.
		new SourcesList(context);
		// The extras name source 1, Alpha, its catalogue address and catalogue version 1.
		Intent intent = new Intent(context, List_Manga_Activity.class).putExtra("MSID", 1).putExtra("MSNAME", "Alpha")
				.putExtra("MANGA_URL", TestServer.API + "1/catalogue.json").putExtra("MSVERSION", 1);
		List_Manga_Activity activity = Robolectric.buildActivity(List_Manga_Activity.class, intent).setup().get();
		// Waits until the first tab's fragment can be reached, since it is created asynchronously.
		TestServer.waitFor(() -> activity.getFragment(0) != null);
		MangaListFragment fragment = (MangaListFragment) activity.getFragment(0);
		ListView list = (ListView) fragment.getView().findViewById(R.id.lvMain);
		TestServer.waitFor(() -> list.getAdapter() != null);
		// The tab title is the source name upper-cased.
		assertEquals("ALPHA", activity.getSupportActionBar().getTabAt(0).getText());

		// by rank, the title upper-cased and the book closed for a completed manga
		assertEquals(List.of("Café Duel", "Sky Pirates", "Bold Hearts"), names(list));
		// Row 0's view is kept and reused below as the clicked view; there the position, not the
		// view, picks the manga.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("CAFÉ DUEL", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

		// search by name or author, with the match highlighted
		MangaSearchAdapter adapter = (MangaSearchAdapter) list.getAdapter();
		// Lima is in no title, so the single match comes from an author.
		adapter.getFilter().filter("Lima");
		TestServer.waitFor(() -> adapter.getCount() == 1);
		adapter.getFilter().filter("duel");
		// Lower-case duel still finds Café Duel, id 11, so the search ignores case.
		TestServer.waitFor(() -> adapter.getCount() == 1 && adapter.getManga(0).getMID() == 11);
		CharSequence title = ((TextView) adapter.getView(0, null, list).findViewById(R.id.tvTitle)).getText();
		TextAppearanceSpan[] spans = ((Spanned) title).getSpans(0, title.length(), TextAppearanceSpan.class);
		// The highlight starts at index 5, where Duel begins in Café Duel.
		assertEquals(5, ((Spanned) title).getSpanStart(spans[0]));
		// An empty filter brings all three manga back.
		adapter.getFilter().filter("");
		TestServer.waitFor(() -> adapter.getCount() == 3);

		// the filter shows the source's categories; closing it applies them and the sort
		ActionMenuItem filter = new ActionMenuItem(activity, 0, 2, 0, 0, "FILTER");
		fragment.onOptionsItemSelected(filter);
		ShadowLooper.idleMainLooper();
		GridLayout categories = (GridLayout) activity.findViewById(R.id.categories_grid);
		// One checkbox per category of source 1.
		assertEquals(3, categories.getChildCount());
		((CheckBox) categories.getChildAt(2)).setChecked(true);
		activity.findViewById(R.id.sort_by_name).performClick();
		// Back while the filter is open closes it, which applies category index 2 and name order.
		activity.onBackPressed();
		assertFalse("back closes the filter first", activity.isFinishing());
		// Category 2 leaves two manga, now in name order: Bold Hearts, then Sky Pirates.
		TestServer.waitFor(() -> adapter.getCount() == 2);
		assertEquals(List.of("Bold Hearts", "Sky Pirates"), names(list));

		// Position 1 of the filtered list is Sky Pirates, id 10, though the view passed belongs to
		// another row.
		list.performItemClick(row, 1, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(List_Chapter_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("10", open.getStringExtra("MANGA_ID"));
		assertEquals("Sky Pirates", open.getStringExtra("MANGA_NAME"));
		assertEquals("1", open.getStringExtra("MSID"));
		assertEquals(TestServer.API + "1/10", open.getStringExtra("MANGA_URL"));
		// The manga's categories come as their indexes with commas around each; Sky Pirates is in
		// 0 and 2.
		assertEquals(",0,2,", open.getStringExtra("MANGA_CAT"));
		// With the filter already closed, back now finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCatalogueDownloadsOnlyWhenMissingOrNewer() {
		String url = TestServer.API + "1/catalogue.json";
		// Loading version 3 stores 3 as the source's catalogue version.
		MangaList first = new MangaList(context, url, "1", "Alpha", 3);
		assertFalse(first.is_error());
		assertEquals(3, new AppPreferences(context).getPreSourcesVersion("1"));
		// From here no download can succeed, so an error result shows that a download was tried.
		server.stop();

		MangaList cached = new MangaList(context, url, "1", "Alpha", 3);
		assertFalse("the same version is not downloaded", cached.is_error());
		// Version 4 is newer than the stored 3, so a download is tried and fails, while the stored
		// version and the cached manga stay as they were.
		MangaList newer = new MangaList(context, url, "1", "Alpha", 4);
		assertTrue("a newer version is downloaded", newer.is_error());
		assertEquals(3, new AppPreferences(context).getPreSourcesVersion("1"));
		assertTrue(MangaData.isCacheManga(context, 1));
	}

	@Test
	public void aCatalogueThatDoesNotParseIsDeletedAndReported() throws Exception {
		// The catalogue the server sends for this address becomes text that is not valid JSON.
		server.write("api.comics.example/apiv1/1/catalogue.json", "[{broken");
		String url = TestServer.API + "1/catalogue.json";
		MangaList list = new MangaList(context, url, "1", "Alpha", 1);
		assertTrue(list.is_error());
		// The failed parse leaves no downloaded file, no cached manga and a stored version of 0,
		// so the next load downloads again.
		assertFalse(new File(FileCache.getCacheDirectory(context), FileCache.urlImageName(url)).exists());
		assertFalse(MangaData.isCacheManga(context, 1));
		assertEquals(0, new AppPreferences(context).getPreSourcesVersion("1"));
	}

	/**
	 * Collects the id column of every row by moving the cursor to each position in turn.
	 */
	private List<Integer> ids(AndroidDatabaseResults results) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < results.getCount(); i++) {
			results.moveAbsolute(i);
			ids.add(results.getInt(results.findColumn("id")));
		}
		return ids;
	}

	@Test
	public void theDatabaseQueryCombinesKeywordCategoriesAndSort() throws Exception {
		new MangaList(context, TestServer.API + "1/catalogue.json", "1", "Alpha", 1);
		// Without name order the rows follow rank, 11, 10, 12, as on the screen; with it they go
		// Bold Hearts, Café Duel, Sky Pirates.
		assertEquals(List.of(11, 10, 12), ids(MangaData.getFromDatabase(context, 1, null, null, false)));
		assertEquals(List.of(12, 11, 10), ids(MangaData.getFromDatabase(context, 1, null, null, true)));
		// The keyword matches regardless of case, here through an author.
		assertEquals(List.of(10), ids(MangaData.getFromDatabase(context, 1, "lima", null, false)));
		// Category 2 holds 10 and 12; several categories must all match, so 0 and 2 leave only 10.
		assertEquals(List.of(10, 12), ids(MangaData.getFromDatabase(context, 1, null, new String[] {"2"}, false)));
		assertEquals(List.of(10), ids(MangaData.getFromDatabase(context, 1, null, new String[] {"0", "2"}, false)));
		// Keyword and categories combine: hearts within category 2 is 12 alone.
		assertEquals(List.of(12), ids(MangaData.getFromDatabase(context, 1, "hearts", new String[] {"2"}, false)));
		// Another source id finds none of source 1's rows.
		assertEquals(List.of(), ids(MangaData.getFromDatabase(context, 2, null, null, false)));
	}

	@Test
	public void eachSearchFilterAndSortClosesTheCursorItReplaces() throws Exception {
		new MangaList(context, TestServer.API + "1/catalogue.json", "1", "Alpha", 1);
		// A new adapter opens its first cursor over all of source 1.
		MangaSearchAdapter adapter = new MangaSearchAdapter(context, 1);
		// The adapter's private results field is read by reflection so each cursor can be held
		// before it is replaced.
		java.lang.reflect.Field results = MangaSearchAdapter.class.getDeclaredField("results");
		results.setAccessible(true);
		AndroidDatabaseResults all = (AndroidDatabaseResults) results.get(adapter);
		adapter.getFilter().filter("lima");
		TestServer.waitFor(() -> adapter.getCount() == 1);
		// The search must close the full-list cursor it replaced.
		assertTrue(all.getRawCursor().isClosed());

		AndroidDatabaseResults searched = (AndroidDatabaseResults) results.get(adapter);
		adapter.getGenreFilter().filter("1");
		// Filtering by category 1 gives no rows here and closes the search's cursor.
		TestServer.waitFor(() -> adapter.getCount() == 0);
		assertTrue(searched.getRawCursor().isClosed());

		AndroidDatabaseResults filtered = (AndroidDatabaseResults) results.get(adapter);
		// Changing the sort closes the filtered cursor at once, with no wait needed.
		adapter.setSortOrder(1);
		assertTrue(filtered.getRawCursor().isClosed());
	}

	@Test
	public void theCaseHelpersLeaveTheDefaultLocaleAlone() {
		Locale before = Locale.getDefault();
		// In Turkish, lower-case i upper-cases to a dotted capital, so a conversion using the
		// default locale would not give TITLE.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals("TITLE", StringUtils.toUpperCaseUs("title"));
			assertEquals("title", StringUtils.toLowerCaseUs("TITLE"));
			// The helpers must not change the default locale themselves.
			assertEquals(new Locale("tr", "TR"), Locale.getDefault());
		} finally {
			// Restores the default so later tests do not run in Turkish.
			Locale.setDefault(before);
		}
	}

	@Test
	public void theFilterJoinsTheCheckedCategoryIndexes() {
		MangaFilterFragment filter = MangaFilterFragment.newInstance();
		// Before any category names are set, nothing is checked and the text is empty.
		assertEquals("", filter.getSelectedCategoriesText());
		filter.setCategoryNames(new String[] {"A", "B", "C", "D"});
		com.actionbarsherlock.app.SherlockFragmentActivity host =
				Robolectric.buildActivity(com.actionbarsherlock.app.SherlockFragmentActivity.class).setup().get();
		// Adding the fragment to a bare activity builds its view and the category grid.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, filter).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		GridLayout grid = (GridLayout) filter.getView().findViewById(R.id.categories_grid);
		((CheckBox) grid.getChildAt(0)).setChecked(true);
		((CheckBox) grid.getChildAt(3)).setChecked(true);
		// Checked indexes 0 and 3 are joined with a comma.
		assertEquals("0,3", filter.getSelectedCategoriesText());
		((CheckBox) grid.getChildAt(0)).setChecked(false);
		assertEquals("3,", filter.getSelectedCategoriesText());
	}
}

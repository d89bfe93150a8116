package com.obdarix.manga.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalia.mangahere.R;

/**
 * Activity whose content is a set of fragments, one per action bar tab; every tab's fragment is
 * created with the activity and the selected tab shows its own.
 */
public class BaseMangaListActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentLayout());
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	protected int getContentLayout() {
		return R.layout.manga_tabs;
	}

	/**
	 * Tags tie a fragment to its tab position, so tabs must be added in the same order after
	 * recreation.
	 */
	private static String tagFor(int position) {
		return "tab:" + position;
	}

	/**
	 * Adds a tab showing a new fragment of the given class with the given arguments; on
	 * recreation the fragment the manager restored is kept.
	 */
	public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
		ActionBar bar = getSupportActionBar();
		int position = bar.getTabCount();
		// After recreation the manager already holds the restored fragment under this tag, and
		// adding another would stack two.
		if (getSupportFragmentManager().findFragmentByTag(tagFor(position)) == null) {
			Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.tab_content, fragment, tagFor(position));
			// Tab 0 stays shown. It is selected as it is added, possibly before this add has run,
			// so onTabSelected may find nothing to show.
			if (position > 0) {
				transaction.hide(fragment);
			}
			transaction.commit();
		}
		bar.addTab(bar.newTab().setText(title).setTabListener(this));
	}

	/**
	 * The fragment of the tab at that position, or null while it has no view yet.
	 */
	public Fragment getFragment(int position) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagFor(position));
		// Callers can poll this until the fragment's view exists.
		return fragment != null && fragment.getView() != null ? fragment : null;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagFor(tab.getPosition()));
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().show(fragment).commit();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagFor(tab.getPosition()));
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().hide(fragment).commit();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}

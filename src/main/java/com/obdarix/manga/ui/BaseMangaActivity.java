package com.obdarix.manga.ui;

import com.lordalia.mangahere.R;

/**
 * Tabbed manga page with the favorite and read-now buttons above the tabs' content.
 */
public class BaseMangaActivity extends BaseMangaListActivity {
	@Override
	protected int getContentLayout() {
		// Any layout here still needs the tab_content container that addTab fills.
		return R.layout.manga_tabs_buttons;
	}
}

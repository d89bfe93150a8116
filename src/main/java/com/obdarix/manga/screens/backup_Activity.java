/*
 * Shows one BackupFragment full-screen under an action bar whose up button closes the screen.
 */
package com.obdarix.manga.screens;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.fragments.BackupFragment;

public class backup_Activity extends SherlockFragmentActivity {

	private BackupFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringUtils.noOp(getApplicationContext());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only a fresh start adds the fragment. After recreation the fragment manager restores it
		// into android.R.id.content, and adding it again would put a second copy in the same
		// container.
		if (savedInstanceState == null) {
			// Create fragment
			this.fragment = new BackupFragment();
			// Add fragment
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			// Acquire fragment
			this.fragment = (BackupFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Back
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}

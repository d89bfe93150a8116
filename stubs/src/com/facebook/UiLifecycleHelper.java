// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: it passes session changes to the screen's callback
// while the screen is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (callback != null && !Session.callbacks.contains(callback)) {
			Session.callbacks.add(callback);
		}
	}

	public void onPause() {
		Session.callbacks.remove(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}
}

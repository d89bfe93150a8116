// Stand-in for Google Play services ads (see AdView).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}

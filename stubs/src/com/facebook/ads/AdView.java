// Stand-in for the Facebook Audience Network banner, an ad service that is not rebuilt here: it
// shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		setVisibility(GONE);
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}

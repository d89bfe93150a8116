/*
 * Callback for the three tap zones that TapGestureHandler reports.
 */
package com.obdarix.manga.async;

public interface TapZoneListener {
	void onNextTap();
	void onPreviousTap();
	void onCenterTap();
}

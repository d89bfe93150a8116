// Stand-in for Google Play services ads (see AdView).
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}

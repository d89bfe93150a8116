// Stand-in for the Facebook Audience Network banner sizes (see AdView).
package com.facebook.ads;

public enum AdSize {
	BANNER_320_50
}

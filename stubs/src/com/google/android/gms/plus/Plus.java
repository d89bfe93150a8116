// Stand-in for Google Play services (see ConnectionResult): the names of the sign-in API.
package com.google.android.gms.plus;

public class Plus {
	public static final String API = "plus";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}

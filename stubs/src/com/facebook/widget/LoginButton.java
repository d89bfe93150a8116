// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: a button that signs in and out the one local user
// named by the JVM system properties facebook.user.id, facebook.user.first_name and
// facebook.user.last_name. Without facebook.user.id there is no user to sign in.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.model.GraphUser;

public class LoginButton extends Button {
	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private static GraphUser signedIn;
	private UserInfoChangedCallback callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		showState();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signedIn = signedIn == null ? localUser() : null;
				showState();
				if (callback != null) {
					callback.onUserInfoFetched(signedIn);
				}
			}
		});
	}

	private void showState() {
		setText(signedIn == null ? "Log in with Facebook" : "Log out");
	}

	static GraphUser localUser() {
		final String id = System.getProperty("facebook.user.id");
		if (id == null || id.isEmpty()) {
			return null;
		}
		return new GraphUser() {
			public String getId() {
				return id;
			}

			public String getFirstName() {
				return System.getProperty("facebook.user.first_name", "");
			}

			public String getLastName() {
				return System.getProperty("facebook.user.last_name", "");
			}
		};
	}

	public void setFragment(Fragment fragment) {
	}

	/** The callback hears the current user at once, and again at each sign-in or sign-out. */
	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		this.callback = callback;
		callback.onUserInfoFetched(signedIn);
	}
}

// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: a user's picture, shown as a plain coloured square
// while a user is set and grey without one.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
	private String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setProfileId(null);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setBackgroundColor(profileId == null ? 0xFFBDBDBD : 0xFF3B5998);
	}

	public String getProfileId() {
		return profileId;
	}
}

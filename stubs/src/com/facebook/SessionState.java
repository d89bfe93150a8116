// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: the states of a session.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}

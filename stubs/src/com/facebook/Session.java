// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: the session of the one local user that LoginButton
// signs in; there is no active session before that.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setState(SessionState newState) {
		if (activeSession == null) {
			activeSession = new Session();
		}
		activeSession.state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(activeSession, newState, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}
}

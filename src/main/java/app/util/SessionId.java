/*
 * Holds a random UUID string, created when the shared instance is first requested and reused for
 * the rest of the process.
 */
package app.util;

import java.util.UUID;

public class SessionId {

	public static SessionId instance = null;

	public String sessionId;

	public static SessionId getInstance() {
		if (instance == null) {
			instance = new SessionId();
		}
		return instance;
	}

	/**
	 * Each constructed instance gets its own fresh UUID; only getInstance returns the shared one.
	 */
	public SessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	public String getSessionId() {
		return sessionId;
	}
}

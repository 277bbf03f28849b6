package com.nhn.android.data;

import java.util.ArrayList;

/**
 * A fixed set of reusable sessions, one per connection a network thread may hold at a time.
 */
public class SessionPool {
	private final ArrayList<NWSession> freeSessions;

	public SessionPool(int size) {
		freeSessions = new ArrayList<NWSession>(size);
		for (int i = 0; i < size; i++) {
			freeSessions.add(new NWSession());
		}
	}

	/**
	 * Returns a free session, or null when all of them are in use.
	 */
	public synchronized NWSession obtain() {
		int count = freeSessions.size();
		if (count == 0) {
			return null;
		}
		// The most recently released session is handed out first, and taking the last entry needs
		// no shift.
		return freeSessions.remove(count - 1);
	}

	/**
	 * Takes a session back; the caller has already reset it. A session already free is not added
	 * twice.
	 */
	public synchronized void release(NWSession session) {
		if (session != null && !freeSessions.contains(session)) {
			freeSessions.add(session);
		}
	}
}
